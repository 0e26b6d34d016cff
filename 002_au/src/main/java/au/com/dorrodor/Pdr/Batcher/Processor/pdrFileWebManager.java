package au.com.dorrodor.Pdr.Batcher.Processor;

import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.FileSystem.Locking.fsFileLockInt;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.TimeManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Batcher.IO.pdrBatcherDataIOInt;
import au.com.dorrodor.Pdr.Batcher.IO.pdrBatcherDataIOManager;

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
 * Manage the delivery of files to the target web server when Batcher is
 * configured for web deliveries.<br>
 * <br>
 * <b><u> Caching Web State</u></b> <br>
 * When delivering to a web server, any new file is only added if it is later
 * than the most recent file sent to that server. This requires the state of
 * the delivery directories to be cached (saved to file and re-loaded)
 * whenever Batcher is stopped and started.<br>
 * <br>
 * Usage is:<br>
 * <ul>
 * <li>When this manager is created, web state is loaded from the cache state
 * file.
 * <li>A default web state for a delivery can be set, with a reference to the
 * most recent file in the target folder. This allows for cold starts with no
 * state file.
 * <li>Whenever a web delivery of a file succeeds, the update method resets
 * the web state.
 * <li>Whenever Batcher stops, the web state is saved to file using the cache
 * state filename. This file is then used at startup to re-load the web state
 * ensuring only newer files are sent to a web target.
 * <li>The cache state file is locked so only one instance of Batcher writes to
 * it.
 * <li>When a web delivery is for the backup folder, the status is stored having
 * a key of [Data Source:BACKUP:Directory].
 * <li>clearCache deletes all Backup web cache entries.
 * </ul>
 * <br>
 * <br>
 * <b><u> Configuration</u></b> <br>
 * Configuration is via properties:<br>
 * <ul>
 * <li>property batcher_web_manager_cache specifies the cache state filename
 * <li>property batcher_web_manager_cache_write_mins specifies how often updated
 * cache state is written, in minutes. Default is 5
 * </ul>
 */
public final class pdrFileWebManager {

	/** common logger instance */
	private static Logger logger = LoggerFactory
			.getLogger(pdrFileWebManager.class);

	/**
	 * The collection of most recent files send via web for each directory for
	 * each Data Source.
	 */
	private volatile Map<String, fileDetailWeb> itsDirCache;

	/** name of the file to persist cache state */
	private String itsCacheStateFile;

	/** creation time of last update to itsCacheStateFile */
	private volatile Date itsLastPersisted;

	/** how often to attempt to update itsCacheStateFile */
	private int itsCacheStateFileWriteMins;

	/** if true then there are updates to write to the cache file */
	private volatile boolean itsHasUpdates;

	/** If true then one instance of this singleton exists */
	private static boolean hasInstance = false;

	/** instantiate a single instance as per Singleton Desing Pattern */
	private pdrFileWebManager() {

		// Configuration is read before loadCacheFromFile, because the load resolves the file named
		// by itsCacheStateFile.
		ConfigurationManager cm = ConfigurationManager.getInstance();

		itsCacheStateFile = cm.getProperty(
				"batcher_web_manager_cache",
				"web_manager_cache_state.txt");
		// A non-numeric property value throws NumberFormatException here, which fails the
		// singleton's creation.
		itsCacheStateFileWriteMins = Integer.parseInt(cm
				.getProperty(
						"batcher_web_manager_cache_write_mins",
						"5"));

		// The load may call System.exit when another instance holds the lock on the cache file, so
		// construction can end the process.
		itsDirCache = loadCacheFromFile();
		// This starts the write interval at load time, so the first periodic save happens no
		// sooner than itsCacheStateFileWriteMins minutes later.
		itsLastPersisted = TimeManager.getCurrDate();
		itsHasUpdates = false;
		// This is set last, so stop() only saves when construction has completed.
		hasInstance = true;

	}// pdrFileWebManager

	/** Holder pattern for singleton */
	private static class SingletonHolder {
		/** singleton instance */
		private static pdrFileWebManager instance = new pdrFileWebManager();
	}

	/** singleton access method */
	public static pdrFileWebManager getInstance() {
		return SingletonHolder.instance;
	}// getInstance

	/** Stop method, saves the cache state if an instance exists */
	public static void stop() {
		// This check stops stop() from creating the singleton, and so from loading and locking the
		// cache file, just to shut down.
		if (hasInstance)
			getInstance().saveCacheToFile();
	}// stop

	public String getCacheStateFile() {
		return itsCacheStateFile;
	}// getCacheStateFile

