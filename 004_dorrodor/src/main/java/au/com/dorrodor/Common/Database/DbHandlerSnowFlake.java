/*
 * Adapts the shared database handler to Snowflake by building Snowflake SQL text and running
 * Snowflake-specific queries. A configured connection first gets its session settings in
 * afterConnect; after that, the metadata lookups (columns, primary keys, sequences) run on the
 * caller's connection. The space report runs on a connection taken from DbManager. The lookup
 * methods log and swallow their errors, so callers get an empty or partial result, or -1, instead
 * of an exception. The other overrides only return SQL fragments or keywords, which callers embed
 * in larger statements.
 */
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

public class DbHandlerSnowFlake extends DbHandler {

	private static final long serialVersionUID = 20250323130115L;
	private static Logger logger = LoggerFactory.getLogger(DbHandlerSnowFlake.class);

	public DbHandlerSnowFlake(DatabaseConfig theConfig ,String theAppName,String theAppVersion) throws ApplicationException {
		super(theConfig ,theAppName,theAppVersion);
	}

	// SQL_NONCONSTANT_STRING_PASSED_TO_EXECUTE warning - SQL statement uses only variables
	// from application properties configuration file and is therefore not vulnerable to SQL injection
	@SuppressFBWarnings(value = "SQL_NONCONSTANT_STRING_PASSED_TO_EXECUTE",
			justification = "SQL statement uses only variables from application properties configuration file " + "" +
			"and is therefore not vulnerable to SQL injection")
	@Override
	public void afterConnect(Connection conn) throws SQLException {
		// Without configuration no session setting is applied, and the connection keeps
		// Snowflake's defaults.
		if (! hasConfig()) { return; }
		
		try (Statement statement = conn.createStatement()) {

			// The date output format is only altered when one is configured; a blank value leaves
			// the session default in place.
			if (! Util.isBlank(getDbDateFormat())) {
				String sql = "ALTER SESSION SET DATE_OUTPUT_FORMAT='" + getDbDateFormat()+ "'";
				statement.execute(sql);
			}

			// This runs whether or not a date format is set, so every configured connection gets
			// the JSON result format.
			String sql = "ALTER SESSION SET JDBC_QUERY_RESULT_FORMAT='JSON'";
			statement.execute(sql);
		}
	}

	@Override
	public boolean getPreferExistsStatement() {
		return true;
	}

	// Script parameters are driven by managed configuration and not user input. No significant
	// risk of SQL injection
	@SuppressFBWarnings(value = "SQL_NONCONSTANT_STRING_PASSED_TO_EXECUTE",
			justification = "Script parameters are driven by managed configuration and not user input. No "
					+ "significant risk of SQL injection")
	@Override
	public Map<String, DbHandlerField> getColumnList(Connection conn, String theSchema, String theTable)
			throws ApplicationException {
		// A LinkedHashMap keeps entries in the ORDER BY ORDINAL_POSITION order, so iteration
		// follows the table's column order.
		Map<String, DbHandlerField> columns = new LinkedHashMap<String, DbHandlerField>();

		try (Statement statement = conn.createStatement()) {
			// Names and types are uppercased so lookups ignore case. NVL makes DATA_LENGTH the
			// character length for text columns and the precision for numbers: VARCHAR(50) gives
			// 50, and NUMBER(10,2) gives 10 with scale 2.
			String sql = "SELECT UPPER(COLUMN_NAME) AS COLUMN_NAME,UPPER(DATA_TYPE) AS DATA_TYPE,"
					+ "NVL(CHARACTER_MAXIMUM_LENGTH,NUMERIC_PRECISION) AS DATA_LENGTH,"
					+ "NUMERIC_SCALE FROM " + getDbName(theSchema) + "INFORMATION_SCHEMA.COLUMNS "
					+ "  WHERE UPPER(TABLE_NAME) = '" + theTable.toUpperCase() + "'"
					+ getInformationSchemaPredicate(null, theSchema == null ? theSchema : theSchema.toUpperCase())
					+ " ORDER BY ORDINAL_POSITION";

			try (ResultSet resultSet = statement.executeQuery(sql)) {
				while (resultSet.next()) {
					// The position is the map size before the insert, so it is zero-based: the
					// first column gets 0 and the third gets 2.
					DbHandlerField field =
							new DbHandlerField(resultSet.getString(1), resultSet.getString(2),
									maptoFieldTypeId(resultSet.getString(2)), 
									resultSet.getInt(3), resultSet.getInt(4),columns.size());
					columns.put(field.getFieldName().toUpperCase(), field);
				}
			}
		}
		catch (Exception e) {
			// The error is only logged, so the caller receives whatever columns were read before
			// the failure, possibly none.
			Util_Logger.error(logger, e, "Detected error in getColumnList: " + e.getMessage());
		}

		return columns;
	}

