/*
 * Builds and runs a multi-threaded file batcher from one properties file: the constructor takes an
 * optional instance lock, configures data IO and monitoring, and empties the holding directory. It
 * then turns each configured thread id into a handler through createThread and registers it with
 * the shared pdrBatcherHandlerManager singleton. Each handler is started according to its
 * scheduling mode: POLL and EVENT handlers go to threadMonitor, CRON handlers go to the job
 * scheduler, and API handlers are only registered. Handlers report activity through
 * updateLastBusyTime, and threadMonitor reads that timestamp and the timeout through the check
 * methods to detect inactivity. BACKUP handlers start inactive and are switched on and off by data
 * source id. On shutdown, stop signals every handler, and finaliseShutdown waits until all of them
 * report shutdown before stopping the monitor and caches and emptying the holding directory again.
 */
package au.com.dranedex.Pdr.Batcher;

import au.com.dorrodor.Common.Application.ApplicationInt;
import au.com.dorrodor.Common.Application.InstanceLockManager;
import au.com.dorrodor.Common.FileSystem.FilesystemManager;
import au.com.dorrodor.Common.FileSystem.fsEventListenerInt;
import au.com.dorrodor.Common.FileSystem.fsInactivityEventListenerInt;
import au.com.dorrodor.Common.FileSystem.fsPurgeThread;
import au.com.dorrodor.Common.Files.FileMaskSpecification;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Scheduler.JobSchedulerManager;
import au.com.dorrodor.Common.Threading.threadMonitor;
import au.com.dorrodor.Common.Threading.threadMonitorCheckInt;
import au.com.dorrodor.Common.Threading.threadMonitorStatusItem;
import au.com.dorrodor.Common.Web.WebServer;
import au.com.dranedex.Pdr.Batcher.IO.pdrBatcherDataIOManager;
import au.com.dranedex.Pdr.Batcher.Processor.pdrBatcherHandlerConfig;
import au.com.dranedex.Pdr.Batcher.Processor.pdrBatcherHandlerConfigTranslator;
import au.com.dranedex.Pdr.Batcher.Processor.pdrBatcherHandlerFactory;
import au.com.dranedex.Pdr.Batcher.Processor.pdrBatcherHandlerInt;
import au.com.dranedex.Pdr.Batcher.Processor.pdrBatcherHandlerJob;
import au.com.dranedex.Pdr.Batcher.Processor.pdrBatcherHandlerManager;
import au.com.dranedex.Pdr.Batcher.Processor.pdrFileCacheManager;
import au.com.dranedex.Pdr.Batcher.Processor.pdrFileWebManager;
import au.com.dranedex.Pdr.Batcher.Translation.pdrFileTranslationUtil;
import au.com.dranedex.Pdr.Common.Monitor.pdrMonitorManager;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The Batcher application is designed to receive and send data to external sources
 */
public final class pdrBatcher implements threadMonitorCheckInt, ApplicationInt, fsInactivityEventListenerInt
{
    /**
     * Shared by all instances; every message goes through Util_Logger with this logger.
     */
    private static Logger logger = LoggerFactory.getLogger(pdrBatcher.class);
    /**
     * Evaluated once at class load, so the config system property must be set before this class is
     * first used; otherwise pdrBatcher.properties is read. The constructor and createThread both
     * load this same path.
     */
    public static final String PROPERTIES_FILE = System.getProperty("config", "pdrBatcher.properties");

    // Application details
    public static final String APP_NAME = "pdrBatcher";
    /**
     * Returned by getAppVersion for the ApplicationInt interface.
     */
    public static final String VERSION = "7.6.1";
    public static final String CONFIG_PREFIX = "batcher";

    // Consumer modes (based on payload)
    public static final String THREAD_MODE_CONSUMER = "CONSUMER"; // Standard Consumer Thread
    /**
     * Thread modes are passed unchanged to pdrBatcherHandlerFactory.getProcessor, which picks the
     * handler type; the value comes from batcher_thread_N_mode and defaults to CONSUMER.
     */
    public static final String THREAD_MODE_CONSUMER_RO = "CONSUMER_RO"; // Consumer thread (read-only)
    public static final String THREAD_MODE_CONSUMER_CACHE = "CONSUMER_CACHE"; // Standard Consumer Thread with File Cache
    /**
     * Like the other mode names, this value is matched inside the factory rather than in this
     * class.
     */
    public static final String THREAD_MODE_SYNCHRONISE = "SYNCHRONISE"; // Consumer thread for synchronisation

    // Utility Modes
    public static final String THREAD_MODE_PURGE = "PURGE"; // Purge thread

    // AseXML Transport Modes (based on delivery mechanism)
    public static final String THREAD_MODE_ASEXML_SEND_FTP = "ASEXML_SEND_FTP"; // aseXML messages to FTP destination
    /**
     * Transport modes are selected per thread in the same way as the consumer modes, via
     * batcher_thread_N_mode.
     */
    public static final String THREAD_MODE_ASEXML_RECEIVE_FTP = "ASEXML_RECEIVE_FTP"; // aseXML messages from FTP source
    public static final String THREAD_MODE_ASEXML_SEND_API = "ASEXML_SEND_API"; // aseXML messages to API destination
    /**
     * API transport thread mode name, selected in the same way.
     */
    public static final String THREAD_MODE_ASEXML_RECEIVE_API = "ASEXML_RECEIVE_API"; // aseXMl messages from API source

    // Thread delivery types
    public static final String THREAD_DELIVERY_PRIMARY = "PRIMARY";
    /**
     * Handlers with this delivery type start inactive (see createThread) and are toggled by
     * activate/deactivateBackupDataSource.
     */
    public static final String THREAD_DELIVERY_BACKUP = "BACKUP";

    // Scheduling modes
    public static final String SCHEDULE_MODE_POLL = "POLL";
    /**
     * Scheduling modes are matched case-insensitively in the constructor; any other value is
     * logged as unrecognised and the handler is not started.
     */
    public static final String SCHEDULE_MODE_CRON = "CRON";
    /**
     * API-mode handlers are registered with the handler manager, but the constructor does not
     * start a thread or job for them.
     */
    public static final String SCHEDULE_MODE_API = "API";
    /**
     * EVENT handlers are started under threadMonitor like POLL handlers, and are also registered
     * as filesystem listeners in createThread.
     */
    public static final String SCHEDULE_MODE_EVENT = "EVENT";

