package au.com.dorrodor.Common.Database;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.sql.PreparedStatement;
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
 * Class encapsulates database-specific functionality for the MySQL RDBMS
 */
public class DbHandlerMySQL extends DbHandler
{
    private static final long serialVersionUID = 20250323130041L;

    // logger
    private static Logger logger = LoggerFactory.getLogger(DbHandlerMySQL.class);

    /**
	 * Constructor
	 */
	public DbHandlerMySQL(final DatabaseConfig theConfig, final String theAppName, final String theAppVersion) throws ApplicationException
	{
		super(theConfig, theAppName, theAppVersion);
	}

    /**
     * After connection creation
     */
    @Override
    public void afterConnect(final Connection conn) throws SQLException
    {
        // The statement is never used. Only the isolation level is set.
        try(Statement stmt = conn.createStatement())
        {
            // sets transaction isolation level to "read committed"
            conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            stmt.close();
        }
    }

    /**
     * Check schema exists (does not apply in MySQL)
     */
	@Override
	public boolean checkSchemaExists(final Connection conn, final String theSchema) throws ApplicationException
	{
        Util_Logger.error(logger, "Detected error in checkSchemaExists, schema construct does not apply to mySQL");
        // Always false on MySQL, and each call logs an error.
        return false;
	}

    /**
     * Returns a list of columns for a given table
     */
    @Override
    public Map<String, DbHandlerField> getColumnList(final Connection conn, final String theSchema, final String theTable) throws ApplicationException
	{
        // get column names, types for the given table
        Map<String, DbHandlerField> columns = new LinkedHashMap<String, DbHandlerField>();
        try(PreparedStatement stmt = conn.prepareStatement(
			"SELECT column_name,data_type ,IFNULL(numeric_precision,character_maximum_length) as length ,numeric_scale" +
					" FROM information_schema.COLUMNS C where lower(table_name) = ?" +
					(Util.isBlank(theSchema) ? " and table_schema = " + getCurrentSchema() : " and lower(table_schema) = ?") +
					" order by ordinal_position"))
        {
            // Names are lowered on both sides, so matching ignores case. A blank schema means the
            // connected database.
            stmt.setString(1, theTable.toLowerCase());
            if (!Util.isBlank(theSchema))
                stmt.setString(2, theSchema.toLowerCase());

            try (ResultSet rs = stmt.executeQuery())
            {
                while (rs.next())
                {
                    final DbHandlerField df = new DbHandlerField(rs.getString(1), rs.getString(2),
                        maptoFieldTypeId(rs.getString(2)), rs.getInt(3), rs.getInt(4), columns.size());
                    // Keys are upper-cased so primary key names from getPkList, also upper-cased,
                    // find their entries.
                    columns.put(df.getFieldName().toUpperCase(), df);
                }
            }
        }
        catch (SQLException e)
        {
            // On an SQL error the columns read so far are returned, and nothing is thrown.
            Util_Logger.error(logger, e, "Detected error in getColumnList: " + e.getMessage());
        }

        return columns;
    }

    /**
     * Returns a list of primary key columns for a given table
     */
    @Override
    public List<String> getPkList(final Connection conn, final String theSchema, final String theTable) throws ApplicationException
	{
		// get primary key column names for the given table
        List<String> pkcolumns = new ArrayList<String>();

        try (PreparedStatement stmt = conn.prepareStatement("SELECT column_name,data_type ,IFNULL(numeric_precision,character_maximum_length) as length" +
                " FROM information_schema.COLUMNS C where lower(table_name) = ?" +
                (Util.isBlank(theSchema) ? " and table_schema = " + getCurrentSchema() : " and lower(table_schema) = ?") +
                " and column_key = 'PRI' order by ordinal_position"))
        {
            stmt.setString(1, theTable.toLowerCase());
            if (!Util.isBlank(theSchema))
                stmt.setString(2, theSchema.toLowerCase());

            try (ResultSet rs = stmt.executeQuery())
            {
                while (rs.next())
                {
                    final String cn = rs.getString(1);
                    if (cn != null)
                        pkcolumns.add(cn.toUpperCase());
                }
            }
        }
        catch (SQLException e)
        {
            Util_Logger.error(logger, e, "Detected error in getPkList: " + e.getMessage());
        }

        return pkcolumns;
    }

    /**
     * Return next sequence value
     */
    @Override
    public long getSequence(final Connection conn, final String theSchema, final String theSequenceName) throws ApplicationException
    {
        long seq = -1;

        // The sequence name is called as a function with no arguments, for example "select
        // app.seq_orders()". The last row wins, and -1 means there was no row or an error.
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery("select " + getTableReference(theSchema, theSequenceName) + "()"))
        {
            while (rs.next()) { seq = rs.getLong(1); }
        }
        catch (SQLException e)
        {
            Util_Logger.error(logger, e, "Detected error in getSequence: " + e.getMessage());
        }

