package au.com.dorrodor.Pdr.Monitor.Collectors;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.TimeManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Threading.threadMonitorCPU;
import au.com.dorrodor.Common.Threading.threadMonitorCheckInt;
import au.com.dorrodor.Common.Threading.threadMonitorStatusItem;
import au.com.dorrodor.Common.Web.WebClient;
import au.com.dorrodor.Common.Web.WebClientAuthHMAC;
import au.com.dorrodor.Common.Web.WebClientRequest;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebHttpResponse;
import au.com.dorrodor.Common.XML.XmlUtilities;
import au.com.dorrodor.Pdr.Common.Monitor.pdrLoggerRec;
import au.com.dorrodor.Pdr.Common.Monitor.pdrMonitorDataSet;
import au.com.dorrodor.Pdr.Common.Monitor.pdrMonitorRec;
import au.com.dorrodor.Pdr.Common.Monitor.pdrPerformanceRec;
import au.com.dorrodor.Pdr.Monitor.Config.ConfigWrapper;
import au.com.dorrodor.Pdr.Monitor.Config.pdrMonitorConfigManager;
import au.com.dorrodor.Pdr.Monitor.Config.pdrMonitorDataInterchangePerfSLA;
import au.com.dorrodor.Pdr.Monitor.Config.pdrMonitorLookupManager;
import au.com.dorrodor.Pdr.Monitor.Config.pdrMonitorServiceStatus;
import au.com.dorrodor.Pdr.Monitor.Config.pdrMonitorSource;
import au.com.dorrodor.Pdr.Monitor.Config.pdrMonitorSystem;

import com.thoughtworks.xstream.XStream;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.net.Socket;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class to collect monitoring information from a Pdr service
 * This is a runnable thread that polls a host periodically 
 * for data and stores that locally
 */
public class pdrMonitorCollector implements Runnable, threadMonitorCheckInt
{
	private static Logger logger = LoggerFactory.getLogger(pdrMonitorCollector.class);
	
	/**
	 * The number of consecutive poll cycles with data before entering catchup mode
	 */
	private static final int PollCyclesToCatchupMode = 3;

	/** 
	 * A reference to global configuration properties for the monitor service
	 */
	private ConfigWrapper itsGlobalConfig;

	/**
	 * The PDR_MONITOR_ID for this collector
	 */
	private int itsConfigId;

	/**
	 * The configuration data for this collector (from the database)
	 */
	private volatile pdrMonitorSource itsSourceConfig;

	/**
	 * The configuration data for this collector's system (from the database)
	 */
	private pdrMonitorSystem itsSystemConfig;
	
	/**
	 * The flag to indicate whether this collector is running or not
	 */
	private volatile boolean itsIsRunning;
	
	/**
	 * The web client used to poll the source host
	 */
	private WebClient itsWebClient;

	/**
	 * The total cpu time taken, updated on each poll cycle
	 */
	private threadMonitorCPU itsCpuProcessStats;

	/**
	 * The number of logging rows received so far
	 */
	private volatile long itsLoggingRowsProcessed;

	/**
	 * The number of performance rows received so far
	 */
	private volatile long itsPerformanceRowsProcessed;
	
	/**
	 * The last active status for this collector
	 */
	private Boolean itsLastActiveStatus;

	/**
	 * The last active status date for this collector
	 */
	private Date itsLastActiveStatusDate;
	
	/**
	 * The last running status for this collector
	 */
	private Boolean itsLastRunningStatus;

	/**
	 * The last running status date for this collector
	 */
	private Date itsLastRunningStatusDate;
	
	/**
	 * Flag to indicate whether we currently have valid database configuration for monitor
	 */
	private volatile boolean itsHasDatabaseConfig;
	
	/**
	 * The constructor to initialise this collector
	 * This should be called prior to running the collector
	 * @param c - a reference to global configuration properties for the monitor service
	 * @param theConfigId - the ID for this source (i.e. PDR_MONITOR_ID)
	 */
	public pdrMonitorCollector(ConfigWrapper c, int theConfigId)
	{
		itsGlobalConfig = c;
		itsConfigId = theConfigId;

		//Initialise the process information
		itsCpuProcessStats = new threadMonitorCPU(0);

		//Initialise status data
		itsHasDatabaseConfig = false;
		
		//Extract the source configuration for this collector
		updateSourceConfig();
		
		//Create an instance of a web client for calling out
		itsWebClient = pdrMonitorConfigManager.getInstance().createWebClient();
		
		//Initialise as running
		itsIsRunning = true;
	}

