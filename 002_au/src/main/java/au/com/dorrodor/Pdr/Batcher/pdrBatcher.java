/*
 * Starts and runs a set of file-transfer worker threads ("handlers"), each built from
 * "batcher_thread_<id>_..." properties with fallbacks to source-, destination- and global-level
 * keys. The constructor takes the instance lock and clears the holding area. It then calls
 * createThread for each configured id to fill a pdrBatcherHandlerConfig and get a handler from the
 * factory. Each handler is registered with the handler manager and started by the thread monitor
 * or the job scheduler, or left idle for API calls. itsLastBusyTime, set through
 * updateLastBusyTime, is read by the thread monitor via the check methods to detect inactivity,
 * and filesystem inactivity events switch BACKUP handlers on and off. Shutdown runs stop first,
 * then finaliseShutdown, which waits for every handler and clears the holding area again.
 */
package au.com.dorrodor.Pdr.Batcher;

import au.com.dorrodor.Common.Application.ApplicationInt;
import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.Application.InstanceLockManager;
import au.com.dorrodor.Common.FileSystem.FilesystemManager;
import au.com.dorrodor.Common.FileSystem.fsEventListenerInt;
import au.com.dorrodor.Common.FileSystem.fsInactivityEventListenerInt;
import au.com.dorrodor.Common.Files.FileMaskSpecification;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.TimeManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.LogMarker;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Scheduler.JobSchedulerManager;
import au.com.dorrodor.Common.Threading.threadMonitor;
import au.com.dorrodor.Common.Threading.threadMonitorCheckInt;
import au.com.dorrodor.Common.Threading.threadMonitorStatusItem;
import au.com.dorrodor.Common.Web.WebServerManager;
import au.com.dorrodor.Common.Web.WebServerRateLimitManager;
import au.com.dorrodor.Pdr.Batcher.IO.pdrBatcherDataIOManager;
import au.com.dorrodor.Pdr.Batcher.Processor.pdrBatcherHandlerConfig;
import au.com.dorrodor.Pdr.Batcher.Processor.pdrBatcherHandlerConfigTranslator;
import au.com.dorrodor.Pdr.Batcher.Processor.pdrBatcherHandlerFactory;
import au.com.dorrodor.Pdr.Batcher.Processor.pdrBatcherHandlerInt;
import au.com.dorrodor.Pdr.Batcher.Processor.pdrBatcherHandlerJob;
import au.com.dorrodor.Pdr.Batcher.Processor.pdrBatcherHandlerManager;
import au.com.dorrodor.Pdr.Batcher.Processor.pdrFileCacheManager;
import au.com.dorrodor.Pdr.Batcher.Processor.pdrFileWebManager;
import au.com.dorrodor.Pdr.Batcher.Translation.pdrFileTranslationUtil;
import au.com.dorrodor.Pdr.Common.Monitor.pdrMonitorManager;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FILE TRANSFER BATCHER:
 * 
 *         - pdrBatcher is a multi-threaded file transfer batch process.
 * 			The behaviour of each thread is controlled via "batcher_" properties in the configuration file
 * 			(pdrBatcher.properties by default).
 * 
 */
public final class pdrBatcher implements threadMonitorCheckInt, ApplicationInt, fsInactivityEventListenerInt {
    private static Logger logger = LoggerFactory.getLogger(pdrBatcher.class);

    /**
     * Read once when the class loads, from the "config" system property with pdrBatcher.properties
     * as the default; within this class it only appears in the final startup log message.
     */
    public static final String PROPERTIES_FILE = System.getProperty("config", "pdrBatcher.properties");
    public static final String APP_NAME = "pdrBatcher";
    public static final String VERSION = "8.0.2";
    /**
     * Every key is built from this prefix. For example, thread 3's include mask is
     * "batcher_thread_3_inc", and a source named "remote" has its protocol in
     * "batcher_remote_mode".
     */
    public static final String CONFIG_PREFIX = "batcher";
    /**
     * Values accepted for batcher_thread_<id>_mode; createThread falls back to CONSUMER when no
     * mode is configured.
     */
    public static final String THREAD_MODE_CONSUMER = "CONSUMER";
    public static final String THREAD_MODE_CONSUMER_RO = "CONSUMER_RO";
    public static final String THREAD_MODE_CONSUMER_CACHE = "CONSUMER_CACHE";
    public static final String THREAD_MODE_SYNCHRONISE = "SYNCHRONISE";
    public static final String THREAD_MODE_PURGE = "PURGE";
    public static final String THREAD_MODE_ASEXML_SEND_FTP = "ASEXML_SEND_FTP";
    public static final String THREAD_MODE_ASEXML_RECEIVE_FTP = "ASEXML_RECEIVE_FTP";
    public static final String THREAD_MODE_ASEXML_SEND_API = "ASEXML_SEND_API";
    public static final String THREAD_MODE_ASEXML_RECEIVE_API = "ASEXML_RECEIVE_API";
    public static final String THREAD_MODE_ASEXML_PROCESS_ACK = "ASEXML_PROCESS_ACK";
    public static final String THREAD_MODE_IDX_SEND = "IDX_SEND";
    public static final String THREAD_MODE_IDX_RECEIVE = "IDX_RECEIVE";
    /**
     * Values of batcher_thread_<id>_delivery. BACKUP handlers are created inactive and are toggled
     * by activateBackupDataSource and deactivateBackupDataSource; any other value leaves the
     * handler active.
     */
    public static final String THREAD_DELIVERY_PRIMARY = "PRIMARY";
    public static final String THREAD_DELIVERY_BACKUP = "BACKUP";
    /**
     * Values of batcher_thread_<id>_schedule_mode. The constructor compares against POLL, CRON and
     * API by name. Any other mode, including EVENT and EVENT_AND_POLL, gets a managed thread only
     * if the handler reports an event-based data source.
     */
    public static final String SCHEDULE_MODE_POLL = "POLL";
    public static final String SCHEDULE_MODE_CRON = "CRON";
    public static final String SCHEDULE_MODE_API = "API";
    public static final String SCHEDULE_MODE_EVENT = "EVENT";
    public static final String SCHEDULE_MODE_EVENT_AND_POLL = "EVENT_AND_POLL";
    public static final String JOB_TYPE_UPLOAD = "UPLOAD";
    public static final String JOB_TYPE_DOWNLOAD = "DOWNLOAD";
    /**
     * Set to true only as the last step of the constructor, after threads, checks, web handlers
     * and event providers are all in place.
     */
    private boolean itsIsReady = false;

