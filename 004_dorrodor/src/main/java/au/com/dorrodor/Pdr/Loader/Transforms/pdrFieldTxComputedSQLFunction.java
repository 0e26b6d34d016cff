/*
 * Passes the configured SOURCE_COLUMN text through as a computed column's value. registerColumns
 * checks that the text is not blank, and getTransform returns it unchanged for every row.
 */
package au.com.dorrodor.Pdr.Loader.Transforms;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Loader.Config.pdrReportRecordMapping;
import au.com.dorrodor.Pdr.Loader.pdrLoaderTask;

import java.sql.Connection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrFieldTxComputedSQLFunction extends pdrFieldTxInt {
    private static Logger logger = LoggerFactory.getLogger(pdrFieldTxComputedSQLFunction.class);

    public boolean isComputed() {
        return true;
    }

    public pdrFieldTxComputedSQLFunction() {
    }

    public void registerColumns(Connection conn, List<pdrReportRecordMapping> theColumns, String[] thePdrColumns, pdrLoaderTask theTask) throws ApplicationException {
        // A blank setting is only logged. No exception is thrown, so loading goes on and
        // getTransform later returns that blank value.
        if (Util.isBlank(getSourceColumn()))
            Util_Logger.error(logger, "Missing SOURCE_COLUMN in SQL_FUNCTION transform");
    }

    public String getTransform(int theColumnIdx, String[] theColumns, String theDestColumnName, Connection conn, DbHandler theDb, pdrLoaderTask theTask) throws ApplicationException {
        String result = null;
        try {
            // The row values and the database handler are not used, so each row receives the same
            // text.
            result = getSourceColumn();
        } catch (Exception ex) {
            Util_Logger.error(logger, ex, "Error generating computed column SQL transform: " + ex.getMessage());
        }
        return result;
    }
}