	/**
	 * Construct the key used for each item in the cache.
	 * 
	 * @param theDataSource
	 *            the Data Source ID
	 * @param theDelivery
	 *            the delivery this file belongs to
	 * @param theDirectory
	 *            the target folder for this delivery
	 * @return the key used to identify this cache item in
	 *         Map<String, fileDetailWeb>
	 */
	private String getKey(String theDataSource, String theDelivery,
			String theDirectory) {

		// The key format Data Source:Delivery:Directory is what clearCache matches on, so a
		// delivery of BACKUP gives keys containing ":BACKUP:".
		return theDataSource + ":" + theDelivery + ":" + theDirectory;
	}// getKey

	/**
	 * Return true if the suppllied file is "later" than the contents of the
	 * supplied cache entry
	 * 
	 * @param theFile
	 *            the file being tested
	 * @param theTimestamp
	 *            the timestamp of the file being tested, null if none provided
	 * @param cacheFile
	 *            the most recent file send via web i.e. the cache entry
	 */
	private boolean isLater(String theFile, Date theTimestamp,
			fileDetailWeb cacheFile) {
		// When a directory has no cache entry, every file counts as later, so a cold start with no
		// default position delivers everything.
		if (cacheFile == null)
			return true;
		else
			return cacheFile.isLater(theFile, theTimestamp);
	}// isLater

	/**
	 * Check whether or not the supplied file should be processed i.e.,<br>
	 * <ul>
	 * <li>If it is not among the files of the same timestamp already
	 * delivered.
	 * <li>If it has a later timestamp than the most recently delivered file.
	 * <li>If no timestamp is given, if it is greater in terms of filename than
	 * the files already delivered.
	 * </ul>
	 * 
	 * @param theFile
	 *            the filename to be checked
	 * @param theTimestamp
	 *            the timestamp of theFile, can be null if not available
	 * @return true if file should be delivered via the web, false if not
	 */
	public boolean processFile(String theDataSource, String theDelivery,
			String theDirectory, String theFile, Date theTimestamp) {

		// When the check throws, the result stays false, so the file is skipped instead of being
		// sent twice.
		boolean result = false;

		try {
			// get the most recent cache entry for this Directory
			String lDir = getKey(theDataSource, theDelivery, theDirectory);
			result = isLater(theFile, theTimestamp, itsDirCache.get(lDir));

		} catch (Exception e) {
			Util_Logger.warning(logger, e,
					"Error checking currency for processing file " + theFile
							+ ": " + e.getMessage());
		}

		return result;
	}// processFile

	/**
	 * If not already set, establish a default position where files will be sent
	 * from.
	 * 
	 * @param theDataSource
	 *            the data source ID
	 * @param theDirectory
	 *            the target directory
	 * @param theFile
	 *            the filename the delivery mechanism is to start delivering
	 *            from
	 * @param theTimestamp
	 *            the timestamp of theFile
	 */
	public synchronized void setDefaultCachePosition(String theDataSource,
			String theDelivery, String theDirectory, String theFile,
			Date theTimestamp) {
		String lDir = getKey(theDataSource, theDelivery, theDirectory);
		// Only an absent key installs a default, so a position loaded from the cache file is never
		// replaced by a startup default.
		fileDetailWeb lFile = itsDirCache.get(lDir);

		if (lFile == null) {
			lFile = new fileDetailWeb();
			// The timestamp may be null. It is then treated as earlier than any later dated check.
			lFile.filenames.add(theFile);
			lFile.modifiedDate = theTimestamp;

			synchronized (itsDirCache) {
				itsDirCache.put(lDir, lFile);
				Util_Logger.info(logger, "Setting default cache position for "
						+ lDir + " to " + theFile + ", timestamp "
						+ Util.dateToStr(theTimestamp, "dd/MM/yyyy HH:mm:ss"));
			}// synchronized

			itsHasUpdates = true;
		}// if
	}// setDefaultCachePosition

