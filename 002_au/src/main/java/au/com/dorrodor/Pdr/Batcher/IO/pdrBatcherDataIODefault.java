package au.com.dorrodor.Pdr.Batcher.IO;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.FileSystem.FilesystemManager;
import au.com.dorrodor.Common.FileSystem.Locking.fsFileLockInt;
import au.com.dorrodor.Common.FileSystem.fsConnectionFileFilterInt;
import au.com.dorrodor.Common.FileSystem.fsConnectionInt;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * This is the default implementation and simply uses the existing functions in FilesystemManager. The functions just resolve
 * against the current protocol configured in FilesystemManager
 * 
 */
@SuppressFBWarnings(value={"EI_EXPOSE_REP"},justification="Only accessed via trusted code")
public class pdrBatcherDataIODefault implements pdrBatcherDataIOInt {

    // Static Initialize Logger
    private static Logger         logger                  = LoggerFactory.getLogger(pdrBatcherDataIODefault.class);

    // Set in configure; getFolderConfig reads from it, so configure must run before any folder
    // lookup.
    private Properties            itsConfig;
    // Starts true in configure and is cleared by any failed folder lookup; it is only logged, and
    // configure never throws because of it.
    private boolean               itsConfigValid;

    /* cache file reference, setup during resolve, used when locking, loading and saving the cache data */
    private Map<String, fsFileInfo> itsCacheFiles = new HashMap<>();

    /* the error folder for the current handler */
    private String                itsErrorDir;

    // The instance does nothing until configure is called. Until then itsErrorDir is null.
    public pdrBatcherDataIODefault() {
    }

    @Override
    public String getProtocol() {
        // The manager registers this provider under this key in upper case. The manager also falls
        // back to this provider for unknown protocols.
        return "DEFAULT";
    }

    @Override
    public void configure(Properties theConfig) throws ApplicationException {
        itsConfig = theConfig;
        itsConfigValid = true;

        // The error folder is mandatory and is checked on the internal connection, not on the
        // local disk.
        itsErrorDir = getFolderConfig("batcher_error_dir", true, true);
        // An invalid folder is only logged as an error here; configure still returns normally.
        if (!itsConfigValid) {
            Util_Logger.error(logger, "Detected invalid folder configuration, aborting start up");
        }
    }

    // Returns the configured folder with every "{"-prefixed segment removed. Example: "a/{x}/b"
    // becomes "a/b". A failed lookup or missing folder clears itsConfigValid, yet the value is
    // still returned. A null is returned only when the property could not be read or is optional
    // and absent.
    private String getFolderConfig(String thePropertyName, boolean isMandatory, boolean isInternal) {
        String aDir = null;
        try {
            // retrieve the folder setting
            aDir = isMandatory ? ConfigurationManager.getProperty(itsConfig, thePropertyName) : ConfigurationManager.getProperty(itsConfig, thePropertyName, null);

            // drop any path segments that are placeholders starting with "{"
            if (!Util.isBlank(aDir) && aDir.contains("{")) {
                StringBuilder aResDir = new StringBuilder();
                // A leading "/" is not kept, since segments are rejoined with "/" only between
                // non-empty results.
                for (String aPart : Util.getList(aDir, '/')) {
                    if (!aPart.startsWith("{")) {
                        if (aResDir.length() > 0) {
                            aResDir.append("/");
                        }
                        aResDir.append(aPart);
                    }
                }
                aDir = aResDir.toString();
            }
        } catch (Exception e) {
            Util_Logger.errorNoRaise(logger, "Detected missing configuration [" + thePropertyName + "]");
            itsConfigValid = false;
        }

        // A blank value skips the existence check, so an optional folder that is not set stays
        // valid.
        if (!Util.isBlank(aDir)) {
            // this could be local or remote dir
            fsConnectionInt aConn = null;
            try {
                boolean aFound;
                // Internal folders are checked through the filesystem manager's internal protocol.
                // Other folders are checked on the local disk via java.nio.
                if (isInternal) {
                    aConn = getConnection();
                    aFound = aConn.exists(aDir, "");
                } else {
                    aFound = Files.exists(Path.of(aDir));
                }
                if (!aFound) {
                    Util_Logger.errorNoRaise(logger, "Detected missing folder [" + aDir + "]");
                    itsConfigValid = false;
                }
            } catch (Exception e) {
                Util_Logger.errorNoRaise(logger, e, "Unable to check for existance of folder [" + aDir + "]: " + e.getMessage());
                itsConfigValid = false;
            } finally {
                // Runs even when the check fails; freeConnection ignores a null connection.
                freeConnection(aConn);
            }
        }
        return aDir;
    }

