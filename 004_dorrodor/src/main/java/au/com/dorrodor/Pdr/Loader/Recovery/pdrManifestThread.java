package au.com.dorrodor.Pdr.Loader.Recovery;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.TimeManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Threading.threadMonitorStatusItem;
import au.com.dorrodor.Pdr.Loader.Config.pdrConfigManager;
import au.com.dorrodor.Pdr.Loader.Config.pdrManifestRequest;
import au.com.dorrodor.Pdr.Loader.Config.pdrMarketConfig;
import au.com.dorrodor.Pdr.Loader.Config.pdrRequestLog;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Purpose: Generates PDR manifest requests for all configured markets when triggered. Also maintains the
 * reconciliation point in time for each market.
 *
 */
public final class pdrManifestThread implements Runnable
{
    private static Logger logger          = LoggerFactory.getLogger(pdrManifestThread.class);

    /** Indicates if the thread is running and ready to process manifest requests. */
    private volatile boolean itsIsReady     = false;
    /** Indicates if a trigger has been set for a manifest process to run. */
    private volatile boolean itsReadyToRun     = false;
    /** Interval in seconds to sleep after running the manifest process. */
    private int               itsProcessIntervalSecs = 0;
    /** Timeout in minutes after which a market's data feed is considered inactive. */
    private int               itsDataFeedTimeoutMins = 0;
    /** Delay in seconds between the trigger being set and the manifest process running. */
    private int               itsProcessDelayFromReconciliationSecs  = 0;
    /** Earliest time the next manifest process may run. */
    private volatile Date     itsTimeToRun          = null;

    /** The last known reconciled point in time per market. */
    private Map <String,Date> itsReconciledPointInTime  = new HashMap<String,Date>();

    /**
     * Constructor to initialize all thread parameters.
     */
    public pdrManifestThread()
            throws Exception
    {
        Util_Logger.info(logger,"Starting PDR manifest thread");
        ConfigurationManager theConfig = ConfigurationManager.getInstance();
        // The configured recovery interval is in minutes and is stored as seconds here, so the
        // default of 10 becomes 600 seconds of sleep after each run.
        itsProcessIntervalSecs = Integer.parseInt(theConfig.getProperty("file_load_automated_recovery_interval","10"))*60;
        itsDataFeedTimeoutMins = Integer.parseInt(theConfig.getProperty("file_load_data_feed_timeout","120"));
        // This delay is already in seconds; with the default of 65 a trigger set at 10:00:00 lets
        // the process run no earlier than 10:01:05.
        itsProcessDelayFromReconciliationSecs = Integer.parseInt(theConfig.getProperty("file_load_manifest_start_delay","65"));

        // Starting at the current time means the first trigger is governed only by the delay set
        // in setReadyToRun, and run never sees a null time.
        itsTimeToRun = TimeManager.getCurrDate();

        itsIsReady = true;   // Signals that the thread is running.
    }

    /**
     * Accessor to report thread initialization success status.
     *
     * @return True if the thread is ready, false otherwise.
     */
    public boolean getIsReady()
    {
        return itsIsReady;
    }

    /**
     * Signal the thread to stop processing, setting Ready to false will cause the thread to exit.
     */
    public void stop()
    {
        itsIsReady = false;
    }

    /**
     * Signal the thread to run the next iteration, the time to run is set with a configured delay from now.
     */
    public void setReadyToRun()
    {
        // A trigger that is already pending keeps its original time to run, so repeated triggers
        // cannot keep pushing the start further into the future.
        if (!itsReadyToRun)
        {
            itsReadyToRun = true;
            // Delay kicking off this process by the configured number of seconds
            itsTimeToRun = Util.dateOffset(TimeManager.getCurrDate(),itsProcessDelayFromReconciliationSecs,Calendar.SECOND);
        }
    }