	/**
	 * Update the most recently sent file in the cache, persisting the cache if
	 * the last save is older than the configured frequency
	 * 
	 * @param theDataSource
	 *            the Data Source ID
	 * @param theDirectory
	 *            the directory the file is being sent to
	 * @param theJustProcessedFile
	 *            the just delivered file
	 * @param theTimestamp
	 *            the timestamp of theJustProcessedFile, can be null
	 */
	public synchronized void updateCache(String theDataSource,
			String theDelivery, String theDirectory,
			String theJustProcessedFile, Date theTimestamp) {

		if (!Util.isBlank(theJustProcessedFile)) {
			// This lock and the synchronized method together keep lookup, update and the save
			// decision atomic against clearCache and saveCacheToFile.
			synchronized (itsDirCache) {
				// work out which directory in the cache
				String lDir = getKey(theDataSource, theDelivery, theDirectory);
				fileDetailWeb lFile = itsDirCache.get(lDir);
				if (lFile != null)
					lFile.updateCache(theJustProcessedFile, theTimestamp);
				else
					setDefaultCachePosition(theDataSource, theDelivery,
							theDirectory, theJustProcessedFile, theTimestamp);
				itsHasUpdates = true;

				// does it need persistening, last one took more
				// than "frequency" minutes ago
				Date lDate = Util.dateOffset(TimeManager.getCurrDate(),
						-itsCacheStateFileWriteMins, Calendar.MINUTE);
				// For example, with 5 minutes configured and a last save at 10:00, an update at
				// 10:06 saves, while one at 10:04 only marks the cache dirty.
				if (itsLastPersisted.before(lDate))
					saveCacheToFile();
			}// synchronized
		}// if
	}// updateCache

	/**
	 * Load the web cache state from file, such as when Batcher is restarted. If
	 * any issue occurs in loading the file, the method catches the error,
	 * logging the issue.
	 * 
	 * @return Map of key/fileDetailWeb values
	 */
	@SuppressFBWarnings(value = "DM_EXIT", justification = "Fatal configuration error requires exit from application")
	private Map<String, fileDetailWeb> loadCacheFromFile() {
		Map<String, fileDetailWeb> result = new ConcurrentHashMap<String, fileDetailWeb>();

		try {
			pdrBatcherDataIOInt lIO = pdrBatcherDataIOManager.getInstance()
					.getProvider();
			// resolve the cache file reference
			fsFileInfo lRef = lIO.resolveCacheFilename(itsCacheStateFile);
			// The lock is kept in lRef for the life of the process, so a second Batcher that uses
			// the same filename cannot load the cache.
			fsFileLockInt lFlag = lIO.lockCacheFile(lRef);
			if (lFlag.isValid()) {
				// the lock is stored in the object
				lRef.setLockData(lFlag);

				String lContents = lIO.loadCacheFile(lRef);

				// Gson gives null for empty contents, which the check after the catch replaces
				// with an empty map.
				result = (Map<String, fileDetailWeb>) JsonUtilities.fromJson(lContents,
						new TypeToken<Map<String, fileDetailWeb>>() {
						}.getType());

				Util_Logger.info(logger, "Loaded web cache state from "
						+ itsCacheStateFile);
			}// if valid

			else {
				Util_Logger
						.errorNoRaise(
								logger,
								"Error opening "
										+ itsCacheStateFile
										+ " as it is being used by another batcher instance. Configure property batcher_web_manager_cache to a unique filename");
				// for this error, shut down of entire app
				System.exit(-1);
			}// else

		} catch (Exception e) {
			// A missing or unreadable file is not fatal: the cache starts empty, and default
			// positions or first deliveries rebuild it.
			Util_Logger.errorNoRaise(logger, e,
					"Error loading cache state from file " + itsCacheStateFile
							+ ": " + e.getMessage());

			Util_Logger.warning(logger, "Detected invalid or missing cache file "
					+ itsCacheStateFile + ", resetting state");
		}// catch

		if (result == null)
			result = new ConcurrentHashMap<String, fileDetailWeb>();

		return result;

	}// loadCacheFromFile

	/**
	 * Save the web cache state to file, such as when Batcher is stopped.
	 * Otherwise whenever an updated is made to the web cache, the file is
	 * saved, but only as frequently as as configured by
	 * itsCacheStateFileWriteMins in minutes using property
	 * batcher_web_manager_cache_write_mins.<br>
	 * <br>
	 * Nothing is saved if the cache has no updates. If the save
	 * fails, the error is logged and the updates remain unsaved.
	 */
	public synchronized void saveCacheToFile() {
		// if there are updates, go ahead and sync to disk
		if (itsHasUpdates) {
			// When the write fails, itsHasUpdates stays true, so the next update or stop tries
			// again.
			try {
				// convert the cache to JSON
				String lContent = null;
				// The snapshot is serialized under the map lock, so it cannot see a half-done
				// clearCache.
				synchronized (itsDirCache) {
					// convert to JSON
					lContent = JsonUtilities.toJson(itsDirCache);
				}// sync

				pdrBatcherDataIOInt lIO = pdrBatcherDataIOManager.getInstance()
						.getProvider();
				// resolve the cache file
				fsFileInfo lRef = lIO.resolveCacheFilename(itsCacheStateFile);
				lIO.saveCacheFile(lRef, lContent);

				itsLastPersisted = TimeManager.getCurrDate();
				itsHasUpdates = false;

				Util_Logger.info(logger, "Persisted state to cache state file "
						+ itsCacheStateFile);
			}// try

			catch (Exception e) {
				Util_Logger.errorNoRaise(logger, e,
						"File cache manager save failed: " + e.getMessage());

			}// catch
		}// if entries
	}// saveCacheToFile

