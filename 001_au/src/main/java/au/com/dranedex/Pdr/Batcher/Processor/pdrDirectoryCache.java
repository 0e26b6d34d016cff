package au.com.dranedex.Pdr.Batcher.Processor;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @brief Utility class to encapsulate processed file list for a directory in a pdrSourceCache.
 * 
 *        Provides a map of file-names to modified dates supporting wrapping of the list in a {@link java.util.concurrent.ConcurrentHashMap}.
 * 
 */
class pdrDirectoryCache {
  /**
   * @brief List of processed files for the directory. Key is the filename, value is the filemodified date.
   * 
   */
  public Map<String, Date> FileList = new ConcurrentHashMap<String, Date>();

}
