/*
 * Holds one process-wide registry of data-source protocol factories, named data sources and event
 * notification producers, and drives their lifecycle. The constructor registers one factory per
 * protocol. configure must then supply the application name, the config prefix and the Properties
 * before start reads the "data_sources" list. start builds one fsDataSource per name, marks the
 * factories those sources use as active and starts them, loads JSON transforms, and sets the ready
 * flag only if every started factory reports running. Event listeners are attached through
 * registerListener, which lazily creates one producer per producer id and maps each consumer id to
 * it. Later calls to fetch or acknowledge events are routed through that map.
 */
package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.JSON.JsonTransformManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilesystemManager {
    private static Logger logger = LoggerFactory.getLogger(FilesystemManager.class);

    public static final String PROTOCOL_FTP     = "FTP";
    public static final String PROTOCOL_LOCAL   = "LOCAL";
    public static final String PROTOCOL_WEB     = "WEB";
    public static final String PROTOCOL_NULL    = "NULL";
    public static final String PROTOCOL_AZURE   = "AZURE";
    public static final String PROTOCOL_AWS     = "AWS";
    public static final String PROTOCOL_API     = "API";
    public static final String PROTOCOL_GOOGLE  = "GOOGLE";
    public static final String PROTOCOL_GRAPHQL = "GRAPHQL";
    public static final String PROTOCOL_WEBHOOK = "WEBHOOK";
    public static final String PROTOCOL_EHUB    = "EHUB";
    public static final String PROTOCOL_AMQP    = "AMQP";

    public static final String EVENT_SIGNALR    = "SIGNALR";
    public static final String EVENT_AMQP       = "AMQP";

    public static final String SOURCE_INTERNAL  = "internal";

    private String itsAppName;
    private String itsAppVersion;
    private String itsConfigPrefix;
    private Properties itsConfiguration;
    /**
     * Factories are keyed by upper-cased factory name, so protocol lookups ignore case.
     */
    private Map<String, fsConnectionFactoryInt> itsDataSourceFactories;
    /**
     * Producer id to event notification provider. An entry is created lazily by the first listener
     * that names that producer id.
     */
    private Map<String, fsEventNotificationInt> itsProducers = new HashMap<>();
    /**
     * Consumer id to producer id, used to route event fetches and acknowledgements to the right
     * producer.
     */
    private Map<String, String> itsConsumers = new HashMap<>();
    /**
     * Upper-cased data source name to data source. Stays null until start, so lookups made before
     * start find nothing.
     */
    private Map<String, fsDataSource> itsDataSources;
    /**
     * Set when start succeeds. The inactivity check uses it as the last activity time for sources
     * that have seen no traffic.
     */
    private Date itsStartTime;
    private boolean isReady = false;

    // Singleton setup
    private static class SingletonHolder {
        private static FilesystemManager  instance = new FilesystemManager();
    }

    private FilesystemManager() {
        itsDataSourceFactories = new HashMap<String, fsConnectionFactoryInt>();
        registerDataSourceFactory(fsConnectionFactoryFtp.getInstance());
        registerDataSourceFactory(fsConnectionFactoryLocal.getInstance());
        registerDataSourceFactory(fsConnectionFactoryWeb.getInstance());
        registerDataSourceFactory(fsConnectionFactoryNull.getInstance());
        registerDataSourceFactory(fsConnectionFactoryAzure.getInstance());
        registerDataSourceFactory(fsConnectionFactoryAWS.getInstance());
        registerDataSourceFactory(fsConnectionFactoryAPI.getInstance());
        registerDataSourceFactory(fsConnectionFactoryGoogle.getInstance());
        registerDataSourceFactory(fsConnectionFactoryGraphQL.getInstance());
        registerDataSourceFactory(fsConnectionFactoryWebhook.getInstance());
        registerDataSourceFactory(fsConnectionFactoryEHub.getInstance());
        registerDataSourceFactory(fsConnectionFactoryAMQP.getInstance());
    }

    public static FilesystemManager getInstance() {
        return SingletonHolder.instance;
    }


    @SuppressFBWarnings(value=   "EI_EXPOSE_REP2", justification="Method is consumed by trusted code")
    public void configure(String theAppName, String theAppVersion, String theConfigPrefix, Properties theConfiguration) {
        itsAppName = theAppName;
        itsAppVersion = theAppVersion;
        itsConfigPrefix = theConfigPrefix;
        itsConfiguration = theConfiguration;
    }

    /**
     * configure must have been called first, because every setting is read through getConfig with
     * the configured prefix. Any exception inside is logged and leaves the manager not ready.
     * Start therefore ends in a thrown Exception both on such errors and when a started factory is
     * not running.
     */
    public void start() throws Exception {
        Util_Logger.info(logger, "Starting filesystem manager with config prefix [" + itsConfigPrefix + "]");

        try {
            // Create the data sources
            itsDataSources = new HashMap<String, fsDataSource>();
            // With prefix "fs" this reads "fs_data_sources", for example "ftpIn,internal". Each
            // name then has its own keys, such as "fs_ftpIn_mode", whose default is LOCAL.
            String dataSourceList = getConfig("data_sources", null);   // This may be a list of one or a list of multiple properties prefixes
            if (!Util.isBlank(dataSourceList)) {
                // "data_sources" property can be formatted as a list of datasources delimited by a comma
                for (String s : Util.getColumns(dataSourceList, ',')) {
                    if (!Util.isBlank(s)) {
                        String sourceMode = getConfig(s + "_mode", PROTOCOL_LOCAL);
                        fsDataSource source = new fsDataSource(s, sourceMode);

                        // Each data source may have its own inactivity timeouts
                        String sendTimeoutText = getConfig(s + "_send_inactivity_timeout", "");
                        // Blank or non-integer timeout values are skipped, so the setter is not
                        // called. The inactivity check only tests a direction whose timeout is
                        // non-null.
                        if (!Util.isBlank(sendTimeoutText) && Util.isInteger(sendTimeoutText)) {
                            source.setSendInactivityTimeoutSecs(Integer.valueOf(sendTimeoutText));
                        }
                        String receiveTimeoutText = getConfig(s + "_receive_inactivity_timeout", "");
                        if (!Util.isBlank(receiveTimeoutText) && Util.isInteger(receiveTimeoutText)) {
                            source.setReceiveInactivityTimeoutSecs(Integer.valueOf(receiveTimeoutText));
                        }
                        // Names are stored upper-cased, so a repeated name, even in a different
                        // case, replaces the earlier source.
                        addDataSource(source);
                    }
                }
            }

            // Mark the protocol handlers that we need
            for (fsDataSource ds : itsDataSources.values()) {
                // A source whose protocol has no registered factory makes this lookup return null.
                // The resulting exception is caught below, and start fails.
                getDataSourceFactory(ds.getProtocol()).setIsActive(true);
            }
            Util_Logger.info(logger, "Registered [" + itsDataSources.size() + "] data sources with [" + itsDataSourceFactories.size() + "] factory protocol providers");

            // Start each eligible data source factory
            boolean allRunning = true;
            for (fsConnectionFactoryInt fcfi : itsDataSourceFactories.values()) {
                if (fcfi.getIsActive()) {
                    Util_Logger.info(logger, "Starting " + fcfi.getName() + " data source factory");
                    fcfi.start();
                    // Only active factories count. A factory with no configured sources is neither
                    // started nor able to block readiness.
                    allRunning = allRunning && fcfi.getIsRunning();
                }
            }

            // Setup our transforms
            JsonTransformManager.getInstance().loadTransformConfig();

            // Ready to process
            itsStartTime = new Date();
            // Set last in the try block, so any earlier exception leaves the manager not ready.
            isReady = allRunning;
        } catch (Exception e) {
            Util_Logger.error(logger, "Error starting FilesystemManager: " + e.getMessage(), e);
        }

        // Fail fast
        if (!isReady) {
            throw new Exception("Error starting filesystem manager");
        }
    }

    /**
     * Does nothing unless start succeeded. Event producers are stopped before the data source
     * factories, and only factories that report running are stopped.
     */
    public void stop() {
        if (isReady) {
            Util_Logger.info(logger, "Stopping filesystem manager with config prefix [" + itsConfigPrefix + "]");

            // Stop the event notification providers
            for (Map.Entry<String, fsEventNotificationInt> entry : itsProducers.entrySet()) {
                Util_Logger.info(logger, "Stopping " + entry.getKey() + " event notification provider");
                entry.getValue().stop();
            }

            // Shutdown the data source factories
            for (fsConnectionFactoryInt fcfi : itsDataSourceFactories.values()) {
                if (fcfi.getIsRunning()) {
                    Util_Logger.debug(logger, "Stopping " + fcfi.getName() + " data source factory");
                    fcfi.stop();
                }
            }
        }
    }

    public String getAppName() {
        return itsAppName;
    }

    public String getAppVersion() {
        return itsAppVersion;
    }

    public String getConfigPrefix() {
        return itsConfigPrefix;
    }

    @SuppressFBWarnings(value=   "EI_EXPOSE_REP", justification="Method is consumed by trusted code")
    public Properties getConfiguration() {
        return itsConfiguration;
    }

    /**
     * Prefixes the label with the config prefix and an underscore. With prefix "fs", the label
     * "data_sources" reads the key "fs_data_sources".
     */
    public String getConfig(String theConfigLabel, String theDefault) {
        return Util.getProperty(itsConfiguration, itsConfigPrefix + "_" + theConfigLabel, theDefault);
    }

    /**
     * Registering a second factory under the same name, in any case, replaces the first.
     */
    public void registerDataSourceFactory(fsConnectionFactoryInt theFactory) {
        itsDataSourceFactories.put(theFactory.getName().toUpperCase(), theFactory);
    }

    public boolean getIsReady() {
        return isReady;
    }

    public fsConnectionFactoryInt getDataSourceFactory(String theId) {
        return itsDataSourceFactories.get(theId.toUpperCase());
    }

    /**
     * Returns null before start and for unknown names. Matching ignores case.
     */
    public fsDataSource getDataSource(String theName) {
        fsDataSource source = null;
        if (itsDataSources != null) {
            source = itsDataSources.get(theName.toUpperCase());
        }
        return source;
    }

    private void addDataSource(fsDataSource ds) {
        if (ds != null) {
            itsDataSources.put(ds.getName().toUpperCase(), ds);
        }
    }

    public void updateSendActivity(String theDataSource, int theNoFiles, double theFileSize) {
        fsDataSource dataSource = getDataSource(theDataSource);
        if (dataSource != null) {
            dataSource.updateSendActivity(theNoFiles, theFileSize);
        }
    }

    public void updateReceiveActivity(String theDataSource, int theNoFiles, double theFileSize) {
        fsDataSource dataSource = getDataSource(theDataSource);
        if (dataSource != null) {
            dataSource.updateReceiveActivity(theNoFiles, theFileSize);
        }
    }

    /**
     * For each source, a direction is inactive when its last activity is before now minus its
     * timeout. With a 300-second send timeout at 12:00:00 the cut-off is 11:55:00, so a last send
     * at 11:54:00 triggers a reset of that source's pool in its protocol factory. A source with no
     * recorded activity is measured from the start time. An exception while checking one source is
     * logged and ends the loop, so the remaining sources are not checked in that run.
     */
    public void performInactivityCheck() {
        if (itsDataSources != null) {
            try {
                Util_Logger.info(logger, "Performing data source inactivity check");
                Date currentTime = new Date();

                for (fsDataSource source : itsDataSources.values()) {
                    // Skip check if no timeout value set
                    boolean sendActive = true;
                    if (source.getSendInactivityTimeoutSecs() != null) {
                        Date timeoutDate = Util.dateOffset(currentTime, -source.getSendInactivityTimeoutSecs(), Calendar.SECOND);
                        Date lastActivity = source.getLastSendActivity();
                        if (lastActivity == null) {
                            lastActivity = itsStartTime;
                        }
                        if (lastActivity.before(timeoutDate)) {
                            sendActive = false;
                            Util_Logger.warning(logger, "Detected send inactivity timeout on data source [" + source.getName() + "], last activity was at " + Util.dateToStr(lastActivity, "dd-MM-yyyy HH:mm:ss"));
                        }
                    } 

                    // Skip check if no timeout value set
                    boolean receiveActive = true;
                    if (source.getReceiveInactivityTimeoutSecs() != null) {
                        Date timeoutDate = Util.dateOffset(currentTime, -source.getReceiveInactivityTimeoutSecs(), Calendar.SECOND);
                        Date lastActivity = source.getLastReceiveActivity();
                        if (lastActivity == null) {
                            lastActivity = itsStartTime;
                        }
                        if (lastActivity.before(timeoutDate)) {
                            receiveActive = false;
                            Util_Logger.warning(logger, "Detected receive inactivity timeout on data source [" + source.getName() + "], last activity was at " + Util.dateToStr(lastActivity, "dd-MM-yyyy HH:mm:ss"));
                        }
                    } 

                    // Reset connection pool if any inactivity timeouts reached
                    if (!sendActive || !receiveActive) {
                        fsConnectionFactoryInt dataSourceFactory = getDataSourceFactory(source.getProtocol());
                        if (dataSourceFactory != null) {
                            Util_Logger.warning(logger, "Resetting connections to data source [" + source.getName() + "]");
                            dataSourceFactory.resetPool(source.getName());
                        }
                    }
                }
            } catch (Exception e) {
                Util_Logger.errorNoRaise(logger, "Error performing data source inactivity checks: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Lists the names of sources whose protocol matches the given mode, ignoring case. Like the
     * overload below, it iterates the data source map, so start must have run first.
     */
    public List<String> getDataSources(String theMode) {
        List<String> list = new ArrayList<String>();
        for (fsDataSource ds : itsDataSources.values()) {
            if (ds.getProtocol().equalsIgnoreCase(theMode)) {
                list.add(ds.getName());
            }
        }
        return list;
    }

    public List<String> getDataSources() {
        List<String> list = new ArrayList<String>();
        for (fsDataSource ds : itsDataSources.values()) {
            list.add(ds.getName());
        }
        return list;
    }

    /**
     * Resets every registered factory, whether or not it was activated by a configured source.
     */
    public void resetPool() {
        for (fsConnectionFactoryInt fcfi : itsDataSourceFactories.values()) {
            fcfi.resetPool();
        }
    }

    /**
     * Uses the protocol of the data source named "internal", in any case. If there is none, or
     * start has not run, it falls back to LOCAL.
     */
    public String getInternalProtocol() {
        fsDataSource source = null;
        if (itsDataSources != null) {
            source = itsDataSources.get(SOURCE_INTERNAL.toUpperCase());
        }
        if (source != null) {
            return source.getProtocol();
        }
        return PROTOCOL_LOCAL;
    }

    public fsConnectionInt getInternalConnection() {
        return getDataSourceFactory(getInternalProtocol()).getConnection(SOURCE_INTERNAL);
    }

    /**
     * Each producer's start runs on its own new single-thread executor, so this method returns
     * without waiting. An exception thrown by a producer's start stays in that task's unread
     * Future instead of reaching the caller.
     */
    public synchronized void startEventNotificationProviders() throws ApplicationException {
        for (Map.Entry<String, fsEventNotificationInt> entry : itsProducers.entrySet()) {
            Util_Logger.info(logger, "Starting [" + entry.getKey() + "] event notification provider with [" + entry.getValue().getListenerCount() + "] listeners");
            Executors.newSingleThreadExecutor().submit( () -> {
                entry.getValue().start();
            });
        }
    }

    /**
     * An unknown consumer id, or a producer id with no producer, is reported through
     * Util_Logger.error. If that call returns, the result is null rather than an empty list.
     */
    public List<fsEventData> getNewFileEvents(String theConsumerId) throws ApplicationException {
        List<fsEventData> list = null;
        String producerId = itsConsumers.get(theConsumerId);
        if (!Util.isBlank(producerId)) {
            fsEventNotificationInt feni = itsProducers.get(producerId);
            if (feni != null) {
                list = feni.getNewFileEvents(theConsumerId);
            } else {
                Util_Logger.error(logger, "Unable to find event producer for event producer [" + producerId + "]");                
            }
        } else {
            Util_Logger.error(logger, "Unable to find event producer for event consumer [" + theConsumerId + "]");
        }

        return list;
    }

    /**
     * Routes the acknowledgement through the same consumer-to-producer lookup as getNewFileEvents,
     * with the same error reporting when either lookup fails.
     */
    public void processedNewFileEvent(String theConsumerId, List<fsEventData> theEvents) throws ApplicationException {
        String producerId = itsConsumers.get(theConsumerId);
        if (!Util.isBlank(producerId)) {
            fsEventNotificationInt feni = itsProducers.get(producerId);
            if (feni != null) {
                feni.processedNewFileEvent(theConsumerId, theEvents);
            } else {
                Util_Logger.error(logger, "Unable to find event producer for event producer [" + producerId + "]");                
            }
        } else {
            Util_Logger.error(logger, "Unable to find event producer for event consumer [" + theConsumerId + "]");
        }
    }

    @SuppressFBWarnings(value=   "SIC_INNER_SHOULD_BE_STATIC", justification="Cannot be a static class")
    private class eventProviderDetails {
        public String Protocol;
        public String DataSource;
    }

    private eventProviderDetails getEventProviderDetails(fsEventListenerInt theConsumer) {
        eventProviderDetails details = new eventProviderDetails();

        // An event-based consumer watches its own data source. Otherwise it watches a separately
        // named event data source, if one is set. If neither applies, DataSource stays null and
        // registerListener does nothing.
        if (theConsumer.getDataSourceIsEventBased()) {
            details.DataSource  = theConsumer.getDataSourceId();
        } else if (!Util.isBlank(theConsumer.getEventDataSource())) {
            // The data source where the events are monitored is different to the source that receives the file data
            details.DataSource  = theConsumer.getEventDataSource();
        }
        if (!Util.isBlank(details.DataSource)) {
            // A name that matches no configured data source makes getDataSource return null. The
            // resulting exception is caught and logged in registerListener.
            details.Protocol = getDataSource(details.DataSource).getProtocol();
        }

        return details;
    }

    public void registerListener(fsEventListenerInt theConsumer) throws ApplicationException {
        try {
            eventProviderDetails providerDetails = getEventProviderDetails(theConsumer);
            if (!Util.isBlank(providerDetails.DataSource)) {
                // Producers are shared by producer id. Only the first consumer with a given id
                // decides the data source, endpoint and subscribed events. Later consumers reuse
                // that producer whatever their own settings are.
                fsEventNotificationInt feni = itsProducers.get(theConsumer.getEventProducerId());
                if (feni == null) {
                    feni = fsEventNotificationFactory.getInstance().getFactory(providerDetails.Protocol).createInstance(providerDetails.DataSource, theConsumer.getEventEndpoint(), theConsumer.getSubscribedEventsList());
                    itsProducers.put(theConsumer.getEventProducerId(), feni);
                }

                // Register consumer
                feni.registerListener(theConsumer);
                // A consumer registered again under the same consumer id overwrites its earlier
                // producer mapping.
                itsConsumers.put(theConsumer.getEventConsumerId(), theConsumer.getEventProducerId());
            }
        } catch (Exception e) {
            // Registration failures, including a protocol with no notification factory, are
            // reported here rather than propagated directly to the caller.
            Util_Logger.error(logger, "Error registering consumer [" + theConsumer.getEventConsumerId() + "] to event producer", e);
        }
    }
}
