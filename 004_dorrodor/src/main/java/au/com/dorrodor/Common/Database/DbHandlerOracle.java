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
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Database handler class for connecting to Oracle databases
 */
public class DbHandlerOracle extends DbHandler
{
	private static final long serialVersionUID = 20250323130052L;
	private static Logger logger = LoggerFactory.getLogger(DbHandlerOracle.class);

	/**
	 * Default constructor
	 * @param theConfig				database configuration settings
	 * @param theAppName			application name
	 * @param theAppVersion			application version
	 * @throws ApplicationException if unable to construct database handler
	 */
	public DbHandlerOracle(DatabaseConfig theConfig, String theAppName, String theAppVersion) throws ApplicationException
	{
		super(theConfig,theAppName,theAppVersion);
	}

	/**
	 * Performs pre-connect actions
	 * @param info the database connection info
	 */
	@Override
	public void preConnect(Properties info)
	{
		// This property is what the Oracle driver reports as the session program, so the
		// application name and version show up against this connection in session views.
		info.put("v$session.program",getAppName()+" "+getAppVersion());
	}

	/**
	* Executes DB statements after database connection open.
	* @param conn				database connection object
	* @throws SQLException  	when there is a problem running the specified query
	*/
	@SuppressFBWarnings(
		value = "SQL_NONCONSTANT_STRING_PASSED_TO_EXECUTE", 
		justification = "SQL statement uses only variables from application properties configuration file and is therefore not vulnerable to SQL injection"
	)
	@Override
	public void afterConnect(Connection conn) throws SQLException
	{
		try (Statement statement = conn.createStatement())
		{
			// A session format is only set when one is configured. Otherwise the database default
			// stays in force, and to_date and to_timestamp calls built from these formats would
			// use it.
			if (!Util.isBlank(getDbDateFormat()))
				statement.execute("ALTER SESSION SET NLS_DATE_FORMAT='"+getDbDateFormat()+"'");
	
			if (!Util.isBlank(getDbTimestampFormat()))
				statement.execute("ALTER SESSION SET NLS_TIMESTAMP_FORMAT='"+getDbTimestampFormat()+"'");
		}
	}

	/**
	 * Returns true if a given schema exists
	 * @param conn            		database connection object
	 * @param theSchema				the schema to check for
	 * @return true if the schema exists
	 * @throws ApplicationException When there is a problem running the specified query
	 */
	@Override
	public boolean checkSchemaExists(Connection conn, String theSchema) throws ApplicationException
	{
		boolean found = false;
		// ALL_USERS stores usernames in upper case, so the parameter is upper-cased to match an
		// unquoted schema name. A query error is logged and reported as not found rather than
		// thrown.
		try (PreparedStatement statement = conn.prepareStatement("SELECT count(1) FROM ALL_USERS WHERE USERNAME = ?"))
		{
			statement.setString(1, theSchema.toUpperCase());
			try (ResultSet resultSet = statement.executeQuery())
			{
				while (resultSet.next())
				{
					found = resultSet.getInt(1)>0;
				}
			}
		}
		catch (SQLException e)
		{
			Util_Logger.error(logger, e, "Detected error in checkSchemaExists: "+e.getMessage());
		}
		return found;
	}

	/**
	 * Returns true if a given table exists
	 * @param conn            		database connection object
	 * @param theSchema				the schema the table is part of
	 * @param theTable				the table name
	 * @return true if the table exists
	 * @throws ApplicationException When there is a problem running the specified query
	 */
	@Override
	public boolean checkTableExists(Connection conn, String theSchema, String theTable) throws ApplicationException
	{
		boolean found = false;
		String query="select count(1) from ";

		// With no schema given, the search is limited to tables owned by the connected user. With
		// a schema, all visible tables are searched and filtered by owner. Parameter positions
		// depend on this same condition below.
		if (Util.isBlank(theSchema)) 
			query+="user_tables";
		else
			query+="all_tables";

		query+=" where table_name = ?";
		if (!Util.isBlank(theSchema)) 
		{
			query+=" and owner = ?";
		}

		try (PreparedStatement statement = conn.prepareStatement(query))
		{
			statement.setString(1, theTable.toUpperCase());
			if (!Util.isBlank(theSchema))
				statement.setString(2, theSchema.toUpperCase());

			try (ResultSet resultSet = statement.executeQuery())
			{
				while (resultSet.next())
				{
					found = resultSet.getInt(1)>0;
				}
			}
		}
		catch (SQLException e)
		{
			Util_Logger.error(logger, e, "Detected error in checkTableExists: "+e.getMessage());
		}
		return found;
	}

