/*
 * Runs a background polling loop that writes request files for pending report subscription changes
 * and for report records that lack configuration, and records each request as a row in
 * PDR_REQUEST_LOG. On demand it also writes a support dump of properties, data model and
 * configuration tables. Each cycle of run() calls the subscription step, then the configuration
 * step, then the dump step if one is flagged, and then sleeps in 100 ms slices. Each step draws a
 * new request id from PDR_REQUEST_ID_SEQ. It builds the file through an anonymous pdrAemoRequest
 * whose generateRequestFileBody writes the lines, then inserts the log row and commits. The
 * itsIsReady flag is shared with stop(), and the itsConfigDump flag is shared with
 * setConfigDump(). Errors in a step are logged and not raised, so the loop carries on.
 */
package au.com.dorrodor.Pdr.Loader.Recovery;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.CSV.CsvWriter;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbHandlerField;
import au.com.dorrodor.Common.Database.DbHandlerMetadata;
import au.com.dorrodor.Common.Database.DbHandlerMetadataManager;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Database.DbUtilities;
import au.com.dorrodor.Common.Java.TimeManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Loader.Config.pdrConfigManager;
import au.com.dorrodor.Pdr.Loader.Config.pdrReportRecord;
import au.com.dorrodor.Pdr.Loader.Config.pdrReportTypeConfig;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Meant to be handed to a thread. run() returns only after stop() has cleared itsIsReady.
 */
