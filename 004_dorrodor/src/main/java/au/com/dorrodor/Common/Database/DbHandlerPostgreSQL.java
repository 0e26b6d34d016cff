/*
 * Supplies the PostgreSQL flavour of the generic database handler: it maps PostgreSQL udt type
 * names to java.sql.Types codes, reads column and primary-key metadata from information_schema,
 * and builds dialect-specific SQL fragments for dates, concatenation, null defaults, row limits
 * and bit tests. Metadata queries compare table names upper-cased, while schema predicates and
 * existence checks lower-case the schema (and table and column) before delegating to the base
 * class, since PostgreSQL stores unquoted identifiers in lower case. Query methods log an
 * SQLException and return what was collected so far, or -1 for sequences, instead of throwing.
 */
package au.com.dorrodor.Common.Database;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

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
 * Class for handling all database system specific functionality related to
 * PostgreSQL.
 *
 */

public class DbHandlerPostgreSQL extends DbHandler
{
	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 20250323130109L;

	/** Logger. */
	private static Logger logger = LoggerFactory.getLogger(DbHandlerPostgreSQL.class);

	public DbHandlerPostgreSQL(DatabaseConfig theConfig, String theAppName,
		String theAppVersion) throws ApplicationException
	{
		super(theConfig, theAppName, theAppVersion);
	}

