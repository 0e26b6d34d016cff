package au.com.dorrodor.Common.Database;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Database handler for interacting with a ClickHouse database
 */
public class DbHandlerClickHouse extends DbHandler {
     private static final long serialVersionUID = 20250323130109L;
    
    private static final int MAXIMUM_DATE = 2299;       
    private static Logger logger = LoggerFactory.getLogger(DbHandlerClickHouse.class);

     /**
     * Constructor
     * @param theConfig The database configuration.
     * @param theAppName The application accessing the datbase
     * @param theAppVersion The applicatio version
     */
    public DbHandlerClickHouse(DatabaseConfig theConfig, String theAppName, String theAppVersion) throws ApplicationException {
        super(theConfig, theAppName, theAppVersion);
    }
    
    /**
     * Returns default behaviour for auto commit operations in ClickHouse for this database type. ClickHouse does not
     * support transactions or commit rollback operations and so this is always set to true otherwise exceptions will 
     * be thrown.
     * @return true.
     */
    @Override
    protected boolean getAutoCommitDefault() {
        // Returning false here would make commit or rollback calls reach the driver, which this
        // handler treats as unsupported.
        return true;
    }
    
    /**
     * Called directly after a database connection is created by DbManager.
     * @param conn The database connection where activation is to take place.
     * @throws SQLException
     */
    @Override
    public void afterConnect(Connection conn) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            // Every new connection gets the FINAL setting turned on, so SELECTs on this connection
            // read merged rows rather than unmerged parts.
            stmt.execute("SET final = 1");
        }
    }
       
    /**
     * Maps database specific data types to Java.SQL data types.
     * @param theFieldType The field type Name
     * @return The mapped data type as an integer value
     */
    @Override    
     public int maptoFieldTypeId(String theFieldType) {
        
        int myFieldTypeId; 
        
        // Matching is case-insensitive. "datetime" maps to DATE while "datetime64" maps to
        // TIMESTAMP, and validateData relies on that split. Both Int32 and Int64 map to INTEGER,
        // and any type not listed falls back to VARCHAR.
        if (theFieldType.equalsIgnoreCase("numeric"))
            myFieldTypeId = Types.DECIMAL;
        else if (theFieldType.equalsIgnoreCase("datetime"))
            myFieldTypeId = Types.DATE;
        else if (theFieldType.equalsIgnoreCase("datetime64"))
            myFieldTypeId = Types.TIMESTAMP;
        else if (theFieldType.equalsIgnoreCase("Int32"))
            myFieldTypeId = Types.INTEGER;
        else if (theFieldType.equalsIgnoreCase("Int64"))
            myFieldTypeId = Types.INTEGER;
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
    @Override
    @SuppressFBWarnings(value="SQL_NONCONSTANT_STRING_PASSED_TO_EXECUTE", justification="Script parameters are driven by managed configuration and not user input. No significant risk of SQL injection")
    public Map<String, DbHandlerField> getColumnList(Connection conn, String theSchema, String theTable) throws ApplicationException {

        
        Map<String, DbHandlerField> myColumnList = new LinkedHashMap<>();
   
        // Get basic column info for the table
        try (Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery(
                	"SELECT upper(column_name) as column_name,data_type,numeric_precision as data_length,numeric_scale"
                        + " FROM information_schema.columns" +
                	        "  WHERE upper(table_name) = '" + theTable.toUpperCase() + "'" 
                                + getInformationSchemaPredicate(null, theSchema) 
                                + " order by ordinal_position");) {
            while (rs.next()) {

                // IF NULL data type e.g Nullable(int), then extract contained data type e.g. int
                String myFieldType = rs.getString(2).toUpperCase().trim();
                if (myFieldType.startsWith("NULLABLE")) {
                    // The "NULLABLE" prefix plus its opening bracket is nine characters, so
                    // substring(9) drops "NULLABLE(" and the next line drops the closing ")". For
                    // example "NULLABLE(INT32)" becomes "INT32". This relies on the type ending in
                    // exactly one ")".
                    myFieldType = myFieldType.substring(9);
                    myFieldType = myFieldType.substring(0, myFieldType.length()-1);
                }
                
                // If there attributes included in the type - e.g. decimal(50) -  remove them as not useful
                int myPos = myFieldType.indexOf('(');
                // Only a bracket after position 0 is treated as attributes. For example
                // "DECIMAL(18, 4)" becomes "DECIMAL", while a type with no bracket is left as it
                // is.
                if (myPos > 0)
                    myFieldType = myFieldType.substring(0, myPos).trim();
       
     
                // The column position is the map size before insertion, so fields are numbered 0,
                // 1, 2 in ordinal_position order. The LinkedHashMap keeps that same order when
                // iterated.
                DbHandlerField myField = new DbHandlerField(rs.getString(1),
                                                            myFieldType,
                                                            maptoFieldTypeId(myFieldType),
                                                            rs.getInt(3), rs.getInt(4), myColumnList.size());
                
                // Keys are uppercased so lookups by column name are case-insensitive. A duplicate
                // uppercased name replaces the earlier entry, but that entry's position number is
                // kept as it was.
                myColumnList.put(myField.getFieldName().toUpperCase(), myField);
            }
        } catch (SQLException myErr) {
            // Util_Logger.error logs the query failure and throws it as an ApplicationException, so
            // callers never get an empty or partial map in its place.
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
    @Override
    @SuppressFBWarnings(value="SQL_NONCONSTANT_STRING_PASSED_TO_EXECUTE", justification="Script parameters are driven by managed configuration and not user input. No significant risk of SQL injection")
    public List<String> getPkList(Connection conn, String theSchema, String theTable) throws ApplicationException {

        List<String> myPkList = new ArrayList<>();
        
        try (Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery(
                        "select upper(ccc.column_name) as column_name from information_schema.key_column_usage ccc" +
                            " WHERE upper(ccc.table_name) = '" + theTable.toUpperCase() + "'" 
                                + getInformationSchemaPredicate("ccc", theSchema) + 
                        " and ccc.constraint_name = 'PRIMARY' order by ccc.ordinal_position");) {
            
            while (rs.next())
                myPkList.add(rs.getString(1));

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

        // -1 is returned when the query fails or returns no row, so callers must treat -1 as "no
        // value".
        long myResult = -1;
        
        try (Statement stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery("select generateSerialID('" + getTableReference(theSchema, theSequenceName) + "')");) {

            while (rs.next())
                myResult = rs.getLong(1);
            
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
        return "currentUser()";
    }

    /**
     * Returns SQL function that will return the current server schema. For CLICKHOUSE, this always returns NULL as 
     * databases and schemas are the same
     * @return The current schema SQL function.
     */
    @Override
    public String getCurrentSchema() {
        return null;
    }

 
    /**
     * Returns database specific string corresponding to a virtual table of 1 row.
     * For CLICKOUSE this is blank
     * @return Blank string for CLICKHOUSE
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
       
        try {
            // The connection comes from the pool rather than a parameter, and the finally block
            // always hands it back, even when it is null because acquisition failed.
            myConnection = DbManager.getDbConnection();  
            
            try (Statement stmt = myConnection.createStatement();
                    ResultSet rs = stmt.executeQuery("SELECT disk_name, sum(bytes_on_disk) as used_bytes FROM system.parts"
                            + " where (active = 1) and database = currentDatabase()" + getTablespaceToReportSQL("and", "disk_name")
                            + " group by disk_name order by disk_name");) {

                while (rs.next()) {
                    DbSpaceStats myStat = new DbSpaceStats(rs.getString("disk_name"));
                    myStat.setUsedBytes(rs.getLong("used_bytes"));
                    myList.add(myStat);
                }
            }
        } catch (Exception myErr) {
            Util_Logger.error(logger, myErr, "Error extracting database space statistics: " + myErr.getMessage());
        } finally {
            DbManager.freeDbConnection(myConnection);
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
        // The date string must already be in the Java date format so that the database-side Joda
        // pattern can parse it.
        return "parseDateTimeInJodaSyntax('" + theDate + "','" + getDbDateFormat() + "')";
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
        
        if (theField.getFieldType().equalsIgnoreCase("DATETIME"))
            return getJavaDateFormat();
        else if (theField.getFieldType().equalsIgnoreCase("DATETIME64"))
            return getJavaTimestampFormat();
        else   
            return null;
    }
        
    /**
     * Convert a String to a SQL prepared statement parameter with correct formatting. Only use this where the PreparedStatement.setString() calls
     * will be used. Where PreparedStatement.setObject calls will be used, these String values should be formatted using getSqlCellPreparedStatementValue().
     * @param theField The field
     * @return The paramterized string to be added into prepared statement.
     */
    @Override
    public DbPreparedStatementParam getSqlPreparedStatementFormat(DbHandlerField theField) {
        
        if (theField == null)
            return new DbPreparedStatementParam("?", Types.VARCHAR);
        
        if (theField.getFieldType().equalsIgnoreCase("Decimal")) {
            // A scale above 10 selects toDecimal128, and 10 or less selects toDecimal64. Every
            // branch binds the value as VARCHAR and relies on the SQL function to convert it.
            if (theField.getDataScale() > 10)
                return new DbPreparedStatementParam("toDecimal128(?," + theField.getDataScale() + ")", Types.VARCHAR);
            else
                return new DbPreparedStatementParam("toDecimal64(?," + theField.getDataScale() + ")", Types.VARCHAR);
        } else if (theField.getFieldType().equalsIgnoreCase("datetime"))
            return new DbPreparedStatementParam("parseDateTimeInJodaSyntax(?,'" + getDbDateFormat() + "')", Types.VARCHAR);
        else if (theField.getFieldType().equalsIgnoreCase("datetime64"))
            return new DbPreparedStatementParam("parseDateTime64InJodaSyntax(?,'" + getDbTimestampFormat() + "')", Types.VARCHAR);
        else if (theField.getFieldType().equalsIgnoreCase("Int32")) 
            return new DbPreparedStatementParam("toInt32(?)", Types.VARCHAR);
        else if (theField.getFieldType().equalsIgnoreCase("Int64")) 
            return new DbPreparedStatementParam("toInt64(?)", Types.VARCHAR);
        else
            return new DbPreparedStatementParam("?", Types.VARCHAR);
    }
    
    /**
     * Validate the data supplied for a column given its name and data type. All DATETIME64 columns
     * will be checked and any values with year greater than the maximum allowed will be set to a capped value.
     * @param theSchema The schema the data was being loaded into
     * @param theTable The table the data was being load into
     * @param field The field handler 
     * @param theData The data value
     * @return Return the data value to load, potentially modified.
     * @throws ApplicationException 
     */    
    @Override
    public String validateData(String theSchema, String theTable, DbHandlerField field, String theData) throws ApplicationException {
        
        String myResult = theData;
        
        try {
            
            // Datetime64 
            if (field.getFieldTypeId() == Types.TIMESTAMP) {
                // A value that does not parse lands in the catch below, so the input is returned
                // unchanged and an error is logged.
                Timestamp myTimestamp = new Timestamp(Util.strToDate(theData, getJavaTimestampFormat()).getTime());

                Calendar myCalendar = Calendar.getInstance(TimeZone.getDefault());
                myCalendar.setTime(myTimestamp);

                // Only the year is replaced, and the month, day and time are kept. For example,
                // 2400-06-30 10:00:00 becomes 2299-06-30 10:00:00. Fields are read and set in the
                // JVM default time zone.
                if (myCalendar.get(Calendar.YEAR) > MAXIMUM_DATE) {
                    myCalendar.set(Calendar.YEAR, MAXIMUM_DATE);
                    myResult = Util.dateToStr(myCalendar.getTime(), getJavaTimestampFormat());
                    
                    Util_Logger.info(logger, "Capping date [%s] to [%s] for table [%s] column [%s] as year exceeds maximum [%d] for ClickHouse database", 
                                    theData,
                                    myResult,
                                    getTableReference(theSchema, theTable),
                                    field.getFieldName(),
                                    MAXIMUM_DATE);
                }
            }
        } catch (Exception myErr) {
            // Failures are logged and not thrown, so loading continues with the original value.
            Util_Logger.error(logger, myErr, "Error cleansing input data [%s] for table [%s] column [%s]: %s", 
                    myResult,
                    getTableReference(theSchema, theTable),
                    field.getFieldName(),
                    myErr.getMessage());
        }

        return myResult;
    }
    
    /**
     * Returns true if the connection to the database is valid otherwise returns false.
     * @param conn the database connection to query.
     * @return true if valid otherwise return false
     */
    @Override
    @SuppressFBWarnings(value="RV_RETURN_VALUE_IGNORED", justification="Return value not required for database connectivity check")
    public boolean isValid(Connection conn) {

        boolean myResult = false;

        if (conn != null) {

            try (Statement stmt = conn.createStatement()) {
                // Success means the statement ran without an exception, and the result set is
                // never read. A null connection returns false without any query.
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

        return "ifNull(" + theField + "," + theDefaultValue + ")";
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
        return "bitAnd(" + parameter1 + "," + parameter2 + ")";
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
        // Step back 1 millisecond so values already on a boundary are kept, truncate to the interval start, then add one interval
        return "toStartOfInterval((" + theField + " - INTERVAL '1 MILLISECOND'), INTERVAL " + theMinutes + " MINUTE) + INTERVAL '" + theMinutes + " MINUTE'";
    }    
    
    /**
     * Return database specific SQL snippet that calculates the difference in the two date fields, expressed in seconds
     * @param startField The field defining the start of the period 
     * @param endField The field defining the end of the period to calculate the difference to
     * @return The date difference, expressed in seconds.
     */
    @Override
    public String getSqlDateDiffInSecs(String startField, String endField) {
        return "date_diff('second'," + startField + "," + endField + ")";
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
        
        // The sign is taken from the leading "-" and then every "-" is removed. For example "-3"
        // gives "col - INTERVAL '3 DAY'".
        String myOperator =  theValue.trim().startsWith("-") ? "-" : "+";
        String myValue = Util.replaceAll(theValue, "-","");
        
        // Only DATE, HOUR_OF_DAY, MINUTE and SECOND are supported, and any other Calendar field
        // throws.
        switch (theField) {
            case Calendar.DATE:
                return theColumn + " " + myOperator + " INTERVAL '" + myValue + " DAY'";
                
            case Calendar.HOUR_OF_DAY:
                return theColumn + " " + myOperator + " INTERVAL '" + myValue + " HOUR'";
                
            case Calendar.MINUTE:
                return theColumn + " " + myOperator + " INTERVAL '" + myValue + " MINUTE'";
                
            case Calendar.SECOND:
                return theColumn + " " + myOperator + " INTERVAL '" + myValue + " SECOND'";
                
            default:
                throw new Exception("Unsupported operation getSqlDateAdd for Calendar field ID " + theField);
        }
        
    }    

    /**
     * Return true if the supplied exception is a primary key violation exception. For ClickHouse, there 
     * is no support for primary key so primary key violation exceptions can never occur.
     * @param e The exception to be tested for.
     * @return Always return false.
     */
    @Override
    public boolean isPrimaryKeyViolation(SQLException e) {
        return false;
    }
    
    /**
     *  The regular expression used to identify a valid JDBC URL defined for this database. The following groups should be provided:
     * <ol>
     *  <li>dbType - The Database type (e.g. PostgreSQL, MySQL, Oracle etc), maximum length of 10 characters</li>
     *  <li>dbName - the database name</li>
     *  <li>host - the host name of the database</li>
     *  <li>port - the port number</li>
     * </ol>
     * @return The JDBC URL regular expression
     */
    @Override
    protected String getURLRegexDefault() {
        // The host allows letters, digits, dots and hyphens, and the port must be digits. The
        // database name is letters, digits and underscores, and anything after it is captured by the trailing
        // optional groups.
        return "jdbc:(?<dbType>\\w+):http:\\/\\/(?<host>[a-zA-Z0-9.-]+):(?<port>\\d+)\\/(?<dbName>[a-zA-Z0-9_]+)()?(.+)?";
    }
}
