package au.com.dorrodor.Pdr.Loader.IO;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.FileSystem.fsConnectionFileFilterInt;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Pdr.Loader.pdrLoaderTask;

import java.io.File;
import java.util.Map;
import java.util.Properties;

/**
 * <p>
 * Interface for pdrLoaderDataIO implementations
 * </p>
 */
public interface pdrLoaderDataIOInt {

  /**
   * Load specified configuration
   * 
   * @param theConfig
   */
  public void configure(Properties theConfig) throws ApplicationException;

  /**
   * Poll the reports directory for new files
   */

  public void pollForNewReports();

  /**
   * Wait for filesystem event (e.g. new file submitted)
   * 
   * @param theDelay
   */
  public void waitForEvent(int theDelay);

  /**
   * Returns true if data source sends notifications when data becomes available for download
   * 
   * @return
   */

  public boolean getDataSourceIsEventBased();

  /**
   * Standard clean up.
   */

  public void stop();

  /**
   * Returns the protocol of this object
   * 
   * @return
   */
  public String getProtocol();

  /**
   * Move the specified file to the archive directory
   * 
   * @param theTask
   */

  public void archiveReport(pdrLoaderTask theTask)
      throws ApplicationException;

  /**
   * Move the specified file to the Error directory
   * 
   * @param theTask
   */
  public void archiveReportToError(pdrLoaderTask theTask)
      throws ApplicationException;

  /**
   * Checks the queue dir for zero byte files that have been locked (i.e. in use)
   * for the given amount of time.
   * 
   * @param theFileFilter
   * @return
   */

  public Map<String, fsFileInfo> checkForFailedFileLoads(fsConnectionFileFilterInt theFileFilter);

  /**
   * Reprocess the specified file
   *
   * @param theFileInfo
   * @throws Exception
   */
  public void reprocessErrorFile(fsFileInfo theFileInfo)
      throws Exception;

  /**
   * Queue a local file for processing
   *
   * @param thePath
   */
  public void queueLocalFile(String thePath)
      throws ApplicationException;

  /**
   * Queue a file for processing
   * 
   * @param theFileInfo
   * @param theLocalFile
   * @param isTrickleLoad
   * @param theEnableArchive
   * @throws ApplicationException
   */

  public void queueLocalFile(fsFileInfo theFileInfo, File theLocalFile, boolean isTrickleLoad, boolean theEnableArchive)
      throws ApplicationException;
  
  /**
   * Deliver specified request to the appropriate data source
   * 
   * @param theLocalRequest
   * @param theRequestedReport
   * @throws ApplicationException
   */
  public void deliverRequest(File theLocalRequest, String theRequestedReport) throws ApplicationException;
  
  /**
   * Delete data request of the given name on the appropriate data source
   * @param theRequestedReport
   * @throws Exception
   */
  public void deleteRequest(String theRequestedReport) throws Exception;

  /**
   * Deliver specified batch data dump to the appropriate data source
   * 
   * @param theLocalDataDump
   * @param theRequestedReport
   * @throws ApplicationException
   */
  public void deliverBatchDataDump(File theLocalDataDump, String theRequestedReport) throws ApplicationException;
  
  /**
   * Return path to pdr protocol internal temp dir
   * @return
   */
  
  public String getTempDir();
  
  /**
   * Return path to pdr protocol internal request dir
   * @return
   */
  public String getRequestDir();
}