    /**
     * Generates Request File for Manifest Request
     * @param theRequestId - the request id of this request
     * @param theRequestTime - time of request
     * @param theReconciledPointInTime Map represents the current reconciled point in time for all markets
     * @param theLastReconcililationTime - Time of last reconciliation
     * @return the filename generated
     * @throws ApplicationException on error
     */
    private String generateRequestFile(long theRequestId, Date theRequestTime, final Map <String,Date> theReconciledPointInTime, final Date theLastReconcililationTime)
              throws ApplicationException
    {
        // The anonymous subclass supplies only the body rows; the header, file naming and writing
        // belong to pdrAemoRequest under the MANIFEST_REPORT type.
        return new pdrAemoRequest(false)
        {
            @Override
            public int generateRequestFileBody(PrintWriter theFile, long theRequestId, Date theRequestTime)
            {
                int theRecordCount = 0;

                // The header row counts as a record, so the returned count is the number of
                // markets plus one.
                theFile.println("I,REQUEST,MANIFESTREPORT,2,PDR_REQUEST_ID,INSTANCE,MARKET,PARTICIPANT_EVENT_DATETIME,LOADER_VERSION,LAST_RECONCILIATION");
                theRecordCount++;

                // One data row is written per market, in HashMap order, so row order between
                // markets is not fixed.
                for (Map.Entry<String,Date> theMarket : theReconciledPointInTime.entrySet())
                {
                    theFile.println("D,REQUEST,MANIFESTREPORT,2," +
                                    theRequestId + "," +getInstanceIdentifier() + "," +
                                    theMarket.getKey() + "," +
                                    "\"" + Util.dateToStr(theMarket.getValue(),"yyyy/MM/dd HH:mm:ss") +"\"," +
                                    "7.7.2" + "," +
                                    "\"" + Util.dateToStr(theLastReconcililationTime,"yyyy/MM/dd HH:mm:ss") +"\"");  // version number has no quotes
                    theRecordCount++;
                }

                return theRecordCount;
            }
        }.generateRequestFile(theRequestId, theRequestTime, "MANIFEST_REPORT");
    }

    /**
     * Get the reconciled point in time - the last known point in time that reconciliation is available and is complete.
     *
     * @param theMarket the market to retrieve the point in time for
     *
     * @return the latest known point in time.
     */
    public Date getReconciledPointInTime(String theMarket)
    {
        // Returns null for a market that has had no reconciled point in time recorded yet.
        return itsReconciledPointInTime.get(theMarket);
    }

