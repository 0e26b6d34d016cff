/*
 * Maps a date-time column to a half-hour period number from 1 to 48 within its own day, with no
 * hour shift, rounding up so that each time falls in the half hour ending at or after it. The
 * number is returned as text.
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

public class pdrFieldTxDateTime2Period extends pdrFieldTxInt
{
  private static Logger logger = LoggerFactory.getLogger(pdrFieldTxDateTime2Period.class);
  private GregorianCalendar itsCalendar  = new GregorianCalendar(TimeZone.getDefault());
  
  public pdrFieldTxDateTime2Period()
  {
  }
  
  @Override
  public void registerColumns(Connection theConnection, List<pdrReportRecordMapping> theRecords, String[] thePdrReportColumns, pdrLoaderTask theForTask)
  {
  }

  @Override
  public String getTransform(int theColumnIdx, String[] theColumns, String theDestColumnName, Connection theConnection, DbHandler theDb, pdrLoaderTask theTask) throws ApplicationException
  {
    String                  aPeriod = null;

    try
    {  
      Date aDate = Util.strToDate(theColumns[theColumnIdx], theDb.getJavaDateFormat());
      itsCalendar.setTime(aDate);

      // Partial half hours round up: 09:00 gives 18, both 09:01 and 09:30 give 19, and 09:31 gives
      // 20. Seconds are not read, so 09:00:45 still gives 18.
      int period = itsCalendar.get(Calendar.HOUR_OF_DAY)*2 + (int)Math.ceil(itsCalendar.get(Calendar.MINUTE)/30.0);
      // Only a time in the 00:00 minute yields 0, and it is counted as 48. 00:01 gives 1, so
      // results stay between 1 and 48.
      if (period == 0) 
        period = 48;
      
      aPeriod = "" + period;
    } 
    catch(Exception e)
    {
      // Parse failures are logged and not rethrown, and the method then returns null.
      Util_Logger.error(logger, e, "Error processing data transform for " + theColumns[theColumnIdx] + ": " + e.getMessage());
    }
    
    return aPeriod;
  }
}
