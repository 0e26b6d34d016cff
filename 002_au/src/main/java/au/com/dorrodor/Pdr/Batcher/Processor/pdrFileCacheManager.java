package au.com.dorrodor.Pdr.Batcher.Processor;

import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.FileSystem.Locking.fsFileLockInt;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Files.FileMaskSpecification;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * The pdrFileCacheManager class provides intelligent cache for different data sources (file systems/ directories)
 * within which it detects the files which have not previously been replicated.</p>
 * 
 * <p>
 * When batcher threads 线程 request a listing for a given directory this class compares the directory listing with
 * the cache state for the source and returns the subset of files which have not previously been replicated.</p>
 *
 */
public  final class pdrFileCacheManager 
{
	private static Logger logger = LoggerFactory.getLogger (pdrFileCacheManager.class);
    /**
     * Cache keyed by data source, then by directory, then by filename.
     */
    private volatile Map<String,pdrSourceCache> itsSourceCache = new ConcurrentHashMap <String,pdrSourceCache> ();
    private String itsCacheStateFile;
    private volatile Date itsLastPersisted;
    private int itsCacheStateFileWriteMins;
    private int itsReplicationDelaySecs;
    private volatile boolean itsHasUpdates;
    /**
     * Lets stop avoid creating the singleton, and loading or locking the cache file, just to save
     * it.
     */
    private static boolean hasInstance = false;

    /**
     * Private constructor of singleton class pdrFileCacheManager
     */
    private  pdrFileCacheManager ()
    {
        ConfigurationManager config = ConfigurationManager.getInstance ();
        itsCacheStateFile = config.getProperty ("batcher_file_manager_cache", "file_manager_cache_state.txt");
        itsCacheStateFileWriteMins = Integer.parseInt (config.getProperty ("batcher_file_manager_cache_write_mins", "5"));
        // A default of -1 means no delay; only positive values delay replication.
        itsReplicationDelaySecs = Integer.parseInt (config.getProperty ("batcher_file_manager_cache_replication_delay_secs", "-1"));   // 默认情况下无延迟，
        
        // Loading also locks the cache file, and the process exits if another instance already
        // holds it.
        itsSourceCache = loadCacheFromFile ();
        itsLastPersisted = TimeManager.getCurrDate ();
        itsHasUpdates = false;
        hasInstance = true;
    }
    
    /**
     * Method to access Singleton instance of class using Initialization-on-demand holder pattern
     */
    private static class SingletonHolder
    {
        private static  pdrFileCacheManager instance = new pdrFileCacheManager ();
    }
    
    public  static  pdrFileCacheManager getInstance ()
    {
        return SingletonHolder.instance;
    }
    
    public static void stop ()
    {
        if (hasInstance) {
            getInstance ().saveCacheToFile ();
        }
    }
    
    public String getCacheStateFile ()
    {
        return itsCacheStateFile;
    }
    
    /**
     * Method returns state directory cache for given data source and directory
     * @param theDataSource 数据源
     * @param theDirectory 目录
     * @return 状态目录缓存
     */
    private synchronized  pdrDirectoryCache getDirectoryCache (String theDataSource, String theDirectory)
    {
        //Get source cache, creating if necessary
        pdrSourceCache pdrSourceCache = itsSourceCache.get (theDataSource);
        if (pdrSourceCache == null) {
            pdrSourceCache = new  pdrSourceCache ();
            itsSourceCache.put (theDataSource, pdrSourceCache);
        }
        
        //Get directory cache, creating if necessary
        pdrDirectoryCache directoryCache = pdrSourceCache.DirList.get (theDirectory);
        if (directoryCache == null) {
            directoryCache = new  pdrDirectoryCache ();
            pdrSourceCache.DirList.put (theDirectory, directoryCache);
        }
        return directoryCache;
    }
    
    /**
     * Method checks if a given file has previously been replicated or not
     * @param theDirectoryCache 目录缓存
     * @param theFile 文件
     * @return true：缓存中不存在或者已经过期， 要算作新文件
     */
    private boolean processFileCheck (pdrDirectoryCache theDirectoryCache, fsFileInfo theFile)
    {
        boolean result = false;
        
        Date trackingEntry = theDirectoryCache.FileList.get (theFile.getFilename ());   //最新处理的文件接收时间
        // A file not in the cache counts as new; a cached entry with a null modified date is never
        // treated as new.
        if (trackingEntry == null) {   //缓存中不存在
            result = true;
        } else if (theFile.getModifiedDate () != null) {
        	// Only a strictly later modified date counts as a new version.
        	result = theFile.getModifiedDate ().after (trackingEntry);   //新文件接收时间
        }
        
        //如果配置过配置有文件延迟复制时间， 需要计算合理延迟
        if (result && itsReplicationDelaySecs > 0 && theFile.getModifiedDate () != null) {
            //最新修改的文件暂不复制
            Date aCurrentDate = TimeManager.getCurrDate ();
            // Worked example: with a delay of 30 secs at 12:00:30, files modified after 12:00:00
            // wait until a later poll, since they may still be being written.
            Date adjustedDate = Util.dateOffset (aCurrentDate, -itsReplicationDelaySecs, Calendar.SECOND);
            if (theFile.getModifiedDate ().after (adjustedDate)) {
                Util_Logger.debug (logger, "Delaying replication for file [" + theFile.getFilename () + "], modified date is " +
                                   Util.dateToStr (theFile.getModifiedDate (), "dd/MM/yyyy HH:mm:ss") +
                                   ", replication delay is [" + itsReplicationDelaySecs + "] seconds");
                // The file is not recorded in the cache, so it is checked again on the next poll.
                result = false;
            }
        }
        return result;
    }
    
