/*
 * Keeps per-data-source IDX settings in maps keyed by data source name and keeps
 * FlowControlManager's stop-file status refreshed from the IDX flow control report. For a source
 * not yet seen, registerDataSource refreshes the status every two seconds until FlowControlManager
 * reports ready. It then loads the source's properties and schedules a daemon thread that repeats
 * the refresh at the configured interval. The getters read maps that only
 * loadDataSourceConfiguration fills, so they see nothing for an unregistered source. The single
 * instance is created on the first getInstance call, and init resets every map.
 */
package au.com.dorrodor.Pdr.Batcher.Processor.IDX;

import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.FileSystem.FilesystemManager;
import au.com.dorrodor.Common.FileSystem.IDX.IDXFlowControlBusinessFunction;
import au.com.dorrodor.Common.FileSystem.IDX.IDXFlowControlParticipant;
import au.com.dorrodor.Common.FileSystem.IDX.IDXFlowControlReport;
import au.com.dorrodor.Common.FileSystem.IDX.fsConnectionIDX;
import au.com.dorrodor.Common.FileSystem.fsConnectionFactoryInt;
import au.com.dorrodor.Common.Java.TimeManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Batcher.Processor.FlowControl.FlowControlManager;
import au.com.dorrodor.Pdr.Batcher.Processor.FlowControl.StopFileParticipantStatus;
import au.com.dorrodor.Pdr.Batcher.Processor.FlowControl.StopFileStatus;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains configuration parameters relating to connectivity for the IDX data source
 * 
 */
public class IDXConfigManager 
{
	private static Logger logger = LoggerFactory.getLogger(IDXConfigManager.class);
	
	/**
	 * Volatile so that other threads see changes; init sets it true, and any failed data source
	 * load sets it false.
	 */
	private volatile boolean allOK = false;
	private List<String> dataSources;
	private Map<String, String> itsJsonSchemaConfig;
	private Map<String, String> itsInboxDirectory;
	private Map<String, String> itsOutboxDirectory;
	private Map<String, List<String>> itsB2BBusinessFunctions;
	private Map<String, List<String>> itsFireAndForgetBusinessFunctions;

	/**
	 * Default Private Constructor
	 */
	private IDXConfigManager()
	{
		init();
	}
	
	/**
	 * Singleton
	 *
	 * Initialization-on-demand holder idiom
	 */
	private static class SingletonHolder
	{
		private static IDXConfigManager instance = new IDXConfigManager();
	}
	public static IDXConfigManager getInstance()
	{
		return SingletonHolder.instance;
	}
	
	/**
	 * Init
	 */
	public void init()
	{
		// Replaces every map, so calling it after registration discards all loaded data source
		// settings.
		try
		{
			this.dataSources = new ArrayList<>();
			this.itsJsonSchemaConfig = new HashMap<>();
			this.itsInboxDirectory = new HashMap<>();
			this.itsOutboxDirectory = new HashMap<>();
			this.itsB2BBusinessFunctions = new HashMap<>();
			this.itsFireAndForgetBusinessFunctions = new HashMap<>();


			this.allOK = true;
		}
		catch (Exception e)
		{
			Util_Logger.errorNoRaise(logger, e, "Error initialising IDX Config Manager: " + e.getMessage());
		}
	}

	/**
	 * Returns true if no red flags during initialisation 
	 */
	public boolean getAllOK()
	{
		return this.allOK;
	}

	/**
	 * Returns inbox directory
	 */
	public String getInboxDirectory(String theDataSource)
	{
		return itsInboxDirectory.get(theDataSource);
	}
	
	/**
	 * Returns outbox directory
	 */
	public String getOutboxDirectory(String theDataSource)
	{
		return itsOutboxDirectory.get(theDataSource);
	}
	
	/**
	 * Returns business functions of type B2B
	 */
	public List<String> getB2BBusinessFunctions(String theDataSource)
	{
		return itsB2BBusinessFunctions.get(theDataSource);
	}
	
