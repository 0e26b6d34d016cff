package au.com.dorrodor.Pdr.Loader.IO;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.Files.DirectoryWatcher;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Threading.threadMonitor;
import au.com.dorrodor.Pdr.Loader.pdrLoaderTask;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrLoaderDataIOFiles extends pdrLoaderDataIOBase {

  private static Logger logger = LoggerFactory.getLogger(pdrLoaderDataIOFiles.class);

  private DirectoryWatcher itsPollingDirWatcher;
  private boolean itsEnableDirectoryWatch;

  public pdrLoaderDataIOFiles() {
    super("LOCAL", true);
   }

  public void configure(Properties theConfig)
      throws ApplicationException {

    // Configure any inherited settings
    super.configure(theConfig);

    // Check if directory watcher should be used
    itsEnableDirectoryWatch = ConfigurationManager.getProperty(theConfig, "file_load_directory_watch", "true").equalsIgnoreCase("true");

    // The watcher is created only when enabled; waitForEvent dereferences it, so it must only be
    // called when getDataSourceIsEventBased is true.
    if (itsEnableDirectoryWatch) {
      itsPollingDirWatcher = new DirectoryWatcher(getReportsDir());
      threadMonitor.getInstance().addThreadManaged(itsPollingDirWatcher, "directory_watch_service", true);
    }
  }

  public boolean getDataSourceIsEventBased() {
    return itsEnableDirectoryWatch;
  }

  /**
   * Wait for specified duration for a filesystem event (e.g. new file in a filesystem monitored directory) to occur
   * 
   * @param theDelay
   */
  public void waitForEvent(int theDelay) {
    itsPollingDirWatcher.waitForFile(theDelay);
  }

  /**
   * Poll the reports directory for new files
   * 
   * @param thePollingDir
   */

  public void pollForNewReportsDir(String thePollingDir, boolean isTrickle) {
    pollForNewReportsLocalDir(thePollingDir, isTrickle, true);
  }

  public void archiveReport(pdrLoaderTask theTask)
      throws ApplicationException {
    try {

      // Every branch removes the file from the reports directory, so a processed file is not
      // picked up again.
      if (theTask.getSaveToArchive()) {
        
        String archiveDir = getArchiveDir(theTask);

        // A blank archive dir from a rule means "do not keep", so the file is deleted rather than
        // left in the reports directory.
        if (Util.isBlank(archiveDir)) {
          // Archive rule with explicit configuration to not save to archive dir
          FileUtilities.deleteFile(theTask.getPath());

        } else {
          FileUtilities.archiveFile(theTask.getPath(), archiveDir);
        }
      } else {
        // No archive directory to save to - delete file
        FileUtilities.deleteFile(theTask.getPath());
      }
    } catch (Exception e) {
      // Failures are logged and rethrown; the file stays in the queue directory for a retry.
      Util_Logger.error(logger, e, "Error moving file " + theTask.getPath() + " to archive directory: " + e.getMessage());
    }
  }

  public void archiveReportToError(pdrLoaderTask theTask)
      throws ApplicationException {
    try {

      // Move file to Error directory
      FileUtilities.archiveFile(theTask.getPath(), getErrorDir());

    } catch (Exception e) {
      Util_Logger.error(logger, e, "Error moving file " + theTask.getPath() + " to error directory: " + e.getMessage());
    }
  }
}
