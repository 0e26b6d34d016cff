/*
 * Supplies the SQL Server dialect for the DbHandler layer: SQL fragments for dates, strings, bit
 * masks, row limits and null defaults, plus metadata queries against INFORMATION_SCHEMA and the
 * sys catalog views. Callers splice most returned strings raw into larger SQL. Values bound
 * through getSqlPreparedStatementFormat are always declared VARCHAR and converted by the SQL
 * wrapped around the placeholder. afterConnect sets the session DATEFORMAT that convert(datetime,
 * ...) in getSqlDate depends on, so it should run on each new connection before date strings are
 * sent. Metadata and space queries catch SQL failures and hand them to Util_Logger.error.
 */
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
 * Database handler for SQL Server.
 *
 */

public class DbHandlerSqlServer extends DbHandler {
    private static final long serialVersionUID = 20250323130121L;
    private static Logger logger = LoggerFactory.getLogger(DbHandlerSqlServer.class);
	
	public DbHandlerSqlServer(DatabaseConfig theConfig, String theAppName, String theAppVersion) throws ApplicationException {
		super(theConfig, theAppName, theAppVersion);
	}
		
	/* (non-Javadoc)
	 * @see au.com.dorrodor.Common.Database.DbHandler#afterConnect(java.sql.Connection)
	 */
	@Override
	public void afterConnect(Connection theConn) throws SQLException {
		// SET DATEFORMAT is a session setting, so it is sent on the connection itself and lasts as
		// long as that connection. When the configured format is blank nothing is sent, and the
		// server's default applies to date strings.
		try (Statement wStmt = theConn.createStatement()) {
			if (!Util.isBlank(getDbDateFormat()))
				wStmt.execute("SET DATEFORMAT " + getDbDateFormat());
		}
	}
	
	/* (non-Javadoc)
	 * @see au.com.dorrodor.Common.Database.DbHandler#getColumnList(java.sql.Connection, java.lang.String, java.lang.String)
	 */
	@Override
	@SuppressFBWarnings(value = "SQL_NONCONSTANT_STRING_PASSED_TO_EXECUTE", justification = "Script parameters are driven by managed configuration and not user input. No significant risk of SQL injection")
	public Map<String,DbHandlerField> getColumnList(Connection theConn, String theSchema, String theTable) throws ApplicationException {
		// LinkedHashMap keeps insertion order, which follows ORDINAL_POSITION from the query. Keys
		// are upper-cased column names, so lookups ignore case.
		Map<String,DbHandlerField> wColumnList = new LinkedHashMap<String,DbHandlerField>();
		
		try {
			// getDbName is joined straight onto INFORMATION_SCHEMA, and
			// getInformationSchemaPredicate straight after the placeholder, so both must carry
			// their own separators; only the one table-name placeholder is bound. LENGTH falls
			// back from character length to numeric precision. When both are null, as for date
			// columns, getInt reads 0; a null NUMERIC_SCALE also reads 0.
			String wSqlStmt = "SELECT Col.COLUMN_NAME ,Col.DATA_TYPE ,ISNULL(Col.CHARACTER_MAXIMUM_LENGTH,Col.NUMERIC_PRECISION) as LENGTH ,Col.NUMERIC_SCALE as PRECISION from "+ getDbName(theSchema) + "INFORMATION_SCHEMA.COLUMNS Col where" + "\t" +
							  "upper(Col.Table_Name) = ?" + getInformationSchemaPredicate("Col", theSchema) + " ORDER BY Col.ORDINAL_POSITION" ;
			try (PreparedStatement wStmt = theConn.prepareStatement(wSqlStmt)) {
				// Table name is bound as a parameter
				wStmt.setString(1, theTable.toUpperCase());
				try (ResultSet rs = wStmt.executeQuery()) {
					while (rs.next()) {
						// wColumnList.size() is taken before the put, so it gives a zero-based
						// position: the first column gets 0 and the third gets 2. The type name is
						// passed both raw and mapped through maptoFieldTypeId.
						DbHandlerField wField = new DbHandlerField(rs.getString(1), rs.getString(2), maptoFieldTypeId(rs.getString(2)), rs.getInt(3), rs.getInt(4), wColumnList.size());
						wColumnList.put(wField.getFieldName().toUpperCase(), wField);
					} 
				}
			} 
		} catch (SQLException e) {
			// SQL errors are logged and thrown as an ApplicationException, so the caller never gets
			// an empty or partial map from a failed query.
			Util_Logger.error(logger, e, "Detected error in getColumnList: " + e.getMessage());
		} 
		return wColumnList;
	}