    /**
     * Volatile so that the value written by updateLastBusyTime is seen by whichever thread calls
     * getCheckTimestamp.
     */
    private volatile Date itsLastBusyTime;
    /**
     * Start of the current check interval; getCheckIsAvailable moves it forward each time it
     * answers true.
     */
    private volatile Date itsLastCheckTime;
    /**
     * Stays at -1 (inactivity check disabled) unless batcher_inactivity_timeout is set and at
     * least one handler has activity monitoring enabled.
     */
    private int itsInactivityTimeoutSecs;
    /**
     * Read only when a timeout is configured. A value of zero or less makes getCheckIsAvailable
     * answer true on every call.
     */
    private int itsInactivityCheckSecs;
    /**
     * Global heartbeat path, reassigned with the same property value on every createThread call;
     * when empty, updateLastBusyTime touches no file.
     */
    private String itsHeartbeatFile;

    /******************************************************************************************************************
    ** Description: Default constructor.
    ** - Acquires the single instance lock if required
    ** - Creates, schedules and starts all configured batcher threads
    ** - Configures inactivity monitoring
    ** - Registers the API web handlers if the web server is enabled
    ******************************************************************************************************************/
    public pdrBatcher() throws Exception {
        // Singleton holding the loaded properties; every setting below is read through it.
        ConfigurationManager configManager = ConfigurationManager.getInstance();

        // ---------------------------------------------
        // Ensure we are the only instance, if required
        // ---------------------------------------------
        if (configManager.getProperty("batcher_single_instance", "true").equalsIgnoreCase("true")) {
            // The lock is taken before clearHoldingDirectory runs, and that clean-out's filter
            // skips the lock file, so the lock survives the clean-out.
            InstanceLockManager lockManager = InstanceLockManager.getInstance();
            // Lock file sits in the root of batcher_holding_dir; its name must match the one
            // skipped in clearHoldingDirectory.
            String lockFile = configManager.getProperty("batcher_holding_dir") + "/pdrBatcher.lock";
            // A false result means the lock is already held, and it is reported through
            // Util_Logger.error.
            if (!lockManager.setLock(lockFile)) {
                Util_Logger.error(logger, "Unable to start PDR batcher, another instance is already running, lock file: " + lockFile);
            }
        }

        // Configure data IO manager
        pdrBatcherDataIOManager.getInstance().configure(configManager.getProperties());
        // Shared registry used below to build worker pools and register handlers, and later by the
        // status, backup-toggle and shutdown methods.
        pdrBatcherHandlerManager handlerManager = pdrBatcherHandlerManager.getInstance();

        // Given the full property set, and then this instance as the ApplicationInt that supplies
        // the app name and version.
        pdrMonitorManager monitorManager = pdrMonitorManager.getInstance();
        monitorManager.init(configManager.getProperties());
        monitorManager.setAppDetails(this);

        // ---------------------------------------------
        // Clear down any outstanding files left over in the holding area
        // ---------------------------------------------
        clearHoldingDirectory();

        // ---------------------------------------------
        // Determine active threads to start
        // ---------------------------------------------
        List threadIds = new ArrayList();
        // A non-blank batcher_threads_active list overrides batcher_threads. For example, "1,3,x"
        // yields ids 1 and 3 with a warning for "x", while a blank list with batcher_threads=2
        // yields ids 1 and 2. A repeated id such as "1,1" is added twice.
        String activeThreads = configManager.getProperty("batcher_threads_active", null);
        if (Util.isBlank(activeThreads)) {
            // A non-integer batcher_threads value makes parseInt throw NumberFormatException out
            // of the constructor.
            int threadCount = Integer.parseInt(configManager.getProperty("batcher_threads", "1"));
            for (int i = 1; i <= threadCount; i++) {
                threadIds.add(i);
            }
        } else {
            for (String threadIdString : Util.getColumns(activeThreads, ',')) {
                if (Util.isInteger(threadIdString)) {
                    threadIds.add(Integer.parseInt(threadIdString));
                } else {
                    Util_Logger.warning(logger, "Ignoring invalid batcher thread '" + threadIdString + "', use integer");
                }
            }
        }

        // ---------------------------------------------
        // Instantiate Threads
        // ---------------------------------------------
        List handlers = new ArrayList();
        // Cleared by any exception from createThread, but the loop keeps going so every failing
        // thread is logged before the single abort report.
        boolean configOk = true;
        for (Object threadIdObj : threadIds) {
            // threadIds is a raw List of boxed Integers, so each element is cast back to int here.
            int threadId = (int) threadIdObj;
            try {
                pdrBatcherHandlerInt handler = createThread(threadId);
                // createThread can return null when the factory yields no handler; such ids are
                // skipped and not scheduled.
                if (handler != null) {
                    handlers.add(handler);
                }
            } catch (Exception e) {
                Util_Logger.errorNoRaise(logger, e, "Error creating thread " + threadId + ": " + e.getMessage());
                configOk = false;
            }
        }

        // Abort if configuration error
        if (!configOk) {
            // Reported once, after all ids have been tried.
            Util_Logger.error(logger, "Detected error configuring pdrBatcher, aborting startup");
        }

        // ---------------------------------------------
        // Populate worker group pools
        // ---------------------------------------------
        for (pdrBatcherHandlerInt handler : (List<pdrBatcherHandlerInt>) handlers) {
            // Runs for every handler before any is registered or scheduled, so each pooled handler
            // has been passed to the handler manager under its upper-cased pool id before the
            // first one starts. The returned group is not kept here.
            if (!Util.isBlank(handler.getConfig().workerPoolId)) {
                handlerManager.getWorkerGroup(handler.getConfig().workerPoolId, handler.getId());
            }
        }

        // ---------------------------------------------
        // Schedule and start threads
        // ---------------------------------------------
        threadMonitor monitor = threadMonitor.getInstance();
        JobSchedulerManager scheduler = JobSchedulerManager.getInstance();
        // Handlers are registered first so the status, backup-toggle and shutdown methods can find
        // them through the handler manager, whichever scheduling branch applies.
        for (pdrBatcherHandlerInt handler : (List<pdrBatcherHandlerInt>) handlers) {
            handlerManager.registerHandler(handler);
            // Name used for both the monitored thread and the scheduled job, for example
            // "CONSUMER_4" for thread 4 in CONSUMER mode.
            String handlerName = handler.getOperation() + "_" + handler.getId();
            if (Util.isBlank(handler.getSchedulingMode())) {
                Util_Logger.error(logger, "Error starting thread " + handler.getId() + ", scheduling mode is undefined");
            } else if (handler.getSchedulingMode().equalsIgnoreCase(SCHEDULE_MODE_POLL)) {
                // POLL handlers are handed to the thread monitor, which runs them as managed
                // threads.
                monitor.addThreadManaged(handler, handlerName, true);
            } else if (handler.getSchedulingMode().equalsIgnoreCase(SCHEDULE_MODE_CRON)) {
                if (Util.isBlank(handler.getCronJobSchedule())) {
                    Util_Logger.error(logger, "Error starting thread " + handler.getId() + " in CRON mode, CRON expression is not defined");
                }
                // CRON handlers get no thread of their own. The scheduler runs a new
                // pdrBatcherHandlerJob on the cron expression, and the job data carries only the
                // handler id as a string, such as "4".
                String jobGroup = "pdrBatcherThread";
                Map jobData = new HashMap();
                jobData.put("ID", Integer.toString(handler.getId()));
                scheduler.scheduleJob(jobGroup, handlerName, handler.getCronJobSchedule(), new pdrBatcherHandlerJob(), jobData);
            } else if (handler.getSchedulingMode().equalsIgnoreCase(SCHEDULE_MODE_API)) {
                // NOOP
            } else if (handler.getDataSourceIsEventBased()) {
                // Reached for modes other than POLL, CRON and API; the handler is run as a managed
                // thread only when its data source is event based, and anything else is logged as
                // unrecognised.
                monitor.addThreadManaged(handler, handlerName, true);
            } else {
                Util_Logger.error(logger, "Error starting thread " + handler.getId() + ", unrecognised scheduling mode: " + handler.getSchedulingMode());
            }
            // Staggers the start of each handler by one second, so five handlers add about five
            // seconds to startup.
            Thread.sleep(1000);
        }
        // Logs the number of configured ids, which counts ids whose creation failed or returned
        // null.
        Util_Logger.info(logger, "Started " + threadIds.size() + " batcher threads");
        // Started only after every CRON job has been scheduled in the loop above.
        scheduler.start();

        // Configure inactivity monitoring
        itsLastCheckTime = TimeManager.getCurrDate();
        itsLastBusyTime = TimeManager.getCurrDate();
        String inactivityTimeout = configManager.getProperty("batcher_inactivity_timeout", "");
        int activityMonitorCount = 0;
        int backupCount = 0;
        // Counts handlers that opted into activity monitoring; with none, there is no activity to
        // measure and the timeout stays disabled.
        for (pdrBatcherHandlerInt handler : pdrBatcherHandlerManager.getInstance().getHandlers()) {
            if (handler.getActivityMonitor()) {
                activityMonitorCount++;
            }
            if (handler.getDelivery().equalsIgnoreCase(THREAD_DELIVERY_BACKUP)) {
                backupCount++;
            }
        }
        // -1 disables the check: getCheckIsAvailable answers false while the value is not
        // positive.
        itsInactivityTimeoutSecs = -1;
        if (!Util.isBlank(inactivityTimeout)) {
            if (activityMonitorCount > 0) {
                // For example, batcher_inactivity_timeout=600 with two monitoring handlers gives a
                // 600-second timeout; a non-integer value throws from parseInt.
                itsInactivityTimeoutSecs = Integer.parseInt(inactivityTimeout);
            } else {
                Util_Logger.warning(logger, "Inactivity monitor is disabled, please enable at least 1 batcher thread for inactivity monitoring");
            }
            // Default -1 means the check is offered on every poll of the thread monitor rather
            // than once per interval.
            itsInactivityCheckSecs = configManager.getPropertyInt("batcher_inactivity_check", -1);
        } else if (activityMonitorCount > 0) {
            Util_Logger.warning(logger, "Inactivity monitor is disabled, please specify batcher_inactivity_timeout parameter");
        }

        // Add check to thread monitor
        monitor.addCheck(this);

        // ---------------------------------------------
        // Register API handlers with the web server
        // ---------------------------------------------
        WebServerManager webServer = WebServerManager.getInstance();
        // The API handler classes are registered only when the web server is enabled, so
        // API-scheduled handlers have no web entry point otherwise.
        if (webServer.getIsEnabled()) {
            webServer.addHandlersFromPackage("au.com.dorrodor.Pdr.Batcher.API");
        }

        // ---------------------------------------------
        // Register inactivity handler and start event notification providers
        // ---------------------------------------------
        FilesystemManager.getInstance().registerInactvityListener(this);
        FilesystemManager.getInstance().startEventNotificationProviders();

        // Ready to start processing
        itsIsReady = true;

        // Marks the end of startup under the APP_STATE marker, naming the properties file in use.
        Util_Logger.info(LogMarker.APP_STATE, logger, "pdrBatcher v" + VERSION + " with configuration [%s] initialisation complete", PROPERTIES_FILE);
    }

