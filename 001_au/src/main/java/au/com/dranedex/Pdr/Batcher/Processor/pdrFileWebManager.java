package au.com.dranedex.Pdr.Batcher.Processor;

import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.FileSystem.fsFileLockInt;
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
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @brief A very simplified cache, used to track file processing for a given source over a defined data channel.
 * 
 *        The manager tracks in memory the latest files processed for a given source (being data-source, delivery, directory)
 *        maintaining an internal list of those files matching the latest timestamp (circumventing the problem of multiple files
 *        matching the same timestamp). The manager additionally tracks an internal default cache position so as to avoid large
 *        directory listings. When files are this added to this cache, the default cache position is updated such that the
 *        last/latest file in the cache matches the same file in the source directory listing. In this manner, directory listings
 *        are truncated to the point of the last processed file.
 * 
 *        The manager is configured to periodically write cache status to file ready to be reloaded after a restart. Cache files
 *        are configured respectively through the batcher_web_manager_cache and batcher_web_manager_cache_write_mins configuration
 *        properties. Cache state is saved regularly to file when new cache updates are detected, and the cache file remains
 *        locked by an instance of the manager.
 */
public final class pdrFileWebManager {
  /** Class level logger. */
  private static Logger logger = LoggerFactory.getLogger(pdrFileWebManager.class);

  /**
   * @brief Cache (list of source processed files), keyed on data-source:delivery:directory
   * 
   */
  private volatile Map<String, fileDetailWeb> itsDirCache;

  /**
   * @brief Name of file used to persist state between server restarts.
   */
  private String itsCacheStateFile;

  /**
   * @brief Date when cache last persisted to file.
   */
  private volatile Date itsLastPersisted;

  /**
   * @brief Interval, in minutes, for cache writes. This value is a configuration property used on instantiation of the singleton to
   *        define the interval between regular timed saves to cache file. If multiple processors are using the same
   *        pdrFileWebManager singleton, the interval is set to the interval defined for the first service to connect.
   */
  private int itsCacheStateFileWriteMins;

  /**
   * @brief Set to true when the cache has updates waiting to be persisted to file, else false.
   */
  private volatile boolean itsHasUpdates;

  /**
   * @brief Private class to encapsulate the last-filename downloaded as well as that file's associated timestamp for a given cache
   *        key of data-source:delivery:directory
   * 
   */
  @SuppressFBWarnings(value = "SIC_INNER_SHOULD_BE_STATIC", justification = "Class cannot be static")
  private class fileDetailWeb {
    /**
     * @brief List of matching files downloaded with the given form of key. In most cases, this list will only breach 1 item in size
     *        unless multiple files on the remote host match in the same timestamp.
     * 
     */
    private List<String> filenames = new ArrayList<String>();

    /**
     * @brief The modified date of the last downloaded file. <strong>NOT</strong> the date stamp of downloading.
     * 
     */
    private Date modifiedDate;

    /**
     * @brief Checks if the passed file and date are later than those currently held in cache.
     * 
     *        Compares the passed file and date to the current cached list of files. If the date is later than the currently cached
     *        date, returns true. If the dates match, the file list of files is checked to ensure there is not a match with the
     *        same filename, returning false with a match and true without. If the date is earlier whether the currently cached
     *        list, this method always returns false.
     * 
     *        If the passed date is set to null the method returns true only if the passed filename sorts after every cached
     *        filename.
     * 
     * @param theFile filename
     * @param theTimestamp file modified-date
     * @return boolean true if later than cached, else false
     */
    public boolean isLater(String theFile, Date theTimestamp) {
      // With a non-null timestamp, the result depends on the date first and on the filename only
      // when the dates are equal.
      if (theTimestamp != null) {
        // A null cached modifiedDate is treated as earlier than any passed date.
        if (modifiedDate != null && theTimestamp.before(modifiedDate)) {
          return false;
        }

        if (theTimestamp.equals(modifiedDate)) {
          // Find if the passed filename was already found with the same
          // date...?
          return !filenames.contains(theFile);
        }
        return true;
      }

      // Passed date is null, we can only compare the passed filename with
      // the cached filenames.
      boolean result = true;
      // With an empty cached list this returns true for any name.
      for (String fn : filenames) {
        // Uses plain String ordering, so "file10" sorts before "file9".
        result = result && (theFile.compareTo(fn) > 0);
      }
      return result;
    }