	/**
	 * Returns true if a given column exists on a table
	 * @param conn            		database connection object
	 * @param theSchema				the schema the table is part of
	 * @param theTable				the table name
	 * @param theColumn				the column name
	 * @return true if the column exists
	 * @throws ApplicationException When there is a problem running the specified query
	 */
	@Override
	public boolean checkColumnExists(Connection conn, String theSchema, String theTable, String theColumn) throws ApplicationException
	{
		boolean found = false;
		String query="select count(1) from ";

		if (Util.isBlank(theSchema)) 
			query+="user_tab_columns";
		else
			query+="all_tab_columns";

		query+=" where table_name = ?";
		query+=" and column_name = ?";

		// The owner parameter is bound at position 3 only when this clause is added, so both
		// checks must stay in step.
		if (!Util.isBlank(theSchema))
		{
			query+=" and owner = ?";
		}

		try (PreparedStatement statement = conn.prepareStatement(query))
		{
			statement.setString(1, theTable.toUpperCase());
			statement.setString(2, theColumn.toUpperCase());
			if (!Util.isBlank(theSchema))
				statement.setString(3, theSchema.toUpperCase());

			try (ResultSet resultSet = statement.executeQuery())
			{
				while(resultSet.next())
				{
					found = resultSet.getInt(1)>0;
				}
			}
		}
		catch (SQLException e)
		{
			Util_Logger.error(logger, e, "Detected error in checkColumnExists: "+e.getMessage());
		}
		return found;
	}

	/**
	 * Returns true where the existence of rows should be checked using an EXISTS statement
	 * @return true where the existence of rows should be checked using an EXISTS statement
	 */
	@Override
	public boolean getPreferExistsStatement()
	{
		return true;
	}

	/**
	 * Returns the list of columns on a given table
	 * @param conn            		database connection object
	 * @param theSchema				the schema the table is part of
	 * @param theTable				the table name
	 * @return the list of columns on a given table
	 * @throws ApplicationException When there is a problem running the specified query
	 */
	@Override
	public Map<String, DbHandlerField> getColumnList(Connection conn, String theSchema, String theTable) throws ApplicationException
	{	Map<String, DbHandlerField> map = new LinkedHashMap<>();
		// Numeric columns report precision where it is set. Other types fall back to their byte
		// length.
		String query="select column_name,data_type,nvl(data_precision,data_length) as data_length,data_scale from ";

		if (Util.isBlank(theSchema)) 
			query+="user_tab_columns";
		else
			query+="all_tab_columns";
		query+=" where table_name = ?";
		if (!Util.isBlank(theSchema)) 
			query+=" and owner = ?";

		try (PreparedStatement statement = conn.prepareStatement(query+" order by column_id"))
		{
			statement.setString(1, theTable.toUpperCase());
			if (!Util.isBlank(theSchema))
				statement.setString(2, theSchema.toUpperCase());

			try (ResultSet resultSet = statement.executeQuery())
			{
				while(resultSet.next())
				{				
		           	// The current map size gives each field its zero-based position in column_id
		           	// order. The map key is upper-cased, so lookups by name must upper-case as
		           	// well.
		           	DbHandlerField field = new DbHandlerField(resultSet.getString(1),resultSet.getString(2),maptoFieldTypeId(resultSet.getString(2)),resultSet.getInt(3),resultSet.getInt(4),map.size());
					map.put(field.getFieldName().toUpperCase(), field);
				}
			}
		}
		catch (SQLException e)
		{
			Util_Logger.error(logger, e, "Detected error in getColumnList: "+e.getMessage());
		} 
		return map;
	}

