package au.com.dorrodor.Pdr.Batcher.IO;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.FileSystem.Locking.fsFileLockInt;
import au.com.dorrodor.Common.FileSystem.fsConnectionFileFilterInt;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;

import java.util.Map;
import java.util.Properties;

/**
 * Storage operations for the batcher's shared cache file and error folder, chosen by filesystem
 * protocol.
 */
public interface pdrBatcherDataIOInt {

    /**
     * get the protocol used to inteact
     */
    public abstract String getProtocol();

    /**
     * Configure the protocol
     * 
     * @param theConfig
     * @throws ApplicationException
     */
    public abstract void configure(Properties theConfig) throws ApplicationException;

    /**
     * Resolve the cache filename so that IO knows how to handle it
     * 
     * @param theFile
     * @throws ApplicationException
     */
    public abstract fsFileInfo resolveCacheFilename(String theFile) throws ApplicationException;

    /**
     * Lock the cachefile for exclusive access. The fsFileLockInt should be returned when locking to free it up by the caller
     * 
     * @throws ApplicationException
     */
    public abstract fsFileLockInt lockCacheFile(fsFileInfo theFile) throws ApplicationException;

    /**
     * Load the cachefile for exclusive access. Calls should ensure and own the lock
     * 
     * @throws ApplicationException
     */
    public abstract String loadCacheFile(fsFileInfo theFile) throws ApplicationException;

    /**
     * Save the cachefile for exclusive access. Calls should ensure and own the lock
     * 
     * @throws ApplicationException
     */
    public abstract void saveCacheFile(fsFileInfo theFile, String theContent) throws ApplicationException;

    /**
     * move to the error folder as defined in config
     * 
     * @param theFile
     * @throws ApplicationException
     */
    public abstract void moveToErrorFolder(fsFileInfo theFile) throws ApplicationException;

    /**
     * check error folder and return details of any files in it
     * 
     * @param theFilter
     */
    public abstract Map<String, fsFileInfo> checkErrorFolderContent(fsConnectionFileFilterInt theFilter);

    /**
     * Stop all services and connections if active
     */
    public abstract void stop();

}