	@Override
	public void afterConnect(Connection theConnection) throws SQLException
	{
		// Opens a statement and closes it straight away; nothing is executed on the connection
		// here.
		Statement stmtSelect = theConnection.createStatement();

		if (stmtSelect != null)
		{
			stmtSelect.close();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see au.com.dorrodor.Common.Database.DbHandler#maptoFieldTypeId(java.lang.String)
	 */
	@Override
	public int maptoFieldTypeId(final String theFieldType)
	{
		// Matching ignores case, so the upper-cased names from getColumnList ("INT4") match too.
		// int2, int4 and int8 all become Types.INTEGER, and any unlisted name, including "date",
		// falls through to VARCHAR; theFieldType must not be null.
		if (theFieldType.equalsIgnoreCase("numeric"))
		{
			return Types.DECIMAL;
		}
		else if (theFieldType.equalsIgnoreCase("timestamp"))
		{
			return Types.TIMESTAMP;
		}
		else if (theFieldType.equalsIgnoreCase("int2"))
		{
			return Types.INTEGER;
		}
		else if (theFieldType.equalsIgnoreCase("int4"))
		{
			return Types.INTEGER;
		}
		else if (theFieldType.equalsIgnoreCase("int8"))
		{
			return Types.INTEGER;
		}
		else if (theFieldType.equalsIgnoreCase("bpchar"))
		{
			return Types.CHAR;
		}
		else
		{
			return Types.VARCHAR;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see au.com.dorrodor.Common.Database.DbHandler#getColumnList(java.sql.Connection,
	 * java.lang.String, java.lang.String)
	 */
	@Override
	@edu.umd.cs.findbugs.annotations.SuppressFBWarnings(
			value = "SQL_NONCONSTANT_STRING_PASSED_TO_EXECUTE",
			justification = "Script parameters are driven by managed configuration and not user input. No significant risk of SQL injection")
	public Map<String, DbHandlerField> getColumnList(final Connection theConnection, final String theSchema,
		final String theTable) throws ApplicationException
	{
		// A LinkedHashMap keeps entries in ordinal_position order, matching the position index
		// given to each field.
		Map<String, DbHandlerField> result = new LinkedHashMap<>();

		// Both sides of the table comparison are upper-cased, so matching ignores case; no alias
		// is passed to the schema predicate because only one view is queried.
		try (Statement stmtSelect = theConnection.createStatement();
				ResultSet rs = stmtSelect.executeQuery(
						"SELECT upper(column_name) as column_name,upper(udt_name) as data_type,character_maximum_length as data_length,numeric_scale FROM information_schema.columns  "
						+" WHERE upper(table_name) = '" + theTable.toUpperCase()+"'"
						+getInformationSchemaPredicate(null, theSchema)
						+" order by ordinal_position"))
		{

			while (rs.next())
			{
				// result.size() before the put gives a zero-based position (first column 0, second
				// 1). character_maximum_length and numeric_scale are SQL NULL for many types, and
				// getInt returns 0 for those.
				DbHandlerField field = new DbHandlerField(rs.getString(1),
						rs.getString(2), maptoFieldTypeId(rs.getString(2)),
						rs.getInt(3), rs.getInt(4), result.size());
				result.put(field.getFieldName().toUpperCase(), field);
			}
		}
		catch (SQLException se)
		{
			// On failure the map built so far, possibly empty, is returned, so callers see no
			// difference between a missing table and a failed query.
			Util_Logger.error(logger,se, "Detected error in getColumnList: " + se.getMessage());
		}

		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see au.com.dorrodor.Common.Database.DbHandler#getPkList(java.sql.Connection,
	 * java.lang.String, java.lang.String)
	 */
	@Override
	@edu.umd.cs.findbugs.annotations.SuppressFBWarnings(
			value = "SQL_NONCONSTANT_STRING_PASSED_TO_EXECUTE",
			justification = "Script parameters are driven by managed configuration and not user input. No significant risk of SQL injection")
	public List<String> getPkList(final Connection theConnection, final String theSchema,
		final String theTable) throws ApplicationException
	{
		List<String> result = new ArrayList<String>();

		// The join on constraint name, schema and table pairs each primary-key constraint with its
		// columns; "tc" is passed so the schema predicate is qualified by the table_constraints
		// alias, and ordinal_position keeps composite keys in key order.
		try (Statement stmtSelect = theConnection.createStatement();
				ResultSet rs = stmtSelect.executeQuery(
						"select upper(ccc.column_name) as column_name from "
						+ "information_schema.table_constraints tc,information_schema.key_column_usage ccc "
						+ "WHERE upper(tc.table_name) = '" + theTable.toUpperCase()+"'"
						+getInformationSchemaPredicate("tc", theSchema)
						+" and tc.constraint_type = 'PRIMARY KEY' and tc.constraint_name = ccc.constraint_name"
						+" and tc.constraint_schema = ccc.constraint_schema and tc.table_schema = ccc.table_schema"
						+" and tc.table_name = ccc.table_name order by ccc.ordinal_position"))
		{
			while (rs.next())
			{
				result.add(rs.getString(1));
			}
		}
		catch (SQLException se)
		{
			// Errors are logged and the partial or empty list is returned.
			Util_Logger.error(logger,se, "Detected error in getPkList: " + se.getMessage());
		}

		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see au.com.dorrodor.Common.Database.DbHandler#getSequence(java.sql.Connection,
	 * java.lang.String, java.lang.String)
	 */
	@Override
	@edu.umd.cs.findbugs.annotations.SuppressFBWarnings(
			value = "SQL_NONCONSTANT_STRING_PASSED_TO_EXECUTE",
			justification = "The seqeunce names are hard coded in the application and therefore no SQL injection risk")
	public long getSequence(final Connection theConnection, final String theSchema,
		final String theSequenceName) throws ApplicationException
	{
		// -1 is returned when the query fails or yields no row.
		long result = -1;

		// nextval advances the sequence on every call, so each call consumes a value even if the
		// caller discards it; the reference from getTableReference sits inside the quoted nextval
		// argument.
		try (Statement stmtSelect = theConnection.createStatement();
				ResultSet rs = stmtSelect.executeQuery("select nextval('"
					+getTableReference(theSchema, theSequenceName)+"')"))
		{

			while (rs.next())
			{
				result = rs.getLong(1);
			}
		}
		catch (SQLException se)
		{
			Util_Logger.error(logger,se, "Detected error in getSequence: " + se.getMessage());
		}

		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see au.com.dorrodor.Common.Database.DbHandler#getCurrentDateTime()
	 */
	@Override
	public String getCurrentDateTime()
	{
		// SQL expression text to embed in a statement, not a value computed in Java.
		return "now()";
	}

	/*
	 * (non-Javadoc)
	 * @see au.com.dorrodor.Common.Database.DbHandler#getCurrentUser()
	 */
	@Override
	public String getCurrentUser()
	{
		return "CURRENT_USER";
	}

	/*
	 * (non-Javadoc)
	 * @see au.com.dorrodor.Common.Database.DbHandler#getCurrentSchema()
	 */
	@Override
	public String getCurrentSchema()
	{
		return "CURRENT_SCHEMA";
	}


	/*
	 * (non-Javadoc)
	 * @see au.com.dorrodor.Common.Database.DbHandler#getNoTable()
	 */
	@Override
	public String getNoTable()
	{
		// PostgreSQL accepts SELECT without FROM, so no dummy table name is needed.
		return "";
	}

	/*
	 * (non-Javadoc)
	 * @see au.com.dorrodor.Common.Database.DbHandler#getSpaceUsage()
	 */
	@Override
	public List<DbSpaceStats> getSpaceUsage() throws ApplicationException
	{
		List<DbSpaceStats> result = new ArrayList<DbSpaceStats>();

		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;

		try
		{
			// Takes its own connection rather than one from the caller; the finally block hands it
			// back.
			conn = DbManager.getDbConnection();

			stmt = conn.createStatement();

			// Filter text from getTablespaceToReportSQL is placed between FROM and ORDER BY, with
			// "where" as its lead keyword.
			rs = stmt.executeQuery(
				"SELECT spcname, pg_tablespace_size(spcname) as used_bytes"+
				" FROM pg_tablespace"+getTablespaceToReportSQL("where", "spcname")+
				" order by spcname");

			while (rs.next())
			{
				DbSpaceStats lobjDbSpaceStats = new DbSpaceStats(rs.getString("spcname"));

				lobjDbSpaceStats.setUsedBytes(rs.getLong("used_bytes"));

				result.add(lobjDbSpaceStats);
			}
		}
		catch (Exception ex)
		{
			// Any exception is logged and the statistics collected so far are returned.
			Util_Logger.error(logger,ex, "Error extracting database space statistics: " + ex.getMessage());
		}
		finally
		{
			// Runs on success and failure alike, so conn, stmt and rs may still be null here.
			DbManager.freeDbConnection(conn, stmt, rs);
		}

		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see au.com.dorrodor.Common.Database.DbHandler#getSqlDate(java.util.Date)
	 */
	@Override
	public String getSqlDate(final Date theDate)
	{
		// The Java date pattern must describe the same layout as getDbDateFormat, since the string
		// overload parses the text with the database pattern.
		return getSqlDate(Util.dateToStr(theDate, getJavaDateFormat()));
	}

	/*
	 * (non-Javadoc)
	 * @see au.com.dorrodor.Common.Database.DbHandler#getSqlDate(java.lang.String)
	 */
	@Override
	public String getSqlDate(final String theDate)
	{
		// The date text is placed between single quotes as is, without escaping.
		return "to_timestamp('" + theDate + "','" + getDbDateFormat() + "')";
	}

	/*
	 * (non-Javadoc)
	 * @see au.com.dorrodor.Common.Database.DbHandler#concatStr(java.lang.String,
	 * java.lang.String)
	 */
	@Override
	public String concatStr(final String theField1, final String theField2)
	{
		// CONCAT treats a NULL argument as empty, whereas the || operator would give NULL.
		return "CONCAT(" + theField1 + "," + theField2 + ")";
	}

	/*
	 * (non-Javadoc)
	 * @see au.com.dorrodor.Common.Database.DbHandler#getDateFieldFormat(au.com.dorrodor.
	 * Common.Database.DbHandlerField)
	 */
	@Override
	public String getDateFieldFormat(final DbHandlerField theField)
	{
		// TIMESTAMP and DATE fields have a Java format here. Every other type gets null.
		if (theField.getFieldType().equalsIgnoreCase("TIMESTAMP"))
		{
			return getJavaTimestampFormat();
		}
		else if (theField.getFieldType().equalsIgnoreCase("DATE"))
		{
			return getJavaDateFormat();
		}
		else
		{
			return null;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see au.com.dorrodor.Common.Database.DbHandler#getSqlPreparedStatementFormat(au
	 * .com.aemo.Common.Database.DbHandlerField)
	 */
	@Override
	public DbPreparedStatementParam getSqlPreparedStatementFormat(final DbHandlerField theField)
	{
		// Every branch except BPCHAR binds the value as VARCHAR text and lets the SQL wrapper
		// convert it on the server; a null field gets a bare placeholder.
		if (theField == null)
		{
			return new DbPreparedStatementParam("?",Types.VARCHAR);
		}
		else if (theField.getFieldType().equalsIgnoreCase("NUMERIC"))
		{
			// The bound string must be a valid numeric literal or the cast fails at execution.
			return new DbPreparedStatementParam("cast(? as NUMERIC)",Types.VARCHAR);
		}
		else if (theField.getFieldType().equalsIgnoreCase("DATE"))
		{
			// The bound string must follow getDbDateFormat.
			return new DbPreparedStatementParam("to_date(?,'" + getDbDateFormat()
				+ "')",Types.VARCHAR);
		}
		else if (theField.getFieldType().equalsIgnoreCase("TIMESTAMP"))
		{
			// The bound string must follow getDbTimestampFormat, not the date format.
			return new DbPreparedStatementParam("to_timestamp(?,'" + getDbTimestampFormat()
			+ "')",Types.VARCHAR);
		}
		else if (theField.getFieldType().equalsIgnoreCase("INT2"))
		{
			// Integer columns use the same NUMERIC cast as numeric ones, and PostgreSQL assigns
			// the result to the integer column.
			return new DbPreparedStatementParam("cast(? as NUMERIC)",Types.VARCHAR);
		}
		else if (theField.getFieldType().equalsIgnoreCase("INT4"))
		{
			return new DbPreparedStatementParam("cast(? as NUMERIC)",Types.VARCHAR);
		}
		else if (theField.getFieldType().equalsIgnoreCase("INT8"))
		{
			return new DbPreparedStatementParam("cast(? as NUMERIC)",Types.VARCHAR);
		}
		else if (theField.getFieldType().equalsIgnoreCase("BPCHAR"))
		{
			// Issue with the BPCHAR data type having a character length greater than
			// the actual value being inserted in the table, cannot just use the char()
			// around the ? placeholder
			return new DbPreparedStatementParam(rightPad("?", theField.getDataLength()), Types.CHAR);
		}
		else
		{
			// Types not listed above are bound as plain text with no conversion.
			return new DbPreparedStatementParam("?",Types.VARCHAR);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see au.com.dorrodor.Common.Database.DbHandler#isValid(java.sql.Connection)
	 */
	@Override
	@edu.umd.cs.findbugs.annotations.SuppressFBWarnings(
			value = "RV_RETURN_VALUE_IGNORED",
			justification = "Return value not required for database connectivity check")
	public boolean isValid(final Connection theConnection)
	{
		// Stays false for a null connection or any failure of the probe query.
		boolean result = false;

		if (theConnection != null)
		{
			try
			{
				// The "select 1" result is discarded; reaching the next line without an exception
				// is what marks the connection valid.
				try (Statement stmt = theConnection.createStatement())
				{
					// Execute a query
					stmt.executeQuery("select 1");
				}

				result = true;
			}
			catch (Exception ex)
			{
				Util_Logger.warning(logger,ex, "Error on SQL connection: "+ex.getMessage());
			}
		}

		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see au.com.dorrodor.Common.Database.DbHandler#ifNull(java.lang.String,
	 * java.lang.String)
	 */
	@Override
	public String ifNull(final String theField, final String theDefaultValue)
	{
		// Both arguments are SQL text; COALESCE returns the first that is not NULL.
		return "COALESCE(" + theField + "," + theDefaultValue + ")";
	}

	/**
	 * Used for BPCHAR parameters: with theValue 5 it gives "RPAD(?,5)::char(5)". RPAD pads the
	 * bound text with spaces to the column length and truncates longer values, and the cast gives
	 * the result the column's fixed char type.
	 */
	private String rightPad(final String theField, final int theValue)
	{
		return "RPAD("+theField+","+theValue+")::char("+theValue+")";
	}

	@Override
	public String getSqlRowLimited(String theSelectColumns, String theOrderColumns, int theMaxRows)
	{
		// theSelectColumns must carry the FROM and WHERE parts, as only SELECT is prepended: ("a
		// FROM t", "a", 10) gives "SELECT a FROM t ORDER BY a LIMIT 10".
		return "SELECT " +theSelectColumns+" ORDER BY "+ theOrderColumns+" LIMIT "+theMaxRows;
	}

	@Override
	public String getBitOperator(final String pvClause, final String pvOperand)
	{
		// Bitwise AND of two integer expressions; the caller compares the parenthesised result.
		return "(" + pvClause + " & " +pvOperand+ ")";
	}

	@Override
	public String getSqlDateRoundUp(final String theField, final int theMinutes)
			throws Exception
	{
		// Rounds up to the next multiple of theMinutes since midnight. With 15 minutes and
		// 10:07:00, seconds since midnight 36420 minus 1 is 36419, divided by 900 gives 40.47,
		// floor 40 plus 1 is 41, so 41 × 15 min = 10:15. At exactly 10:15:00 the minus one gives
		// floor(36899/900)+1 = 41, leaving the time unchanged; midnight stays at midnight.
		return "date_trunc('day'," + theField + ")"
				+ " + cast((" + theMinutes + " || ' min') as interval)*"
				+ "(floor((EXTRACT(EPOCH FROM "
				+ "(" + theField + " - date_trunc('day'," + theField + ")"
				+ "))-1)/(" + theMinutes + "*60))+1)";
	}

	@Override
	public String getSqlDateDiffInSecs(final String theFieldStart, final String theFieldEnd)
	{
		// EPOCH of an interval gives seconds with fractions, negative when the end is before the
		// start.
		return "EXTRACT(EPOCH FROM ("+theFieldEnd+" - "+theFieldStart+"))";
	}

	/*
	 * (non-Javadoc)
	 * @see au.com.dorrodor.Common.Database.DbHandler#getSqlDateAdd(java.lang.String,
	 * java.lang.String, int)
	 */
	@Override
	public String getSqlDateAdd(final String theColumn, final String theValue, final int theField) throws Exception
	{
		// The sign becomes the SQL operator, and every minus is stripped from the amount. Example:
		// "-3" with Calendar.DATE gives "col - (3) * INTERVAL '1 DAY'" (a column name works as the
		// amount too). Only a leading minus, after
		// trimming, switches the operator.
		String strOp = "+";

		// Determine the operation as an operator of + or -
		if (theValue.trim().startsWith("-"))
		{
			strOp = "-";
		}

		// Remove any minus signs from the value that we are adding
		String valueToAdd = Util.replaceAll(theValue, "-", "");

		// Work out what the 'INTERVAL' string portion will be
		switch (theField)
		{
			// Calendar.DAY_OF_MONTH has the same value as Calendar.DATE, so it lands here too.
			case Calendar.DATE:
				return theColumn+" "+strOp+" ("+valueToAdd+") * INTERVAL '1 DAY'";

			case Calendar.HOUR_OF_DAY:
				return theColumn+" "+strOp+" ("+valueToAdd+") * INTERVAL '1 HOUR'";

			case Calendar.MINUTE:
				return theColumn+" "+strOp+" ("+valueToAdd+") * INTERVAL '1 MINUTE'";

			case Calendar.SECOND:
				return theColumn+" "+strOp+" ("+valueToAdd+") * INTERVAL '1 SECOND'";

			// Any other field, including Calendar.HOUR and Calendar.MONTH, is rejected.
			default:
				throw new Exception("Unsupported operation getSqlDateAdd for Calendar field ID "+theField);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see au.com.dorrodor.Common.Database.DbHandler#getInformationSchemaPredicate(java.lang.String,
	 * java.lang.String)
	 */
	@Override
	protected String getInformationSchemaPredicate(final String thePrefix, final String theSchema)
	{
		// Only the schema is lower-cased; null is passed through unchanged for the base class to
		// handle.
		return super.getInformationSchemaPredicate(thePrefix, (theSchema == null)? theSchema: theSchema.toLowerCase());
	}

	/*
	 * (non-Javadoc)
	 * @see au.com.dorrodor.Common.Database.DbHandler#checkTableExists(java.sql.Connection,
	 * java.lang.String, java.lang.String)
	 */
	@Override
	public boolean checkTableExists(final Connection theConnection, final String theSchema, final String theTable)
			throws ApplicationException
	{
		// The table name is lower-cased as well and must not be null.
		return super.checkTableExists(theConnection, (theSchema == null)? theSchema: theSchema.toLowerCase(), theTable.toLowerCase());
	}

	/*
	 * (non-Javadoc)
	 * @see au.com.dorrodor.Common.Database.DbHandler#checkColumnExists(java.sql.Connection,
	 * java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public boolean checkColumnExists(final Connection theConnection, final String theSchema, final String theTable,
			final String theColumn) throws ApplicationException
	{
		// Table and column names must not be null; only the schema may be.
		return super.checkColumnExists(theConnection, (theSchema == null)? theSchema: theSchema.toLowerCase(),
				theTable.toLowerCase(), theColumn.toLowerCase());
	}

	/*
	 * (non-Javadoc)
	 * @see au.com.dorrodor.Common.Database.DbHandler#getURL()
	 */
	@Override
	public String getURL()
	{
		String lobjURL = super.getURL();

		if (Util.isBlank(getDefaultSchema()))
		{
			return lobjURL;
		}

		// An existing query string means the parameter is joined with & instead of ?.
		if (lobjURL.indexOf("?") < 0)
		{
			return lobjURL + "?currentSchema="+getDefaultSchema();
		}
		else
		{
			return lobjURL + "&currentSchema="+getDefaultSchema();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see au.com.dorrodor.Common.Database.DbHandler#getSetSchemaSQL(java.lang.String)
	 */
	@Override
	public String getSetSchemaSQL(final String theSchema)
	{
		// Stays null for a blank schema, so callers must skip running the statement in that case.
		String result = null;

		if (!Util.isBlank(theSchema))
		{
			result = "SET SEARCH_PATH = " + theSchema;
		}

		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see au.com.dorrodor.Common.Database.DbHandler#isPrimaryKeyViolation
	 */
	@Override
	public boolean isPrimaryKeyViolation(final java.sql.SQLException theException)
	{
		// 23505 is PostgreSQL's unique_violation state, so a breach of any unique constraint, not
		// only a primary key, returns true; a null SQLState would throw here.
		if ((theException.getSQLState().equalsIgnoreCase(getPrimaryKeySQLErrorCode("23505"))))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see au.com.dorrodor.Common.Database.DbHandler#getURLRegexDefault
	 */
	@Override
	protected String getURLRegexDefault()
	{
		// URL Format of jdbc:postgresql://server:port/dbname
		return "jdbc:(?<dbType>\\w+):\\/\\/(?<host>[a-zA-Z0-9.-]+):(?<port>\\d+)\\/(?<dbName>[a-zA-Z0-9_]+)()?(.+)?";
	}
}