	/* (non-Javadoc)
	 * @see au.com.dorrodor.Common.Database.DbHandler#getPkList(java.sql.Connection, java.lang.String, java.lang.String)
	 */
	@Override
	@SuppressFBWarnings(value = "SQL_NONCONSTANT_STRING_PASSED_TO_EXECUTE", justification = "Script parameters are driven by managed configuration and not user input. No significant risk of SQL injection")
	public List<String> getPkList(Connection theConn, String theSchema, String theTable) throws ApplicationException {
		PreparedStatement wStmt = null;
		ResultSet rs = null;
		
		List<String> wPkList = new ArrayList<String>();

		try {
			String wDbName = getDbName(theSchema);
			// Joins TABLE_CONSTRAINTS to KEY_COLUMN_USAGE on constraint name, catalog, schema and
			// table, and keeps only PRIMARY KEY constraints. The schema filter applies to the Tab
			// alias. ORDER BY ORDINAL_POSITION returns columns in key order, so a key declared on
			// (B, A) yields [B, A].
			String wSqlStmt = " SELECT Col.COLUMN_NAME from" + "\t" + wDbName + "INFORMATION_SCHEMA.TABLE_CONSTRAINTS Tab," + "\t" + 
							  wDbName + "INFORMATION_SCHEMA.KEY_COLUMN_USAGE Col WHERE" + "\t" +
							  "Col.Constraint_Name = Tab.Constraint_Name and Col.TABLE_CATALOG = Tab.TABLE_CATALOG and Col.TABLE_SCHEMA = Tab.TABLE_SCHEMA" + "\t" +
							  "AND Col.Table_Name = Tab.Table_Name" + "\t" +
							  "AND Constraint_Type = 'PRIMARY KEY'" + "\t" +
							  "AND upper(Col.Table_Name) = ?" + getInformationSchemaPredicate("Tab", theSchema) + " ORDER BY" + "\t" +
							  "Col.ORDINAL_POSITION";
			
			wStmt = theConn.prepareStatement(wSqlStmt);
			// Table name is bound as a parameter
			wStmt.setString(1, theTable.toUpperCase());
			rs = wStmt.executeQuery();

			while (rs.next()) {
				// Primary key columns come back upper-cased and in key order. On error the statement
				// and result set are closed below and the error is thrown, not a partial list returned.
				wPkList.add(rs.getString(1).toUpperCase());
			} 

			// Explicit closes on the success path. The catch below closes the same resources when
			// the query fails, and ignores any error from close so it cannot replace the original
			// SQLException.
			rs.close();
			wStmt.close();
		} catch (SQLException e) {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception err) {};
			}
			if (wStmt != null) {
				try {
					wStmt.close();
				} catch (Exception err) {};
			}
			Util_Logger.error(logger, e, "Detected error in getPkList: " + e.getMessage());
		} 
		return wPkList;
	}

	/* (non-Javadoc)
	 * @see au.com.dorrodor.Common.Database.DbHandler#getSequence(java.sql.Connection, java.lang.String, java.lang.String)
	 */
	@Override
	public long getSequence(Connection theConn, String theSchema, String theSequenceName) throws ApplicationException {
		// -1 is returned when the query yields no row; with several rows the last value read wins.
		// NEXT VALUE FOR advances the sequence, so every call consumes a number.
		long wSeqValue = -1L;
	
		try (Statement wStmt = theConn.createStatement()){
			try (ResultSet wRs = wStmt.executeQuery("SELECT NEXT VALUE FOR " + getTableReference(theSchema, theSequenceName))) {
				while (wRs.next()) {
					wSeqValue = wRs.getLong(1);
				}
			}
		} catch (SQLException e) {
			Util_Logger.error(logger, e, "Detected error in getSequence: " + e.getMessage());
		}
		return wSeqValue;
	}

	/* (non-Javadoc)
	 * @see au.com.dorrodor.Common.Database.DbHandler#getCurrentDateTime()
	 */
	@Override
	public String getCurrentDateTime() {
		// Returns a SQL fragment rather than a value: GETDATE() is evaluated by the server when
		// the statement runs, not in Java.
		return "GETDATE()";
	}

	/* (non-Javadoc)
	 * @see au.com.dorrodor.Common.Database.DbHandler#getCurrentUser()
	 */
	@Override
	public String getCurrentUser() {
		return "SUSER_SNAME()";
	}

	/* (non-Javadoc)
	 * @see au.com.dorrodor.Common.Database.DbHandler#getCurrentSchema()
	 */
	@Override
	public String getCurrentSchema() {
		return "SCHEMA_NAME()";
	}

	/* (non-Javadoc)
	 * @see au.com.dorrodor.Common.Database.DbHandler#getNoTable()
	 */
	@Override
	public String getNoTable() {
		// SQL Server accepts a SELECT with no FROM clause, so no dummy table is needed and an
		// empty string is spliced in.
		return "";
	}

	/* (non-Javadoc)
	 * @see au.com.dorrodor.Common.Database.DbHandler#getSpaceUsage()
	 */
	@Override
	public List<DbSpaceStats> getSpaceUsage() throws ApplicationException {
		List<DbSpaceStats> wDbSpaceStatsList = new ArrayList<DbSpaceStats>();
		
		DbSpaceStats wDbSpaceStats = null;
		Connection wConn = null;
		Statement wStmt = null;
		ResultSet wRs = null;
		
		try {
			// Takes its own connection from DbManager rather than a caller's. The finally block
			// returns connection, statement and result set through freeDbConnection whether or not
			// the query succeeds, including any still null.
			wConn = DbManager.getDbConnection();
			wStmt = wConn.createStatement();

			// Per filegroup, sums FILEPROPERTY SpaceUsed and max_size, both counted in 8 KB pages,
			// and multiplies by 8*1024 to get bytes: 1,280 used pages give 10,485,760 bytes. The
			// bigint casts keep the sums out of int range. getTablespaceToReportSQL adds an
			// optional groupname filter joined with AND.
			wRs = wStmt.executeQuery("Select b.groupname, SUM(cast(FILEPROPERTY(name, 'SpaceUsed') AS bigint) )*8*1024 as used_bytes, SUM(cast(max_size AS bigint))*8*1024 as max_bytes FROM sys.database_files a," +
									 "sysfilegroups b where a.data_space_id=b.groupid" + getTablespaceToReportSQL("and", "b.groupname") + " group by b.groupname order by groupname");
			while (wRs.next()) {
				wDbSpaceStats = new DbSpaceStats(wRs.getString("groupname").toUpperCase());
				wDbSpaceStats.setUsedBytes(wRs.getLong("used_bytes"));
				
				// max_size is -1 for files with unlimited growth, so a filegroup's sum can be zero
				// or negative. In that case total bytes stay unset rather than being recorded as a
				// limit.
				Long wMaxBytes = (Long)wRs.getLong("max_bytes");
				if (wMaxBytes > 0) {
					wDbSpaceStats.setTotalBytes(wMaxBytes);
				}					
				wDbSpaceStatsList.add(wDbSpaceStats);
			}
			
		} catch (Exception e) {
			Util_Logger.error(logger, e, "Error extracting database space statistics: " + e.getMessage());
		} finally {
			DbManager.freeDbConnection(wConn, wStmt, wRs);
		}
		return wDbSpaceStatsList;
	}

	/* (non-Javadoc)
	 * @see au.com.dorrodor.Common.Database.DbHandler#getSqlDate(java.util.Date)
	 */
	@Override
	public String getSqlDate(Date theDate) {
		// Formats the date with getJavaDateFormat and passes it to the String overload. That
		// format must therefore be one SQL Server reads correctly under the DATEFORMAT set in
		// afterConnect.
		return getSqlDate(Util.dateToStr(theDate, getJavaDateFormat()));
	}

	/* (non-Javadoc)
	 * @see au.com.dorrodor.Common.Database.DbHandler#getSqlDate(java.lang.String)
	 */
	@Override
	public String getSqlDate(String theDate) {
		// convert(datetime, ...) with no style argument parses the quoted text according to the
		// session DATEFORMAT. The text is placed between single quotes as given.
		return "convert(datetime,'" + theDate + "')";
	}

	/* (non-Javadoc)
	 * @see au.com.dorrodor.Common.Database.DbHandler#concatStr(java.lang.String, java.lang.String)
	 */
	@Override
	public String concatStr(String theField1, String theField2) {
		return "CONCAT(" + theField1 + "," + theField2 + ")";
	}

	/* (non-Javadoc)
	 * @see au.com.dorrodor.Common.Database.DbHandler#getDateFieldFormat(au.com.dorrodor.Common.Database.DbHandlerField)
	 */
	@Override
	public String getDateFieldFormat(DbHandlerField theField) {
	    // Check column type
	    if (theField.getFieldType().equalsIgnoreCase("DATETIME")) 
	        return getJavaTimestampFormat();
	    else if (theField.getFieldType().equalsIgnoreCase("DATETIME2")) 
	        return getJavaTimestampFormat();
	    else if (theField.getFieldType().equalsIgnoreCase("DATE")) 
	        return getJavaDateFormat();
	    else if (theField.getFieldType().equalsIgnoreCase("TIMESTAMP")) 
	        return getJavaTimestampFormat();
	    else if (theField.getFieldType().equalsIgnoreCase("DATETIMEOFFSET")) 
	        return getJavaTimestampFormat();
	    else
	        return null;
	}

	/*
	 * Get the format of a SQL date field.
	 */
	private String getSqlPreparedStatementDateFormat(DbHandlerField theField) {
		// Only called for date fields. DATETIME2 keeps the column's scale as fractional-second
		// precision, DATE converts to date, and every other date type falls back to datetime. With
		// a scale of 3 the fragment is convert(datetime2(3),?).
		if (theField.getFieldType().equalsIgnoreCase("DATETIME2"))
			return "convert(datetime2(" + theField.getDataScale() + "),?)";
		else if (theField.getFieldType().equalsIgnoreCase("DATE"))
			return "convert(date,?)";
		else
			return "convert(datetime,?)";
	}

	/* (non-Javadoc)
	 * @see au.com.dorrodor.Common.Database.DbHandler#getSqlPreparedStatementFormat(au.com.dorrodor.Common.Database.DbHandlerField)
	 */
	@Override
	public DbPreparedStatementParam getSqlPreparedStatementFormat(DbHandlerField theField) {
		// Every branch binds the value as VARCHAR and leaves type conversion to the SQL wrapped
		// around the ?. With no field description only a bare placeholder is returned.
		if (theField == null)
			return new DbPreparedStatementParam("?", Types.VARCHAR);
		
		// A CHAR(5) column yields cast(? as char(5)), so the server pads or cuts the text to five
		// characters. A DECIMAL(10,2) value is read as FLOAT and then cast to DECIMAL(10,2), using
		// the length and scale from getColumnList.
		if (isDateField(theField))
			return new DbPreparedStatementParam(getSqlPreparedStatementDateFormat(theField), Types.VARCHAR);
		else if (theField.getFieldType().equalsIgnoreCase("CHAR"))
			return new DbPreparedStatementParam(rightPad("?", theField.getDataLength()), Types.VARCHAR);
		else if (theField.getFieldType().equalsIgnoreCase("DECIMAL"))
			return new DbPreparedStatementParam("CAST(CAST(? as FLOAT) AS DECIMAL(" + theField.getDataLength() + "," + theField.getDataScale() + "))", Types.VARCHAR);
		else if (theField.getFieldType().equalsIgnoreCase("NUMERIC"))
			return new DbPreparedStatementParam("CAST(CAST(? as FLOAT) AS NUMERIC(" + theField.getDataLength() + "," + theField.getDataScale() + "))", Types.VARCHAR);
		else
			return new DbPreparedStatementParam("?", Types.VARCHAR);
	}
	
	/* (non-Javadoc)
	 * @see au.com.dorrodor.Common.Database.DbHandler#isValid(java.sql.Connection)
	 */
	@Override
	@SuppressFBWarnings(value = "RV_RETURN_VALUE_IGNORED", justification = "Return value not required for database connectivity check")
	public boolean isValid(Connection theConn) {
		// The query result is never read; executeQuery completing is enough to mark the connection
		// usable. A null connection yields false. Any exception, including from createStatement or
		// close, is logged as a warning and also yields false.
		boolean wValid = false;
		
		if (theConn != null) {
			try
			{
				try (Statement wStatement = theConn.createStatement())
				{
					wStatement.executeQuery("select getdate()");
				}
				wValid = true;
			}
			catch (Exception e)
			{
				Util_Logger.warning(logger, e, "Error on SQL connection: " + e.getMessage());
			}
		}
		return wValid;
	}
	
	@Override
	public String ifNull(String theField, String theDefaultValue) {
		return "ISNULL(" + theField + "," + theDefaultValue + ")";
	}
	
	/*
	 * Casts the value to a fixed-width CHAR of the given length.
	 */
	private String rightPad(String theField, int theValue) {
		// Padding happens on the server, not in Java: rightPad("?", 4) gives cast(? as char(4)),
		// and SQL Server fills shorter values with spaces.
		return "cast(" + theField + " as char(" + theValue + "))";
	}

	/* (non-Javadoc)
	 * @see au.com.dorrodor.Common.Database.DbHandler#getSqlRowLimited(java.lang.String, java.lang.String, int)
	 */
	@Override
	public String getSqlRowLimited(String theSelectColumns, String theOrderColumns, int theMaxRows) {
		// theSelectColumns must already include the FROM clause and any WHERE, because ORDER BY is
		// appended right after it: ("a FROM t", "a", 10) gives SELECT TOP 10 a FROM t ORDER BY a.
		return "SELECT TOP " + theMaxRows + " " + theSelectColumns + " ORDER BY " + theOrderColumns;
	}

	/* (non-Javadoc)
	 * @see au.com.dorrodor.Common.Database.DbHandler#getBitOperator(java.lang.String, java.lang.String)
	 */
	@Override
	public String getBitOperator(String theField, String theValue) {
        // Bitwise AND of the two operands, parenthesised so the caller can compare the result
        // directly, for example (flags & 4) > 0.
        return "(" + theField + " & " + theValue + ")";
    }
	
	/* (non-Javadoc)
	 * @see au.com.dorrodor.Common.Database.DbHandler#getSqlDateRoundUp(java.lang.String, int)
	 */
	@Override
	public String getSqlDateRoundUp(String theField, int theMinutes) {
        // Rounds up to the next multiple of theMinutes, counted from SQL Server's base date 0.
        // With 15 minutes, 10:07:30 steps back to 10:07:29 and DATEDIFF counts whole minutes to
        // 10:07. Integer division and multiplication take that back to 10:00, and adding 15 gives
        // 10:15. The one-second step back keeps a time already on a boundary, such as 10:15:00, at
        // 10:15 instead of moving it to 10:30.
        return "DATEADD(MINUTE, " + theMinutes + " + FLOOR(DATEDIFF(MINUTE, 0, DATEADD(SECOND,-1," + theField + ")) / " + theMinutes + ") * " + theMinutes + ", 0)";
	}

	/* (non-Javadoc)
	 * @see au.com.dorrodor.Common.Database.DbHandler#getSqlDateDiffInSecs(java.lang.String, java.lang.String)
	 */
	@Override
	public String getSqlDateDiffInSecs(String startField, String endField) throws Exception {
		// DATEDIFF in milliseconds keeps sub-second parts. Casting to float before dividing avoids
		// integer division, so 1,500 ms gives 1.5 rather than 1.
		return "cast(DATEDIFF(millisecond," + startField + "," + endField + ") as float)/1000";
	}

	/* (non-Javadoc)
	 * @see au.com.dorrodor.Common.Database.DbHandler#getSqlDateAdd(java.lang.String, java.lang.String, int)
	 */
	@Override
	public String getSqlDateAdd(String theColumn, String theValue, int theField) throws Exception {
		// Maps Calendar field constants to DATEADD parts, with Calendar.DATE meaning days.
		// theValue is spliced as SQL text, so it can be a number or an expression: ("c", "-2",
		// Calendar.HOUR_OF_DAY) gives DATEADD(hour,-2,c). Any other field, such as Calendar.MONTH,
		// throws.
		switch (theField) {
		case Calendar.DATE : 
			return "DATEADD(day," + theValue + "," + theColumn + ")";
		case Calendar.HOUR_OF_DAY : 
			return "DATEADD(hour," + theValue + "," + theColumn + ")";
		case Calendar.MINUTE : 
			return "DATEADD(minute," + theValue + "," + theColumn + ")";
		case Calendar.SECOND : 
			return "DATEADD(second," + theValue + "," + theColumn + ")";
		default:
			throw new Exception("Unsupported operation getSqlDateAdd for Calendar field ID " + theField);
		}
	}
	
	/* (non-Javadoc)
	 * @see au.com.dorrodor.Common.Database.DbHandler#getScriptDelimiter()
	 */
	@Override
	public String getScriptDelimiter() {
		// GO is the batch separator read by SQL Server client tools; it is not a T-SQL statement.
		return "go";
	}
	
	/* (non-Javadoc)
	 * @see au.com.dorrodor.Common.Database.DbHandler#getCodeBlockBegin()
	 */
	@Override
	public String getCodeBlockBegin() {
		return "begin";
	}
	
	/* (non-Javadoc)
	 * @see au.com.dorrodor.Common.Database.DbHandler#getCodeBlockEnd()
	 */
	@Override
	public String getCodeBlockEnd() {
		return "end";
	}
	
	/* (non-Javadoc)
	 * @see au.com.dorrodor.Common.Database.DbHandler#isPrimaryKeyViolation(java.sql.SQLException)
	 */
	@Override
	public boolean isPrimaryKeyViolation(SQLException theException) {
		// getPrimaryKeySQLErrorCode is given 2627, SQL Server's error number for a violated
		// PRIMARY KEY or UNIQUE constraint. Its result is parsed on every call, and a non-numeric
		// value throws NumberFormatException.
		return (theException.getErrorCode() == Integer.parseInt(getPrimaryKeySQLErrorCode("2627")));		
	}

	/* (non-Javadoc)
	 * @see au.com.dorrodor.Common.Database.DbHandler#getURLRegexDefault()
	 */
	@Override
	protected String getURLRegexDefault() {
		return "jdbc:(?<dbType>\\w+):\\/\\/(?<host>[a-zA-Z0-9.-]+):(?<port>\\d+)?(?:;instanceName=([a-zA-Z0-9]+))?(?:;databaseName=(?<dbName>[a-zA-Z0-9_]+))?(?:;(.+))?";
	}

}