	/**
	 * The unique ID of this collector
	 * @return - the ID of this collector
	 */
	public int getId()
	{
		return itsConfigId;
	}
	
	/**
	 * Extracts the config properties associated with this collector from the database 
	 */
	private synchronized void updateSourceConfig()
	{
		//Extract the source record from the database for our ID
		pdrMonitorConfigManager configManager = pdrMonitorConfigManager.getInstance();		
		// A null source means the row was removed; the old itsSourceConfig is kept so getters
		// still work, but getCollectorIsActive turns false and polling pauses until the row
		// returns.
		pdrMonitorSource source = configManager.getSource(itsConfigId);
		if (source != null)
		{
			//We have the configuration for this source
			itsSourceConfig = source;
			itsHasDatabaseConfig = true;

			//Extract the system configuration for our system ID
			pdrMonitorSystem s = null;
			try
			{
				// A failed system lookup keeps the previous itsSystemConfig, so a transient error
				// does not switch the system off.
				s = configManager.getSystem(itsSourceConfig.System_Id);
				if (s != null)
					itsSystemConfig = s;
			}
			catch (Exception ex)
			{
				Util_Logger.warning(logger, ex, "Unable to refresh system configuration in collector: " + ex.getMessage());
			}
		}
		else
		{
			itsHasDatabaseConfig = false;
			Util_Logger.warning(logger, "Detected collector configuration has been removed from database, pausing collector");			
		}
	}
	
	/**
	 * A friendly name for this collector
	 * @return - the name of this collector
	 */
	public String getName()
	{
		return "COLLECTOR_SOURCE_" + itsSourceConfig.pdr_monitor_id;
	}
	
	/**
	 * Indicates whether this collector is currently running
	 * @return - true if collector is currently running
	 */
	public boolean getIsRunning()
	{
		return itsIsRunning;
	}
	
	/**
	 * Stops the collector thread
	 */
	public void stop()
	{
		itsIsRunning = false;
	}

	/**
	 * Indicates the system name being collected by this collector
	 * @return - the name of the system being collected by this collector
	 */
	public String getSystem()
	{
		return itsSourceConfig.System_Id;
	}

	/**
	 * Indicates the application name being collected by this collector
	 * @return - the name of the application being collected by this collector
	 */
	public String getApplication()
	{
		return itsSourceConfig.App_Name;
	}
	
	/**
	 * Indicates whether the collector is marked as being active
	 * This is based on system and source configuration
	 * @return - true if this collector is marked active, false otherwise
	 */
	public boolean getCollectorIsActive()
	{
		//Our collector is only active if we have a database configuration to use, and it itsIsRunning is true
		return (itsIsRunning && itsHasDatabaseConfig);		
	}
	
	/**
	 * Indicates whether this collector's parent system is turned on
	 * @return - true if this collector's system is turned on
	 */
	protected boolean getSystemIsActive()
	{
		boolean systemActive = false;
		if (itsSystemConfig != null)
			systemActive = Util.intToBoolean(itsSystemConfig.Is_Active);
		return systemActive;
	}
	
	/**
	 * Indicates whether this collector is currently enabled
	 * @return - true if the collector is currently enabled, otherwise false
	 */
	protected boolean getSourceIsEnabled()
	{
		//Start with system active
		boolean systemIsActive = getSystemIsActive();

		//If we have a source instance, we depend on system/source being active		
		if (itsSourceConfig != null)
			systemIsActive = systemIsActive && Util.intToBoolean(itsSourceConfig.IsActive); 
			
		return systemIsActive;		
	}
	
	/**
	 * Checks if we have a connection to the source collector host
	 * @return - true if we have no problem connecting to the server
	 */
	protected boolean getSourceIsRunning()
	{
		int attempts = 0;
		
		boolean serverIsRunning = false;
		try
		{
			//Attempt to connect to the service socket
			Socket s = new Socket(itsSourceConfig.Hostname, itsSourceConfig.Port);
			serverIsRunning = true;
			s.close();
		}
		catch (Exception ex)
		{
			//Server is not running
			serverIsRunning = false;
		}
		
		return serverIsRunning;		
	}
	
	/**
	 * The last checked stored status for this collector
	 * @return - true if host is running, false if not running, null if not yet checked
	 */
	public Boolean getLastRunningStatus()
	{
		return itsLastRunningStatus;
	}
	
