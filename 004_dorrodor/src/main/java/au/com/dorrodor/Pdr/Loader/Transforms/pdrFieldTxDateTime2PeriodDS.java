/*
 * Maps a date-time column to a 5-minute period number from 1 to 288 after shifting it back four
 * hours, rounding partial periods up. Only the number is returned, as text, and not the shifted
 * day.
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

public class pdrFieldTxDateTime2PeriodDS extends pdrFieldTxInt
{
  private static Logger logger = LoggerFactory.getLogger(pdrFieldTxDateTime2PeriodDS.class);
  private GregorianCalendar itsCalendar  = new GregorianCalendar(TimeZone.getDefault());
  
  public pdrFieldTxDateTime2PeriodDS()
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
      // Checking for every 5 minute interval or what would be 00:00 as the "5 min Period end"
      itsCalendar.add(Calendar.HOUR, -4);

      // Counts from the shifted midnight: 09:07 shifts to 05:07 and gives 5*12 + ceil(7/5.0) = 62.
      // An input of 03:59 shifts to 23:59 and gives 276 + 12 = 288.
      int period = itsCalendar.get(Calendar.HOUR_OF_DAY)*12 + (int)Math.ceil(itsCalendar.get(Calendar.MINUTE)/5.0);
      // Only inputs in the 04:00 minute reach 0. They are counted as 288, the same as 03:56 to
      // 03:59, while 04:01 gives 1.
      if (period == 0)
        period = 288;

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
