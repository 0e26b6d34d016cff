package au.com.dranedex.Pdr.Batcher.Processor;

import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.FileSystem.fsFileLockInt;
import au.com.dorrodor.Common.Files.FileMaskSpecification;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dranedex.Pdr.Batcher.IO.pdrBatcherDataIOInt;
import au.com.dranedex.Pdr.Batcher.IO.pdrBatcherDataIOManager;

import com.google.gson.reflect.TypeToken;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @brief A full history list of processed-files, used by {@link pdrBatcherHandlerBase} to facilitate facilitate file processing.
 *        File names and modified dates are used to ensure that previously-processed files are not processed again, by checking
 *        that a corresponding entry exists in the cache as well as the file being checked having an unchanged modified date.
 * 
 *        The manager is configured to periodically write cache status to file ready to be reloaded after a restart. Cache files are
 *        configured respectively through the batcher_file_manager_cache, batcher_file_manager_cache_write_mins, and
 *        batcher_file_manager_cache_replication_delay_secs configuration properties. Cache state is saved regularly to file when
 *        new cache updates are detected, and cache files use remain in use by an instance of the manager.
 * 
 *        The manager can be configured to add a replication delay such that files in the source await an extra configured period
 *        of time since their last modified-date before being synchronised to the target. To use this, configure the
 *        batcher_file_manager_cache_replication_delay_secs property to a value greater than 0.
 */
public final class pdrFileCacheManager {
  /** Class level logger. */
  private static Logger logger = LoggerFactory.getLogger(pdrFileCacheManager.class);

  /**
   * @brief Cache (list of source processed files).
   * 
   */
  private volatile Map<String, pdrSourceCache> itsSourceCache = new ConcurrentHashMap<String, pdrSourceCache>();

  /**
   * @brief Name of file used to persist state between server restarts.
   */
  private String itsCacheStateFile;

  /**
   * @brief Date when cache last persisted to file.
   * 
   */
  private volatile Date itsLastPersisted;

  /**
   * @brief Interval, in minutes, for cache writes. This value is a configuration property used on instantiation of the singleton to
   *        define the interval between regular timed saves to cache file. If multiple processors are using the same
   *        pdrFileCacheManager singleton, the interval is set to the interval defined for the first service to connect.
   */
  private int itsCacheStateFileWriteMins;

  /**
   * @brief Period in seconds to delay replication - do not replicate a file that has been changed within the last itsReplicationDelaySecs seconds.
   * 
   */
  private int itsReplicationDelaySecs;

  /**
   * @brief Set to true when the cache has updates waiting to be persisted to file, else false.
   */
  private volatile boolean itsHasUpdates;

  /**
   * @brief Set once the singleton instance has been created.
   */
  private static boolean hasInstance = false;

  /* Private constructor. */
  private pdrFileCacheManager() {
    // Load configuration for this service
    ConfigurationManager theConfigurationManager = ConfigurationManager.getInstance();
    // The cache file name must be unique per batcher instance, because the file is locked on load
    // and a second instance exits.
    itsCacheStateFile = theConfigurationManager.getProperty("batcher_file_manager_cache", "file_manager_cache_state.txt");
    // A non-numeric value here throws NumberFormatException from the constructor, so the singleton
    // cannot be created.
    itsCacheStateFileWriteMins = Integer.parseInt(theConfigurationManager.getProperty("batcher_file_manager_cache_write_mins", "5"));
    // The default of -1 turns the replication delay off, since the check only applies when the
    // value is above 0.
    itsReplicationDelaySecs = Integer
        .parseInt(theConfigurationManager.getProperty("batcher_file_manager_cache_replication_delay_secs", "-1"));

    // Restore from persisted cache
    itsSourceCache = loadCacheFromFile();
    // The first timed save can only happen one full write interval after start-up.
    itsLastPersisted = new Date();
    itsHasUpdates = false;
    // Lets stop() skip creating the singleton, and so locking the cache file, when the manager was
    // never used.
    hasInstance = true;
  }

