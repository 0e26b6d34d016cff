package au.com.dorrodor.Pdr.Loader.Processor;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Pdr.Loader.pdrLoaderTask;

import java.sql.Connection;

public abstract class pdrLoaderFileBase implements pdrLoaderFileInt {
  protected pdrLoaderFileDataLoadConfig Config;

  /**
   * Configure this file.
   */
  @Override
  public void configure(pdrLoaderFileDataLoadConfig flc) {
    Config = flc;
  }

  /**
   * Default audit table update; does nothing.
   */
  @Override
  public void updateAuditTable(Connection conn, pdrLoaderTask theTask, String theStatus, String theErrorMessage) throws ApplicationException {

  }

  /**
   * Get rows loaded by this file loader.
   *
   * @return int
   */
  @Override
  public int getNoDatabaseRowsLoaded() {
    return 0;
  }

  /**
   * Get time taken to process this file.
   *
   * @return long
   */
  @Override
  public long getProcessTime() {
    return 0l;
  }

  @Override
  public void deriveTaskParametersFromFile(pdrLoaderTask theTask) throws ApplicationException {

    theTask.setReportType( calcReportType(theTask.getFilename()) );
  }

  /**
   * Derive a report type from the filename string.
   *
   * - Remove the first and last tokens.
   * - Remove any token that is an integer.
   */
  private String calcReportType(String theName){
    StringBuilder sb = new StringBuilder();

    try{
      String delimiter = "";
      // Example: "A_RPT_DATA_20240101_X" gives tokens A,RPT,DATA,20240101,X; first, last and
      // integer tokens drop, giving "RPT_DATA".
      String[] tokens = Util.getColumns(theName, '_');


      for(int loop = 1; loop < tokens.length - 1; loop++){
        if ( Util.isInteger(tokens[loop]) == false){
          sb.append(delimiter);
          sb.append(tokens[loop]);

          delimiter = "_";
        }
      }

    }catch(Exception e){
      // Ignore exception.
    }

    // Names with two or fewer tokens, or only integer middle tokens, end up here.
    if (sb.length() == 0){
      sb.append("UNKNOWN");
    }
    return sb.toString().toUpperCase();
  }

}
