/*
 * Computes a column by having the database evaluate the configured SOURCE_COLUMN expression.
 * registerColumns screens the text, and getTransform runs it as a select with no table on the
 * caller's connection, returning the first column of the last row read.
 */
package au.com.dorrodor.Pdr.Loader.Transforms;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Loader.Config.pdrReportRecordMapping;
import au.com.dorrodor.Pdr.Loader.pdrLoaderTask;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrFieldTxComputedSQLValue extends pdrFieldTxInt {
    private static Logger logger = LoggerFactory.getLogger(pdrFieldTxComputedSQLValue.class);

    public boolean isComputed() {
        return true;
    }

    public pdrFieldTxComputedSQLValue() {
    }

    public void registerColumns(Connection conn, List<pdrReportRecordMapping> theColumns, String[] thePdrColumns, pdrLoaderTask theTask) throws ApplicationException {
        if (Util.isBlank(getSourceColumn()))
            Util_Logger.error(logger, "Missing SOURCE_COLUMN in SQL_VALUE transform");
        else {
            // Lowercasing and trimming let the checks below match any case or padding; for
            // example, ' SELECT x FROM t' trips the 'select ' test. A match is logged as an error,
            // and the method neither throws nor marks the transform.
            String work = getSourceColumn().toLowerCase().trim();

            // This is not strictly safe from SQL injections but should be safe enough
            if (work.startsWith("("))
                Util_Logger.error(logger, "Detected invalid SOURCE_COLUMN in SQL_VALUE transform, SQL subqueries are not permitted");
            else if (work.contains("select "))
                Util_Logger.error(logger, "Detected invalid SOURCE_COLUMN in SQL_VALUE transform, SQL subqueries are not permitted");
            else if (work.contains(" from "))
                Util_Logger.error(logger, "Detected invalid SOURCE_COLUMN in SQL_VALUE transform, SQL subqueries are not permitted");
            else if (work.contains(";"))
                Util_Logger.error(logger, "Detected invalid SOURCE_COLUMN in SQL_VALUE transform, SQL subqueries are not permitted");
        }
    }

    public String getTransform(int theColumnIdx, String[] theColumns, String theDestColumnName, Connection conn, DbHandler theDb, pdrLoaderTask theTask) throws ApplicationException {
        String result = null;

        boolean ok = false;
        try (Statement sql = conn.createStatement()) {
            DbHandler db = DbManager.getDbHandler();
            // The statement is 'select ', then the expression, then the getNoTable text of
            // DbManager's current handler. That handler is used here, not the theDb argument.
            // Statement and result set are closed by try-with-resources, while conn itself is not
            // closed here.
            try (ResultSet data = sql.executeQuery("select " + getSourceColumn() + " " + db.getNoTable())) {
                // If the query yields several rows, each one overwrites result, so the last row
                // wins; ok records that at least one row arrived.
                while (data.next()) {
                    ok = true;
                    result = data.getString(1);
                }
            }
            if (!ok) {
                // Zero rows become an exception so they take the same path as a SQL error: logged
                // with the expression text, with null returned.
                throw new Exception("SQL returned no rows");
            }
        } catch (Exception ex) {
            Util_Logger.error(logger, ex, "Unable to get SQL value from database function [" + getSourceColumn() + "] in transform: " + ex.getMessage());
        }

        return result;
    }
}