  private static class SingletonHolder {
    /**
     * The holder is loaded on first call to getInstance, so the cache file is read lazily and only
     * once.
     */
    private static pdrFileCacheManager instance = new pdrFileCacheManager();
  }

  /**
   * @brief Provides access to the singleton instance of the manager.
   * 
   * @return the singleton instance
   */
  public static pdrFileCacheManager getInstance() {
    return SingletonHolder.instance;
  }

  /**
   * @brief Stops the manager, saving its cache state back to file.
   * 
   */
  public static void stop() {
    // hasInstance is a plain static, not volatile, so a stop() on another thread may not see it
    // set.
    if (hasInstance) {
      getInstance().saveCacheToFile();
    }
  }

  /**
   * @brief Accessor for a handler specific list of processed files for the given directory.
   * 
   * @param theDataSource base data source as defined in batch processor, used in the cache to identify the type of file received
   * @param theDirectory source directory for the batch processor.
   * @return pdrDirectoryCache previously processed file list
   */
  private synchronized pdrDirectoryCache getDirectoryCache(String theDataSource, String theDirectory) {
    // The two-level lookup is data source, then directory; missing levels are created so callers
    // never receive null.
    pdrSourceCache dataSourceCache = itsSourceCache.get(theDataSource);

    // Create cache if it doesn't exist
    if (dataSourceCache == null) {
      dataSourceCache = new pdrSourceCache();
      itsSourceCache.put(theDataSource, dataSourceCache);
    }

    // Synchronised with the creation above so two threads cannot each create and install a
    // different directory cache for the same key.
    pdrDirectoryCache dirCache = dataSourceCache.DirList.get(theDirectory);

    if (dirCache == null) {
      dirCache = new pdrDirectoryCache();
      dataSourceCache.DirList.put(theDirectory, dirCache);
    }

    return dirCache;
  }

  /**
   * @brief Private method compares the file in the source listing to the matching file in the cached state.
   * 
   *        If no file exists or if the file exists but the source-modified timestamp is later than the cached value (indicating
   *        that the file has been updated) return true.
   * 
   * @param dc current directory listing for the data destination
   * @param fi properties for a file that may need processing
   * @return boolean true if the file needs processing (if it hasn't been processed before), else false
   */
  private boolean processFileCheck(pdrDirectoryCache dc, fsFileInfo fi) {
    boolean result = false;

    // The cached value is the modified date recorded when the file was last processed.
    Date processedDate = dc.FileList.get(fi.getFilename());

    if (processedDate == null) {
      result = true;
    }
    // Was the file updated?
    else if ((fi.getModifiedDate() != null) && (fi.getModifiedDate().after(processedDate))) {
      result = true;
    }

    // Check that the file is not subject to a replication delay.
    if (result && (itsReplicationDelaySecs > 0) && (fi.getModifiedDate() != null)) {
      // Calculate a replication delay boundary date - it is now less the configured delay. If the file modified date is after this,
      // delay replication.
      Date replicationDelayBoundary = Util.dateOffset(new Date(), -itsReplicationDelaySecs, Calendar.SECOND);
      // Example: with a delay of 60 seconds and a current time of 12:00:00, a file modified at
      // 11:59:30 is held back until after 12:00:30.
      if (fi.getModifiedDate().after(replicationDelayBoundary)) {
        // Replication delay
        result = false;
        // A delayed file is not recorded, so it is offered again on later polls until it passes
        // the delay.
        Util_Logger.debug(logger,
            "Delaying replication for file [" + fi.getFilename() + "], modified date is "
                + Util.dateToStr(fi.getModifiedDate(), "dd/MM/yyyy HH:mm:ss") + ", replication delay is [" + itsReplicationDelaySecs
                + "] seconds");
      }
    }

    return result;
  }

  /**
   * @brief Compares the file in the source listing to the matching file in the cached state to see if the file needs to be
   *        processed.
   * 
   * @param theDataSource base data source as defined in batch processor, used in the cache to identify the type of file received
   * @param theDirectory source directory for the batch processor.
   * @param theFile properties for a file that may need processing
   * @return boolean true if the file needs processing (if it hasn't been processed before), else false
   */
  public boolean processFileCheck(String theDataSource, String theDirectory, fsFileInfo theFile) {
    return processFileCheck(getDirectoryCache(theDataSource, theDirectory), theFile);
  }

