package au.com.dranedex.Pdr.Batcher.Processor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @brief Utility class to encapsulate directory listing in the pdrFileCacheManager.
 * 
 *        Provides a map of directories, keyed by directory, and wrapped in a {@link java.util.concurrent.ConcurrentHashMap}.
 *        
 */
class pdrSourceCache {
  /**
   * @brief Map of directories, keyed by directory
   * 
   */
  public Map<String, pdrDirectoryCache> DirList = new ConcurrentHashMap<String, pdrDirectoryCache>();

}
