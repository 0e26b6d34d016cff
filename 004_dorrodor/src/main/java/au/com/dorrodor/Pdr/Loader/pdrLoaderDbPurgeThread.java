/*
 * Background purge of old management-table rows. run repeats a cycle while the running flag is
 * set: call doPurge with retries, then wait the configured interval. doPurge claims the "MANIFEST"
 * task in LockManager and does nothing unless the claim succeeds. It computes a cutoff of now
 * minus the days online, and runs its deletes in order on one statement with one commit at the
 * end. Rows still referenced by the audit summary, manifest log or manifest request tables are
 * kept. The task is released whether the purge succeeds or fails.
 */
package au.com.dorrodor.Pdr.Loader;

import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.TimeManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Jobs.LockManager;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Loader.Config.pdrConfigManager;
import au.com.dorrodor.Pdr.Loader.Config.pdrMarketConfig;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This purge thread is responsible for maintaining database listing of loaded files for the configured number of days online.
 */
public final class pdrLoaderDbPurgeThread implements Runnable {
    private static Logger logger = LoggerFactory.getLogger(pdrLoaderDbPurgeThread.class);

	private int            itsDaysOnline;
	private DbHandler      itsDb;
	private boolean        itsIsRunning;
	private int            itsDelayMins;
	private String         itsDefaultManagementSchema;
	
	@SuppressFBWarnings(value="EI_EXPOSE_REP2",justification="Method is consumed by trusted code")
	public pdrLoaderDbPurgeThread(Properties theProperties
			                     ,DbHandler theDb
			                     ) {
		// Defaults to 30 days. A non-numeric value throws NumberFormatException from the
		// constructor.
		itsDaysOnline = Integer.parseInt(ConfigurationManager.getProperty(theProperties,"file_load_history_days_online","30"));
		itsDb = theDb;
		
		// The interval is in minutes. run converts it to milliseconds, so the default 1440 becomes
		// 86,400,000.
		itsDelayMins = Integer.parseInt(
				ConfigurationManager.getProperty(theProperties
						                        ,"file_load_history_purge_interval"
						                        ,"1440" // 24 hours
						                        )
			   );
		
		// The schema is read once here, so pdrConfigManager must already be configured. Later
		// changes to it are not picked up.
		itsDefaultManagementSchema = pdrConfigManager.getInstance().getDefaultManagementSchema();
		itsIsRunning = true;
	}
	
	@SuppressFBWarnings(value="EI_EXPOSE_REP2",justification="Method is consumed by trusted code")
	public pdrLoaderDbPurgeThread(int theDaysOnline
			                     ,DbHandler theDb
			                     ) {
		itsDaysOnline = theDaysOnline;
		itsDb = theDb;
		itsDefaultManagementSchema = pdrConfigManager.getInstance().getDefaultManagementSchema();
		itsIsRunning = true;
	}
	
	/**
	 * Signals the thread to stop at the next available opportunity
	 */
	public void stop() {
		// Only run's outer loop reads this flag, so a stop takes effect after the current purge
		// and the full delay have finished.
		itsIsRunning = false;
	}
	
	/**
	 * Gets the table name prefixed with the management schema
	 * @param theTable    Table name to generate reference for
	 * @return schema.tablename reference
	 */
	private String getTableRef(String theTable) {
		return itsDb.getTableReference(itsDefaultManagementSchema,theTable);
	}

