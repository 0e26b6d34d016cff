package au.com.dorrodor.Pdr.Loader.Recovery;

import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * This singleton class is used as a line of communication between callers and the
 * thread instances necessary to respond to data recovery requests
 *
 */
@SuppressFBWarnings({"EI_EXPOSE_REP","EI_EXPOSE_REP2"})
public class pdrRecoveryManager
{

    private static Logger logger    = LoggerFactory.getLogger(pdrRecoveryManager.class);

    // Each thread reference stays null until it registers itself, and every delegating method
    // below checks for that.
    private pdrManifestThread itsManifestThread = null;
    private pdrReconciliationThread itsReconciliationThread = null;
    private pdrSubscriptionThread itsSubscriptionThread = null;

    private pdrRecoveryManager()
    {
    }

    // Methods available to threads to initialize themselves
    /**
     * Method retrieves the initialized manifest thread
     *
     * @return the manifest thread instance
     */
    public pdrManifestThread getManifestThread()
    {
        return itsManifestThread;
    }

    /**
     * Method sets the initialized manifest thread
     *
     * @param theManifestTread the manifest thread instance
     */
    public void setManifestThread(pdrManifestThread theManifestTread)
    {
        itsManifestThread = theManifestTread;
    }

    /**
     * Method retrieves the initialized reconciliation thread
     */
    public pdrReconciliationThread getReconciliationThread()
    {
        return itsReconciliationThread;
    }

    /**
     * Method sets the initialized reconciliation thread
     *
     * @param theRecoveryThread The reconciliation thread
     */
    public void setReconciliationThread(pdrReconciliationThread theRecoveryThread)
    {
        itsReconciliationThread = theRecoveryThread;
    }

    /**
     * Method registers the initialized subscription thread
     *
     * @param theSubscriptionThread The subscription request thread
     */
    public void setSubscriptionThread(pdrSubscriptionThread theSubscriptionThread)
    {
        itsSubscriptionThread = theSubscriptionThread;
    }

    /**
     * Initialize-on-demand holder pattern
     */
    private static class SingletonHolder
    {
        /**
         * The holder class is loaded only on the first call to getInstance, and class
         * initialisation makes the creation thread-safe without locking.
         */
        private static pdrRecoveryManager instance = new pdrRecoveryManager();
    }

    public static pdrRecoveryManager getInstance()
    {
        return SingletonHolder.instance;
    }

    // Returns null both when no manifest thread is registered and when the market has no known
    // point.
    public Date getReconciledPointInTime(String theMarket)
    {
        if (itsManifestThread != null)
        {
            return itsManifestThread.getReconciledPointInTime(theMarket);
        }
        return null;
    }

    // Without a registered manifest thread the reset is silently skipped.
    public void resetReconciliationPointInTime(String theMarket, Date theReconciliationPointInTime)
            throws Exception
    {
        if (itsManifestThread != null)
        {
        	itsManifestThread.resetReconciliationPointInTime(theMarket, theReconciliationPointInTime);
        }
    }

    /**
     * forceReconciliation - Set the trigger for the reconciliation thread to run and log it
     *
     */
    public void forceReconciliation()
    {
        // The log line is written only when a reconciliation thread exists to take the trigger.
        if (itsReconciliationThread != null)
        {
            itsReconciliationThread.setReadyToRun();
            Util_Logger.info(logger,"Updated trigger to perform reconciliation");
        }
    }

    /**
     * runReconciliation - Set the trigger for the reconciliation thread to run
     *
     */
    public void runReconciliation()
    {
        if (itsReconciliationThread != null)
        {
            itsReconciliationThread.setReadyToRun();
        }
    }

    /**
     * setConfigDump - Schedules a one-off event dump of configs
     * @param theFlag - true to dump configs to the data feed
     */
    public void setConfigDump(boolean theFlag)
    {
    	if (itsSubscriptionThread != null) { itsSubscriptionThread.setConfigDump(theFlag); };
    }

    // Returns 0 when no reconciliation thread is registered, the same value as when nothing was
    // re-requested.
    public int reRequestReports(Date theFromDate, Date theToDate, String theReportType, String theProcessFilter)
    {
        int result=0;
        if (itsReconciliationThread != null)
        {
            result=itsReconciliationThread.addReRequestsFromAuditLog(theFromDate, theToDate, theReportType, theProcessFilter);
        }
        return result;
    }

    public int retryAbandonedReports(Date theFromDate, Date theToDate, String theFileIdList)
    {
        int result=0;
        if (itsReconciliationThread != null)
        {
            result=itsReconciliationThread.retryAbandonedReports(theFromDate, theToDate, theFileIdList);
        }
        return result;
    }

    // Returns 0 when no reconciliation thread is registered.
    public int getArchiveRequestLimit()
    {
        int result=0;
        if (itsReconciliationThread != null)
        {
            result=itsReconciliationThread.getArchiveRequestAEMOMaxRequests();
        }
        return result;
    }
}