    /**
     * @brief Checks the passed filename and timestamp and updates this cache instance such that the file and date passed matches
     *        the latest file(s) and date in the cache associated with the cache key of data-source:delivery:directory.
     * 
     *        Compares the passed file and date to the current cached list of files. If this is a later file as detected by the
     *        isLater method, and if the date is later than the existing currently cached date, clears out the cached filenames and
     *        adds this new filename and timestamp. If the dates match, adds this new filename to the current cached list of files.
     *        If the date is earlier than the currently cached list, this method ignores the request.
     * 
     *        If the passed date is set to null and the file is later, the cached filenames are replaced by this filename.
     * 
     * @param theFile filename
     * @param theTimestamp file modified-date
     */
    public void updateCache(String theFile, Date theTimestamp) {
      if (isLater(theFile, theTimestamp)) {
        if (theTimestamp != null) {
          // Add the file to the list, event if a duplicate timestamp.
          if (modifiedDate == null || theTimestamp.after(modifiedDate)) {
            modifiedDate = theTimestamp;
            filenames.clear();
          }
          // A duplicate name is never added here, because isLater rejects a name already held for
          // the same date.
          filenames.add(theFile);
        } else {
          // With no timestamp the position is tracked by name only, and modifiedDate is left as it
          // was.
          filenames.clear();
          filenames.add(theFile);
        }
      }
    }

  }

  /**
   * @brief Set once the singleton instance has been created.
   */
  private static boolean hasInstance = false;

  /* Private constructor. */
  private pdrFileWebManager() {
    // Load configuration for this service
    ConfigurationManager theConfigurationManager = ConfigurationManager.getInstance();
    // As with the file cache, this name must be unique per instance because the file is locked on
    // load.
    itsCacheStateFile = theConfigurationManager.getProperty("batcher_web_manager_cache", "web_manager_cache_state.txt");
    itsCacheStateFileWriteMins = Integer.parseInt(theConfigurationManager.getProperty("batcher_web_manager_cache_write_mins", "5"));

    // Restore from persisted cache
    itsDirCache = loadCacheFromFile();
    // The first timed save can only happen one full write interval after start-up.
    itsLastPersisted = new Date();
    itsHasUpdates = false;
    hasInstance = true;
  }

  private static class SingletonHolder {
    private static pdrFileWebManager instance = new pdrFileWebManager();
  }

  /**
   * @brief Singleton accessor.
   * 
   * @return pdrFileWebManager singleton instance
   */
  public static pdrFileWebManager getInstance() {
    return SingletonHolder.instance;
  }

  /**
   * @brief Stops the singleton instance, forcing persistence to disk of the current cache.
   * 
   */
  public static void stop() {
    if (hasInstance) {
      // Persist state to cache file
      getInstance().saveCacheToFile();
    }
  }

  /**
   * @brief Computes cache key for a datasource, delivery and directory.
   * 
   * @param theDataSource the source assigned to the originating data-channel
   * @param theDelivery the base path on the data-channel to obtain the files
   * @param theDirectory the destination directory for downloaded files
   * @return string key in the form data-source:delivery:directory
   */
  private String getKey(String theDataSource, String theDelivery, String theDirectory) {
    // The ":" separator is not escaped, so different parts that themselves contain ":" can produce
    // the same key.
    return theDataSource + ":" + theDelivery + ":" + theDirectory;
  }

  /**
   * @brief Checks if the passed file and date are later than those currently held in cache.
   * 
   *        Compares the passed file and date to the current cached list of files. If the date is later than the currently cached
   *        date, returns true. If the dates match, the file list of files is checked to ensure there is not a match with the same
   *        filename, returning false with a match and true without. If the date is earlier whether the currently cached list, this
   *        method always returns false.
   * 
   *        If the passed date is set to null the method returns true only if the passed filename sorts after every cached
   *        filename. If there is no cache position, returns true.
   * 
   * @param theFile filename
   * @param theTimestamp file modified-date
   * @param cacheFile current-cache position
   * @return boolean true if later than cached, else false
   */
  private boolean isLater(String theFile, Date theTimestamp, fileDetailWeb cacheFile) {
    // Is this file NEW?
    if (cacheFile == null) {
      // Cache for this directory hasn't been defined, processing always...
      return true;
    } else {
      // Let the cache determine if the passed file is later than the current
      // cache position...
      return cacheFile.isLater(theFile, theTimestamp);
    }
  }

