/*
 * Fills a computed column with the current time. isComputed reports true, and getTransform ignores
 * the row, formatting TimeManager's current date through the database handler's getSqlDate.
 */
package au.com.dorrodor.Pdr.Loader.Transforms;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Java.TimeManager;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Loader.Config.pdrReportRecordMapping;
import au.com.dorrodor.Pdr.Loader.pdrLoaderTask;

import java.sql.Connection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrFieldTxComputedNow extends pdrFieldTxInt {
    private static Logger logger = LoggerFactory.getLogger(pdrFieldTxComputedNow.class);

    public boolean isComputed() {
        return true;
    }

    public pdrFieldTxComputedNow() {
    }

    public void registerColumns(Connection conn, List<pdrReportRecordMapping> theColumns, String[] thePdrColumns, pdrLoaderTask theTask) {
    }

    public String getTransform(int theColumnIdx, String[] theColumns, String theDestColumnName, Connection conn, DbHandler theDb, pdrLoaderTask theTask) throws ApplicationException {
        String result = null;
        try {
            // Nothing is cached, so TimeManager.getCurrDate is called for each row. If it or
            // getSqlDate throws, the error is logged and the column gets null.
            result = theDb.getSqlDate(TimeManager.getCurrDate());
        } catch (Exception ex) {
            Util_Logger.error(logger, ex, "Error generating computed column NOW transform: " + ex.getMessage());
        }
        return result;
    }
}
