package au.com.dorrodor.Common.Database;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Database handler for interacting with a H2 database
 */
public class DbHandlerH2 extends DbHandler {
     private static final long serialVersionUID = 20250323131835L;
    
    private static Logger logger = LoggerFactory.getLogger(DbHandlerH2.class);
    
    /**
     * Constructor
     * @param theConfig The database configuration.
     * @param theAppName The application accessing the datbase
     * @param theAppVersion The applicatio version
     */
    public DbHandlerH2(DatabaseConfig theConfig, String theAppName, String theAppVersion) throws ApplicationException {
        super(theConfig, theAppName, theAppVersion);
    }
    
    /**
     * Called directly after a database connection is created by DbManager.
     * @param conn The database connection where activation is to take place.
     * @throws SQLException
     */
    @Override
    public void afterConnect(Connection conn) throws SQLException {
        // NA
    }
    
    /**
     * Maps database specific data types to Java.SQL data types.
     * @param theFieldType The field type Name
     * @return The mapped data type as an integer value
     */
    @Override    
    public int maptoFieldTypeId(String theFieldType) {
        
        int myFieldTypeId; 
        
        // Matching is case-insensitive, and any type not listed, such as DATE, maps to VARCHAR.
        if (theFieldType.equalsIgnoreCase("numeric"))
            myFieldTypeId = Types.DECIMAL;
        else if (theFieldType.equalsIgnoreCase("timestamp"))
            myFieldTypeId = Types.TIMESTAMP;
        else if (theFieldType.equalsIgnoreCase("INTEGER"))
            myFieldTypeId = Types.INTEGER;
        else if (theFieldType.equalsIgnoreCase("CHARACTER"))
            myFieldTypeId = Types.CHAR;
        else
            myFieldTypeId = Types.VARCHAR;
        
        return myFieldTypeId;
    }
    
    /**
     * Return the list of fields for a table, noting all column names are converted to uppercase.
     * @param conn The database connection.
     * @param theSchema The schema of the table
     * @param theTable The table name
     * @return The list of columns for the table indexed by column name.
     * @throws ApplicationException 
     */
    @SuppressFBWarnings(value="SQL_NONCONSTANT_STRING_PASSED_TO_EXECUTE", justification="Script parameters are driven by managed configuration and not user input. No significant risk of SQL injection")
    @Override
    public Map<String, DbHandlerField> getColumnList(Connection conn, String theSchema, String theTable) throws ApplicationException {
        
        Map<String, DbHandlerField> myColumnList = new LinkedHashMap<>();
     
        // Get basic table info
        try (Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery(
                	"SELECT upper(column_name) as column_name,upper(type_name) as data_type,character_maximum_length as data_length,numeric_scale, DATETIME_PRECISION" +
                        " FROM information_schema.columns" +
                	"   WHERE upper(table_name) = \'" + theTable.toUpperCase() + "\'" + getInformationSchemaPredicate(null, theSchema) +
                        " order by ordinal_position");) {
            while (rs.next()) {
                
               // TIMESTAMP fields have no data scale so use the date/time precision instead
               int myScale = rs.getString(2).equalsIgnoreCase("TIMESTAMP") ? rs.getInt(5) : rs.getInt(4);
               
               // The type is taken as returned from the query, which uppercases it. The length is
               // character_maximum_length, which the CHARACTER padding relies on.
               DbHandlerField myField = new DbHandlerField(rs.getString(1),
                                                           rs.getString(2), 
                                                           maptoFieldTypeId(rs.getString(2)), 
                                                           rs.getInt(3), myScale,
                                                           myColumnList.size());
               
               // Keys are uppercased so lookups are case-insensitive, and insertion order follows
               // ordinal_position.
               myColumnList.put(myField.getFieldName().toUpperCase(), myField);
            }
        } catch (SQLException myErr) {
            // Failures are logged, not rethrown, so an empty or partial map is returned.
            Util_Logger.error(logger, myErr, "Detected error in getColumnList: " + myErr.getMessage());
        }

        return myColumnList;
    }
  
