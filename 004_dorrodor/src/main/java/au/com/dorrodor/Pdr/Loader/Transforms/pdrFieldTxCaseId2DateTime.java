/*
 * Turns a case id into a timestamp string. The first eight characters are a yyyyMMdd date, and the
 * trailing number counts five-minute intervals past that date's midnight. The result is formatted
 * with the database handler's Java date format, and registerColumns needs no setup.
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

public class pdrFieldTxCaseId2DateTime extends pdrFieldTxInt {
    private static Logger logger = LoggerFactory.getLogger(pdrFieldTxCaseId2DateTime.class);
    /**
     * One calendar serves every call; setTime replaces its value before each addition, so no
     * offset carries over from one row to the next.
     */
    private GregorianCalendar itsCalendar = new GregorianCalendar(TimeZone.getDefault());
    
    public pdrFieldTxCaseId2DateTime() {
    }

    public void registerColumns(Connection conn, List<pdrReportRecordMapping> theColumns, String[] thePdrColumns, pdrLoaderTask theTask) {
    }

    public String getTransform(int theColumnIdx, String[] theColumns, String theDestColumnName, Connection conn, DbHandler theDb, pdrLoaderTask theTask) throws ApplicationException {
        String result = null;
        try {
            Date tradeDate = Util.strToDate(theColumns[theColumnIdx].substring(0, 8), "yyyyMMdd");
            itsCalendar.setTime(tradeDate);
            int interval = Integer.parseInt(theColumns[theColumnIdx].substring(8));
            // Suffix 012 adds 60 minutes, giving 01:00. Suffix 288 adds 1440 minutes, and the
            // calendar rolls over to midnight of the next day. A value shorter than eight
            // characters or with a non-numeric suffix throws, is logged below and yields null.
            itsCalendar.add(Calendar.MINUTE, interval * 5);
            result = Util.dateToStr(itsCalendar.getTime(), theDb.getJavaDateFormat());
        } catch (Exception ex) {
            Util_Logger.error(logger, ex, "Error processing data transform for " + theColumns[theColumnIdx] + ": " + ex.getMessage());
        }
        return result;
    }
}