    /**
     * Resets reconciliation point in time. This operation effectively overrides a prior update in the database and
     * so needs to be persisted. The process is:
     * 1) Any existing reconciliation pit in the database > new pit is deleted to avoid 'gaps' of data in the manifest request table
     * 2) The last persisted reconciliation record is moved back to the new pit
     * 3) If necessary an adjustment record is added to ensure the next manifest request is set to start from the new pit
     * 4) Orphaned manifest entries are removed from the request log and the in-memory point in time is updated
     *
     * @param theMarket the market to reset the point in time for
     * @param theReconciliationPointInTime Date to reset the reconciliation point in time to.
     * @throws ApplicationException
     */
    public void resetReconciliationPointInTime(final String theMarket, final Date theReconciliationPointInTime)
            throws ApplicationException
    {
        Connection	dbConn = null;
        Statement   dbStmt = null;
        ResultSet   dbResults = null;

        DbHandler dbh = DbManager.getDbHandler();
        String theSchema = pdrConfigManager.getInstance().getDefaultManagementSchema();
        String theMRTable = dbh.getTableReference(theSchema, "PDR_MANIFEST_REQUEST");
        String theRLTable = dbh.getTableReference(theSchema, "PDR_REQUEST_LOG");
        // Market value escaped for use inside SQL string literals
        String theQuotedMarket = String.valueOf(theMarket).replace("'", "''");

        try
        {
            // These argument checks sit inside the try block, so the catch below logs them instead
            // of passing them back to the caller.
            if (theReconciliationPointInTime == null)
            {
                throw new IllegalArgumentException ("Missing point in time parameter");
            }
            if (theReconciliationPointInTime.after(TimeManager.getCurrDate()))
            {
                throw new IllegalArgumentException ("Point in time must be historic");
            }


            dbConn = DbManager.getDbConnection();
            dbStmt = dbConn.createStatement();

            boolean bCreateAdjustment = false;

            // Find the minimum last point in time requested from AEMO which is after the desired new reconciliation PIT
            Timestamp theLastRequestPIT = null;
            // The smallest reconciled end time at or after the new point in time is the record
            // that will be moved back; everything beyond it gets deleted.
            dbResults = dbStmt.executeQuery("select min(mr.MANIFEST_END_DATETIME)" +
                                            " from " + theMRTable + " mr" +
                                            " where mr.MARKET = '" + theQuotedMarket + "'" +
                                            " and mr.STATUS in ('SUCCESS','ADJUSTED')" +
                                            " and mr.MANIFEST_END_DATETIME >= " + dbh.getSqlDate(theReconciliationPointInTime));
            while (dbResults.next())
            {
                theLastRequestPIT = dbResults.getTimestamp(1);
                if (dbResults.wasNull()) { theLastRequestPIT = null; }
            }
            dbResults.close();

            // When no reconciled request reaches the new point in time, nothing can be moved back,
            // so a fresh adjusted record has to carry the point forward.
            if (theLastRequestPIT == null)
            {
                // No reconciled request reaches the new point in time, so an adjustment record moving it forward is required
                bCreateAdjustment = true;
            }

            if (theLastRequestPIT != null)
            {
                // ** there are records which need to be deleted **
                // Delete any manifest requests which end after theLastRequestPIT
                // and also any which started at or after it to avoid creating any loading hole in the data
                int theRowsChanged = dbStmt.executeUpdate("delete from " + theMRTable +
                		                                  " where MARKET = '" + theQuotedMarket + "'" +
                		                                  " and ((MANIFEST_END_DATETIME > " + dbh.getSqlDate(theLastRequestPIT) + ")" +
                		                                  " or (MANIFEST_START_DATETIME >= " + dbh.getSqlDate(theLastRequestPIT) + "))");
                if (theRowsChanged > 0)
                {
                    Util_Logger.info(logger, "Removed " + theRowsChanged + " rows from PDR_MANIFEST_REQUEST for market " + theMarket +
                		                                  " where MANIFEST_END_DATETIME > " + Util.dateToStr(theReconciliationPointInTime,"dd/MM/yyyy HH:mm:ss"));
                }

                // Adjust the MANIFEST_END_DATETIME for the last reconciled record to the new point in time
                theRowsChanged = dbStmt.executeUpdate("update " + theMRTable +
                		                              " SET MANIFEST_END_DATETIME = " + dbh.getSqlDate(theReconciliationPointInTime) +
                		                              " ,ERROR_MESSAGE = 'Moved back from " + Util.dateToStr(theLastRequestPIT,"dd/MM/yyyy HH:mm:ss") + "'" +
                		                              " ,STATUS = 'ADJUSTED'" +
                		                              " ,STATUS_DATE = " + dbh.getSqlDate(TimeManager.getCurrDate()) +
                		                              " where MARKET = '" + theQuotedMarket + "'" +
                		                              " and MANIFEST_END_DATETIME = " + dbh.getSqlDate(theLastRequestPIT));

                if (theRowsChanged > 0)
                {
                    Util_Logger.info(logger, "Adjusted " + theRowsChanged + " rows in PDR_MANIFEST_REQUEST" +
                                             " for market " + theMarket +
                            				 " setting MANIFEST_END_DATETIME = " + Util.dateToStr(theReconciliationPointInTime,"dd/MM/yyyy HH:mm:ss"));
                }
                else
                {
                	 bCreateAdjustment = true;
                }
            }

            if (bCreateAdjustment)
            {
                // Insert a dummy recovery request which sets the last persisted reconciled PIT directly
            	pdrRequestLog theRequest = new pdrRequestLog();
            	theRequest.pdrRequestId = dbh.getSequence(dbConn, theSchema, "PDR_REQUEST_ID_SEQ");
            	theRequest.Filename = "Manually adjusted by user";
            	theRequest.RequestType = "MANIFEST";
            	theRequest.RequestDate = TimeManager.getCurrDate();
            	theRequest.Status = "SUCCESS";
            	theRequest.StatusDate = TimeManager.getCurrDate();

            	pdrManifestRequest theRequestDetails = new pdrManifestRequest();
            	theRequestDetails.Market = theMarket;
            	theRequestDetails.pdrRequestId = theRequest.pdrRequestId;
            	// The start is the in-memory point for this market and is null if none has been
            	// loaded yet.
            	theRequestDetails.ManifestStartDatetime = itsReconciledPointInTime.get(theMarket);
            	theRequestDetails.ManifestEndDatetime = theReconciliationPointInTime;
            	theRequestDetails.Status = "ADJUSTED";
            	theRequestDetails.StatusDate = TimeManager.getCurrDate();

            	// Both inserts use the same connection as the deletes and updates, so all of them
            	// are committed together below.
            	DbManager.insertObject(dbConn, pdrRequestLog.class, theSchema, "PDR_REQUEST_LOG", theRequest);
                DbManager.insertObject(dbConn, pdrManifestRequest.class, theSchema, "PDR_MANIFEST_REQUEST", theRequestDetails);

                Util_Logger.info(logger, "Added request ID " + theRequest.pdrRequestId + " in PDR_MANIFEST_REQUEST for market " + theMarket +
                        " to adjust reconciliation point in time forward to " + Util.dateToStr(theReconciliationPointInTime,"dd/MM/yyyy HH:mm:ss"));
            }

            // Now remove any orphaned requests from the request log
            int theRowsChanged = dbStmt.executeUpdate("delete from " + theRLTable +
		                                              " where REQUEST_TYPE = 'MANIFEST'" +
                                                      " and not exists" +
                                                      " (select 1 from " + theMRTable + " mr where " +
		                                              theRLTable + ".PDR_REQUEST_ID = mr.PDR_REQUEST_ID)");
		    if (theRowsChanged > 0)
		    {
		    	Util_Logger.info(logger, "Removed " + theRowsChanged + " rows from PDR_REQUEST_LOG of superceded manifest requests");
		    }

		    // The in-memory value is updated before the commit; if the commit fails, memory
		    // already holds the new point while the database does not.
		    itsReconciledPointInTime.put(theMarket,theReconciliationPointInTime);

		    dbStmt.close();
            dbConn.commit();
            DbManager.freeDbConnection(dbConn);
        }
        catch(Exception theEx)
        {
            // On failure nothing is committed, the error is only logged and the in-memory value
            // may or may not have been changed.
            DbManager.freeDbConnection(dbConn,dbStmt,dbResults);
            Util_Logger.error(logger,theEx,"Error resetting reconciliation point in time: " + theEx.getMessage());
        }
    }

