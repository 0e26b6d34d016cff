/*
 * Starts and drives a report loader. initialiseLoader reads properties, configures the shared
 * managers (data IO provider, monitor, mapping config, worker threads, recovery, SQL builder, job
 * scheduler, web server), checks the management tables, writes status rows to PDR_CONFIG and hands
 * worker and recovery threads to threadMonitor. run() calls initialiseLoader once and exits the
 * process if it throws. It then loops while itsIsReady: it reloads the config cache on an
 * interval, polls for new reports, counts busy workers, and when every worker is idle it may flush
 * the metadata cache and trigger reconciliation before it waits itsDelay ms. stop() clears the
 * flag that ends the loop, and finaliseShutdown waits for the workers to wind down.
 */
package au.com.dorrodor.Pdr.Loader;

import au.com.dorrodor.Common.Application.ApplicationInt;
import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbHandlerMetadataManager;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.FileSystem.FilesystemManager;
import au.com.dorrodor.Common.Files.FileMaskSpecification;
import au.com.dorrodor.Common.Java.TimeManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.LogMarker;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Scheduler.JobSchedulerManager;
import au.com.dorrodor.Common.Threading.threadMonitor;
import au.com.dorrodor.Common.Threading.threadMonitorCheckInt;
import au.com.dorrodor.Common.Threading.threadMonitorStatusItem;
import au.com.dorrodor.Common.Web.WebServerManager;
import au.com.dorrodor.Pdr.Common.Monitor.pdrMonitorManager;
import au.com.dorrodor.Pdr.Loader.Config.pdrConfigItem;
import au.com.dorrodor.Pdr.Loader.Config.pdrConfigManager;
import au.com.dorrodor.Pdr.Loader.IO.pdrLoaderDataIOInt;
import au.com.dorrodor.Pdr.Loader.IO.pdrLoaderDataIOManager;
import au.com.dorrodor.Pdr.Loader.Processor.pdrLoaderSQLBuilderFactory;
import au.com.dorrodor.Pdr.Loader.Processor.pdrLoaderSQLBuilderInt;
import au.com.dorrodor.Pdr.Loader.Processor.pdrLoaderSQLSnowflakeBatchMerge;
import au.com.dorrodor.Pdr.Loader.Recovery.pdrDataCheckThread;
import au.com.dorrodor.Pdr.Loader.Recovery.pdrManifestThread;
import au.com.dorrodor.Pdr.Loader.Recovery.pdrReconciliationThread;
import au.com.dorrodor.Pdr.Loader.Recovery.pdrRecoveryManager;
import au.com.dorrodor.Pdr.Loader.Recovery.pdrRequestTimeoutThread;
import au.com.dorrodor.Pdr.Loader.Recovery.pdrSubscriptionThread;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves as the main loop (Runnable), as an inactivity check that threadMonitor can poll for the
 * whole loader, and as the source of the application name and version.
 */
public class pdrLoader implements Runnable, threadMonitorCheckInt, ApplicationInt
{
    private static Logger logger = LoggerFactory.getLogger(pdrLoader.class);
    /**
     * Evaluated once when the class loads, from the system property "config", so changing that
     * property later has no effect; here it only appears in the startup log line.
     */
    public static final String PROPERTIES_FILE = System.getProperty("config", "pdrLoader.properties");
    public static final String APP_NAME = "pdrLoader";
    public static final String VERSION = "7.7.2";
    public final static String CONFIG_PREFIX = "loader";

    public static final String REQUESTED = "REQUESTED";
    public static final String TIMEOUT = "TIMEOUT";
    public static final String SUCCESS = "SUCCESS";
    public static final String REJECTED = "REJECTED";
    public static final String MANIFEST_STATUS_RECONCILE = "RECONCILE";
    public static final String MANIFEST_STATUS_MISSING = "MISSING";
    public static final String MANIFEST_STATUS_ABANDONED = "ABANDONED";
    public final static String REQUEST_STATUS_ACKNOWLEDGED = "ACKNOWLEDGED";
    public final static String REQUEST_STATUS_FAILURE = "FAILURE";
    public final static String MANIFEST_REQUEST_STATUS_ADJUSTED = "ADJUSTED";

    public final static String REQUEST_TYPE_ARCHIVE = "ARCHIVE";
    public final static String REQUEST_TYPE_MANIFEST = "MANIFEST";
    public final static String REQUEST_TYPE_SUBSCRIPTION = "SUBSCRIPTION";
    public final static String REQUEST_TYPE_SUPPORT = "SUPPORT";
    public final static String REQUEST_TYPE_CONFIG = "CONFIG";

    public final static String MARKET_SYSTEM = "SYSTEM";

    public final static String DB_TABLE_DEVNULL = "NULL";

    /**
     * Volatile so that the false written by stop() on another thread is seen by the run loop and
     * by getIsReady callers.
     */
    private volatile boolean itsIsReady = false;