  /**
   * @brief Compares the passed filename and timestamp to the matching file in the cached state to see if the file needs to be
   *        downloaded.
   * 
   * @param theDataSource the source assigned to the originating data-channel
   * @param theDelivery the base path on the data-channel to obtain the files
   * @param theDirectory the destination directory for downloaded files
   * @param theFile full path to the url used to access the file
   * @param theTimestamp modified-date for the file on the server
   * @return boolean true if the file needs processing (if it hasn't been processed before), else false
   */
  public boolean processFile(String theDataSource, String theDelivery, String theDirectory, String theFile, Date theTimestamp) {
    boolean result = false;

    try {
      // Any exception, including a null-date comparison inside the cache entry, yields false, so
      // the file is skipped rather than processed.
      String cacheKey = getKey(theDataSource, theDelivery, theDirectory);

      // Try and obtain the current directory cache that applies to the
      // current datasource and key...
      result = isLater(theFile, theTimestamp, itsDirCache.get(cacheKey));
    } catch (Exception e) {
      // Log an exception message
      Util_Logger.warning(logger, "Error checking currency for processing file " + theFile + ": " + e.getMessage(), e);
    }

    return result;
  }

  /**
   * @brief Sets a default cache position for the given filename and modified date.
   * 
   *        This method is invoked by the processor to set a default cache position for a data-source:delivery:directory
   *        mapping if the cache has no corresponding entry.
   * 
   * @param theDataSource the source assigned to the originating data-channel
   * @param theDelivery the base path on the data-channel to obtain the files
   * @param theDirectory the destination directory for downloaded files
   * @param theFile full path to the url used to access the file
   * @param theTimestamp modified-date for the file on the server
   */
  public synchronized void setDefaultCachePosition(String theDataSource, String theDelivery, String theDirectory, String theFile,
      Date theTimestamp) {
    String cacheKey = getKey(theDataSource, theDelivery, theDirectory);

    // Try and obtain the current directory cache that applies to the
    // current datasource and key...
    fileDetailWeb afc = itsDirCache.get(cacheKey);

    // An existing position is never overwritten here; only updateCache moves it.
    if (afc == null) {
      // Default has not been set, set to this value.
      afc = new fileDetailWeb();
      afc.filenames.add(theFile);
      // A null timestamp is stored as given and is treated as earlier than any later dated check.
      afc.modifiedDate = theTimestamp;

      // Add the file cache entry.
      synchronized (itsDirCache) {
        itsDirCache.put(cacheKey, afc);
        Util_Logger.info(logger, "Setting default cache position for " + cacheKey + " to " + theFile + ", timestamp "
            + Util.dateToStr(theTimestamp, "dd/MM/yyyy HH:mm:ss"));
      }

      // Flag the cache has having changed state - do not persist the changes
      // here needlessly.
      itsHasUpdates = true;
    }
  }

  /**
   * @brief Notification from the manager to update the cache state for a particular file, modified data and cache key.
   * 
   * @param theDataSource the source assigned to the originating data-channel
   * @param theDelivery the base path on the data-channel to obtain the files
   * @param theDirectory the destination directory for downloaded files
   * @param theJustProcessedFile name of the last file to be successfully downloaded
   * @param theTimestamp the timestamp on the just-downloaded file
   */
  public synchronized void updateCache(String theDataSource, String theDelivery, String theDirectory, String theJustProcessedFile,
      Date theTimestamp) {
    // A blank filename leaves the cache untouched and does not trigger a save.
    if (!Util.isBlank(theJustProcessedFile)) {
      // Get the current cache position for this datasource:deliver:dest...
      synchronized (itsDirCache) {
        // Try and obtain the current directory cache that applies to the
        // current datasource and key...
        String cacheKey = getKey(theDataSource, theDelivery, theDirectory);
        fileDetailWeb afc = itsDirCache.get(cacheKey);

        if (afc != null) {
          // Update the cache position, adding this new item to the list.
          afc.updateCache(theJustProcessedFile, theTimestamp);
        } else {
          // Set a default cache position, this is the first time this has
          // been
          // added to the cache, we don't know where that file fits date-wise
          // in processing, set it as the current latest file.
          setDefaultCachePosition(theDataSource, theDelivery, theDirectory, theJustProcessedFile, theTimestamp);
        }

        // Flag the cache has having changed state - persist only once the
        // write interval has elapsed.
        itsHasUpdates = true;
        Date d = Util.dateOffset(new Date(), -itsCacheStateFileWriteMins, Calendar.MINUTE);
        // Example: with the default 5 minutes, a save happens only when the last save is more than
        // 5 minutes old.
        if (itsLastPersisted.before(d)) {
          // Persist the current processed state.
          saveCacheToFile();
        }
      }
    }
  }