	/**
	 * Returns the list of primary key fields on a given table
	 * @param conn            		database connection object
	 * @param theSchema				the schema the table is part of
	 * @param theTable				the table name
	 * @return the list of primary key fields on a given table
	 * @throws ApplicationException When there is a problem running the specified query
	 */
	@Override
	public List<String> getPkList(Connection conn, String theSchema, String theTable) throws ApplicationException
	{	List<String> list = new ArrayList<>();
		String query="select cc.column_name from ";

		if (Util.isBlank(theSchema)) 
			query+="user_cons_columns cc, user_constraints c ";
		else
			query+="all_cons_columns cc, all_constraints c ";
		query+=" where c.table_name = ?";
		if (!Util.isBlank(theSchema)) 
			query+=" and c.owner = ?";
		// Joining on owner as well as constraint name stops same-named constraints in other
		// schemas from mixing columns in. Key columns come back in their declared key order.
		query+=" and c.owner = cc.owner and c.constraint_name = cc.constraint_name ";
		query+=" and c.constraint_type = 'P' order by cc.position";

		try (PreparedStatement statement = conn.prepareStatement(query))
		{
			statement.setString(1, theTable.toUpperCase());
			if (!Util.isBlank(theSchema))
				statement.setString(2, theSchema.toUpperCase());

			try (ResultSet resultSet = statement.executeQuery())
			{
				while(resultSet.next())
				{				
					list.add(resultSet.getString(1));
				}
			}
		}
		catch (SQLException e)
		{
			Util_Logger.error(logger, e, "Detected error in getPkList: "+e.getMessage());
		}
		return list;
	}

	/**
	 * Returns the next value used by a given sequence
	 * @param conn            		database connection object
	 * @param theSchema				the schema the sequence is part of
	 * @param theSequenceName		the sequence name
	 * @return the next value used by a given sequence
	 * @throws ApplicationException When there is a problem running the specified query
	 */
	@Override
	public long getSequence(Connection conn, String theSchema, String theSequenceName) throws ApplicationException
	{
		long sequence = -1L;
		// Each call consumes a sequence value even if the caller discards it. A failure is logged
		// and returns -1.
		try (Statement statement = conn.createStatement(); ResultSet resultSet = statement.executeQuery("select "+getTableReference(theSchema, theSequenceName)+".nextval from dual"))
		{
			while(resultSet.next())
			{				
				sequence = resultSet.getLong(1);
			}
		}
		catch (SQLException e)
		{
			Util_Logger.error(logger, e, "Detected error in getSequence: "+e.getMessage());
		}
		return sequence;
	}

	/**
	 * Returns the syntax required to display current date/time in a SQL query.
	 * @return				the syntax required to display current date/time
	 */
	@Override
	public String getCurrentDateTime()
	{
		return "sysdate";
	}

	/**
	 * Returns the syntax required to display current user in a SQL query.
	 * @return		the syntax required to display current username
	 */
	@Override
	public String getCurrentUser()
	{
		return "USER";
	}

	/**
	 * Returns the syntax required to display current schema in a SQL query.
	 * @return		the syntax required to display current schema name
	 */
	@Override
	public String getCurrentSchema()
	{
		return "USER";
	}

	/**
	 * Returns the syntax required to return one row when no table is required.
	 * @return			the syntax required to return one row when no table is required
	 */
	@Override
	public String getNoTable()
	{
		return "from dual";
	}

	/**
	 * Returns the database storage usage.
	 * @return			the database storage usage
	 * @throws ApplicationException If there is an error extracting the database storage usage
	 */
	@Override
	public List<DbSpaceStats> getSpaceUsage() throws ApplicationException
	{
		List<DbSpaceStats> list = new ArrayList<>();

		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		try
		{
			connection = DbManager.getDbConnection();
 			statement = connection.createStatement();
 			// This reads DBA views, so the connecting user needs access to them. Failures are
 			// logged and give a partial or empty list. Reserved space uses the larger of maxbytes
 			// and bytes, so files without autoextend count their current size.
 			resultSet = statement.executeQuery("select\n"+
				"     used.tablespace_name,\n"+
				"     used.bytes as used_bytes,\n"+
				"     reserv.maxbytes as max_bytes\n"+
				"from\n"+
	  		    "    (select tablespace_name, count(1) datafiles, sum(greatest(maxbytes,bytes)) maxbytes, sum(bytes) bytes from dba_data_files group by tablespace_name) reserv,\n"+
				"    (select tablespace_name, sum(bytes) bytes from dba_segments group by tablespace_name) used\n"+
				" where used.tablespace_name = reserv.tablespace_name"+ getTablespaceToReportSQL("and","used.tablespace_name") +" order by 1");

 			while (resultSet.next())
 			{
 				DbSpaceStats stats = new DbSpaceStats(resultSet.getString("tablespace_name"));
 				stats.setUsedBytes(resultSet.getLong("used_bytes"));
 				stats.setTotalBytes(resultSet.getLong("max_bytes"));
 				list.add(stats);
 			}
		}
		catch (Exception e)
		{
			Util_Logger.error(logger, e, "Error extracting database space statistics: "+e.getMessage());
		}
		finally
		{
			 // Runs on every path, so the pooled connection is returned even after a failure.
			 DbManager.freeDbConnection(connection,statement,resultSet);
		}
		return list;
	}

