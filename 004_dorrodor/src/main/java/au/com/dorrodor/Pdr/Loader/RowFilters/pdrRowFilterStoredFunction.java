package au.com.dorrodor.Pdr.Loader.RowFilters;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Loader.pdrLoaderTask;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Types;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Execute a stored function in the target database
 */
public class pdrRowFilterStoredFunction extends pdrRowFilterStoredProcedure {

    private static Logger logger = LoggerFactory.getLogger(pdrRowFilterStoredFunction.class);

    /**
     * Constructor
     */
    public pdrRowFilterStoredFunction() {
    }

    @Override
    /**
     * Override to specify the form of the function call
     */
    protected String getSQLStart() {
        // The JDBC escape places the return value at parameter 1, so file values start at index 2.
        return "{? = call " + getParam1() + "(";
    }

    @Override
    /**
     * Called for each row read from the input file.
     */
    public boolean getRowValid(String[] theColumns, Connection conn, DbHandler theDb, pdrLoaderTask theTask, boolean finalRow) throws ApplicationException {

        //:TODO: report this error somehow, e.g. callback to task to integrate with ERROR_SUMMARY etc. note: not clear how to do
        //       this in a multithreaded environment - will require some thought as to how to integrate the basic logger with persistent error logging.
        //       what about managing the task record from here?

        try (CallableStatement sp = conn.prepareCall(itsStoredProcSQL)) {

            // Register parameters
            sp.registerOutParameter(1, Types.VARCHAR);
            // Parameter indexes are shifted by one because slot 1 is the registered VARCHAR out
            // parameter.
            for (int i = 0; i < itsParameterColumns.size(); i++)
                sp.setString(i + 2, theColumns[itsParameterColumns.get(i)]);

            // Call function
            sp.execute();

            String returnVal = sp.getString(1);

            Util_Logger.info(logger, "Successfully called function [%s] with return value [%s]", getParam1(), returnVal);

        } catch(Exception e) {
            // Any failure is only logged, never thrown, so a failing function does not stop the
            // load or reject the row.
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