    /**
     * Lists every configured market, showing "N/A" for those with no known reconciled point in
     * time.
     */
    public threadMonitorStatusItem getStatusReport()
    {
        threadMonitorStatusItem theSection = new threadMonitorStatusItem("Manifest");

        for (pdrMarketConfig theMarket : pdrConfigManager.getInstance().getMarketConfig())
        {
        	 Date theReconciledPIT = itsReconciledPointInTime.get(theMarket.getMarket());
             if (theReconciledPIT != null)
             {
                 theSection.addItem(theMarket.getMarket() + " reconciliation point in time",Util.dateToStr(theReconciledPIT,"dd/MM/yyyy HH:mm:ss"));
             }
             else
             {
             	 theSection.addItem(theMarket.getMarket() + " reconciliation point in time","N/A");
             }
        }

        return theSection;
    }


    /**
     * Generates a new manifest request unless one is already in progress.
     * This process checks each market individually for the latest 'reconciled point in time', that is, the latest
     * successful or adjusted manifest end time in the request table, and starts the manifest request from that point.
     * Markets whose data feed is detected as inactive are skipped.
     *
     * @return true if a manifest was requested, false otherwise.
     */
    protected boolean  generateManifestRequest()
    {
        boolean bRequested = false;

        Connection	dbConn = null;
        Statement   dbStmt = null;
        ResultSet   dbResults = null;

        DbHandler dbh = DbManager.getDbHandler();
        String theSchema = pdrConfigManager.getInstance().getDefaultManagementSchema();
        String theRQTable = dbh.getTableReference(theSchema, "PDR_REQUEST_LOG");
        String theMRTable = dbh.getTableReference(theSchema, "PDR_MANIFEST_REQUEST");

        // This is taken before any query runs and is sent as the last reconciliation time for
        // every market in the request.
        Date theManifestEnd = TimeManager.getCurrDate();

        try
        {
            dbConn = DbManager.getDbConnection();
            dbStmt = dbConn.createStatement();

            boolean bInProgress = false;
            // Any manifest still REQUESTED or ACKNOWLEDGED blocks a new one, so at most one
            // manifest is outstanding at a time.
            dbResults = dbStmt.executeQuery("select count(1) from " + theRQTable + " rl" +
                                            " where rl.STATUS in ('REQUESTED','ACKNOWLEDGED')" +
                                            " and rl.REQUEST_TYPE = 'MANIFEST'");
            while (dbResults.next())
            {
                bInProgress = dbResults.getInt(1)>0;
            }
            dbResults.close();

            // Request start times per market for this manifest request
            Map <String,Date> theReconciledTimes = new HashMap<String,Date>();

            if (bInProgress)
            {
                //There is already a request in progress. Don't bother making another.
                Util_Logger.info(logger,"Skipping request as manifest operation detected in progress");
            }
            else
            {
                for (pdrMarketConfig theMarket : pdrConfigManager.getInstance().getMarketConfig())
                {
                    Util_Logger.debug(logger,"Now assessing point in time reconciliation for market " + theMarket.getMarket());
                    // Establish a market specific data feed timeout if it has been defined. Default to the property if not.
                    int theLocalTimeoutMins = itsDataFeedTimeoutMins;
                    // A per-market timeout overrides the global one; with 120 minutes and a run at
                    // 12:00, a heartbeat before 10:00 counts as inactive.
                    if (theMarket.getDataFeedTimeout() != null){  theLocalTimeoutMins = theMarket.getDataFeedTimeout(); }
                    // Earliest heartbeat time for the data feed to be considered active
                    Date theHeartbeatFilter = Util.dateOffset(TimeManager.getCurrDate(), -theLocalTimeoutMins, Calendar.MINUTE);

                    // Retrieve the latest MANIFEST_END_DATETIME of the manifest requests which succeeded (or were adjusted)
                    dbResults = dbStmt.executeQuery("select max(mr.MANIFEST_END_DATETIME)" +
                                                    " from " + theMRTable + " mr" +
                                                    " where mr.MARKET = '" + theMarket.getMarket() + "'" +
                                                    " and mr.STATUS in ('SUCCESS','ADJUSTED')" +
                                                    " and mr.MANIFEST_END_DATETIME is NOT NULL");
                    Date theReconciledPIT = null;
                    while (dbResults.next())
                    {
                        theReconciledPIT = dbResults.getTimestamp(1);
                        // A market with no reconciled rows starts from now and is not stored in
                        // memory, so it still shows as "N/A" in the status report.
                        if (dbResults.wasNull())
                        {
                            // Default start time for the first manifest request.
                            theReconciledPIT = TimeManager.getCurrDate();
                            Util_Logger.warning(logger,"Market " + theMarket.getMarket() + " has no reconciliation point in time, commencing request from " + Util.dateToStr(theReconciledPIT,"dd/MM/yyyy HH:mm:ss"));
                        }
                        else
                        {
                            // Store the last known reconciled point in time - reported in the status report
                            itsReconciledPointInTime.put(theMarket.getMarket(),theReconciledPIT);
                            Util_Logger.debug(logger,"Market " + theMarket.getMarket() + " has point in time reconciliation of " + Util.dateToStr(theReconciledPIT,"dd/MM/yyyy HH:mm:ss"));
                        }

                        // Skip the market if the remote data feed has not sent data within the timeout
                        if (theMarket.getHeartbeatDateTime().before(theHeartbeatFilter))
                        {
                            Util_Logger.warning(logger,"Manifest process for market " + theMarket.getMarket() +
                            		                   " is being skipped as data feed detected inactive. Last data was received at " + Util.dateToStr(theMarket.getHeartbeatDateTime(),"dd/MM/yyyy HH:mm:ss") +
                            		                   ", data feed activity timeout is " + theLocalTimeoutMins + " minutes");
                        }
                        else
                        {
                        	// Request from the reconciled point in time
                        	theReconciledTimes.put(theMarket.getMarket(), theReconciledPIT);
                        }
                    }
                    dbResults.close();
                }
            }
            // The rollback ends the read transaction before the inserts, so the sequence value and
            // inserts below start from a clean transaction.
            dbConn.rollback();// Release any locks held by the queries above

            // Now there is at least one request to make...
            if (theReconciledTimes.size() > 0)
            {
                // Generate a new request ID for the manifest transaction
                long theRequestId = dbh.getSequence(dbConn, theSchema, "PDR_REQUEST_ID_SEQ");
                Date theRequestTime = TimeManager.getCurrDate();

                Util_Logger.info(logger,"Requesting transaction manifest ID " + theRequestId + " commencing from EVENT_DATE " + theReconciledTimes);

                // The request file is written while this insert statement is being built; if the
                // insert fails, the file may already exist with no log row.
                dbStmt.executeUpdate("insert into " + theRQTable + " (" +
                           "PDR_REQUEST_ID," +
                           "FILENAME," +
                           "REQUEST_TYPE," +
                           "REQUEST_DATE," +
                           "STATUS," +
                           "STATUS_DATE)" +
                           "  values (" +
                           theRequestId + "," +
                           "'" + generateRequestFile(theRequestId, theRequestTime, theReconciledTimes, theManifestEnd) + "'," +
                           "'MANIFEST'," +
                           dbh.getSqlDate(theRequestTime) + "," +
                           "'REQUESTED'," +
                           dbh.getSqlDate(theRequestTime) + ")"
                           );

                // Now populate the request records with the reconciled point in times in this request.
                for (Map.Entry<String,Date> theMarketEntry : theReconciledTimes.entrySet())
                {
                	// One detail row per requested market shares the request ID; the end time is
                	// left empty and only filled once the request completes.
                	dbStmt.executeUpdate("insert into " + theMRTable + " (" +
                            "MARKET," +
                            "PDR_REQUEST_ID," +
                            "STATUS," +
                            "STATUS_DATE," +
                            "MANIFEST_START_DATETIME)" +
                            "  values (" +
                            "'" + theMarketEntry.getKey() + "'," +
                            theRequestId + "," +
                            "'REQUESTED'," +
                            dbh.getSqlDate(theRequestTime) + "," +
                            dbh.getSqlDate(theMarketEntry.getValue()) + ")"
                            );
                }

                // The log row and all detail rows are committed together, so a partial failure
                // leaves neither.
                dbConn.commit();
                bRequested = true;
            }

            dbStmt.close();
            DbManager.freeDbConnection(dbConn);
        }
        catch(Exception theEx)
        {
            DbManager.freeDbConnection(dbConn,dbStmt,dbResults);
            Util_Logger.errorNoRaise(logger,theEx,"Error performing manifest request operation: " + theEx.getMessage());
        }

        return bRequested;
    }


    /**
     * Thread loop: runs the manifest request process once the trigger has been set and its time to run has passed.
     */
    @Override
    public void run()
    {
        while (itsIsReady)
        {

            // Polling every five seconds bounds how late a triggered run can start after its time
            // to run.
            int theSleepSecs = 5;// Short poll interval while waiting for a trigger

            if (itsReadyToRun && itsTimeToRun.before(TimeManager.getCurrDate()))
            {
                Util_Logger.info(logger,"Commencing manifest request process");

                generateManifestRequest();

                // The trigger is cleared only after the process finishes, so triggers set during a
                // run are lost because setReadyToRun ignores them while the flag is still set.
                itsReadyToRun = false;
                theSleepSecs = itsProcessIntervalSecs; // Sleep for the configured interval in seconds
            }

            try
            {
            	Util_Logger.debug(logger,"Sleeping for " + theSleepSecs + " seconds in manifest thread");
                // A stop request can take up to the full process interval to be noticed, because
                // the loop checks the ready flag only between sleeps.
                Thread.sleep(theSleepSecs * 1000);
            }
            catch (Exception theEx)
            {
                // Ignore sleep interrupted exceptions
            }

        }
    }
}
