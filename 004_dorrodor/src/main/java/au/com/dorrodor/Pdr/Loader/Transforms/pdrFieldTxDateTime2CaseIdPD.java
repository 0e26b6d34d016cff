/*
 * Builds a text key from a date-time column by shifting it back four hours and writing the shifted
 * day as yyyyMMdd followed by a two-digit half-hour number from 01 to 48. registerColumns needs no
 * setup, so each getTransform call handles one row on its own, reusing the calendar held by the
 * instance.
 */
package au.com.dorrodor.Pdr.Loader.Transforms;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Loader.Config.pdrReportRecordMapping;
import au.com.dorrodor.Pdr.Loader.pdrLoaderTask;

import java.sql.Connection;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrFieldTxDateTime2CaseIdPD extends pdrFieldTxInt
{
  private static Logger logger = LoggerFactory.getLogger(pdrFieldTxDateTime2CaseIdPD.class);
  /**
   * Reused for every row, but setTime resets it at the start of each call, so nothing carries over
   * from one row to the next.
   */
  private GregorianCalendar itsCalendar  = new GregorianCalendar(TimeZone.getDefault());
  private DecimalFormat itsFormat;
  
  public pdrFieldTxDateTime2CaseIdPD()
  {
    itsFormat = new DecimalFormat("00");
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
      Date aDate = Util.strToDate(theColumns[theColumnIdx], theDb.getJavaDateFormat());
      itsCalendar.setTime(aDate);
      itsCalendar.add(Calendar.HOUR_OF_DAY, -4);
      // Counts whole half hours since the shifted midnight, rounding down: 09:45 shifts to 05:45
      // and gives 5*2 + 45/30 = 11. An input of 02:00 shifts to 22:00 on the day before, so it
      // gives 44 with that earlier day in the key.
      int minSinceStartOfDay = itsCalendar.get(Calendar.HOUR_OF_DAY)*2 + itsCalendar.get(Calendar.MINUTE)/30;
      // Inputs from 04:00 to 04:29 shift into half hour 0, which is counted instead as 48 of the
      // previous day.
      if (minSinceStartOfDay==0)
      {
        minSinceStartOfDay = 48;
        itsCalendar.add(Calendar.DATE, -1);
      }
      // The 00 pattern pads to two digits, so 5 becomes 05.
      aDatePart = Util.dateToStr(itsCalendar.getTime(), "yyyyMMdd") + itsFormat.format(minSinceStartOfDay);
    } 
    catch(Exception e)
    {
      // Parse failures are logged and not rethrown, and the method then returns null.
      Util_Logger.error(logger, e, "Error processing data transform for " + theColumns[theColumnIdx] + ": " + e.getMessage());
    }
    
    return aDatePart;
  }
}