	/**
	 * Return the syntax to extract the given date into a date field.
	 * @param theDate				SQL datetime value to be extracted
	 * @return SQL expression date text
	 */
	@Override
	public String getSqlDate(Date theDate)
	{
		return getSqlDate(Util.dateToStr(theDate,getJavaDateFormat()));
	}

	/**
	 * Return the syntax to extract the given date into a date field.
	 * @param theDate				SQL datetime value to be extracted
	 * @return SQL expression date text
	 */
	@Override
	public String getSqlDate(String theDate)
	{
		return "to_date('"+theDate+"','"+getDbDateFormat()+"')";
	}

	/**
	 * Returns the syntax required to concatenate two strings
	 * @param theField1	 The first string
	 * @param theField2	 The second string
	 * @return			 The syntax required to concatenate two strings
	 */
	@Override
	public String concatStr(String theField1, String theField2)
	{
		return "CONCAT("+theField1+","+theField2+")";
	}

	/**
	 * Returns the date format required to the database field type
	 * @param theField  	 Field reference to lookup format for
	 * @return				 The database format corresponding to the field type
	 */
	@Override
	public String getDateFieldFormat(DbHandlerField theField)
	{
		// TIMESTAMP types carry suffixes such as WITH TIME ZONE, so a prefix match is used. Other
		// types have no date format, and callers receive null.
		if (theField.getFieldType().equalsIgnoreCase("DATE")) 					  	  return getJavaDateFormat();
		else if (theField.getFieldType().startsWith("TIMESTAMP"))   			  	  return getJavaTimestampFormat();
		else																	  return null;
	}

	/**
	 * Returns the SQL syntax required for the given prepared statement format for a given db field.
	 * @param theField  	 The field being updated
	 * @return			     The SQL prepared statement syntax
	 */
	@Override
	public DbPreparedStatementParam getSqlPreparedStatementFormat(DbHandlerField theField)
	{
		if (theField == null)									              return new DbPreparedStatementParam("?",Types.VARCHAR); 
		else if (theField.getFieldType().equalsIgnoreCase("NUMBER"))		  return new DbPreparedStatementParam("to_number(?)",Types.VARCHAR); 
		else if (theField.getFieldType().equalsIgnoreCase("DATE"))			  return new DbPreparedStatementParam("to_date(?,'"+getDbDateFormat()+"')",Types.VARCHAR); 
		else if (theField.getFieldType().startsWith("TIMESTAMP"))  			  return new DbPreparedStatementParam("to_timestamp(?,'"+getDbTimestampFormat()+"')",Types.VARCHAR); 
		else if (theField.getFieldType().equalsIgnoreCase("CHAR")) 			  return new DbPreparedStatementParam(rightPad("?",theField.getDataLength()),Types.VARCHAR); 
		else															      return new DbPreparedStatementParam("?",Types.VARCHAR);
	}

	/**
	 * Tests that the connection provided is still valid
	 * @param conn			 The connection to be tested
	 * @return true if DB connection is still valid
	 */
	@SuppressFBWarnings(
		value = "RV_RETURN_VALUE_IGNORED", 
		justification = "Return value not required for database connectivity check"
	)
	@Override
	public boolean isValid(Connection conn)
	{
		boolean valid = false;
		// A null connection counts as invalid without touching the database. Any error while
		// querying also reports invalid.
		if (conn == null)											  	  					  return false;

		try
		{
			try (Statement statement = conn.createStatement())
			{
				// Execute a statement that will return a row to confirm that database connectivity is available
				statement.executeQuery("select 1 from dual");
			}
			valid = true;
		}
		catch (Exception e)
		{
			Util_Logger.warning(logger, e, "Error on SQL connection: "+e.getMessage());
		}
		return valid;
	}

