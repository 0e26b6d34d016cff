/*
 * Converts a case id to a timestamp using thirty-minute intervals counted from 04:00. The yyyyMMdd
 * prefix sets the day, four hours are added, and then the numeric suffix times thirty minutes. The
 * result is formatted with the handler's Java date format.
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

public class pdrFieldTxCaseId2DateTimePD extends pdrFieldTxInt {
    private static Logger logger = LoggerFactory.getLogger(pdrFieldTxCaseId2DateTimePD.class);
    /**
     * One calendar serves every call; setTime resets it each time, so offsets from one row never
     * leak into the next.
     */
    private GregorianCalendar itsCalendar = new GregorianCalendar(TimeZone.getDefault());
    
    public pdrFieldTxCaseId2DateTimePD() {
    }

    public void registerColumns(Connection conn, List<pdrReportRecordMapping> theColumns, String[] thePdrColumns, pdrLoaderTask theTask) {
    }

    public String getTransform(int theColumnIdx, String[] theColumns, String theDestColumnName, Connection conn, DbHandler theDb, pdrLoaderTask theTask) throws ApplicationException {
        String result = null;
        try {
            Date tradeDate = Util.strToDate(theColumns[theColumnIdx].substring(0, 8), "yyyyMMdd");
            itsCalendar.setTime(tradeDate);
            int interval = Integer.parseInt(theColumns[theColumnIdx].substring(8));
            itsCalendar.add(Calendar.HOUR_OF_DAY, 4);
            // Suffix 002 gives 04:00 plus 60 minutes, so 05:00. Suffix 040 adds 1200 minutes and
            // lands on midnight of the next day. Malformed ids throw, are logged below and give
            // null.
            itsCalendar.add(Calendar.MINUTE, interval * 30);
            result = Util.dateToStr(itsCalendar.getTime(), theDb.getJavaDateFormat());
        } catch (Exception ex) {
            Util_Logger.error(logger, ex, "Error processing data transform for " + theColumns[theColumnIdx] + ": " + ex.getMessage());
        }
        return result;
    }
}