    /**
     * Return the list of primary key fields for a table
     * @param conn The database connection.
     * @param theSchema The schema name
     * @param theTable the table name
     * @return A list of field names comprising the primary key. Returns an empty list if no primary key defined.
     * @throws ApplicationException 
     */
    @SuppressFBWarnings(value="SQL_NONCONSTANT_STRING_PASSED_TO_EXECUTE", justification="Script parameters are driven by managed configuration and not user input. No significant risk of SQL injection")
    @Override
    public List<String> getPkList(Connection conn, String theSchema, String theTable) throws ApplicationException {

        List<String> myPkList = new ArrayList<>();

        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("select upper(ccc.column_name) as column_name from information_schema.table_constraints tc,"
                                                + "information_schema.key_column_usage ccc" +
                                                " WHERE upper(tc.table_name) = '" + theTable.toUpperCase() + "'" +
                                                        getInformationSchemaPredicate("tc", theSchema) + 
                                                        " and tc.constraint_type = 'PRIMARY KEY' and tc.constraint_name = ccc.constraint_name" +
                                                        " and tc.constraint_schema = ccc.constraint_schema and tc.table_schema = ccc.table_schema" +
                                                        " and tc.table_name = ccc.table_name order by ccc.ordinal_position");) {
            while (rs.next()) {
                myPkList.add(rs.getString(1));
            }

        } catch (SQLException myErr) {
            Util_Logger.error(logger, myErr, "Detected error in getPkList: " + myErr.getMessage());
        } 
        
