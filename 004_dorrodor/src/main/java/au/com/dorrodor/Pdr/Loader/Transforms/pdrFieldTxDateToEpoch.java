/*
 * Converts a timestamp column into its millisecond epoch value, returned as decimal text.
 * registerColumns runs once first, checking the mapping configuration and logging any mapping that
 * points this transform at a non-date database field. getTransform then converts each row.
 */
package au.com.dorrodor.Pdr.Loader.Transforms;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Loader.Config.pdrReportRecordMapping;
import au.com.dorrodor.Pdr.Loader.pdrLoaderTask;

import java.sql.Connection;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrFieldTxDateToEpoch extends pdrFieldTxInt
{
  private static Logger logger = LoggerFactory.getLogger(pdrFieldTxDateToEpoch.class);
  
  public pdrFieldTxDateToEpoch()
  {
  }
  
  @Override
  public void registerColumns(Connection theConnection, List<pdrReportRecordMapping> theRecords, String[] thePdrReportColumns, pdrLoaderTask theForTask) throws ApplicationException
  { 
    // The handler comes from DbManager because this method is not passed one.
    DbHandler aDb = DbManager.getDbHandler();
    for (pdrReportRecordMapping aRecord : theRecords)
    {
      // Only mappings whose source and destination columns both equal this transform's source
      // column, ignoring case, are checked.
      if (aRecord.getSourceColumn().equalsIgnoreCase(getSourceColumn()) && aRecord.getDestinationColumn().equalsIgnoreCase(getSourceColumn()))
      {
        // A non-date field is only logged, and nothing is thrown.
        if (!aDb.isDateField(aRecord.getDbField()))
          Util_Logger.error(logger, "Invalid DATE_TO_EPOCH transform, source column [%s] is not a date", getSourceColumn());
      }    
    }
  }

  @Override
  public String getTransform(int theColumnIdx, String[] theColumns, String theDestColumnName, Connection theConnection, DbHandler theDb, pdrLoaderTask theTask) throws ApplicationException
  {
    String                  anEpochValue = null;

    try
    {  
      Date aDate = null;
      // A blank value is logged, and aDate stays null.
      if (Util.isBlank(theColumns[theColumnIdx]))
        Util_Logger.error(logger, "Invalid DATE_TO_EPOCH transform, source column [%s] is NULL", getSourceColumn());
      else
      {
        // Parses with the timestamp format, not the date format that the other date transforms
        // use.
        aDate = Util.strToDate(theColumns[theColumnIdx], theDb.getJavaTimestampFormat());
      }
      // Gives milliseconds since the epoch. When aDate is still null after a blank value, this
      // line fails into the catch, which logs a second error, and null is returned.
      anEpochValue = Long.toString(aDate.getTime());
    } 
    catch(Exception e)
    {
      Util_Logger.error(logger, e, "Error processing data transform for " + theColumns[theColumnIdx] + ": " + e.getMessage());
    }
    
    return anEpochValue;
  }
}
