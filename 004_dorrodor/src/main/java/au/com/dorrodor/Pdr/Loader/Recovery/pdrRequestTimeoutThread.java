/*
 * Periodically sweeps the PDR management tables for requests and manifests that have stalled,
 * marking them TIMEOUT or ABANDONED and deleting the request files of newly timed-out requests.
 * The constructor reads the timeouts, the rejection limit and the sweep interval from
 * configuration, then sets the ready flag. run loops while that flag stays set, calling
 * timeoutRequests up to four times per cycle with ten-second pauses between failures, then
 * sleeping for the interval. timeoutRequests only does work when it can add the "MANIFEST" task in
 * LockManager, and it removes that task when done. stop clears the flag, so the loop ends after
 * its current sleep.
 */
package au.com.dorrodor.Pdr.Loader.Recovery;

import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.TimeManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Jobs.LockManager;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Loader.Config.pdrConfigManager;
import au.com.dorrodor.Pdr.Loader.IO.pdrLoaderDataIOManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class pdrRequestTimeoutThread implements Runnable
{    
    private static Logger logger = LoggerFactory.getLogger(pdrRequestTimeoutThread.class);

    /**
     * Volatile because stop may be called from a thread other than the one running run. It becomes
     * true only as the constructor's last step, so a parse failure leaves no ready instance.
     */
    private volatile boolean itsIsReady = false;
    
    private int itsTimeoutManifestRequestSecs;
    private int itsTimeoutArchiveRequestSecs;
    private int itsArchiveRequestMaxRejections;
    private int itsProcessIntervalSecs;

        
    public pdrRequestTimeoutThread()
    throws Exception
    {                     
    	Util_Logger.info(logger,"Starting PDR request timeout thread");
    	
        ConfigurationManager config = ConfigurationManager.getInstance();
        
    	// Integer.parseInt throws NumberFormatException on a non-numeric property, and the
    	// constructor passes that on to its caller.
    	itsTimeoutManifestRequestSecs = Integer.parseInt(config.getProperty("file_load_request_timeout","120"));
    	itsTimeoutArchiveRequestSecs = Integer.parseInt(config.getProperty("file_load_archive_timeout","1800"));
    	itsArchiveRequestMaxRejections = Integer.parseInt(config.getProperty("file_load_archive_max_rejections","10"));
    	
    	// Processing period in minutes - converted to seconds
    	itsProcessIntervalSecs = 60 * Integer.parseInt(config.getProperty("file_load_automated_timeout_interval","5"));
    	
        // The sweep interval reaching this point is in seconds: the default of 5 minutes gives 300
        // seconds.
        itsIsReady = true;
    }

    
    /**
     * Returns true if the service is ready
     */
    public boolean getIsReady()
    {
        return itsIsReady;
    }
    

    /**
     * Call to force the service to stop
     */
    public void stop()
    {
    	itsIsReady = false;  	
    }
    
    
    /**
     * Returns true only when the lock task was added and every statement ran and committed. It
     * returns false when another holder has the "MANIFEST" task or when any step throws, and run
     * treats that false as a reason to retry.
     */
    protected boolean timeoutRequests()
    {
        boolean result = false;
        
        LockManager lockMgr = LockManager.getInstance();
        
        if (lockMgr.addTask("MANIFEST")) 
        {
	        Connection connection = null;
	        Statement statement = null;
	        try
	        {
	            connection = DbManager.getDbConnection();
	            statement = connection.createStatement();
	            
	            String schemaName = pdrConfigManager.getInstance().getDefaultManagementSchema();
	            
	            Date currDate = TimeManager.getCurrDate();
	            
	            // Cutoff for unanswered requests: with the default 120 seconds and a current time
	            // of 10:05:00, requests dated before 10:03:00 are timed out.
	            Date fromDate = Util.dateOffset(currDate, -itsTimeoutManifestRequestSecs, Calendar.SECOND);
	            Util_Logger.info(logger,"Timing out requests before " + Util.dateToStr(fromDate,"dd-MM-yyyy HH:mm:ss"));
	            
	            DbHandler dbHandler = DbManager.getDbHandler();
	            
	            // Time out requests that have not been responded to
	            String sql = "update " + dbHandler.getTableReference(schemaName,"PDR_REQUEST_LOG") + 
		       	 			 " set STATUS = 'TIMEOUT' , STATUS_DATE = " + dbHandler.getSqlDate(currDate) + 
		       	 			 " where STATUS in ('REQUESTED','ACKNOWLEDGED') and REQUEST_DATE < " + dbHandler.getSqlDate(fromDate);
	            // This must run first, because the next two updates select every PDR_REQUEST_LOG
	            // row in TIMEOUT, both those set here and those set on earlier passes.
	            int reqTimeoutCount = statement.executeUpdate(sql);		 			 
	            
	            // Time out manifests where the report request has timed out
	            sql = "update " + dbHandler.getTableReference(schemaName,"PDR_MANIFEST_LOG") + 
		 			 " set STATUS = 'TIMEOUT' , STATUS_DATE = " + dbHandler.getSqlDate(currDate) + 
		 			 " where ARCHIVE_REQUEST_ID in ( select PDR_REQUEST_ID from " + dbHandler.getTableReference(schemaName,"PDR_REQUEST_LOG") + 
		 			 " where STATUS = 'TIMEOUT') and STATUS not in ('TIMEOUT','ABANDONED')";
	            // Excluding TIMEOUT and ABANDONED stops this update from re-stamping rows already
	            // closed, including abandoned manifests.
	            statement.executeUpdate(sql);            
	            
	            // Time out manifest requests connected to requests that have been timed out
		        sql = "update " + dbHandler.getTableReference(schemaName,"PDR_MANIFEST_REQUEST") + 
		 				 " set STATUS = 'TIMEOUT' , STATUS_DATE = " + dbHandler.getSqlDate(currDate) + 
		 				 " where PDR_REQUEST_ID in ( select PDR_REQUEST_ID from " + dbHandler.getTableReference(schemaName,"PDR_REQUEST_LOG") + 
		 				 " where STATUS = 'TIMEOUT') and STATUS not in ('TIMEOUT')";
		        statement.executeUpdate(sql);   		            
	            
	            // Time out manifests that have not been responded to
	            sql = "update " + dbHandler.getTableReference(schemaName,"PDR_MANIFEST_LOG") +
	            			 " set STATUS = 'TIMEOUT' , STATUS_DATE = " + dbHandler.getSqlDate(currDate) +
	            			 " where STATUS = 'ACKNOWLEDGED' and STATUS_DATE < " + dbHandler.getSqlDate(fromDate);
	            // Compares STATUS_DATE rather than REQUEST_DATE, so a manifest times out once it
	            // has stayed ACKNOWLEDGED longer than the request timeout.
	            statement.executeUpdate(sql);
	            
	            
	            // Times out manifests for successful reports after some time
	            Date fromDate2 = Util.dateOffset(currDate, -itsTimeoutArchiveRequestSecs, Calendar.SECOND);
	            Util_Logger.info(logger,"Timing out successful file archive requests before " + Util.dateToStr(fromDate2,"dd-MM-yyyy HH:mm:ss"));
	
		        sql = "update " + dbHandler.getTableReference(schemaName,"PDR_MANIFEST_LOG") +
		                     " set STATUS = 'TIMEOUT' , STATUS_DATE = " + dbHandler.getSqlDate(currDate) +
		                     " where STATUS = 'SUCCESS' and STATUS_DATE < " + dbHandler.getSqlDate(fromDate2);
	            // Uses the longer archive cutoff, 1800 seconds by default, so with a current time
	            // of 10:30:00 SUCCESS rows last changed before 10:00:00 are timed out.
	            int archiveTimeoutCount = statement.executeUpdate(sql);

	            
	            // Abandon archive requests that have reached their request limit
	            sql = "update " + dbHandler.getTableReference(schemaName,"PDR_MANIFEST_LOG") +
            		 		 " set STATUS = 'ABANDONED' , STATUS_DATE = " + dbHandler.getSqlDate(currDate) +
            		 		 " where REQUEST_COUNT >= REQUEST_LIMIT and STATUS != 'ABANDONED'";
	            // Compares two columns of the same row, so each manifest has its own limit. Any
	            // status but ABANDONED qualifies, including rows this pass has just set to
	            // TIMEOUT.
	            int abandonedReqCount = statement.executeUpdate(sql);
                	            
	            // Abandon archive requests with excessive rejections
	            sql = "update " + dbHandler.getTableReference(schemaName,"PDR_MANIFEST_LOG") +
            		 		 " set STATUS = 'ABANDONED' , STATUS_DATE = " + dbHandler.getSqlDate(currDate) +
            		 		 " where REJECTION_COUNT >= " + itsArchiveRequestMaxRejections + " and STATUS != 'ABANDONED'";
	            // The limit is concatenated into the SQL as a number. With the default of 10, a
	            // manifest with 10 or more rejections is abandoned.
	            int abandonedRejCount = statement.executeUpdate(sql);
                
	            statement.close();
	            
	            // All seven updates become visible together here. If any earlier step throws, this
	            // commit is not reached.
	            connection.commit();
	            
	            if (reqTimeoutCount > 0)
	                Util_Logger.warning(logger,"Request timeout thread has timed out " + reqTimeoutCount + " active requests");
	            
	            if (archiveTimeoutCount > 0)
	                Util_Logger.warning(logger,"Request timeout thread has timed out " + archiveTimeoutCount + " successful file archive requests");

	            if (abandonedReqCount > 0)
	                Util_Logger.warning(logger,"Abandoned " + abandonedReqCount + " missing reports where REQUEST_COUNT exceeds REQUEST_LIMIT");
	            
	            if (abandonedRejCount > 0)
	                Util_Logger.warning(logger,"Abandoned " + abandonedRejCount + " missing reports where REJECTION_COUNT exceeds limit of " + itsArchiveRequestMaxRejections);
	            
	            // File removal runs after the commit, so a failed delete does not hold back the
	            // status changes.
	            if (reqTimeoutCount > 0)
	            {
	                // Delete files associated with timed out requests
	            	
			        sql = "select FILENAME from " + dbHandler.getTableReference(schemaName,"PDR_REQUEST_LOG") +
			                " where STATUS = 'TIMEOUT' and STATUS_DATE = " + dbHandler.getSqlDate(currDate);
			        
			        // Matches on exactly the currDate stamp written above, which picks only the
			        // requests timed out by this pass and not those from earlier sweeps.
			        try (Statement selectStatement = connection.createStatement(); ResultSet rs = selectStatement.executeQuery(sql))
			        {
				        while (rs.next())
				        {
				            String filename = rs.getString("FILENAME");
				            
				            try
				            {
				                // Remove time out request files
				                Util_Logger.debug(logger,"Removing timed out request file " + filename);
				                pdrLoaderDataIOManager.getInstance().getProvider().deleteRequest(filename);
				            }
				            catch (Exception ex)
				            {
				            	// A failed delete is logged and the loop moves on to the next
				            	// filename.
				            	Util_Logger.warning(logger,ex,"Error removing timed out request file " + filename + ": " + ex.getMessage());
				            }
				        }
			        }
	            }

	            // The success path frees only the connection, because the statement was already
	            // closed before the commit.
	            DbManager.freeDbConnection(connection);
		        
	            result = true; 
	        }
	        catch (Exception e) {
	        	// The failure path also hands back the statement, since the exception may have
	        	// come before it was closed.
	        	DbManager.freeDbConnection(connection,statement);
	        	
	        	Util_Logger.errorNoRaise(logger,e,"Error performing request timeout operation: " + e.getMessage());
	
	        }
            finally 
            {
	        	// Runs after both success and failure, so a failed sweep does not keep the
	        	// "MANIFEST" task held and block later passes.
	        	lockMgr.deleteTask("MANIFEST");
            }
        }
        return result;
    }
    
    


    /**
     * Manages timing out of requests as a separate thread
     * 
     */

    @Override
	public void run() 
	{
		// Run until stopped
		while (itsIsReady) 
		{
	    	Util_Logger.info(logger,"Commencing request timeout process");
	
			// Attempt to handle timeout, retry three times
	        int attemptId = 0;
	        
	        // The attempt count is checked after each failed call. That allows the first call plus
	        // three retries, with a ten-second pause after each of the first three failures, and
	        // the loop stops at the first success.
	        while (! timeoutRequests() && attemptId < 3) {
	        	
	        	++attemptId;
	        	
	        	// Let's try again
	            try { Thread.sleep(10000); } catch (Exception rex) {}
	        }
	
	        // Sleep until next cycle
	        try {
	        	Util_Logger.debug(logger,"Sleeping for " + itsProcessIntervalSecs + " seconds in timeout thread");
	        	// The seconds are converted to milliseconds in int arithmetic: the default 300
	        	// seconds gives a sleep of 300000 ms.
	        	Thread.sleep(itsProcessIntervalSecs * 1000);
	        } catch (Exception e) {}
		}      
	}
}
