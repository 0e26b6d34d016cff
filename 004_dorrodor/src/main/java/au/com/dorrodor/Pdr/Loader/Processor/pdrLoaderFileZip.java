/*
 * Handles zip archives in the loader: it claims the .zip extension, reports that it loads no data
 * itself and never checks for a pause. deriveTaskParametersFromFile reads the confidentiality and
 * file id from the archive's file name. processFile unzips the archive into Config.TempDir and
 * queues each extracted file through the IO provider against the task's remote file. It then
 * clears the remote file from the task.
 */
package au.com.dorrodor.Pdr.Loader.Processor;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Zip.ZipUtilities;
import au.com.dorrodor.Pdr.Loader.IO.pdrLoaderDataIOManager;
import au.com.dorrodor.Pdr.Loader.pdrLoaderTask;
import au.com.dorrodor.Pdr.Loader.pdrLoaderThreadStatusInt;

import java.io.File;
import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

public class pdrLoaderFileZip extends pdrLoaderFileBase 
{
  @Override
  public List<String> getFileType() 
  { return Arrays.asList(".zip"); }

  @Override
  public boolean loadsData() 
  { return false; }
  
	@Override
  public boolean checkForPauseStatus() 
  { return false; }
  
  @Override
  public void deriveTaskParametersFromFile(pdrLoaderTask theTask) throws ApplicationException 
  {
    // Upper-casing first makes the confidentiality and file id upper case whatever the case of the
    // incoming name.
    String aFileName = theTask.getFilename().toUpperCase();
    // lastIndexOf removes only the final extension, so "A_B.TAR.ZIP" becomes "A_B.TAR", and a name
    // with no dot is kept whole.
    if(aFileName.indexOf(".") >= 0)
      aFileName = aFileName.substring(0, aFileName.lastIndexOf("."));

    // Example: "ABC_SALES_DAILY_123.zip" gives tokens ABC, SALES, DAILY, 123, so confidentiality
    // is ABC and the file id is SALES_DAILY, provided Util.isInteger accepts 123.
    String[] aTokens = aFileName.split("_");
    // With fewer than two tokens the task is left unchanged.
    if(aTokens.length >= 2) {
      theTask.setConfidentiality(aTokens[0]);

      /* File id is made of the tokens after the first, up to the first numeric token */
      StringBuilder aBuilder = new StringBuilder();
      // The prefix is empty for the first kept token, so "_" only goes between tokens.
      String aPrefix = "";
      for(int pos=1; pos<aTokens.length; pos++) { 
        if(!Util.isInteger(aTokens[pos])) {
          aBuilder.append(aPrefix);
          aBuilder.append(aTokens[pos]);
          aPrefix = "_";
        }
        else
          break;
      }

      theTask.setFileId(aBuilder.toString());
    }
  }
  
  @Override
  public int processFile(Connection theConn, pdrLoaderTask theTask, pdrLoaderThreadStatusInt theStatus) throws ApplicationException 
  {
    // Each returned entry is the path of one extracted file.
    List<String> aZipFiles = ZipUtilities.unzip(theTask.getPath(), true, Config.TempDir);
    for(String aFile : aZipFiles) {
      pdrLoaderDataIOManager.getInstance().getProvider().queueLocalFile(theTask.getRemoteFile(), new File(aFile), theTask.getIsTrickle(), false);
    }

    // Runs only after every extracted file has been queued with the remote file.
    theTask.clearRemoteFile();

    // Returns 0 whatever the number of extracted files.
    return 0;
  }

  @Override
  public void close() {}

}