    public boolean getIsReady() {
        // Returns false if read before the constructor has finished.
        return itsIsReady;
    }

    // ---- threadMonitorCheckInt implementation -------------------------------------------------------------

    @Override
    public boolean getCheckIsAvailable() {
        // Answers false when the timeout is disabled. With a check interval of 60 s and a last
        // check at 10:00:00, a call at 10:00:30 answers false, and a call at 10:01:01 answers true
        // and moves the last check time to 10:01:01, so each true answer starts a new interval.
        boolean retVal = false;
        if (itsInactivityTimeoutSecs > 0) {
            if (itsInactivityCheckSecs > 0) {
                Date nextCheckTime = Util.dateOffset(itsLastCheckTime, itsInactivityCheckSecs, Calendar.SECOND);
                retVal = TimeManager.getCurrDate().after(nextCheckTime);
                if (retVal) {
                    itsLastCheckTime = TimeManager.getCurrDate();
                }
            } else {
                retVal = true;
            }
        }
        return retVal;
    }

    @Override
    @SuppressFBWarnings(value = "EI_EXPOSE_REP", justification = "Only accessed via trusted code")
    public Date getCheckTimestamp() {
        // Returns the field itself. The thread monitor compares it with
        // getCheckBusinessCycleSeconds to judge whether the batcher has been idle too long.
        return itsLastBusyTime;
    }

    @Override
    public int getCheckBusinessCycleSeconds() {
        // The inactivity timeout is used as the business cycle length; -1 when the check is
        // disabled.
        return itsInactivityTimeoutSecs;
    }

    @Override
    public String getCheckDescription() {
        // Name under which this check appears in the thread monitor.
        return "pdrBatcher";
    }

    @Override
    public boolean getCheckIsFatal() {
        // Marks a failed inactivity check as fatal; what follows from that is decided by
        // threadMonitor.
        return true;
    }

    @Override
    public void resetThread() {
        // Not applicable
    }

    @Override
    public threadMonitorStatusItem getStatusReport() {
        // Builds one "Threads" item with a child report for each registered handler, in the order
        // the handler manager returns them.
        threadMonitorStatusItem item = new threadMonitorStatusItem("Threads");
        for (pdrBatcherHandlerInt handler : pdrBatcherHandlerManager.getInstance().getHandlers()) {
            item.addItem(handler.getStatusReport());
        }
        return item;
    }