	/**
	 * Returns true if the business function is a fire and forget transaction
	 */
	public boolean isBusinessFunctionFireAndForget(String theDataSource, String theBusinessFunctionId)
	{
		// Requires a registered data source: for an unknown one the lookup is null and the stream
		// call throws NullPointerException. The match ignores case, while stored entries are
		// upper-cased.
		return itsFireAndForgetBusinessFunctions.get(theDataSource).stream().anyMatch(theBusinessFunctionId::equalsIgnoreCase);
	}

	/**
	 * Returns JSON schema configuration
	 */
	public String getJsonSchemaConfig(String theDataSource)
	{
		return itsJsonSchemaConfig.get(theDataSource);
	}	

	private int loadDataSourceConfiguration(String theDataSource)
	{
		// The default of 60 seconds is returned even when loading fails partway.
		int flowControlRefreshSecs = 60;
		try
		{
			ConfigurationManager cm = ConfigurationManager.getInstance();
			// Property keys follow "batcher_<source>_<setting>"; for source "IDX" this gives
			// "batcher_IDX_json_schema_config".
			String jsonSchemaConfig = cm.getProperty("batcher_"+theDataSource+"_json_schema_config");
			itsJsonSchemaConfig.put(theDataSource, jsonSchemaConfig);
			
			flowControlRefreshSecs = cm.getPropertyInt("batcher_"+theDataSource+"_flow_control_refresh_secs", 60);

			String inboxDir = cm.getProperty("batcher_"+theDataSource+"_inbox_dir", "Inbox");
			itsInboxDirectory.put(theDataSource, inboxDir);

			String outboxDir = cm.getProperty("batcher_"+theDataSource+"_outbox_dir", "Outbox");
			itsOutboxDirectory.put(theDataSource, outboxDir);
			
			String bfB2BProp = cm.getProperty("batcher_"+theDataSource+"_bf_b2b");
			List<String> bfBusinessToBusiness = new ArrayList<String>();
			// The comma-separated value is split, entries that Util.isBlank rejects are skipped,
			// and the rest are upper-cased.
			if (!Util.isBlank(bfB2BProp))
				for (String bf : Util.getColumns(bfB2BProp, ',')) {
					if (!Util.isBlank(bf))
						bfBusinessToBusiness.add(bf.toUpperCase());
				}
			itsB2BBusinessFunctions.put(theDataSource, bfBusinessToBusiness);

			String fireAndForgetBFProp = cm.getProperty("batcher_"+theDataSource+"_bf_fire_and_forget");
			List<String> bfFireAndForget = new ArrayList<String>();
			if (!Util.isBlank(fireAndForgetBFProp))
			{
				for (String bf : Util.getColumns(fireAndForgetBFProp, ',')) {
					if (!Util.isBlank(bf))
						bfFireAndForget.add(bf.toUpperCase());
				}
			}
			itsFireAndForgetBusinessFunctions.put(theDataSource, bfFireAndForget);

			// The source is recorded only after every property has loaded; an exception skips
			// this, so a later registerDataSource call for the same source tries again.
			if (!dataSources.contains(theDataSource))
				dataSources.add(theDataSource);
		}
		catch (Exception e)
		{
			this.allOK = false;
			Util_Logger.errorNoRaise(logger, e, "Error initialising IDX Config Manager: " + e.getMessage());
		}
		return flowControlRefreshSecs;
	}	
	
