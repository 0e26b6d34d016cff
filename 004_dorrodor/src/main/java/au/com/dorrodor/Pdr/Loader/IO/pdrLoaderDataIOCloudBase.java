package au.com.dorrodor.Pdr.Loader.IO;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.FileSystem.Comparator.fsFileComparatorInt;
import au.com.dorrodor.Common.FileSystem.Comparator.fsFileComparatorManager;
import au.com.dorrodor.Common.FileSystem.fsConnectionInt;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Loader.pdrLoaderTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Polling-based IO for remote storage: new files are found by comparing each directory listing
 * with the one taken on the previous poll of the same directory.
 */
public abstract class pdrLoaderDataIOCloudBase extends pdrLoaderDataIOBase {

  private static Logger logger = LoggerFactory.getLogger(pdrLoaderDataIOCloudBase.class);
  private Map<String, Map<String, fsFileInfo>> itsLastDirListing;

  public pdrLoaderDataIOCloudBase(String theProtocol, boolean requeueFromQueueDir) {
    super(theProtocol, requeueFromQueueDir);

    itsLastDirListing = new HashMap<String, Map<String, fsFileInfo>>();
  }

  public void configure(Properties theConfig)
      throws ApplicationException {

    // Configure any inherited settings
    super.configure(theConfig);
  }

  public boolean getDataSourceIsEventBased() {
    return false;
  }

  /**
   * Wait for specified duration for a filesystem event (e.g. new file in a filesystem monitored directory) to occur
   * 
   * @param theDelay
   */
  public void waitForEvent(int theDelay) {

    try {
      
      Util_Logger.debug(logger, "waitForEvent not implemented in class pdrLoaderDataIOCloudBase");
      // With no event source, this reduces to a plain sleep; an interrupt or other exception just
      // ends the wait early.
      Thread.sleep(theDelay);

    } catch (Exception e) {
    }
  }

  /**
   * Poll the reports directory for new files
   * 
   * @param thePollingDir
   */

  public void pollForNewReportsDir(String thePollingDir, boolean isTrickle) {
    fsConnectionInt fci = null;

    try {

      fci = getConnection();

      // Get directory content
      Map<String, fsFileInfo> currentDirListing = fci.listFiles(thePollingDir, getFileFilter(), null);
      Map<String, fsFileInfo> lastDirListing = itsLastDirListing.get(thePollingDir);

      // On the first poll of a directory there is no previous listing, so every file found is
      // treated as new.
      if(lastDirListing == null) {
        lastDirListing = new HashMap<String, fsFileInfo>();
      }

      // find differences (new contents)
      List<fsFileInfo> fileDiffs = new ArrayList<fsFileInfo>();
      
      // A file counts as new only if its name was absent from the previous listing for this
      // directory; files that were already seen are never requeued from here.
      for (fsFileInfo file : currentDirListing.values()) {      
        if (!lastDirListing.containsKey(file.getFilename())) {
          fileDiffs.add(file);
        }
      }

      if (!fileDiffs.isEmpty()) {
        // Sort differences based on sort order
        fsFileComparatorInt comparator = fsFileComparatorManager.getInstance().getComparator(getProcessOrder());

        // Timestamp-based orders are applied only when the connection reports timestamps;
        // otherwise the files are queued in the listing's iteration order and a warning is logged.
        if (comparator.requiresTimestamp()) {

          if (fci.supportsFileTimestamps()) {
            Collections.sort(fileDiffs, comparator); // sort using specified comparator
          } else {
            Util_Logger.warning(logger,"Sort order of " + this.getProcessOrder() + " not supported in source " + fci.getDataSourceId());
          }
        } else {
          Collections.sort(fileDiffs, comparator);
        }

        // queue files
        for (fsFileInfo sortedDiff : fileDiffs) {
          try {
            queueRemoteEvent(fci, sortedDiff, isTrickle, true);
          } catch (Exception e) {
            // Exception queuing - remove from current listing, so the file will be picked up again later
            currentDirListing.remove(sortedDiff.getFilename());
          }
        }
      }

      // Store current listing for next communication
      itsLastDirListing.put(thePollingDir, currentDirListing);

    } catch (Exception e) {
      // Errors are logged without rethrowing, so one failed poll does not stop later polls; the
      // stored listing is left untouched.
      Util_Logger.errorNoRaise(logger, e, "Error polling for new content from " + thePollingDir + ": " + e.getMessage());
    } finally {
      freeConnection(fci);
    }
  }