	// RV_RETURN_VALUE_IGNORED warning - we don't need the DESCRIBE result set for primary key inspection
	@SuppressFBWarnings(value = "RV_RETURN_VALUE_IGNORED",
			justification = "Return value not required for Snowflake PK inspection")
	@Override
	public List<String> getPkList(Connection conn, String theSchema, String theTable) throws ApplicationException {
		List<String> list = new ArrayList<String>();
		try (Statement statement = conn.createStatement()) {
			String sql = "DESCRIBE TABLE ";
			// The schema prefix is added only when it is non-blank, giving for example "DESCRIBE
			// TABLE SALES.ORDERS" or just "DESCRIBE TABLE ORDERS".
			if (! Util.isBlank(theSchema)) { sql += theSchema + "."; }

			sql += theTable;

			// The DESCRIBE output is not read here; the next query reads it back through
			// RESULT_SCAN(LAST_QUERY_ID()). Both statements must therefore run on the same session
			// with no query in between.
			statement.executeQuery(sql);

			// The quoted lowercase names match the column headings of the DESCRIBE output, and
			// only rows that are columns flagged 'Y' as primary key are kept.
			sql = "SELECT \"name\" FROM TABLE(RESULT_SCAN(LAST_QUERY_ID())) WHERE "
					+ "\"kind\" = 'COLUMN' AND \"primary key\" ='Y'";

			try (ResultSet resultSet = statement.executeQuery(sql)) {
				while (resultSet.next()) {
					list.add(resultSet.getString(1));
				}
			}
		}
		catch (Exception e) {
			Util_Logger.error(logger, e, "Detected error in getPkList: " + e.getMessage());
		}
		return list;
	}

	@Override
	public long getSequence(Connection conn, String theSchema, String theSequenceName) throws ApplicationException {
		// The value stays -1 when the query fails or returns no row.
		long sequence = -1;
		try (Statement statement = conn.createStatement()) {
			String sql = "select " + getTableReference(theSchema, theSequenceName) + ".nextval from dual";

			try (ResultSet resultSet = statement.executeQuery(sql)) {

				// If several rows came back, only the last value would be kept.
				while (resultSet.next()) {
					sequence = resultSet.getLong(1);
				}
			}
		}
		catch (SQLException e) {
			// Only SQLException is caught here, so other runtime exceptions reach the caller,
			// unlike in the column and key lookups.
			Util_Logger.error(logger, e, "Detected error in getSequence: " + e.getMessage());
		}
		return sequence;
	}

	@Override
	public String getCurrentDateTime() {
		return "CURRENT_TIMESTAMP()";
	}

	@Override
	public String getCurrentUser() {
		return "CURRENT_USER()";
	}

	@Override
	public String getCurrentSchema() {
		return "CURRENT_SCHEMA()";
	}

	@Override
	public String getNoTable() {
		// Serves as the FROM clause when a SELECT reads no real table, as in the sequence and
		// validity queries.
		return "from dual";
	}

	@Override
	public List<DbSpaceStats> getSpaceUsage() throws ApplicationException {
		List<DbSpaceStats> list = new ArrayList<DbSpaceStats>();

		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;

		try {
			// The connection comes from DbManager rather than from a caller, and the finally block
			// hands it back together with the statement and result set, even after an error.
			connection = DbManager.getDbConnection();
			statement = connection.createStatement();

			// Per tablespace, the total is the sum of the larger of maxbytes and bytes for each
			// data file. getTablespaceToReportSQL may append an "and" filter on the tablespace
			// name.
			resultSet = statement.executeQuery("select\n" + "     used.tablespace_name,\n" + "     used.bytes as used_bytes,\n"
					+ "     reserv.maxbytes as max_bytes\n" + "from\n"
					+ "    (select tablespace_name, count(1) datafiles, sum(greatest(maxbytes,bytes)) maxbytes,"
					+ " sum(bytes) bytes from dba_data_files group by tablespace_name) reserv,\n"
					+ "    (select tablespace_name, sum(bytes) bytes from dba_segments group by tablespace_name) used\n"
					+ " where used.tablespace_name = reserv.tablespace_name" + getTablespaceToReportSQL("and",
							"used.tablespace_name")
					+ " order by 1");

			while (resultSet.next()) {
				DbSpaceStats dbSpaceStats = new DbSpaceStats(resultSet.getString("tablespace_name"));
				dbSpaceStats.setUsedBytes(resultSet.getLong("used_bytes"));
				dbSpaceStats.setTotalBytes(resultSet.getLong("max_bytes"));

				list.add(dbSpaceStats);
			}
		}
		catch (Exception e) {
			Util_Logger.error(logger, e, "Error extracting database space statistics: " + e.getMessage());
		}
		finally {
			DbManager.freeDbConnection(connection, statement, resultSet);
		}

		return list;
	}