public final class pdrSubscriptionThread implements Runnable
	{
	/** Static reference to the logger class for tracing */
	private static Logger logger = LoggerFactory.getLogger(pdrSubscriptionThread.class);
	/**
	 * Written to the ACTION column of each subscription line. A config whose getSubscribe() is
	 * true gets SUBSCRIBE, and any other gets UNSUBSCRIBE.
	 */
	public static final String ACTION_SUBSCRIBE = "SUBSCRIBE";
	public static final String ACTION_UNSUBSCRIBE = "UNSUBSCRIBE";
	/**
	 * Volatile so that a stop() call made on another thread is seen by the run() loop. It stays
	 * false until the constructor has read every property.
	 */
	private volatile boolean itsIsReady;
	/**
	 * Held in seconds, although the property is given in minutes.
	 */
	private int itsProcessIntervalSecs;
	/**
	 * Number of days back from the request time that audit rows are kept in a support dump.
	 */
	private int itsConfigDumpDaysHistory;
	/**
	 * One-shot request for a support dump. run() clears it after generateConfigurationDump()
	 * returns.
	 */
	private boolean itsConfigDump;
	/**
	 * When false, missing report configurations are only warned about and no configuration request
	 * is written.
	 */
	private boolean itsConfigAutoRequestEnabled;
	/**
	 * When false, dump requests still get a log row, but with status REJECTED and an empty file
	 * name.
	 */
	private boolean itsSupportDumpRequestEnabled;

	/**
	 * Creates a new pdrSubscriptionThread.
	 * @throws Exception
	 */
	public pdrSubscriptionThread() throws Exception
		{
		super();
		itsIsReady = false;
		Util_Logger.info (logger, "Starting PDR subscription thread");
		ConfigurationManager configMgr = ConfigurationManager.getInstance();
		// With the default "10", the interval is 10 * 60 = 600 seconds. A non-integer value throws
		// NumberFormatException out of the constructor.
		itsProcessIntervalSecs = Integer.parseInt(configMgr.getProperty("file_subscription_interval", "10")) * 60;
		itsConfigDumpDaysHistory = Integer.parseInt(configMgr.getProperty("config_dump_days_history", "7"));
		itsConfigDump = false; // set externally through setConfigDump()

		// Only the text "true", in any case, turns this on. Any other value, such as "yes", leaves
		// it off.
		itsConfigAutoRequestEnabled = configMgr.getProperty("file_load_auto_config", "false").equalsIgnoreCase("true"); // manual by default
		// Here any value other than "true" in any case turns the support dump off, even though the
		// default is on.
		itsSupportDumpRequestEnabled = configMgr.getProperty("file_load_remote_support_dump_request", "true").equalsIgnoreCase("true"); // enabled by default

		// Reached only if every parse above succeeded. Otherwise the constructor throws and the
		// object is never marked ready.
		itsIsReady = true;
		}

	public boolean getIsReady()
		{
		// True from the end of construction until stop() is called.
		return itsIsReady;
		}

	public void stop()
		{
		// run() checks this only at the top of each cycle, and its sleep loop does not test it, so
		// the thread may keep running for up to the full interval after this call.
		itsIsReady = false;
		}

	public boolean getConfigDump()
		{
		return itsConfigDump;
		}

	public void setConfigDump(boolean theFlag)
		{
		// Setting true ends run()'s current sleep within about 100 ms, and the next cycle then
		// performs the dump.
		itsConfigDump = theFlag;
		}

	/**
	 * Subscription file request
	 * @param theRequestId
	 * @param theRequestTime
	 * @param theReportSubscriptionUpdates of pdrReportTypeConfig
	 * @return
	 */
	private String generateRequestFileSubscription(final long theRequestId, final Date theRequestTime, final List theReportSubscriptionUpdates) throws ApplicationException
		{
		// The anonymous subclass supplies only the file body. It writes one header line and then
		// one D line per pdrReportTypeConfig, and returns the line count including the header.
		// With two configs the count is 3.
		pdrAemoRequest request = new pdrAemoRequest(false)
			{
			@Override
			public int generateRequestFileBody(PrintWriter theOut, long theRequestId, Date theRequestTime)
				{
				theOut.println("I,REQUEST,SUBSCRIPTION,1,PDR_REQUEST_ID,INSTANCE,REPORT_TYPE,ACTION");
				// Starts at 1 so the header line is counted.
				int lines = 1;
				pdrReportTypeConfig xConfig;
				String subscriptionAction;
				for (Iterator itrConfig=theReportSubscriptionUpdates.iterator(); itrConfig.hasNext();)
					{
					xConfig = (pdrReportTypeConfig)itrConfig.next();
					// For example, request id 42 with a subscribed report type X gives
					// "D,REQUEST,SUBSCRIPTION,1,42,<instance>,X,SUBSCRIBE".
					subscriptionAction = (xConfig.getSubscribe()) ? (pdrSubscriptionThread.ACTION_SUBSCRIBE) : (pdrSubscriptionThread.ACTION_UNSUBSCRIBE);
					theOut.println("D,REQUEST,SUBSCRIPTION,1," + theRequestId + "," + getInstanceIdentifier() + "," + xConfig.getReportType() + "," + subscriptionAction);
					lines++;
					} // for (each report type config record)
				return lines;
				} // generateRequestFileBody
			};
		// The returned name is what the caller stores in the FILENAME column of PDR_REQUEST_LOG.
		return request.generateRequestFile(theRequestId, theRequestTime, "SUBSCRIPTION");
		} // generateRequestFileSubscription()

	/**
	 * Configuration file request for report records that are not yet configured
	 * @param theRequestId
	 * @param theRequestTime
	 * @param theReportRecordNew pdrReportRecord
	 * @return
	 */
	private String generateRequestFileConfiguration(final long theRequestId, final Date theRequestTime, final List theReportRecordNew) throws ApplicationException
		{
		pdrAemoRequest request = new pdrAemoRequest(false)
			{
			@Override
			public int generateRequestFileBody(PrintWriter theOut, long theRequestId, Date theRequestTime)
				{
				theOut.println("I,REQUEST,CONFIGURATION,1,PDR_REQUEST_ID,INSTANCE,REPORT_NAME,REPORT_SUB_TYPE,VERSION");
				int lines = 1;
				pdrReportRecord xReport;
				for (Iterator itrReport=theReportRecordNew.iterator(); itrReport.hasNext();)
					{
					xReport = (pdrReportRecord)itrReport.next();
					// getInstanceIdentifier() is inherited from pdrAemoRequest, so every line
					// carries the same instance value.
					theOut.println("D,REQUEST,CONFIGURATION,1," + theRequestId + "," + getInstanceIdentifier() + "," + xReport.getReportName() + ","
																		+ xReport.getReportSubType() + "," + xReport.getVersion());
					lines++;
					}
				return lines;
				} // generateRequestFileBody
			};
		return request.generateRequestFile(theRequestId, theRequestTime, "CONFIGURATION");
		} // generateRequestFileConfiguration()

	/**
	 * Opens a connection only when pdrConfigManager reports pending subscription updates. An empty
	 * list means no file, no sequence value and no log row.
	 */
	private void generateSubscriptionRequest()
		{
		Connection xConn = null;
		Statement xStmt = null;
		ResultSet xRS = null;
		// The handler supplies the sequence value, the schema-qualified table name and the SQL
		// date text used below.
		DbHandler xDbHandler = DbManager.getDbHandler();
		try
			{
			pdrConfigManager configMgr = pdrConfigManager.getInstance();
			List xReportSubscriptionUpdates = configMgr.getReportSubscriptionUpdates();
			String MIBB = configMgr.getDefaultManagementSchema();
			if (xReportSubscriptionUpdates.size() > 0)
				{
				xConn = DbManager.getDbConnection();
				xStmt = xConn.createStatement();

				// Signal the request
				long xRequestId = xDbHandler.getSequence(xConn, MIBB, "PDR_REQUEST_ID_SEQ");
				// One timestamp is shared by the file and by both date columns of the log row, so
				// they always agree.
				Date currTime = TimeManager.getCurrDate();
				Util_Logger.info(logger, "Requesting " + xReportSubscriptionUpdates.size() + " subscription updates on request ID " + xRequestId);

				// Generate the request
				String xRequestFileName = generateRequestFileSubscription(xRequestId, currTime, xReportSubscriptionUpdates);

				// Update the local log
				xStmt.executeUpdate("insert into " + xDbHandler.getTableReference(MIBB, "PDR_REQUEST_LOG")
												+ " (PDR_REQUEST_ID,FILENAME,REQUEST_TYPE,REQUEST_DATE,STATUS,STATUS_DATE)  values (" 
												+ xRequestId
												+ ",'" + xRequestFileName
												+ "','" + "SUBSCRIPTION" 
												+ "'," + xDbHandler.getSqlDate(currTime) 
												+ ",'" + "REQUESTED" 
												+ "'," + xDbHandler.getSqlDate(currTime) 
												+ ")");

				// Commit follows the insert, so a failure while writing the file leaves no log
				// row, although the sequence value is already used.
				xStmt.close();
				xConn.commit();
				// Releases the connection only on the success path. The catch block does the
				// release when anything above throws.
				DbManager.freeDbConnection(xConn);
				}
			}
		catch (Exception x)
			{
			// Releases whichever of the connection and statement were obtained; either may still
			// be null if the failure came early. The error is logged without being rethrown, so
			// run() moves on to the next step.
			DbManager.freeDbConnection(xConn, xStmt, xRS);
			Util_Logger.errorNoRaise(logger, x, "Error performing subscription operation: " + x.getMessage());
			}
		}

	private void generateConfigurationRequest()
		{
		Connection xConn = null;
		Statement xStmt = null;
		ResultSet xRS = null;
		DbHandler xDbHandler = DbManager.getDbHandler();
		try
			{
			pdrConfigManager configMgr = pdrConfigManager.getInstance();
			// Report records that pdrConfigManager finds without configuration; each becomes one
			// line of the configuration request.
			List xReportRecordNew = configMgr.getReportRecordNew();
			String MIBB = configMgr.getDefaultManagementSchema();

			// automated config management disabled, flag as warning and overwrite with an empty list
			if ((!itsConfigAutoRequestEnabled) && xReportRecordNew.size() > 0)
				{
				// With auto configuration off, the count is still surfaced as a warning every
				// cycle for as long as the records stay unconfigured.
				Util_Logger.warning(logger, "Automated configuration management is disabled, detected " + xReportRecordNew.size() + " missing configurations in PDR_REPORT_RECORDS");
				// Emptying the list makes the size check below fail, so no file and no log row are
				// produced.
				xReportRecordNew.clear();
				} // if

			if (xReportRecordNew.size() > 0)
				{
				xConn = DbManager.getDbConnection();
				xStmt = xConn.createStatement();

				// Signal the request
				long xRequestId = xDbHandler.getSequence(xConn, MIBB, "PDR_REQUEST_ID_SEQ");
				// The same timestamp is used for the file and the log row, as in the subscription
				// step.
				Date currTime = TimeManager.getCurrDate();
				Util_Logger.info(logger, "Requesting " + xReportRecordNew.size() + " configuration on request ID " + xRequestId);

				// Generate the request
				String xRequestFileName = generateRequestFileConfiguration(xRequestId, currTime, xReportRecordNew);

				// Update the local log
				xStmt.executeUpdate("insert into " + xDbHandler.getTableReference(MIBB, "PDR_REQUEST_LOG")
												+ " (PDR_REQUEST_ID,FILENAME,REQUEST_TYPE,REQUEST_DATE,STATUS,STATUS_DATE)  values (" 
												+ xRequestId
												+ ",'" + xRequestFileName
												+ "','" + "CONFIG" 
												+ "'," + xDbHandler.getSqlDate(currTime) 
												+ ",'" + "REQUESTED" 
												+ "'," + xDbHandler.getSqlDate(currTime) 
												+ ")");

				// The log row is written with REQUEST_TYPE "CONFIG", while the file itself is
				// generated under the name "CONFIGURATION".
				xStmt.close();
				xConn.commit();
				DbManager.freeDbConnection(xConn);
				}
			}
		catch (Exception x)
			{
			// Same cleanup as the subscription step. The error text names the subscription
			// operation even though this is the configuration step.
			DbManager.freeDbConnection(xConn, xStmt, xRS);
			Util_Logger.errorNoRaise(logger, x, "Error performing subscription operation: " + x.getMessage());
			}
		} // generateConfigurationRequest()

	/**
	 * Extract the current state of the configuration database for support purposes.
	 * 
	 * The supplied connection is used for all queries and is not freed here.
	 * 
	 * @param theConn
	 * @return Name of the generated file on completion
	 */
	public String generateConfigurationDumpFile (final long theRequestId, final Date theRequestTime, final Connection theConn, final int theConfigDumpDaysHistory, String theLocalOutputDir) throws ApplicationException
		{
		// The body returns a running count of CSV lines written here plus the counts returned by
		// each DbUtilities.tableExport call.
		pdrAemoRequest request = new pdrAemoRequest(true, "DUMP")
			{
			@Override
			public int generateRequestFileBody(PrintWriter theOut, long theRequestId, Date theRequestTime) throws ApplicationException
				{
				// Audit history is limited to the configured number of days
				Date filterFrom = Util.dateOffset(theRequestTime, -theConfigDumpDaysHistory, Calendar.DATE);
				// A request id of 0 or less drops the "on request ID" suffix from the log
				// messages.
				String xRequestString = (theRequestId > 0L) ? (" on request ID " + theRequestId) : ("");
				Util_Logger.info(logger, "Extracting pdrLoader configuration data from " + Util.dateToStr(filterFrom, "dd/MM/yyyy HH:mm:ss") + xRequestString);
				DbHandler xDbh = DbManager.getDbHandler();
				String MIBB = pdrConfigManager.getInstance().getDefaultManagementSchema();
				int records = 0;

				// System properties, application properties and data model
				CsvWriter xCsvWriter = null;
				try
					{
					// The writer wraps the same PrintWriter that the later tableExport calls write
					// to.
					xCsvWriter = new CsvWriter(theOut);
					
					// Headers
					xCsvWriter.put("I");							// record type
					xCsvWriter.put("");								// date
					xCsvWriter.put("PDR_PROPERTIES");	// destination table
					xCsvWriter.put("TYPE");							// type
					xCsvWriter.put("NAME");							// property name
					xCsvWriter.put("VALUE");							// property value
					xCsvWriter.nl();
					records++;

					// type = "SYSTEM"
					Properties xProps = System.getProperties();
					// Sorting the names gives a stable order from one dump to the next.
					List xPropsKeys = new ArrayList(xProps.stringPropertyNames());
					Collections.sort(xPropsKeys);
					String xPropName;
					for (Iterator itrProps = xPropsKeys.iterator(); itrProps.hasNext();)
						{
						xPropName = (String)itrProps.next();
						// The line.separator property is skipped; its value is the line-ending
						// characters themselves.
						if (!xPropName.equalsIgnoreCase("line.separator"))
							{
							xCsvWriter.put("D");																	// record type
							xCsvWriter.put("");																	// date
							xCsvWriter.put( "PDR_PROPERTIES");										// destination table
							xCsvWriter.put("SYSTEM");	// type
							xCsvWriter.put(xPropName);															// property name
							xCsvWriter.put(Util.noNull(xProps.getProperty(xPropName)));	// property value
							xCsvWriter.nl();
							records++;
							} // if
						} // for

					// type = "APPLICATION", passwords excluded
					ConfigurationManager configMgr = ConfigurationManager.getInstance();
					xProps = configMgr.getProperties();
					xPropsKeys = new ArrayList(xProps.stringPropertyNames());
					Collections.sort(xPropsKeys);
					for (Iterator itrProps = xPropsKeys.iterator(); itrProps.hasNext();)
						{
						xPropName = (String)itrProps.next();
						// Skips names starting with '#' or '-' and any name that contains PASSWORD
						// in any case. For example, db_password is left out.
						if ((!xPropName.startsWith("#"))
							&&(!xPropName.startsWith("-"))
							&&(xPropName.toUpperCase().indexOf("PASSWORD") < 0))
							{
							xCsvWriter.put("D");																	// record type
							xCsvWriter.put("");																	// date
							xCsvWriter.put( "PDR_PROPERTIES");										// destination table
							xCsvWriter.put("APPLICATION");	// type
							xCsvWriter.put(xPropName);															// property name
							xCsvWriter.put(Util.noNull(xProps.getProperty(xPropName)));	// property value
							xCsvWriter.nl();
							records++;
							} // if
						} // for

					// Database structure
					List tables = new ArrayList();
					List schemas = new ArrayList();

					// Tables from user configuration, destinations starting with '<' are excluded
					String xSqlTables = "select distinct DESTINATION_SCHEMA, DESTINATION_TABLE from " 
																	+ xDbh.getTableReference(MIBB, "PDR_REPORT_RECORDS")
																	+ " where DESTINATION_TABLE not like '<%' order by DESTINATION_TABLE";
					// Resources close automatically. A query failure is logged and the dump goes
					// on, and the data model section then has a header but possibly no rows.
					try (Statement stmt = theConn.createStatement(); ResultSet rs = stmt.executeQuery(xSqlTables);)
						{
						String xSchemaName;
						while (rs.next())
							{
							xSchemaName = rs.getString(1);
							schemas.add(xSchemaName);
							tables.add(rs.getString(2));
							} // while
						}
					catch (Exception x)
						{
						Util_Logger.error(logger, x, "Error extracting data model tables: " + x.getMessage());
						}

					// Columns for report data
					String xColDataType;
					// The DATA_MODEL header is written even when no tables were found.
					xCsvWriter.put("I");							// record type
					xCsvWriter.put("");								// date
					xCsvWriter.put("DATA_MODEL");			// destination table
					xCsvWriter.put("TABLE_NAME");			// table name
					xCsvWriter.put("COLUMN_NAME");			// column name
					xCsvWriter.put("COLUMN_ID");			// column id
					xCsvWriter.put("PRIMARY_KEY");		// primary key (t/f)
					xCsvWriter.put("COLUMN_TYPE");		// data type
					xCsvWriter.put("LENGTH");					// data length
					xCsvWriter.put("SCALE");					// data scale
					xCsvWriter.nl();
					records++;
					// Metadata comes from the shared DbHandlerMetadataManager cache rather than
					// from a fresh query here.
					DbHandlerMetadataManager metaCache = DbHandlerMetadataManager.getInstance();
					for (int i=0;i<tables.size();i++)
						{
						String xSchemaName = (String)schemas.get(i);
						String xTableName = (String)tables.get(i);
						try
							{
							DbHandlerMetadata xMeta = metaCache.getMetadata(theConn, DbManager.getDbHandler(), xSchemaName, xTableName);
							List xColumnsGroup = new ArrayList();
							// The column list comes from a map, so it is copied into a list and
							// sorted by column number to give a fixed column order.
							xColumnsGroup.addAll(xMeta.getColumnList().values());
							// order the columns by column number
							Collections.sort(xColumnsGroup, new Comparator<DbHandlerField>()
							{
							@Override
							public int compare(DbHandlerField a1, DbHandlerField b1)
								{
								return Integer.compare(a1.getColumnNumber(), b1.getColumnNumber());
								}
						});
							for (Iterator itrColumns = xColumnsGroup.iterator(); itrColumns.hasNext();)
								{
								DbHandlerField col = (DbHandlerField)itrColumns.next();
								xCsvWriter.put("D");																			// record type
								xCsvWriter.put("");					 												// date
								xCsvWriter.put("DATA_MODEL");	 														// destination table
								xCsvWriter.put(xMeta.getTable());														// table name
								xCsvWriter.put(col.getFieldName());													// column name
								xCsvWriter.put(Integer.toString(col.getColumnNumber()));						// column id
								// Written as the text "true" or "false".
								xCsvWriter.put(Boolean.toString(col.getIsPrimaryKey()));						// primary key
								xColDataType = col.getFieldType();																// data type
								xCsvWriter.put(xColDataType);																		//
								xCsvWriter.put(Integer.toString(col.getDataLength()));						// data length
								xCsvWriter.put(Integer.toString(col.getDataScale()));							// data scale
								xCsvWriter.nl();
								records++;
								} // for

							} // try
						catch (Exception x) // continue to prevent disruption
							{
							// One bad table only loses its own columns. The loop carries on with
							// the next table.
							Util_Logger.warning(logger, "Error extracting database metadata for " 
								+ ((Util.isBlank(xSchemaName)) ? ("") : (xSchemaName + "."))
								+ xTableName
								+ ":" + x.getMessage());
							} // catch	
						} // for

					// Flushing before closing pushes any buffered rows to theOut.
					xCsvWriter.flush();
					xCsvWriter.close();
					}
				catch (Exception x)
					{
					// Close the writer quietly
					if (xCsvWriter != null)
						{
						try
							{
							// A close failure is ignored, so the original error is the one that
							// gets logged.
							xCsvWriter.close();
							}
						catch (Exception y)
							{
							;
							}
						}

					// Logged without being thrown, so the table exports below still run even when
					// the property or data model section failed.
					Util_Logger.error(logger, x, "Error extracting system properties :" + x.getMessage());
					}
				
				// Each tableExport call appends one table to the same output, and its returned
				// count is added to records.
				records +=	DbUtilities.tableExport(	theConn, 
																											xDbh.getTableReference(MIBB, "PDR_CONFIG"), 
																											"PARAM_NAME", 
																											theOut);

				// Configuration tables
				records +=	DbUtilities.tableExport(	theConn, 
																											xDbh.getTableReference(MIBB, "PDR_REPORT_ROW_FILTERS"), 
																											"ROW_FILTER_TYPE", 
																											theOut);

				records +=	DbUtilities.tableExport(	theConn, 
																											xDbh.getTableReference(MIBB, "PDR_REPORT_TRANSFORMS"), 
																											"TRANSFORM_TYPE", 
																											theOut);

				records +=	DbUtilities.tableExport(	theConn, 
																											xDbh.getTableReference(MIBB, "PDR_REPORT_TYPE_CONFIG"), 
																											"REPORT_TYPE", 
																											theOut);

				// The third argument names several columns as one comma-separated string.
				records +=	DbUtilities.tableExport(	theConn, 
																											xDbh.getTableReference(MIBB, "PDR_REPORT_RECORDS"), 
																											"REPORT_NAME,REPORT_SUB_TYPE,VERSION", 
																											theOut);

				records +=	DbUtilities.tableExport(	theConn, 
																											xDbh.getTableReference(MIBB, "PDR_REPORT_RECORD_MAPPING"), 
																											"REPORT_NAME,REPORT_SUB_TYPE,VERSION", 
																											theOut);

				// Historical audit
				records +=	DbUtilities.tableExport(	theConn, 
																											xDbh.getTableReference(MIBB, "PDR_REPORT_AUDIT"), 
																											"((FILE_RECEIVE_TIME > " + xDbh.getSqlDate(filterFrom) 
																											+ ")  or (PDR_REPORT_ID in (select PDR_REPORT_ID from " 
																											+ xDbh.getTableReference(MIBB, "PDR_REPORT_AUDIT_SUMMARY") 
																											+ " where PDR_REPORT_ID is NOT NULL)))", 
																											"PDR_REPORT_ID", 
																											theOut); 

				// Historical audit summary
				records += DbUtilities.tableExport(	theConn, 
																											xDbh.getTableReference(MIBB, "PDR_REPORT_AUDIT_SUMMARY"), 
																											"REPORT_TYPE,REPORT_NAME,REPORT_SUB_TYPE,VERSION", 
																											theOut);

				// Historical requests
				records +=	DbUtilities.tableExport(	theConn, 
																											xDbh.getTableReference(MIBB, "PDR_REQUEST_LOG"), 
																											"PDR_REQUEST_ID" , 
																											theOut);

				// Manifest messages
				records +=	DbUtilities.tableExport(	theConn, 
																											xDbh.getTableReference(MIBB, "PDR_MANIFEST_LOG"), 
																											"EVENT_QUEUE_ID,FILE_ID,CONFIDENTIALITY", 
																											theOut);

				// Market configuration
				records +=	DbUtilities.tableExport(	theConn, 
																											xDbh.getTableReference(MIBB, "PDR_MARKET_CONFIG"), 
																											"MARKET", 
																											theOut);

				// Manifest requests
				records +=	DbUtilities.tableExport(	theConn, 
																											xDbh.getTableReference(MIBB, "PDR_MANIFEST_REQUEST"), 
																											"MARKET,PDR_REQUEST_ID", 
																											theOut);

				// Data filter configuration
				records +=	DbUtilities.tableExport(	theConn, 
																											xDbh.getTableReference(MIBB, "PDR_DATA_FILTER_CONFIG"), 
																											"FILTER_GROUP_NAME", 
																											theOut);

				// Export data model audit
				String xDataModelAuditTables = ConfigurationManager.getInstance().getProperty("data_model_audit_tables", "GAS_DATA_MODEL_AUDIT,MMS_DATA_MODEL_AUDIT"); // default audit tables
				// The property holds a comma-separated list. Its default names two audit tables.
				String xAuditSchema, xAuditTable;
				String [] xAuditTableIds = Util.getColumns(xDataModelAuditTables, ',');
				// Guards against Util.getColumns returning null for the list.
				if (xAuditTableIds != null)
					{
					for (String z:xAuditTableIds)
						{
						if (!Util.isBlank(z))
							{
							// The split is at the last dot. For example, "A.B.C" gives schema
							// "A.B" and table "C", while a name with no dot leaves the schema
							// null.
							int p = z.lastIndexOf('.');
							xAuditSchema = null;
							xAuditTable = null;
							if (p < 0) // schema name not supplied
								{
								xAuditSchema = null;
								xAuditTable = z;
								}
							else
								{
								xAuditSchema = z.substring(0, p);
								xAuditTable = z.substring(p+1);
								}

							Util_Logger.debug(logger, "Detected data model audit table " + z + ",  table_name=" + xAuditTable + "   schema=" + xAuditSchema );
							// Only tables that exist are exported, so a listed table absent from
							// the database is skipped silently. The export is passed the raw entry
							// z and a null third argument.
							if (xDbh.checkTableExists(theConn, xAuditSchema, xAuditTable))
								{
								records +=	DbUtilities.tableExport(	theConn, 
																											z, 
																											null, 
																											theOut);
								}
							}
						} 
					} // if

				Util_Logger.info(logger, "Completed pdrLoader configuration data extract" + xRequestString);
				// Becomes the line count that generateRequestFile receives from this body.
				return records;
				} // generateRequestFileBody
			}; //pdrAemoRequest

		// A blank or null directory leaves pdrAemoRequest's own output location in place.
		// generateConfigurationDump passes null.
		if (!Util.isBlank(theLocalOutputDir))
			request.setLocalOutputDir(theLocalOutputDir);	

		// Files are generated under the name "SUPPORT", matching the REQUEST_TYPE used in the log
		// row.
		return request.generateRequestFile(theRequestId, theRequestTime, "SUPPORT");
		} // generateConfigurationDumpFile

	/**
	 * Generate a new request for configuration dump, PDR_REQUEST_LOG activation on completion
	 */
	public void generateConfigurationDump()
		{
		// Unlike the other two steps, this always opens a connection and writes a log row,
		// including when the dump is disabled.
		Connection xConn = null;
		Statement xStmt = null;
		ResultSet xRS = null;
		DbHandler xDbh = DbManager.getDbHandler();
		String MIBB = pdrConfigManager.getInstance().getDefaultManagementSchema();
		try
			{
			// The same connection is handed to generateConfigurationDumpFile for all of its
			// queries, and it is freed only here.
			xConn = DbManager.getDbConnection();
			xStmt = xConn.createStatement();

			// Signal the request
			long xRequestId = xDbh.getSequence(xConn, MIBB, "PDR_REQUEST_ID_SEQ");
			Date currTime = TimeManager.getCurrDate();

			// Stays empty when the dump is rejected, so the FILENAME column holds an empty string.
			String xRequestFileName = "";
			if (itsSupportDumpRequestEnabled)
				{
				// Generate the request with ConfigDumpDaysHistory
				xRequestFileName = generateConfigurationDumpFile(xRequestId, currTime, xConn, itsConfigDumpDaysHistory, null);
				}
			else
				{
				Util_Logger.warning(logger, "Rejected remote support dump file request as feature has been disabled");
				}
			// SUCCESS is recorded when the file call returns without throwing. If it throws, the
			// catch below runs and no log row is written.
			String xRequestStatus = (itsSupportDumpRequestEnabled) ? ("SUCCESS") : "REJECTED";

			// Update the local log
			xStmt.executeUpdate("insert into " + xDbh.getTableReference(MIBB, "PDR_REQUEST_LOG")
											+ " (PDR_REQUEST_ID,FILENAME,REQUEST_TYPE,REQUEST_DATE,STATUS,STATUS_DATE)  values (" 
											+ xRequestId
											+ ",'" + xRequestFileName
											+ "','" + "SUPPORT" 
											+ "'," + xDbh.getSqlDate(currTime) 
											+ ",'" + xRequestStatus 
											+ "'," + xDbh.getSqlDate(currTime) 
											+ ")");

			// The commit comes after the insert and releases nothing else; the dump file has
			// already been written by this point.
			xStmt.close();
			xConn.commit();
			DbManager.freeDbConnection(xConn);
			}
		catch (Exception x)
			{
			// Frees the connection even if the dump file was partly written.
			DbManager.freeDbConnection(xConn, xStmt, xRS);
			Util_Logger.errorNoRaise(logger, x, "Error performing configuration dump: " + x.getMessage());
			}
		} // generateConfigurationDump

	/**
	 * Main processing loop
	 */
	@Override
	public void run()
		{
		// Checked once per cycle, so stop() takes effect only when the loop comes back here.
		while (itsIsReady)
			{
			// poll cycle
			Util_Logger.info(logger, "Commencing subscription process");
			// Subscription updates are requested before configuration requests in every cycle.
			// Each step gets its own request id and log row.
			generateSubscriptionRequest(); 
			generateConfigurationRequest();
			// Read at this point, so a request made during the two steps above is served in the
			// same cycle.
			if (itsConfigDump)
				{
				generateConfigurationDump();
				// Cleared after the dump call whether it succeeded or failed, since
				// generateConfigurationDump catches every error itself.
				itsConfigDump = false;
				}

			// Sleep
			int xSleepCount = itsProcessIntervalSecs;
			try
				{
				// configurable sleep interval (in seconds), cut short when a configuration dump is requested
				int z = 0;
				// With the default interval this logs 600 seconds.
				Util_Logger.debug(logger, "Sleeping for " + xSleepCount + " seconds in subscription thread");
				// 600 seconds gives a 600000 ms budget, spent in 100 ms steps, about 6000
				// wake-ups. A dump request ends the wait at the next wake-up.
				while ((!itsConfigDump) && (z < xSleepCount * 1000))
					{
					Thread.sleep(100);
					z+=100;
					}
				}
			catch (Exception x)
				{
				// An interrupt only ends the current sleep early. The loop then goes back to the
				// itsIsReady check and keeps running unless stop() was called.
				;
				}
			} // while
		} // run

	}