	/**
	 * The date of the last status check
	 * @return - the date of the last running status check
	 */
	protected Date getLastRunningStatusDate()
	{
		return itsLastRunningStatusDate;
	}
	
	/**
	 * Gets the last stored active status for this collector
	 * @return - true if last active status is true
	 */
	public Boolean getLastActiveStatus()
	{
		return itsLastActiveStatus;
	}

	/**
	 * The date of the last active status change
	 * @return - the date of the last active status change
	 */
	protected Date lastActiveStatusDate()
	{
		return itsLastActiveStatusDate;
	}
	
	/**
	 * Indicates whether we have this source setup to automatically determine Active/Inactive
	 * @return - true if IsAutoActive is set for this source
	 */
	protected boolean getIsAutoActive()
	{
		return Util.intToBoolean(itsSourceConfig.IsAutoActive);
	}
	
	/**
	 * Indicates whether this collector is currently 'active'
	 * An active collector is one that is running on a host that is running
	 * @return - true if collector system and collector itself are active
	 */
	protected boolean getIsActive()
	{
		boolean activeInactiveChange = false; 
		boolean statusChanged = false; 
		
		//Check if we're currently running
		boolean sourceIsRunning = getSourceIsRunning();
		
		//Extract the enabled status
		boolean sourceIsEnabled = getSourceIsEnabled();
						
		//The default for our combined active/running status is the enabled
		boolean combinedStatus = sourceIsEnabled;
		
		// An enabled source that is not auto active stays active even when its socket is
		// unreachable; only auto active sources follow the running state.
		if (combinedStatus)
		{	
			if (this.getIsAutoActive())
			{
				//We're automatically determined, our combined status is now our running status
				combinedStatus = sourceIsRunning;
			}
		}

		//If we've not had a previous active status, report it
		if (itsLastActiveStatus == null)
		{
			activeInactiveChange = true;
		}
		else if (combinedStatus != itsLastActiveStatus)
		{
			activeInactiveChange = true;
			statusChanged = true;
		}

		//Report any change in active status
		if (activeInactiveChange)
		{
			//Report the change
			Util_Logger.info(logger, "Detected source at " + itsSourceConfig.Hostname + " on Port " + itsSourceConfig.Port + " is now " + (combinedStatus ? "ACTIVE" : "INACTIVE") +  " for monitoring");
			
			//Store this active/inactive status
			itsLastActiveStatus = combinedStatus;
			itsLastActiveStatusDate = TimeManager.getCurrDate();
		}

		//If we have a source that is enabled,
		//Report any change in running status
		if (sourceIsEnabled)
		{
			// The flag is reused for the running status; the running state is only tracked while
			// the source is enabled, so a disabled source keeps its last running value.
			activeInactiveChange = false;
			if (itsLastRunningStatus == null)
			{
				//No previous running status, report it
				activeInactiveChange = true;
			}
			else if (sourceIsRunning != itsLastRunningStatus)
			{
				//Running status has changed
				activeInactiveChange = true;
				statusChanged = true;
			}

			if (activeInactiveChange)
			{
				//Only report running statuses if we're not auto active
				if (!getIsAutoActive())
					Util_Logger.info(logger, "Detected source at " + itsSourceConfig.Hostname + " on Port " + itsSourceConfig.Port + " is now " + (sourceIsRunning ? "RUNNING" : "STOPPED"));
				
				itsLastRunningStatus = sourceIsRunning;
				itsLastRunningStatusDate = TimeManager.getCurrDate();
			}
		}

		//If we've reported a status change, it's time to report that externally
		if (statusChanged)
		{
			// Only a real transition, not the first observation, is reported to the manager.
			pdrMonitorCollectorManager.getInstance().reportCollectorStatusChange(this.itsSourceConfig.System_Id);
		}

		//Return the active/inactive status
		return combinedStatus;
	}
	
	/**
	 * Updates the current process statistics within this collector
	 */
	private void updateProcessStats()
	{
		//Start off with zero CPU time
		long cpuTime = 0;
		
		//Use the CPU time for the current thread
		ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
		if (threadMXBean.isCurrentThreadCpuTimeSupported())
		{
			//Get the current thread CPU
			cpuTime = threadMXBean.getCurrentThreadCpuTime();
		}
		
		//Store that in our process
		itsCpuProcessStats = new threadMonitorCPU(cpuTime);
	}
	
