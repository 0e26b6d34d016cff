package au.com.dorrodor.Pdr.Monitor;

import au.com.dorrodor.Common.Application.ApplicationInt;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.TimeManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.LogMarker;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Threading.threadMonitor;
import au.com.dorrodor.Common.Web.WebServerManager;
import au.com.dorrodor.Pdr.Common.Monitor.pdrMonitorConfig;
import au.com.dorrodor.Pdr.Common.Monitor.pdrMonitorManager;
import au.com.dorrodor.Pdr.Monitor.Collectors.pdrMonitorCollectorManager;
import au.com.dorrodor.Pdr.Monitor.Config.ConfigWrapper;
import au.com.dorrodor.Pdr.Monitor.Config.pdrMonitorConfigManager;
import au.com.dorrodor.Pdr.Monitor.Config.pdrMonitorLookupManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PDR MONITOR SERVICE:
 *
 *         - loads the monitored systems, sources and settings from the database, at start and every
 *           pdrMonitorConfigManager.DATABASE_REFRESH_CYCLE_MINS minutes, starting a collector thread for
 *           each active source of an active system
 *         - runs the collector manager's outage check
 *         - serves the Monitor web API (au.com.dorrodor.Pdr.Monitor.API)
 *         - purges log and performance rows older than Monitor/Data/RetentionLogDays and RetentionPerfDays
 */
public class pdrMonitor implements Runnable, ApplicationInt
{
	private static Logger logger = LoggerFactory.getLogger(pdrMonitor.class);

	/**
	 * Read once when the class loads, from the "config" system property.
	 */
	public static final String CONFIGURATION_FILE = System.getProperty("config", "pdrMonitor.xml");
	public static final String APP_NAME = "pdrMonitor";
	public static final String VERSION = "1.4.2";
	public static final int PURGE_CYCLE_MINS = 60;

	private ConfigWrapper itsConfig;
	private volatile boolean itsIsRunning;
	private Date itsNextPurge;

	/**
	 * Initialises the monitor, its collectors and its web API
	 * @param theConfig - the application configuration
	 * @throws Exception - if the monitor configuration cannot be loaded from the database
	 */
	public pdrMonitor(ConfigWrapper theConfig) throws Exception
	{
		itsConfig = theConfig;

		// The Monitor keeps its own log records (/api/monitorstatus) and a temporary folder (archives)
		pdrMonitorConfig monitorConfig = new pdrMonitorConfig();
		monitorConfig.itsAppInstanceId = "";
		monitorConfig.itsMaxCacheRecords = theConfig.Monitor.LogRecordCacheSize;
		monitorConfig.enableListener = true;
		pdrMonitorManager monitorManager = pdrMonitorManager.getInstance();
		monitorManager.init(monitorConfig);
		monitorManager.setAppDetails(this);

		// Load the systems, sources and settings; a refresh also starts the collectors of new sources
		pdrMonitorCollectorManager collectorManager = pdrMonitorCollectorManager.getInstance();
		// The collector manager is configured before the first load, which starts collectors.
		collectorManager.configure(theConfig);
		pdrMonitorConfigManager configManager = pdrMonitorConfigManager.getInstance();
		configManager.setConfig(theConfig, true);
		configManager.loadFromDatabase();

		threadMonitor.getInstance().addThreadManaged(collectorManager, "COLLECTOR_MANAGER", true);

		WebServerManager webServer = WebServerManager.getInstance();
		// Handlers are added only when the web server is enabled.
		if (webServer.getIsEnabled())
			webServer.addHandlersFromPackage("au.com.dorrodor.Pdr.Monitor.API");

		itsIsRunning = true;
		Util_Logger.info(LogMarker.APP_STATE, logger, "pdrMonitor v%s with configuration [%s] initialisation complete", VERSION, CONFIGURATION_FILE);
	}

	/**
	 * Deletes the log and performance rows older than the configured retention days
	 */
	void purge()
	{
		purgeTable("PDR_MONITOR_LOG_MESSAGES", "EVENT_DATE", itsConfig.Monitor.Data.RetentionLogDays);
		purgeTable("PDR_MONITOR_PERFORMANCE", "START_DATE", itsConfig.Monitor.Data.RetentionPerfDays);
	}

	private void purgeTable(String theTable, String theDateColumn, Integer theRetentionDays)
	{
		// A null, zero or negative retention turns purging off for that table.
		if ((theRetentionDays == null) || (theRetentionDays <= 0))
			return;

		// The cutoff is midnight today less the retention days; only rows strictly before it are
		// deleted. With 7 days, rows from midnight seven days ago onward stay.
		Date cutoff = Util.dateOffset(Util.dateTruncateTime(TimeManager.getCurrDate()), -theRetentionDays, Calendar.DATE);
		Connection conn = null;
		try
		{
			conn = DbManager.getDbConnection();
			// Table and column come only from purge; the cutoff is bound as a parameter.
			try (PreparedStatement stmt = conn.prepareStatement("delete from " + theTable + " where " + theDateColumn + " < ?"))
			{
				stmt.setTimestamp(1, new Timestamp(cutoff.getTime()));
				int rows = stmt.executeUpdate();
				conn.commit();
				Util_Logger.info(logger, "Purged " + rows + " rows older than " + theRetentionDays + " days from " + theTable);
			}
		}
		catch (Exception e)
		{
			// Logged, not thrown, so a failed purge does not end the run loop; the next attempt
			// follows the purge cycle.
			Util_Logger.errorNoRaise(logger, e, "Error purging " + theTable + ": " + e.getMessage());
		}
		finally
		{
			DbManager.freeDbConnection(conn);
		}
	}

	@Override
	public void run()
	{
		while (itsIsRunning)
		{
			// The first pass purges at once. The time is checked only when the loop wakes, so with
			// a 90 minute refresh cycle purges would run every 90 minutes, not every 60.
			if ((itsNextPurge == null) || !TimeManager.getCurrDate().before(itsNextPurge))
			{
				purge();
				// Measured from the end of the purge, so its run time adds to the interval.
				itsNextPurge = Util.dateOffset(TimeManager.getCurrDate(), PURGE_CYCLE_MINS, Calendar.MINUTE);
			}

			synchronized (this)
			{
				try
				{
					// Rechecked under the lock that stop notifies under, so a stop between the
					// loop test and the wait is not missed.
					if (itsIsRunning)
						wait(pdrMonitorConfigManager.DATABASE_REFRESH_CYCLE_MINS * 60 * 1000L);
				}
				catch (InterruptedException e)
				{
					// Woken by stop
				}
			}

			// No refresh after stop; a failed refresh is tried again on the next cycle.
			if (itsIsRunning)
			{
				try
				{
					// Also starts the collectors of sources that became active
					pdrMonitorConfigManager.getInstance().loadFromDatabase();
				}
				catch (Exception e)
				{
					Util_Logger.errorNoRaise(logger, e, "Error refreshing monitor configuration: " + e.getMessage());
				}
			}
		}
	}

	@Override
	public String getAppName()
	{
		return APP_NAME;
	}

	@Override
	public String getAppVersion()
	{
		return VERSION;
	}

	@Override
	public void stop()
	{
		// The flag is set before notifying, so run either wakes from its wait or never starts it.
		itsIsRunning = false;
		synchronized (this)
		{
			notifyAll();
		}
		pdrMonitorCollectorManager.getInstance().stop();
	}

	@Override
	public void finaliseShutdown()
	{
		pdrMonitorLookupManager.getInstance().saveToDatabase(true);
		pdrMonitorManager.getInstance().stop();
	}
}