	@Override
	public String getSqlDate(Date theDate) { return getSqlDate(Util.dateToStr(theDate, getJavaDateFormat())); }

	@Override
	public String getSqlDate(String theDate) {
		// The text is placed between quotes as it stands and parsed with the configured database
		// date format.
		return "to_timestamp('" + theDate + "','" + getDbDateFormat() + "')";
	}

	@Override
	public String concatStr(String theField1, String theField2) {
		return "CONCAT(" + theField1 + "," + theField2 + ")";
	}

	@Override
	public String getDateFieldFormat(DbHandlerField theField) {
		// DATE is matched ignoring case, but the TIMESTAMP prefix is case-sensitive and covers
		// variants such as TIMESTAMP_NTZ. This works for fields from getColumnList, because their
		// types are uppercased there. Any other type returns null.
		if (theField.getFieldType().equalsIgnoreCase("DATE")){ return getJavaDateFormat(); }
		if (theField.getFieldType().startsWith("TIMESTAMP")) { return getJavaTimestampFormat(); }
		return null;
	}

	@Override
	public DbPreparedStatementParam getSqlPreparedStatementFormat(DbHandlerField theField) {
		// Every parameter is bound as VARCHAR, and the placeholder text converts it on the server;
		// a null field gets a bare placeholder.
		if (theField == null) {
			return new DbPreparedStatementParam("?",Types.VARCHAR);
		}
		else if (theField.getFieldType().equalsIgnoreCase("NUMBER")) {
			// A NUMBER field with length 10 and scale 2 gives "to_number(?,10,2)".
			return  new DbPreparedStatementParam("to_number(?," + theField.getDataLength() + "," + theField.getDataScale() + ")",
					Types.VARCHAR);
		}
		else if (theField.getFieldType().equalsIgnoreCase("DATE")) {
			return new DbPreparedStatementParam("to_date(?,'" + getDbDateFormat() + "')",Types.VARCHAR);
		}
		else if (theField.getFieldType().startsWith("TIMESTAMP")) {
			return new DbPreparedStatementParam("to_timestamp(?,'" + getDbTimestampFormat()  + "')",Types.VARCHAR);
		}
		else if (theField.getFieldType().equalsIgnoreCase("CHAR")) {
			// CHAR values are padded to the declared length: a length of 5 gives "RPAD(?,5)".
			return new DbPreparedStatementParam(rightPad("?", theField.getDataLength()),Types.VARCHAR);
		}
		else {
			return new DbPreparedStatementParam("?", Types.VARCHAR);
		}
	}

	// RV_RETURN_VALUE_IGNORED warning - if the query succeeds, we know the
	// SQL connection is valid. If it fails, we know that it is not.
	@SuppressFBWarnings(value = "RV_RETURN_VALUE_IGNORED",
			justification = "Return value not required for database connectivity check")
	@Override
	public boolean isValid(Connection conn) {
		boolean valid = false;

		if (conn != null) {
			try (Statement statement = conn.createStatement()) {

				// The result is never read; the connection counts as valid only if this probe
				// query runs without an exception.
				statement.executeQuery("select 1 from dual");

				valid = true;
			}
			catch (Exception e) {
				// A failure is logged as a warning and leaves valid false.
				Util_Logger.warning(logger, e, "Error on SQL connection: " + e.getMessage());
			}
		}

		return valid;
	}

	@Override
	public String ifNull(String theField, String theDefaultValue) {
		return "NVL(" + theField + "," + theDefaultValue + ")";
	}

	private String rightPad(String theField, int theValue) {
		return "RPAD(" + theField + "," + theValue + ")";
	}	