    // Job types
    public static final String JOB_TYPE_UPLOAD = "UPLOAD";
    /**
     * The default job type is UPLOAD when the source protocol is LOCAL, and DOWNLOAD otherwise.
     */
    public static final String JOB_TYPE_DOWNLOAD = "DOWNLOAD";

    /**
     * Becomes true only as the last constructor step. Since this instance is handed to the monitor
     * manager early on, it can be queried before setup has finished.
     */
    private boolean itsIsReady = false;
    /**
     * Written by updateLastBusyTime from whichever handler thread calls it, and read by
     * threadMonitor through getCheckTimestamp. Volatile makes each new Date visible across those
     * threads.
     */
    private volatile Date itsLastBusyTime;
    /**
     * Stays -1 (check disabled) unless a timeout is configured and at least one handler has
     * activity monitoring switched on.
     */
    private int itsInactivityTimeoutSecs;
    /**
     * Reassigned on every createThread call from the same global key, so every thread leaves the
     * same value.
     */
    private String itsHeartbeatFile;
    /**
     * Loaded once in the constructor and returned by getConfiguration; createThread reads its
     * values through the properties file name instead.
     */
    private Properties itsConfiguration;

    /**
     * Constructor
     * @throws Exception
     */
    public pdrBatcher() throws Exception
    {
        // Load configuration
        itsConfiguration = Util.getPropertiesObject(pdrBatcher.PROPERTIES_FILE);

        // Check single instance
        if (Util.getProperty(itsConfiguration, "batcher_single_instance", "true").equalsIgnoreCase("true"))
        {
            // The lock path is the holding directory plus pdrBatcher.lock; for example,
            // batcher_holding_dir=/data/hold gives /data/hold/pdrBatcher.lock.
            InstanceLockManager lm = InstanceLockManager.getInstance();
            String lockFile = Util.getProperty(itsConfiguration, "batcher_holding_dir")+"/"+pdrBatcher.APP_NAME+".lock";
            // setLock returning false means another process holds the lock; this branch only runs
            // when batcher_single_instance is true (the default).
            if (!lm.setLock(lockFile))
                Util_Logger.error(logger, "Unable to start PDR batcher, another instance is already running, lock file: "+lockFile);
        }

        // Load data IO
        pdrBatcherDataIOManager.getInstance().configure(itsConfiguration);

        // Create main management classes
        pdrBatcherHandlerManager processorManager = pdrBatcherHandlerManager.getInstance();
        // The monitor manager is initialised before any handler is created and gets this instance
        // as the source of app name and version.
        pdrMonitorManager monitorManager = pdrMonitorManager.getInstance();
        monitorManager.init(itsConfiguration);
        monitorManager.setAppDetails(this);

        // Clear the holding directory before starting
        clearHoldingDirectory();

        // Get active thread id list
        List<Integer> threadIds = new ArrayList<>();
        // A non-blank batcher_threads_active takes precedence over batcher_threads.
        String activeThreads = Util.getProperty(itsConfiguration, "batcher_threads_active", null);
        if (Util.isBlank(activeThreads)) {
            // threads_active is not set, so activate all worker threads
            int numThreads = Integer.parseInt(Util.getProperty(itsConfiguration, "batcher_threads", "1"));
            // With no active list, ids run from 1 to batcher_threads inclusive; batcher_threads=3
            // gives threads 1, 2 and 3. A value of 0 or less gives no threads.
            for (int i=1; i<=numThreads; i++) {
                threadIds.add(i);
            }
        } else {
            // Load specific list of worker threads to activate
            for (String id: Util.getColumns(activeThreads, ',')) {
                if (Util.isInteger(id))
                    threadIds.add(Integer.parseInt(id));
                else
                    Util_Logger.warning(logger, "Ignoring invalid batcher thread '"+id+"', use integer");
            }
        }

        // Create threads
        List<pdrBatcherHandlerInt> threads = new ArrayList<>();
        // Tracks whether any thread failed to build. The loop keeps going after a failure so that
        // errors for every id are logged before the abort message.
        boolean ok = true;
        for (int threadId: threadIds) {
            try {
                // A null result (the factory produced no handler) is skipped without a message.
                pdrBatcherHandlerInt processor = createThread(threadId);
                if (processor != null){
                    threads.add(processor);
                }
            } catch (Exception e) {
                // Exceptions from createThread land here, including a NumberFormatException when a
                // numeric setting cannot be parsed.
                Util_Logger.errorNoRaise(logger, "Error creating thread "+threadId+": "+e.getMessage(), e);
                ok = false;
            }
        }
        // Startup is reported as aborted only after every id has been attempted.
        if (!ok) Util_Logger.error(logger, "Detected error configuring " + pdrBatcher.APP_NAME +", aborting startup");

        // Start all of the registered threads
        threadMonitor tm = threadMonitor.getInstance();
        JobSchedulerManager jobScheduler = JobSchedulerManager.getInstance();
        for (pdrBatcherHandlerInt processor: threads) {
            processorManager.registerHandler(processor);
            // Used as the managed thread name and as the CRON job name; for example, operation X
            // on thread 4 gives X_4.
            String threadName = processor.getOperation()+"_"+processor.getId();
            // Every handler is registered with the manager first, so even a handler with a missing
            // or unrecognised mode appears in status reports and in stop/shutdown.
            if (Util.isBlank(processor.getSchedulingMode())) {
                Util_Logger.error(logger, "Error starting thread "+processor.getId()+", scheduling mode is undefined");
            } else if (processor.getSchedulingMode().equalsIgnoreCase(pdrBatcher.SCHEDULE_MODE_POLL)) {
                // Polling
                tm.addThreadManaged(processor, threadName, true);
            } else if (processor.getSchedulingMode().equalsIgnoreCase(pdrBatcher.SCHEDULE_MODE_CRON)) {
                // CRON
                if (Util.isBlank(processor.getCronJobSchedule())) {
                    // The job is still scheduled below with whatever getCronJobSchedule returns.
                    Util_Logger.error(logger, "Error starting thread "+processor.getId()+" in CRON mode, CRON expression is not defined");
                }
                String CRONGroup = "pdrBatcherThread";
                Map<String, String> jobData = new HashMap<>();
                jobData.put("ID", Integer.toString(processor.getId()));
                // Each cron firing runs a new pdrBatcherHandlerJob that receives the thread id
                // under the key ID.
                jobScheduler.scheduleJob(CRONGroup, threadName, processor.getCronJobSchedule(), new pdrBatcherHandlerJob(), jobData);
            } else if (processor.getSchedulingMode().equalsIgnoreCase(pdrBatcher.SCHEDULE_MODE_API)) {
                // Remote API (RESTFul)
            } else if (processor.getSchedulingMode().equalsIgnoreCase(pdrBatcher.SCHEDULE_MODE_EVENT)) {
                // Events
                tm.addThreadManaged(processor, threadName, true);
            } else {
                // An unrecognised mode leaves the handler registered but not started.
                Util_Logger.error(logger, "Error starting thread "+processor.getId()+", unrecognised scheduling mode: "+processor.getSchedulingMode());
            }
            // Sleeps one second after each handler, so starting N handlers adds at least N seconds
            // to construction.
            Thread.sleep(1000);
        }

        // Counts the requested ids, which can exceed the number of handlers actually registered.
        Util_Logger.info(logger, "Started "+threadIds.size()+" batcher threads");
        // Started only after all CRON jobs have been scheduled in the loop above.
        jobScheduler.start();

        // Set initial last busy time
        itsLastBusyTime = new Date();

        // Parse inactivity details
        String inactivityTimeoutSecs = Util.getProperty(itsConfiguration, "batcher_inactivity_timeout", "");
        // Counted over the handlers registered in the manager, not over the requested ids.
        int countActivityMonitors = 0;
        int countBackupProcessors = 0;
        for (pdrBatcherHandlerInt processor:pdrBatcherHandlerManager.getInstance().getHandlers()) {
            if (processor.getActivityMonitor()) countActivityMonitors++;
            // Matched against the literal BACKUP, case-insensitively.
            if (processor.getDelivery().equalsIgnoreCase("BACKUP")) countBackupProcessors++;
        }

        // Outcomes: a timeout set with one or more monitoring handlers enables the check; a
        // timeout with no monitoring handler, or monitoring handlers with no timeout, gives a
        // warning; neither gives silence. In every case except the first the value stays -1.
        itsInactivityTimeoutSecs = -1;
        if (!Util.isBlank(inactivityTimeoutSecs)) {
            // A non-numeric timeout makes parseInt throw here, which fails construction.
            if (countActivityMonitors>0)
                itsInactivityTimeoutSecs = Integer.parseInt(inactivityTimeoutSecs);
            else
                Util_Logger.warning(logger, "Inactivity monitor is disabled, please enable at least 1 batcher thread for inactivity monitoring");
        } else {
            // This warning appears only when some handler asked for monitoring but no timeout is
            // set.
            if (countActivityMonitors>0)
                Util_Logger.warning(logger, "Inactivity monitor is disabled, please specify batcher_inactivity_timeout parameter");
        }

        // Add inactivity monitor
        tm.addCheck(this);

        // Add filesystem purge thread
        try {
            // A failure to build the purge thread is logged, and startup carries on without it.
            fsPurgeThread filesystemPurgeThread = new fsPurgeThread(itsConfiguration);
            // The purge thread is managed only when it found purge settings in the configuration.
            if (filesystemPurgeThread.getHasConfiguration())
                tm.addThreadManaged(filesystemPurgeThread, "filesystem_purge", true);
        } catch (Exception e) {
            Util_Logger.errorNoRaise(logger, "Error creating filesystem purge thread: "+e.getMessage(), e);
        }

        // Start API component
        WebServer webServer = WebServer.getInstance();
        // Handlers from the batcher API package are added only when the web server is enabled.
        if (webServer.getIsEnabled())
            webServer.addHandlersFromPackage("au.com.dranedex.Pdr.Batcher.API");

        // Setup filesystem manager
        FilesystemManager fsm = FilesystemManager.getInstance();
        // This instance is registered as an inactivity listener before the notification providers
        // start, so it is in place before any notification begins; event-based handlers were
        // registered in createThread.
        fsm.registerInactvityListener(this);
        // Event delivery to the EVENT-mode handlers begins here.
        fsm.startEventNotificationProviders();

        // Reached only when no earlier step threw.
        itsIsReady = true;
    }