    /**
     * Milliseconds; used as the run loop's sleep or event-wait time, as the amount added to
     * elapsed on each pass, and copied into each worker's config.
     */
    private int itsDelay;

    /**
     * Only copied into each worker's config here.
     */
    private int itsFailWaitInterval;

    /**
     * Minutes, default 30, read only when automated recovery is enabled; otherwise it stays 0.
     */
    private int itsAutomatedRecoveryTimeout;

    /**
     * Seconds; set to -1 when file_load_inactivity_timeout is blank, and a value of 0 or less
     * turns this check off through getCheckIsAvailable.
     */
    private int itsInactivityTimeoutSecs;

    /**
     * Seconds, default 5; used as both the initial delay and the period of the operating-state
     * refresh task.
     */
    private int itsOperatingStateCacheTimeoutSecs;

    /**
     * Minutes; the default -1 turns metadata cache clearing off, and positive values below 30 are
     * raised to 30.
     */
    private int itsDatabaseCacheTimeout;

    /**
     * Seconds, default 120; compared in run() against elapsed, which counts milliseconds, so it is
     * multiplied by 1000 there.
     */
    private int itsConfigCacheTimeoutSecs;

    /**
     * Starts as the startup timestamp written to the SUPPORT row; afterwards it holds the last
     * SUPPORT value seen, and any different value triggers a configuration dump.
     */
    private String itsConfigDumpFlag;

    /**
     * Automated recovery can force this to true even when db_logging is false.
     */
    private boolean itsDatabaseLoggingEnabled;

    /**
     * Gates every PDR_CONFIG read and write in this class and decides whether the operating-state
     * refresh task is created.
     */
    private boolean itsDatabaseConfigUpdateEnabled;

    private String itsParticipantId;

    private String itsDatabaseInstanceId;

    /**
     * Set in initialiseLoader from the data IO manager; run() calls it on every pass without a
     * null check.
     */
    private pdrLoaderDataIOInt itsDataIO;

    /**
     * Only stores the timing values; all configuration is read later, when run() calls
     * initialiseLoader.
     */
    public pdrLoader(int theDelay, int theFailWaitInterval)
    {
        itsDelay = theDelay;
        itsFailWaitInterval = theFailWaitInterval;
    }