    // ---- fsInactivityEventListenerInt implementation -------------------------------------------------------------

    /**
     * Perform batcher operations to enable BACKUP delivery threads
     */
    @Override
    public void activateBackupDataSource(String theBackupDataSourceId) {
        // Set BACKUP delivery threads to active, clearing the data state once via the first matching thread
        boolean cleared = false;
        // Only handlers whose DataSource matches the id (ignoring case) and whose delivery is
        // BACKUP are touched. For example, if BACKUP handlers 5 and 6 both read from that source,
        // the first one met clears the shared data state and both are set active.
        for (pdrBatcherHandlerInt handler : pdrBatcherHandlerManager.getInstance().getHandlers()) {
            if (handler.getConfig().DataSource.equalsIgnoreCase(theBackupDataSourceId)
                    && handler.getDelivery().equalsIgnoreCase(THREAD_DELIVERY_BACKUP)) {
                Util_Logger.info(logger,
                        "Enabling BACKUP delivery thread " + handler.getId() + " after inactivity timeout on PRIMARY delivery threads");
                if (!cleared) {
                    handler.clearDataState();
                    cleared = true;
                }
                handler.setIsActive(true);
            }
        }
    }

    /**
     * Perform batcher operations to disable BACKUP delivery threads
     */
    @Override
    public void deactivateBackupDataSource(String theBackupDataSourceId) {
        // Unlike activation, no data state is cleared; matching BACKUP handlers are simply set
        // inactive again.
        for (pdrBatcherHandlerInt handler : pdrBatcherHandlerManager.getInstance().getHandlers()) {
            if (handler.getConfig().DataSource.equalsIgnoreCase(theBackupDataSourceId)
                    && handler.getDelivery().equalsIgnoreCase(THREAD_DELIVERY_BACKUP)) {
                Util_Logger.info(logger, "Disabling BACKUP delivery thread " + handler.getId() + " after PRIMARY delivery recovery");
                handler.setIsActive(false);
            }
        }
    }

    // ---- private methods -------------------------------------------------------------

    /**
     * Clear down left over files in holding area
     */
    private void clearHoldingDirectory() {
        // Runs at startup before any per-thread holding directory is created, and again as the
        // last step of finaliseShutdown.
        Util_Logger.info(logger, "Commencing clean-out of holding directory");
        try {
            // Root holding directory; the per-thread "Thread<id>" subdirectories below it are
            // cleared too, and createThread recreates them afterwards.
            String holdingDir = ConfigurationManager.getInstance().getProperty("batcher_holding_dir");

            // The filter accepts every entry but the instance lock file and only logs the regular
            // files. Directories are passed through so the recursive delete can descend into them.
            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // Keeps the instance lock file taken in the constructor.
                    if (name.equals("pdrBatcher.lock")) {
                        return false;
                    }
                    File file = new File(dir.getPath(), name);
                    // Only regular files are logged; directories are accepted silently.
                    if (file.isFile()) {
                        Util_Logger.info(logger, "Deleted file " + file.getPath() + " in holding directory clean-up");
                    }
                    return true;
                }
            };

