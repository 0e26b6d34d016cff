/*
 * Builds data model upgrade scripts from a package configuration of changes, where each change
 * holds artefacts made of scripts, table definitions and prerequisite checks, and can then run
 * those scripts against the database. validateTarget tests credentials, schemas and package
 * prerequisites before any generation starts. identifyParameters, identifyInstallPackOptions and
 * the two identifyIf methods scan the configuration to work out what the user must supply or
 * choose. processChanges walks every change and artefact, evaluates checks through performCheck,
 * and appends SQL to script files handed out by a ScriptManager, including audit-table rows and
 * loader configuration deltas; applyChanges later runs those files. A list of table names taken
 * from CREATE TABLE statements is carried from change to change, so that later checks treat tables
 * created earlier in the package as already present even though nothing has been applied yet.
 */
package au.com.dorrodor.Pdr.Database.Engine;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbHandlerField;
import au.com.dorrodor.Common.Database.DbScriptRunner;
import au.com.dorrodor.Common.Java.ObjectUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Database.Config.Artefact;
import au.com.dorrodor.Pdr.Database.Config.Change;
import au.com.dorrodor.Pdr.Database.Config.Check;
import au.com.dorrodor.Pdr.Database.Config.CheckAction;
import au.com.dorrodor.Pdr.Database.Config.CheckType;
import au.com.dorrodor.Pdr.Database.Config.DBSQL;
import au.com.dorrodor.Pdr.Database.Config.DatabaseSchemaConfig;
import au.com.dorrodor.Pdr.Database.Config.InstallPack;
import au.com.dorrodor.Pdr.Database.Config.LoaderConfig;
import au.com.dorrodor.Pdr.Database.Config.LoaderConfigReportAuditSummary;
import au.com.dorrodor.Pdr.Database.Config.LoaderConfigReportRecordMapping;
import au.com.dorrodor.Pdr.Database.Config.LoaderConfigReportRecords;
import au.com.dorrodor.Pdr.Database.Config.LoaderConfigReportTypeConfig;
import au.com.dorrodor.Pdr.Database.Config.Parameter;
import au.com.dorrodor.Pdr.Database.Config.Script;
import au.com.dorrodor.Pdr.Database.Config.Table;
import au.com.dorrodor.Pdr.Database.Config.Variable;
import au.com.dorrodor.Pdr.Database.Providers.DbProviderInt;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EngineProcessing extends EngineBase
{
	/**
	 * Captures the table name after CREATE TABLE, allowing an optional leading double quote, and
	 * matches case-insensitively; for example "create table \"Foo_1\" (" yields Foo_1. The group
	 * holds only word characters, so for a qualified name such as S.T it stops at the dot and
	 * yields S.
	 */
	private final Pattern REGEX_CREATE_TABLE = Pattern.compile("CREATE\\s+TABLE\\s+\\\"?(?<table>\\w+)", Pattern.CASE_INSENSITIVE);

	/**
	 * Shared by the anonymous script runner in runScript, which reaches it as
	 * EngineProcessing.logger.
	 */
	private static Logger logger = LoggerFactory.getLogger(EngineProcessing.class);

	/**
	 * Evaluates one prerequisite check and returns whether it passed. The branch is chosen by the
	 * first populated field in the order DBSQL, Mapping, Column, Table, and each branch turns
	 * "found" into a pass for EXISTS and "not found" into a pass for DOES_NOT_EXIST. When the
	 * schema can't be reached, the SQL and mapping checks pass outright, while column and table
	 * checks pass only if theNewTables agrees with the check type. A failed ERROR check is
	 * recorded on theScriptManager when one is given; validateTarget passes null and does its own
	 * tallying.
	 */
	@SuppressFBWarnings(value = "NP_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD", justification = "Is populated via XML serialisation")
	private boolean performCheck(DbProviderInt theDbProvider, Map<String, String> theExecutionParams, List<String> theNewTables, Check theCheck, boolean theSystemDB, String theSchemaManagementTables, String theSchemaDataModelTables, ScriptManager theScriptManager) throws Exception
	{
		// Stays false when no criterion field is set, so such a check is reported as FAILED.
		boolean pass = false;

		// theSystemDB selects which set of credentials is used for every query in this check.
		DbHandler handler = theDbProvider.getHandler(theSystemDB);

		if (theCheck.DBSQL != null)
		{
			// checkSchemaExists opens and closes a separate connection only to test reachability;
			// any failure there counts as a missing schema.
			if (checkSchemaExists(theDbProvider, theSystemDB))
			{
				try (Connection conn = handler.getConnection())
				{
					// Each relevant statement runs and overwrites pass, so the last relevant DBSQL
					// entry decides the result; if no entry is relevant to this provider, pass
					// stays false.
					for (DBSQL sql : theCheck.DBSQL)
					{
						if (sql.isRelevant(theDbProvider))
						{
							Util_Logger.info(logger, "Performing " + theCheck.Type + " check with SQL statement");

							// The provider substitutes the execution parameters into the SQL text
							// before it runs.
							String sqlParam = theDbProvider.processSQLParameters(sql.SQL, theExecutionParams, sql.SQL);

							Util_Logger.debug(logger, "Executing SQL: " + sqlParam);
							try (Statement s = conn.createStatement();
							     ResultSet ret = s.executeQuery(sqlParam))
							{
								// Only whether at least one row comes back matters; a query that
								// returns a row passes under EXISTS, and the same query fails
								// under DOES_NOT_EXIST.
								if (ret.next())
								{
									pass = (theCheck.Type == CheckType.EXISTS);
								}
								else
								{
									pass = (theCheck.Type == CheckType.DOES_NOT_EXIST);
								}
							}
						}
					}
				}
			}
			else
			{
				// schema does not exist, the check cannot be performed and is treated as passed
				Util_Logger.debug(logger, "Skipping SQL check as schema does not exist");
				pass = true;
			}
		}
		else if (!Util.isBlank(theCheck.Mapping))
		{
			if (checkSchemaExists(theDbProvider, theSystemDB))
			{
				try (Connection conn = handler.getConnection())
				{				
					Util_Logger.info(logger, "Performing " + theCheck.Type + " check for pdrLoader mapping");

					// Mapping checks look in PDR_REPORT_RECORDS under the management schema, not
					// under the data model schema used by the column and table checks.
					String fqTable = handler.getTableReference(theSchemaManagementTables, "PDR_REPORT_RECORDS");				
					boolean tabExists = handler.checkTableExists(conn, theSchemaManagementTables, "PDR_REPORT_RECORDS");
					if (tabExists)
					{
						// Mapping is upper-cased before the comparison, so a match depends on
						// DESTINATION_TABLE holding upper-case names.
						String sql = "Select 1 from " + fqTable + " where DESTINATION_TABLE = '" + theCheck.Mapping.toUpperCase() + "'";
						Util_Logger.debug(logger, "Executing SQL: " + sql);
						try (Statement s = conn.createStatement();
						     ResultSet ret = s.executeQuery(sql))
						{
							if (ret.next())
							{
								pass = (theCheck.Type == CheckType.EXISTS);
							}
							else
							{
								pass = (theCheck.Type == CheckType.DOES_NOT_EXIST);
							}
						}
					}
					else
					{
						// management table missing, warn the user to apply the mapping
						if (theScriptManager != null)
						{
							theScriptManager.addWarning("Please apply " + theCheck.Description);
						}

						// A missing management table counts as a pass, so the artefact still goes
						// ahead and the user is left a warning instead.
						Util_Logger.warning(logger, "Skipping mapping check as table [" + fqTable + "] does not exist");
						pass = true;
					}
				}
			}
			else
			{
				// schema does not exist, the check cannot be performed and is treated as passed
				Util_Logger.debug(logger, "Skipping mapping check as schema does not exist");
				pass = true;
			}
		}
		else if (!Util.isBlank(theCheck.Column))
		{
			Util_Logger.info(logger, "Performing " + theCheck.Type + " check for " + theCheck.Table + "." + theCheck.Column + (theCheck.Length != null ? " length " + theCheck.Length : ""));

			if (checkSchemaExists(theDbProvider, theSystemDB))
			{				
				try (Connection conn = handler.getConnection())
				{
					boolean found = false;
					
					// The column is looked up with containsKey using theCheck.Column exactly as
					// written, so a match depends on how getColumnList keys its map.
					Map<String, DbHandlerField> columns = handler.getColumnList(conn, theSchemaDataModelTables, theCheck.Table);
					
					if (columns.containsKey(theCheck.Column))
					{
						if (theCheck.Length != null)
						{				
							// With Length set, the column counts as found only if its data length
							// is exactly equal; for example, Length 20 against a column of length
							// 30 is not found.
							found = (theCheck.Length.intValue() == columns.get(theCheck.Column).getDataLength());						
						}
						else
						{
							found = true;
						}
					}
	
					// if table has been detected as new...then...
					if (found || theNewTables.contains(theCheck.Table))
					{
						// A table that this package run creates counts as present even when the
						// database doesn't show it yet, because generated scripts are only applied
						// later by applyChanges.
						pass = (theCheck.Type == CheckType.EXISTS);
					}
					else
					{
						pass = (theCheck.Type == CheckType.DOES_NOT_EXIST);
					}
				}
			}
			else
			{
				// schema missing, the column only exists if its table is created by this package
				pass = (theNewTables.contains(theCheck.Table) == (theCheck.Type == CheckType.EXISTS));
			}
		}
		else if (!Util.isBlank(theCheck.Table))
		{
			Util_Logger.info(logger, "Performing " + theCheck.Type + " check for " + theCheck.Table + (theCheck.PrimaryKey != null ? " PK definition" : ""));
			
			if (checkSchemaExists(theDbProvider, theSystemDB))
			{			
				try (Connection conn = handler.getConnection())
				{						
					boolean found = false;
					
					if (handler.checkTableExists(conn, theSchemaDataModelTables, theCheck.Table))
					{
						// if there is a non blank value in theCheck.PrimaryKey then...
						if (!Util.isBlank(theCheck.PrimaryKey))
						{			
							// PrimaryKey is a comma-separated list compared position by position,
							// with each part trimmed and case ignored. "ID, NAME" matches a key
							// reported as ID,NAME but not one reported as NAME,ID, and a different
							// number of columns never matches.
							List<String> pkList = handler.getPkList(conn, theSchemaDataModelTables, theCheck.Table);
							List<String> checkList = Util.getList(theCheck.PrimaryKey, ',');
							
							// if list of primary key columns is not null then...
							if (pkList != null)
							{								
								// if primary key list is not null, and matches primary key requirements then...
								if (checkList != null && pkList.size() == checkList.size())
								{
									// assume true
									found = true;
									
									// check it out
									for (int idx=0; idx < pkList.size(); idx++)
									{
										String pk = pkList.get(idx).trim();
										String pkCheck = checkList.get(idx).trim();
										
										// Once one position differs, found stays false for the
										// rest of the loop.
										found = (found && pk.equalsIgnoreCase(pkCheck));
									}
								}
							}
							else
							{
								// A table that reports no primary key list matches only when the
								// parsed check list is null or empty.
								if (checkList == null)
								{
									found = true;
								}
								else if(checkList.size() == 0)
								{
									found = true;
								}
							}
						}
						else
						{
							// check just table exists
							found = true;
						}
					}
					
					// Same rule as for columns: a table created earlier in this run counts as
					// present whatever the database shows.
					if (found || theNewTables.contains(theCheck.Table))
					{
						pass = (theCheck.Type == CheckType.EXISTS);
					}
					else
					{
						pass = (theCheck.Type == CheckType.DOES_NOT_EXIST);
					}
				}
			}
			else
			{
				// schema missing, the table only exists if it is created by this package
				pass = (theNewTables.contains(theCheck.Table) == (theCheck.Type == CheckType.EXISTS));
			}
		}

		Util_Logger.info(logger, "Status of check [" + theCheck.Description + "] is " + (pass ? "PASS" : "FAILED"));
		
		// Only failures with the ERROR action are recorded, under the key Description plus Type;
		// failures with any other action are logged and nothing more.
		if (!pass && theScriptManager != null && theCheck.Action == CheckAction.ERROR)
		{
			theScriptManager.addFailedCheck(theCheck.Description + " " + theCheck.Type);
		}
		
		return pass;
	}

	/**
	 * Runs a script through a DbScriptRunner set up from the handler's dialect: an optional
	 * full-line delimiter, its code-block markers, the PK-violation flag and the debug flag.
	 * Returns true only when runScript finishes; any exception is logged and turned into a false
	 * result instead of being thrown.
	 */
	private boolean runScript(DbProviderInt theDbProvider, Connection theConnection, Reader theScriptReader, DbHandler theDbHandler, Boolean theAutocommit, boolean theIgnorePKViolations, boolean theDebug) throws Exception
	{
		boolean success = false;

		try
		{
			// The anonymous subclass sends each executed command to this class's logger, and logs
			// the provider's description of each response unless that description is blank.
			DbScriptRunner runner = new DbScriptRunner(theConnection, false, true)
			{
				@Override
				public void executeCommandLog(String theCommand)
				{
					Util_Logger.info(EngineProcessing.logger, theCommand);
				}
				
				@Override
				public void executeResponseLog(String theCommand, int theNoRows)
				{
					String response = theDbProvider.getDatabaseResponse(theCommand, theNoRows);
					
					if (!Util.isBlank(response))
					{
						Util_Logger.info(EngineProcessing.logger, response);
					}
				}				
			};

			// Only a non-blank delimiter from the handler replaces the runner's default.
			String overrideDelimiter = theDbHandler.getScriptDelimiter();
			if (!Util.isBlank(overrideDelimiter))
			{
				runner.setFullLineDelimiter(overrideDelimiter);
			}

			runner.setCodeBlock(theDbHandler.getCodeBlockDeclare(), theDbHandler.getCodeBlockBegin(), theDbHandler.getCodeBlockEnd());
			
			runner.setIgnorePKViolations(theIgnorePKViolations);
			runner.setDebug(theDebug);

			// A null theAutocommit leaves the runner's own auto-commit setting in place.
			if (theAutocommit != null)
			{
				runner.setAutoCommit(theAutocommit);
			}

			runner.runScript(theScriptReader);

			success = true;
		}
		catch (Exception e)
		{
			Util_Logger.error(logger, "Error executing script: " + e.getMessage(), e);
		}

		return success;
	}

	/**
	 * Reads the script from a file path or from the text itself, according to theIsFile, and runs
	 * it with auto-commit off, PK violations ignored and debug on. It returns true once the reader
	 * has been processed, because errors inside the script are logged by the reader overload
	 * rather than thrown.
	 */
	private boolean runScript(DbProviderInt theDbProvider, Connection theConnection, DbHandler theDbHandler, String theScript, boolean theIsFile) throws Exception
	{
		if (theIsFile)
		{
			try (FileReader fr = new FileReader(theScript))
			{
				runScript(theDbProvider, theConnection, fr, theDbHandler, false, true, true);
			}
		}
		else
		{
			try (StringReader sr = new StringReader(theScript))
			{
				runScript(theDbProvider, theConnection, sr, theDbHandler, false, true, true);
			}
		}

		return true;
	}

	/**
	 * Adds each CREATE TABLE name found in theSQL to theNewTables, upper-cased and listed once;
	 * for example, two statements creating Foo and FOO add a single FOO.
	 */
	private void analyseSQLForNewTables(String theSQL, List<String> theNewTables)
	{
		// detect new tables in sql
		Matcher matchAlert = REGEX_CREATE_TABLE.matcher(theSQL);
		while (matchAlert.find())
		{
			String tableName = matchAlert.group("table").toUpperCase().trim();
			
			if (!theNewTables.contains(tableName))
			{
				theNewTables.add(tableName);
			}
		}
	}

	/**
	 * For each script relevant to the provider, builds a parameter map from theExecutionParams,
	 * derives values by SQL for any variables the user didn't supply, has the provider process the
	 * script into theResult, and scans the returned text for new tables. Then, for each table in
	 * the artefact's schema, it writes the provider-generated DDL under a comment header and scans
	 * that DDL too. processChanges passes a null connection when the schema can't be reached.
	 */
	@SuppressFBWarnings(value = "VA_FORMAT_STRING_USES_NEWLINE", justification = "Encoding new line is not a material issue")
	private void applyArtefact(Connection theConnection, DbHandler theDbHandler, DbProviderInt theDbProvider, String thePackageBaseFolder, Artefact theArtefact, Map<String, String> theExecutionParams, PrintWriter theResult, List<String> theNewTables) throws Exception
	{
		if (theArtefact.Scripts != null)
		{
			for (Script script : theArtefact.Scripts)
			{
				if (script.isRelevant(theDbProvider))
				{
					List<Variable> extraParams = new ArrayList<Variable>();

					if (script.Variables != null)
					{
						for (Variable variable : script.Variables.values())
						{
							// Variables are matched to execution parameters by their Script name;
							// only missing variables go on to derive a value through DefaultSQL.
							if (!theExecutionParams.containsKey(variable.Script))
							{
								// identify missing variable, extend params
								extraParams.add(variable);
							}
						}
					}

					// A fresh copy is made for each script so that derived values don't reach
					// theExecutionParams or the scripts that follow.
					Map<String, String> fullParams = new HashMap<String, String>();
					fullParams.putAll(theExecutionParams);

					// detect if variables need to have defaults derived
					if (extraParams.size() > 0)
					{
						for (Variable variable : extraParams)
						{
							Util_Logger.debug(logger, "Deriving value of " + variable.Script + " with SQL : " + variable.DefaultSQL);
							try (Statement s = theConnection.createStatement();
							     ResultSet ret = s.executeQuery(variable.DefaultSQL))
							{
								// Each row overwrites the value, so the first column of the last
								// row wins; when the query returns no rows, the variable stays
								// absent from fullParams.
								while (ret.next())
								{
									Util_Logger.debug(logger, "Derived parameter " + variable.Script + " is " + ret.getString(1));
									fullParams.put(variable.Script, ret.getString(1));
								}
							}
						}
					}

					// detect if script has new table, add to list
					analyseSQLForNewTables(theDbProvider.processScript(thePackageBaseFolder, script, fullParams, theResult), theNewTables);
				}
			}
		}

		if (theArtefact.Schema != null)
		{
			for (Table table : theArtefact.Schema.Tables)
			{
				Util_Logger.info(logger, "Preparing schema changes to table " + table.Name + " to database");

				// Generated DDL is scanned below as well, so tables created by schema definitions
				// join theNewTables in the same way as tables created by scripts.
				String sql = theDbProvider.generateSQL(table, theConnection, theDbHandler);

				// A literal \n is used in the format rather than %n, so this header always ends
				// with a line feed.
				theResult.printf("/* Changes for table %s */\n", table.Name);
				theResult.println();
				theResult.println(sql);
				theResult.println();

				// detect new tables in sql
				analyseSQLForNewTables(sql, theNewTables);
			}
		}
	}

	/**
	 * Runs the checks needed before generation: the system credentials; the data model
	 * credentials, unless "Create Schema/apply grants" is selected; the schema for data model
	 * tables; update access to PDR_REPORT_RECORDS in the management schema; and every package
	 * prerequisite. It returns true or throws, and never returns false. It may also fill in a
	 * blank theConfig.SchemaManagementTables, which later mapping checks and loader updates depend
	 * on.
	 */
	public boolean validateTarget(DatabaseSchemaConfig theConfig, DbProviderInt theDbProvider, Map<String, String> theExecutionParams, List<String> theInstallPackOptions) throws Exception
	{
		// validate system database connection
		DbHandler systemDBHandler = theDbProvider.getHandler(true);
		if (systemDBHandler != null)
		{
			// Opening and closing the connection is the whole credential test; the connection is
			// never used.
			try (Connection conn = systemDBHandler.getConnection())
			{
				Util_Logger.info(logger, "Successfully validated database credentials for system");
			}
			catch (Exception e)
			{
				throw new Exception("Invalid database credentials for system: " + e.getMessage());
			}
		}

		boolean preconditionsMetDM = true;
		
		// valid credentials for data model schema
		String dmSchema = null;
		
		// validate data model database connection for default schema
		if (!theInstallPackOptions.contains("Create Schema/apply grants"))
		{
			DbHandler dmDBHandler = theDbProvider.getHandler(false);
			if (dmDBHandler != null)
			{
				// clone the handler
				DbHandler tmpDMHandler = ObjectUtilities.deepClone(dmDBHandler);
				tmpDMHandler.setDefaultSchema(null);
				
				try (Connection conn = tmpDMHandler.getConnection())
				{
					Util_Logger.info(logger, "Successfully validated database credentials for Data Model schema");
					
					// identify current user default schema
					try (Statement s = conn.createStatement();
					     ResultSet ret = s.executeQuery("select " + tmpDMHandler.getCurrentSchema() + " " + tmpDMHandler.getNoTable()))
					{
						while (ret.next())
						{
							dmSchema = ret.getString(1);
						}
					}
				}
				catch (Exception e)
				{
					throw new Exception("Invalid database credentials for Data Model schema: " + e.getMessage());
				}
			}
		}

		// validate data model database connection for data model tables
		boolean handlerPrimaryIsSystem = theDbProvider.getHandlerPrimaryIsSystem();
		// getHandlerPrimaryIsSystem decides whether the data model tables are reached with system
		// credentials, and the same flag is passed to performCheck below.
		DbHandler dmDBHandler = ObjectUtilities.deepClone(theDbProvider.getHandler(handlerPrimaryIsSystem));
		// revert schema
		dmDBHandler.setDefaultSchema(null);
		
		boolean resolvedSchemaManagementTables = false;
		try (Connection conn = dmDBHandler.getConnection())
		{
			// validate schema holding DM tables exists
			String schemaDataModelTables = theConfig.SchemaDataModelTables;
			if (!Util.isBlank(schemaDataModelTables))
			{
				Util_Logger.info(logger, "Checking access to schema [" + schemaDataModelTables + "] for data model tables");
				
				try
				{					
					// Any failure here, including an exception from checkSchemaExists, ends with
					// the same message.
					boolean exists = dmDBHandler.checkSchemaExists(conn, schemaDataModelTables);
					
					if (!exists)
					{
						throw new Exception("Invalid schema for Data Model tables [" + schemaDataModelTables + "] or insufficient permissions");
					}
					
					Util_Logger.info(logger, "Successfully validated schema for Data Model tables [" + schemaDataModelTables + "]");
				}
				catch (Exception e)
				{
					throw new Exception("Invalid schema for Data Model tables [" + schemaDataModelTables + "] or insufficient permissions");
				}
				
				// The management schema is defaulted only when a data model schema is configured
				// and no management schema is set: it becomes dmSchema, or the system user name
				// when dmSchema is blank, for example when the schema option above was selected.
				if (Util.isBlank(theConfig.SchemaManagementTables))
				{
					//default
					if (Util.isBlank(dmSchema))
					{
						// no default schema found, default to the system user
						theConfig.SchemaManagementTables = theDbProvider.getUser(true);
					}
					else
					{
						// using DBA credentials to apply updates, assume admin wants to apply changes to default user schema (aka foundations schema)
						theConfig.SchemaManagementTables = dmSchema;
					}
					
					// schema just resolved, skip the management table access check
					resolvedSchemaManagementTables = true;
					
					Util_Logger.info(logger, "Setting schema for management tables to [" + theConfig.SchemaManagementTables + "]");
				}
			}

			// validate schema holding PDR mgmt tables exists
			String pdrSchema = theConfig.SchemaManagementTables;
			// Skipped when the schema was just defaulted above, because there may be no
			// PDR_REPORT_RECORDS there to test against yet.
			if (!Util.isBlank(pdrSchema) && !resolvedSchemaManagementTables)
			{
				Util_Logger.info(logger, "Checking access to " + pdrSchema + ".PDR_REPORT_RECORDS");
				// extra validation required to validate privs on intended schema owner		
				try (Statement s = conn.createStatement())
				{
					// An update that sets IS_ACTIVE to itself proves update privilege without
					// changing any values, and the rollback straight after it discards the
					// statement.
					s.executeUpdate("update " + pdrSchema + ".PDR_REPORT_RECORDS set IS_ACTIVE = IS_ACTIVE");
					conn.rollback();
					
					Util_Logger.info(logger, "Successfully validated access to " + pdrSchema + ".PDR_REPORT_RECORDS");
				}
				catch (Exception e)
				{
					throw new Exception("Invalid schema for PDR_* management tables [" + pdrSchema + "] or insufficient permissions");
				}
			}

			// check the package prerequisites
			if (theConfig.Package.Prerequisites != null)
			{
				int noCheck = 0;
				
				Util_Logger.info(logger, "Checking preconditions for Package " + theConfig.Package.Description);
				Util_Logger.debug(logger, "Schema for Data Model tables is " + theConfig.SchemaDataModelTables);
				
				for (Check check : theConfig.Package.Prerequisites)
				{
					noCheck++;
					Util_Logger.info(logger, "Prerequisite check " + noCheck + " of " + theConfig.Package.Prerequisites.size());
			
					// An empty new-table list means no table counts as created yet, and a null
					// ScriptManager means nothing is recorded; only checks with the ERROR action
					// affect the outcome below.
					boolean result = performCheck(theDbProvider, theExecutionParams, new ArrayList<String>(), check, handlerPrimaryIsSystem, theConfig.SchemaManagementTables, theConfig.SchemaDataModelTables, null);
					
					if (check.Action == CheckAction.ERROR)
					{
						preconditionsMetDM = preconditionsMetDM && result;
					}
				}
			}
			else
			{
				Util_Logger.info(logger, "Detected no prerequisite checks for Package " + theConfig.Package.Description);
			}
		}

		// A single failed ERROR prerequisite makes the whole package unusable for this database,
		// reported as an exception rather than a false result.
		if (!preconditionsMetDM)
		{
			// failed precondition check
			throw new Exception("Failed prerequisite checks for Package " + theConfig.Package.Description + ", package is not relevant to this database instance");
		}

		return preconditionsMetDM;
	}

	/**
	 * Maps Data_Model, ignoring case, to the audit table name: MMSDM gives MMS_DATA_MODEL_AUDIT,
	 * GASDM gives GAS_DATA_MODEL_AUDIT, and any other value gives null, which turns off the
	 * pre-change and post-change audit rows.
	 */
	private String getAuditTable(DatabaseSchemaConfig theConfig)
	{
		return (theConfig.Package.Data_Model.equalsIgnoreCase("MMSDM") ? "MMS_DATA_MODEL_AUDIT" : (theConfig.Package.Data_Model.equalsIgnoreCase("GASDM") ? "GAS_DATA_MODEL_AUDIT" : null));
	}

	/**
	 * Gives the change-notice column of that audit table, using the same mapping; it is null
	 * whenever getAuditTable is null.
	 */
	private String getChangeNoticeColumn(DatabaseSchemaConfig theConfig)
	{
		return (theConfig.Package.Data_Model.equalsIgnoreCase("MMSDM") ? "NEM_CHANGE_NOTICE" : (theConfig.Package.Data_Model.equalsIgnoreCase("GASDM") ? "GAS_CHANGE_NOTICE" : null));
	}

	/**
	 * Writes an INSERT of a STARTED audit row for the change into theResult when the audit table
	 * exists or is in theNewTables. It returns true only if it wrote that row, and the result
	 * decides whether postChangeOperation updates the row or inserts a new one. Errors are logged
	 * and give false.
	 */
	private boolean preChangeOperation(DatabaseSchemaConfig theConfig, DbProviderInt theDbProvider, Change theChange, List<String> theNewTables, PrintWriter theResult) throws Exception
	{
		boolean updated = false;
		String auditTable = getAuditTable(theConfig);
		String changeNoticeCol = getChangeNoticeColumn(theConfig);

		if (auditTable != null)
		{
			DbHandler dbHandler = theDbProvider.getHandler(false);

			try
			{
				boolean schemaExists = false;

				boolean isNewTable = false;

				// detect if audit table is new
				for (String tableName : theNewTables)
				{
					// The comparison ignores case, though theNewTables already holds upper-case
					// names.
					if (tableName.equalsIgnoreCase(auditTable))
					{
						isNewTable = true;
					}
				}

				// A table that this run will create can't be found in the database yet, so the
				// lookup is skipped and the row is generated anyway.
				if (!isNewTable)
				{
					// check if we can connect before generating the SQL, if not can silently fail and skip
					if (checkSchemaExists(theDbProvider, false))
					{
						try (Connection conn = dbHandler.getConnection())
						{
						   // to catch scenario where user priveleges is missing access to the audit table
							schemaExists = dbHandler.checkTableExists(conn, theConfig.SchemaDataModelTables, auditTable);
						}
					}
				}

				if (!schemaExists && !isNewTable)
				{
					Util_Logger.warning(logger, "Skipping pre-change script generation as " + auditTable + " is missing");
				}
				else
				{
					StringBuilder audit = new StringBuilder();

					// For Data_Model MMSDM the column list becomes
					// (INSTALLATION_DATE,MMSDM_VERSION,INSTALL_TYPE,SCRIPT_VERSION,NEM_CHANGE_NOTICE,PROJECT_TITLE,USERNAME,STATUS),
					// with the version column named after the data model.
					audit.append("INSERT INTO ");
					audit.append(dbHandler.getTableReference(theConfig.SchemaDataModelTables, auditTable));
					audit.append(" (INSTALLATION_DATE,");
					audit.append(theConfig.Package.Data_Model);
					audit.append("_VERSION,INSTALL_TYPE,SCRIPT_VERSION,");
					audit.append(changeNoticeCol);
					audit.append(",PROJECT_TITLE,USERNAME,STATUS) values (");
					// The same InstallationDate is used by the post-change UPDATE to find this row
					// again.
					audit.append(dbHandler.getSqlDate(InstallationDate));
					audit.append(",'");
					audit.append(theChange.Id);
					audit.append("','");
					audit.append(theConfig.Package.Type);
					audit.append("','");
					audit.append(theChange.ScriptVersion);
					audit.append("','");
					audit.append(theChange.ChangeNotice);
					audit.append("','");
					// String.valueOf turns a null description into the text null, and single
					// quotes are doubled to stay inside the literal; for example, it's becomes
					// it''s.
					audit.append(String.valueOf(theChange.Description).replace("'", "''"));
					audit.append("',");
					// getCurrentUser is appended without quotes, so it is taken as an SQL
					// expression rather than a literal value.
					audit.append(dbHandler.getCurrentUser());
					audit.append(",'STARTED');");

					theResult.print("/* Change ");
					theResult.print(theChange.Id);
					theResult.println(" pre-change operation */");
					theResult.println(audit.toString());
					theResult.println();

					updated = true;
				}
			}
			catch (Exception e)
			{
				Util_Logger.error(logger, "Error generating pre-alter SQL: " + e.getMessage(), e);
			}
		}

		return updated;
	}

	/**
	 * Uses the same existence test as preChangeOperation. If a pre-change row was written, it
	 * emits an UPDATE that sets that row to SUCCESS; otherwise it emits an INSERT of a row that is
	 * already SUCCESS. It returns true only if it wrote SQL.
	 */
	private boolean postChangeOperation(DatabaseSchemaConfig theConfig, DbProviderInt theDbProvider, Change theChange, List<String> theNewTables, boolean theAppliedPreChange, PrintWriter theResult) throws Exception
	{
		boolean updated = false;
		String auditTable = getAuditTable(theConfig);
		String changeNoticeCol = getChangeNoticeColumn(theConfig);

		if (auditTable != null)
		{
			DbHandler dbHandler = theDbProvider.getHandler(false);

			try
			{
				boolean schemaExists = false;

				boolean isNewTable = false;
				// detect if table is new
				for (String tableName : theNewTables)
				{
					if (tableName.equalsIgnoreCase(auditTable))
					{
						isNewTable = true;
					}
				}

				if (!isNewTable)
				{
					// check if we can connect before generating the SQL, if not can silently fail and skip
					if (checkSchemaExists(theDbProvider, false))
					{
						try (Connection conn = dbHandler.getConnection())
						{
							// to catch scenario where user priveleges is missing access to the audit table
							schemaExists = dbHandler.checkTableExists(conn, theConfig.SchemaDataModelTables, auditTable);
						}
					}
				}

				if (!schemaExists && !isNewTable)
				{
					Util_Logger.warning(logger, "Skipping post-change script generation as " + auditTable + " is missing");
				}
				else
				{
					StringBuilder audit = new StringBuilder();

					if (theAppliedPreChange)
					{
						// pre-change row exists, mark it as successful
						audit.append("UPDATE ");
						audit.append(dbHandler.getTableReference(theConfig.SchemaDataModelTables, auditTable));
						audit.append(" set STATUS = 'SUCCESS'");
						// The UPDATE finds the row by installation date, version column and
						// install type, so these three values must match what preChangeOperation
						// wrote.
						audit.append(" where INSTALLATION_DATE = ");
						audit.append(dbHandler.getSqlDate(InstallationDate));
						audit.append(" and ");
						audit.append(theConfig.Package.Data_Model);
						audit.append("_VERSION = '");
						audit.append(theChange.Id);
						audit.append("' and INSTALL_TYPE = '");
						audit.append(theConfig.Package.Type);
						audit.append("';");
					}
					else
					{
						// no pre-change row, insert a successful installation
						audit.append("INSERT INTO ");
						audit.append(dbHandler.getTableReference(theConfig.SchemaDataModelTables, auditTable));
						audit.append(" (INSTALLATION_DATE,");
						audit.append(theConfig.Package.Data_Model);
						audit.append("_VERSION");
						audit.append(",INSTALL_TYPE,SCRIPT_VERSION,");
						audit.append(changeNoticeCol);
						audit.append(",PROJECT_TITLE,USERNAME,STATUS) ");
						audit.append(" values (");
						audit.append(dbHandler.getSqlDate(InstallationDate));
						audit.append(",'");
						audit.append(theChange.Id);
						audit.append("','");
						audit.append(theConfig.Package.Type);
						audit.append("','");
						audit.append(theChange.ScriptVersion);
						audit.append("','");
						audit.append(theChange.ChangeNotice);
						audit.append("','");
						// Quotes are doubled exactly as in preChangeOperation, so both paths store
						// the same project title.
						audit.append(String.valueOf(theChange.Description).replace("'", "''"));
						audit.append("',");
						audit.append(dbHandler.getCurrentUser());
						audit.append(",'SUCCESS');");
					}

					theResult.print("/* Change ");
					theResult.print(theChange.Id);
					theResult.println(" post-change operation */");
					theResult.println(audit.toString());
					theResult.println();

					updated = true;
				}
			}
			catch (Exception e)
			{
				Util_Logger.error(logger, "Error generating post-change SQL: " + e.getMessage(), e);
			}
		}

		return updated;
	}

	/**
	 * Writes a banner with the artefact's number (counted from 1 within its change), its type and
	 * its description. %-50s pads each value to 50 characters, so the closing comment marks line
	 * up for shorter values.
	 */
	@SuppressFBWarnings(value = "VA_FORMAT_STRING_USES_NEWLINE", justification = "Encoding new line is not a material issue")
	private void writeArtefactHeader(Artefact theArtefact, int theArtefactCount, PrintWriter theResult)
	{
		theResult.println("/*==============================================================================*/");
		theResult.printf("/* Artefact:                 %-50s */\n", theArtefactCount);
		theResult.printf("/* Artefact Type:            %-50s */\n", theArtefact.Type.toString());
		theResult.printf("/* Artefact Desc:            %-50s */\n", theArtefact.Description);
		theResult.println("/*==============================================================================*/");
		theResult.println();
	}

	/**
	 * Builds the parameter map for one change. Each user parameter is kept under its own name, and
	 * it is also copied under the Script name of every variable whose Param matches the key,
	 * ignoring case. Variables without a Param add their Default. Because defaults are added
	 * inside the loop over user parameters, an empty theParams gets no defaults. For example,
	 * {REGION=X} with a variable whose Param is region and Script is P_REGION gives {P_REGION=X,
	 * REGION=X}.
	 */
	private Map<String, String> processParameters(Map<String, String> theParams, Change theChange)
	{
		Map<String, String> modifiedParams = new HashMap<String, String>();
		
		for (Map.Entry<String, String> entry : theParams.entrySet())
		{
			if (theChange.Variables != null)
			{
				for (Variable variable : theChange.Variables)
				{
					// check for param mapping
					if (variable.Param != null)
					{
						if (variable.Param.equalsIgnoreCase(entry.getKey()))
						{
							Util_Logger.debug(logger, "Aliasing user parameter [" + entry.getKey() + "] to script parameter [" + variable.Script + "]");
							modifiedParams.put(variable.Script, entry.getValue());
						}
					}
					else
					{
						// convert defaults to params and inject into script params
						if (variable.Default != null)
						{
							Util_Logger.debug(logger, "Applying default parameter [" + variable.Script + "] to [" + variable.Default + "]");
							modifiedParams.put(variable.Script, variable.Default);                        
						}
					}
				}
			}
			
			// load up with script params
			modifiedParams.put(entry.getKey(), entry.getValue());
		}
		return modifiedParams;
	}

	/**
	 * Treats any failure to open a connection as a missing schema, so wrong credentials and a null
	 * handler both give false, just as an absent schema does.
	 */
	private boolean checkSchemaExists(DbProviderInt theDbProvider, boolean theIsSystem)
	{
		boolean exist = false;
		
		DbHandler dbHandler = theDbProvider.getHandler(theIsSystem);
		try (Connection conn = dbHandler.getConnection())
		{
			exist = true;
		}
		catch (Exception e)
		{
			// any exceptions indicate schema does not exist
		}
		
		return exist;
	}
	
	private void logDatabaseDetails(DbProviderInt theDbProvider)
	{
		// database status messages
		Util_Logger.info(logger, "Database URL: " + theDbProvider.getURL());
		// The data model user is logged only when a non-system handler is configured.
		if (theDbProvider.getHandler(false) != null)
		{
			Util_Logger.info(logger, "Database User: " + theDbProvider.getUser(false));
		}
	}
	
	/**
	 * Turns blank text into an unquoted NULL and wraps anything else in single quotes; for
	 * example, "ABC" gives 'ABC' and "" gives NULL.
	 */
	private String sqlStr(String theText)
	{	
		return (Util.isBlank(theText) ? "NULL" : "'" + theText + "'");
	}

	/**
	 * Generates the upgrade scripts. For each change, in order, it resolves parameters; decides
	 * each artefact by install option and prerequisites; writes the artefact's header, the
	 * pre-change audit row and the artefact's SQL; and then adds the post-change audit row,
	 * installation instructions and loader configuration delta. Every write reopens the target
	 * file in append mode, so sections accumulate in this order. It returns the ScriptManager's
	 * DatabasePackage, which is null if an exception ends the run before the package is fetched.
	 */
	@SuppressFBWarnings(value = {"NP_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD", "VA_FORMAT_STRING_USES_NEWLINE"})
	public DatabasePackage processChanges(DatabaseSchemaConfig theConfig, DbProviderInt theDbProvider, Map<String, String> theExecutionParams, List<String> theInstallPackOptions) throws ApplicationException
	{
		Util_Logger.info(logger, "Processing Data Model update package: " + theConfig.getSourcePackageFile());
		Util_Logger.info(logger, "Preparing Data Model changes");
		
		DatabasePackage dp = null;
		
		logDatabaseDetails(theDbProvider);
		
		try
		{
			StringBuilder installOpsAppliedMessage = new StringBuilder();
			
			// Joins the options with commas for the log line; for example, options A and B show as
			// [A,B].
			for (String opt : theInstallPackOptions)
			{
				if (installOpsAppliedMessage.length() > 0)
				{
					installOpsAppliedMessage.append(",");
				}
				
				installOpsAppliedMessage.append(opt);
			}
				
			Util_Logger.info(logger, "Applying the following install options [" + installOpsAppliedMessage.toString() + "]");	
			
			// create scripts folder
			String baseFolder = theConfig.getOutputFolder();
			File fScriptFolder = new File(baseFolder);
			// The output folder is created only when it is missing.
			if (!fScriptFolder.exists())
			{
				if (fScriptFolder.mkdirs())
				{
					Util_Logger.info(logger, "Created output folder: " + fScriptFolder.getName());
				}
			}
			
			// ScriptManager is the shared state for the run: it hands out a script file per change
			// and credential type, and gathers the warnings, failed checks and installation
			// instructions that end up in the DatabasePackage.
			ScriptManager scriptManager = new ScriptManager(theConfig, theDbProvider, baseFolder);

			Util_Logger.info(logger, "Preparing updates for " + theConfig.Package.Description);
			if (theConfig.Changes != null)
			{
				// newTables gathers tables across all changes and is what prerequisite checks and
				// pre-change operations see. Each change's own tables are merged into it only
				// after that change's artefacts, so checks within a change don't see tables
				// created by that change's earlier artefacts.
				List<String> newTables = new ArrayList<String>();
				
				// loaderConfig is read from the database once, and each change's delta is then
				// appended to it, so later changes are compared against a configuration that
				// already includes earlier changes.
				LoaderConfig loaderConfig = null;
				
				for (Change change : theConfig.Changes)
				{
					Util_Logger.info(logger, "Checking change " + change.Id + " release " + change.ChangeNotice + " on " + Util.dateToStr(change.ReleaseDate, "dd/MM/yyyy") + " : " + change.Description);
					
					List<String> changeNewTables = new ArrayList<String>();
					
					// appliedPreoperation limits the pre-change audit row to one per change.
					// appliedLoaderOperation records whether any non-administrator artefact was
					// applied, and it gates the post-change row, the installation instructions and
					// the loader mapping.
					boolean appliedPreoperation = false;
					boolean appliedLoaderOperation = false;
					
					// process parameters
					Map<String, String> modifiedParams = processParameters(theExecutionParams, change);

					if (change.Artefacts != null)
					{
						int artefactCount = 0;
						
						for (Artefact artefact : change.Artefacts)
						{
							artefactCount = artefactCount + 1;
							Util_Logger.info(logger, "Checking artefact " + artefactCount + " of " + change.Artefacts.size() + " : " + artefact.Description);
							
							// The Administrator flag picks the handler: system credentials when
							// true, data model credentials when false.
							DbHandler dbHandler = theDbProvider.getHandler(artefact.Administrator);
							
							boolean apply = false;
							boolean preconditionMet = false;
							boolean installPackSelected = false;
							boolean schemaExists = false;
							
							int checkCount = 0;
							
							// check install pack selection
							if (theInstallPackOptions.contains(artefact.UserPack))
							{
								installPackSelected = true;
								
								// log params
								Util_Logger.debug(logger, "Artefact " + artefactCount + " parameters:");
								for (Map.Entry<String, String> entry : modifiedParams.entrySet())
								{
									Util_Logger.debug(logger, "     [" + entry.getKey() + "] = [" + entry.getValue() + "]");
								}
								
								// determine if schema for current executor exists
								schemaExists = checkSchemaExists(theDbProvider, artefact.Administrator);
					
								// if script has prerequisites check if they are met
								if (artefact.Prerequisites != null)
								{
									// The result starts true and is combined with every check
									// result whatever the check's action, so a failed check of any
									// action skips the artefact here. validateTarget, by contrast,
									// counts only ERROR checks.
									preconditionMet = true;
									// When the executing schema can't be reached, the checks are
									// skipped and the artefact is applied, since nothing in the
									// database can be checked yet.
									if (schemaExists)
									{					
										// only process for schema that exists
										for (Check check : artefact.Prerequisites)
										{
											checkCount = checkCount + 1;
											Util_Logger.info(logger, "Artefact " + artefactCount + " : prerequisite check " + checkCount + " of " + artefact.Prerequisites.size());
									
											boolean result = performCheck(theDbProvider, modifiedParams, newTables, check, artefact.Administrator, theConfig.SchemaManagementTables, theConfig.SchemaDataModelTables, scriptManager);
											
											preconditionMet = preconditionMet && result;
										}
									}
									else
									{
										// schema does not exist, skip checks and apply the artefact
										Util_Logger.info(logger, "Artefact " + artefactCount + " schema precondition does not exist, skipping checks and applying artefact");
									}
								}
								else
								{
									// no preconditions to check, so apply script
									preconditionMet = true;
									
									Util_Logger.info(logger, "Detected no prerequisite checks for artefact " + artefactCount);
								}
								
								apply = preconditionMet;
							}

							if (apply)
							{
								if (dbHandler != null)
								{
									// Reached only for selected artefacts whose prerequisites
									// passed and whose credentials are configured.
									Util_Logger.info(logger, "Processing artefact " + artefactCount + " of " + change.Artefacts.size() + " : " + artefact.Description + " with credentials [" + (artefact.Administrator ? "Administrator" : "Schema") + "]");
									Util_Logger.info(logger, "Passed " + checkCount + " prerequisite checks for artefact " + artefactCount);													

									// get current script
									EngineGeneratedSQLScript currentScript = scriptManager.getCurrentScript(change, artefact.Administrator);
									// The file is chosen by change and Administrator flag and
									// opened in append mode, so earlier sections in it are kept.
									try (FileWriter fw = new FileWriter(currentScript.File, true); PrintWriter result = new PrintWriter(fw))
									{									
										writeArtefactHeader(artefact, artefactCount, result);
																			
										// Only the first non-administrator artefact of a change
										// triggers the pre-change row, and that row lands in the
										// same file just before that artefact's SQL.
										if (!appliedPreoperation && !artefact.Administrator)
										{
											// perform pre change operation, it is only available on default data model connection
											appliedPreoperation = preChangeOperation(theConfig, theDbProvider, change, newTables, result);
										}
										
										// schema exists, apply for real
										if (schemaExists)
										{											
											// With a reachable schema, the artefact is generated
											// against a live connection; otherwise a null
											// connection is passed and nothing is read from the
											// database.
											try (Connection conn = dbHandler.getConnection())
											{
												applyArtefact(conn, dbHandler, theDbProvider, theConfig.getConfigFolder(), artefact, modifiedParams, result, changeNewTables);
											}
										}
										else
										{
											// schema does not exist, generate without a connection
											applyArtefact(null, dbHandler, theDbProvider, theConfig.getConfigFolder(), artefact, modifiedParams, result, changeNewTables);
										}
									}
									
									// Only non-administrator artefacts mark the change for
									// post-change auditing and loader mapping.
									appliedLoaderOperation = appliedLoaderOperation || (!artefact.Administrator);
									
									// mark as applied for reporting purposes
									currentScript.HasActiveArtefact = true;
								}
								else
								{
									Util_Logger.error(logger, "Detected missing database credentials for artefact " + artefact.Description);
								}
							}
							else
							{
								if (!installPackSelected)
								{
									Util_Logger.info(logger, "Skipping application for artefact " + artefactCount + ", install option [" + artefact.UserPack + "] not selected");
								}
								else if (!preconditionMet)
								{
									Util_Logger.info(logger, "Failed prerequisite checks for artefact " + artefactCount + ", skipping application");
								}
								
								// Skipped artefacts still get a header and a reason in their
								// script when credentials exist, so the output records what was
								// left out and why.
								if (dbHandler != null)
								{
									// get current script
									EngineGeneratedSQLScript currentScript = scriptManager.getCurrentScript(change, artefact.Administrator);
																			
									try (FileWriter fw = new FileWriter(currentScript.File, true); PrintWriter result = new PrintWriter(fw))
									{
										if (!installPackSelected)
										{
											writeArtefactHeader(artefact, artefactCount, result);
											
											result.printf("/* Artefact %s is not required based on install options */\n", artefactCount);
											result.println();
										}
										else if (!preconditionMet)
										{
											writeArtefactHeader(artefact, artefactCount, result);
											
											result.printf("/* Artefact %s is not required based on prerequisite checks */\n", artefactCount);
											result.println();
										}
									}
								}
							}
						}
						
						// add any new tables detected to the list
						newTables.addAll(changeNewTables);
						
						if (appliedLoaderOperation)
						{
							// get current script
							EngineGeneratedSQLScript currentScript = scriptManager.getCurrentScript(change, false);
							
							try (FileWriter fw = new FileWriter(currentScript.File, true); PrintWriter result = new PrintWriter(fw))
							{							
								// newTables now includes this change's tables, so an audit table
								// created by this change counts as new here but not in
								// preChangeOperation; appliedPreoperation chooses between UPDATE
								// and INSERT.
								postChangeOperation(theConfig, theDbProvider, change, newTables, appliedPreoperation, result);
							}
						}
					}
					
					for (String table : changeNewTables)
					{
						Util_Logger.debug(logger, "Detected new table [" + table + "]");
					}
					if (changeNewTables.size() > 0)
					{
						Util_Logger.info(logger, "Detected " + changeNewTables.size() + " new tables");
					}
								
					if (appliedLoaderOperation && !Util.isBlank(change.Installation_Instructions))
					{
						scriptManager.addInstallationInstructions("Change " + change.Id + " installation instructions:");
					
						// Each line of the trimmed instructions is indented by four spaces;
						// lines() splits on \n, \r or \r\n.
						change.Installation_Instructions.trim().lines().forEach(line -> scriptManager.addInstallationInstructions("    " + line));
					}
					
					// add mapping to loader configuration artefact
					if (appliedLoaderOperation)
					{
						boolean loaderChangeAndMappingDetected = false;
											
						// get current script
						EngineGeneratedSQLScript currentScript = scriptManager.getCurrentScript(change, false);
						
						// determine if schema for current executor exists - defaults to method of determining if schema exists during script generation
						boolean schemaExists = checkSchemaExists(theDbProvider, currentScript.Administrator);					
						if (schemaExists)
						{
							DbHandler dbHandler = theDbProvider.getHandler(currentScript.Administrator);
							
							// need to check if pdr_table exists
							try (Connection conn = dbHandler.getConnection())
							{
								String fqTableConfig = dbHandler.getTableReference(theConfig.SchemaManagementTables, "PDR_REPORT_TYPE_CONFIG");
								String fqTableReportRecords = dbHandler.getTableReference(theConfig.SchemaManagementTables, "PDR_REPORT_RECORDS");
								String fqTableRecordMapping = dbHandler.getTableReference(theConfig.SchemaManagementTables, "PDR_REPORT_RECORD_MAPPING");
								String fqTableAuditSummary = dbHandler.getTableReference(theConfig.SchemaManagementTables, "PDR_REPORT_AUDIT_SUMMARY");
								
								// check if tables exist
								boolean tabExists = dbHandler.checkTableExists(conn, theConfig.SchemaManagementTables, "PDR_REPORT_RECORDS");
																
								if (tabExists)
								{
									// load config
									LoaderConfigManager manager = new LoaderConfigManager();
									if (loaderConfig == null)
									{
										// Loaded only for the first change that reaches this
										// point, and reused and extended after that.
										loaderConfig = manager.loadFromDatabase(conn, theConfig, dbHandler);
									}
									
									// read target mapping file
									LoaderConfig targetLoaderConfig = new LoaderConfig();
									// Without a LoaderMappingConfig, the target is an empty
									// LoaderConfig, and the delta is taken against that.
									if (!Util.isBlank(change.LoaderMappingConfig))
									{
										targetLoaderConfig = manager.loadFromFile(theConfig.getConfigFolder() + "/" + change.LoaderMappingConfig);
									}
									
									// generate differences between target config file and db configuration
									LoaderConfig delta = manager.assessDifferences(loaderConfig, targetLoaderConfig);
									
									// add delta to current list of config
									loaderConfig = manager.appendDeltaUpdates(loaderConfig, delta);
									
									try (FileWriter fw = new FileWriter(currentScript.File, true); PrintWriter result = new PrintWriter(fw))
									{															
										result.println("/*==============================================================================*/");
										result.println("/* Data Model Tables configuration updates                                      */");
										result.println("/*==============================================================================*/");
										result.println();
																		
										// process differences
										for (LoaderConfigReportAuditSummary obj : delta.itsReportAuditSummary)
										{
											result.printf("delete from %s where REPORT_NAME = %s and REPORT_SUB_TYPE = %s and VERSION = %d and DESTINATION_TABLE = %s;\n", fqTableAuditSummary, sqlStr(obj.ReportName), sqlStr(obj.ReportSubType), obj.Version, sqlStr("<NEW>"));
										}
										
										for (LoaderConfigReportRecords obj : delta.itsReportRecords)
										{
											result.printf("delete from %s where REPORT_NAME = %s and REPORT_SUB_TYPE = %s and VERSION = %d and DESTINATION_TABLE = %s;\n", fqTableReportRecords, sqlStr(obj.ReportName), sqlStr(obj.ReportSubType), obj.Version, sqlStr("<NEW>"));
										}

										// Inserts follow in the order type config, report records,
										// record mapping, audit summary. Version and the flag
										// fields are formatted with %d, so they must be integral.
										for (LoaderConfigReportTypeConfig obj : delta.itsReportTypes)
										{
											result.printf("insert into %s (REPORT_TYPE,TRANSACTION_TYPE_OVERRIDE,IS_ACTIVE,IS_NEW,SEQUENTIAL_PROCESS) values (%s,%s,%d,%d,%d);\n", fqTableConfig, sqlStr(obj.ReportType), sqlStr(obj.TransactionTypeOverride), obj.IsActive, obj.IsNew, obj.SequentialProcess);
										}
										for (LoaderConfigReportRecords obj : delta.itsReportRecords)
										{
											result.printf("insert into %s (REPORT_NAME,REPORT_SUB_TYPE,VERSION,DESTINATION_TABLE,TRANSACTION_TYPE,ROW_FILTER_TYPE,IS_ACTIVE,IS_NEW) values (%s,%s,%d,%s,%s,%s,%d,%d);\n", fqTableReportRecords, sqlStr(obj.ReportName), sqlStr(obj.ReportSubType), obj.Version, sqlStr(obj.DestinationTable), sqlStr(obj.TransactionType), sqlStr(obj.RowFilterType), obj.IsActive, obj.IsNew);
										}
										for (LoaderConfigReportRecordMapping obj : delta.itsReportRecordMapping)
										{
											result.printf("insert into %s (REPORT_NAME,REPORT_SUB_TYPE,VERSION,DESTINATION_TABLE,SOURCE_COLUMN,DESTINATION_COLUMN,TRANSFORM_TYPE) values (%s,%s,%d,%s,%s,%s,%s);\n", fqTableRecordMapping, sqlStr(obj.ReportName), sqlStr(obj.ReportSubType), obj.Version, sqlStr(obj.DestinationTable), sqlStr(obj.SourceColumn), sqlStr(obj.DestinationColumn), sqlStr(obj.TransformType));
										}
										for (LoaderConfigReportAuditSummary obj : delta.itsReportAuditSummary)
										{
											result.printf("insert into %s (REPORT_TYPE,REPORT_NAME,REPORT_SUB_TYPE,VERSION,DESTINATION_TABLE) values (%s,%s,%s,%d,%s);\n", fqTableAuditSummary, sqlStr(obj.ReportType), sqlStr(obj.ReportName), sqlStr(obj.ReportSubType), obj.Version, sqlStr(obj.DestinationTable));
										}
										
										// loader configuration written, no manual mapping warning needed
										loaderChangeAndMappingDetected = true;
									
										// process all new tables
										if (changeNewTables.size() > 0)
										{
											// Counts new tables that have no entry in the loader
											// configuration, for a single warning per change.
											int missingConfig = 0;
											
											for (String tab : changeNewTables)
											{
												// The audit table is left out; for example, a change
												// creating FOO and MMS_DATA_MODEL_AUDIT only
												// activates FOO.
												if (!tab.equalsIgnoreCase(getAuditTable(theConfig)))
												{
													// The name goes between quotes as it stands; names
													// from analyseSQLForNewTables are upper-case.
													result.printf("update %s set IS_ACTIVE = 1 where DESTINATION_TABLE = '%s';\n", fqTableReportRecords, tab);
												
													if (!loaderConfig.containsTable(tab))
													{
														missingConfig++;
														
														// not technically an error, but because the config is missing then IS_ACTIVE will not have a record to update
														Util_Logger.debug(logger, "Detected missing configuration in " + fqTableReportRecords + " for DESTINATION_TABLE " + tab);											
													}
												}
											}
										
											// if missing config
											if (missingConfig > 0)
											{
												Util_Logger.errorNoRaise(logger, "Detected " + missingConfig + " missing configurations in " + fqTableReportRecords);
												
												// One warning per change, giving the count and the
												// change id, reaches the user through the
												// DatabasePackage.
												scriptManager.addWarning("Detected "  + missingConfig + " missing configurations in " + fqTableReportRecords + " for Change " + change.Id);
											}
											
											result.println();
										}
										else
										{
											result.println("/* Detected no new data model tables in this database change package */");
										}
									}
								}
								else
								{
									Util_Logger.warning(logger, "Skipping loader configuration mapping as table [" + fqTableReportRecords + "] does not exist");											
								}
							}
						}
						else
						{
							// schema does not exist, ignore
							Util_Logger.debug(logger, "Skipping loader configuration mapping as schema does not exist");
						}

						// The manual-mapping warning appears when the schema can't be reached or
						// PDR_REPORT_RECORDS is missing, because the loader section was not
						// written in either case.
						if (!loaderChangeAndMappingDetected)
						{
							scriptManager.addWarning("Please apply pdrLoader mapping for " + theConfig.Package.Data_Model + " " + change.Id + " manually"); 
						}
					}
				}
			}

			// report failed checks
			if (scriptManager.getFailedChecks().size() > 0)
			{		
				Util_Logger.errorNoRaise(logger, "Failed the following prerequisite checks:");
				
				int count = 0;
				
				for (String check : scriptManager.getFailedChecks())
				{
					count++;
					
					Util_Logger.errorNoRaise(logger, count + ". " + check);
				}

				Util_Logger.error(logger, "Aborting script generation process due to failed prerequisite checks");
			}
			
			// get change package
			dp = scriptManager.getDatabasePackage();								
								
			// Warnings and instructions are logged only when at least one script was generated.
			if (dp.getGeneratedSQL().size() > 0)
			{
				Util_Logger.info(logger, "SQL updates written to folder " + baseFolder);
				
				for (EngineGeneratedSQLScript script : dp.getGeneratedSQL())
				{
					Util_Logger.info(logger, "    " + script.File.getName() + "   [ run as " + (script.Administrator ? "admin" : "schema owner") + " ]");
				}

				if (dp.getWarningMessages() != null)
				{
					for (String warning : dp.getWarningMessages())
					{
						Util_Logger.warning(logger, warning);
					}
				}

				if (dp.getImplementationInstructions() != null)
				{
					for (String i : dp.getImplementationInstructions())
					{
						Util_Logger.info(logger, i);
					}
				}
			}
			else
			{
				Util_Logger.info(logger, "No updates generated, database is up to date");
			}
		}
		catch (Exception e)
		{
			Util_Logger.error(logger, "error preparing database changes: " + e.getMessage(), e);
		}
		
		return dp;
	}

	/**
	 * Runs each generated script file in order, connecting with the credentials chosen by the
	 * script's Administrator flag and committing after each file. Errors inside a script are
	 * logged by runScript and don't stop later files. It returns true when the loop finishes,
	 * including when the package has no scripts, and false when an exception escapes.
	 */
	public boolean applyChanges(DatabaseSchemaConfig theConfig, DbProviderInt theDbProvider, DatabasePackage theDatabasePackage) throws ApplicationException
	{
		boolean appliedOK = false;
		try
		{
			Util_Logger.info(logger, "Applying Data Model changes");
			logDatabaseDetails(theDbProvider);
			
			// check if tablespace directory exists, if not create
			if (!Util.isBlank(theConfig.TablespaceDir))
			{
				File fTablespaceFolder = new File(theConfig.TablespaceDir);
				if (!fTablespaceFolder.exists())
				{
					Util_Logger.info(logger, "Creating tablespace folder: " + theConfig.TablespaceDir);
					if (fTablespaceFolder.mkdirs())
					{
						Util_Logger.info(logger, "Created tablespace folder: " + fTablespaceFolder.getName());
					}
				}
			}
			
			if (theDatabasePackage.getGeneratedSQL().size() > 0)
			{
				Util_Logger.info(logger, "Applying updates from " + theConfig.getOutputFolder() + " to " + theConfig.Package.Description);
				
				for (EngineGeneratedSQLScript script : theDatabasePackage.getGeneratedSQL())
				{
					DbHandler dbHandler = theDbProvider.getHandler(script.Administrator);

					Util_Logger.info(logger, "Connecting as " + theDbProvider.getUser(script.Administrator) + (Util.isBlank(dbHandler.getDefaultSchema()) ? "" : ", default schema " + dbHandler.getDefaultSchema()));					
					// Each script gets a connection of its own, closed after its commit.
					try (Connection conn = dbHandler.getConnection())
					{
						// The script runs with auto-commit off, so the commit that follows is what
						// makes its changes permanent.
						runScript(theDbProvider, conn, dbHandler, script.File.getPath(), true);		
						conn.commit();
					}
				}

				Util_Logger.info(logger, "Successfully applied updates to database");

				if (theDatabasePackage.getWarningMessages() != null)
				{
					for (String warning : theDatabasePackage.getWarningMessages())
					{
						Util_Logger.warning(logger, warning);
					}
				}

				if (theDatabasePackage.getImplementationInstructions() != null)
				{
					for (String i : theDatabasePackage.getImplementationInstructions())
					{
						Util_Logger.info(logger, i);
					}
				}
			}
			else
			{
				Util_Logger.error(logger, "No scripts available to apply to database");
			}
			
			appliedOK = true;
		}
		catch (Exception e)
		{
			Util_Logger.error(logger, "Error applying scripts to database: " + e.getMessage(), e);
		}
				
		return appliedOK;
	}

	/**
	 * Puts each change variable's Default into theExecutionParams under its Script name, replacing
	 * any value already there; when changes share a name, the later change wins.
	 */
	public void addDefaultParameters(DatabaseSchemaConfig theConfig, Map<String, String> theExecutionParams) throws Exception
	{
		// add variables defined in change section
		for (Change c : theConfig.Changes)
		{
			if (c.Variables != null)
			{
				for (Variable v : c.Variables)
				{
					// convert defaults to params and inject into script params
					if (v.Default != null)
					{
						theExecutionParams.put(v.Script, v.Default);
						Util_Logger.debug(logger, "Added default script variable [" + v.Script + "] with value of [" + v.Default + "]");
					}
				}
			}
		}
	}

	/**
	 * Scans each script relevant to the provider for parameter names and stores them on the
	 * script. It rebuilds the script's Variables map from the change variables mapped to those
	 * names, which applyArtefact later uses to derive missing values. It returns one Parameter per
	 * distinct name, using a variable's Param as the user-facing name when the variable has one.
	 * It also sets TablespaceDir from TABLESPACE_DIR, which is null when that parameter is absent.
	 */
	public List<Parameter> identifyParameters(DatabaseSchemaConfig theConfig, DbProviderInt theDbProvider, Map<String, String> theExecutionParams) throws Exception
	{
		Map<String, Parameter> paramSet = new HashMap<>();
		
		theConfig.TablespaceDir = theExecutionParams.get("TABLESPACE_DIR");
		
		Util_Logger.info(logger, "Scanning database package for parameters");
		// for each change script
		for (Change change : theConfig.Changes)
		{
			if (change.Artefacts != null)
			{
				for (Artefact artefact : change.Artefacts)
				{
					if (artefact.Scripts != null)
					{
						for (Script script : artefact.Scripts)
						{
							if (script.isRelevant(theDbProvider))
							{
								// perform parameter detection
								List<String> scriptParams = theDbProvider.scanScriptForParameters(theConfig.getConfigFolder(), script);
								if (scriptParams != null)
								{
									// Parameters detected in script, merge variable xml and add detected parameters to script
									script.Params = scriptParams;
									
									// process parameters
									script.Variables = new HashMap<String, Variable>();
							
									for (String name : scriptParams)
									{
										Parameter parameter = new Parameter();
										parameter.Name = name;
										parameter.HasDefault = false;
										
										// process variables defined by default in change file
										if (change.Variables != null)
										{
											for (Variable v : change.Variables)
											{
												// only variables mapped to this script parameter
												if (v.Script != null)
												{
													// A change variable applies only when its Script
													// equals the scanned name, ignoring case.
													if (name.equalsIgnoreCase(v.Script))
													{													
														Variable variable = new Variable(v);
														
														// check for param
														if (v.Param != null)
														{
															// find variable in change script (no script param, param name specified)...during processing this section maps parameter to variable
															for (Variable paramVariable : change.Variables)
															{
																if (paramVariable.Script == null)
																{
																	if (paramVariable.Param.equalsIgnoreCase(v.Param))
																	{
																		Util_Logger.debug(logger, "Transferring variable defaults from [" + v.Param + "] to script variable [" + paramVariable.Script +  "] in " + script.Name);
																		
																		variable.mergeDefaults(paramVariable);

																	}
																}
															}
														}
														
														// The entry is keyed by the variable's own Script
														// spelling rather than by the scanned name.
														script.Variables.put(variable.Script, variable);
														parameter.HasDefault = variable.hasDefault();
														
														// assign name used by user to mapped parameter, output in debug
														if (v.Param != null)
														{
															parameter.Name = v.Param;

															Util_Logger.debug(logger, "Mapping script variable [" + name + "] to parameter [" + parameter.Name + "] in " + script.Name);
														}
													}
												}
											}
										}
										
										// check for param set pre aliasing...can have aliased variables with override
										Parameter previousParm = paramSet.put(parameter.Name, parameter);
										if (previousParm != null)
										{
											// check for defaults
											parameter.HasDefault = parameter.HasDefault || previousParm.HasDefault;
										}
										
									}
									
									// update aliased varibales if they have defaults
									if (change.Variables != null)
									{							
										for (Variable v : change.Variables)
										{
											// Change variables whose Script exactly matches a
											// collected parameter name mark that parameter as
											// having a default if they carry one.
											if (paramSet.containsKey(v.Script))
											{
												Parameter parm = paramSet.get(v.Script);
												if (parm != null)
												{
													parm.HasDefault = parm.HasDefault || v.hasDefault();
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		
		// Order follows the HashMap and is not defined.
		return new ArrayList<Parameter>(paramSet.values());
	}
	
	/**
	 * Lists the distinct install packs, compared ignoring case, of artefacts that have a schema
	 * table list or at least one script relevant to the provider. A new pack takes its own name as
	 * its description; a later artefact with the same pack and a non-blank UserPackDescription
	 * replaces it. For example, packs A with description x and then A with description y give one
	 * pack, A, described as y.
	 */
	public List<InstallPack> identifyInstallPackOptions(DatabaseSchemaConfig theConfig, DbProviderInt theDbProvider) throws Exception
	{
		List<InstallPack> paramSet = new ArrayList<>();
		
		Util_Logger.info(logger, "Scanning database package for install options");
		// for each change script
		for (Change change : theConfig.Changes)
		{
			if (change.Artefacts != null)
			{
				for (Artefact artefact : change.Artefacts)
				{
					if (artefact.UserPack != null)
					{
						// Artefacts with no table list and no relevant script offer nothing to
						// install, so their pack is not listed.
						boolean processed = false;
						
						if (artefact.Schema != null)
						{
							if (artefact.Schema.Tables != null)
							{								
								processed = true;
							}
						}
						
						if (artefact.Scripts != null)
						{
							for (Script script : artefact.Scripts)
							{
								if (script.isRelevant(theDbProvider))
								{
									processed = true;
								}
							}
						}
						
						
						if (processed)
						{
							InstallPack pack = new InstallPack();
							pack.Name = artefact.UserPack;
							pack.Description = artefact.UserPackDescription;

							boolean addToPacks = true;
							// Scan for UserPacks, where same UserPack can be defined more than once for each Artefact, only add unique UserPacks to the list
							for (InstallPack existingPack : paramSet)
							{
								// check if install pack has been declared, if so take over the current description
								if (existingPack.Name.equalsIgnoreCase(pack.Name))
								{
									addToPacks = false;
									
									if (!Util.isBlank(pack.Description))
									{
										// use the description from the current pack when it has one
										existingPack.Description = pack.Description;
									}
								}
							}
							
							if (addToPacks)
							{
								// default install pack description
								pack.Description = artefact.UserPack;
								paramSet.add(pack);
							}
						}
					}
				}
			}
		}
		
		return paramSet;
	}
	
	/**
	 * Returns true if any artefact needing administrator credentials belongs to a selected pack
	 * (compared ignoring case) or has no UserPack at all; artefacts without a pack always count.
	 */
	public boolean identifyIfAdministratorOptionSelected(DatabaseSchemaConfig theConfig, List<String> theSelectedInstallPacks) throws Exception
	{
		boolean selected = false;
		Util_Logger.info(logger, "Scanning database package to see if Administrator credentials required for selected UserPack options");
		// for each change script
		for (Change change : theConfig.Changes)
		{
			if (change.Artefacts != null)
			{
				for (Artefact artefact : change.Artefacts)
				{					
					if (artefact.UserPack != null)
					{
						for (String installops : theSelectedInstallPacks)
						{
							if (artefact.UserPack.equalsIgnoreCase(installops))
							{
								if (artefact.Administrator)
								{
									selected = true;
								}
							}
						}
					}
					else
					{
						if (artefact.Administrator)
						{
							selected = true;
						}
					}
				}
			}
		}
		
		return selected;
	}

	/**
	 * Works the same way as the administrator scan, but tests the User flag to decide whether user
	 * credentials will be needed.
	 */
	public boolean identifyIfUserOptionSelected(DatabaseSchemaConfig theConfig, List<String> theSelectedInstallPacks) throws Exception
	{
		boolean selected = false;
		Util_Logger.info(logger, "Scanning database package to see if user credentials required for selected UserPack options");
		// for each change script
		for (Change change : theConfig.Changes)
		{
			if (change.Artefacts != null)
			{
				for (Artefact artefact : change.Artefacts)
				{					
					if (artefact.UserPack != null)
					{
						for (String installops : theSelectedInstallPacks)
						{
							if (artefact.UserPack.equalsIgnoreCase(installops))
							{
								if (artefact.User)
								{
									selected = true;
								}
							}
						}
					}
					else
					{
						if (artefact.User)
						{
							selected = true;
						}
					}
				}
			}
		}
		
		return selected;
	}
}
