package au.com.dorrodor.Pdr.Monitor.Collectors;

import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Threading.threadMonitor;
import au.com.dorrodor.Pdr.Monitor.Config.ConfigWrapper;
import au.com.dorrodor.Pdr.Monitor.Config.pdrMonitorConfigManager;
import au.com.dorrodor.Pdr.Monitor.Config.pdrMonitorSource;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton class for managing the collection of system data monitoring
 * information
 * 
 */
public class pdrMonitorCollectorManager implements Runnable {
    /** Logging for this class */
    private static Logger logger = LoggerFactory.getLogger(pdrMonitorCollectorManager.class);
    /** Application Configuration */
    private ConfigWrapper itsGlobalConfig;
    /** The monitoring sources configured */
    private volatile Map<Integer, pdrMonitorCollector> itsSources = new HashMap<>();
    /** Is the service collecting and monitoring */
    private volatile boolean itsIsRunning = true;

    /**
     * Private constructor for singleton pattern (called once by
     * SingletonHolder)
     */
    private pdrMonitorCollectorManager() {
    }

    /** Use holder class to manage sync block of instance */
    private static class SingletonHolder {
        /**
         * The holder class is initialised on the first getInstance call, and JVM class
         * initialisation ensures a single construction without explicit locking.
         */
        private static pdrMonitorCollectorManager instance = new pdrMonitorCollectorManager();
    }

    /**
     * the singleton instance of this class
     */
    public static pdrMonitorCollectorManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Adds a new handler
     */
    public void addHandler(pdrMonitorCollector theHandler) {
        // Replaces any collector already held under the same id. The replaced collector is not
        // stopped here.
        itsSources.put(theHandler.getId(), theHandler);
    }

    /**
     * gets a collector handler
     * 
     * @throws Exception
     */
    public pdrMonitorCollector getHandler(int theId) throws Exception {
        pdrMonitorCollector result = itsSources.get(theId);
        // An unknown id becomes an exception, so callers never receive null.
        if (result == null)
            throw new Exception("Invalid pdrMonitor handler ID " + theId);
        return result;
    }

    /**
     * gets a collection of all cached handlers
     */
    public Collection<pdrMonitorCollector> getHandlers() {
        // This is a live view of the map's values, not a copy, so later put or clear calls show
        // through it.
        return itsSources.values();
    }

    /**
     * Sets the monitoring source configuration
     */
    public void configure(ConfigWrapper theConfig) {
        itsGlobalConfig = theConfig;
        // Clearing drops tracking without stopping existing collectors. The next startCollectors
        // call relaunches every active source because containsKey is then false.
        itsSources.clear();
    }

    /**
     * Starts each of the collector threads
     */
    @SuppressFBWarnings(value = "SWL_SLEEP_WITH_LOCK_HELD", justification = "Intentional staged start to collector threads")
    public synchronized void startCollectors() {
        // Get the global configuration and thread manager
        pdrMonitorConfigManager aConfManager = pdrMonitorConfigManager.getInstance();
        threadMonitor aThreadmon = threadMonitor.getInstance();
        // Iterate the configured sources
        for (pdrMonitorSource aSource : aConfManager.getSources()) {
            // Work out whether the system is active
            boolean aSystemIsActive = false;
            // Any failure looking up the system leaves it treated as inactive, so its sources are
            // skipped.
            try {
                aSystemIsActive = Util.intToBoolean(aConfManager.getSystem(aSource.System_Id).Is_Active);
            } catch (Exception ignore) {
            }
            // If the source and system are active, and the source isn't already tracked
            if (Util.intToBoolean(aSource.IsActive) && aSystemIsActive && !itsSources.containsKey(aSource.pdr_monitor_id)) {
                // Create and launch the source collector
                pdrMonitorCollector aCollector = new pdrMonitorCollector(aConfManager.getConfig(), aSource.pdr_monitor_id);
                // The collector is launched before it is added to the map.
                aThreadmon.addThreadManaged(aCollector, aCollector.getName(), true);
                // And add it to the datastore tracking collection
                itsSources.put(aCollector.getId(), aCollector);
                try {
                    // Staggers launches by one second each, for example about 10 seconds for 10
                    // new sources. The lock is held throughout, so checkActiveCollectors waits
                    // until this finishes.
                    Thread.sleep(1000);
                } catch (Exception s) {
                }
            }
        }
    }

    /**
     * Checks if the service is running
     */
    public boolean getIsRunning() {
        return itsIsRunning;
    }