    /**
     * Returns the ready status of the application
     * @return Ready status
     */
    public boolean getIsReady() {
        // Only the final constructor step sets this flag to true.
        return itsIsReady;
    }

    /*
     * Inactivity checks
     */

    /**
     * Check state of the inactivity timeout monitor
     * @return The state
     */
    @Override
    public boolean getCheckIsAvailable() {
        // Available only for a positive timeout; -1 (not configured) and an explicit 0 both
        // disable the check.
        return (itsInactivityTimeoutSecs>0);
    }

    /**
     * Fetches the inactivity monitor
     * @return The last activity time
     */
    @Override
    @SuppressFBWarnings(value="EI_EXPOSE_REP", justification="Only accessed via trusted code")
    public Date getCheckTimestamp() {
        // Returns the live field. updateLastBusyTime replaces the Date rather than changing it, so
        // a caller holding an older Date sees the older time.
        return itsLastBusyTime;
    }

    /**
     * Fetches the inactivity timeout
     * @return Number of seconds
     */
    @Override
    public int getCheckBusinessCycleSeconds() {
        // Seconds of allowed inactivity, measured from getCheckTimestamp.
        return itsInactivityTimeoutSecs;
    }

    /**
     * Fetches the inactivity monitor description
     * @return The description
     */
    @Override
    public String getCheckDescription() {
        // Identifies this check with the application name.
        return pdrBatcher.APP_NAME;
    }