    /**
     * Helper method to get an internal connection.
     * 
     * @throws ApplicationException
     */
    private fsConnectionInt getConnection() throws ApplicationException {
        // Returns null if the manager call throws, after logging. Callers then fail on first use,
        // and that failure goes to their own catch block.
        fsConnectionInt thisConn = null;
        try {
            thisConn = FilesystemManager.getInstance().getInternalConnection();
        } catch (Exception e) {
            Util_Logger.error(logger, e, "Error getting " + getProtocol() + " connection: " + e.getMessage());
        }
        return thisConn;
    }

    private void freeConnection(fsConnectionInt theConn) {
        try {
            if (theConn != null) {
                FilesystemManager.getInstance().freeInternalConnection(theConn);
            }
        } catch (Exception e) {
            Util_Logger.errorNoRaise(logger, e, "Error freeing " + getProtocol() + " connection: " + e.getMessage());
        }
    }

    /**
     * 
     * Note: ensure get getFilename returns the correct response. Prefer to get from .getPath or .getName as the DEFAULT relys on the path
     * for file operations.
     *
     * @see au.com.dorrodor.Pdr.Batcher.IO.pdrBatcherDataIOInt#resolveCacheFilename(java.lang.String)
     */
    @Override
    public fsFileInfo resolveCacheFilename(String theFilename) throws ApplicationException {
        // Resolved once per filename and cached for the life of this instance, so the lock kept on
        // the returned file stays with it.
        fsFileInfo itsCacheFile = itsCacheFiles.get(theFilename);
        if (itsCacheFile == null) {
            // need connection for this
            fsConnectionInt aConn = null;
            try {
                // get required data from connection
                aConn = getConnection();
                itsCacheFile = aConn.resolveFilenameSpec(theFilename);
                itsCacheFiles.put(theFilename, itsCacheFile);
            } catch (Exception e) {
                Util_Logger.error(logger, e, "Error resolving cache filename [" + theFilename + "] : " + e.getMessage());
            } finally {
                freeConnection(aConn);
            }
        }
        return itsCacheFile;
    }

    /**
     * Lock the cache file for exclusive processing. Return the respective lock object to free the lock
     * 
     * @see au.com.dorrodor.Pdr.Batcher.IO.pdrBatcherDataIOInt#lockCacheFile(au.com.dorrodor.Common.FileSystem.fsFileInfo)
     */
    @Override
    public fsFileLockInt lockCacheFile(fsFileInfo theFile) throws ApplicationException {
        // Null is returned when locking fails, because the error is logged here.
        fsFileLockInt aData = null;

        // need connection for this
        fsConnectionInt aConn = null;

        // A single-space placeholder is written first when the file is absent, because a file that
        // does not exist cannot be locked.
        try {
            // get required data from connection
            aConn = getConnection();

            // check if cache file exists
            if (!aConn.exists(theFile)) {
                // create a placeholder cache file so it can be locked
                aConn.writeData(theFile.getDirectory(), theFile.getFilename(), " ".getBytes(), null, null);
            }

            // lock the cache file for exclusive processing
            aData = aConn.lockFile(theFile);
        } catch (Exception e) {
            Util_Logger.error(logger, e, "Error locking cache file [" + theFile.getPath() + "]: " + e.getMessage());
        } finally {
            freeConnection(aConn);
        }
        return aData;
    }