    /**
     * Sets the stop request for the service (running thread stops on next
     * check) and stops each collector
     */
    public void stop() {
        // The flag is set first, so the run loop exits after its current sleep ends.
        itsIsRunning = false;
        for (pdrMonitorCollector aCollector : getHandlers()) {
            aCollector.stop();
        }
    }

    /**
     * Collector status change indicator
     */
    public void reportCollectorStatusChange(String theCollector) {
        // The collector name is unused; every change triggers a full recheck.
        checkActiveCollectors();
    }

    /**
     * Checks the active collectors (based on last running check)
     * 
     */
    public synchronized void checkActiveCollectors() {
        // Holds per system:application tallies for a single check.
        class systemStatus {
            public String SystemId;
            public String ApplicationName;
            public int NoCollectors;
            public int NoRunningCollectors;
            public boolean IncompleteStatus;
            public Date LastRunningStatusDate;
        }
        // Status collection based on Active sources
        Map<String, systemStatus> aSystemStatusts = new HashMap<>();
        // Iterate each of the current sources
        for (pdrMonitorCollector aCollector : itsSources.values()) {
            // If the collector's system is active
            if (aCollector.getSystemIsActive()) {
                // Find the status container for the system/application
                String aStatusKey = aCollector.getSystem() + ":" + aCollector.getApplication();
                // The key joins system and application, so the same application on two systems is
                // counted separately.
                systemStatus aStatus = aSystemStatusts.get(aStatusKey);
                if (aStatus == null) {
                    // Add a new system container
                    aStatus = new systemStatus();
                    aStatus.SystemId = aCollector.getSystem();
                    aStatus.ApplicationName = aCollector.getApplication();
                    aStatus.IncompleteStatus = false;
                    aSystemStatusts.put(aStatusKey, aStatus);
                }
                // If the collector is active
                if (aCollector.getSourceIsEnabled() && aCollector.getCollectorIsActive()) {
                    // Increment the instance number for the system/application
                    aStatus.NoCollectors++;
                    // If there is a lastrunning status for the instance
                    if (aCollector.getLastRunningStatus() != null) {
                        // Increment the active instance count
                        if (aCollector.getLastRunningStatus())
                            aStatus.NoRunningCollectors++;
                        // Track the last running indicator date
                        if (aStatus.LastRunningStatusDate == null)
                            aStatus.LastRunningStatusDate = aCollector.getLastRunningStatusDate();
                        else if (aCollector.getLastRunningStatusDate().after(aStatus.LastRunningStatusDate))
                            aStatus.LastRunningStatusDate = aCollector.getLastRunningStatusDate();
                    } else
                        aStatus.IncompleteStatus = true;
                }
            }
        }
        // Iterate through the system/application states
        boolean errorsLogged = false;
        for (systemStatus aStatus : aSystemStatusts.values()) {
            // A group is only judged once every enabled, active collector in it has reported a
            // running status.
            if (!aStatus.IncompleteStatus) {
                // If there are no collectors
                if (aStatus.NoCollectors == 0) {
                    // The group exists because its system is active, but none of its collectors is
                    // both enabled and active.
                    Util_Logger.errorNoRaise(logger, "Detected service outage on active system [" + aStatus.SystemId + "] for application [" + aStatus.ApplicationName + "]. No active applications are configured");
                    errorsLogged = true;
                    // There are no running collectors
                } else if (aStatus.NoRunningCollectors == 0) {
                    // Reached only when no collector status is missing, so LastRunningStatusDate
                    // is the latest date among them and is not null.
                    Util_Logger.errorNoRaise(logger, "Detected service outage on active system [" + aStatus.SystemId + "] for application [" + aStatus.ApplicationName + "]. All [" + aStatus.NoCollectors + "] application instances are stopped since "
                            + Util.dateToStr(aStatus.LastRunningStatusDate, "dd/MM/yyyy HH:mm:ss"));
                    errorsLogged = true;
                }
            }
        }
        // Also logged when there are no groups at all.
        if (!errorsLogged) {
            Util_Logger.info(logger, "No application service outages detected");
        }
    }

    /**
     * Check that collector status periodically
     */
    @Override
    public void run() {
        Util_Logger.info(logger, "Starting service management monitoring");
        // While we are running
        while (getIsRunning()) {
            try {
                // Precondition: configure must have set itsGlobalConfig. With the default of 300
                // this sleeps 300000 ms, so the first check comes one period after start.
                // Interrupts are ignored; only stop() ends the loop.
                Thread.sleep(itsGlobalConfig.Monitor.Polling.CollectorCheckSecs * 1000);
            } catch (Exception ignore) {
            }
            // Check the active collectors
            checkActiveCollectors();
        }
    }
}