        return myPkList;
    }
    
    /**
     * Retrieves the next sequence value from the database
     * @param conn The database connection.
     * @param theSchema The schema name
     * @param theSequenceName The name of the sequence to be used.
     * @return The new sequence value.
     * @throws ApplicationException 
     */
    @Override
    @SuppressFBWarnings(value="SQL_NONCONSTANT_STRING_PASSED_TO_EXECUTE", justification="The seqeunce names are hard coded in the application and therefore no SQL injection risk")
    public long getSequence(Connection conn, String theSchema, String theSequenceName) throws ApplicationException {

        // -1 is returned when the query fails or no row comes back.
        long myResult = -1;
        
        try (Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery("SELECT NEXT VALUE FOR " + getTableReference(theSchema, theSequenceName));) {

            while (rs.next()) {
                myResult = rs.getLong(1);
            }
        } catch (SQLException myErr) {
            Util_Logger.error(logger, myErr, "Detected error in getSequence: " + myErr.getMessage());
        }
        
        return myResult;
    }

    /**
     * Returns SQL function that will return the current server date and time e.g. sysdate (Oracle), now() (PostgreSQL)
     * @return The current date SQL function.
     */
    @Override
    public String getCurrentDateTime() {
        return "now()";
    }
    
    /**
     * Returns SQL function that will return the current server user e.g. user (PostgreSQL)
     * @return The current user SQL function.
     */
    @Override
    public String getCurrentUser() {
        return "USER()";
    }

    /**
     * Returns SQL function that will return the current server schema.
     * @return The current schema SQL function.
     */
    @Override
    public String getCurrentSchema() {
        return "CURRENT_SCHEMA";
    }


    /**
     * Returns database specific string corresponding to a virtual table of 1 row.
     * For H2 this is blank
     * @return Blank string for H2
     */
    @Override
    public String getNoTable() {
        return "";
    }
    
    /**
     * Return some space usage statistics for the database
     * @return The list of database space statistics by tablespace ordered by tablespace name.
     * @throws ApplicationException Retrieval of list failed
     */
    @Override
    public List<DbSpaceStats> getSpaceUsage() throws ApplicationException {
    
          List<DbSpaceStats> myList = new ArrayList<>();
        
        // Simple measure of space usage - general information
        Connection myConnection = null;
        Statement myStmt = null;
        ResultSet myRs = null;
        
        try {
            myConnection = DbManager.getDbConnection();  

            myStmt = myConnection.createStatement();

            // This query reads the pg_tablespace catalog and calls pg_tablespace_size. Any failure
            // is caught below, which leaves the list empty.
            myRs = myStmt.executeQuery("SELECT spcname, pg_tablespace_size(spcname) as used_bytes FROM pg_tablespace" + 
                                        getTablespaceToReportSQL("where", "spcname") +
                                        " order by spcname");              
            while (myRs.next()) {
                DbSpaceStats myStat = new DbSpaceStats(myRs.getString("spcname"));
                           myStat.setUsedBytes(myRs.getLong("used_bytes"));           
                           myList.add(myStat);
            }

        } catch (Exception myErr) {
            Util_Logger.error(logger, myErr, "Error extracting database space statistics: " + myErr.getMessage());
        } finally {
            // The statement and result set are released together with the connection, and may
            // still be null if an earlier step failed.
            DbManager.freeDbConnection(myConnection, myStmt, myRs);
        }
        
        return myList;        
    }
    
    /**
     * Converts the supply date to an SQL date for the database e.g. for caxdb to_date('31122016', 'DDMMYYYY')
     * @param theDate the date to convert
     * @return The SQL version of the date.
     */
    @Override
    public String getSqlDate(Date theDate) {
        
        String myDate = Util.dateToStr(theDate, getJavaDateFormat());
        
        return getSqlDate(myDate);
    }
       
    /**
     * Converts the supply date to an SQL date for the database e.g. for DB2 timestamp ('2005-01-15 13:14:15')
     * @param theDate in string format using the format specified in the config
     * @return The SQL version of the date.
     */
    @Override
    public String getSqlDate(String theDate) {
        return "PARSEDATETIME(\'" + theDate + "\'," + "\'" + getDbDateFormat() + "\')";
    }
       
    /**
     * Concatenates two fields
     * @return CONCAT(x,y).
     */
    @Override
    public String concatStr(String theField1, String theField2) {
        return "CONCAT(" + theField1 + "," + theField2 + ")";
    }
  
    /**
     * Return suitable value for outputting date/timestamp columns in SQL string. Will return null if 
     * this is a non date suitable value.
     * @param theField Field to query
     * @return format patten for field if a date/time otherwise null if not.
     */
    @Override
    public String getDateFieldFormat(DbHandlerField theField) {
        
        if (theField.getFieldType().equalsIgnoreCase("TIMESTAMP")) {
            // A positive scale means fractional seconds are present, so the timestamp format is
            // used. A scale of 0 uses the date format.
            if (theField.getDataScale() > 0)
                return getJavaTimestampFormat();
            else
                return getJavaDateFormat();
        } else
            return null;
    }
       
    /**
     * Convert a String to a SQL prepared statement parameter with correct formatting. Only use this where the PreparedStatement.setString() calls
     * will be used. Where PreparedStatement.setObject calls will be used, these String values should be formatted using getSqlCellPreparedStatementValue().
     * @param theField The field
     * @return The paramterized string to be added into prepared statement with correct formatting.
     */
    @Override
    public DbPreparedStatementParam getSqlPreparedStatementFormat(DbHandlerField theField) {
        
        if (theField == null)
            return new DbPreparedStatementParam("?", Types.VARCHAR);
        
        if (theField.getFieldType().equalsIgnoreCase("NUMERIC"))
            return new DbPreparedStatementParam("cast(? as NUMERIC)", Types.VARCHAR);
        else if (theField.getFieldType().equalsIgnoreCase("DATE"))
            return new DbPreparedStatementParam("PARSEDATETIME(?,\'" + getDbDateFormat() + "\')", Types.VARCHAR);
        else if (theField.getFieldType().equalsIgnoreCase("TIMESTAMP")) {
            // A positive scale selects the timestamp format, and a scale of 0 selects the date
            // format. This must stay in step with getDateFieldFormat.
            if (theField.getDataScale() > 0)
                 return new DbPreparedStatementParam("PARSEDATETIME(?,\'" + getDbTimestampFormat() + "\')", Types.VARCHAR);
            else
                 return new DbPreparedStatementParam("PARSEDATETIME(?,\'" + getDbDateFormat() + "\')", Types.VARCHAR);
            
        } else if (theField.getFieldType().equalsIgnoreCase("INTEGER"))
            return new DbPreparedStatementParam("cast(? as NUMERIC)", Types.VARCHAR);
         else if (theField.getFieldType().equalsIgnoreCase("CHARACTER"))
            return new DbPreparedStatementParam(rightPad("?", theField.getDataLength()), Types.CHAR);     
        else
            return new DbPreparedStatementParam("?", Types.VARCHAR);
    }
      
     /**
     * Returns true if the connection to the database is valid otherwise returns false.
     * @param conn the database connection to query.
     * @return true if valid otherwise return false
     */
    @SuppressFBWarnings(value="RV_RETURN_VALUE_IGNORED", justification="Return value not required for database connectivity check")
    @Override
    public boolean isValid(Connection conn) {

        boolean myResult = false;

        if (conn != null) {

            try (Statement stmt = conn.createStatement()) {
                stmt.executeQuery("select 1"); 
                myResult = true;
            } catch (Exception myErr) {
                Util_Logger.warning(logger, myErr, "Error on SQL connection: " + myErr.getMessage());
            } 
        }

        return myResult;
    }
      
    /**
     * Returns an SQL expression to return theDefaultValue if theField is NULL.
     * @param theField the database field to be checked
     * @param theDefaultValue the value to return if theField is null
     * @return An SQL statement that returns theDefaultValue if theField is null otherwise theField.
     */    
    @Override
    public String ifNull(String theField, String theDefaultValue) {

        return "COALESCE(" + theField + "," + theDefaultValue + ")";
    
    }

    private String rightPad(String theField, int theValue) {
        // For example, a length of 4 produces RPAD(?,4)::char(4).
        return "RPAD(" + theField + "," + theValue + ")::char(" + theValue + ")";
    }

    /**
     * Returns an SQL statement that returns a maximum number rows corresponding to theRowsMax from the query
     * represented by theSql.
     * @param theSelectColumns Comma separated list of colums to select
     * @param theOrderColumns The columns to order by
     * @param theMaxRows the maximum number of rows to be returned
     * @return modified SQL.
     */
    @Override
    public String getSqlRowLimited(String theSelectColumns, String theOrderColumns, int theMaxRows) {
        return "SELECT " + theSelectColumns + " ORDER BY " + theOrderColumns + " LIMIT " + theMaxRows;
    }
       
    /**
     * Returns the SQL used to perform a bitwise operation on two parameters
     * @param parameter1 The first parameter
     * @param parameter2 The second parameter
     * @return The SQL operator 
     */
    @Override
    public String getBitOperator(String parameter1, String parameter2) {
        return "BITAND(" + parameter1 + "," + parameter2 + ")";
    }

    /**
     * Return a database specific function/SQL snippet to round a date up to the nearest whole
     * number of minutes. E.g. 2:35 with theNoMinutes set to 5 would be rounded up to 2:40.
     * @param theField the date field to be converted
     * @param theMinutes the number of minutes to round up to
     * @return The database specific SQL function/code snippet
     * @throws java.lang.Exception
     */
    @Override
    public String getSqlDateRoundUp(String theField, int theMinutes) throws Exception {
        // The field is measured in seconds from the start of its day. Subtracting 1 keeps values
        // already on a boundary unchanged, then the result is floored to whole intervals plus one.
        // For example, 2:35 with 5 minutes is 9300 seconds; (9299)/300 floors to 30, plus 1 is 31,
        // and 31×5 minutes is 2:35. A value of 2:36 gives 2:40.
        return "DATEADD(MINUTE," + theMinutes + "*(FLOOR((EXTRACT(EPOCH FROM (" + theField + " - DATE_TRUNC(\'DAY\',"
                                           + theField + ")))-1)/(" + theMinutes + "*60))+1),DATE_TRUNC(\'DAY\'," + theField + "))";     

    }    
    
    /**
     * Return database specific SQL snippet that calculates the difference in the two date fields, expressed in seconds
     * @param startField The field defining the start of the period 
     * @param endField The field defining the end of the period to calculate the difference to
     * @return The date difference, expressed in seconds.
     */
    @Override
    public String getSqlDateDiffInSecs(String startField, String endField) {
        // The difference is taken in milliseconds and divided by 1000 as NUMERIC, so fractional
        // seconds are kept. For example, 1500 ms gives 1.5.
        return "CAST(DATEDIFF(MILLISECOND," + startField + "," + endField + ") as NUMERIC(15,5))/1000";
    }

   
    /**
     * Returns an SQL expression to return theField the amount defined by theValue and theOperation where the field
     * represents a date/timestamp in the database.
     * @param theColumn the date column to manipulate
     * @param theValue the value to add onto the date column
     * @param theField the Calendar field to be modified
     * @return An SQL statement that  the amount defined by theValue and theOperation where the field
     * represents a date/timestamp in the database.
     */
    @Override
    public String getSqlDateAdd(String theColumn, String theValue, int theField) throws Exception {
        
        switch (theField) {
            case Calendar.DATE:
                return "DATEADD(DAY," + theValue + "," + theColumn + ")";
                
            case Calendar.HOUR_OF_DAY:
                return "DATEADD(HOUR," + theValue + "," + theColumn + ")";
                
            case Calendar.MINUTE:
                return "DATEADD(MINUTE," + theValue + "," + theColumn + ")";
                
            case Calendar.SECOND:
                return "DATEADD(SECOND," + theValue + "," + theColumn + ")";
                
            default:
                throw new Exception("Unsupported operation getSqlDateAdd for Calendar field ID " + theField);
        }
    }
       
    /**
     * Returns the JDBC URL associated with the database configuration. If a default schema is defined, SCHEMA={DEFAULT_SCHEMA} 
     * will be added to the end of the JDBC string.
     * @return The JDBC URL associated with the database configuration
     */
    @Override
    public String getURL() {
        
        String myURL = super.getURL();
        
        // The schema is appended only when a default schema is set, as ";SCHEMA=name".
        if (Util.isBlank(getDefaultSchema()))
            return myURL;
        else
            return myURL + ";SCHEMA=" + getDefaultSchema();
    }

    
    /**
     * Used to return the SQL to be used to set the schema on this database. If not supported, a null string should be returned.
     * @param theSchema The schema to be defined. If this is a blank string, null is returned.
     * @return The SQL statement used to set the schema for the connection
     */
    @Override
    public String getSetSchemaSQL(String theSchema) {

        String myResult = null;
         
        // A blank schema returns null, which signals that no SET SCHEMA statement should be
        // issued.
        if (!Util.isBlank(theSchema)) 
                myResult = "SET SCHEMA " + theSchema;

        return myResult;
    }
    
    /**
     * Return true if the supplied exception is a primary key violation exception.
     * @param e The exception to be tested for.
     * @return true if primary key violation otherwise false.
     */
    @Override
    public boolean isPrimaryKeyViolation(SQLException e) {
        // The SQLState is compared with the configured code, with 23505 as the default. This
        // assumes the exception carries a non-null SQLState.
        return e.getSQLState().equalsIgnoreCase(getPrimaryKeySQLErrorCode("23505"));
    }   
    
     /**
     *  The regular expression used to identify a valid JDBC URL defined for this database. The following groups should be provided:
     * <ol>
     *  <li>dbType - The Database type (e.g. PostgreSQL, MySQL, Oracle etc), maximum length of 10 characters</li>
     *  <li>dbName - the database name</li>
     * </ol>
     * @return The JDBC URL regular expression
     */
    @Override
    protected String getURLRegexDefault() {
        // The database name must be followed by ";". A URL with no ";" after the name does not
        // match this pattern.
        return "jdbc:(?<dbType>\\w+):(\\w+):(?<dbName>\\w+);(.+)?";
    }
    
}