	/*
	 * Methods to implement threadMonitorCheckInt
	 */
	
	public boolean getCheckIsAvailable()
	{
		//Only available if it's enabled for sending heartbeats
		pdrMonitorSource source = pdrMonitorConfigManager.getInstance().getSource(itsConfigId);
		// A timeout of zero or less turns the inactivity check off for this source.
		return (source.InactivityTimeoutSecs > 0);
	}
	
	public Date getCheckTimestamp()
	{
		return pdrMonitorConfigManager.getInstance().getSource(itsConfigId).LastActive;
	}
	
	public int getCheckBusinessCycleSeconds()
	{
		// The inactivity timeout doubles as the business cycle length the thread monitor checks
		// LastActive against.
		return pdrMonitorConfigManager.getInstance().getSource(itsConfigId).InactivityTimeoutSecs;
	}
	
	public String getCheckDescription()
	{
		return "pdrMonitorCollector";
	}
	
	public boolean getCheckIsFatal()
	{
		return true;
	}
	
	//Nothing to do
	public void resetThread(){};
	
	/**
	 * Retrieves a status report for this collector
	 * @return - a status report for this collector
	 */
	public threadMonitorStatusItem getStatusReport()
	{
		//Initialise a status report for the host service
		threadMonitorStatusItem item = new threadMonitorStatusItem("Thread " + itsSourceConfig.pdr_monitor_id);
		
		//The hostname of this collector
		item.addItem("Hostname", itsSourceConfig.Hostname);
		item.addItem("Port", itsSourceConfig.Port);		
		
		item.addItem("Application", itsSourceConfig.App_Name);
		item.addItem("Version", itsSourceConfig.App_Version);
		
		//Add the number of rows we've received
		item.addItem("Performance Rows", itsPerformanceRowsProcessed);
		item.addItem("Logging Rows", itsLoggingRowsProcessed);
		
		//Add the current monitoring status
		item.addItem("Status", this.getIsActive() ? "ACTIVE" : "INACTIVE");
		if (itsSourceConfig.LastActive != null)
		{
			item.addItem("Last Active", Util.dateToStr(itsSourceConfig.LastActive, "dd/MM/yyyy HH:mm:ss"));
		}
		
		//If we have been updated with CPU time, report that
		if (itsCpuProcessStats != null)
		{
			// Reading under the stats object's lock; updateProcessStats replaces the reference, so
			// the read sees one object throughout.
			synchronized(itsCpuProcessStats)
			{
				if (itsCpuProcessStats.getCPUTime() > 0)
				{
					//Report CPU time taken by this collector thread
					item.addItem("CPU time", Long.toString(itsCpuProcessStats.getCPUTime()) + " " + itsCpuProcessStats.getCPUTimeValue());
				}
			}
		}
		
		//Return the status report
		return item;
	}
	
	/**
	 * Insert a number of sequence elements to the database
	 * @param mds - The data set holding the records to insert
	 * @param theResultType - The type of data in the sequence elements
	 * @param theTable The name of the table to insert into
	 * @throws ApplicationException if there is an error inserting records
	 */
	private <T extends Object> void insertData(pdrMonitorDataSet<T> mds, Class<T> theResultType, String theTable) throws ApplicationException 
	{
		Connection dbConn = null;

		try
		{
			//Get a list of the monitor items that we can turn into rows
			List auditRows = new ArrayList();

			//Extract each record and store
			for (Object o : mds.getMonitorRecs())
			{
				if (o != null)
				{
					pdrMonitorRec rec = (pdrMonitorRec) o;

					//Set a reference back to our Monitor PDR ID and transaction id
					rec.setPdrMonitorId(this.itsSourceConfig.pdr_monitor_id);
					rec.setMonitorTransactionId(mds.getTransactionId());
					auditRows.add(rec);
				}
			}

			//Get a use of a database connection to insert audit entries now
			dbConn = DbManager.getDbConnection();
			
			//Insert the audit records
			DbManager.insertObjects(dbConn, theResultType, null, theTable, auditRows);
			
			//Also update when we have received our latest data successfully
			itsSourceConfig = pdrMonitorConfigManager.getInstance().getSource(itsConfigId);
			
			// LastActive is the timestamp read by getCheckTimestamp, so a successful insert is
			// what keeps the inactivity check from firing.
			itsSourceConfig.LastActive = TimeManager.getCurrDate();
			DbManager.updateObject(dbConn, pdrMonitorSource.class, null, "PDR_MONITOR_SOURCE", itsSourceConfig);

			//Commit the changes
			dbConn.commit();
		}
		catch (Exception e)
		{
			//Log the error and raise it to the caller
			Util_Logger.error(logger, e, "Error inserting logging records: " + e.getMessage());
		}
		finally
		{
			//Release the database connection
			DbManager.freeDbConnection(dbConn);
		}		
	}
	
