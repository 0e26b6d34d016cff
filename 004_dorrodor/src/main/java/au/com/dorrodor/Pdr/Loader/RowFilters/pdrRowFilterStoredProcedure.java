package au.com.dorrodor.Pdr.Loader.RowFilters;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Loader.pdrLoaderTask;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Execute stored procedure in target database, passing values from selected fields in the file
 */
public class pdrRowFilterStoredProcedure extends pdrRowFilterInt {

    private static Logger logger = LoggerFactory.getLogger(pdrRowFilterStoredProcedure.class);
    protected String itsStoredProcSQL;
    protected List<Integer> itsParameterColumns;

    /**
     * Constructor
     */
    public pdrRowFilterStoredProcedure() {
        // The list is created once and only added to; if registerColumns runs again on the same
        // instance, the earlier indexes stay in front.
        itsParameterColumns = new ArrayList<>();
    }

    /**
     * JDBC call escape for a stored procedure.
     */
    protected String getSQLStart() {
        return "{ call " + getParam1() + "(";
    }

    @Override
    /**
     * Called to register the columns defined in the input file
     */
    public void registerColumns(Connection conn, String[] theCsvFileColumns, String[] theCsvFileMappedColumns) throws Exception {

        // param1 holds the procedure name and goes into the SQL text directly, so it must not be
        // blank.
        if (Util.isBlank(getParam1()))
            throw new Exception("Missing stored procedure in pdrRowFilterStoredProcedure");

        // Find columns to send to stored proc
        StringBuilder sbSQL = new StringBuilder();
        sbSQL.append(getSQLStart());

        if (!Util.isBlank(getParam2())) {
            // Special case: pass all file values to stored procedure
            if (getParam2().equalsIgnoreCase("*")) {
                // "*" binds every column in file order. The comma test uses the list size, so a
                // list already filled earlier would put a comma before the first "?".
                for (int i = 0; i < theCsvFileMappedColumns.length; i++) {
                    itsParameterColumns.add(i);
                    // Follow with comma if we already have parms added
                    if (itsParameterColumns.size() > 1)
                        sbSQL.append(",");
                    sbSQL.append("?");
                }
            }
            else {
                // Identify which columns values to return
                boolean addComma = false;
                for (String s : Util.getList(getParam2(), ',')) {
                    if (!Util.isBlank(s)) {
                        s = s.trim();
                        // Only one brace is needed to take this path, but one character is cut
                        // from each end anyway, so "{A" becomes an empty name and then fails the
                        // lookup.
                        if (s.startsWith("{") || s.endsWith("}")) {
                            // Prepare column name by removing braces
                            s = s.substring(1).substring(0, s.length() - 2);

                            // Search for column index, find mapped version where necessary
                            //:NOTE: may encounter problems here when mapped layouts are in force - is the permitted syntax for the SP parms really the mapped column name?
                            int columnIdx = -1;
                            // Names are looked up among the mapped columns, while the bound values
                            // come from the same positions in theColumns.
                            for (int i = 0; i < theCsvFileMappedColumns.length; i++) {
                                if (theCsvFileMappedColumns[i].equalsIgnoreCase(s)) {
                                    columnIdx = i;
                                    break;
                                }
                            }

                            // An unknown column name fails registration, so a bad parameter list
                            // is caught before any row is read.
                            if (columnIdx < 0)
                                throw new Exception(String.format("Missing column [%s] in pdrRowFilterStoredProcedure", s));
                            else {
                                // Found it
                                itsParameterColumns.add(columnIdx);
                                if (addComma) sbSQL.append(",");
                                sbSQL.append("?");
                            }
                        } else {
                            // Add constant parameter, e.g. "{PERIOD_ID}, getdate()"
                            if (addComma) sbSQL.append(",");
                            // Text outside braces goes into the SQL as it stands, for example a
                            // literal or a function call, and takes no bind slot.
                            sbSQL.append(s);
                        }

                        // addComma is set only for non-blank entries, so empty list entries such
                        // as "a,,b" add no extra commas.
                        addComma = true;
                    }
                }
            }
        }

        // Close SQL
        sbSQL.append(")}");

        itsStoredProcSQL = sbSQL.toString();
        Util_Logger.debug(logger, "Generated stored procedure SQL: [%s]", itsStoredProcSQL);
    }

    @Override
    /**
     * Called for each row read from the input file.
     */
    public boolean getRowValid(String[] theColumns, Connection conn, DbHandler theDb, pdrLoaderTask theTask, boolean finalRow) throws ApplicationException {
        // A new statement is prepared for every row, so each row makes its own database call.
        try (CallableStatement sp = conn.prepareCall(itsStoredProcSQL)) {

            // Register parameters
            for (int i = 0; i < itsParameterColumns.size(); i++)
                sp.setString(i + 1, theColumns[itsParameterColumns.get(i)]);

            // Call stored procedure
            sp.execute();
        } catch(Exception e) {
            // Errors are logged and swallowed; the row is still accepted.
            Util_Logger.error(logger, "Error calling stored procedure [%s] with parameters [%s] : %s", getParam1(), getParam2(), e.getMessage());
        }

        // Do not reject the row, regardless of the result of the call
        return true;
    }


    @Override
    /**
     * Schema filters not used by this class
     */
    public String getRowSqlCriteria() { return null; }
}
