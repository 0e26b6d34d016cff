package au.com.dorrodor.Pdr.Batcher.Processor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stores details of all directories relating to a particular data source in the
 * cache. 
 */
class pdrSourceCache {
	
	/*The list of folders for this data source, 
	 * map of folder to details*/
	public Map<String, pdrDirectoryCache> DirList = new ConcurrentHashMap<String, pdrDirectoryCache>();	
			
}//pdrSourceCache