    /**
     * Fetches the fatal status of inactivity
     * @return The status (TRUE = fatal)
     */
    @Override
    public boolean getCheckIsFatal() {
        // Reports the check as fatal; threadMonitor decides what happens when it fails.
        return true;
    }

    /**
     * Resets the inactivity monitor
     */
    @Override
    public void resetThread() {
        // Do nothing
    }

    /**
     * Returns the status of the threads
     * @return The thread status report
     */
    @Override
    public threadMonitorStatusItem getStatusReport()
    {
        // Gathers one item per registered handler, in the order the manager returns them,
        // including handlers that were never started.
        threadMonitorStatusItem result = new threadMonitorStatusItem("Threads");
        pdrBatcherHandlerManager handlerManager = pdrBatcherHandlerManager.getInstance();
        for (pdrBatcherHandlerInt handler:handlerManager.getHandlers()) {
            result.addItem(handler.getStatusReport());
        }
        return result;
    }

    /**
     * Activates BACKUP data source threads for the specified data source ID
     * @param theBackupDataSourceId Backup data source identifier
     */
    @Override
    public void activateBackupDataSource(String theBackupDataSourceId) {
        // Ensures clearDataState runs on only the first matching handler, not on each one.
        boolean clearedDataState = false;
        pdrBatcherHandlerManager handlerManager = pdrBatcherHandlerManager.getInstance();
        // Handlers qualify when their configured data source equals the id (ignoring case) and
        // their delivery is BACKUP; PRIMARY handlers on the same source are left alone.
        for (pdrBatcherHandlerInt handler: handlerManager.getHandlers()) {
            if (handler.getConfig().DataSource.equalsIgnoreCase(theBackupDataSourceId) && handler.getDelivery().equalsIgnoreCase(THREAD_DELIVERY_BACKUP)) {
                Util_Logger.info(logger, "Enabling BACKUP delivery thread "+handler.getId()+" after inactivity timeout on PRIMARY delivery threads");
                // For example, with two BACKUP handlers on source remote, the first is cleared and
                // activated, and the second is only activated.
                if (!clearedDataState) {
                    handler.clearDataState();
                    clearedDataState = true;
                }
                handler.setIsActive(true);
            }
        }
    }

    /**
     * Deactivates BACKUP data source threads for the specified data source ID
     * @param theBackupDataSourceId Backup data source identifier
     */
    @Override
    public void deactivateBackupDataSource(String theBackupDataSourceId) {
        // Same match as activation, but no data state is cleared; handlers are only marked
        // inactive.
        pdrBatcherHandlerManager handlerManager = pdrBatcherHandlerManager.getInstance();
        for (pdrBatcherHandlerInt handler:handlerManager.getHandlers()) {
            if (handler.getConfig().DataSource.equalsIgnoreCase(theBackupDataSourceId) && handler.getDelivery().equalsIgnoreCase(THREAD_DELIVERY_BACKUP)) {
                Util_Logger.info(logger, "Disabling BACKUP delivery thread "+handler.getId()+" after PRIMARY delivery recovery");
                // Clearing the active flag reverses the activation done in
                // activateBackupDataSource.
                handler.setIsActive(false);
            }
        }
    }

    /**
     * Utility routine to clear contents of the thread holding directory on startup
     */
    private void clearHoldingDirectory() {
        // Called from the constructor before any handler exists and again from finaliseShutdown
        // after all handlers report shutdown.
        Util_Logger.info(logger, "Commencing clean-out of holding directory");
        try {
            // Remove any files in the temp file area
            String holdingDir = Util.getProperty(pdrBatcher.PROPERTIES_FILE,"batcher_holding_dir");
            File holdingFolder = new File(holdingDir);
            // listFiles returns null when the path is not a readable directory; that case is
            // logged as a network problem instead of throwing.
            File[] files = holdingFolder.listFiles();
            if ( files != null ) {
                for ( int i=0; i < files.length; i++ ) {
                    // Only top-level entries are removed. A non-empty subdirectory fails to
                    // delete, and failed deletions are skipped without logging.
                    if (files[i].exists() && files[i].delete())
                        Util_Logger.info(logger, "Deleted file " +files[i].getName()+" in holding directory clean-up");
                }
            } else {
                Util_Logger.warning(logger, "Detected network problem accessing "+holdingDir+" in batcher", null);
            }
        } catch (Exception e) {
            // Any exception is logged as a warning and swallowed, so neither startup nor shutdown
            // stops here.
            Util_Logger.warning(logger, "Error in holding directory clean-up: " + e.getMessage(), e);
        }
    }

