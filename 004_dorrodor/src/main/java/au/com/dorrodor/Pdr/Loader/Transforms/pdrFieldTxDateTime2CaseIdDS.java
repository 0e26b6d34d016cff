/*
 * Builds a text key from a date-time column by shifting it back four hours and writing the shifted
 * day as yyyyMMdd followed by a three-digit 5-minute interval number from 001 to 288.
 * registerColumns needs no setup, so each getTransform call handles one row on its own, reusing
 * the calendar held by the instance.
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

public class pdrFieldTxDateTime2CaseIdDS extends pdrFieldTxInt
{
  private static Logger logger = LoggerFactory.getLogger(pdrFieldTxDateTime2CaseIdDS.class);
  /**
   * Reused for every row, but setTime resets it at the start of each call, so nothing carries over
   * from one row to the next.
   */
  private GregorianCalendar itsCalendar  = new GregorianCalendar(TimeZone.getDefault());
  private DecimalFormat itsFormat;
  
  public pdrFieldTxDateTime2CaseIdDS()
  {
    itsFormat = new DecimalFormat("000");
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
      // Counts whole 5-minute steps since the shifted midnight, rounding down: 09:37 shifts to
      // 05:37 and gives 5*12 + 37/5 = 67. An input of 02:00 shifts to 22:00 on the day before, so
      // it gives 264 and that earlier day goes into the key.
      int minSinceStartOfDay = itsCalendar.get(Calendar.HOUR_OF_DAY)*12 + itsCalendar.get(Calendar.MINUTE)/5;
      // Inputs from 04:00 to 04:04 shift into step 0, which is counted instead as step 288 of the
      // previous day.
      if (minSinceStartOfDay==0)
      {
        minSinceStartOfDay = 288;
        itsCalendar.add(Calendar.DATE, -1);
      }
      // The 000 pattern pads to three digits, so 67 becomes 067.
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