	/**
	 * Returns the database expression to return a null value as the given value.
	 * @param theField  		field being checked for null
	 * @param theDefaultValue	ifnull value to return
	 * @return					the database expression to return a null value as the given value
	 */
	@Override
	public String ifNull(String theField, String theDefaultValue)
	{
		return "NVL("+theField+","+theDefaultValue+")";
	}

	/**
	 * Right pads the given field to fill the allocated number of characters.
	 * @param theField  	 String to pad
	 * @param theValue		 Number of characters to pad out to
	 * @return			 	 The SQL syntax that will pad the string
	 */
	private String rightPad(String theField, int theValue)
	{
		return "RPAD("+theField+","+theValue+")";
	}

	/**
	 * Returns the database expression to return a limited number of rows.
	 * @param theSelectColumns		columns to return
	 * @param theOrderColumns	    columns to order the rows with
	 * @param theMaxRows      		The maximum number of rows to limit to
	 * @return						the database expression to return a limited number of rows
	 */
	@Override
	public String getSqlRowLimited(String theSelectColumns, String theOrderColumns, int theMaxRows)
	{
		// The ordering must happen inside the subquery, because rownum is assigned before ORDER BY
		// at the same level. theSelectColumns must carry its own FROM clause.
		return "SELECT * from (SELECT "+theSelectColumns+" ORDER BY "+theOrderColumns+" ) where rownum <= "+theMaxRows;
	}

	/**
	 * Return the syntax to perform a bitwise operator
	 * @param parameter1			The first parameter
	 * @param parameter2			The second parameter
	 * @return SQL expression text
	 */
	@Override
	public String getBitOperator(String parameter1, String parameter2)
	{
		return "bitand("+parameter1+","+parameter2+")";
	}

	/**
	 * Return the syntax to round up to the given number of minutes
	 * @param theField				SQL datetime field to be rounded up
	 * @param theMinutes			number of minutes to round up to
	 * @return SQL expression date text
	 */
	@Override
	public String getSqlDateRoundUp(String theField, int theMinutes)
	{
		// Converts the interval width into a count of slots per day, so theMinutes should divide
		// 1440 evenly or the slots drift; for example, 15 minutes gives 96 slots per day. A zero
		// value throws ArithmeticException here, before any SQL is built.
		int intervalsPerDay = (24*60)/theMinutes;
		// Casting to DATE drops fractional seconds, so TIMESTAMP columns round on whole seconds
		// and the date arithmetic below returns a DATE.
		String castField = "cast("+theField+" as DATE)";
		// Takes the fraction of the day elapsed, scales it to slots, rounds up and scales back,
		// then adds the day start. For example, 10:07 is 0.42153 of a day, times 96 is 40.47, CEIL
		// gives 41, and 41/96 of a day is 10:15. A value already on a boundary stays unchanged.
		return "CEIL(("+castField+" - trunc("+castField+")) * "+intervalsPerDay+" )/"+intervalsPerDay+" + trunc("+castField+")";
	}

	/**
	 * Return the syntax to calculate the the number of seconds between two timestamp fields
	 * @param startField			start datetime field
	 * @param endField				end datetime field
	 * @return SQL expression date text
	 */
	@Override
	public String getSqlDateDiffInSecs(String startField, String endField)
	{
		// Subtracting two timestamps yields a day-to-second interval, so each component is
		// extracted and weighted. For example, 1 day 2 hours 3 minutes 4.5 seconds gives
		// 86400+7200+180+4.5 = 93784.5. The result is negative when endField is earlier than
		// startField.
		return "((extract(day from (to_timestamp("+endField+")-to_timestamp("+startField+"))))*24*60*60"+
				"+(extract(hour from (to_timestamp("+endField+")-to_timestamp("+startField+"))))*60*60"+
				"+(extract(minute from (to_timestamp("+endField+")-to_timestamp("+startField+"))))*60"+
				"+extract(second from (to_timestamp("+endField+")-to_timestamp("+startField+"))))";
	}