    /**
     * Helper method that creates a pdrBatcherHandler object from configuration
     * @param threadId
     * @return A new Batcher handler object
     */
    @SuppressFBWarnings(value={"DM_EXIT","IS2_INCONSISTENT_SYNC"})
    private pdrBatcherHandlerInt createThread(int threadId) throws Exception
    {
        // Stays null if the factory returns null; the constructor then drops this thread.
        pdrBatcherHandlerInt processor = null;
        // Filled field by field below, then handed to the factory as this thread's full settings.
        pdrBatcherHandlerConfig config = new pdrBatcherHandlerConfig();

        /*
         * Get and perform a basic validation of user configurable parameters
         */
        Properties configuration = Util.getPropertiesObject(pdrBatcher.PROPERTIES_FILE);

        // Global parameters
        String holdingDir = Util.getProperty(pdrBatcher.PROPERTIES_FILE,"batcher_holding_dir");
        // No default here; a thread without its own _timeout falls back to this value, and
        // parseInt throws if neither is set.
        String batcherTimeout = Util.getProperty(pdrBatcher.PROPERTIES_FILE,"batcher_timeout");
        // Global defaults for polling (seconds, possibly fractional) and fail interval (seconds),
        // overridable per thread.
        String batcherPollingInterval = Util.getProperty(pdrBatcher.PROPERTIES_FILE,"batcher_polling_interval", "5");
        String batcherFailInterval = Util.getProperty(pdrBatcher.PROPERTIES_FILE,"batcher_fail_interval", "60");
        // Global setting, stored on the instance for updateLastBusyTime.
        itsHeartbeatFile = Util.getProperty(pdrBatcher.PROPERTIES_FILE, "batcher_heartbeat_file", "");

        // Create an event handler
        pdrFileEventInt eventHandler = null;
        // Instantiated by reflection on each call, so every thread gets its own event handler
        // object. The class needs a usable no-argument constructor and must implement
        // pdrFileEventInt.
        try {
            String eventHandlerClass = Util.getProperty(pdrBatcher.PROPERTIES_FILE, "batcher_event_class", "");
            if (!Util.isBlank(eventHandlerClass))
                eventHandler = (pdrFileEventInt)Class.forName(eventHandlerClass).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            // Covers a missing class, constructor failure and a failed cast alike.
            Util_Logger.error(logger, "Error instantiating file event handler class: "+e.getMessage(), e);
        }

        // General parameters
        String deliveryType = Util.getProperty(pdrBatcher.PROPERTIES_FILE,"batcher_thread_"+threadId+"_delivery", THREAD_DELIVERY_PRIMARY);

        // File masks and sizes
        FileMaskSpecification fileMaskSpec = new FileMaskSpecification();
        // Masks are unset (null) unless configured; mask mode defaults to EXCLUSIVE.
        fileMaskSpec.setIncludeFileMask(Util.getProperty(pdrBatcher.PROPERTIES_FILE,"batcher_thread_"+threadId+"_inc", null));
        fileMaskSpec.setExcludeFileMask(Util.getProperty(pdrBatcher.PROPERTIES_FILE,"batcher_thread_"+threadId+"_exc", null));
        fileMaskSpec.setFileMaskMode(Util.getProperty(pdrBatcher.PROPERTIES_FILE,"batcher_thread_"+threadId+"_mask_mode", "EXCLUSIVE"));
        // -1 is the default for both limits; the minimum is in bytes and the maximum in kilobytes.
        int minFileSize = Integer.parseInt(Util.getProperty(pdrBatcher.PROPERTIES_FILE,"batcher_thread_"+threadId+"_min_size_bytes", "-1"));
        int maxFileSize = Integer.parseInt(Util.getProperty(pdrBatcher.PROPERTIES_FILE,"batcher_thread_"+threadId+"_max_size_kB", "-1"));

        int timeout = Integer.parseInt(Util.getProperty(pdrBatcher.PROPERTIES_FILE,"batcher_thread_"+threadId+"_timeout", batcherTimeout));
        int throttle = Integer.parseInt(Util.getProperty(pdrBatcher.PROPERTIES_FILE,"batcher_thread_"+threadId+"_throttle", "0"));
        // Configured in seconds, stored in milliseconds and truncated; for example, 2.5 becomes
        // 2500 and the global default of 5 becomes 5000.
        int pollingInterval = (int)(Double.parseDouble(Util.getProperty(pdrBatcher.PROPERTIES_FILE,"batcher_thread_"+threadId+"_polling_interval", batcherPollingInterval))*1000);
        int waitInterval = Integer.parseInt(Util.getProperty(pdrBatcher.PROPERTIES_FILE,"batcher_thread_"+threadId+"_fail_interval", batcherFailInterval));
        String schedulingMode = Util.getProperty(pdrBatcher.PROPERTIES_FILE,"batcher_thread_"+threadId+"_schedule_mode", SCHEDULE_MODE_POLL);
        String schedule = Util.getProperty(pdrBatcher.PROPERTIES_FILE,"batcher_thread_"+threadId+"_cron_job_schedule", null);
        // Pause interval stays fractional seconds, unlike the polling interval, which is
        // converted.
        double pauseInterval = Double.parseDouble(Util.getProperty(pdrBatcher.PROPERTIES_FILE,"batcher_thread_"+threadId+"_pause_interval", "0"));
        int processLimit = Integer.parseInt(Util.getProperty(pdrBatcher.PROPERTIES_FILE,"batcher_thread_"+threadId+"_process_limit", "0"));
        String processOrder = Util.getProperty(pdrBatcher.PROPERTIES_FILE,"batcher_thread_"+threadId+"_process_order", "");
        // Only Y (any case) turns a flag on; any other value leaves it off.
        boolean activityMonitor = Util.getProperty(pdrBatcher.PROPERTIES_FILE,"batcher_thread_"+threadId+"_activity_monitor", "N").equalsIgnoreCase("Y");
        boolean overwriteFiles = Util.getProperty(pdrBatcher.PROPERTIES_FILE,"batcher_thread_"+threadId+"_allow_overwrite", "N").equalsIgnoreCase("Y");

        // Source and destination
        String defaultDataSource = "remote";
        String defaultDataDestination = "local";
        String dataSource = Util.getProperty(pdrBatcher.PROPERTIES_FILE,"batcher_thread_"+threadId+"_source", defaultDataSource);
        // Unlike the destination mode, the source mode has no default.
        String dataSourceType = Util.getProperty(pdrBatcher.PROPERTIES_FILE, "batcher_"+dataSource+"_mode");
        String processorMode = Util.getProperty(pdrBatcher.PROPERTIES_FILE,"batcher_thread_"+threadId+"_mode", THREAD_MODE_CONSUMER);
        String dataDestination = Util.getProperty(pdrBatcher.PROPERTIES_FILE,"batcher_thread_"+threadId+"_dest", defaultDataDestination);
        // The destination protocol defaults to LOCAL when batcher_<dest>_mode is absent.
        String dataDestinationType = Util.getProperty(pdrBatcher.PROPERTIES_FILE, "batcher_"+dataDestination+"_mode", "LOCAL");
        String destinationDirectoryListingFile = Util.getProperty(pdrBatcher.PROPERTIES_FILE, "batcher_thread_"+threadId+"_dest_dir_list_file", null);

        // Read file translation directives
        List<pdrBatcherHandlerConfigTranslator> fileTranslators = new ArrayList<>();
        // For thread 2 the prefix is batcher_thread_2_file_translator. Key names are lowercased
        // before matching, and thread 1's prefix does not match thread 12's keys because the next
        // character differs.
        String translatorKey = CONFIG_PREFIX+"_thread_"+threadId+"_file_translator";
        // stringPropertyNames returns a Set, so translators are added in no guaranteed order.
        for(String key : configuration.stringPropertyNames())
        {
            String testKey = key.toLowerCase();
            // Keys ending in _inc are include masks for another translator key, not translators
            // themselves.
            if (testKey.startsWith(translatorKey) && !testKey.endsWith("_inc"))
            {
                String translatorDetail = configuration.getProperty(key);
                pdrBatcherHandlerConfigTranslator translator = new pdrBatcherHandlerConfigTranslator();
                // The mask key is built from the original key, so for
                // batcher_thread_2_file_translator_a it reads
                // batcher_thread_2_file_translator_a_inc and defaults to * when absent.
                translator.IncludeFileMask = Util.getProperty(configuration, key+"_inc", "*");
                // Each spec is resolved against this thread's data source name.
                translator.TranslationSpec = pdrFileTranslationUtil.resolveConfig(translatorDetail, dataSource);
                fileTranslators.add(translator);
            }
        }

        // Get the destination directory
        String destinationDir = Util.getProperty(pdrBatcher.PROPERTIES_FILE,"batcher_thread_"+threadId+"_dest_dir", "");
        // The per-thread directory wins; when it is blank, the directory of the named destination
        // endpoint is used.
        if (Util.isBlank(destinationDir))
            destinationDir = Util.getProperty(pdrBatcher.PROPERTIES_FILE,"batcher_"+dataDestination+"_dir");

        // Get the source directory
        String sourceDir = Util.getProperty(pdrBatcher.PROPERTIES_FILE,"batcher_thread_"+threadId+"_source_dir", "");
        // Same fallback for the source, via batcher_<source>_dir.
        if (Util.isBlank(sourceDir))
            sourceDir = Util.getProperty(pdrBatcher.PROPERTIES_FILE,"batcher_"+dataSource+"_dir");

        // Get the source archive directory
        String sourceArchiveDir = Util.getProperty(pdrBatcher.PROPERTIES_FILE,"batcher_thread_"+threadId+"_source_archive_dir", "");
        // The archive directory stays empty when neither the thread nor the source endpoint sets
        // one.
        if (Util.isBlank(sourceArchiveDir))
            sourceArchiveDir = Util.getProperty(pdrBatcher.PROPERTIES_FILE,"batcher_"+dataSource+"_archive_dir", "");

        // Get the sub directory list
        String subDirList = Util.getProperty(pdrBatcher.PROPERTIES_FILE,"batcher_thread_"+threadId+"_sub_dir", null);
        // Stays null when no sub-directory setting is given.
        List<String> subDirs = null;
        if (!Util.isBlank(subDirList)) {
            // For example, file:/etc/dirs.txt reads one directory per line from that path (the
            // first five characters are dropped); a read failure throws out of createThread.
            if (subDirList.toLowerCase().startsWith("file:")) {
                // Read file list
                subDirs = Files.readAllLines(Paths.get(subDirList.substring(5)));
            } else {
                // Treated as a comma list
                subDirs = Arrays.asList(Util.getColumns(subDirList, ','));
            }
        }

        // Get the directory recurse parameter
        boolean useDirRecurse = Util.getProperty(pdrBatcher.PROPERTIES_FILE,"batcher_thread_"+threadId+"_dir_recurse", "N").equalsIgnoreCase("Y");

        // Get the directory creation parameter for new or missing destination directories
        boolean useDirCreate = Util.getProperty(pdrBatcher.PROPERTIES_FILE,"batcher_thread_"+threadId+"_dir_create", "N").equalsIgnoreCase("Y");

        // Get the flag indicating sub directories should be used in the destination (never for API data sources)
        boolean useSubDirDest =  Util.getProperty(pdrBatcher.PROPERTIES_FILE,"batcher_thread_"+threadId+"_sub_dir_dest","Y").equalsIgnoreCase("Y");
        // API sources always turn off sub-directories at the destination, whatever the thread
        // setting.
        if (dataSourceType.equalsIgnoreCase("API")) {
            useSubDirDest = false;
        }

        // Get the integrity check flag
        boolean checkFileIntegrity = Util.getProperty(pdrBatcher.PROPERTIES_FILE,"batcher_thread_"+threadId+"_check_file_integrity", "Y").equalsIgnoreCase("Y");

        // Get the retention time in minutes
        int retentionTimeMins = Integer.parseInt(Util.getProperty(pdrBatcher.PROPERTIES_FILE,"batcher_thread_"+threadId+"_retention_time_mins", "-1"));

        // Transfer buffer size
        int transferBufferSize = Integer.parseInt(Util.getProperty(pdrBatcher.PROPERTIES_FILE,"batcher_thread_"+threadId+"_transfer_buffer_size", "-1"));

        // Get the REST API configuration
        String defaultJobType;
        // Empty file masks are the defaults for both source and destination.
        String defaultSourceFileMask = "";
        String defaultDestinationFileMask = "";
        // A LOCAL source makes UPLOAD the default job type; any other protocol gives DOWNLOAD, and
        // batcher_thread_N_job_type overrides both.
        if (dataSourceType.equalsIgnoreCase("LOCAL")) {
            defaultJobType = pdrBatcher.JOB_TYPE_UPLOAD;
        } else {
            defaultJobType = pdrBatcher.JOB_TYPE_DOWNLOAD;
        }

        String jobType = Util.getProperty(pdrBatcher.PROPERTIES_FILE,"batcher_thread_"+threadId+"_job_type", defaultJobType);
        String sourceFilenameMask = Util.getProperty(pdrBatcher.PROPERTIES_FILE,"batcher_thread_"+threadId+"_source_file_mask", defaultSourceFileMask);
        String destinationFilenameMask = Util.getProperty(pdrBatcher.PROPERTIES_FILE,"batcher_thread_"+threadId+"_dest_file_mask", defaultDestinationFileMask);
        String sourceAckDir = Util.getProperty(pdrBatcher.PROPERTIES_FILE,"batcher_thread_"+threadId+"_source_ack_dir", "");
        // Ack directory and ack API headers default to empty rather than null.
        String sourceAckAPIHeaderValues = Util.getProperty(pdrBatcher.PROPERTIES_FILE,"batcher_thread_"+threadId+"_source_ack_api_header_values", "");

        // Read source ack file translation directives
        List<pdrBatcherHandlerConfigTranslator> sourceAckTranslators = new ArrayList<>();
        // Same scan as the file translators, under the source_ack_translator prefix, with the same
        // _inc mask rule and the same resolution against the data source.
        String sourceAckTranslatorKey = CONFIG_PREFIX+"_thread_"+threadId+"_source_ack_translator";
        for(String key : configuration.stringPropertyNames())
        {
            String testKey = key.toLowerCase();
            if (testKey.startsWith(sourceAckTranslatorKey) && !testKey.endsWith("_inc"))
            {
                String translatorDetail = configuration.getProperty(key);
                pdrBatcherHandlerConfigTranslator translator = new pdrBatcherHandlerConfigTranslator();
                translator.IncludeFileMask = Util.getProperty(configuration, key+"_inc", "*");
                translator.TranslationSpec = pdrFileTranslationUtil.resolveConfig(translatorDetail, dataSource);
                sourceAckTranslators.add(translator);
            }
        }

        // - URLs and headers
        String sourceDirectoryListingUrl = Util.getProperty(pdrBatcher.PROPERTIES_FILE,"batcher_thread_"+threadId+"_source_dir_list_url", null);
        String sourceDirectoryListingAPIHeaderValues = Util.getProperty(pdrBatcher.PROPERTIES_FILE,"batcher_thread_"+threadId+"_source_dir_list_api_header_values", null);
        String sourceAPIHeaderValues = Util.getProperty(pdrBatcher.PROPERTIES_FILE,"batcher_thread_"+threadId+"_source_api_header_values", null);
        String destinationAPIHeaderValues = Util.getProperty(pdrBatcher.PROPERTIES_FILE,"batcher_thread_"+threadId+"_dest_api_header_values", null);
        // Message headers fall back to the destination API headers, and only this message value is
        // stored in the config.
        String destinationMessageAPIHeaderValues = Util.getProperty(pdrBatcher.PROPERTIES_FILE,"batcher_thread_"+threadId+"_dest_message_header_values", destinationAPIHeaderValues);

        // API business response codes
        String apiBusinessResponseCodes  = Util.getProperty(pdrBatcher.PROPERTIES_FILE,"batcher_thread_"+threadId+"_api_business_response_codes", null);
        // Lookup order is thread, then source endpoint, then destination endpoint, and finally 200
        // when all are blank.
        if (Util.isBlank(apiBusinessResponseCodes)) apiBusinessResponseCodes  = Util.getProperty(pdrBatcher.PROPERTIES_FILE,"batcher_"+dataSource+"_api_business_response_codes", null);
        if (Util.isBlank(apiBusinessResponseCodes)) apiBusinessResponseCodes  = Util.getProperty(pdrBatcher.PROPERTIES_FILE,"batcher_"+dataDestination+"_api_business_response_codes", null);
        if (Util.isBlank(apiBusinessResponseCodes)) apiBusinessResponseCodes = "200";

        // Hub management API
        String hubManagementApiURL =  Util.getProperty(pdrBatcher.PROPERTIES_FILE,"batcher_thread_"+threadId+"_hub_mgnt_api_url", null);
        // Hub management URL and headers are null unless configured for this thread.
        String hubManagementApiHeaderValues =  Util.getProperty(pdrBatcher.PROPERTIES_FILE,"batcher_thread_"+threadId+"_hub_mgnt_api_header_values", null);

        // Event-based polling
        String eventDataSource = Util.getProperty(pdrBatcher.PROPERTIES_FILE,"batcher_thread_"+threadId+"_event_data_source", null);
        // Event source and binding are passed through unchanged for event-based handlers.
        String eventDataSourceBinding = Util.getProperty(pdrBatcher.PROPERTIES_FILE,"batcher_thread_"+threadId+"_event_data_source_binding", null);

        //Translator process chain reporting option
        boolean reportTranslatorProcessChain = Util.getProperty(pdrBatcher.PROPERTIES_FILE,"batcher_translator_process_chain_reporting", "N").equalsIgnoreCase("Y");

        /*
         * Pass parameters to the main config structure
         */

        // Common
        config.ThreadId = threadId;
        // The default name is "Thread N", which is also the default description.
        config.Name = "Thread "+threadId;
        config.Description = Util.getProperty(pdrBatcher.PROPERTIES_FILE,"batcher_thread_"+threadId+"_description",config.Name);
        // Matched later by activate/deactivateBackupDataSource through getDelivery.
        config.ThreadDelivery = deliveryType;
        config.DataSource = dataSource;
        config.DataSourceProtocol = dataSourceType;
        config.DataDestination = dataDestination;
        config.DataDestinationProtocol = dataDestinationType;
        config.SourceDir = sourceDir;
        config.DestinationDir = destinationDir;

        // File size and mask
        config.FileMaskSpec = fileMaskSpec;
        config.MinFileSizeBytes = minFileSize;
        config.MaxFileSizeKB = maxFileSize;

        // Processing controls
        config.HoldingDir = holdingDir;
        // Milliseconds, unlike the fail interval and pause interval, which are in seconds.
        config.PollingIntervalMilliSecs = pollingInterval;
        config.PauseIntervalSecs = pauseInterval;
        config.FailWaitIntervalSecs = waitInterval;
        config.SchedulingMode = schedulingMode;
        config.CronJobSchedule = schedule;
        config.TimeoutSeconds = timeout;
        config.TrottleBytesPerSecond = throttle;
        config.ProcessLimitFiles = processLimit;
        config.FileProcessOrder = processOrder;
        config.TransferBufferSize = transferBufferSize;
        // Gives the handler a reference back to this instance.
        config.Parent = this;
        // Read back by the constructor to decide whether the inactivity check can be enabled.
        config.ThreadActivityMonitor = activityMonitor;

        // Flags
        config.SubDirList = subDirs;
        config.SubDirListDest = useSubDirDest;
        config.DirectoryRecurse = useDirRecurse;
        config.DirectoryCreate = useDirCreate;
        config.AllowOverwrite = overwriteFiles;

        // Source archive
        config.SourceArchiveDir = sourceArchiveDir;

        // Listing file
        config.DestinationDirListingFile = destinationDirectoryListingFile;

        // File translate processing
        config.FileTranslators = fileTranslators;

        // Event class
        config.FileEventHandler = eventHandler;

        // Integrity
        config.CheckFileIntegrity = checkFileIntegrity;

        // REST API
        config.JobType = jobType;
        config.RetentionTimeMins = retentionTimeMins;
        config.SourceFilenameMask = sourceFilenameMask;
        config.DestinationFilenameMask = destinationFilenameMask;
        config.SourceAckDir = sourceAckDir;
        config.SourceAckAPIHeaderValues = sourceAckAPIHeaderValues;
        config.SourceAckTranslators = sourceAckTranslators;
        config.SourceDirListURL = sourceDirectoryListingUrl;
        config.SourceDirListAPIHeaderValues = sourceDirectoryListingAPIHeaderValues;
        config.SourceAPIHeaderValues = sourceAPIHeaderValues;
        // Holds the message header values resolved above, not the raw destination header setting.
        config.DestinationAPIHeaderValues = destinationMessageAPIHeaderValues;
        config.APIBusinessResponseCodes = apiBusinessResponseCodes;
        config.HubManagementAPIURL = hubManagementApiURL;
        config.HubManagementAPIHeaderValues = hubManagementApiHeaderValues;

        // Event-Based
        config.EventDataSource = eventDataSource;
        config.EventDataSourceBinding = eventDataSourceBinding;
        
        // Reporting
        config.ReportTranslatorProcessChain = reportTranslatorProcessChain;

        /*
         * Create the actual Batcher Processor thread
         */
        pdrBatcherHandlerFactory processorFactory = pdrBatcherHandlerFactory.getInstance();
        try
        {
            // The mode string selects the handler type; the config carries everything else.
            processor = processorFactory.getProcessor(processorMode, config);
        }
        catch (Exception e)
        {
            Util_Logger.error(logger, "Error creating batcher thread "+threadId+": "+e.getMessage(), e);
            // A factory failure ends the whole process with status -1 rather than returning to the
            // constructor's error handling.
            System.exit(-1);
        }
        
        // Set thread activation
        if (processor != null) {
            // BACKUP handlers start inactive and every other delivery type starts active.
            processor.setIsActive(!deliveryType.equalsIgnoreCase(pdrBatcher.THREAD_DELIVERY_BACKUP));
            // Event-based handlers must implement fsEventListenerInt for this cast; they are
            // registered before the constructor starts the notification providers.
            if (processor.getDataSourceIsEventBased())
                FilesystemManager.getInstance().registerListener((fsEventListenerInt)processor);
        }

        return processor;
    }