	/**
	 * Purges expired audit and request rows from the management tables
	 * Exceptions are logged and reported through the return value
	 * @return true if the purge completed
	 */
	public boolean doPurge() {
		boolean t_done = false;
		LockManager t_man = LockManager.getInstance();
		
		// Synchronises against manifest thread
		if (t_man.addTask("MANIFEST")) {
			Connection  t_conn = null;
			Statement   t_stmt = null;
			
			try {
				t_conn = DbManager.getDbConnection();
				t_stmt = t_conn.createStatement();
			
				// With 30 days online, the cutoff is the instant 30 days before the current
				// TimeManager time. t_dateStr is used only in log messages.
				Date t_date = Util.dateOffset(TimeManager.getCurrDate(), -itsDaysOnline, Calendar.DATE);
				String t_dateStr = Util.dateToStr(t_date, "dd-MM-yyyy HH:mm:ss");
	
				// Deletes audit rows whose processing ended before the cutoff, unless their report
				// id appears in the audit summary.
				int t_count = t_stmt.executeUpdate("delete from " + getTableRef("PDR_REPORT_AUDIT") + " where FILE_PROCESS_END < " +
						                           itsDb.getSqlDate(t_date) +
						                           " and PDR_REPORT_ID not in ( select PDR_REPORT_ID from " + 
						                           getTableRef("PDR_REPORT_AUDIT_SUMMARY") +
						                           " where PDR_REPORT_ID is NOT NULL)"
						                           );
				Util_Logger.info(logger,"Purged " + t_count + " rows from PDR_REPORT_AUDIT table prior to " + t_dateStr);
				
				// We need to keep archive request up to the manifest point of reconciliation
				// Everything else can be deleted though
				t_count = t_stmt.executeUpdate("delete from " + getTableRef("PDR_REQUEST_LOG") + " " +
				                               "where REQUEST_TYPE = 'ARCHIVE' " + 
				                               "and PDR_REQUEST_ID not in ( " + 
				                               "select ARCHIVE_REQUEST_ID from " + 
				                               getTableRef("PDR_MANIFEST_LOG") + 
				                               " where ARCHIVE_REQUEST_ID is not null) " +
				                               "and REQUEST_DATE < " +
				                               itsDb.getSqlDate(t_date));
				
				Util_Logger.info(logger,"Purged " + t_count + " archive request rows from PDR_REQUEST_LOG table prior to " + t_dateStr);
				
				// This first pass removes only requests that have no end time. Requests with an
				// end time are handled per market below.
				t_count = t_stmt.executeUpdate("delete from " + getTableRef("PDR_MANIFEST_REQUEST") + " where MANIFEST_END_DATETIME is null and STATUS_DATE < " + itsDb.getSqlDate(t_date));

				// Manifest requests should only be deleted once a point in time has been defined
				// in the case of rows that have a non-null manifest end time (point in time).
				for (pdrMarketConfig t_market : pdrConfigManager.getInstance().getMarketConfig()) {
					try (ResultSet t_rs = t_stmt.executeQuery("select max(MANIFEST_END_DATETIME) from " + 
								                          getTableRef("PDR_MANIFEST_REQUEST") +
					                                      " where MANIFEST_END_DATETIME is not null and MARKET = '" +
					                                      t_market.getMarket() + "'"
				    	                                ))
					{
						if (t_rs.next()) {
							Timestamp t_tme = t_rs.getTimestamp(1);
							if (t_tme != null) {
								Util_Logger.debug(logger, "Manifest point in time for market " + t_market.getMarket() + ": " +
										                  Util.dateToStr(t_tme,"dd/MM/yyyy HH:mm:ss"));
	
								// The count adds to the first pass's count, so the log message
								// reports the total removed from PDR_MANIFEST_REQUEST.
								t_count += t_stmt.executeUpdate("delete from " + getTableRef("PDR_MANIFEST_REQUEST") + " where MARKET = '" +
							 			                        t_market.getMarket() + "' and MANIFEST_END_DATETIME is not null and STATUS_DATE < " + itsDb.getSqlDate(t_date) + " and MANIFEST_END_DATETIME < " +
									                            itsDb.getSqlDate(t_tme));
							}
						} // end if
					} // end try
				} // end for
				
				Util_Logger.info(logger,"Purged " + t_count + " manifest request rows from PDR_MANIFEST_REQUEST table prior to " + t_dateStr);
				
				// This runs after the manifest request deletes, so request log rows they left
				// unreferenced are removed in the same pass.
				t_count = t_stmt.executeUpdate("delete from " + getTableRef("PDR_REQUEST_LOG") + " " +
                        "where REQUEST_TYPE = 'MANIFEST' " + 
                        "and STATUS_DATE < " + itsDb.getSqlDate(t_date) +
                        " and PDR_REQUEST_ID not in ( select PDR_REQUEST_ID from " + 
                        getTableRef("PDR_MANIFEST_REQUEST") + ")");
				Util_Logger.info(logger,"Purged " + t_count + " manifest request rows from PDR_REQUEST_LOG table prior to " + t_dateStr);
				
				t_stmt.close();
				// All deletes are committed together, and only after every one of them has
				// succeeded.
				t_conn.commit();
				DbManager.freeDbConnection(t_conn);
				
				t_done = true;
			} catch (Exception e) {
				DbManager.freeDbConnection(t_conn, t_stmt);
				Util_Logger.errorNoRaise(logger, e, "Detected exception in purge thread: " + e.getMessage());
			} finally {
				// This line is reached only when addTask succeeded, so only a task this call
				// claimed is released.
				t_man.deleteTask("MANIFEST");
			}
		} // end if
		
		return t_done;
	}
	
	@Override
	public void run() {
		while (itsIsRunning) {
			Util_Logger.info(logger,"Commencing database purge operation");
			
			int t_attempt = 0;
			// On repeated failure, doPurge runs 4 times. Attempts 0, 1 and 2 each add a 60-second
			// sleep, and on the fourth failure 3 < 3 is false, which ends the loop.
			while (! doPurge() && t_attempt < 3) {
				t_attempt++;
				try {
					Thread.sleep(60000);
				} catch (Exception e) {
				}
			}
			
			try {
				int t_slept = 0;
				Util_Logger.debug(logger,"Sleeping for " + itsDelayMins + "mins in purge thread ");
				// The wait is taken in 2-minute naps, so the default 1440 minutes is 720 naps. An
				// interrupt ends the wait early and returns to the running check.
				while (t_slept < (itsDelayMins * 60 * 1000)) {
					Thread.sleep(120000);
					t_slept += 120000;
				}
			} catch (InterruptedException e) {
			}
		}
	}
}
