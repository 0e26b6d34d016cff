package au.com.dorrodor.Pdr.Loader.Config;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.ObjectUtilities;
import au.com.dorrodor.Common.Java.TimeManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Threading.threadMonitorStatusItem;
import au.com.dorrodor.Pdr.Loader.RowFilters.pdrRowFilterInt;
import au.com.dorrodor.Pdr.Loader.Transforms.pdrFieldTxInt;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrConfigManager {

    private static Logger logger = LoggerFactory.getLogger(pdrConfigManager.class);

    // Constants used for configuration provider
    public static final String PROVIDER_DATABASE = "DATABASE";
    public static final String PROVIDER_XML = "XML";

    // Constants used for operating state
    public static final String OPERATING_STATE = "STATE";
    public static final String OPERATING_STATE_ACTIVE = "ACTIVE";
    public static final String OPERATING_STATE_INACTIVE = "INACTIVE";

    private pdrConfig itsConfig = new pdrConfig();
    private Date itsLastUpdated;

    // Flag to indicate if the config cache should be refreshed
    private volatile boolean itsCacheExpired = true;

    // Default schema used for management actions
    private String itsDefaultManagementSchema;

    // The configuration provider this class is to use
    private pdrConfigProviderInt itsConfigProvider;

    // Flag indicating if tables for active report records are to be checked for existence
    private boolean itsCheckActiveTablesArePresent;

    // Flag indicating if the manager should process loading
    private volatile boolean itsLoaderIsActive = true;


    /**
     * The holder class delays building the singleton until getInstance is first called, and class
     * loading makes that single build thread safe.
     */
    private static class SingletonHolder {
        private static pdrConfigManager instance = new pdrConfigManager();
    }

    public static pdrConfigManager getInstance() {
        return SingletonHolder.instance;
    }

    /** private constructor */
    private pdrConfigManager() {
        // Database is the provider until configure chooses one.
        itsConfigProvider = new pdrConfigProviderDB();
    }

    /**
     * Getter for the default database schema when applying management actions
     * like create/alter
     *
     * @return Default database schama
     */
    public String getDefaultManagementSchema() {
        return itsDefaultManagementSchema;
    }

    /**
     * Take the application configuration properties and populate the required
     * attributes of the class.
     *
     * @param theConfig
     *            The configuration properties to extract the values from.
     *
     * @throws Exception
     *             Any exceptions generated while retrieving and setting the
     *             attributes.
     */
    public void configure(Properties theConfig) throws Exception {
        // Get the configuration provider to use
        String theConfigProviderName = ConfigurationManager.getProperty(theConfig, "pdr_config_provider", PROVIDER_DATABASE);

        // Set the class implementing the configuration interface
        if (theConfigProviderName.equalsIgnoreCase(PROVIDER_DATABASE) == true) {
            itsConfigProvider = new pdrConfigProviderDB();
        } else if (theConfigProviderName.equalsIgnoreCase(PROVIDER_XML) == true) {
            itsConfigProvider = new pdrConfigProviderXML();
        } else {
            throw new Exception("Unknown configuration provider property (" + theConfigProviderName
                    + ") supplied, check pdr_config_provider property");
        }

        // Set the default schema for update actions
        itsDefaultManagementSchema = ConfigurationManager.getProperty(theConfig, "pdr_management_schema", "");

        // Get location of file, may not be supplied
        String theConfigFile = ConfigurationManager.getProperty(theConfig, "pdr_config_provider_file", "");
        // The schema and file are handed over together. The file property defaults to an empty
        // string when it is not set.
        itsConfigProvider.setDefaultManagementSchema(itsDefaultManagementSchema, theConfigFile);

        // Flag whether report tables for active report records are to be validated
        this.itsCheckActiveTablesArePresent =
                ConfigurationManager.getPropertyBoolean(theConfig, "pdr_config_check_active_tables_are_present", Boolean.valueOf(true));
    }

    public boolean getSourceIsDatabase() {
        return itsConfigProvider.getSourceIsDatabase();
    }

    public boolean getLoaderIsActive() {
        return this.itsLoaderIsActive;
    }

    public boolean getCacheExpired() {
        return this.itsCacheExpired;
    }

    public void setCacheExpired(boolean theCacheExpired) {
        this.itsCacheExpired = theCacheExpired;
    }

    /**
     * Reload the value of <b>STATE</b> in PDR_CONFIG table. If the state is changing log to console
     *
     * @param c
     *             Database connection to use
     *
     * @throws Exception
     *             Any exceptions generated while extracting the values.
     */
    public void reloadOperatingState(Connection c) throws Exception {
        // Reads every PDR_CONFIG row; only the first STATE row found counts. With no STATE row, or
        // a null result, the loader is treated as ACTIVE. Any value other than ACTIVE, in any
        // case, means inactive.
        String theQuery = "Select * from " + DbManager.getDbHandler().getTableReference(itsDefaultManagementSchema, "PDR_CONFIG");
        List<pdrConfigItem> theRecords =
                DbManager.selectObjects(c, pdrConfigItem.class, itsDefaultManagementSchema, "PDR_CONFIG", theQuery);

        boolean theStateIsActive = true;
        if (theRecords != null) {
            for (pdrConfigItem theRecord : theRecords) {
                if (theRecord.getParamName().equalsIgnoreCase(pdrConfigManager.OPERATING_STATE)) {
                    theStateIsActive = theRecord.getParamValue().equalsIgnoreCase(pdrConfigManager.OPERATING_STATE_ACTIVE);
                    break;
                }
            }
        }

        // Only a change of state is logged, so calling this on every poll does not fill the log.
        if (theStateIsActive != itsLoaderIsActive) {
            Util_Logger.info(logger, "Detected config change: Loader operating state is changed from "
                    + (itsLoaderIsActive ? OPERATING_STATE_ACTIVE : OPERATING_STATE_INACTIVE) + " to "
                    + (theStateIsActive ? OPERATING_STATE_ACTIVE:OPERATING_STATE_INACTIVE));
            itsLoaderIsActive = theStateIsActive;
        }
    }

    /**
     * Actually reload the cache data from the provided data store.
     * <p/>
     * <b>NOTE:</B> The calling thread must have a valid database connection.
     *
     * @param c
     *            Database connection to use
     * @param theRunValidations
     *            Flag indicating whether to perform configuration related
     *            validations
     *
     * @throws ApplicationException
     *             Any exceptions generated while extracting the values.
     */
    public void reloadCache(Connection c, boolean theRunValidations) throws ApplicationException {
        pdrConfig theNewConfigData = itsConfigProvider.loadConfig(c, DbManager.getDbHandler());
        // A provider that fails to load leaves the current cache and timestamp in place; only a
        // warning is logged.
        if (theNewConfigData == null) {
            Util_Logger.warning(logger, "Error loading mapping configuration from " + itsConfigProvider.getId());
            return;
        }

        boolean theConfigIsValid = true;

        // Validate report records refer to column transforms loaded from PDR_REPORT_TRANSFORMS table
        for (Map<String, pdrReportRecord> thePDRReportRecords : theNewConfigData.getReportRecordConfig().values()) {
            for (pdrReportRecord theReportRecord : thePDRReportRecords.values()) {
                for (pdrReportRecordMapping theReportRecordMapping : theReportRecord.getColumnMapping()) {
                    // Each mapping gets a new transformer instance built from the cached class, so
                    // parameters set on one mapping never leak into another.
                    if (Util.isBlank(theReportRecordMapping.getTransformType()) == false) {
                        // Get the associated transformer
                        try {
                            // An unknown transform type returns null here (or Util_Logger.error
                            // may throw). A null transformer then fails on setParam1 and is caught
                            // below as an invalid config.
                            pdrFieldTxInt theTransformer = this.getColumnTransform(theNewConfigData, theReportRecordMapping.getTransformType());
                            theTransformer.setParam1(theReportRecordMapping.getTransformParam1());
                            theTransformer.setParam2(theReportRecordMapping.getTransformParam2());
                            theTransformer.setSourceColumn(theReportRecordMapping.getSourceColumn()); // Update with the column to pull data from
                            theReportRecordMapping.setTransform(theTransformer);

                            // Only computed transforms may have no SOURCE_COLUMN, since every
                            // other transform reads its value from that column.
                            if ((theTransformer.isComputed() == false) && (Util.isBlank(theReportRecordMapping.getSourceColumn()) == true)) {
                                Util_Logger.errorNoRaise(logger, "Detected missing SOURCE_COLUMN for transform [%s] to table [%s]", theReportRecordMapping.getTransformType(), theReportRecord.getDestinationTable());
                                theConfigIsValid = false;
                            }
                        } catch (Exception e) {
                            Util_Logger.errorNoRaise(logger, e, "Unable to load column transform: " + e.getMessage());
                            theConfigIsValid = false;
                        }
                    }
                }
            }
        }

        // Ensure that all SYSTEM report types are automatically active
        for (pdrReportTypeConfig theReportTypeConfig : theNewConfigData.getReportTypeConfig().values()) {
            if (Util.isBlank(theReportTypeConfig.getMarket()) == false && theReportTypeConfig.getMarket().equalsIgnoreCase("SYSTEM") && theReportTypeConfig.getIsActive() == false) {
                Util_Logger.warning(logger, "Detected SYSTEM report type set inactive, forcing report " + theReportTypeConfig.getReportType() + " active");
                theReportTypeConfig.setIsActive(true);
            }
        }

        // Ensure that all SYSTEM report records are active if they load into a destination table that begins with 'PDR_' and is not blank
        for (Map<String, pdrReportRecord> thePDRReportRecords : theNewConfigData.getReportRecordConfig().values()) {
            for (pdrReportRecord theReportRecord : thePDRReportRecords.values()) {
                // The "SYSTEM" rule for records is the "PDR_" prefix of the destination table,
                // compared without regard to case, not the market field.
                if (theReportRecord.getIsActive() == false && Util.isBlank(theReportRecord.getDestinationTable()) == false && theReportRecord.getDestinationTable().toUpperCase().startsWith("PDR_")) {
                    Util_Logger.warning(logger, "Detected SYSTEM report record set inactive, forcing (" + theReportRecord.getReportName() + "," + theReportRecord.getReportSubType() + "," + theReportRecord.getVersion() + ") loading to table " + theReportRecord.getDestinationTable() + " to active");
                    theReportRecord.setIsActive(true);
                }
            }
        }

        // Ensure that any default report record mappings are inactive
        for (Map<String, pdrReportRecord> thePDRReportRecords : theNewConfigData.getReportRecordConfig().values()) {
            for (pdrReportRecord theReportRecord : thePDRReportRecords.values()) {
                if (theReportRecord.getIsActive() == true && Util.isBlank(theReportRecord.getDestinationTable()) == false && theReportRecord.getDestinationTable().toUpperCase().equalsIgnoreCase("<NEW>")) {
                    Util_Logger.warning(logger, "Detected default report record with destination table <NEW> set active, forcing (" + theReportRecord.getReportName() + "," + theReportRecord.getReportSubType() + "," + theReportRecord.getVersion() + ") to inactive");
                    theReportRecord.setIsActive(false);
                }
            }
        }

        // Populate the report type new status from table PDR_REPORT_AUDIT_SUMMARY
        for (Map<String, pdrReportRecord> thePDRReportRecords : theNewConfigData.getReportRecordConfig().values()) {
            for (pdrReportRecord theReportRecord : thePDRReportRecords.values()) {
                // A report type is flagged new when any of its new records matches an audit
                // summary row by name, subtype and version. Report types with no config entry are
                // skipped.
                if (theReportRecord.getIsNew() == true) {
                    String theReportRecordKey = buildReportRecordKey(theReportRecord.getReportName(), theReportRecord.getReportSubType(), theReportRecord.getVersion());
                    for (pdrReportAuditSummary theRA : theNewConfigData.getReportAuditSummary().values()) {
                        if (theReportRecordKey.equalsIgnoreCase(buildReportRecordKey(theRA.report_name, theRA.report_sub_type, theRA.version)) == true) {
                            pdrReportTypeConfig theReportTypeConfig = theNewConfigData.getReportTypeConfig().get(theRA.report_type);
                            if (theReportTypeConfig != null)
                                theReportTypeConfig.setIsNew(true);
                        }
                    }
                }
            }
        }

        // Perform checking of the validity of the existence of tables for active report records
        if (theRunValidations && itsCheckActiveTablesArePresent == true) {
            // The table existence check runs on its own thread with its own connection, so startup
            // does not wait on one lookup per active record. The thread only logs: a missing table
            // never makes theConfigIsValid false.
            Thread tableCheckingThread = new Thread(() -> {
                Connection co = null;
                try {
                    co = DbManager.getDbConnection();
                    Util_Logger.info(logger, "Checking for existence of active tables");

                    DbHandler theDbHandler = DbManager.getDbHandler();
                    List<Map<String, pdrReportRecord>> theMarkets;

                    // Protect from a concurrent modification
                    theMarkets = new ArrayList<>();
                    theMarkets.addAll(theNewConfigData.getReportRecordConfig().values());

                    // Check for existence of active destination tables
                    for (Map<String, pdrReportRecord> thePDRReportRecords : theMarkets) {
                        for (pdrReportRecord theReportRecord : thePDRReportRecords.values()) {
                            // Records with destination table "NULL" are skipped, as are inactive
                            // ones. A null destination table on an active record would throw here
                            // and end the whole check through the outer catch.
                            if (theReportRecord.getIsActive() == true && theReportRecord.getDestinationTable().equalsIgnoreCase("NULL") == false) {
                                try {
                                    if (theDbHandler.checkTableExists(co, theReportRecord.getDestinationSchema(), theReportRecord.getDestinationTable()) == false) {
                                        Util_Logger.warning(logger, "Detected active table [%s] does not exist in database", theDbHandler.getTableReference(theReportRecord.getDestinationSchema(), theReportRecord.getDestinationTable()));
                                    }
                                } catch (Exception e) {
                                    Util_Logger.errorNoRaise(logger, "Error checking for existence of active table [%s]", theDbHandler.getTableReference(theReportRecord.getDestinationSchema(), theReportRecord.getDestinationTable()));
                                }
                            }
                        }
                    }
                    Util_Logger.info(logger, "Completed check for existence of active tables");
                } catch (Exception e) {
                    Util_Logger.errorNoRaise(logger, e, "Unable to validate existance of active tables: %s", e.getMessage());
                } finally {
                    DbManager.freeDbConnection(co);
                }
            });
            tableCheckingThread.start();
        }

        // If requested disallow application startup if configuration validation fails
        if (theRunValidations && theConfigIsValid == false) {
            Util_Logger.error(logger, "Aborting startup due to invalid configuration");
        }

        // Change the cache over
        pdrConfig theOldConfigData = itsConfig;
        // Assigning a fully built object publishes the new cache in one step, so readers see
        // either the old or the new config. itsConfig is not volatile, though, so other threads
        // are not guaranteed to see the new reference at once.
        itsConfig = theNewConfigData;
        itsLastUpdated = TimeManager.getCurrDate();

        // Write content of the cache data to the system log
        if (logger.isDebugEnabled() == true) {
            Util_Logger.debug(logger,
                    "Loaded " + itsConfig.getMarketConfig().size() + " records from PDR_MARKET_CONFIG into data cache");
            Util_Logger.debug(logger, "Loaded " + itsConfig.getReportTypeConfig().size()
                    + " records from PDR_REPORT_TYPE_CONFIG into data cache");
            Util_Logger.debug(logger, "Loaded " + itsConfig.getReportRecordConfig().size()
                    + " records from PDR_REPORT_RECORDS into data cache");
            Util_Logger.debug(logger, "Loaded " + itsConfig.getColumnTransforms().size()
                    + " records from PDR_REPORT_TRANSFORMS into data cache");
            Util_Logger.debug(logger, "Loaded " + itsConfig.getRowFilter().size()
                    + " records from PDR_REPORT_ROW_FILTERS into data cache");
            Util_Logger.debug(logger, "Loaded " + itsConfig.getReportAuditSummary().size()
                    + " records from PDR_REPORT_AUDIT_SUMMARY into data cache");
        } else {
            Util_Logger.info(logger, "Loaded mapping configuration data from " + itsConfigProvider.getId());
        }
        // The expired flag is cleared only after the swap. A load that returns null exits early
        // and leaves the flag as it was, so the reload is attempted again.
        itsCacheExpired = false;

        // If required log any changes in report configuration
        if (theOldConfigData != null) {

            // Check for a report type switching between INACTIVE and ACTIVE
            for (pdrReportTypeConfig theConfig : theNewConfigData.getReportTypeConfig().values()) {
                pdrReportTypeConfig currValue = theOldConfigData.getReportTypeConfig().get(theConfig.getReportType());
                if (currValue != null && theConfig.getIsActive() != currValue.getIsActive()) {
                    Util_Logger.info(logger, "Detected config change: report [" + theConfig.getReportType() + "] changed from " + (currValue.getIsActive() ? "ACTIVE" : "INACTIVE") + " to " + (theConfig.getIsActive() ? "ACTIVE" : "INACTIVE"));
                }
            }

            // Check for a report record switching between INACTIVE and ACTIVE
            for (Map<String, pdrReportRecord> thePDRReportRecords : theNewConfigData.getReportRecordConfig().values()) {
                for (pdrReportRecord theReportRecord : thePDRReportRecords.values()) {
                    if (Util.isBlank(theReportRecord.getDestinationTable()) == false) {

                        String theReportRecordKey = buildReportRecordKey(theReportRecord.getReportName(), theReportRecord.getReportSubType(), theReportRecord.getVersion());
                        Map<String, pdrReportRecord> currOldValues = theOldConfigData.getReportRecordConfig().get(theReportRecordKey);
                        if (currOldValues != null) {
                            for (pdrReportRecord currOldValue : currOldValues.values()) {
                                if (Util.isBlank(currOldValue.getDestinationTable()) == false
                                        && theReportRecord.getDestinationTable().equalsIgnoreCase(currOldValue.getDestinationTable())
                                        && theReportRecord.getIsActive() != currOldValue.getIsActive()) {
                                    Util_Logger.info(logger, "Detected config change: report record [" + theReportRecordKey + "] loading to table " + theReportRecord.getDestinationTable() + " changed from " + (currOldValue.getIsActive() ? "ACTIVE" : "INACTIVE") + " to " + (theReportRecord.getIsActive() ? "ACTIVE" : "INACTIVE"));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Create a default entry for the Report Type configuration table.
     *
     * The default values are non-destructive for updates and moderately
     * destructive for creates. The data loaded from the file are active and the
     * existing database contents (or schema) is maintained.
     *
     * @param theReportType
     *            The report type being created
     *
     * @return The default report type configuration properties
     */
    private synchronized pdrReportTypeConfig createReportTypeConfigDefault(String theReportType) {
        // Create the default report type configuration
        pdrReportTypeConfig theNewDef = new pdrReportTypeConfig();
        theNewDef.setReportType(theReportType);
        theNewDef.setIsActive(true);
        theNewDef.setSequentialProcess(false);
        theNewDef.setIsNew(true);

        // Attempt to save the record in the database
        try {
            itsConfigProvider.saveReportTypeConfig(theNewDef);
        } catch (Exception e) {
            Util_Logger.warning(logger, e, "Error creating default entry in PDR_REPORT_TYPE_CONFIG: " + e.getMessage());
        }

        return theNewDef;
    }

    /**
     * Save report type configuration
     *
     * @param reportTypeConfig
     *            The report type configuration object to save
     * @throws ApplicationException
     *             Any application related exceptions generated during DB operations
     */
    public void saveReportTypeConfig(pdrReportTypeConfig reportTypeConfig) throws ApplicationException {
        // Clears the new flag before saving, so a saved type no longer shows as new to this cache
        // even if the save throws.
        reportTypeConfig.setIsNew(false);
        itsConfigProvider.saveReportTypeConfig(reportTypeConfig);
    }

    /**
     * Save report record configuration
     *
     * @param theReportType
     *            The report type being updated
     * @param theReportRecord
     *            The report record mapping to save
     * @throws ApplicationException
     *             Any application related exceptions generated during DB operations
     */
    public void saveReportRecordConfig(String theReportType, pdrReportRecord theReportRecord) throws ApplicationException {
        // A null destination table counts as not "<NEW>", so the new flag is cleared. Only a
        // record still pointing at "<NEW>" stays new and keeps showing in getReportRecordNew.
        if (Util.noNull(theReportRecord.getDestinationTable()).equalsIgnoreCase("<NEW>") == false)
            theReportRecord.setIsNew(false);
        itsConfigProvider.saveReportRecord(theReportType, theReportRecord);
    }

    @SuppressFBWarnings(value = "EI_EXPOSE_REP", justification = "Method is consumed by trusted code")
    public pdrConfig getConfig() {
        return itsConfig;
    }

    public pdrReportTypeConfig getReportTypeConfig(String theType) {
        pdrReportTypeConfig theProps = null;

        theProps = itsConfig.getReportTypeConfig().get(theType);
        // A missing type is created and cached on first request, so a repeat call returns the same
        // object. Two threads that miss at the same time can each create and save one, and the
        // later put wins.
        if (theProps == null) {
            Util_Logger.warning(logger,
                    "Missing report type properties from data cache for " + theType + ", creating default configuration");

            theProps = createReportTypeConfigDefault(theType);

            // Need to update the cached config when one can't be found
            synchronized (itsConfig) {
                itsConfig.getReportTypeConfig().put(theType, theProps);
            }
        }
        return theProps;
    }

    public pdrRowFilterInt getRowFilter(String theType) throws ApplicationException {
        pdrRowFilterInt theTransformer = null;
        // Row filter keys are looked up upper-cased and trimmed, while column transform types
        // below are looked up as given. A null theType throws here.
        pdrReportRowFilter theTransType = itsConfig.getRowFilter().get(theType.toUpperCase().trim());
        if (theTransType == null) {
            Util_Logger.error(logger, "Error extracting row filter from data cache for " + theType);
        } else {
            try {
                // Builds a new instance on every call through the class's no-argument constructor.
                // If that fails, null is returned unless Util_Logger.error throws.
                theTransformer = (pdrRowFilterInt) theTransType.getJavaClass().getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                Util_Logger.error(logger, e, "Error getting row filter instance for type: " + e.getMessage());
            }
        }
        return theTransformer;
    }

    private pdrFieldTxInt getColumnTransform(pdrConfig theConfig, String theType) throws ApplicationException {
        pdrFieldTxInt theTransformer = null;
        pdrReportColumnTransform theTransType = theConfig.getColumnTransforms().get(theType);
        if (theTransType == null) {
            Util_Logger.error(logger, "Error extracting column transform from data cache for " + theType);
        } else {
            try {
                theTransformer = (pdrFieldTxInt) theTransType.getJavaClass().getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                Util_Logger.error(logger, e, "Error getting column transform instance for type: " + e.getMessage());
            }
        }
        return theTransformer;
    }

    public pdrFieldTxInt getColumnTransform(String theType) throws ApplicationException {
        return getColumnTransform(itsConfig, theType);
    }

    /**
     * Create a default entry for the Report Record configuration table.
     *
     * The default values are non-destructive for updates and moderately
     * destructive for creates. The data loaded from the file are inactive and the
     * existing database contents (or schema) is maintained.
     *
     * @param theReportType
     *            The overall report type
     *
     * @param theReportName
     *            The name of the report being created
     *
     * @param theReportSubType
     *            The subtype of the report
     *
     * @param theVersion
     *            The version to create
     *
     * @param theDefaultDestinationSchema
     *            The default name of the schema to reference if not specified
     *
     * @return The default report record configuration properties
     */
    private synchronized pdrReportRecord createReportRecordDefault(String theReportType, String theReportName, String theReportSubType, int theVersion, String theDefaultDestinationSchema) {
        // Create the default report record configuration
        pdrReportRecord theNewDef = new pdrReportRecord();
        theNewDef.setReportName(theReportName);
        // A blank subtype is stored as "NULL", matching how buildReportRecordKey fills the key.
        theNewDef.setReportSubType(Util.isBlank(theReportSubType, "NULL"));
        theNewDef.setVersion(theVersion);
        theNewDef.setTransactionType("INSERT");
        theNewDef.setIsActive(false);
        theNewDef.setDestinationSchema(theDefaultDestinationSchema);
        theNewDef.setDestinationTable("<NEW>");
        theNewDef.setIsNew(true);

        return theNewDef;
    }

    /**
     * Build the combined report record key for cache access.
     *
     * @param theReportName
     *            The name of the report
     *
     * @param theReportSubType
     *            The subtype of the report
     *
     * @param theVersion
     *            The version of the report
     *
     * @return The combined report record key
     */
    public String buildReportRecordKey(String theReportName, String theReportSubType, int theVersion) {
        // Update the default value if not specified to create the full hash key
        return theReportName + "-" + Util.isBlank(theReportSubType, "NULL") + "-" + theVersion;
    }

    /**
     * Get the report record configuration for the requested report name,
     * sub-type and version. If the entry does not exist then the previous version
     * is used to roll forward the configuration.
     *
     * @param theReportType
     *            The overall report type
     *
     * @param theReportName
     *            The name of the report being created
     *
     * @param theReportSubType
     *            The subtype of the report
     *
     * @param theVersion
     *            The version to create
     *
     * @param theDefaultDestinationSchema
     *            The default name of the schema to reference if not specified
     *
     * @return The report record configuration properties keyed by destination table
     *
     * @see buildReportRecordKey
     */
    public Map<String, pdrReportRecord> getReportRecord(String theReportType, String theReportName, String theReportSubType, int theVersion, String theDefaultDestinationSchema) {
        return getReportRecord(theReportType, theReportName, theReportSubType, theVersion, theDefaultDestinationSchema, true);
    }

    /**
     * Get the report record configuration for the requested report name,
     * sub-type and version. If the entry does not exist then the previous version
     * is used to roll forward the configuration.
     *
     * @param theReportType
     *            The overall report type
     *
     * @param theReportName
     *            The name of the report being created
     *
     * @param theReportSubType
     *            The subtype of the report
     *
     * @param theVersion
     *            The version to create
     *
     * @param theAllowToCreate
     *            Flag indicate whether a default record entry of the should be
     *            created if one is not defined
     *
     * @param theDefaultDestinationSchema
     *            The default name of the schema to reference if not specified
     *
     * @return The report record configuration properties keyed by destination
     *         table, or null if none exist and creation is not allowed
     *
     * @see buildReportRecordKey
     */
    public Map<String, pdrReportRecord> getReportRecord(String theReportType, String theReportName, String theReportSubType, int theVersion, String theDefaultDestinationSchema, boolean theAllowToCreate) {
        Map<String, pdrReportRecord> theProps = null;
        pdrReportRecord theNewRecord = null;

        // Build the combined hash key
        String theReportRecordKey = buildReportRecordKey(theReportName, theReportSubType, theVersion);

        // With theAllowToCreate false a missing key returns null. Otherwise the caller always gets
        // a map, even when saving to the provider fails.
        theProps = itsConfig.getReportRecordConfig().get(theReportRecordKey);
        if (theProps == null && theAllowToCreate == true) {
            // Attempt to roll forward the previous entry
            String thePreviousReportRecordKey = null;
            pdrReportRecord thePrevConfig = null;
            // Walks back from theVersion-1 down to 1 and stops at the first version that has any
            // record, so a request for version 5 with only version 2 cached rolls forward version
            // 2. Version 0 and negative versions are never tried, and a request for version 1 or
            // lower always falls through to the system default.
            for (int theOldVersion = theVersion - 1; (thePrevConfig == null && theOldVersion > 0); theOldVersion--) {
                // Build the combined hash key for previous version requested
                thePreviousReportRecordKey = buildReportRecordKey(theReportName, theReportSubType, theOldVersion);

                Map<String, pdrReportRecord> thePreviousProps = itsConfig.getReportRecordConfig().get(thePreviousReportRecordKey);
                if (thePreviousProps != null && thePreviousProps.size() > 0) {
                    // Only one record from the previous version is cloned, picked by the map's
                    // iteration order. If the previous version loaded into several destination
                    // tables, the new version gets just one of them.
                    thePrevConfig = thePreviousProps.values().iterator().next();
                }
            }

            // If no previous version found, then use system defaults
            if (thePrevConfig != null) {
                Util_Logger.warning(logger, "Missing report record properties from data cache for " + theReportRecordKey
                        + ", rolling forward previous configuration for " + thePreviousReportRecordKey);
                theNewRecord = ObjectUtilities.deepClone(thePrevConfig);
                theNewRecord.setVersion(theVersion);
                theNewRecord.setIsNew(true);

                // Update the rolled forward values to point to the original memory locations as they can't change
                theNewRecord.setColumnMapping(thePrevConfig.getColumnMapping());
            } else {
                Util_Logger.warning(logger, "Missing report record properties from data cache for " + theReportRecordKey
                        + ", creating default configuration");

                theNewRecord = createReportRecordDefault(theReportType, theReportName, theReportSubType, theVersion, theDefaultDestinationSchema);
            }

            // Attempt to create this entry
            try {
                itsConfigProvider.saveReportRecord(theReportType, theNewRecord);
            } catch (Exception e) {
                Util_Logger.warning(logger, e, "Error creating default entry in PDR_REPORT_RECORDS: " + e.getMessage());
            }

            // Store the record in the data cache
            theProps = new HashMap<String, pdrReportRecord>();
            // The new map is keyed by destination table, so a default record sits under "<NEW>".
            // reloadCache keeps such records inactive, and saveReportRecordConfig does not clear
            // their new flag.
            theProps.put(theNewRecord.getDestinationTable(), theNewRecord);

            // Need to update the cached config when one can't be found
            synchronized (itsConfig) {
                itsConfig.getReportRecordConfig().put(theReportRecordKey, theProps);
            }
        }
        return theProps;
    }

    /**
     * Get a list of all report types that have subscription or unsubscription
     * requests.
     *
     * @return List of all report types with subscription or unsubscription requests
     */
    public List<pdrReportTypeConfig> getReportSubscriptionUpdates() {
        List<pdrReportTypeConfig> theRequests = new ArrayList<pdrReportTypeConfig>();
        for (pdrReportTypeConfig theProps : itsConfig.getReportTypeConfig().values()) {
            if (theProps.getSubscribe() == true || theProps.getUnsubscribe() == true) {
                theRequests.add(theProps);
            }
        }

        return theRequests;
    }

    /**
     * Get a list of the configuration details for all markets.
     *
     * @return List of all market configuration details
     */
    public List<pdrMarketConfig> getMarketConfig() {
        List<pdrMarketConfig> theEntries = new ArrayList<pdrMarketConfig>();
        for (pdrMarketConfig theProps : itsConfig.getMarketConfig().values()) {
            theEntries.add(theProps);
        }

        return theEntries;
    }

    /**
     * Get a list of all report records entries that are marked as being new for
     * updating the application configuration.
     *
     * @return List of all report records flagged as new
     */
    public List<pdrReportRecord> getReportRecordNew() {
        List<pdrReportRecord> theRequests = new ArrayList<pdrReportRecord>();
        for (Map<String, pdrReportRecord> thePropsList : itsConfig.getReportRecordConfig().values()) {
            for (pdrReportRecord theProps : thePropsList.values()) {
                if (theProps.getIsNew() == true) {
                    theRequests.add(theProps);
                }
            }

        }

        return theRequests;
    }

    /**
     * Get a list of all report types that are marked as paused.
     *
     * @return List of all report types paused
     */
    public List<pdrReportTypeConfig> getReportTypePaused() {
        List<pdrReportTypeConfig> theRequests = new ArrayList<pdrReportTypeConfig>();
        for (pdrReportTypeConfig theProps : itsConfig.getReportTypeConfig().values()) {
            if (theProps.getLoadingPaused() == true) {
                theRequests.add(theProps);
            }
        }
        return theRequests;
    }

    /**
     * Simply return if the supplied report type is marked as paused thus
     * preventing loads from happening.
     *
     * @param theReportType
     *            The report type to find the pause state for
     *
     * @return Indicates if the supplied report type is paused
     */
    public boolean getReportTypeLoadingPaused(String theReportType) {
        boolean isPaused = false;
        // An unknown report type counts as not paused and is not created, unlike
        // getReportTypeConfig.
        pdrReportTypeConfig theRTConfig = itsConfig.getReportTypeConfig().get(theReportType);
        if (theRTConfig != null)
            isPaused = theRTConfig.getLoadingPaused();
        return isPaused;
    }

    public threadMonitorStatusItem getStatusReport() {
        threadMonitorStatusItem its = new threadMonitorStatusItem("Configuration");

        // Snapshot of the live configuration
        pdrConfig theConfig = itsConfig;

        // Details of the source
        its.addItem("Source", itsConfigProvider.getSourceDescription());
        // itsLastUpdated is null until the first successful reloadCache.
        its.addItem("Last updated", Util.dateToStr(itsLastUpdated, "dd/MM/yyyy HH:mm:ss"));
        its.addItem("Market configs", theConfig.getMarketConfig().size());
        its.addItem("File mappings", theConfig.getReportTypeConfig().size());
        its.addItem("Report mappings", theConfig.getReportRecordConfig().size());
        its.addItem("Column transforms", theConfig.getColumnTransforms().size());
        its.addItem("Row filters", theConfig.getRowFilter().size());

        return its;
    }
}
