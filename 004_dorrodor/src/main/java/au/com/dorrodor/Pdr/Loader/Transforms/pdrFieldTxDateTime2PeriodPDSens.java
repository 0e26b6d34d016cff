package au.com.dorrodor.Pdr.Loader.Transforms;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Loader.Config.pdrReportRecordMapping;
import au.com.dorrodor.Pdr.Loader.pdrLoaderTask;

import java.sql.Connection;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * This Transform implementation is to cater for sensitivities report which use a cartesian to get so many predispatch versions
 * when asking for a single predispatchseqno.
 * When doing this and requesting ALL versions, you lose track of which was the actual predispatchseqno in the Predispatch record.
 * This changes the period number to be the distance from the DATETIME according to the PREDISPATCHSEQNO rather than the ACTUAL
 * predispatchseqno in the Predispatch record.
 */

public class pdrFieldTxDateTime2PeriodPDSens extends pdrFieldTxInt
{
  private static Logger logger = LoggerFactory.getLogger(pdrFieldTxDateTime2PeriodPDSens.class);
  /**
   * This is -1 when the report has no PREDISPATCHSEQNO column, and indexing with it then fails
   * inside the try.
   */
  private int itsPredispatchSeqNoIdx;
  
  public pdrFieldTxDateTime2PeriodPDSens()
  {
  }
  
  @Override
  public void registerColumns(Connection theConnection, List<pdrReportRecordMapping> theRecords, String[] thePdrReportColumns, pdrLoaderTask theForTask)
  {
    itsPredispatchSeqNoIdx = -1;
    // If the name occurs more than once, the last match wins.
    for (int i = 0; i < thePdrReportColumns.length; i++)
      if (thePdrReportColumns[i].equalsIgnoreCase("PREDISPATCHSEQNO"))
        itsPredispatchSeqNoIdx = i;
  }

  @Override
  public String getTransform(int theColumnIdx, String[] theColumns, String theDestColumnName, Connection theConnection, DbHandler theDb, pdrLoaderTask theTask) throws ApplicationException
  {
    String                  aPeriod = null;
    try
    {  
      Date aDate = Util.strToDate(theColumns[theColumnIdx], theDb.getJavaDateFormat());
      LocalDateTime thisDateTime = LocalDateTime.ofInstant(aDate.toInstant(),ZoneId.systemDefault());      
      // The sequence column is parsed with the same date format as the date-time column.
      Date aRefDate = Util.strToDate(theColumns[itsPredispatchSeqNoIdx], theDb.getJavaDateFormat());
      LocalDateTime refDateTime = LocalDateTime.ofInstant(aRefDate.toInstant(),ZoneId.systemDefault()); 
      // The duration runs from the reference time to this row's time, so it is positive when this
      // row is later.
      Duration duration = Duration.between(refDateTime, thisDateTime);
      // Each 30 minutes adds one period, counted from 1. For example, 75 minutes gives 75/30 + 1 =
      // 3. A negative duration truncates toward zero.
      aPeriod = "" + (duration.toMinutes()/30 + 1);
    } 
    catch(Exception e)
    {
      Util_Logger.error(logger, e, "Error processing data transform for " + theColumns[theColumnIdx] + ": " + e.getMessage());
    }
    
    return aPeriod;
  }
}
