/*
 * Handles .7z archive tasks by unpacking them into the configured temp directory and queuing each
 * extracted file with the data IO provider, passing the task's remote file and trickle flag. It
 * loads no rows itself, so loadsData is false and processFile returns 0. configure must run first
 * so that Config is set.
 */
package au.com.dorrodor.Pdr.Loader.Processor;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Zip.ZipUtilities;
import au.com.dorrodor.Pdr.Loader.IO.pdrLoaderDataIOManager;
import au.com.dorrodor.Pdr.Loader.pdrLoaderTask;
import au.com.dorrodor.Pdr.Loader.pdrLoaderThreadStatusInt;

import java.io.File;
import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

public class pdrLoaderFile7Z extends pdrLoaderFileBase {
  @Override
  public List<String> getFileType() {
    return Arrays.asList(".7z");
  }

  @Override
  public boolean loadsData() {
    return false;
  }

  @Override
  public boolean checkForPauseStatus() {
    return false;
  }

  /**
   * Unzip the archive and queue each extracted file; loads no rows itself.
   */
  @Override
  public int processFile(Connection conn, pdrLoaderTask theTask, pdrLoaderThreadStatusInt theThreadStatus) throws ApplicationException {
    List<String> filesToProcess = ZipUtilities.unzip(theTask.getPath(), true, Config.TempDir);
    int rowsLoaded = 0;

    for (String fileName : filesToProcess) {
      File file = new File(fileName);
      pdrLoaderDataIOManager.getInstance().getProvider().queueLocalFile(theTask.getRemoteFile(), file, theTask.getIsTrickle(), false);
    }
    // The remote file is cleared only after every extracted file has been queued with it.
    theTask.clearRemoteFile();

    return rowsLoaded;
  }

  @Override
  public void close() {

  }

}