  /**
   * @brief Accepts a directory listing, extracts those files in the listing that have not been processed to date.
   * 
   * @param theDataSource base data source as defined in batch processor, used in the cache to identify the type of file received
   * @param theDirectory source directory for the batch processor.
   * @param theFilelist the configured list of file names and timestamps
   * @param theFileMaskSpec the configured file mask filter
   * @return list of files that need processing, in the order of the passed listing
   */
  public List<fsFileInfo> processDirectoryList(String theDataSource, String theDirectory, List<fsFileInfo> theFilelist,
      FileMaskSpecification theFileMaskSpec) {
    List<fsFileInfo> result = new ArrayList<fsFileInfo>();

    // Get a reference to the current file processing state
    pdrDirectoryCache dc = getDirectoryCache(theDataSource, theDirectory);

    // First copy all files to process into the result set.
    for (fsFileInfo fi : theFilelist) {
      // Files that pass keep the order of the listing passed in.
      if (processFileCheck(dc, fi)) {
        result.add(fi);
      }
    }

    // Now check for those files in the cached state that are not in the
    // directory listing, probably archived/moved/purged.
    // Build a lookup table for the files in the directory listing for file
    // check purposes.
    Map<String, fsFileInfo> fileList = new HashMap<String, fsFileInfo>();
    for (fsFileInfo fi : theFilelist) {
      // Builds a name lookup so the purge step below is a map lookup, not a list scan per cached
      // file.
      fileList.put(fi.getFilename(), fi);
    }

    // Search for those files in the cache that match the currently applied file
    // mask and no longer in the directory list. Add those files to a purge list
    // for removal from the cache state.
    List<String> filesToRemove = new ArrayList<String>();
    for (String fn : dc.FileList.keySet()) {
      // Only names matching the current file mask are purged, so entries belonging to other masks
      // sharing this directory survive.
      if (theFileMaskSpec.checkFileMask(fn) && !fileList.containsKey(fn)) {
        filesToRemove.add(fn);
      }
    }

    // Remove the files from the directory that no longer appear in the
    // directory list.
    for (String fn : filesToRemove) {
      Util_Logger.debug(logger, "Removing file " + fn + " from pdrFileCacheManager as it has been purged from source");
      // A purged file that reappears later will be processed again as new.
      dc.FileList.remove(fn);
    }

    // Flag the cache has having changed state - do not persist the changes
    // here needlessly, persist on next processedFile.
    itsHasUpdates = true;

    // Return the list files requiring processing.
    return result;
  }

  /**
   * @brief Notification from the manager to take notice of a file that has been processed.
   * 
   * @param theDataSource base data source as defined in batch processor, used in the cache to identify the type of file received
   * @param theDirectory source directory for the batch processor.
   * @param theFile the processed file
   */
  public void processedFile(String theDataSource, String theDirectory, fsFileInfo theFile) {
    pdrDirectoryCache dc = getDirectoryCache(theDataSource, theDirectory);
    // A null modified date is stored as given.
    dc.FileList.put(theFile.getFilename(), theFile.getModifiedDate());
    // Flag the cache has having changed state - persist only once the write
    // interval has elapsed.
    itsHasUpdates = true;
    Date d = Util.dateOffset(new Date(), -itsCacheStateFileWriteMins, Calendar.MINUTE);
    // Example: with a 5-minute interval, the save runs only if the last save was more than 5
    // minutes ago; otherwise updates wait for a later call or stop().
    if (itsLastPersisted.before(d)) {
      // Persist the current processed state.
      saveCacheToFile();
    }
  }