  public void archiveReport(pdrLoaderTask theTask)
      throws ApplicationException {
    // Move file from remote (cloud) dir to archive dir
    boolean fileArchived = false;
    fsConnectionInt fci = null;

    try {

      fci = getConnection();

      if (theTask.getSaveToArchive()) {
        
        String archiveDir = getArchiveDir(theTask);

        if(!Util.isBlank(archiveDir)) {
          fci.putFile(theTask.getLocalFile(), archiveDir, true, null);
        }

        // A blank archive dir means the file is not archived, yet the task is still treated as
        // done so the cleanup below runs.
        fileArchived = true;
      } else {

        // No archive directory to save to
        fileArchived = true;
      }

    } catch (Exception e) {
      Util_Logger.error(logger, e, "Error moving file " + theTask.getPath() + " to archive directory: " + e.getMessage());
    } finally {
      freeConnection(fci);
      fci = null;
    }

    // After putting file on archive dir then delete
    // from queue dir (below), so if error occurs during the above put
    // operation, the file will remain in the queue for next poll.
    if (fileArchived) {

      // This stage runs only when archiving succeeded; if the archive put failed, both the remote
      // and local copies are kept.
      try {
        fsFileInfo remoteFile = theTask.getRemoteFile();

        if (remoteFile != null) {
          // Delete from cloud directory
          fci = getConnection();
          fci.deleteFile(remoteFile);
        }

      } catch (Exception e) {
        Util_Logger.error(logger, e, "Error deleting file " + theTask.getPath() + " from " + getProtocol() + " directory: " + e.getMessage());
      } finally {
        freeConnection(fci);
        fci = null;
      }

      try {

        // Delete from local queue directory
        FileUtilities.deleteFile(theTask.getLocalFile().getPath());

      } catch (Exception e) {
        Util_Logger.error(logger, e, "Error deleting locally queued file " + theTask.getLocalFile().getPath() + ": " + e.getMessage());
      }
    }
  }

  /**
   * Unlike archiveReport, the remote and local deletes run even when the put to the error
   * directory fails.
   */
  public void archiveReportToError(pdrLoaderTask theTask)
      throws ApplicationException {

    fsConnectionInt fci = null;

    // Move file from remote (cloud) dir to error dir
    try {

      fci = getConnection();
      fci.putFile(theTask.getLocalFile(), getErrorDir(), true, null);

    } catch (Exception e) {
      Util_Logger.error(logger, e, "Error moving file " + theTask.getPath() + " to error directory: " + e.getMessage());
    } finally {
      freeConnection(fci);
      fci = null;
    }

    try {
      fsFileInfo remoteFile = theTask.getRemoteFile();

      if (remoteFile != null) {
        // Delete from cloud directory
        fci = getConnection();
        fci.deleteFile(remoteFile);
      }

    } catch (Exception e) {
      Util_Logger.error(logger, e, "Error deleting file " + theTask.getPath() + " from " + getProtocol() + " directory: " + e.getMessage());
    } finally {
      freeConnection(fci);
      fci = null;
    }

    try {

      // Delete from local queue directory
      FileUtilities.deleteFile(theTask.getLocalFile().getPath());

    } catch (Exception e) {
      Util_Logger.error(logger, e, "Error deleting locally queued file " + theTask.getLocalFile().getPath() + ": " + e.getMessage());
    }
  }
}