        return seq;
    }

    /**
	 * Database's current date/timestamp construct eg. sysdate, sysdate_utc
	 */
	@Override
	public String getCurrentDateTime()
	{
        return "NOW()";
	}

    /**
     * Database's current user construct
     */
    @Override
	public String getCurrentUser()
	{
		return "CURRENT_USER()";
	}

    /**
     * Database's current schema construct
     */
    @Override
    public String getCurrentSchema()
	{
        return "DATABASE()";
	}

    /**
	 * Database's "no table" construct eg. "from dual"
	 */
	@Override
	public String getNoTable()
	{
		return "from dual";
	}


    /**
     * MySQL doesn't have tablespace, so we report at the database level instead
     */
    @Override
    public List<DbSpaceStats> getSpaceUsage() throws ApplicationException
    {
        List<DbSpaceStats> s = new ArrayList<DbSpaceStats>();

        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;

        try
        {
            conn = DbManager.getDbConnection();
            stmt = conn.createStatement();

            // Returns at most one row, for the current database, with data and index bytes summed
            // over its tables.
            rs = stmt.executeQuery("SELECT DATABASE() AS db_name, SUM(data_length + index_length) AS used_bytes FROM information_schema.TABLES where table_schema = DATABASE()" +
                    getTablespaceToReportSQL("and", "DATABASE()") +
                    " group by DATABASE() order by DATABASE()");

            while (rs.next())
            {
                DbSpaceStats ds = new DbSpaceStats(rs.getString("db_name"));
                ds.setUsedBytes(rs.getLong("used_bytes"));
                s.add(ds);
            }
        }
        catch (Exception e)
        {
            Util_Logger.error(logger, e,"Error extracting database space statistics: " + e.getMessage());
        }
        finally
        {
            // Runs on every path, so the pooled connection is returned even after an error.
            DbManager.freeDbConnection(conn, stmt, rs);
        }

        return s;
    }

    /**
     * SQL formatted date eg. to_date('2018-08-24 21:50:00','yyyy-mm-dd hh24:mi:ss') (oracle) or str_to_date('2018-08-24 21:50:00','%Y-%m-%d %H:%i:%s') (mysql)
     */
    @Override
    public String getSqlDate(final Date theDate)
    {
        // The Java date format must describe the same pattern as getDbDateFormat, or str_to_date
        // will fail to parse the value.
        return getSqlDate(Util.dateToStr(theDate, getJavaDateFormat()));
    }

    /**
     * SQL formatted date eg. to_date('2018-08-24 21:50:00','yyyy-mm-dd hh24:mi:ss') (oracle) or str_to_date('2018-08-24 21:50:00','%Y-%m-%d %H:%i:%s') (mysql)
     */
    @Override
    public String getSqlDate(final String theDate)
    {
        // The date text is put into the SQL between quotes as it is given.
        return "str_to_date('" + theDate + "','" + getDbDateFormat() + "')";
    }

    /**
     * Concatenation of two strings (+ for MSSQL etc.)
     */
    @Override
    public String concatStr(final String theField1, final String theField2)
    {
        return "CONCAT(" + theField1 + "," + theField2 + ")";
    }

    /**
     * Return database date format
     */
    @Override
    public String getDateFieldFormat(final DbHandlerField theField)
    {
        if (theField.getFieldType().equalsIgnoreCase("DATETIME") || theField.getFieldType().equalsIgnoreCase("DATE"))
        {
            return getJavaDateFormat();
        }
        else if (theField.getFieldType().equalsIgnoreCase("TIMESTAMP"))
        {
            return getJavaTimestampFormat();
        }

        // Types other than DATE, DATETIME and TIMESTAMP give null.
        return null;
    }

    /**
     * Return prepared statement placeholder format for a field
     */
    @Override
    public DbPreparedStatementParam getSqlPreparedStatementFormat(final DbHandlerField theField)
    {
        if (theField == null)
            return new DbPreparedStatementParam("?", Types.VARCHAR);
        else if (isDateField(theField))
            return new DbPreparedStatementParam("str_to_date(?,'" + (theField.getFieldType().equalsIgnoreCase("TIMESTAMP") ? getDbTimestampFormat() : getDbDateFormat()) + "')", Types.VARCHAR);
        else if (theField.getFieldType().equalsIgnoreCase("DECIMAL"))
            return new DbPreparedStatementParam("cast(? as DECIMAL(" + theField.getDataLength() + "," + theField.getDataScale() + "))", Types.VARCHAR);
        else if (theField.getFieldType().equalsIgnoreCase("INT"))
            return new DbPreparedStatementParam("cast(? as SIGNED)", Types.VARCHAR);
        else if (theField.getFieldType().equalsIgnoreCase("CHAR"))
            return new DbPreparedStatementParam(rightPad("?", theField.getDataLength()), Types.VARCHAR);

        return new DbPreparedStatementParam("?", Types.VARCHAR);
    }

    /**
     * Check if connection is valid
     */
    @Override
    @SuppressFBWarnings(value = "RV_RETURN_VALUE_IGNORED", justification = "Return value not required for database connectivity check")
    public boolean isValid(Connection conn)
    {
        boolean valid = false;
        
        if (conn != null)
        {
            try (Statement stmt = conn.createStatement())
            {
                // Any error during the query, including a closed connection, is logged and gives
                // false.
                stmt.executeQuery("select NOW()");
                valid = true;
            }
            catch (Exception e)
            {
                Util_Logger.warning(logger, e, "Error on SQL connection: " + e.getMessage());
            }
        }

        return valid;
    }

    /**
     * Returns form of "IFNULL" or "nvl2" construct (depends on database brand)
     */
    @Override
    public String ifNull(final String theField, final String theDefaultValue)
    {
        return "IFNULL(" + theField + "," + theDefaultValue + ")";
    }

    /**
     * Returns form of "rpad" construct (depends on database brand)
     */
    private String rightPad(final String theField, final int theValue)
    {
        return "RPAD(" + theField + "," + theValue + ",' ')";
    }

    /**
     * Return SQL form of "SELECT TOP n" construct
     */
    @Override
    public String getSqlRowLimited(String theSelectColumns, String theOrderColumns, int theMaxRows)
    {
        // Offset 0 and then the row count, as in MySQL LIMIT offset,count.
        return "SELECT " + theSelectColumns + " ORDER BY " + theOrderColumns + " LIMIT 0," + theMaxRows;
    }

    /**
     * Return SQL form of bit operator construct (depends on database brand)
     */
    @Override
    public String getBitOperator(String parameter1, String parameter2)
    {
        return "(" + parameter1 + " & " + parameter2 + ")";
    }

    /**
     * Return SQL form of function that rounds up date to nearest date based on input minutes (ie. "value=5" returns 10:10, 10:15, 10:20)
     */
    @Override
    public String getSqlDateRoundUp(final String theField, final int theMinutes) throws Exception
    {
        // Truncates to midnight and then adds whole steps of the given minutes. With 5 minutes,
        // 10:11 gives 10:15 and 10:10 stays 10:10, because of the -1. Exactly midnight gives
        // floor(-1/300)+1 = 0, so it stays midnight.
        return "date_add(date_add(" + theField +
                ", INTERVAL -time_to_sec(" + theField + ") SECOND), INTERVAL (floor((time_to_sec(" + theField + ")-1)/(" + theMinutes + "*60))+1)*" + theMinutes + " MINUTE)";
    }

    /**
     * Return SQL form of function that returns the difference between 2 dates in seconds
     */
    @Override
    public String getSqlDateDiffInSecs(String startField, String endField)
    {
        // Counts in microseconds and divides, so fractional seconds are kept, for example 1.5.
        return "TIMESTAMPDIFF(MICROSECOND," + startField + "," + endField + ")/1000000";
    }

    /**
     * Return SQL form of function that adds values to dates by a given Calendar field ID (ie. DAYS, HOURS etc.)
     */
    @Override
    public String getSqlDateAdd(String theColumn, String theValue, int theField) throws Exception
    {
        switch(theField)
        {
            case Calendar.DAY_OF_MONTH:
                return "DATE_ADD(" + theColumn + ", INTERVAL " + theValue + " DAY)";
            case Calendar.HOUR_OF_DAY:
                return "DATE_ADD(" + theColumn + ", INTERVAL " + theValue + " HOUR)";
            case Calendar.MINUTE:
                return "DATE_ADD(" + theColumn + ", INTERVAL " + theValue + " MINUTE)";
            case Calendar.SECOND:
                return "DATE_ADD(" + theColumn + ", INTERVAL " + theValue + " SECOND)";
            default:
                // Only day, hour, minute and second are supported.
                throw new Exception("Unsupported operation getSqlDateAdd for Calendar field ID " + theField);
        }
    }

    /**
     * Determine if error is primary key violation
     */
    @Override
    public boolean isPrimaryKeyViolation(final SQLException e)
    {
        // 1062 is the default passed to getPrimaryKeySQLErrorCode. A non-numeric value from it
        // throws NumberFormatException.
        return e.getErrorCode() == Integer.parseInt(getPrimaryKeySQLErrorCode("1062"));
    }

    /**
     * Supply regex to break down URL value. Default enforces MYSQL properties
     */
    @Override
    protected String getURLRegexDefault()
    {
        // The database name allows letters, digits and underscores, and anything after it, such as
        // parameters, goes into the last group.
        return "jdbc:(?<dbType>\\w+):\\/\\/(?<host>[a-zA-Z0-9.-]+):(?<port>\\d+)\\/(?<dbName>[a-zA-Z0-9_]+)()?(.+)?";
    }
}