	@Override
	public String getSqlRowLimited(String theSelectColumns, String theOrderColumns, int theMaxRows) {
		// No space is inserted after the row count, so theSelectColumns must begin with one. With
		// 10 rows and " A FROM T", the result is "SELECT TOP 10 A FROM T ORDER BY ...".
		return "SELECT TOP " + theMaxRows + theSelectColumns + " ORDER BY " + theOrderColumns;
	}

	@Override
	public String getBitOperator(String parameter1, String parameter2) {
		return "bitand(" + parameter1 + "," + parameter2 + ")";
	}

	@Override
	public String getSqlDateRoundUp(String theField, int theMinutes) {
		// Integer division, so theMinutes must be positive; zero throws ArithmeticException. Sizes
		// that do not divide 1440 truncate: 7 minutes gives 205 slots.
		int slotsPerDay = 1440 / theMinutes;
		String castField = "cast(" + theField + " as TIMESTAMP)";

		// Takes the fraction of the day since midnight, scales it to slots, rounds up with CEIL
		// and multiplies back. For example, 10:07 with 15-minute slots is 0.4215 of a day, times 96
		// is 40.47, CEIL gives 41, and 41 slots of 15 minutes is 10:15.
		return "TIMESTAMPADD(minute, CEIL(DATEDIFF(second, DATE_TRUNC('DAY', " + castField + "), " + castField
		+ ") * " + slotsPerDay + " / 86400) * " + theMinutes + ", DATE_TRUNC('DAY', " + castField + "))";
	}

	@Override
	public String getSqlDateDiffInSecs(String startField, String endField) {
		// The difference is taken in milliseconds and divided by 1000, so the result is expressed
		// in seconds.
		return "DATEDIFF(millisecond," + startField + "," + endField + ")/1000";
	}

	@Override
	public String getSqlDateAdd(String theColumn, String theValue, int theField) throws Exception {
		// Only day, hour, minute and second units are mapped; any other Calendar field, such as
		// Calendar.MONTH, throws.
		switch (theField) {
		case Calendar.DATE:
			return "TIMESTAMPADD(day, " + theValue + ", " + theColumn + ")";

		case Calendar.HOUR_OF_DAY: 
			return "TIMESTAMPADD(hour, " + theValue + ", " + theColumn + ")";

		case Calendar.MINUTE:
			return "TIMESTAMPADD(minute, " + theValue + ", " + theColumn + ")";

		case Calendar.SECOND:
			return "TIMESTAMPADD(second, " + theValue + ", " + theColumn + ")";

		default:
			throw new Exception("Unsupported operation getSqlDateAdd for Calendar field ID " + theField);
		}		
	}

	@Override
	public boolean checkSchemaExists(Connection conn, String theSchema) throws ApplicationException {
		// The schema is uppercased without a null check, unlike the table and column checks below,
		// which pass a null schema through.
		return super.checkSchemaExists(conn, theSchema.toUpperCase());
	}

	@Override
	public boolean checkTableExists(Connection conn, String theSchema, String theTable) throws ApplicationException {
		return super.checkTableExists(conn, theSchema == null ? theSchema : theSchema.toUpperCase(),
				theTable.toUpperCase());
	}

	@Override
	public boolean checkColumnExists(Connection conn, String theSchema, String theTable, String theColumn)
			throws ApplicationException {

		return super.checkColumnExists(conn, theSchema == null ? theSchema : theSchema.toUpperCase(),
				theTable.toUpperCase(), theColumn.toUpperCase());
	}

	@Override
	public String getScriptDelimiter() {
		return ";";
	}

	@Override
	public String getCodeBlockDeclare() {
		return "declare";
	}

	@Override
	public String getCodeBlockBegin() {
		return "begin";
	}

	@Override
	public String getCodeBlockEnd() {
		return "end;";
	}

	@Override
	public String getSetSchemaSQL(String theSchema) {
		String sql = null;
		// A blank schema yields null, meaning no statement is needed.
		if (! Util.isBlank(theSchema)) {
			sql = "USE SCHEMA " + theSchema.toUpperCase();
		}
		return sql;
	}

	@Override
	public boolean isPrimaryKeyViolation(SQLException e) {
		// Always false, so no SQLException is ever treated as a primary key violation by this
		// handler.
		return false;
	}

	@Override
	protected String getURLRegexDefault() {
		return "jdbc:(?<dbType>\\w+):\\/\\/(?<host>[a-zA-Z0-9.-]+).snowflakecomputing.com\\/\\?(db=(?<dbName>[a-zA-Z0-9_]+))?(?:&(.+))?";
	}
}
