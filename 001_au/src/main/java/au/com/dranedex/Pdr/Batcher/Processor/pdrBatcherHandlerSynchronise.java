package au.com.dranedex.Pdr.Batcher.Processor;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.FileSystem.fsConnectionInt;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.FileSystem.fsProcessStatus;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @brief A concrete implementation of {@link pdrBatcherHandlerBase} that synchronises a directory between source and target.
 * 
 *        This concrete implementation of {@link pdrBatcherHandlerBase} will synchronise a directory between source and target. If
 *        the target file exists and is older than the source file then attempt to overwrite the target file. This handler
 *        <strong>will not</strong> remove the file from the source repository after successful processing, leaving the source
 *        directory in an unchanged state.
 * 
 *        This handler does not check file contents and relies on file modified-dates to manage synchronisation. Hence this handler
 *        is not suitable for moving files between different filesystems as filesystem timestamps may be recorded in different time
 *        zones and hence this handler may unnecessarily overwrite target files that appear to be older than those on the source
 *        location depending on source filesystem timezone vs target filesystem timezone. However, if source and destination
 *        filesystems are in the same timezone and file modified dates are successfully preserved during file transfer then this
 *        handler is considered suitable to be used for multiple data destinations where content changes occur infrequently (for
 *        example where modules or configuration is being synchronised between multiple data locations). To summarise:
 * 
 *        Pros:
 * 
 *        <ul>
 *        <li>Suitable for synchronising low-volume infrequently changing data (for example, configuration)</li>
 *        <li>Source files are not changed</li>
 *        </ul>
 * 
 *        Cons:
 * 
 *        <ul>
 *        <li>Not suitable for moving files between zones</li>
 *        <li>Requires file modified dates to be preserved during the file transfer process</li>
 *        </ul>
 * 
 *        Note that for values of source/destination see {@link pdrBatcherHandlerBase#startDataProcessing}.
 */
public class pdrBatcherHandlerSynchronise extends pdrBatcherHandlerBase {
  /** Class level logger. */
  private static Logger logger = LoggerFactory.getLogger(pdrBatcherHandlerSynchronise.class);

  /**
   * @brief Constructor for pdrBatcherHandlerSynchronise.
   * 
   * @param theConfig handler configuration
   * @throws ApplicationException thown on failure
   */
  public pdrBatcherHandlerSynchronise(pdrBatcherHandlerConfig theConfig) throws ApplicationException {
    super(theConfig);
  }

  /**
   * @brief Determines if directories check the destination listing. Always returns true.
   * 
   * @return returns true if either directories or individual files are to be checked, else false
   * @see pdrBatcherHandlerBase#requiresDestinationDirectoryListing()
   */
  @Override
  protected boolean requiresDestinationDirectoryListing() {
    return true;
  }

  /**
   * @brief Abstract method used by concrete subclass to indicate if source file details should be logged.
   * 
   *        This implementation of the method always returns false, do not log source file details.
   * 
   * @return false
   */
  @Override
  protected boolean logDirectoryEntry() {
    return false;
  }

  /**
   * @brief Abstract method used by concrete subclasses to indicate if source-files should be removed after successful processing.
   * 
   *        This implementation of the always returns false, do not delete source-files after processing.
   * 
   * @return true if a file is to be removed from the source after successful processing, else false 
   */
  @Override
  protected boolean removeSourceFileAfterProcessing() {
    return false;
  }

  /**
   * @brief Abstract method called by base implementation to determine if source-file download and local cache should be managed.
   * 
   *        This a concrete subclass implementation method designed to be overridden if the processor does not wish to operate on
   *        static representation of the file, for example a processor which uploaded a file to a document processing server, in
   *        which case the source file can be used directly.
   * 
   *        This method will always return true, downloading a copy of the file.
   * 
   * @return returns true, always download
   * @see pdrBatcherHandlerBase#downloadSourceFile()
   */
  @Override
  protected boolean downloadSourceFile() {
    return true;
  }

  /**
   * @brief Abstract method called at start of each source-poll to enable handler initialisation.
   * 
   *        This empty implementation of the abstract method is all that is required for this cache-less directory processor.
   * 
   * @param theSourceDir source directory
   * @see pdrBatcherHandlerBase#startPollCycle()
   */
  @Override
  protected void startPollCycle(String theSourceDir) {
    // Nothing to do here for this processor...
  }

  /**
   * @brief Abstract method called at start of each source-poll to enable handler directory initialisation.
   * 
   *        This empty implementation of the abstract method is all that is required for this cache-less directory processor.
   * 
   * @param theSourceDir source directory
   * @see pdrBatcherHandlerBase#startPollCycleDirectory
   */
  @Override
  protected void startPollCycleDirectory(String theSourceDir) {
    // Nothing to do here for this processor...
  }

  /**
   * @brief Abstract method called during the poll process after directory listing is obtained.
   * 
   *        This default implementation does nothing, performs no filtering.
   * 
   * @param theSourceDir fully qualified path to the source directory being processed
   * @param theFileList fully populated list of source files
   * @see pdrBatcherHandlerBase#preProcessSourceDirList(String, List)
   */
  @Override
  protected void preProcessSourceDirList(String theSourceDir, List<fsFileInfo> theFileList) {
    // Empty implementation accepting all files from source directory
  }

  /**
   * @brief Abstract method called at the end of each poll-cycle.
   * 
   *        This subclass implementation is empty as the processor does not need to take any end-of-cycle action.
   * 
   * @param theSourceDir source directory
   * @see pdrBatcherHandlerBase#completePollCycle()
   */
  @Override
  protected void completePollCycle(String theSourceDir) {
    // Empty
  }

  /**
   * @brief Abstract method called after pre-processing a file from the source directory that needs processing. Requires to check if
   *        the file needs to be processed or not.
   * 
   *        Compares the file in the source listing to the matching file in the destination directory. If no file exists, or if the
   *        file exists but the source file modified-date is later than the destination file inidicating that the file has been
   *        updated, return true. Else return false.
   * 
   * @param theSourceFile information on the source file that may need processing
   * @param theDestDirListing the current (fully populated) directory listing for the data destination
   * @param firstTarget if set true this is the first data destination for the file
   * @return boolean true if the file needs processing, else false
   * @see pdrBatcherHandlerBase#processFileCheck(fsFileInfo, Map, boolean)
   */
  @Override
  protected boolean processFileCheck(fsFileInfo theSourceFile, Map<String, fsFileInfo> theDestDirListing, boolean firstTarget) {
    // Always process, except if file in target dir and target file not older than source file...
    boolean result = false;
    // The lookup is by bare filename, so a source file is matched only against a destination entry
    // of exactly the same name in this destination's listing.
    fsFileInfo destFile = theDestDirListing.get(theSourceFile.getFilename());
    if (destFile == null) {
      // A file missing from the destination is always copied, whatever its modified date.
      result = true;
    } else if (destFile.getModifiedDate().before(theSourceFile.getModifiedDate())) {
      // Target file is older than local file, process
      result = true;
    }
    // Equal timestamps give false, so a destination file with the same modified date as the source
    // is left alone; a newer destination file is also never overwritten.
    return result;
  }

  /**
   * @brief Abstract method invoked for each file that needs processing.
   * 
   *        If the file already exists in the destination directory it is deleted first. The implementation then makes one call
   *        to putFile, passing all of the parameters as configured for the batch processor. Errors are logged and not rethrown.
   * 
   * @param theSourceConnection source file connection details
   * @param theSourceFile source file details
   * @param theLocalFile local copy of the source file
   * @param theSourceDir source directory path
   * @param theDestConnection destination directory configuration
   * @param theDestDir destination directory path
   * @param theDestDirListing directory listing for destination directory
   * @param firstTarget if set true this is the first data destination for the file
   * @param lastTarget if set then this is the last target for this file.
   * @return status file success
   * @see pdrBatcherHandlerBase#processSingleFileAction(fsConnectionInt, fsFileInfo, fsFileInfo, String, fsConnectionInt, String,
   *      Map, boolean, boolean)
   */
  @Override
  protected fsProcessStatus processSingleFileAction(fsConnectionInt theSourceConnection, fsFileInfo theSourceFile,
      fsFileInfo theLocalFile, String theSourceDir, fsConnectionInt theDestConnection, String theDestDir,
      Map<String, fsFileInfo> theDestDirListing, boolean firstTarget, boolean lastTarget) {
    fsProcessStatus result = new fsProcessStatus();
    // The destination entry is looked up by the local copy's filename, which is expected to equal
    // the source filename used in processFileCheck.
    fsFileInfo destFile = theDestDirListing.get(theLocalFile.getFilename());
    if (theDestConnection.logOperations()) {
      // Logged only when the destination connection asks for operation logging.
      Util_Logger.info(logger, "Now putting " + theLocalFile.getFilename() + " to " + theDestDir + " in thread " + this.getId());
    }
    // Perform the transfer and check if successfully completed....
    try {
      // An existing destination file is deleted before the put, because putFile is called with its
      // overwrite argument set to false here.
      if (destFile != null) {
        Util_Logger.info(logger, "Deleting destination file" + theDestDir + ":" + theLocalFile.getFilename());
        // If this delete throws, the put below is skipped and the file is reported with the
        // default, not-yet-completed status.
        theDestConnection.deleteFile(destFile);
      }
      // Put the file....
      result = theDestConnection.putFile(theLocalFile, theDestDir, false, getHoldingDir());
    } catch (Exception e) {
      // Any failure from delete or put is logged and swallowed, so the caller sees the fresh
      // status object created above rather than an exception.
      Util_Logger.errorNoRaise(logger, "Detected FTP error: " + e.getMessage() + " in thread " + this.getId(), e);
    }
    // On success this is the status returned by putFile; on failure it is the default status built
    // at the start.
    return result;
  }
}
