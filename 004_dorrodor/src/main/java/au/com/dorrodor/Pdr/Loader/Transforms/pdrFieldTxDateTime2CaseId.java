/*
 * Builds a case id from a timestamp, the reverse of the five-minute case id conversion. The value
 * is parsed with the handler's Java date format and moved back one second. It is then encoded as
 * the yyyyMMdd date followed by a three-digit five-minute interval number within the day.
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

public class pdrFieldTxDateTime2CaseId extends pdrFieldTxInt {
    private static Logger logger = LoggerFactory.getLogger(pdrFieldTxDateTime2CaseId.class);
    /**
     * Reused across calls; setTime replaces its value on each one.
     */
    private GregorianCalendar itsCalendar = new GregorianCalendar(TimeZone.getDefault());
    /**
     * Pads interval numbers to three digits, so interval 5 becomes 005, while 288 already fills
     * all three.
     */
    private DecimalFormat itsFormat = new DecimalFormat("000");
    
    public pdrFieldTxDateTime2CaseId() {
    }

    public void registerColumns(Connection conn, List<pdrReportRecordMapping> theColumns, String[] thePdrColumns, pdrLoaderTask theTask) {
    }

    public String getTransform(int theColumnIdx, String[] theColumns, String theDestColumnName, Connection conn, DbHandler theDb, pdrLoaderTask theTask) throws ApplicationException {
        String result = null;
        try {
            Date dateVal = Util.strToDate(theColumns[theColumnIdx], theDb.getJavaDateFormat());
            // Shifting back first makes a time name the interval it ends. Midnight becomes
            // 23:59:59 of the previous day, so both the date and the interval (23*12 + 12 = 288)
            // come from that day.
            dateVal = Util.dateOffset(dateVal, -1, Calendar.SECOND);
            itsCalendar.setTime(dateVal);
            int hour = itsCalendar.get(Calendar.HOUR_OF_DAY);
            // Seconds are ignored, so 10:00:00 becomes 09:59:59, which gives 59/5 + 1 = 12 and
            // so 9*12 + 12 = 120.
            int interval = itsCalendar.get(Calendar.MINUTE) / 5 + 1;
            // For times from hh:00:01 to hh:05:00, minutes 0 to 4 give interval 1. These map to
            // hour*12 + 1, the first interval of the hour.
            int intervalid = (hour * 12) + interval;
            result = Util.dateToStr(dateVal, "yyyyMMdd") + itsFormat.format(intervalid);
        } catch (Exception ex) {
            Util_Logger.error(logger, ex, "Error processing data transform for " + theColumns[theColumnIdx] + ": " + ex.getMessage());
        }
        return result;
    }
}