    /**
    * Method checks whether a file has previously been replicated from a given remote location
    * @param theDataSource 数据源
    * @param theDirectory 目录
    * @param theFile 文件数据
    * @return true - 新文件
    */
    public boolean processFileCheck (String theDataSource, String theDirectory, fsFileInfo theFile)
    {
        return processFileCheck (getDirectoryCache (theDataSource, theDirectory), theFile);
    }
    
    /**
     * Method returns files within a directory which are require processing (because they have not previously been replicated)
     * and purges removed or superseded files from the tracking list
     * @param theDataSource 数据源
     * @param theDirectory 目录
     * @param theFiles 目录缓存文件清单
     * @param theFileMaskSpec 文件掩码过滤限制
     * @return 新的文件清单
     */
    public List<fsFileInfo> processDirectoryList (String theDataSource, String theDirectory, List<fsFileInfo> theFiles, FileMaskSpecification theFileMaskSpec)
    {
    	//获取单个目录的缓存信息
        pdrDirectoryCache directoryCache = getDirectoryCache (theDataSource, theDirectory);
        
        //比对缓存中的文件时间戳, 过滤出新文件
        List<fsFileInfo> result = new ArrayList<fsFileInfo> ();
        // Cache entries are not updated here; that happens in processedFile once the transfer
        // succeeds.
        for (fsFileInfo aFile : theFiles) {
            if (processFileCheck (directoryCache, aFile)) {
                result.add (aFile);
            }
        }
        
        //对比缓存文件列表是否还有中存在文件在实际源文件列表中
        Map<String,fsFileInfo> directoryMap = new HashMap<String,fsFileInfo> ();
        for (fsFileInfo aFile : theFiles) {
            directoryMap.put (aFile.getFilename (), aFile);   //just for filename list from source directory
        }
        
        List<String> removalList = new ArrayList<String> ();
        for (String theFileName : directoryCache.FileList.keySet ()) {
            //根据文件掩码过滤后的缓存名单中是否存在为准, 只处理那些有缓存历史的文件
            if (theFileMaskSpec.checkFileMask (theFileName) && !directoryMap.containsKey (theFileName)) {
                //File has been removed from source detected in theDirectoryCache, so needs to be removed from tracking list as well
                removalList.add (theFileName);
            }
        }
        
        for (String aFileName : removalList) { //调整文件缓存列表的内容
            Util_Logger.debug (logger, "Removing file " + aFileName + " from pdrFileCacheManager as it has been purged from source");
            directoryCache.FileList.remove (aFileName);
        }
        
        // Set unconditionally, so the next save writes even if nothing changed.
        itsHasUpdates = true;
        return result;
    }
    
    /**
    * Method to update replication tracking after a given source file has been replicated to a given destination
    * @param theDataSource 数据源
    * @param theDirectory 目录
    * @param theFile 文件数据
    */
    public void processedFile (String theDataSource, String theDirectory, fsFileInfo theFile)
    {   //文件缓存登记
        // The source's modified date is stored, not the current time, so comparisons use the same
        // clock as the source.
        getDirectoryCache (theDataSource, theDirectory).FileList.put (theFile.getFilename (), theFile.getModifiedDate ());
        itsHasUpdates = true;
        
        //周期将缓存数据持久化到缓存文件中
        Date timeToWrite = Util.dateOffset (TimeManager.getCurrDate (), -itsCacheStateFileWriteMins, Calendar.MINUTE);
        // The save is triggered by processing files, so with no file activity, only stop persists
        // outstanding changes.
        if (itsLastPersisted.before (timeToWrite)) {
            saveCacheToFile ();
        }
    }
    