  /**
   * @brief Loads the file-cache state from the configured file.
   * 
   *        This private method is called by the constructor to restore state to the current state of the file-cache from the
   *        configured file. Exits the application if the cache file is locked by another batcher instance.
   * 
   * @return restored pdrSourceCache
   */
  @SuppressFBWarnings(value = "DM_EXIT", justification = "Fatal configuration error requires exit from application")
  private Map<String, pdrSourceCache> loadCacheFromFile() {
    Map<String, pdrSourceCache> result = new ConcurrentHashMap<String, pdrSourceCache>();

    try {
      // Resolve the cache state file
      pdrBatcherDataIOInt ioProvider = pdrBatcherDataIOManager.getInstance().getProvider();
      fsFileInfo cfn = ioProvider.resolveCacheFilename(itsCacheStateFile);
      // Ensure the cache file is not currently in use by another instance of the batcher.
      fsFileLockInt lock = ioProvider.lockCacheFile(cfn);
      // An invalid lock means another batcher holds this file, and the process exits rather than
      // share it.
      if (lock.isValid()) {
        // Cache file is those of the file manager
        cfn.setLockData(lock);

        // Now load state
        String jsonResult = ioProvider.loadCacheFile(cfn);
        // Gson may return null, for example for an empty file, which is handled after the try
        // block.
        result = JsonUtilities.fromJson(jsonResult, new TypeToken<Map<String, pdrSourceCache>>() {
        }.getType());

        // Recursively populate statistics
        int dsCount = 0;
        int dirCount = 0;
        int fileCount = 0;
        // Loaded maps may hold null DirList or FileList fields, so each level is null-checked
        // while counting.
        if (result != null) {
          dsCount = result.size();
          for (pdrSourceCache dsc : result.values()) {
            if (dsc.DirList != null) {
              for (pdrDirectoryCache dc : dsc.DirList.values()) {
                dirCount++;
                if (dc.FileList != null) {
                  fileCount += dc.FileList.size();
                }
              }
            }
          }
        }
        Util_Logger.info(logger, "Loaded file cache state from " + itsCacheStateFile + ", detected " + dsCount + " data sources, "
            + dirCount + " directories, " + fileCount + " files");
      } else {
        Util_Logger.errorNoRaise(logger, "Error opening " + itsCacheStateFile + " as it is being used by another batcher instance. "
            + "Configure property batcher_file_manager_cache to a unique filename");
        // Exit stops the JVM here; this runs inside the constructor, during the first getInstance
        // call.
        System.exit(-1);
      }
    } catch (Exception e) {
      // Any load failure, including a missing file or bad JSON, starts with an empty cache, so
      // every source file looks new.
      Util_Logger.errorNoRaise(logger, "Error loading cache state from file " + itsCacheStateFile + ": " + e.getMessage(), e);
      Util_Logger.warning(logger, "Detected invalid or missing cache file " + itsCacheStateFile + ", resetting state");
    }

    if (result == null) {
      // Cache state is invalid, reset and re-read the directory...
      result = new ConcurrentHashMap<String, pdrSourceCache>();
    }

    return result;
  }

  /**
   * @brief This method writes cache state to file as JSON
   * 
   *        If the cache has no updates waiting to be persisted this method does nothing.
   *        
   */
  public synchronized void saveCacheToFile() {
    // Without pending updates nothing is written, and itsLastPersisted stays unchanged.
    if (itsHasUpdates) {
      try {
        String json = null;

        // Convert the cache to JSON
        synchronized (itsSourceCache) {
          // Locking the map only blocks other code that also synchronises on it; ConcurrentHashMap
          // writers do not take this lock.
          json = JsonUtilities.toJson(itsSourceCache);
        }

        // Now persist the cache state to file
        pdrBatcherDataIOInt ioProvider = pdrBatcherDataIOManager.getInstance().getProvider();
        fsFileInfo cfn = ioProvider.resolveCacheFilename(itsCacheStateFile);
        ioProvider.saveCacheFile(cfn, json);

        // Update the last write timestamp
        itsLastPersisted = new Date();

        // Changes now persisted, flag the cache
        itsHasUpdates = false;

        Util_Logger.info(logger, "Persisted state to cache state file " + itsCacheStateFile);
      } catch (Exception e) {
        // Log an exception message
        Util_Logger.errorNoRaise(logger, "File cache manager save failed: " + e.getMessage(), e);
      }
    }
  }

}
