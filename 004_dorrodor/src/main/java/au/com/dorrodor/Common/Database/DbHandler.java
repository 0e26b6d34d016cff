/*
 * Base class per database that opens JDBC connections and supplies dialect-specific SQL fragments,
 * with subclasses filling the abstract hooks. getConnection builds driver properties from the
 * config and adds credentials. Its preConnect and afterConnect hooks let a subclass adjust the
 * connection, and then any configured init SQL runs. The INFORMATION_SCHEMA checks share
 * getDbName, getSchemaName and getInformationSchemaPredicate, which read a schema string as either
 * "schema" or "catalog.schema". getDatabaseConnParams splits the configured JDBC URL into host,
 * port, database and type using a named-group regex, and setDefaultSchema writes into the config
 * object held by reference.
 */
package au.com.dorrodor.Common.Database;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DbHandler implements Serializable
{
	private static final long serialVersionUID = 20250323131825L;	
	private static Logger logger =  LoggerFactory.getLogger(DbHandler.class); 

	private DatabaseConfig itsConfig;
	private String itsAppName;
	private String itsAppVersion;

	/**
	 * Stores the config as given; it may be null, which getProperties and the four-argument
	 * getConnection tolerate, but the format, schema and URL getters dereference it.
	 */
	@SuppressFBWarnings (value="EI_EXPOSE_REP2", justification="Method is consumed by trusted code")
	public DbHandler(DatabaseConfig theConfig, String theAppName, String theAppVersion) throws ApplicationException
	{
		itsAppName = theAppName;
		itsAppVersion = theAppVersion;

		itsConfig = theConfig;
	}

	public final String getAppName()
	{
		return itsAppName;
	}

	public final String getAppVersion()
	{
		return itsAppVersion;
	}

	/**
	 * Applied to every new connection in getConnection, so by default work stays uncommitted until
	 * the caller commits.
	 */
	protected boolean getAutoCommitDefault()
	{
		return false;
	}

	/**
	 * Hook run after credentials are added and before the driver connects, so a subclass can add
	 * or change connection properties.
	 */
	public void preConnect(Properties props)
	{
	}

	public abstract void afterConnect(Connection conn) throws SQLException;

	/**
	 * Check whether the given connection is still usable.
	 * Called by the connection pool when validating connections.
	 */
	public abstract boolean isValid(Connection conn);

	/**
	 * Requires a config; connects to getURL, which a subclass may override, with the configured
	 * user, password and driver class.
	 */
	public final Connection getConnection() throws Exception
	{
		return getConnection(getURL(), itsConfig.getUser(), itsConfig.getPassword(), itsConfig.Driver);
	}

	public final Connection getConnection(String URL, String dbLogin, String dbPassword, String dbDriver) throws Exception
	{
		Connection result = null;

		Properties props = getProperties();
		// If either login or password is blank, neither is sent, leaving authentication to the
		// driver or database.
		if (Util.isBlank(dbLogin) || Util.isBlank(dbPassword))
		{
			Util_Logger.debug(logger, "Using external identified user for DB connection");
		}
		else
		{
			props.put("user", dbLogin);
			props.put("password", dbPassword);
		}	

		preConnect(props);

		Class.forName(dbDriver);
		result = DriverManager.getConnection(URL, props);
		result.setAutoCommit(getAutoCommitDefault());

		// Dialect setup hook, run after auto-commit is set and before the init SQL.
		afterConnect(result);

		if ((itsConfig != null) && (!Util.isBlank(itsConfig.DbConnInitSQL)))
		{
			// Example: DbConnInitSQL of "SET A;SET B" is split on ';' and run as two statements on
			// one Statement, which is closed even if one fails.
			String[] ss = Util.getColumns(itsConfig.DbConnInitSQL, ';');
			Statement stmt = null;

			try
			{
				stmt = result.createStatement();

				for (String s:ss)
				  stmt.execute(s);
			}
			finally
			{
				if (stmt != null)
					stmt.close();
			}
		}

		return result;
	}
	
	public abstract Map<String, DbHandlerField> getColumnList(Connection dbc, String theSchema, String theTable) throws ApplicationException;

	public abstract List<String> getPkList(Connection dbc, String theSchema, String theTable) throws ApplicationException;

	public abstract long getSequence(Connection dbc, String theSequence, String theLoadNo) throws ApplicationException;

	public abstract String getCurrentDateTime();

	public abstract String getNoTable();

	public abstract String getCurrentUser();

	public abstract String getCurrentSchema();

	public abstract List<DbSpaceStats> getSpaceUsage() throws ApplicationException;

	public abstract String getSqlDate(Date theDate);

	public abstract String getSqlDate(String theDate);

	public abstract String ifNull(String theValue, String theDefault);

	public abstract DbPreparedStatementParam getSqlPreparedStatementFormat(DbHandlerField itsField);
	
	public abstract String getSqlRowLimited(String theSql, String theLimit, int numOfRows);
	
	public abstract String getBitOperator(String theValue, String theBitmask);

	public abstract String getSqlDateRoundUp(String theItem, int theUnit) throws Exception;

	public abstract String getSqlDateDiffInSecs(String theItem1, String theItem2) throws Exception;

	public abstract String getSqlDateAdd(String theItem, String theIntervalType, int theInterval) throws Exception;

	public abstract String getDateFieldFormat(DbHandlerField theField);
	
	public abstract String concatStr(String theValue, String theDelimiter);

	public abstract boolean isPrimaryKeyViolation(SQLException se);


	/**
	 * Most config-backed getters below assume a config is present; hasConfig lets callers check
	 * first.
	 */
	public final boolean hasConfig()
	{
		return (itsConfig != null);
	}

	public final String getDbDateFormat()
	{
		return itsConfig.DbDateFormat;
	}

	public final String getDbTimestampFormat()
	{
		return itsConfig.DbTimestampFormat;
	}

	public final String getJavaDateFormat()
	{
		return itsConfig.JavaDateFormat;
	}

	public final String getJavaTimestampFormat()
	{
		return itsConfig.JavaTimestampFormat;
	}

	public final String getPrimaryKeySQLErrorCode(String defaultValue)
	{
		// Without a config the caller's default is returned; otherwise Util.isBlank picks between
		// the configured code and that default.
		if (itsConfig != null)
			return Util.isBlank(itsConfig.PrimaryKeySQLErrorCode, defaultValue);
		else
			return defaultValue;
	}

	/**
	 * Returns true when InsertMode is null or equals "safe" ignoring case, for example "SAFE"; any
	 * other value returns false.
	 */
	public final boolean safeInsertMode()
	{
		if (itsConfig.InsertMode == null)
		{
			return true;
		}
		if (itsConfig.InsertMode.equalsIgnoreCase("safe"))
		{
			return true;
		}
		return false;
	}
	
	public final String getDefaultSchema()
	{
		return itsConfig.DefaultSchema;
	}
	
	/**
	 * Writes into the shared config object, so every holder of that config sees the new default
	 * schema.
	 */
	public final void setDefaultSchema(String theDefaultSchema)
	{
		itsConfig.DefaultSchema = theDefaultSchema;
	}

	/**
	 * Base returns null, so getDefaultSchemaSQL yields null unless a subclass supplies set-schema
	 * SQL.
	 */
	public String getSetSchemaSQL(String theSchema)
	{
		return null;
	}
	
	public final String getDefaultSchemaSQL()
	{
		return getSetSchemaSQL(getDefaultSchema());
	}
	
	
	/**
	 * Overridable source of the URL used by getConnection and getDatabaseConnParams.
	 */
	public String getURL()
	{
		return itsConfig.URL;
	}
	
	/**
	 * True when the subclass's getDateFieldFormat gives a non-blank format for the field.
	 */
	public boolean isDateField(DbHandlerField field)
	{
		return !(Util.isBlank(getDateFieldFormat(field)));
	}
	
	/**
	 * Example: DbProps of "a=1,b=2" yields properties a=1 and b=2; each entry is split on '=' and
	 * its first two parts are used, so every entry needs a value part.
	 */
	public final Properties getProperties() throws ApplicationException
	{
		Properties result = new Properties();

		if ((itsConfig != null) && (!Util.isBlank(itsConfig.DbProps)))
		{
			String[] ss = Util.getColumns(itsConfig.DbProps, ',');

			if (ss != null)
			{
				for (int i=0; i < ss.length; i++)
				{
				  Util_Logger.debug(logger, "Adding DB property "+ ss[i]);

				  String[] ss1 = Util.getColumns(ss[i], '=');
				  result.put(ss1[0], ss1[1]);
				}
			}
		}

		return result;
	}

	public boolean getPreferExistsStatement()
	{
		return true;
	}

	/**
	 * Base maps every type name to VARCHAR, so values bind as strings unless a subclass maps them.
	 */
	public int maptoFieldTypeId(String theFieldType)
	{
		return Types.VARCHAR;
	}

	/**
	 * Base passes data through unchanged; subclasses may check or reshape it per column.
	 */
	public String validateData(String theSchema, String theTable, DbHandlerField field, String theData) throws ApplicationException
	{
		return theData;
	}

	/**
	 * Blank data binds SQL NULL of the given type; parse or bind errors are passed to
	 * Util_Logger.error, which logs them and throws an ApplicationException.
	 */
	public void setSqlPreparedStatementFormat(PreparedStatement ps, int i, String theData, int theFieldTypeId) throws ApplicationException
	{
		try
		{
			if (!Util.isBlank(theData))
			{ 
				// Example: "12" with Types.INTEGER binds setInt(12); NUMERIC, DECIMAL and REAL go
				// through double and FLOAT through float, so digits beyond those types' precision
				// are rounded.
				switch(theFieldTypeId) {
					case Types.TINYINT:
						ps.setInt(i, Integer.parseInt(theData));
						break;
					case Types.CHAR:
						ps.setString(i, theData);
						break;
					case Types.NUMERIC:
						ps.setDouble(i, Double.parseDouble(theData));
						break;
					case Types.DECIMAL:
						ps.setDouble(i, Double.parseDouble(theData));
						break;
					case Types.INTEGER:
						ps.setInt(i, Integer.parseInt(theData));
						break;
					case Types.SMALLINT:
						ps.setInt(i, Integer.parseInt(theData));
						break;
					case Types.FLOAT:
						ps.setFloat(i, Float.parseFloat(theData));
						break;
					case Types.REAL:
						ps.setDouble(i, Double.parseDouble(theData));
						break;
					case Types.VARCHAR:
						ps.setString(i, theData);
						break;
					case Types.TIMESTAMP:
						// Parsed with the configured Java timestamp format, so this case requires
						// a config.
						ps.setTimestamp(i,new Timestamp(Util.strToDate(theData,getJavaTimestampFormat()).getTime()));
						break;
					// Unlisted types, such as BIGINT or DATE, are bound as strings and left to the
					// driver to convert.
					default:
						  ps.setString(i, theData);
				}
			} else {
				ps.setNull(i, theFieldTypeId);
			}	
		} catch (Exception e) {
			Util_Logger.error(logger, e, "Error setting prepared statement parameter "+i+" to "+theData+": "+e.getMessage());
		}	

	}

	/**
	 * Example: schema "dbo" and table "T" give "dbo.T"; a blank schema gives just "T".
	 */
	public String getTableReference(String theSchema, String theTable)
	{
		if (Util.isBlank(theSchema))
			return theTable;

		return theSchema + "." + theTable;
	}

	/**
	 * Catalog prefix for INFORMATION_SCHEMA queries: "db.dbo" gives "db.", while "dbo" or a blank
	 * schema gives an empty string.
	 */
	protected String getDbName(String theSchema)
	{
		String result = "";

		if (!(Util.isBlank(theSchema)))
		{
			String[] ss = Util.getColumns(theSchema, '.');

			if ((ss.length > 1) && (!(Util.isBlank(ss[0]))))
				result += ss[0] +".";
		}

		return result;
	}

	/**
	 * Schema part of a one- or two-part name: "db.dbo" gives "dbo", "dbo" gives "dbo", and blank
	 * gives an empty string.
	 */
	protected String getSchemaName(String theSchema)
	{
		String result = "";

		if (!(Util.isBlank(theSchema)))
		{
			String[] ss = Util.getColumns(theSchema, '.');

			int i = 0;
			if ((ss.length > 1))
				i = 1;

			if ((!(Util.isBlank(ss[i]))))
				result = ss[i];
		}

		return result;
	}

	/**
	 * Builds extra WHERE conditions that start with " AND ", so it is appended after an existing
	 * predicate. Example: alias "t" and schema "db.dbo" give " AND t.TABLE_CATALOG = 'db' AND
	 * t.TABLE_SCHEMA = 'dbo'".
	 */
	protected String getInformationSchemaPredicate(String theAlias, String theSchema)
	{
		String result = "";

		if (!(Util.isBlank(theSchema)))
		{
			String[] ss = Util.getColumns(theSchema, '.');

			if (ss.length == 1)
				result += " AND "+((theAlias == null) ? "" : theAlias + ".")+"TABLE_SCHEMA = '"+ss[0]+"'";
			else
			{
				if (!(Util.isBlank(ss[0])))
					result += " AND "+((theAlias == null) ? "" : theAlias + ".")+"TABLE_CATALOG = '"+ss[0]+"'";
				if (!(Util.isBlank(ss[1])))
					result += " AND "+((theAlias == null) ? "" : theAlias + ".")+"TABLE_SCHEMA = '"+ss[1]+"'";
			}

		}
		else
		{
			// With no schema given, getCurrentSchema is inserted unquoted, so the subclass must
			// return a SQL expression rather than a bare name.
			if (!Util.isBlank(getCurrentSchema()))
				result += " AND " + ((theAlias == null) ? "" : theAlias + ".")+"TABLE_SCHEMA = "+getCurrentSchema();
		}

		return result;

	}
	
	/**
	 * Counts matching INFORMATION_SCHEMA rows in the catalog from getDbName; the result is false
	 * when the count is zero or no row returns, while SQL errors go to Util_Logger.error.
	 */
	public boolean checkSchemaExists(Connection dbc, String theSchema) throws ApplicationException
	{
		boolean result = false;
	
		String q = "SELECT count(1) FROM "+getDbName(theSchema)+"INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = ?";
	
		try (PreparedStatement ps = dbc.prepareStatement(q))
		{
			ps.setString(1, getSchemaName(theSchema));
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
				{
					result = (rs.getInt(1) > 0);
				}
			}
		} catch (SQLException e) {	
			Util_Logger.error(logger, e, "Detected error in checkSchemaExists: "+e.getMessage());
		}
		
		return result;
	}


	public boolean checkTableExists(Connection dbc, String theSchema, String theTable) throws ApplicationException
	{
		boolean result = false;

		// The table name is bound as a parameter, but the schema filter from
		// getInformationSchemaPredicate is inlined as text.
		String q = "SELECT count(1) FROM "+getDbName(theSchema)+"INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = ?"
				+getInformationSchemaPredicate(null, theSchema);

		try (PreparedStatement ps = dbc.prepareStatement(q))
		{
			ps.setString(1, theTable);
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
				{
					result = (rs.getInt(1) > 0);
				}
			}
		} catch (SQLException e) {	
			Util_Logger.error(logger, e, "Detected error in checkTableExists: "+e.getMessage());
		}

		return result;
	}

	public boolean checkColumnExists(Connection dbc, String theSchema, String theTable, String theColumn) throws ApplicationException
	{
		boolean result = false;

		// Same pattern as checkTableExists, with the column name as a second bound parameter.
		String q = "SELECT count(1) FROM "+getDbName(theSchema)+"INFORMATION_SCHEMA.COLUMNS"
				+" WHERE TABLE_NAME = ? AND COLUMN_NAME = ?"
				+getInformationSchemaPredicate(null, theSchema);

		try (PreparedStatement ps = dbc.prepareStatement(q))
		{
			ps.setString(1, theTable);
			ps.setString(2, theColumn);
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
				{
					result = (rs.getInt(1) > 0);
				}
			}
		} catch (SQLException e) {	
			Util_Logger.error(logger, e, "Detected error in checkColumnExists: "+e.getMessage());
		}

		return result;
	}

	/**
	 * Example: clause "WHERE", column "TS" and configured tablespaces A and B give " WHERE TS in
	 * ('A','B')"; no config or an empty list gives an empty string.
	 */
	protected String getTablespaceToReportSQL(String theClause, String theColName)
	{
		if (itsConfig == null)
			return "";

		if (itsConfig.DbTablespacesToReport == null)
			return "";

		if (itsConfig.DbTablespacesToReport.length == 0)
			return "";

		StringBuilder sb = new StringBuilder();
		sb.append(" ").append(theClause).append(" ").append(theColName).append(" in (");
		String c = "";
		for (String s:itsConfig.DbTablespacesToReport)
		{
					 sb.append(c).append("'").append(s).append("'");
					 c = ",";
		}
				
		sb.append(")");

		return sb.toString();
	}

	/**
	 * Base returns null for the script delimiter and the code-block markers below; subclasses that
	 * support scripts supply their own.
	 */
	public String getScriptDelimiter()
	{
		return null;
	}

	public String getCodeBlockDeclare()
	{
		return null;
	}

	public String getCodeBlockBegin()
	{
		return null;
	}

	public String getCodeBlockEnd()
	{
		return null;
	}

	protected abstract String getURLRegexDefault();

	public DatabaseConnParams getDatabaseConnParams()
	{
		DatabaseConnParams result = new DatabaseConnParams();

		// A configured URLRegex overrides the subclass default; the match is case-insensitive and
		// must cover the whole URL.
		String regex = itsConfig.URLRegex;

		if (Util.isBlank(regex))
			regex = getURLRegexDefault();

		Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);

		// Collect the names of the named groups in the regex.
		List<String> groupList = new ArrayList<String>();
		// Finds each "(?<name>" in the pattern text and records the name, giving the list of named
		// groups to read after matching.
		Pattern grpPattern = Pattern.compile("\\(\\?<(.+?)>.*?\\)");
		   
    Matcher grpMatcher = grpPattern.matcher(p.pattern());
    while (grpMatcher.find())
    {
        for (int i = 1; i <= grpMatcher.groupCount(); i++)
        {
            groupList.add(grpMatcher.group(i));
        }
    }

		// Now fill out the various fields.
		Matcher matcher = p.matcher(getURL());

		// Find the data.
		boolean matchFound = matcher.matches();

		if (matchFound)
		{
			// Only groups named host, port, dbName or dbType, in any case, fill fields; other
			// groups are ignored and URL is never set.
			for (String grp:groupList)
			{
				if (grp.equalsIgnoreCase("host"))
				{
					result.Host = matcher.group(grp);
				}
				else if (grp.equalsIgnoreCase("port"))
				{
					result.Port = matcher.group(grp);
				}
				else if (grp.equalsIgnoreCase("dbName"))
				{
					result.DbName = matcher.group(grp);
				}
				else if (grp.equalsIgnoreCase("dbType"))
				{
					result.DbType = matcher.group(grp);
				}
			}
		}
		else
		{
			// On no match only a warning is logged, and the returned object has all fields null.
			Util_Logger.warning(logger, "Database URL ["+getURL()+"] does not match jdbc URL regex ["+regex+"]");
		}

		return result;
	}
	
	
}
