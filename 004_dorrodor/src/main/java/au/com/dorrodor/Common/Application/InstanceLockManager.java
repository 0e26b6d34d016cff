package au.com.dorrodor.Common.Application;

import au.com.dorrodor.Common.FileSystem.Locking.fsFileLockLocal;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.FileSystem.fsFileTypeEnum;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.File;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds an exclusive lock on one file for the life of the process and deletes it when the JVM
 * shuts down.
 */
public class InstanceLockManager
    {
    private static Logger logger = LoggerFactory.getLogger(InstanceLockManager.class);

    /** The application instance lock file */
    private fsFileInfo itsLockFile;

    /**
     * private constructor prevents instantiation
     */
    private InstanceLockManager()
        {
        // Add shutdown hook to release lock file on shutdown
        Runtime.getRuntime().addShutdownHook(new Thread()
            {
            @Override
            public void run()
                {
                releaseLock();
                }
            });
        }

    /**
     * Singleton pattern which provides thread safe lazy loading
     */
    private static class SingletonHolder
        {
        private static InstanceLockManager instance = new InstanceLockManager();
        }

    /**
     * Get the singleton instance
     * 
     * @return <InstanceLockManager> The instance lock manager
     */
    public static InstanceLockManager getInstance()
        {
        return SingletonHolder.instance;
        }
    
    /**
     * Attempt to obtain an exclusive lock on the given lock file
     * @param theLockFile <String> The file name of the lock file to create
     * 
     * @return <boolean> True if lock was successful, false otherwise
     */
    public boolean setLock(String theLockFile)
        {
        // Each call replaces the tracked file, so a previously locked file is no longer released
        // by this manager.
        itsLockFile = new fsFileInfo(new File(theLockFile));
        itsLockFile.setFileType(fsFileTypeEnum.FILE);
        
        // Attempt to lock the file
        new fsFileLockLocal().lockFile(itsLockFile);
        
        // The result comes from the lock state held on the file object, since lockFile's own
        // result is not used.
        return itsLockFile.hasValidLock(); 
        }
    
    /**
     * Write the current date/time into the existing lock file
     */
    public void touchLockFile()
        {
        try
            {
            if (itsLockFile != null)
                {
                String lDateTime = Util.dateToStr(new Date(), "dd/MM/yyyy HH:mm:ss");
                // Uses the platform default charset; the date text is ASCII, so every charset
                // gives the same bytes.
                byte[] lBytes = lDateTime.getBytes();
                itsLockFile.getLockData().updateLockedFileContents(lBytes);
                }
            }
        catch (Exception e)
            {
            Util_Logger.errorNoRaise(logger, e, "Error touching application instance lock file: "+e.getMessage());
            }
        }
    
    /**
     * Release the file lock
     */
    public static void releaseLock()
        {
        // Runs on shutdown and can also be called directly; a second call repeats the release and
        // delete, and any errors are only logged.
        getInstance().releaseFileLock();
        }
    
    /**
     * Release the file lock and delete the lock file
     */
    private void releaseFileLock()
        {
        try
            {
            if (itsLockFile != null)
                {
                itsLockFile.releaseLock();
                // The file is deleted after the lock is released, so deletion does not run while
                // the lock is still held.
                FileUtilities.deleteFile(itsLockFile.getPath());
                }
            }
        catch (Exception e)
            {
            Util_Logger.errorNoRaise(logger, e, "Error releasing application instance lock file: "+e.getMessage());
            }
        }
    }