  /**
   * @brief Loads the file-cache state from the configured file.
   * 
   * @return the restored cache, empty if it could not be loaded
   */
  @SuppressFBWarnings(value = "DM_EXIT", justification = "Fatal configuration error requires exit from application")
  private Map<String, fileDetailWeb> loadCacheFromFile() {
    Map<String, fileDetailWeb> dirCache = new ConcurrentHashMap<String, fileDetailWeb>();

    try {
      // Resolve the cache state file
      pdrBatcherDataIOInt ioProvider = pdrBatcherDataIOManager.getInstance().getProvider();
      fsFileInfo cfn = ioProvider.resolveCacheFilename(itsCacheStateFile);

      // Ensure the cache file is not currently in use by another instance
      // of the batcher.
      fsFileLockInt lock = ioProvider.lockCacheFile(cfn);

      // An invalid lock means another batcher holds this file, so the process exits.
      if (lock.isValid()) {
        // Cache file is those of the file manager
        cfn.setLockData(lock);

        // Now load state
        String jsonResult = ioProvider.loadCacheFile(cfn);

        // Convert based on GSON data type and return
        dirCache = JsonUtilities.fromJson(jsonResult, new TypeToken<Map<String, fileDetailWeb>>() {
        }.getType());
        Util_Logger.info(logger, "Loaded web cache state from " + itsCacheStateFile);
      } else {
        Util_Logger.errorNoRaise(logger, "Error opening " + itsCacheStateFile + " as it is being used by another batcher instance. "
            + "Configure property batcher_web_manager_cache to a unique filename");
        // Exit stops the JVM here; this runs inside the constructor, during the first getInstance
        // call.
        System.exit(-1);
      }
    } catch (Exception e) {
      // Log an exception message
      Util_Logger.errorNoRaise(logger, "Error loading cache state from file " + itsCacheStateFile + ": " + e.getMessage(), e);
      Util_Logger.warning(logger, "Detected invalid or missing cache file " + itsCacheStateFile + ", resetting state");
    }

    // Gson can return null for empty input; an empty map means every key has no position and all
    // files are processed.
    if (dirCache == null) {
      // Cache state is invalid, reset and re-read the directory...
      dirCache = new ConcurrentHashMap<String, fileDetailWeb>();
    }

    return dirCache;
  }

  /**
   * @brief This method writes cache state to file as JSON.
   * 
   *        If the cache has no updates to persist this method does nothing.
   */
  public synchronized void saveCacheToFile() {
    // Don't write if there are no updates to write; an emptied cache is written too
    if (itsHasUpdates) {
      try {
        String json = null;

        // Convert the cache to JSON
        synchronized (itsDirCache) {
          json = JsonUtilities.toJson(itsDirCache);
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

  /**
   * @brief This method removes all cache entries that have :BACKUP: in their key.
   * 
   */
  public synchronized void clearCache() {
    synchronized (itsDirCache) {
      // Build a list of all keys in the directory cache that match the
      // pattern...
      List<String> allBackups = new ArrayList<String>();
      for (String ck : itsDirCache.keySet()) {
        // A value greater than 0 is required, so a key that starts with ":BACKUP:" is not matched.
        if (ck.indexOf(":BACKUP:") > 0) {
          allBackups.add(ck);
        }
      }

      // Clear all matching cache entries from the in-memory web manager
      // cache.
      for (String ck : allBackups) {
        Util_Logger.info(logger, "Clearing cache position for " + ck);
        itsDirCache.remove(ck);
        itsHasUpdates = true;
      }
    }
  }

}