	@SuppressFBWarnings(value = "SWL_SLEEP_WITH_LOCK_HELD", justification = "Initialisation of flow control manager only happens when a relevant data source is configured. Only runs at application start up")
	public synchronized void registerDataSource(String theDataSource)
	{
		// The check ignores case, so registering "idx" after "IDX" does nothing.
		if (!dataSources.stream().anyMatch(theDataSource::equalsIgnoreCase))
		{
			FlowControlManager fcm = FlowControlManager.getInstance();
			// Each pass publishes a fresh status before readiness is checked again. The lock is
			// held while sleeping, which blocks other synchronized calls on this instance.
			// Interrupts are swallowed.
			while (!fcm.getIsReady())
			{
				// populate the stop file status cache
				refreshFlowControlStatusCache(theDataSource);
				
				try
				{
					Util_Logger.info(logger, "Waiting for flow control manager to initialise");
					Thread.sleep(2000);
				} catch (Exception e) {};
			}
			
			// Settings are loaded only after flow control is ready, and the returned interval
			// drives the schedule below.
			final int refreshSecs = loadDataSourceConfiguration(theDataSource);

			// Start refresh task
			ScheduledExecutorService execService = Executors.newScheduledThreadPool(1, new ThreadFactory()	
			{
				public Thread newThread(Runnable r) 
				{
					Thread th = Executors.defaultThreadFactory().newThread(r);
					th.setName("IDX_FLOW_CONTROL_MANAGER");
					th.setDaemon(true);
					return th;
				}
			});
			
			// The first refresh runs one interval after registration, and later runs wait that
			// long after the previous run ends. A non-positive interval makes this call throw
			// IllegalArgumentException.
			execService.scheduleWithFixedDelay(
				new Runnable() 
				{
					public void run() 
					{
						// Goes through the synchronized method, so scheduled refreshes are
						// serialized with registrations.
						getInstance().refreshFlowControlStatusCache(theDataSource);
					}
				}, refreshSecs, refreshSecs, TimeUnit.SECONDS);
		}
	}
	
	/**
	 * Update the stop file status for the supplied data source using the IDX Flow Control Report.
	 * 
	 * @param ds data source
	 */
	public synchronized void refreshFlowControlStatusCache(String ds)
	{
		// Builds one participant entry for each participant and business function pair in the
		// report and hands the result to FlowControlManager. A null report or participant list
		// still publishes a status with no participants.
		FilesystemManager fm = FilesystemManager.getInstance();
		fsConnectionFactoryInt fcfi = null;
		fsConnectionIDX conn = null;
		try
		{
			Util_Logger.info(logger, "Refreshing IDX flow control status for data source [%s]", ds);
			
			fcfi = fm.getDataSourceFactoryForSource(ds);
			conn = (fsConnectionIDX) fcfi.getConnection(ds);
			
			IDXFlowControlReport flowControlStatusReport = conn.getFlowControlReport();
			StopFileStatus sfs = new StopFileStatus();
			sfs.asAtDate = TimeManager.getCurrDate();
			sfs.dataSourceId = ds;

			if (flowControlStatusReport != null && flowControlStatusReport.participants != null)
			{
				for (IDXFlowControlParticipant participant : flowControlStatusReport.participants)
				{
					if (participant.businessFunctions != null)
					{
						for (IDXFlowControlBusinessFunction bf : participant.businessFunctions)
						{
							StopFileParticipantStatus sfps = new StopFileParticipantStatus();
							// The entry key comes from FlowControlManager so that it matches the
							// keys that manager uses for limits.
							sfps.id = FlowControlManager.getFlowControlLimitId(participant.participantId, bf.businessFunctionId);
							sfps.participantId = participant.participantId;
							sfps.businessFunction = bf.businessFunctionId;
							sfps.setMessageStatus(bf.messageStatus);
							sfps.messageCount = bf.messageCount;
							sfps.stoppedDate = bf.messageBreachedTimestamp;
							
							sfs.participants.add(sfps);
						}
					}
				}
			}
			
			FlowControlManager.getInstance().setStopFileStatus(sfs);
		}
		catch (Exception e)
		{
			Util_Logger.errorNoRaise(logger, e, "Unable to refresh IDX flow control cache for data source [%s]: %s", ds, e.getMessage());
		}
		finally 
		{
			// Runs even when reading the report failed; conn is still null if getConnection threw.
			if (fcfi != null)
			{
				fcfi.freeConnection(conn);
			}			
		}
	}
}