    /**
     * The order of steps matters: the mapping config manager is configured before the table checks
     * because they use its schema and source flag, the logging and purge flags are settled before
     * workers copy them, and itsIsReady is set only at the end so the run loop starts after setup
     * is complete. Several steps catch and log their own exceptions, so startup carries on past
     * them.
     */
    private void initialiseLoader() throws Exception
    {
        ConfigurationManager configManager = ConfigurationManager.getInstance();
        pdrLoaderDataIOManager dataIOManager = pdrLoaderDataIOManager.getInstance();
        dataIOManager.configure(configManager.getProperties());
        itsDataIO = dataIOManager.getProvider();

        pdrMonitorManager monitorManager = pdrMonitorManager.getInstance();
        monitorManager.init(configManager.getProperties());
        monitorManager.setAppDetails(this);

        // Read early and parsed near the end; a blank value disables the inactivity check.
        String inactivityTimeout = configManager.getProperty("file_load_inactivity_timeout", "");

        // Remains null when the property is blank or the class cannot be created, and that null is
        // copied into every worker's config.
        pdrFileEventInt fileEventHandler = null;
        try
        {
            String fileEventClass = configManager.getProperty("file_load_event_class", "");
            if (!Util.isBlank(fileEventClass))
            {
                // The named class needs a no-argument constructor and must implement
                // pdrFileEventInt; otherwise the exception, including a ClassCastException, is
                // caught and logged below.
                fileEventHandler = (pdrFileEventInt) Class.forName(fileEventClass).getDeclaredConstructor().newInstance();
            }
        }
        catch (Exception e)
        {
            Util_Logger.error(logger, e, "Error instantiating file event handler class: " + e.getMessage());
        }

        pdrConfigManager pdrConfig = pdrConfigManager.getInstance();
        pdrConfig.configure(ConfigurationManager.getInstance().getProperties());

        // Any value other than "true", ignoring case, turns the feature off.
        itsDatabaseLoggingEnabled = configManager.getProperty("db_logging", "true").equalsIgnoreCase("true");
        itsDatabaseConfigUpdateEnabled = configManager.getProperty("db_config_update", "true").equalsIgnoreCase("true");

        boolean automatedRecoveryEnabled = configManager.getProperty("file_load_automated_recovery", "false").equalsIgnoreCase("true");
        // Recovery depends on database logging, so logging is switched on rather than recovery
        // being switched off.
        if (automatedRecoveryEnabled && !itsDatabaseLoggingEnabled)
        {
            Util_Logger.warning(logger, "Configuration inconsistency, database logging is required for automated recovery feature, enabling database logging feature");
            itsDatabaseLoggingEnabled = true;
        }

        boolean automatedPurgeEnabled = configManager.getProperty("file_load_automated_purge", "false").equalsIgnoreCase("true");
        // Purge is switched off instead of turning logging on. Because this check runs after the
        // recovery override, recovery=true, db_logging=false and purge=true end with logging on
        // and purge kept.
        if (automatedPurgeEnabled && !itsDatabaseLoggingEnabled)
        {
            Util_Logger.warning(logger, "Configuration inconsistency, database automated purge can only be activated when database logging feature is enabled, disabling automated database purging feature");
            automatedPurgeEnabled = false;
        }
        // Formatted as dd/MM/yyyy HH:mm:ss; later written as the SUPPORT row and used as the
        // baseline for detecting a config-dump request.
        itsConfigDumpFlag = Util.dateToStr(TimeManager.getCurrDate(), "dd/MM/yyyy HH:mm:ss");
        itsParticipantId = configManager.getProperty("participant_identifier", "");
        itsDatabaseInstanceId = configManager.getProperty("instance_identifier", "");

        DbHandler dbHandler = DbManager.getDbHandler();

        /*
            Validate database tables have been provisioned.
         */
        Connection connection = null;
        // The inner try only turns a failure to get a connection into a warning that skips
        // validation; a missing table throws and is caught by the outer catch, which frees the
        // connection and logs the error.
        try
        {
            try
            {
                connection = DbManager.getDbConnection();
            }
            catch (Exception e)
            {
                DbManager.freeDbConnection(connection);
                Util_Logger.warning(logger, "Unable to get connection to database to validate PDR_* management tables exist");
                connection = null;
            }

            if (connection != null)
            {
                // These tables are checked only when the config source is the database. The checks
                // run from oldest to newest, so the first missing one names the script step still
                // needed.
                if (pdrConfig.getSourceIsDatabase())
                {
                    if (!dbHandler.checkTableExists(connection, pdrConfig.getDefaultManagementSchema(), "PDR_REPORT_RECORDS"))
                    {
                        throw new Exception("Detected missing PDR_* management tables. Please run SQL script to create management tables in database");
                    }

                    if (!dbHandler.checkTableExists(connection, pdrConfig.getDefaultManagementSchema(), "PDR_MARKET_CONFIG"))
                    {
                        throw new Exception("Detected missing PDR_* management tables. Please run SQL script to update management tables in database to v7.4");
                    }

                    if (!dbHandler.checkTableExists(connection, pdrConfig.getDefaultManagementSchema(), "PDR_DATA_FILTER_CONFIG"))
                    {
                        throw new Exception("Detected missing PDR_* management tables. Please run SQL script to update management tables in database to v7.5");
                    }

                    if (!dbHandler.checkColumnExists(connection, pdrConfig.getDefaultManagementSchema(), "PDR_MANIFEST_LOG", "PARTICIPANT_EVENT_DATETIME"))
                    {
                        throw new Exception("Detected missing PDR_* management tables. Please run SQL script to update management tables in database to v7.6");
                    }
                }
                // The audit table is required only while database logging is on, including when
                // recovery forced logging on.
                if (itsDatabaseLoggingEnabled)
                {
                    if (!dbHandler.checkTableExists(connection, pdrConfig.getDefaultManagementSchema(), "PDR_REPORT_AUDIT"))
                    {
                        throw new Exception("Detected missing PDR_REPORT_AUDIT management table. Please run SQL script to create database table or disable database logging");
                    }
                }
                // Freed here on success; the outer catch frees it on failure.
                DbManager.freeDbConnection(connection);
            }
        }
        catch (Exception e)
        {
            DbManager.freeDbConnection(connection);
            Util_Logger.error(logger, e, "Error validating database: " + e.getMessage());
        }

        /*
            Load mapping configuration.
         */
        try
        {
            // The startup load passes true to reloadCache, while the periodic reloads in run()
            // pass false.
            connection = DbManager.getDbConnection();
            pdrConfig.reloadCache(connection, true);
            DbManager.freeDbConnection(connection);
        }
        catch (Exception e)
        {
            DbManager.freeDbConnection(connection);
            Util_Logger.error(logger, e, "Error loading mapping confguration, aborting startup");
        }

        /*
            Update loader version, participant details.
         */
        try
        {
            connection = DbManager.getDbConnection();
            // A connection is taken even when updates are disabled, then released without use.
            if (itsDatabaseConfigUpdateEnabled)
            {
                List<pdrConfigItem> list = new ArrayList<>();
                list.add(new pdrConfigItem("VERSION", "Server Version", "STATUS", VERSION));
                list.add(new pdrConfigItem("PARTICIPANT", "Participant ID", "STATUS", itsParticipantId));
                list.add(new pdrConfigItem("INSTANCE", "Database Instance", "STATUS", itsDatabaseInstanceId));
                list.add(new pdrConfigItem("SUPPORT", "Support Configuration Dump", "STATUS", itsConfigDumpFlag));
                // Upserts, so these four status rows are overwritten on every start.
                this.updateConfig(connection, list, false);

                // insert only, an existing operating state is not overwritten
                this.updateConfig(connection, List.of(new pdrConfigItem("STATE", "Operating State", "STATUS", "ACTIVE")), true);
                // Commits the upserts and the insert-only STATE row together before the operating
                // state is read back into the cache.
                connection.commit();
                // load value back into cache
                pdrConfig.reloadOperatingState(connection);
            }
            DbManager.freeDbConnection(connection);
        }
        catch (Exception e)
        {
            DbManager.freeDbConnection(connection);
            Util_Logger.warning(logger, e, "Error updating version number in PDR_CONFIG table: " + e.getMessage());
        }

        // Read here; the refresh task below uses it as both its first delay and its repeat
        // interval, in seconds.
        itsOperatingStateCacheTimeoutSecs = configManager.getPropertyInt("operating_state_cache_timeout", 5);

        if (itsDatabaseConfigUpdateEnabled)
        {
            // One daemon thread, so the refresh never keeps the JVM alive. Because of the fixed
            // delay, a slow reload pushes back the next one instead of overlapping it.
            Executors.newScheduledThreadPool(1, new ThreadFactory()
            {
                @Override
                public Thread newThread(Runnable r)
                {
                    Thread thread = Executors.defaultThreadFactory().newThread(r);
                    thread.setName("LOADER_OPERATING_STATE_MANAGER");
                    thread.setDaemon(true);
                    return thread;
                }
            }).scheduleWithFixedDelay(new Runnable()
              {
                  @Override
                  public void run()
                  {
                      Connection connection    = null;
                      try
                      {
                          // Each run takes its own connection and releases it in finally,
                          // including when the reload fails.
                          connection = DbManager.getDbConnection();
                          // load value back into cache
                          pdrConfigManager.getInstance().reloadOperatingState(connection);
                      }
                      catch (Exception e)
                      {
                          // The failure is caught inside the task, because a task that throws out
                          // of run is not run again by the scheduled executor.
                          Util_Logger.errorNoRaise(logger, e, "Error updating operating status from PDR_CONFIG table: " + e.getMessage());
                      }
                      finally
                      {
                          DbManager.freeDbConnection(connection);
                      }
                  }
              }
                    ,
                    itsOperatingStateCacheTimeoutSecs, itsOperatingStateCacheTimeoutSecs, TimeUnit.SECONDS
            );
        }

        // Builds the worker ids. With file_load_threads_active blank, file_load_threads=3 gives
        // [1,2,3]. With "2,x,5" it gives [2,5] and a warning for "x". Duplicates are kept, so
        // "1,1" yields two workers with id 1.
        List<Integer> list = new ArrayList<>();
        String activeThreadsProp = configManager.getProperty("file_load_threads_active", null);
        if (Util.isBlank(activeThreadsProp))
        {
            // This parse is outside any try, so a non-integer value throws out of initialiseLoader
            // and run() exits the process.
            int threadCount = Integer.parseInt(configManager.getProperty("file_load_threads", "1"));
            for (int i = 1; i <= threadCount; i++)
            {
                list.add(i);
            }
        }
        else
        {
            for (String s : Util.getColumns(activeThreadsProp, ','))
            {
                if (Util.isInteger(s))
                {
                    list.add(Integer.parseInt(s));
                }
                else
                {
                    Util_Logger.warning(logger, "Ignoring invalid loader thread '" + s + "', use integer");
                }
            }
        }

        pdrLoaderThreadManager threadManager = pdrLoaderThreadManager.getInstance();
        threadManager.configure(configManager.getProperties());

        threadMonitor monitor = threadMonitor.getInstance();
        try
        {
            String javaDateFormat = configManager.getProperty("java_date_format");

            // Per-worker properties are keyed as file_load_thread_<id>_<suffix>; for example, id 2
            // reads file_load_thread_2_inc, file_load_thread_2_exc and so on.
            for (int threadId : list)
            {
                FileMaskSpecification specification = new FileMaskSpecification();
                specification.setIncludeFileMask(configManager.getProperty("file_load_thread_" + threadId + "_inc", null));
                specification.setExcludeFileMask(configManager.getProperty("file_load_thread_" + threadId + "_exc", null));
                // Defaults to EXCLUSIVE when no mask mode is set for the thread.
                specification.setFileMaskMode(configManager.getProperty("file_load_thread_" + threadId + "_mask_mode", "EXCLUSIVE"));

                String cpuPriority                  = configManager.getProperty("file_load_thread_" + threadId + "_cpu_priority", "norm");
                String processOrder                 = configManager.getProperty("file_load_thread_" + threadId + "_process_order", "OLDEST");
                // Falls back to the global java_date_format when the thread sets no format of its
                // own.
                String dateFormat                   = configManager.getProperty("file_load_thread_" + threadId + "_date_format", javaDateFormat);

                pdrLoaderThreadConfig config        = new pdrLoaderThreadConfig();
                config.Id                           = threadId;
                config.Name                         = "Thread " + threadId;
                config.Description                  = configManager.getProperty("file_load_thread_" + threadId + "_description", config.Name);
                config.Db                           = dbHandler;
                config.FileMaskSpec                 = specification;
                config.ProcessOrder                 = processOrder;
                config.Delay                        = itsDelay;
                config.FailWaitInterval             = itsFailWaitInterval;
                config.DatabaseLoggingEnabled       = itsDatabaseLoggingEnabled;
                config.FileEventHandler             = fileEventHandler;
                // No default is given here. A non-integer value throws, and the catch below ends
                // the loop, so this worker and every later id get no thread.
                config.MaxTransactionBatch          = Integer.parseInt(configManager.getProperty("db_max_transaction_batch"));
                // Defaults to -1 when db_max_transaction_size is not set.
                config.MaxTransactionSize           = Integer.parseInt(configManager.getProperty("db_max_transaction_size", "-1"));
                config.TempDir                      = configManager.getProperty("file_temp_dir");
                config.HeartbeatFile                = configManager.getProperty("file_load_heartbeat_file", "");
                config.DefaultDestinationSchema     = configManager.getProperty("db_schema_default", "");
                config.FileLoadTableCommit          = configManager.getProperty("file_load_table_commit", "false").equalsIgnoreCase("true");
                config.JavaDateFormat               = dateFormat;

                pdrLoaderThread loaderThread = new pdrLoaderThread(config);
                // "low" and "high", ignoring case, map to minimum and maximum priority; any other
                // value keeps normal priority.
                int priority                 = Thread.NORM_PRIORITY;
                if (cpuPriority.equalsIgnoreCase("low"))
                {
                    priority = Thread.MIN_PRIORITY;
                }
                else if (cpuPriority.equalsIgnoreCase("high"))
                {
                    priority = Thread.MAX_PRIORITY;
                }
                // The thread manager's handler list is what the run loop, status report, stop,
                // hasTasks and finaliseShutdown iterate; the monitor then manages the thread under
                // the name worker_thread_<id>.
                threadManager.registerHandler(loaderThread);
                monitor.addThreadManaged(loaderThread, "worker_thread_" + threadId, false, priority);
                // Adds a one-second pause after each worker, so five workers take about five
                // seconds to set up.
                Thread.sleep(1000);
            }
        }
        catch (Exception e)
        {
            Util_Logger.error(logger, e, "Error detected in " + pdrLoader.APP_NAME + " creating threads: " + e.getMessage());
        }

        pdrRecoveryManager recoveryManager = pdrRecoveryManager.getInstance();
        // The manifest, reconciliation and timeout threads exist only with automated recovery. The
        // recovery timeout is read here in minutes for the run loop's cutoff.
        if (automatedRecoveryEnabled)
        {
            itsAutomatedRecoveryTimeout = Integer.parseInt(configManager.getProperty("file_load_automated_recovery_timeout", "30"));

            pdrManifestThread manifestThread = new pdrManifestThread();
            // The manifest and reconciliation threads are also given to the recovery manager, and
            // reconciliation is registered as a monitor check as well.
            monitor.addThreadManaged(manifestThread, "manifest", true);
            recoveryManager.setManifestThread(manifestThread);


            pdrReconciliationThread reconciliationThread = new pdrReconciliationThread();
            monitor.addThreadManaged(reconciliationThread, "reconciliation", true);
            monitor.addCheck(reconciliationThread);

            recoveryManager.setReconciliationThread(reconciliationThread);

            monitor.addThreadManaged(new pdrRequestTimeoutThread(), "timeout", true);
        }

        // A non-integer value makes parseInt throw out of initialiseLoader, ending the process
        // through run().
        if (!Util.isBlank(inactivityTimeout))
        {
            itsInactivityTimeoutSecs = Integer.parseInt(inactivityTimeout);
        }
        else
        {
            itsInactivityTimeoutSecs = -1;
        }
        // Always registered; getCheckIsAvailable switches the check off when the timeout is not
        // positive.
        monitor.addCheck(this);

        itsDatabaseCacheTimeout = Integer.parseInt(configManager.getProperty("db_cache_timeout", "-1"));
        // For example, 10 becomes 30 and 45 stays 45, while -1 or 0 leaves cache clearing off.
        if (itsDatabaseCacheTimeout > 0 && itsDatabaseCacheTimeout < 30)
        {
            itsDatabaseCacheTimeout = 30;
            Util_Logger.warning(logger, "Minimum interval for database cache timeout is " + itsDatabaseCacheTimeout + " minutes");
        }

        itsConfigCacheTimeoutSecs = Integer.parseInt(configManager.getProperty("config_cache_timeout", "120"));

        // Uses the purge flag as adjusted earlier, so purge stays off without database logging.
        if (automatedPurgeEnabled)
        {
            monitor.addThreadManaged(new pdrLoaderDbPurgeThread(configManager.getProperties(), dbHandler), "purge", true);
        }

        // The subscription thread is created on every start, whatever the recovery setting.
        pdrSubscriptionThread subscriptionThread = new pdrSubscriptionThread();
        monitor.addThreadManaged(subscriptionThread, "subscription", true);
        recoveryManager.setSubscriptionThread(subscriptionThread);

        pdrLoaderSQLBuilderFactory sqlBuilderFactory = pdrLoaderSQLBuilderFactory.getInstance();
        sqlBuilderFactory.configure(configManager.getProperties());
        final pdrLoaderSQLBuilderInt sqlBuilder = sqlBuilderFactory.getHandler();

        // The builder decides whether cleanup applies, and the maximum age is read back after it
        // is set. With both defaults of 1440, the first cleanup runs after 1 minute and later ones
        // 1440 minutes after each previous run ends.
        if (sqlBuilder.doPeriodicCleanup())
        {
            int purgeCycleMins = Integer.parseInt(configManager.getProperty("sql_staging_purge_cycle_mins", "1440"));
            int purgeMaxAgeMins = Integer.parseInt(configManager.getProperty("sql_staging_purge_max_age_mins", "1440"));
            sqlBuilder.setPeriodicCleanupMaxAgeMins(purgeMaxAgeMins);

            if (sqlBuilder.getPeriodicCleanupMaxAgeMins() > 0)
            {
                Util_Logger.info(logger, "Starting data staging clean up thread with maximum file age of ["+purgeMaxAgeMins+"] mins running every ["+purgeCycleMins+"] mins");
                Executors.newScheduledThreadPool(1, new ThreadFactory()
                {
                    @Override
                    public Thread newThread(Runnable r)
                    {
                        Thread thread = Executors.defaultThreadFactory().newThread(r);
                        thread.setName("sql_staging_purge");
                        thread.setDaemon(true);
                        return thread;
                    }
                }).scheduleWithFixedDelay(new Runnable()
                                          {
                                              @Override
                                              public void run()
                                              {
                                                  sqlBuilder.runPeriodicCleanup();
                                              }
                                          }
                        ,
                        1, purgeCycleMins, TimeUnit.MINUTES
                );
            }
        }

        // ----- data quality checker scheduler -----
        String dataQualityCron = configManager.getProperty("data_quality_check_cron_job_schedule", null);
        // Blank or unset disables the job. When both this and the merge schedule are set, start()
        // is called twice on the same scheduler.
        if (!Util.isBlank(dataQualityCron))
        {
            Util_Logger.info(logger, "Scheduling data quality check with CRON expression: "+dataQualityCron);
            JobSchedulerManager jobScheduler = JobSchedulerManager.getInstance();
            String jobName = "DataQualityCheck";
            HashMap jobData = new HashMap();

            jobScheduler.scheduleJob(jobName, "DataQualityCheck", dataQualityCron, new pdrDataCheckThread(), jobData);
            jobScheduler.start();
        }

        // ----- sql staging batch merge -----
        String mergeCron = configManager.getProperty("sql_staging_merge_cron_job_schedule", null);
        if (!Util.isBlank(mergeCron))
        {
            Util_Logger.info(logger, "Scheduling batch staging data merge with CRON expression: "+mergeCron);
            JobSchedulerManager jobScheduler = JobSchedulerManager.getInstance();
            String jobName = "SQLStagingMerge";
            HashMap jobData = new HashMap();

            // Runs the batch staging merge on the given cron schedule, sharing the scheduler with
            // the data quality job.
            jobScheduler.scheduleJob(jobName, "SQLStagingMerge", mergeCron, new pdrLoaderSQLSnowflakeBatchMerge(), jobData);
            jobScheduler.start();
        }

        // ----- WEB SERVER -----------------------------------------------------
        WebServerManager webServerManager = WebServerManager.getInstance();
        if (webServerManager.getIsEnabled())
        {
            // API handlers are loaded from the package only when the web server is enabled.
            webServerManager.addHandlersFromPackage("au.com.dorrodor.Pdr.Loader.API");
        }

        // Filesystem event providers start last, just before the loader is marked ready.
        FilesystemManager.getInstance().startEventNotificationProviders();

        // From here getIsReady returns true and the run loop's while condition holds.
        itsIsReady = true;
        Util_Logger.info(LogMarker.APP_STATE, logger, "pdrLoader v%s with configuration [%s] initialisation complete", VERSION, PROPERTIES_FILE);
    }

