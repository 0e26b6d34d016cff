/*
 * Reduces a date-time column to the start of its calendar day, counting an exact midnight as part
 * of the day before. The result is returned as the text that the database handler's getSqlDate
 * gives for that time.
 */
package au.com.dorrodor.Pdr.Loader.Transforms;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Loader.Config.pdrReportRecordMapping;
import au.com.dorrodor.Pdr.Loader.pdrLoaderTask;

import java.sql.Connection;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrFieldTxDateTime2Date extends pdrFieldTxInt
{
  private static Logger logger = LoggerFactory.getLogger(pdrFieldTxDateTime2Date.class);
  /**
   * Reused for every row, but setTime resets it at the start of each call.
   */
  private GregorianCalendar itsCalendar  = new GregorianCalendar(TimeZone.getDefault());
  
  public pdrFieldTxDateTime2Date()
  {
  }
  
  @Override
  public void registerColumns(Connection theConnection, List<pdrReportRecordMapping> theRecords, String[] thePdrReportColumns, pdrLoaderTask theForTask)
  {
  }

  @Override
  public String getTransform(int theColumnIdx, String[] theColumns, String theDestColumnName, Connection theConnection, DbHandler theDb, pdrLoaderTask theTask) throws ApplicationException
  {
    String                  aDatePart = null;

    try
    {  
      // The column is parsed with the handler's date format, so it must match that pattern or the
      // catch below runs.
      Date aDate = Util.strToDate(theColumns[theColumnIdx], theDb.getJavaDateFormat());
      itsCalendar.setTime(aDate);
      // Step back 1 second so a midnight time belongs to the previous day, then truncate to the start of the day
      itsCalendar.add(Calendar.SECOND, -1);
      // Example: 00:00:00 steps back to 23:59:59 on the previous day and truncates to that day's
      // 00:00:00. 00:00:01 steps back to 00:00:00 and stays on its own day.
      itsCalendar.set(Calendar.HOUR_OF_DAY, 0);
      itsCalendar.set(Calendar.MINUTE,      0);
      itsCalendar.set(Calendar.SECOND,      0);
      aDatePart = theDb.getSqlDate(itsCalendar.getTime());
    } 
    catch(Exception e)
    {
      // Parse failures are logged and not rethrown, and the method then returns null.
      Util_Logger.error(logger, e, "Error processing data transform for " + theColumns[theColumnIdx] + ": " + e.getMessage());
    }
    
    return aDatePart;
  }
}
