/*
 * Fills a computed column with the current database user as reported by the database handler.
 * registerColumns has nothing to prepare, and the row values are ignored.
 */
package au.com.dorrodor.Pdr.Loader.Transforms;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Loader.Config.pdrReportRecordMapping;
import au.com.dorrodor.Pdr.Loader.pdrLoaderTask;

import java.sql.Connection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrFieldTxComputedUser extends pdrFieldTxInt {
    private static Logger logger = LoggerFactory.getLogger(pdrFieldTxComputedUser.class);

    public boolean isComputed() {
        return true;
    }

    public pdrFieldTxComputedUser() {
    }

    public void registerColumns(Connection conn, List<pdrReportRecordMapping> theColumns, String[] thePdrColumns, pdrLoaderTask theTask) {
    }

    public String getTransform(int theColumnIdx, String[] theColumns, String theDestColumnName, Connection conn, DbHandler theDb, pdrLoaderTask theTask) throws ApplicationException {
        String result = null;
        try {
            // The handler is asked afresh for every row. If it throws, the error is logged and the
            // column gets null.
            result = theDb.getCurrentUser();
        } catch (Exception ex) {
            Util_Logger.error(logger, ex, "Error generating computed column USER transform: " + ex.getMessage());
        }
        return result;
    }
}