	/**
	 * Creates a service status for this collector in a simplified pdrMonitorServiceStatus object
	 * @return - a service status representing this collector
	 */
	public pdrMonitorServiceStatus getServiceStatus()
	{
		//Generate a status for this collector			
		pdrMonitorServiceStatus status = new pdrMonitorServiceStatus();
		status.InstanceId = itsSourceConfig.Instance_Id;
		status.PdrMonitorId = itsSourceConfig.pdr_monitor_id;			
		status.ServiceName = itsSourceConfig.App_Label;		
		// A source never checked for running is reported as not running.
		status.IsRunning = (this.itsLastRunningStatus == null ? false : this.itsLastRunningStatus);
				
		return status;
	}

	/**
	 * Perform a single poll cycle of this collector agent (i.e. log or monitor)
	 * @param theResourceURI - the monitor API resource to collect from (i.e. log or monitor)
	 * @param theAPIKey - the HMAC API key for this collector
	 * @param theResultType A data object for the type of data received
	 * @param theTable - the table to store data in
	 * @return - true if we successfully retrieved and processed data, otherwise false if the call failed or no data was received 
	 */
	protected <T extends Object> boolean executePollCycle(String theResourceURI, String theAPIKey, Class<T> theResultType, String theTable)
	{
		Util_Logger.info(logger, "Polling " + itsSourceConfig.Hostname + " for " + theResourceURI  + " on Port " + itsSourceConfig.Port);
		
		boolean receivedData = false;
		try
		{
			//Make a reference to our lookup manager
			pdrMonitorLookupManager lookupManager = pdrMonitorLookupManager.getInstance();
			
			//Return a monitor serialized with data from the client			
			String url = itsSourceConfig.getBaseURL() + "/api/monitor/" + theResourceURI;
			itsWebClient.setAuthProvider(new WebClientAuthHMAC().setAPIKey(theAPIKey));

			WebClientRequest request = WebClientRequest.builder().GET();
			WebHttpResponse response = itsWebClient.send(url, request);
			
			//A 200 code indicates the call succeeded
			if (response.ReturnCode == 200)
			{
				//Has data to return
				if (!Util.isBlank(response.Body))
				{
					//Retrieve the monitor resource content to convert back to a pdrMonitorDataSet object
					XStream converter = XmlUtilities.getConverter();
					// Annotations must be processed before fromXML so element aliases in the body
					// map onto pdrMonitorDataSet and the record class.
					converter.processAnnotations(pdrMonitorDataSet.class);
					converter.processAnnotations(theResultType);

					//Only accept the standard value types and the monitor record types in the content
					XStream.setupDefaultSecurity(converter);
					// XStream rejects any type not on this list once default security is set up,
					// so a new record class outside the monitor package must be allowed here or
					// deserialising it will fail.
					converter.allowTypes(new Class[] { pdrMonitorDataSet.class, theResultType });
					converter.allowTypesByWildcard(new String[] { pdrMonitorDataSet.class.getPackage().getName() + ".**" });

					//Turn the returned content back into the original object type
					//This is an unchecked cast since pdrMonitorDataSet is generic
					@SuppressWarnings("unchecked")
					pdrMonitorDataSet<T> mds = (pdrMonitorDataSet<T>) converter.fromXML(response.Body);
					
					Util_Logger.debug(logger, "Received Monitor Transaction ID " + mds.getTransactionId());
					
					//Process the response as either log or performance data
					if (theResultType == pdrPerformanceRec.class)
					{
						//We need to enrich the performance records with known lookup fields
						for (pdrPerformanceRec rec : (List<pdrPerformanceRec>) mds.getMonitorRecs())
						{
							if (rec != null)
							{
								//If we don't have a confidentiality
								//set it based on the first word in the filename
								if (Util.isBlank(rec.getConfidentiality()) && !Util.isBlank(rec.getFilename())) 
								{
									//Confidentiality is set in the filename
									if (rec.getFilename().toUpperCase().startsWith("PUBLIC"))
										rec.setConfidentiality("PUBLIC");
									else
										rec.setConfidentiality("PRIVATE");
								}
								
								//Derive the interval end date where there is performance configuration for this file
								if (rec.getFileId() != null)
								{
									//We will use the file ID directly, and only reset to legacy if it has that
									pdrMonitorDataInterchangePerfSLA c = pdrMonitorConfigManager.getInstance().getPerfConfig(rec.getFileId());
									
									//Check if we are pointed at legacy performance data, and don't have an SLA
									if (rec.getFileId().endsWith("_LEGACY") && c == null)
									{
										//See if there is a non-legacy configuration
										String legacyFileId = rec.getFileId().replaceAll("_LEGACY", "");
										c = pdrMonitorConfigManager.getInstance().getPerfConfig(legacyFileId);
									}
									
									//Check if we now have configuration we need to interrogate
									if (c != null)
									{
										//Check we have this item available in the filename
										String[] nameParts = rec.getFilename().split("_");
										// IntervalItemInFilename is a zero-based index into the
										// underscore-separated filename; for
										// PUBLIC_X_202401010930.csv an index of 2 gives the token
										// checked below as an integer date.
										if (nameParts != null && nameParts.length > c.IntervalItemInFilename)
										{
											//Found in the file name at the position configured
											String intervalItem = nameParts[c.IntervalItemInFilename];
											
											//See if that is an integer, if so we can turn it into a date
											if (Util.isInteger(intervalItem))
											{
												try
												{
													// A token that is an integer but not a valid
													// yyyyMMddHHmm value leaves the interval end date
													// unset instead of failing the record.
													rec.setIntervalEndDate(Util.strToDate(intervalItem, "yyyyMMddHHmm"));
												}
												catch (Exception e)
												{
													//Ignore an interval item that can't be parsed
												}
											}
										}										
									}									
								}
								
								//If we haven't been given the thread processing times, copy from the main times
								if (rec.getThreadProcessStartDate() == null)
									rec.setThreadProcessStartDate(rec.getStartDate());
								if (rec.getThreadProcessEndDate() == null)
									rec.setThreadProcessEndDate(rec.getEndDate());
								
								lookupManager.addLookups(this.itsSourceConfig.pdr_monitor_id, rec);
							}
						}
					}
					else if (theResultType == pdrLoggerRec.class)
					{
						//Need to truncate any long logging messages
						for (pdrLoggerRec rec : (List<pdrLoggerRec>) mds.getMonitorRecs())
						{
							//Check we have a message and it's greater than 1000 characters
							if (rec != null && !Util.isBlank(rec.getMessage()) && rec.getMessage().length() > 1000)
								rec.setMessage(rec.getMessage().substring(0, 997) + "..."); 
						}						
					}
					
					//Check if we have any audit items to process
					if (!mds.getMonitorRecs().isEmpty())
					{
						//Insert the data into the database
						this.insertData(mds, theResultType, theTable);
						
						//Keep track of our data received 
						if (theResultType == pdrPerformanceRec.class)
						{
							itsPerformanceRowsProcessed += mds.getMonitorRecs().size();
							
							//Store for namespace lookup
							for (pdrPerformanceRec rec : (List<pdrPerformanceRec>) mds.getMonitorRecs())
							{
								// Every performance record is recorded as a file event for this
								// collector, including records inserted under any file ID.
								pdrMonitorConfigManager.getInstance().addPerfFileEvent(itsConfigId, rec.getFileId());
							}							
						}
						else
							itsLoggingRowsProcessed += mds.getMonitorRecs().size(); 

						//We actually have data
						receivedData = true;
					}
					
					//Need to acknowledge receipt of this transaction back to the source system
					String receiptURL = itsSourceConfig.getBaseURL() + "/api/monitor/receipt";
					
					itsWebClient.setAuthProvider(new WebClientAuthHMAC().setAPIKey(theAPIKey));

					WebClientRequest receiptRequest = WebClientRequest.builder().
				           addContentType(WebContent.MediaType.TEXT_PLAIN).POST();
					// The receipt is sent even when the data set held no records, so the source
					// can move past an empty transaction; if the insert failed, its error is
					// raised past here and no receipt is sent.
					WebHttpResponse receiptResponse = itsWebClient.send(receiptURL, receiptRequest, mds.getTransactionId());

					//Report the occurrence of this successful transaction
					if (receiptResponse.ReturnCode == 200)
					{
						Util_Logger.info(logger, "Successfully processsed Monitor TransactionId " + mds.getTransactionId() + " from " + url);
					}
					else
					{
						Util_Logger.warning(logger, "Detected error acknowledging Monitor TransactionId " + mds.getTransactionId() + " from " + url + ", response code is " + receiptResponse.ReturnCode);
					}
				} 

				//Save all pending lookups into the database now
				lookupManager.saveToDatabase(false); 				
			}
			else
			{
				Util_Logger.error(logger, "Detected error retrieving performance data from " + url + ", response code is " + response.ReturnCode);
			}
		}
		catch (Exception ex)
		{
			Util_Logger.errorNoRaise(logger, ex, "Error polling data from " + itsSourceConfig.Hostname + " for " + theResourceURI + ": " + ex.getMessage());
		}
		
		//Return whether we actually ended up with data to process
		return receivedData;
	}
	