    /*
        APPLICATION THREADMONITOR IMPLEMENTATION
     */
    @Override
    public boolean getCheckIsAvailable()
    {
        // True only for a positive inactivity timeout; a blank property sets -1 and so disables
        // the check.
        return itsInactivityTimeoutSecs > 0;
    }

    @Override
    @SuppressFBWarnings(value = "EI_EXPOSE_REP", justification = "Method is consumed by trusted code")
    public Date getCheckTimestamp()
    {
        // The same last-busy timestamp the run loop uses for its reconciliation cutoff.
        return pdrLoaderThreadManager.getInstance().getLastBusyTime();
    }

    @Override
    public int getCheckBusinessCycleSeconds()
    {
        return itsInactivityTimeoutSecs;
    }

    @Override
    public String getCheckDescription()
    {
        return pdrLoader.APP_NAME;
    }

    @Override
    public boolean getCheckIsFatal()
    {
        return true;
    }

    @Override
    public void resetThread()
    {
    }

    // ----------------------------------------------------------------------
    @Override
    public threadMonitorStatusItem getStatusReport()
    {
        // Builds a tree: participant and instance ids, the config manager's own report, then one
        // child per registered worker under "Threads".
        threadMonitorStatusItem item = new threadMonitorStatusItem(pdrLoader.APP_NAME);
        item.addItem("Participant ID", itsParticipantId);
        item.addItem("Database Instance", itsDatabaseInstanceId);
        item.addItem(pdrConfigManager.getInstance().getStatusReport());

        threadMonitorStatusItem threadsItem = new threadMonitorStatusItem("Threads");
        for (pdrLoaderThread thread : pdrLoaderThreadManager.getInstance().getHandlers())
        {
            threadsItem.addItem(thread.getStatusReport());
        }
        item.addItem(threadsItem);
        return item;
    }