	/**
	 * Return the syntax to add a time period to a date/time/timestamp field.
	 * @param theColumn				database table column name
	 * @param theValue				SQL value to be calculated
	 * @param theField				identifier for date component. Uses the val Calendar.DAY_OF_MONTH ,Calendar.HOUR_OF_DAY,etc
	 * @return SQL expression date text
	 * @throws Exception If the Calendar ID is not supported or there is an error
	 */
	@Override
	public String getSqlDateAdd(String theColumn, String theValue, int theField) throws Exception
	{
		switch (theField)
		{
			// Oracle DATE arithmetic counts in days, so each unit is expressed as a fraction of a
			// day. theValue is wrapped in parentheses so an expression passed in divides as a
			// whole.
			case Calendar.DAY_OF_MONTH:			return "("+theColumn+" + ("+theValue+"))";
			// An hour is 1/24 of a day, so a value of 6 adds a quarter of a day.
			case Calendar.HOUR_OF_DAY:     		return "("+theColumn+" + ("+theValue+"/24))";
			// There are 1440 minutes in a day.
			case Calendar.MINUTE:		    	return "("+theColumn+" + ("+theValue+"/1440))";
			// There are 86400 seconds in a day.
			case Calendar.SECOND:      			return "("+theColumn+" + ("+theValue+"/86400))";
			default: throw new Exception("Unsupported operation getSqlDateAdd for Calendar field ID "+theField);
		}
	}

	/**
	 * Returns the statement delimiter to terminate a SQL statement.
	 * @return the statement delimiter to terminate a SQL statement
	 */
	@Override
	public String getScriptDelimiter()
	{
		// A slash on its own line terminates PL/SQL blocks in scripts, where a semicolon would end
		// the statement early.
		return "/";
	}

	/**
	 * Returns the database code block keyword used to start a block and declare variables.
	 * @return the database code block keyword used to start a block and declare variables
	 */
	@Override
	public String getCodeBlockDeclare()
	{
		return "declare";
	}

	/**
	 * Returns the database code block keyword used to signify code to be executed within a code block.
	 * @return the database code block keyword used to signify code to be executed within a code block
	 */
	@Override
	public String getCodeBlockBegin()
	{
		return "begin";
	}

	/**
	 * Returns the statement delimiter used to signify the end of a code block.
	 * @return the statement delimiter used to signify the end ofa code block
	 */
	@Override
	public String getCodeBlockEnd()
	{
		return "end;";
	}

	/**
	 * Generates the SQL statement used to set the current schema
	 * @param theSchema 	 The schema to change to
	 * @return			 	 The SQL syntax used to set the current schema
	 */
	@Override
	public String getSetSchemaSQL(String theSchema)
	{
		String sql = null;
		// Returns null when no schema is given, so callers must skip execution in that case.
		if (!Util.isBlank(theSchema))
			sql = "ALTER SESSION SET CURRENT_SCHEMA="+theSchema;
		return sql;
	}

	/**
	 * Returns true where SQLException is due to a Primary Key constraint violation
	 * @param  e SQL Exception being tested
	 * @return true where exception is due to Primary Key constraint violation
	 */
	@Override
	public boolean isPrimaryKeyViolation(SQLException e)
	{
		// The configured code defaults to 1, the Oracle unique-constraint error number. A
		// non-numeric setting throws NumberFormatException.
		return e.getErrorCode() == Integer.parseInt(getPrimaryKeySQLErrorCode("1"));
	}

	
	/**
	 * Returns the database specific regex pattern used to parse the URL
	 * Can be overridden by subclasses with database specific regex patterns
	 * @return the database specific regex pattern used to parse the URL
	 */
	@Override
	protected String getURLRegexDefault()
	{
		// Oracle JDBC URL format can sometimes uses a forward slash instead of the usual colon separator:
		//   jdbc:oracle:thin:@localhost:1521:DBNAME	
		//   jdbc:oracle:thin:@localhost:1521/DBNAME
		// prepare the regex default to handle either format
		if (getURL().indexOf('/') > 0)
			return "jdbc:(?<dbType>\\w+):(\\w+):@(?<host>[a-zA-Z0-9.-]+):(?<port>\\d+)\\/(?<dbName>[.\\w]+)";
		else
			return "jdbc:(?<dbType>\\w+):(\\w+):@(?<host>[a-zA-Z0-9.-]+):(?<port>\\d+):(?<dbName>[.\\w]+)";
	}
}
