/*
 * Maps a date-time column to a half-hour period number from 1 to 48 after shifting it back four
 * hours. Partial half hours round down. Only the number is returned, as text.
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

public class pdrFieldTxDateTime2PeriodPD extends pdrFieldTxInt
{
  private static Logger logger = LoggerFactory.getLogger(pdrFieldTxDateTime2PeriodPD.class);
  private GregorianCalendar itsCalendar  = new GregorianCalendar(TimeZone.getDefault());
  
  public pdrFieldTxDateTime2PeriodPD()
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
      // Checking for every 30 minute interval but if period is 00:00 then its period end
      itsCalendar.add(Calendar.HOUR, -4);
                  
      // 09:45 shifts to 05:45 and gives 5*2 + 45/30 = 11. An input of 03:59 shifts to 23:59 and
      // gives 46 + 1 = 47.
      int period = itsCalendar.get(Calendar.HOUR_OF_DAY)*2 + itsCalendar.get(Calendar.MINUTE)/30;
      // Inputs from 04:00 to 04:29 shift into period 0 and are counted as 48, while 04:30 gives 1.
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