    /**
     * Keeps track of whether the component has done anything recently
     * @param theDataSourceId Data source identifier
     */
    synchronized public void updateLastBusyTime(String theDataSourceId)
    {
        // Update time
        itsLastBusyTime = new Date();

        // Write to Heart Beat File if configured
        if (!Util.isBlank(itsHeartbeatFile)) {
            // The heartbeat path is the global value stored during createThread. Synchronisation
            // makes concurrent handler calls touch the file one at a time.
            File heartBeatFile = new File(itsHeartbeatFile);
            try {
                FileUtilities.touch(heartBeatFile);
            } catch (Exception e) {
                // Heartbeat failures are logged but do not stop the busy-time update or the
                // calling handler.
                Util_Logger.warning(logger, "Error updating heartbeat file: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Retrieves the app name
     * @return Application name string.
     */
    @Override
    public String getAppName() {
        // Same constant as getCheckDescription.
        return pdrBatcher.APP_NAME;
    }

    /**
     * Retrieves the version
     * @return Application version string.
     */
    @Override
    public String getAppVersion() {
        // Fixed version string from the class constant.
        return pdrBatcher.VERSION;
    }

    /**
     * Fetches the application configuration
     * @return The configuration being used by the application
     */
    @Override
    @SuppressFBWarnings(value = "EI_EXPOSE_REP", justification = "Only accessed via trusted code")
    public Properties getConfiguration() {
        // Returns the object loaded in the constructor, not a copy.
        return itsConfiguration;
    }

    /**
     * Tells the application to stop internal operations
     */
    @Override
    public void stop() {
        // Stop each thread
        for (pdrBatcherHandlerInt processor:pdrBatcherHandlerManager.getInstance().getHandlers()) {
            // Only signals each handler; waiting for them to finish is done in finaliseShutdown.
            processor.stop();
        }
    }

    
    /**
     * Tells the application to finalise shutdown. At this point,
     * the application has called stop() and is preparing to exit.
     */
    @Override
    public void finaliseShutdown() {
        // Wait for each thread to be flagged as shutdown
        boolean handlersStillRunning = true;
        // Re-scans all handlers every 500 ms until each one reports shutdown; with no handlers, it
        // exits on the first pass.
        while (handlersStillRunning) {
            handlersStillRunning = false;
            for (pdrBatcherHandlerInt processor:pdrBatcherHandlerManager.getInstance().getHandlers()) {
                // Becomes true as soon as any handler is still running; for example, states done,
                // running, done give true.
                handlersStillRunning = handlersStillRunning || !processor.getIsShutdown();
            }
            if (handlersStillRunning) {
                try {
                    // An interrupt only cuts the current sleep short; the loop still exits only
                    // when every handler reports shutdown.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // Stop waiting
                }
            }
        }

        // Stop the monitoring manager
        pdrMonitorManager.getInstance().stop();

        // Close data file caches if necessary
        pdrFileWebManager.stop();
        // File caches are stopped after the monitor, once no handler is running.
        pdrFileCacheManager.stop();
        
        // Remove any files in the temp file area
        clearHoldingDirectory();
    }
}
