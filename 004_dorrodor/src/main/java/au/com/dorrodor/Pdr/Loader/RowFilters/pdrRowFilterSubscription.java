/*
 * Applies subscription responses from the input file to the management configuration instead of
 * loading them. registerColumns finds the REPORT_TYPE, ACTION, STATUS and REASON columns by name,
 * and getRowValid, which relies on those positions and so must run after it, reads each row. A
 * SUCCESS status clears SUBSCRIPTION_REQUESTED for that report type in PDR_REPORT_TYPE_CONFIG; any
 * other status is only logged with its reason. Every row is rejected, so the file drives only
 * these updates and log entries.
 */
package au.com.dorrodor.Pdr.Loader.RowFilters;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Loader.Config.pdrConfigManager;
import au.com.dorrodor.Pdr.Loader.pdrLoaderTask;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Row filter to support upload of subscription responses
 */
public class pdrRowFilterSubscription extends pdrRowFilterInt {

    private static Logger logger = LoggerFactory.getLogger(pdrRowFilterSubscription.class);

    /**
     * Column positions set by registerColumns; getRowValid treats a negative index as a missing
     * column, and only the reason column may be missing.
     */
    private int itsReportTypeIndex;
    private int itsActionIndex;
    private int itsStatusIndex;
    private int itsReasonIndex;


    /**
     * Constructor
     */
    public pdrRowFilterSubscription() {
    }

    @Override
    /**
     * Called to register the columns defined in the input file
     */
    public void registerColumns(Connection conn, String[] theCsvFileColumns, String[] theCsvFileMappedColumns) {
        // Searches the file's own header names rather than the mapped names.
        itsReportTypeIndex = findColumn("REPORT_TYPE", theCsvFileColumns);
        itsActionIndex = findColumn("ACTION", theCsvFileColumns);
        itsStatusIndex = findColumn("STATUS", theCsvFileColumns);
        itsReasonIndex = findColumn("REASON", theCsvFileColumns);
    }

    @Override
    /**
     * Called for each row read from the input file.
     */
    public boolean getRowValid(String[] theColumns, Connection conn, DbHandler theDb, pdrLoaderTask theTask, boolean finalRow) throws ApplicationException {
        // If the required columns aren't defined then we can't filter any rows
        if (itsReportTypeIndex >= 0 && itsStatusIndex >= 0 && itsActionIndex >= 0) {
            // A database error or other exception is logged and swallowed, so one bad row does not
            // stop the rest of the file.
            try {
                String reportType = theColumns[itsReportTypeIndex];
                String action = theColumns[itsActionIndex];
                String status = theColumns[itsStatusIndex];
                // Reason is optional; without its column the failure log shows null.
                String reason = itsReasonIndex >= 0 ? theColumns[itsReasonIndex] : null;

                // Compared ignoring case, so success or Success also clear the flag.
                if (status.equalsIgnoreCase("SUCCESS")) {
                    // Success: clear requested flag
                    String sql = "update " + DbManager.getDbHandler().getTableReference(pdrConfigManager.getInstance().getDefaultManagementSchema(), "PDR_REPORT_TYPE_CONFIG") +
                            " set SUBSCRIPTION_REQUESTED = 0 where REPORT_TYPE = ?";

                    try (PreparedStatement st = conn.prepareStatement(sql)) {
                        st.setString(1, reportType);
                        // Exactly one updated row means the report type exists in the config
                        // table; zero or several updated rows are both logged as an undefined
                        // report type.
                        if (st.executeUpdate() == 1)
                            Util_Logger.info(logger, "Completed " + action + " for report " + reportType);
                        else
                            Util_Logger.warning(logger, "Undefined report type " + reportType + " detected when processing " + action + " action");
                    }
                }
                else {
                    // Unsuccessful: leave flag untouched, log reason
                    Util_Logger.warning(logger, "Failed subscription action " + action + "  processing report type " + reportType + ": " + reason);
                }
            }
            catch(Exception e) {
                Util_Logger.error(logger, "Detected exception in subscription row filter: " + e.getMessage());
            }
        }

        // Do not load row
        return false;
    }


    @Override
    /**
     * Schema filters not used by this class
     */
    public String getRowSqlCriteria() {
        return null;
    }
}