            // The filter decides which entries are removed while the directory tree is walked.
            FileUtilities.deleteRecursive(new File(holdingDir), filter);
        } catch (Exception e) {
            // Any failure is downgraded to a warning, so startup and shutdown carry on with
            // whatever files remain.
            Util_Logger.warning(logger, e, "Error in holding directory clean-up: " + e.getMessage());
        }
    }

    @SuppressFBWarnings({"DM_EXIT", "IS2_INCONSISTENT_SYNC"})
    private pdrBatcherHandlerInt createThread(int theThreadId) throws Exception {
        // Returned as null when the factory produces no handler; the constructor then skips this
        // id.
        pdrBatcherHandlerInt handler = null;

        // Read details for configured threads
        pdrBatcherHandlerConfig config = new pdrBatcherHandlerConfig();
        ConfigurationManager configManager = ConfigurationManager.getInstance();

        // Each thread gets its own holding directory, for example "<holding_dir>/Thread3" for
        // thread 3.
        String holdingDir = configManager.getProperty("batcher_holding_dir") + "/Thread" + theThreadId;
        // Read without a default here; it serves as the fallback for every thread's _timeout key.
        String timeout = configManager.getProperty("batcher_timeout");
        String defaultPollingInterval = configManager.getProperty("batcher_polling_interval", "5");
        String defaultFailInterval = configManager.getProperty("batcher_fail_interval", "60");
        // Global setting read on every thread creation; the value from the last call is the one
        // kept.
        this.itsHeartbeatFile = configManager.getProperty("batcher_heartbeat_file", "");

        // ---------------------------------------------
        // Set up holding directory in advance
        // ---------------------------------------------
        Files.createDirectories(Paths.get(holdingDir));

        // ---------------------------------------------
        // Register file event handler if required
        // ---------------------------------------------
        pdrFileEventInt fileEventHandler = null;
        // The event class is global, but a new instance is created for each thread, so handlers do
        // not share one event handler object.
        try {
            String eventClass = configManager.getProperty(CONFIG_PREFIX + "_event_class", "");
            if (!Util.isBlank(eventClass)) {
                // Needs a public no-argument constructor and must implement pdrFileEventInt; any
                // exception from lookup, construction or the cast lands in the catch below.
                fileEventHandler = (pdrFileEventInt) Class.forName(eventClass).getDeclaredConstructor().newInstance();
            }
        } catch (Exception e) {
            // The failure is passed to Util_Logger.error and fileEventHandler remains null.
            Util_Logger.error(logger, e, "Error instantiating file event handler class: " + e.getMessage());
        }

        // Read properties and build up config parameters
        String delivery = configManager.getProperty(CONFIG_PREFIX + "_thread_" + theThreadId + "_delivery", THREAD_DELIVERY_PRIMARY);
        FileMaskSpecification specification = new FileMaskSpecification();
        specification.setIncludeFileMask(configManager.getProperty(CONFIG_PREFIX + "_thread_" + theThreadId + "_inc", null));
        specification.setExcludeFileMask(configManager.getProperty(CONFIG_PREFIX + "_thread_" + theThreadId + "_exc", null));
        // The mask mode defaults to EXCLUSIVE when the thread gives none.
        specification.setFileMaskMode(configManager.getProperty(CONFIG_PREFIX + "_thread_" + theThreadId + "_mask_mode", "EXCLUSIVE"));
        // Human-readable sizes are converted to bytes; the default "-1" is passed when the key is
        // absent.
        long minSizeBytes = Util.convertHumanReadableToBytes((configManager.getProperty(CONFIG_PREFIX + "_thread_" + theThreadId + "_min_size_bytes", "-1")));
        // The older kilobyte key only supplies the default. For example, _max_size_kB=512 with no
        // _max_size_bytes gives "512kB" to convert, while an explicit _max_size_bytes value takes
        // precedence.
        String maxSizeDefault = configManager.getProperty(CONFIG_PREFIX + "_thread_" + theThreadId + "_max_size_kB", "-1") + "kB";
        long maxSizeBytes = Util.convertHumanReadableToBytes((configManager.getProperty(CONFIG_PREFIX + "_thread_" + theThreadId + "_max_size_bytes", maxSizeDefault)));
        // Falls back to batcher_timeout, so a thread with neither key set has no timeout value to
        // parse.
        int timeoutSecs = (Integer.parseInt(configManager.getProperty(CONFIG_PREFIX + "_thread_" + theThreadId + "_timeout", timeout)));
        int throttle = Integer.parseInt(configManager.getProperty(CONFIG_PREFIX + "_thread_" + theThreadId + "_throttle", "0"));
        // Seconds may be fractional and are converted to milliseconds by truncation: "2.5" becomes
        // 2500, and "0.0004" becomes 0.
        int pollingIntervalMillis = (int) (Double
                .parseDouble(configManager.getProperty(CONFIG_PREFIX + "_thread_" + theThreadId + "_polling_interval", defaultPollingInterval)) * 1000);
        // Falls back to batcher_fail_interval, which itself defaults to 60 seconds.
        int failIntervalSecs = Integer.parseInt(configManager.getProperty(CONFIG_PREFIX + "_thread_" + theThreadId + "_fail_interval", defaultFailInterval));
        // Defaults to POLL, so a thread without this key is started by the thread monitor.
        String schedulingMode =
                configManager.getProperty(CONFIG_PREFIX + "_thread_" + theThreadId + "_schedule_mode", SCHEDULE_MODE_POLL);
        String cronSchedule = configManager.getProperty(CONFIG_PREFIX + "_thread_" + theThreadId + "_cron_job_schedule", null);
        double pauseIntervalSecs =
                Double.parseDouble(configManager.getProperty(CONFIG_PREFIX + "_thread_" + theThreadId + "_pause_interval", "0"));
        // Defaults to 0 when not set.
        int processLimit = Integer.parseInt(configManager.getProperty(CONFIG_PREFIX + "_thread_" + theThreadId + "_process_limit", "0"));
        String processOrder = configManager.getProperty(CONFIG_PREFIX + "_thread_" + theThreadId + "_process_order", "");
        boolean activityMonitor = configManager.getPropertyBoolean(CONFIG_PREFIX + "_thread_" + theThreadId + "_activity_monitor", false);
        boolean allowOverwrite = configManager.getPropertyBoolean(CONFIG_PREFIX + "_thread_" + theThreadId + "_allow_overwrite", false);

        // Data source ids, not paths. They select the source- and destination-level keys below,
        // for example "batcher_remote_mode" and "batcher_local_mode".
        String defaultSource = "remote";
        String defaultDest = "local";
        String source = configManager.getProperty(CONFIG_PREFIX + "_thread_" + theThreadId + "_source", defaultSource);
        // Read without a default, and compared with "API" further down.
        String sourceMode = configManager.getProperty(CONFIG_PREFIX + "_" + source + "_mode");
        String operation = configManager.getProperty(CONFIG_PREFIX + "_thread_" + theThreadId + "_mode", THREAD_MODE_CONSUMER);
        String operationParam1 = configManager.getProperty(CONFIG_PREFIX + "_thread_" + theThreadId + "_mode_param1", null);
        String dest = configManager.getProperty(CONFIG_PREFIX + "_thread_" + theThreadId + "_dest", defaultDest);
        // Destination protocol defaults to LOCAL when the destination has no _mode key.
        String destMode = configManager.getProperty(CONFIG_PREFIX + "_" + dest + "_mode", "LOCAL");
        String destDirListFile = configManager.getProperty(CONFIG_PREFIX + "_thread_" + theThreadId + "_dest_dir_list_file", null);

        // -----------------------------------------------
        // Extract source specific override file translation specifications
        // -----------------------------------------------
        List fileTranslators = new ArrayList();
        // Every key starting with this prefix is one translator, except keys ending in "_inc" or
        // "_dir", which are its companion masks. For example,
        // batcher_thread_3_file_translator_1=spec plus
        // batcher_thread_3_file_translator_1_inc=*.csv gives one translator for "*.csv" with
        // directory mask "*".
        String translatorPrefix = CONFIG_PREFIX + "_thread_" + theThreadId + "_file_translator";
        for (String key : configManager.getPropertyNames()) {
            String lowerKey = key.toLowerCase();
            // The key is lower-cased before matching, so mixed-case keys still match, while the
            // companion keys are looked up with the key's own case.
            if (lowerKey.startsWith(translatorPrefix) && !lowerKey.endsWith("_inc") && !lowerKey.endsWith("_dir")) {
                String translatorSpec = configManager.getProperty(key);
                pdrBatcherHandlerConfigTranslator translator = new pdrBatcherHandlerConfigTranslator();
                translator.IncludeFileMask = configManager.getProperty(key + "_inc", "*");
                translator.IncludeDirectoryMask = configManager.getProperty(key + "_dir", "*");
                // Translation specs are resolved against the source id, so the same spec text can
                // resolve differently for different sources.
                translator.TranslationSpec = pdrFileTranslationUtil.resolveConfig(translatorSpec, source);
                fileTranslators.add(translator);
            }
        }

        // -----------------------------------------------
        // Extract source specific override file status translation specifications
        // -----------------------------------------------
        List statusTranslators = new ArrayList();
        // Uses the same key scheme as the file translators. This prefix differs after "file_", so
        // status translator keys are not picked up by the file translator loop.
        String statusTranslatorPrefix = CONFIG_PREFIX + "_thread_" + theThreadId + "_file_status_translator";
        for (String key : configManager.getPropertyNames()) {
            String lowerKey = key.toLowerCase();
            if (lowerKey.startsWith(statusTranslatorPrefix) && !lowerKey.endsWith("_inc") && !lowerKey.endsWith("_dir")) {
                String translatorSpec = configManager.getProperty(key);
                pdrBatcherHandlerConfigTranslator translator = new pdrBatcherHandlerConfigTranslator();
                translator.IncludeFileMask = configManager.getProperty(key + "_inc", "*");
                translator.IncludeDirectoryMask = configManager.getProperty(key + "_dir", "*");
                translator.TranslationSpec = pdrFileTranslationUtil.resolveConfig(translatorSpec, source);
                statusTranslators.add(translator);
            }
        }

        // -----------------------------------------------
        // Extract outgoing ack file translation specifications
        // -----------------------------------------------
        List ackTranslators = new ArrayList();
        // Uses the same key scheme again for outgoing ack translators, also resolved against the
        // source id.
        String ackTranslatorPrefix = CONFIG_PREFIX + "_thread_" + theThreadId + "_ack_translator";
        for (String key : configManager.getPropertyNames()) {
            String lowerKey = key.toLowerCase();
            if (lowerKey.startsWith(ackTranslatorPrefix) && !lowerKey.endsWith("_inc") && !lowerKey.endsWith("_dir")) {
                String translatorSpec = configManager.getProperty(key);
                pdrBatcherHandlerConfigTranslator translator = new pdrBatcherHandlerConfigTranslator();
                translator.IncludeFileMask = configManager.getProperty(key + "_inc", "*");
                translator.IncludeDirectoryMask = configManager.getProperty(key + "_dir", "*");
                translator.TranslationSpec = pdrFileTranslationUtil.resolveConfig(translatorSpec, source);
                ackTranslators.add(translator);
            }
        }

        // Resolve directories. If unspecified then take default base directory from source/destination configuration
        String destDir = configManager.getProperty(CONFIG_PREFIX + "_thread_" + theThreadId + "_dest_dir", "");
        // Without a thread-level directory, the destination data source's base directory is used.
        if (Util.isBlank(destDir)) {
            destDir = FilesystemManager.getInstance().getDataSourceConfig(dest).getBaseDir();
        }
        String sourceDir = configManager.getProperty(CONFIG_PREFIX + "_thread_" + theThreadId + "_source_dir", "");
        // Without a thread-level directory, the source data source's base directory is used.
        if (Util.isBlank(sourceDir)) {
            sourceDir = FilesystemManager.getInstance().getDataSourceConfig(source).getBaseDir();
        }
        String sourceArchiveDir = configManager.getProperty(CONFIG_PREFIX + "_thread_" + theThreadId + "_source_archive_dir", "");
        // Second fallback is the source-level archive directory; if that is also unset, the value
        // stays empty.
        if (Util.isBlank(sourceArchiveDir)) {
            sourceArchiveDir = configManager.getProperty(CONFIG_PREFIX + "_" + source + "_archive_dir", "");
        }

        // Sub-directory list for individual thread, either inline or read from a file
        String subDir = configManager.getProperty(CONFIG_PREFIX + "_thread_" + theThreadId + "_sub_dir", null);
        // Stays null when no sub-directory list is configured.
        List subDirList = null;
        if (!Util.isBlank(subDir)) {
            // The "file:" prefix is matched ignoring case, and the rest is a path read one entry
            // per line. For example, "file:/etc/dirs.txt" reads /etc/dirs.txt, while "a,b" gives
            // the list [a, b].
            if (subDir.toLowerCase().startsWith("file:")) {
                subDirList = Files.readAllLines(Paths.get(subDir.substring(5)));
            } else {
                subDirList = Arrays.asList(Util.getColumns(subDir, ','));
            }
        }
        boolean dirRecurse = configManager.getPropertyBoolean(CONFIG_PREFIX + "_thread_" + theThreadId + "_dir_recurse", false);
        boolean dirCreate = configManager.getPropertyBoolean(CONFIG_PREFIX + "_thread_" + theThreadId + "_dir_create", false);
        // Defaults to true: the sub-directory list also applies on the destination side.
        boolean subDirDest = configManager.getPropertyBoolean(CONFIG_PREFIX + "_thread_" + theThreadId + "_sub_dir_dest", true);

        // API style sources never apply the sub-directory list to the destination
        if (sourceMode.equalsIgnoreCase("API")) {
            subDirDest = false;
        }

        // File integrity check
        boolean checkIntegrity = configManager.getPropertyBoolean(CONFIG_PREFIX + "_thread_" + theThreadId + "_check_file_integrity", true);
        // An explicit _file_integrity_check value wins. Otherwise the boolean
        // _check_file_integrity chooses "DEFAULT" when true (its default) or "NONE" when false.
        String integrityCheck = configManager.getProperty(CONFIG_PREFIX + "_thread_" + theThreadId + "_file_integrity_check",
                checkIntegrity ? "DEFAULT" : "NONE");
        // Defaults to -1 when not set.
        int retentionMins = Integer.parseInt(configManager.getProperty(CONFIG_PREFIX + "_thread_" + theThreadId + "_retention_time_mins", "-1"));

        // Transfer parameters
        int transferBufferSize = Integer.parseInt(configManager.getProperty(CONFIG_PREFIX + "_thread_" + theThreadId + "_transfer_buffer_size", "-1"));

        // File mask and ack directory parameters
        String sourceFileMask = configManager.getProperty(CONFIG_PREFIX + "_thread_" + theThreadId + "_source_file_mask", "");
        String destFileMask = configManager.getProperty(CONFIG_PREFIX + "_thread_" + theThreadId + "_dest_file_mask", "");
        String sourceAckDir = configManager.getProperty(CONFIG_PREFIX + "_thread_" + theThreadId + "_source_ack_dir", "");

        // API header values and scopes, thread settings override the source/destination defaults
        String sourceAckApiHeaderValues = configManager.getProperty(CONFIG_PREFIX + "_thread_" + theThreadId + "_source_ack_api_header_values", "");
        String sourceApiHeaderValues = configManager.getProperty(CONFIG_PREFIX + "_thread_" + theThreadId + "_source_api_header_values", null);
        // A thread-level scope overrides the source-level OAuth scope, which is used when the
        // thread has none.
        String sourceOAuthScope = configManager.getProperty(CONFIG_PREFIX + "_" + source + "_oauth_scope", null);
        String sourceApiScope = configManager.getProperty(CONFIG_PREFIX + "_thread_" + theThreadId + "_source_api_scope", sourceOAuthScope);
        String destApiHeaderValues = configManager.getProperty(CONFIG_PREFIX + "_thread_" + theThreadId + "_dest_api_header_values", null);
        String destOAuthScope = configManager.getProperty(CONFIG_PREFIX + "_" + dest + "_oauth_scope", null);
        String destApiScope = configManager.getProperty(CONFIG_PREFIX + "_thread_" + theThreadId + "_dest_api_scope", destOAuthScope);
        // The handler receives the message header values as its destination headers. These default
        // to the destination API header values, which serve only as that fallback.
        String destMessageHeaderValues =
                configManager.getProperty(CONFIG_PREFIX + "_thread_" + theThreadId + "_dest_message_header_values", destApiHeaderValues);
        // Resolved in order: thread, then source, then destination, then "200". For example, with
        // only batcher_local_api_business_response_codes=200,202 and "local" as destination, the
        // result is "200,202".
        String apiBusinessResponseCodes = configManager.getProperty(CONFIG_PREFIX + "_thread_" + theThreadId + "_api_business_response_codes", null); // Thread override
        if (Util.isBlank(apiBusinessResponseCodes)) {
            apiBusinessResponseCodes = configManager.getProperty(CONFIG_PREFIX + "_" + source + "_api_business_response_codes", null); // Source override

        }
        if (Util.isBlank(apiBusinessResponseCodes)) {
            apiBusinessResponseCodes = configManager.getProperty(CONFIG_PREFIX + "_" + dest + "_api_business_response_codes", null); // Destination override
        }
        if (Util.isBlank(apiBusinessResponseCodes)) {
            apiBusinessResponseCodes = "200";
        } // Default
        String sourceDirGetUrl = configManager.getProperty(CONFIG_PREFIX + "_thread_" + theThreadId + "_source_dir_get_url", null);
        // Headers for the directory-listing call default to the thread's source API header values.
        String sourceDirGetApiHeaderValues =
                configManager.getProperty(CONFIG_PREFIX + "_thread_" + theThreadId + "_source_dir_get_api_header_values", sourceApiHeaderValues);

        // Event based parameters
        String eventDataSource = configManager.getProperty(CONFIG_PREFIX + "_thread_" + theThreadId + "_event_data_source", null);
        String eventDataSourceBinding = configManager.getProperty(CONFIG_PREFIX + "_thread_" + theThreadId + "_event_data_source_binding", null);

        // Micro service service type definition
        String serviceName = configManager.getProperty(CONFIG_PREFIX + "_thread_" + theThreadId + "_service_name", null);
        // Service roles default to the service name.
        String serviceRoles = configManager.getProperty(CONFIG_PREFIX + "_thread_" + theThreadId + "_service_roles", serviceName);
        String serviceRequestLimitFilter = configManager.getProperty(CONFIG_PREFIX + "_thread_" + theThreadId + "_service_request_limit_filter", null);
        // The named rate-limit filter must already exist in the web server's rate-limit manager.
        // This exception leaves createThread, and the constructor's loop catches it and marks the
        // configuration as failed.
        if (!Util.isBlank(serviceRequestLimitFilter) && !WebServerRateLimitManager.getInstance().hasFilter(serviceRequestLimitFilter)) {
            throw new Exception("Invalid service request rate limit filter [" + serviceRequestLimitFilter + "]");
        }

        // Translator parameters
        String translatorDebugDir = configManager.getProperty(CONFIG_PREFIX + "_translator_debug_dir", null);

        // ---------------------------------------------
        // Transaction archiving parameters
        // ---------------------------------------------
        String transactionArchiveDataSource = configManager.getProperty(CONFIG_PREFIX + "_transaction_archive_data_source", null);
        // A configured archive data source must be known to the filesystem manager, or thread
        // creation fails.
        if (!Util.isBlank(transactionArchiveDataSource)
                && FilesystemManager.getInstance().getDataSourceConfig(transactionArchiveDataSource) == null) {
            throw new Exception("Invalid transaction archive data source [" + transactionArchiveDataSource + "]");
        }
        String transactionArchiveRootDir = null;
        String transactionArchiveDataDir = null;
        // Root and data directories are read only when an archive data source is set, so without
        // one both stay null.
        if (!Util.isBlank(transactionArchiveDataSource)) {
            transactionArchiveRootDir = configManager.getProperty(CONFIG_PREFIX + "_transaction_archive_root_dir");
            String transactionArchiveDefaultDataDir = configManager.getProperty(CONFIG_PREFIX + "_transaction_archive_data_dir");
            transactionArchiveDataDir = configManager.getProperty(CONFIG_PREFIX + "_thread_" + theThreadId + "_transaction_archive_data_dir",
                    transactionArchiveDefaultDataDir);
        }
        boolean transactionArchive = configManager.getPropertyBoolean(CONFIG_PREFIX + "_thread_" + theThreadId + "_transaction_archive", false);
        // For example, _transaction_archive=true with no archive data source leaves the data
        // directory null, and thread creation fails here.
        if (transactionArchive && Util.isBlank(transactionArchiveDataDir)) {
            throw new Exception("Transaction archived enabled for thread " + theThreadId + " without archive data source definition");
        }

        // Participant, business function and validation parameters
        String parameters = configManager.getProperty(CONFIG_PREFIX + "_thread_" + theThreadId + "_parameters", null);
        // Participant and business-function lists use the thread value first and fall back to the
        // source-level list.
        String sourceParticipantList = configManager.getProperty(CONFIG_PREFIX + "_" + source + "_participant_list", null);
        String participantList = configManager.getProperty(CONFIG_PREFIX + "_thread_" + theThreadId + "_participant_list", sourceParticipantList);
        String sourceBusinessFunctionList = configManager.getProperty(CONFIG_PREFIX + "_" + source + "_business_function_list", null);
        String businessFunctionList = configManager.getProperty(CONFIG_PREFIX + "_thread_" + theThreadId + "_business_function_list", sourceBusinessFunctionList);
        // The validation config is set only per source, with no thread-level override.
        String validationConfigId = configManager.getProperty(CONFIG_PREFIX + "_" + source + "_validation_config_id", null);
        String sourceFilterBinding = configManager.getProperty(CONFIG_PREFIX + "_thread_" + theThreadId + "_poll_data_source_filter_binding", null);

        // Worker pool Id
        String workerPoolId = configManager.getProperty(CONFIG_PREFIX + "_thread_" + theThreadId + "_worker_pool_id", null);
        if (!Util.isBlank(workerPoolId)) {
            // Normalised so pool ids compare consistently; for example " fast " becomes "FAST".
            workerPoolId = workerPoolId.toUpperCase().trim();
        }

        // Populate config
        config.ThreadId = theThreadId;
        // For example "Thread 3", which also serves as the default description.
        config.Name = "Thread " + theThreadId;
        config.Description = configManager.getProperty(CONFIG_PREFIX + "_thread_" + theThreadId + "_description", config.Name);
        config.Operation = operation;
        config.OperationParam1 = operationParam1;
        config.ThreadDelivery = delivery;
        config.DataSource = source;
        config.DataSourceProtocol = sourceMode;
        config.DataDestination = dest;
        config.DataDestinationProtocol = destMode;
        config.SourceDir = sourceDir;
        config.DestinationDir = destDir;
        config.FileMaskSpec = specification;
        config.MinFileSizeBytes = minSizeBytes;
        config.MaxFileSizeBytes = maxSizeBytes;
        config.HoldingDir = holdingDir;
        config.PollingIntervalMilliSecs = pollingIntervalMillis;
        config.PauseIntervalSecs = pauseIntervalSecs;
        config.FailWaitIntervalSecs = failIntervalSecs;
        config.SchedulingMode = schedulingMode;
        config.CronJobSchedule = cronSchedule;
        config.TimeoutSeconds = timeoutSecs;
        config.TrottleBytesPerSecond = throttle;
        config.ProcessLimitFiles = processLimit;
        config.FileProcessOrder = processOrder;
        config.TransferBufferSize = transferBufferSize;
        // Gives the handler a reference back to this instance and its public methods, such as
        // updateLastBusyTime.
        config.Parent = this;
        config.ThreadActivityMonitor = activityMonitor;
        config.SubDirList = subDirList;
        config.SubDirListDest = subDirDest;
        config.DirectoryRecurse = dirRecurse;
        config.DirectoryCreate = dirCreate;
        config.AllowOverwrite = allowOverwrite;
        config.SourceArchiveDir = sourceArchiveDir;
        config.DestinationDirListingFile = destDirListFile;
        config.FileTranslators = fileTranslators;
        config.FileStatusTranslators = statusTranslators;
        config.FileEventHandler = fileEventHandler;
        config.FileIntegrityCheck = integrityCheck;
        config.RetentionTimeMins = retentionMins;
        config.SourceFilenameMask = sourceFileMask;
        config.DestinationFilenameMask = destFileMask;
        config.SourceAckDir = sourceAckDir;
        config.SourceAckAPIHeaderValues = sourceAckApiHeaderValues;
        config.AckTranslators = ackTranslators;
        config.SourceDirGetURL = sourceDirGetUrl;
        config.SourceDirGetAPIHeaderValues = sourceDirGetApiHeaderValues;
        config.SourceAPIHeaderValues = sourceApiHeaderValues;
        config.SourceAPIScope = sourceApiScope;
        config.DestinationAPIHeaderValues = destMessageHeaderValues;
        config.DestinationAPIScope = destApiScope;
        config.APIBusinessResponseCodes = apiBusinessResponseCodes;
        config.EventDataSource = eventDataSource;
        config.EventDataSourceBinding = eventDataSourceBinding;
        config.ServiceName = serviceName;
        config.ServiceRoles = serviceRoles;
        config.ServiceRequestLimitFilter = serviceRequestLimitFilter;
        config.TranslatorDebugDir = translatorDebugDir;
        config.TransactionArchiveDataSource = transactionArchiveDataSource;
        config.TransactionArchiveRootDir = transactionArchiveRootDir;
        config.TransactionArchiveDataDir = transactionArchiveDataDir;
        config.TransactionArchive = transactionArchive;
        config.Parameters = parameters;
        config.ParticipantIdList = participantList;
        config.BusinessFunctionList = businessFunctionList;
        config.ValidationConfigId = validationConfigId;
        config.sourceFilterBinding = sourceFilterBinding;
        config.workerPoolId = workerPoolId;

        // Create handler using factory
        pdrBatcherHandlerFactory factory = pdrBatcherHandlerFactory.getInstance();
        try {
            // The factory chooses the concrete handler from the populated config.
            handler = factory.getProcessor(config);
        } catch (Exception e) {
            Util_Logger.error(logger, e, "Error creating batcher thread " + theThreadId + ": " + e.getMessage());
            // A factory failure ends the JVM right away with status -1, unlike the configuration
            // errors above, which are collected by the constructor's loop.
            System.exit(-1);
        }

        // Toggle active status according to DELIVERY mode
        if (handler != null) {
            // BACKUP handlers start inactive and wait for activateBackupDataSource; every other
            // delivery value starts active.
            handler.setIsActive(!delivery.equalsIgnoreCase(THREAD_DELIVERY_BACKUP));
        }

        // Register handler for event listening if supported
        if (handler != null) {
            if (handler.getDataSourceIsEventBased()) {
                // An event-based handler is cast to fsEventListenerInt and registered before the
                // constructor starts the event notification providers.
                FilesystemManager.getInstance().registerListener((fsEventListenerInt) handler);
            }
        }
        return handler;
    }

    /**
     * Record the latest thread activity time and touch the heartbeat file, if configured
     */
    public synchronized void updateLastBusyTime(String theDataSourceId) {
        // Synchronized, so concurrent callers update the timestamp and touch the heartbeat file
        // one at a time.
        itsLastBusyTime = TimeManager.getCurrDate();

        // Update heartbeat file
        if (!Util.isBlank(this.itsHeartbeatFile)) {
            File file = new File(this.itsHeartbeatFile);
            try {
                FileUtilities.touch(file);
            } catch (Exception e) {
                Util_Logger.warning(logger, e, "Error updating heartbeat file: " + e.getMessage());
            }
        }
    }

    // --------------------------------------------
    // ---- ApplicationInt implementation ---------
    // --------------------------------------------

    @Override
    public String getAppName() {
        // Name returned to the monitor manager through ApplicationInt.
        return APP_NAME;
    }

    @Override
    public String getAppVersion() {
        // Version string also shown in the startup log message.
        return VERSION;
    }

    @Override
    public void stop() {
        // Asks every registered handler to stop without waiting for it, then stops the IO manager;
        // finaliseShutdown does the waiting.
        java.util.Collection handlers = pdrBatcherHandlerManager.getInstance().getHandlers();
        for (Object handler : handlers) {
            ((pdrBatcherHandlerInt) handler).stop();
        }

        // Shutdown IO manager
        pdrBatcherDataIOManager.getInstance().stop();
    }

    @Override
    public void finaliseShutdown() {
        // Check for all threads to be shutdown
        boolean busy = true;
        // Repeats every 500 ms until no handler is still running; with no handlers the loop ends
        // after one pass.
        while (busy) {
            busy = false;
            java.util.Collection handlers = pdrBatcherHandlerManager.getInstance().getHandlers();
            for (Object handler : handlers) {
                // busy becomes true at the first handler not yet shut down and stays true for the
                // rest of the pass. For example, with A shut down and B not, the pass goes false,
                // then true, so the loop waits again.
                busy = !busy && ((pdrBatcherHandlerInt) handler).getIsShutdown() ? false : true;
            }
            if (busy) {
                try {
                    // An interrupt during the wait is ignored and the loop keeps polling.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
            }
        }

        // Stop monitor manager
        pdrMonitorManager.getInstance().stop();

        // The static web and cache managers are stopped only after every handler has reported
        // shutdown.
        pdrFileWebManager.stop();
        pdrFileCacheManager.stop();

        // Clearing last removes files the stopped handlers left behind, while the filter keeps the
        // instance lock file.
        clearHoldingDirectory();
    }
}