	/**
	 * The main run method for this collector
	 */
	public void run()
	{
		Util_Logger.info(logger, "Initiated thread " + this.getId() + " collecting from host : " + itsSourceConfig.Hostname + " on port " + itsSourceConfig.Port);

		//Continue polling until flagged to stop
		boolean hadData = false;
		int catchupCycles = 0;
		int pollSecs = itsGlobalConfig.Monitor.Polling.StandardModeSecs;
		
		while (this.getIsRunning())
		{
			//Reset our do we have data flag for this poll
			hadData = false;
			
			//Reset our failed status
			boolean failedCollection = false;
			
			//We only collect if the source is active and our collector is active
			if (this.getIsActive() && this.getCollectorIsActive())
			{								
				//Extract any log records since the last poll
				try
				{
					hadData = executePollCycle("logger", itsSourceConfig.API_Key, pdrLoggerRec.class, "PDR_MONITOR_LOG_MESSAGES");
				}
				catch (Exception ex)
				{
					Util_Logger.errorNoRaise(logger, ex, "Error performing poll cycle for log data: " + ex.getMessage());
					// executePollCycle catches its own errors, so this flag is set only by
					// exceptions raised outside its try block.
					failedCollection = true;
				}				
				
				try
				{
					//Poll for performance data only if the log poll returned no data
					hadData = (hadData || executePollCycle("performance", itsSourceConfig.API_Key, pdrPerformanceRec.class, "PDR_MONITOR_PERFORMANCE"));
				}
				catch (Exception ex)
				{
					Util_Logger.errorNoRaise(logger, ex, "Error performing poll cycle for performance data: " + ex.getMessage());
					failedCollection = true;
				}
							
				//Keep track of when we initiate and count the polling with data
				if (!hadData)
				{
					//We don't have data, we're definitely out of catchup
					catchupCycles = 0;
					
					//Check if we have transitioned back from catchup mode
					if (pollSecs == itsGlobalConfig.Monitor.Polling.CatchupModeSecs)
					{
						pollSecs = itsGlobalConfig.Monitor.Polling.StandardModeSecs;
						Util_Logger.info(logger, "Leaving catchup mode");
					}
				}
				else 
				{
					//We have data
					catchupCycles++;
					
					//Check if we have had data for enough cycles
					if (catchupCycles >= PollCyclesToCatchupMode)
					{
						//We have crossed the threshold, enter catchup if not already in it
						if (pollSecs == itsGlobalConfig.Monitor.Polling.StandardModeSecs)
						{
							//Reduce the wait time to keep up
							pollSecs = itsGlobalConfig.Monitor.Polling.CatchupModeSecs;
							Util_Logger.info(logger, "Entering catchup mode");
						}						
					}
				}
			}
			else
			{
				Util_Logger.debug(logger, "Collector thread is now inactive, skipping poll cycle");
			}
			
			//Record the CPU time before sleeping
			try
			{
				//When finished this collect cycle, get the CPU time used by this thread so far
				updateProcessStats();
				
				//Wait for a period
				Thread.sleep((failedCollection ? itsGlobalConfig.Monitor.Polling.FailWaitSecs : pollSecs) * 1000);
			}
			catch (Exception ex)
			{
				//Ignore this
			}
			
			//Get the latest source configuration from our database
			updateSourceConfig();
		}
	}
}