    /**
     * Synchronized, so concurrent writes on this instance are serialized. Insert-only keeps rows
     * that already exist, while the other mode upserts. Nothing is committed here, so the caller
     * must commit, as startup does. Errors are logged, not thrown, and nothing is written when
     * updates are disabled.
     */
    synchronized public void updateConfig(Connection conn, List<pdrConfigItem> configItems, boolean insertOnly)
    {
        if (itsDatabaseConfigUpdateEnabled)
        {
            try
            {
                String defaultManagementSchema = pdrConfigManager.getInstance().getDefaultManagementSchema();

                if (insertOnly)
                {
                    DbManager.insertObjects(conn, pdrConfigItem.class, defaultManagementSchema, "PDR_CONFIG", configItems);
                }
                else
                {
                    DbManager.upsertObjects(conn, pdrConfigItem.class, defaultManagementSchema, "PDR_CONFIG", configItems);
                }
            }
            catch(Exception e)
            {
                Util_Logger.warning(logger, e, "Error updating configuration data in PDR_CONFIG table: " + e.getMessage());
            }
        }
    }

    /**
     * Returns null when updates are disabled, when no row matches, or when the query fails; if
     * several rows match, the last one read wins.
     */
    private String getConfig(Connection conn, String theName)
    {
        String result = null;
        if (itsDatabaseConfigUpdateEnabled)
        {
            try
            {
                DbHandler dbHandler = DbManager.getDbHandler();
                String defaultManagementSchema = pdrConfigManager.getInstance().getDefaultManagementSchema();

                try
                (
                    PreparedStatement statement = conn.prepareStatement("select PARAM_VALUE from " + dbHandler.getTableReference(defaultManagementSchema, "PDR_CONFIG") + " where PARAM_NAME = ?")
                )
                {
                    statement.setString(1, theName);
                    try (ResultSet resultSet = statement.executeQuery())
                    {
                        while (resultSet.next())
                        {
                            result = resultSet.getString(1);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                Util_Logger.warning(logger, e, "Error selecting " + theName + " in PDR_CONFIG table: " + e.getMessage());
            }
        }
        return result;
    }

    public boolean getIsReady()
    {
        return itsIsReady;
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
        // Clearing the flag ends the run loop after its current pass, which may still be waiting
        // up to itsDelay ms.
        itsIsReady = false;
        for (pdrLoaderThread thread : pdrLoaderThreadManager.getInstance().getHandlers())
        {
            thread.stop();
        }
        pdrLoaderDataIOManager.getInstance().stop();
    }

    /**
     * True if any worker reports tasks and false when there are no workers. Once result is true,
     * the short-circuit stops further hasTasks calls.
     */
    public boolean hasTasks()
    {
        boolean result = false;

        for (pdrLoaderThread thread : pdrLoaderThreadManager.getInstance().getHandlers())
        {
            result = result || thread.hasTasks();
        }

        return result;
    }

    @Override
    public void finaliseShutdown()
    {
        // Polls every 500 ms until every worker reports not ready. There is no time limit, and an
        // interrupt is ignored so polling continues. With no workers it returns at once, and the
        // monitor manager is stopped only after the wait.
        boolean okToClose = false;

        while (!okToClose)
        {
            okToClose = true;
            for (pdrLoaderThread thread : pdrLoaderThreadManager.getInstance().getHandlers())
            {
                okToClose = okToClose && !thread.getIsReady();
            }

            if (!okToClose)
            {
                try
                {
                    Thread.sleep(500);
                }
                catch (InterruptedException e)
                {
                    /* NOOP */
                }
            }
        }
        pdrMonitorManager.getInstance().stop();
    }

   /*
        EXECUTABLE LOGIC
    */
    @Override
    @SuppressFBWarnings(value = "DM_EXIT", justification = "Fatal configuration error")
    public void run()
    {
        // Milliseconds since the last cache reload, counted as the sum of itsDelay per pass; time
        // spent on the work in each pass is not added.
        int elapsed      = 0;

        try
        {
            initialiseLoader();
        }
        catch (java.lang.Exception e)
        {
            // Any exception from initialiseLoader ends the process with exit status -1.
            Util_Logger.errorNoRaise(logger, e, "Detected initialisation error: " + e.getMessage());
            // Exit the app with an error flag.
            System.exit(-1);
        }

        while (itsIsReady)
        {
            pdrConfigManager pdrConfig = pdrConfigManager.getInstance();
            // With itsDelay 5000 and the default timeout of 120 s, elapsed is 5000k on pass k and
            // first exceeds 120000 at 125000, so the reload comes after 25 waits unless the
            // manager reports its cache expired sooner.
            if (elapsed > itsConfigCacheTimeoutSecs * 1000 || pdrConfig.getCacheExpired())
            {
                Connection connection = null;
                try
                {
                    connection = DbManager.getDbConnection();
                    pdrConfig.reloadCache(connection, false);

                    if (itsDatabaseConfigUpdateEnabled)
                    {
                        // A SUPPORT value that differs from the last one seen requests a single
                        // config dump; storing the new value stops it from repeating on later
                        // reloads.
                        String config = getConfig(connection, "SUPPORT");
                        if (!Util.isBlank(config) && !config.equalsIgnoreCase(itsConfigDumpFlag))
                        {
                            pdrRecoveryManager.getInstance().setConfigDump(true);
                            itsConfigDumpFlag = config;
                        }
                    }
                }
                catch (Exception e)
                {
                    Util_Logger.errorNoRaise(logger, e, "Error reloading configuration cache: " + e.getMessage());
                }
                finally
                {
                    DbManager.freeDbConnection(connection);
                }

                // Reset even when the reload failed, so the next attempt waits a full interval.
                elapsed = 0;
            }

            itsDataIO.pollForNewReports();

            int busyCount = 0;
            for (pdrLoaderThread thread : pdrLoaderThreadManager.getInstance().getHandlers())
            {
                if (thread.getIsBusy())
                {
                    busyCount++;
                }
                else
                {
                    Util_Logger.debug(logger, "Thread [" + thread.getId() + "] is detected idle");
                }
            }
            // The idle count is derived from the handler list size rather than counted separately.
            int idleCount = pdrLoaderThreadManager.getInstance().getHandlers().size() - busyCount;
            Util_Logger.info(logger, idleCount + " threads idle, " + busyCount + " threads busy");

            // This branch also runs when there are no workers, since busyCount is then 0.
            if (busyCount == 0)
            {
                if (this.itsDatabaseCacheTimeout > 0)
                {
                    // only clear cache if current date is more than XX minutes older
                    // than last time cache was cleared
                    DbHandlerMetadataManager metadataManager = DbHandlerMetadataManager.getInstance();
                    // With a 30-minute timeout at 12:00 the limit is 11:30, so the cache is
                    // cleared only if it was last flushed before 11:30.
                    Date cacheLimit = Util.dateOffset(TimeManager.getCurrDate(), -this.itsDatabaseCacheTimeout, Calendar.MINUTE);

                    if (metadataManager.getCacheFlushDate().before(cacheLimit))
                    {
                        metadataManager.clearCache();
                    }
                }

                // Reconciliation runs only if some worker was busy within the last
                // itsAutomatedRecoveryTimeout minutes; with 30 at 12:00, the last busy time must
                // be after 11:30. When recovery is disabled this timeout is 0, so the cutoff is
                // the current time.
                Date recoveryCutoff = Util.dateOffset(TimeManager.getCurrDate(), -this.itsAutomatedRecoveryTimeout, Calendar.MINUTE);
                if (pdrLoaderThreadManager.getInstance().getLastBusyTime().after(recoveryCutoff))
                {
                    pdrRecoveryManager.getInstance().runReconciliation();
                }
            }

            try
            {
                // An event-based source may return before itsDelay when a report arrives; any
                // other source sleeps the full delay. Exceptions from either wait are ignored.
                if (itsDataIO.getDataSourceIsEventBased())
                {
                    Util_Logger.debug(logger, "Waiting for report create event (max " + itsDelay +"ms) in loader");
                    itsDataIO.waitForEvent(itsDelay);
                }
                else
                {
                    Util_Logger.debug(logger, "Sleeping for " + itsDelay + "ms in loader");
                    Thread.sleep(itsDelay);
                }
            }
            catch (Exception e)
            {
            }
            // The full itsDelay is added even when an event ended the wait early, so elapsed can
            // run ahead of real time and reloads can come sooner.
            elapsed += itsDelay;
        }
    }
}