    /**
     * Loading the cache file via the internal connection
     * 
     * @see au.com.dorrodor.Pdr.Batcher.IO.pdrBatcherDataIOInt#loadCacheFile(au.com.dorrodor.Common.FileSystem.fsFileInfo)
     */
    @Override
    public String loadCacheFile(fsFileInfo theFile) throws ApplicationException {
        // Stays null when the file does not exist or the read fails, so callers cannot tell the
        // two cases apart from the return value.
        String aData = null;

        // need connection for this
        fsConnectionInt aConn = null;

        try {
            // get required data from connection
            aConn = getConnection();

            // check if cache file exists
            if (aConn.exists(theFile)) {
                // read cache file contents into cache object
                byte[] aBData = aConn.readData(theFile);
                // Decodes with the platform default charset, the same one saveCacheFile uses to
                // encode.
                aData = new String(aBData);
            }
        } catch (Exception e) {
            Util_Logger.error(logger, e, "Error reading cache file [" + theFile.getPath() + "]: " + e.getMessage());
        } finally {
            freeConnection(aConn);
        }
        return aData;
    }

    /**
     * Save the cache file. React to the lockdata
     * 
     * @see au.com.dorrodor.Pdr.Batcher.IO.pdrBatcherDataIOInt#saveCacheFile(au.com.dorrodor.Common.FileSystem.fsFileInfo, java.lang.String)
     */
    @Override
    public void saveCacheFile(fsFileInfo theFile, String theContent) throws ApplicationException {
        // need connection for this
        fsConnectionInt aConn = null;

        // Passing the file's lock data lets the write go to the already-locked file instead of
        // taking a new lock.
        try {
            // get required data from connection
            aConn = getConnection();

            // Save to cache file. tell the IO module to ensure we are updating the file we locked even if there are nested save calls for other file we
            // dont care about.
            aConn.writeData(theFile.getDirectory(), theFile.getFilename(), theContent.getBytes(), null, theFile.getLockData());
        } catch (Exception e) {
            Util_Logger.error(logger, e, "Error saving cache file [" + theFile.getPath() + "]: " + e.getMessage());
        } finally {
            freeConnection(aConn);
        }
    }

    /**
     * move to the error folder as defined in config
     *
     * @see au.com.dorrodor.Pdr.Batcher.IO.pdrBatcherDataIOInt#moveToErrorFolder(au.com.dorrodor.Common.FileSystem.fsFileInfo)
     */
    @Override
    public void moveToErrorFolder(fsFileInfo theFile) throws ApplicationException {
        // need connection for this
        fsConnectionInt aConn = null;

        // Moves the file into the configured error folder. The true flag is passed to putFile the
        // same way the consumer passes its remove flag.
        try {
            // get required data from connection
            aConn = getConnection();

            // perform move operation
            aConn.putFile(theFile, itsErrorDir, true, null);
        } catch (Exception e) {
            Util_Logger.error(logger, e, "Error saving cache file [" + theFile.getPath() + "]: " + e.getMessage());
        } finally {
            freeConnection(aConn);
        }
    }

    /**
     * check error folder and return details of any files in it
     *
     * @see au.com.dorrodor.Pdr.Batcher.IO.pdrBatcherDataIOInt#checkErrorFolderContent(au.com.dorrodor.Common.FileSystem.fsConnectionFileFilterInt)
     */
    @Override
    public Map<String, fsFileInfo> checkErrorFolderContent(fsConnectionFileFilterInt theFilter) {
        // An empty map is returned if listing fails, so an unreachable folder looks the same as an
        // empty one.
        Map<String, fsFileInfo> aData = new HashMap<>();

        // need connection for this
        fsConnectionInt aConn = null;

        try {
            // get required data from connection
            aConn = getConnection();

            // list the content of the error folder
            aData = aConn.listFiles(itsErrorDir, theFilter, null);
        } catch (Exception e) {
            Util_Logger.errorNoRaise(logger, e, "Error checking error folder content: " + e.getMessage());
        } finally {
            freeConnection(aConn);
        }
        return aData;
    }

    // Connections are borrowed and freed per call, so nothing is held open here.
    @Override
    public void stop() {
        // nothing to stop, connections are managed by FilesystemManager
    }

}