	/**
	 * Utility to release the file lock. NB. Don't know what happens if this
	 * method is called with an open file, so unlikely to be of use but in an
	 * emergency, could unlock a file so another batcher instance can write to
	 * the cache state file.
	 */
	public synchronized void releaseFileLock() {
		try {
			pdrBatcherDataIOInt lIO = pdrBatcherDataIOManager.getInstance()
					.getProvider();

			fsFileInfo lRef = lIO.resolveCacheFilename(itsCacheStateFile);

			lRef.releaseLock();

			Util_Logger.info(logger, "Released lock on cache state file "
					+ itsCacheStateFile);
		} catch (Exception e) {
			Util_Logger.errorNoRaise(logger, e,
					"File cache manager release lock failed: " + e.getMessage());
		}
	}// releaseFileLock

	/**
	 * Remove all Backup entries from the cache
	 */
	public synchronized void clearCache() {
		List<String> lRems = new ArrayList<String>();

		synchronized (itsDirCache) {
			for (String s : itsDirCache.keySet()) {
				// The result must be greater than 0, not merely non-negative, so a key that begins
				// with ":BACKUP:" (an empty data source) is not removed.
				if (s.indexOf(":BACKUP:") > 0)
					lRems.add(s);
			}// for

			// Removal happens after the scan, so the key set is not changed while it is being
			// iterated.
			for (String s : lRems) {
				Util_Logger.info(logger, "Clearing cache position for " + s);
				itsDirCache.remove(s);
				itsHasUpdates = true;
			}// for items to be removed
		}// synchronized
	}// clearCache

	/**
	 * Class to store details about the most recent file send via the web to a
	 * particular directory with a particular Data Source. <br>
	 * <br>
	 * Note that it is possible for more than one file with the same timestamp
	 * to be sent to the same target folder. For this reason this class stores
	 * a list of the filenames of the most recently delivered files along with
	 * their timestamp.
	 */
	@SuppressFBWarnings(value = "SIC_INNER_SHOULD_BE_STATIC", justification = "Class cannot be static")
	private class fileDetailWeb {

		/**
		 * full name of the file including path, if no date supplied at
		 * updateCache time then this is set to the latest filename
		 */
		private List<String> filenames = new ArrayList<String>();

		/** UDate created, set to the latest date */
		private Date modifiedDate;

		/**
		 * Return true if theFilename is later than the cached entry: by
		 * timestamp if one is supplied, otherwise by comparing the filename
		 * against all cached filenames.
		 * 
		 * @param theFilename
		 *            filename for which we are checking "later"
		 * @param theTimestamp
		 *            the timestamp for theFilename, can be null
		 * @return true if theFilename is later, false if not
		 */
		public boolean isLater(String theFilename, Date theTimestamp) {
			// Callers with a timestamp compare by time. Callers without one compare filenames
			// lexically, so those names must sort chronologically.
			if (theTimestamp != null) {// check timestamps first

				// if earlier than most recent date, then not later
				if (modifiedDate != null && theTimestamp.before(modifiedDate))
					return false;
				// if same timestamp, check for filename
				else if (theTimestamp.equals(modifiedDate)) {
					// With an equal timestamp, any name not yet delivered is later. This allows
					// several files that share one timestamp.
					return (!filenames.contains(theFilename));
				}// else

				else
					// later timestamp
					return true;
			}// if timestamp param has a value

			else {
				// check filenames
				boolean flag = true;

				// no timestamp, so must be greater than every cached filename
				for (String s : filenames)
					flag = flag && (theFilename.compareTo(s) > 0);

				return flag;
			}// there was no timestamp
		}// isLater

		/**
		 * Set the most recent file sent via web, if it is later than the
		 * cached entry.
		 * 
		 * @param theFilename
		 *            the new filename
		 * @param theTimestamp
		 *            the date of the new file
		 */
		public void updateCache(String theFilename, Date theTimestamp) {
			if (isLater(theFilename, theTimestamp)) {
				if (theTimestamp != null) {
					// An equal timestamp keeps the list and appends, so it grows to hold every
					// file delivered at that time.
					if (modifiedDate == null || theTimestamp.after(modifiedDate)) {
						modifiedDate = theTimestamp;
						filenames.clear();
					}// later timestamp
				}// if have timestamp

				else
					filenames.clear();

				filenames.add(theFilename);
			}// if later
		}// updateCache()
	}// fileDetailWeb class
}// pdrFileWebManager class