    /**
     * Method to load cache from file
     * @return 缓存的数据对象
     */
    @SuppressFBWarnings (value = "DM_EXIT", justification = "Fatal configuration error requires exit from application")
    private Map<String,pdrSourceCache> loadCacheFromFile ()
    {
        Map<String,pdrSourceCache> result = new ConcurrentHashMap <String,pdrSourceCache> ();
        
        try {
            pdrBatcherDataIOInt dataFactory = pdrBatcherDataIOManager.getInstance ().getProvider ();
            fsFileInfo cacheFileInfo = dataFactory.resolveCacheFilename (itsCacheStateFile);
            
            fsFileLockInt lockInfo = dataFactory.lockCacheFile (cacheFileInfo);
            // An invalid lock means another instance owns the file, and the process exits rather
            // than sharing the state.
            if (lockInfo.isValid ()) {
                //本线程存储并拥有缓存文件的锁定数据, 并独占访问模式
                cacheFileInfo.setLockData (lockInfo);   //记录锁定信息
                
                String sCacheContent = dataFactory.loadCacheFile (cacheFileInfo);
                
                // A null or empty file deserializes to null, which is then replaced by an empty
                // map below.
                result = (Map<String,pdrSourceCache>) JsonUtilities.fromJson (sCacheContent, new TypeToken<Map<String, pdrSourceCache>>(){}.getType ());   //缓存文件中的缓存内容对象
                
                int iConfigSrc = 0;
                int iConfigDir = 0;
                int iConfigFil = 0;
                
                if (result != null) {
                    iConfigSrc = result.size ();
                    
                    for (pdrSourceCache oSourceCache : result.values ()) {
                        if (oSourceCache.DirList != null) {
                            for (Map.Entry<String, pdrDirectoryCache> oDirCache : oSourceCache.DirList.entrySet ()) {
                                iConfigDir++;
                                if (oDirCache.getValue ().FileList != null) {
                                    iConfigFil += oDirCache.getValue ().FileList.size ();
                                }
                            }
                        }
                    }
                }
                
                Util_Logger.info (logger, "Loaded file cache state from " + itsCacheStateFile + ", detected " + iConfigSrc + " data sources, " + iConfigDir + " directories, " + iConfigFil + " files");
                
            } else {
                Util_Logger.errorNoRaise (logger, "Error opening " + itsCacheStateFile + " as it is being used by another batcher instance. " +
                        "Configure property batcher_file_manager_cache to a unique filename");
                
                System.exit (-1);
            }
            
        } catch (Exception err) {
            Util_Logger.errorNoRaise (logger, err, "Error loading cache state from file " + itsCacheStateFile + ": " + err.getMessage ());
            Util_Logger.warning (logger, "Detected invalid or missing cache file " + itsCacheStateFile + ", resetting state");
        }
        
        if (result == null) {
            result = new  ConcurrentHashMap<> ();
        }
        
        return result;
    }
    
    /**
     * Method to save file cache
     * Implementation is synchronized as can be called either via timer or on change
     */
    public synchronized void saveCacheToFile ()
    {
        if (itsHasUpdates) {
            try {   //persisted to implementation of interface pdrBatcherDataIOInt
                String jsonCache = null;
                // A lock on the map makes serialization exclusive with other code that locks the
                // same object. Writers using the ConcurrentHashMap methods directly do not take
                // this lock.
                synchronized (itsSourceCache) {
                    jsonCache = JsonUtilities.toJson (itsSourceCache);   //将缓存对象数据取出
                }
                pdrBatcherDataIOInt dataFactory = pdrBatcherDataIOManager.getInstance ().getProvider ();
                fsFileInfo cacheFileInfo = dataFactory.resolveCacheFilename (itsCacheStateFile);   //初始化缓存文件的描述信息
                dataFactory.saveCacheFile (cacheFileInfo, jsonCache);
                
                itsLastPersisted = TimeManager.getCurrDate ();
                // This is only cleared after a successful write; a failed save is retried on the
                // next trigger.
                itsHasUpdates = false;
                Util_Logger.info (logger, "Persisted state to cache state file " + itsCacheStateFile);
                
            } catch (Exception err) {
                Util_Logger.errorNoRaise (logger, err, "File cache manager save failed: " + err.getMessage ());
            }
            
        } 
    }
    
	/**
	 * Releases the lock on the cache state file
	 */
    public synchronized void releaseFileLock ()
    {   //释放独占和文件锁
        try {
            pdrBatcherDataIOInt dataFactory = pdrBatcherDataIOManager.getInstance ().getProvider ();
            fsFileInfo cacheFileInfo = dataFactory.resolveCacheFilename (itsCacheStateFile);   //初始化缓存文件的描述信息
            // The cache file is resolved again here, so releasing depends on the provider finding
            // the lock from the filename alone.
            cacheFileInfo.releaseLock ();
            
            Util_Logger.info (logger, "Released lock on cache state file " + itsCacheStateFile);
            
        } catch (Exception err) {
            Util_Logger.errorNoRaise (logger, err, "File cache manager release lock failed: " + err.getMessage ());
        }
    }
}
