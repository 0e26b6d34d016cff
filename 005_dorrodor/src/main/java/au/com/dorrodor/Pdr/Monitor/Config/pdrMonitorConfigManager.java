package au.com.dorrodor.Pdr.Monitor.Config;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Authentication.KeyManager;
import au.com.dorrodor.Common.Certificate.CertificateList;
import au.com.dorrodor.Common.Certificate.CertificateManager;
import au.com.dorrodor.Common.Certificate.WebServerConnectivity;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.TimeManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebClient;
import au.com.dorrodor.Common.Web.WebClientAuthHMAC;
import au.com.dorrodor.Common.Web.WebClientRequest;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebHttpResponse;
import au.com.dorrodor.Pdr.Monitor.Collectors.pdrMonitorCollectorManager;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrMonitorConfigManager
{
    public static final int DATABASE_REFRESH_CYCLE_MINS = 2;
    public static final int DATABASE_SOURCE_FILE_EVENT_UPDATE_MINS = 60;
    private static Logger logger = LoggerFactory.getLogger(pdrMonitorConfigManager.class);

    private Map<Integer, pdrMonitorSource>                   itsSources;
    private Map<String, pdrMonitorDataInterchangePerfSLA>  itsPerfSLAConfig;
    private volatile PerfFileConfig itsPerfFilesConfig;
    private Map<String, pdrMonitorLatestDataConfig>  itsLatestDataConfig;
    private Map<String, pdrMonitorSystem>                    itsSystems;
    private ConfigWrapper                                               itsConfig;
    private volatile boolean                                            itsCacheRefreshOnSave;
    
    @SuppressFBWarnings(value = {"UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD","SIC_INNER_SHOULD_BE_STATIC"})
    private class PropItemCollection {
        public List<PropItem> properties = new ArrayList<PropItem>();
    }

    @SuppressFBWarnings(value = {"UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD","SIC_INNER_SHOULD_BE_STATIC"})
    private class PropItem {
        public String Name;
        public String Value;
    }

    /**
     * private constructor to enforce singleton
     */
    private pdrMonitorConfigManager()
    {
        // The instance starts with empty maps and no ConfigWrapper. setConfig and loadFromDatabase
        // must run before the getters return data, and before createWebClient can be used.
        setConfig(null,true);
    }
    
    /**
     * Lazy loaded Singleton Resource.
     * 
     * 
     */
    private static class SingletonHolder
    {
        /**
         * unique instance
         */
        private static pdrMonitorConfigManager instance = new pdrMonitorConfigManager();
    }

    /**
     * Get singleton of class ConfigManager.
     * @return Unique instance of class ConfigManager
     */
    public static pdrMonitorConfigManager getInstance()
    {
        // The holder class delays creating the instance until the first call, and class
        // initialization makes that creation thread-safe.
        return SingletonHolder.instance;
    }

    /**
     * @return the itsConfig
     */
    public ConfigWrapper getConfig()
    {
        return itsConfig;
    }

    /**
     * @param theConfig The configuration to set
     */
    public void setConfig(ConfigWrapper theConfig) {
        setConfig(theConfig,true);
    }
    
    /**
     * @param theConfig The configuration to set
     * @param theCacheRefreshOnSave Whether the configuration cache is reloaded after each save
     */
    public void setConfig(ConfigWrapper theConfig, boolean theCacheRefreshOnSave) {
        itsConfig = theConfig;
        itsSources = new HashMap<Integer,pdrMonitorSource>();
        itsPerfSLAConfig = new HashMap<String,pdrMonitorDataInterchangePerfSLA>();
        itsPerfFilesConfig = new PerfFileConfig();
        itsLatestDataConfig = new HashMap<String, pdrMonitorLatestDataConfig>();
        itsSystems = new HashMap<String, pdrMonitorSystem>();
        itsCacheRefreshOnSave = theCacheRefreshOnSave;
    }

    /**
     * Load all monitor configurarions for sources, SLA and systems
     * 
     * @throws ApplicationException  This exception is raised if there is a fatal error retrieving the data
     */
    @SuppressFBWarnings(value = "NP_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD",justification = "Fields populated by database object serialisation")
    public synchronized void loadFromDatabase() throws ApplicationException
    {
        Connection conn = null;
        try
        {
            // Load all systems
            //
            conn   = DbManager.getDbConnection();
            List<pdrMonitorSystem>      syss   = DbManager.selectObjects(conn, pdrMonitorSystem.class,       null,  "PDR_MONITOR_SYSTEM",       "Select * from PDR_MONITOR_SYSTEM");
            List<pdrMonitorSystemGrants> grants = DbManager.selectObjects(conn, pdrMonitorSystemGrants.class, null,  "PDR_MONITOR_SYSTEM_GRANTS",  "Select * from PDR_MONITOR_SYSTEM_GRANTS");
            Map<String,pdrMonitorSystem> nsys   = new HashMap<String,pdrMonitorSystem>();
            for ( pdrMonitorSystem sys : syss)
            {
                for (pdrMonitorSystemGrants g : grants)
                {
                    // Grants are matched to systems by System_Id, ignoring case. The cost is
                    // systems times grants comparisons.
                    if (g.System_Id.equalsIgnoreCase(sys.System_Id))
                        sys.Grants.add(g);
                }
                // Systems are keyed by upper-cased System_Id so that getSystem can look them up
                // case-insensitively. If two IDs differ only in case, the later row replaces the
                // earlier one.
                nsys.put(sys.System_Id.toUpperCase(),sys);   
            }
            // Each map is built in full and then swapped in as one assignment, so readers see
            // either the old map or the new one and never a half-built one.
            itsSystems = nsys;
            Util_Logger.info(logger,"Loaded " + itsSystems.size() + " system configurations from database");

            // Load all sources
            //
            List<pdrMonitorSource> srcs = DbManager.selectObjects(conn, pdrMonitorSource.class, null,"PDR_MONITOR_SOURCE", "Select * from PDR_MONITOR_SOURCE");
            Map<Integer, pdrMonitorSource> nsrcs = new HashMap<Integer, pdrMonitorSource>();
            for ( pdrMonitorSource src : srcs)
                nsrcs.put(src.pdr_monitor_id, src);
            itsSources = nsrcs;
            Util_Logger.info(logger,"Loaded " + itsSources.size() + " source configurations from database");
            
            // Load DI SLA information
            //
            List<pdrMonitorDataInterchangePerfSLA> plst = DbManager.selectObjects(conn, pdrMonitorDataInterchangePerfSLA.class, null, "PDR_MONITOR_PERFORMANCE_CONFIG", "Select * from PDR_MONITOR_PERFORMANCE_CONFIG");
            Map<String, pdrMonitorDataInterchangePerfSLA> npc    = new HashMap<String, pdrMonitorDataInterchangePerfSLA>();
            for ( pdrMonitorDataInterchangePerfSLA   c : plst)
                npc.put(c.FileId.toUpperCase(), c);
            itsPerfSLAConfig = npc;   
            Util_Logger.info(logger, "Loaded " + itsPerfSLAConfig.size() + " performance configurations from database");
            
            // Load Latest Data Config from PDR_MONITOR_LATEST_DATA_CNF table
            //
            final List<pdrMonitorLatestDataConfig> latestDataList = 
                    DbManager.selectObjects(conn, pdrMonitorLatestDataConfig.class, null, "PDR_MONITOR_LATEST_DATA_CNF", "Select * from PDR_MONITOR_LATEST_DATA_CNF");
            final Map<String, pdrMonitorLatestDataConfig> newLatestCfg = new HashMap<String, pdrMonitorLatestDataConfig>();
            for ( final pdrMonitorLatestDataConfig cnf : latestDataList)
                newLatestCfg.put(cnf.DataModelTable.toUpperCase(), cnf);
            itsLatestDataConfig = newLatestCfg;   
            Util_Logger.info(logger,"Loaded " + itsLatestDataConfig.size() + " latest data configurations from database");
            
            // Load the source to FileId mappings from PDR_MONITOR_PERFORMANCE_FILES
            //
            if (itsPerfFilesConfig.getLastPerfFileEvent() == null) {
                // Performance file mappings are read from the database only while no file event
                // has been recorded since the last load or flush. After that, the in-memory map is
                // the master copy, and later loads write it back to the database instead of
                // reloading it.
                List<pdrMonitorDataInterchangePerfFile> efl    = DbManager.selectObjects(conn, pdrMonitorDataInterchangePerfFile.class, null, "PDR_MONITOR_PERFORMANCE_FILES", "Select * from PDR_MONITOR_PERFORMANCE_FILES");
                PerfFileConfig                          sfMap  = new PerfFileConfig();
                for ( pdrMonitorDataInterchangePerfFile ef : efl) {
                    sfMap.addPerfFileEvent(ef.pdr_monitor_id, ef.FileId, ef.LastProcessed);
                }
                itsPerfFilesConfig = sfMap;
                Util_Logger.info(logger,"Loaded " + efl.size() + " latest source to file mappings from database");
            } else {
                // Write source to event map to PDR_MONITOR_PERFORMANCE_FILES every 60 mins
                //
                Date nextUpdate = Util.dateOffset(itsPerfFilesConfig.getLastPerfFileEvent(), DATABASE_SOURCE_FILE_EVENT_UPDATE_MINS, Calendar.MINUTE);
                Date currDate   = TimeManager.getCurrDate();
                if  (currDate.after(nextUpdate)) {
                    try {
                        List<pdrMonitorDataInterchangePerfFile> updlst  = itsPerfFilesConfig.getDatabaseUpdates();
                        DbManager.upsertObjects(conn, pdrMonitorDataInterchangePerfFile.class, null, "PDR_MONITOR_PERFORMANCE_FILES",  updlst);
                        conn.commit();
                        Util_Logger.info(logger, "Updated " + updlst.size() + " rows of event data to table PDR_MONITOR_PERFORMANCE_FILES");
                        // The event marker is reset only after a successful commit. If the upsert
                        // or commit fails, the marker stays set, so the same rows are retried on a
                        // later load.
                        itsPerfFilesConfig.resetLastPerfFileEvent();
                    } catch (Exception e) {
                        // A failed flush is logged without raising, so the rest of the load and
                        // the collector restart still go ahead.
                        Util_Logger.errorNoRaise(logger, e, "Error writing source to file mappings table PDR_MONITOR_PERFORMANCE_FILES: " + e.getMessage());
                    }
                }
            }

            // Restart the monitoring tasks and load the monitor lookup managers with new rule definitions
            //
            if (itsCacheRefreshOnSave) {
                // Collectors are restarted only when cache refresh on save is enabled. The lookup
                // manager is reloaded on every load either way.
                pdrMonitorCollectorManager.getInstance().startCollectors();
            }
            pdrMonitorLookupManager.getInstance().loadFromDatabase(false);
        }
        catch (Exception e)
        {  
            // Any failure during the load is reported here and not rethrown through the declared
            // ApplicationException. Maps that were already replaced before the failure keep their
            // new contents, and the rest keep their old ones.
            Util_Logger.error(logger, e, "Error loading monitor source data from database: " + e.getMessage());
        }
        finally
        {
            DbManager.freeDbConnection(conn);
        }
    }
    
    /**
     * List of data sources for monitoring
     * 
     * @return Current list of all monitored sources
     */
    public List<pdrMonitorSource> getSources()
    {
        // The caller gets a copy of the values, so changing the returned list does not affect the
        // cache.
        List<pdrMonitorSource> list = new ArrayList<pdrMonitorSource>(itsSources.values());
        return list;
    }
    
    /**
     * Get source information for ID
     * 
     * @param  theId                       Source identifier
     * @return                             Report status configuration for the data source
     */
    public pdrMonitorSource getSource(int theId)
    {
        pdrMonitorSource ret = itsSources.get(theId);
        return ret;
    }
    
    /**
     * Get source information for hostname and port
     * 
     * @param  theHost                    Source hostname
     * @param  thePort                    Source port
     * @return                            Report status configuration for the data source
     */
    public pdrMonitorSource getSource(String theHost, int thePort) {
        pdrMonitorSource ret = null;
        for (pdrMonitorSource c : getSources()) {
            // The first source matching the hostname, ignoring case, and the port is returned. The
            // order follows HashMap iteration, and null is returned if nothing matches.
            if (c.Hostname.equalsIgnoreCase(theHost) && c.Port == thePort) {
                ret = c;
                break;
            }
        }
        return ret;
    }
    
    /**
     * List all pdrMonitorDataInterchangePerfSLA records defined to monitor
     * 
     * @return Current list of all monitored performance configuration
     */
    public List<pdrMonitorDataInterchangePerfSLA> getPerfSLAConfig()
    {
        List<pdrMonitorDataInterchangePerfSLA> list = 
            new ArrayList<pdrMonitorDataInterchangePerfSLA>(itsPerfSLAConfig.values());
        return list;
    }
    
    /**
     * List all latest data monitoring configuration
     * 
     * @return Current defined latest data configuration rules
     */
    public List<pdrMonitorLatestDataConfig> getLatestDataConfig()
    {
        List<pdrMonitorLatestDataConfig> list = new ArrayList<pdrMonitorLatestDataConfig>(itsLatestDataConfig.values());
        return list;
    }

    /**
     * Get data interchange performane configuration for a FileId
     * 
     * @param theFileId                    FileId
     * @return                             FileID monitoring configuration
     */
    public pdrMonitorDataInterchangePerfSLA getPerfConfig( String theFileId) 
    {
        pdrMonitorDataInterchangePerfSLA    ret = null;
        
        if (theFileId == null)
            return ret;
        // A null FileId returns null. Any other FileId is upper-cased to match how the keys are
        // stored.
        ret = itsPerfSLAConfig.get(theFileId.toUpperCase());
        
        return ret;
    }
    
    /**
     * Get FileID history for source system ID
     * 
     * @param  theSourceId                Source ID for FILE_ID to source application
     * @return                            Cached mappings between the source application and FileIDs
     */
    public List<pdrMonitorDataInterchangePerfFile> getPerfFile( Integer theSourceId)
    {
        if (theSourceId == null)
            return null;
        if (itsPerfFilesConfig == null)
            return null;
        List<pdrMonitorDataInterchangePerfFile> ret = itsPerfFilesConfig.getPerfFile(theSourceId); 
        return ret;
    }
    
    /**
     * Set latest DI performance timestamp against file ID
     * 
     * @param  theSourceId                Source ID for DI event to source application
     * @param  theFileId                  File ID for DI event file  
     */
    public void addPerfFileEvent( int theSourceId, String theFileId) 
    {
        if (theFileId == null || itsPerfFilesConfig == null)
            return;
        itsPerfFilesConfig.addPerfFileEvent( theSourceId,  theFileId);
    }
    
    /**
     * Find the list of sources registered matching System ID
     * 
     * @param theSystem                 Name of application system
     * @param TheApp                    Name of application
     * @param theInstanceId             Instance ID of application
     * @param theInstallationId         Installation ID of application
     * @return                          List of sources matching parameters
     * @throws Exception                An exception is thrown if there is an error locating the application source
     */
    @SuppressFBWarnings(value = "RC_REF_COMPARISON",justification = "c.pdr_monitor_id is always populated as it is a PK column")
    public List<pdrMonitorSource> getSources( String theSystem, String TheApp, String theInstanceId, Integer theInstallationId ) throws Exception
    {
        List<pdrMonitorSource> ret = new ArrayList<pdrMonitorSource> ();
        // Iterate all sources 
        for (pdrMonitorSource c : itsSources.values()) {
            if ( !c.System_Id.equalsIgnoreCase(theSystem)     ||
                 !c.App_Name.equalsIgnoreCase(TheApp)         ||
                 !c.Instance_Id.equalsIgnoreCase(theInstanceId)                        ||
                 ((theInstallationId != null) && !theInstallationId.equals(c.pdr_monitor_id)) )  
                continue;
            ret.add(c);
        }
        // An empty result raises an exception instead of returning an empty list.
        if  (ret.isEmpty()) 
            throw new Exception("Unable to find data source for application " + TheApp + " instance " + theInstanceId + " in system " + theSystem);
        return ret;
    }

    /**
     * Find the latest data source registered matching System ID
     * 
     * @param theSystem                 Name of application system
     * @param theApplication            Name of application
     * @param theInstanceId             Instance ID of application
     * @param theInstallationId         Installation ID of application
     * @return                          The most recently active source matching parameters
     * @throws Exception                An exception is thrown if there is an error locating the application source
     */
    @SuppressFBWarnings(value = "RC_REF_COMPARISON",justification = "c.pdr_monitor_id is always populated as it is a PK column")
    public pdrMonitorSource getActiveSource( String theSystem, String theApplication, String theInstanceId, Integer theInstallationId ) throws Exception 
    {
        Util_Logger.debug(logger, "Received request for " + theSystem + "/" + theApplication + "/" + theInstanceId + ":" + theInstallationId);
        pdrMonitorSource src = null;
        for (pdrMonitorSource c : itsSources.values()) {
            if (!c.System_Id.equalsIgnoreCase(theSystem)     ||
                !c.App_Name.equalsIgnoreCase(theApplication) ||
                !c.Instance_Id.equalsIgnoreCase(theInstanceId) ||
                ((theInstallationId != null) && !theInstallationId.equals(c.pdr_monitor_id)) )  
                continue;
            if (src == null) {
                src = c;
                continue;
            }
            // If there is already a source then get latest
            if (c.LastActive.after(src.LastActive))
                src = c;
        }
        if (src == null) 
            throw new Exception("Unable to find data source for application " + theApplication + " instance " + theInstanceId + " in system " + theSystem);
        return src;
    }
    
    /**
     * Get list of all known instances for System/Application
     * 
     * @param theSystem                 Name of application system
     * @param theApp                    Name of application
     * @return                          List of all instances for System/Application combinatino           
     * @throws Exception                An exception is thrown if there is an error locating the application source
     */
    public List<String> getInstances( String theSystem, String theApp) throws Exception  {
        List<String> ret = new ArrayList<String> ();
        // Iterate all sources 
        for (pdrMonitorSource c : itsSources.values()) {
            if ( !c.System_Id.equalsIgnoreCase(theSystem)     ||
                 !c.App_Name.equalsIgnoreCase(theApp)            ||
                 ret.contains(c.Instance_Id) )
                continue;
            ret.add(c.Instance_Id);
        }
        if  (ret.isEmpty())
            throw new Exception("Unable to find instances for application " + theApp + " in system " + theSystem);
        return ret;
    }   

    /**
     * Get list of all known installation IDs for System/Application/Instance
     * 
     * @param theSystem                 Name of application system
     * @param theApp                    Name of application
     * @param theInstanceId             Instance ID for application instances
     * @return                          List of all installation ID for System/Application/Instance combination           
     * @throws Exception                An exception is thrown if there is an error locating the application source
     */
    public List<pdrMonitorSource> getInstallations( String theSystem, String theApp, String theInstanceId) throws Exception 
    {
        List<pdrMonitorSource> ret = new ArrayList<pdrMonitorSource> ();
        // Iterate all sources
        for (pdrMonitorSource c : itsSources.values()) {
            if ( !c.System_Id.equalsIgnoreCase(theSystem)     ||
                 !c.App_Name.equalsIgnoreCase(theApp)         ||
                 !c.Instance_Id.equalsIgnoreCase(theInstanceId) )
                continue;
            ret.add(c);
        }
        if  (ret.isEmpty())
            throw new Exception("Unable to find instances for application " + theApp + " with instance ID "  + theInstanceId + " in system " + theSystem);
        return ret;
    }   
    
    /**
     * Get list of all systems
     * 
     * @return                          List of known systems
     */
    public List<pdrMonitorSystem> getSystems()
    {
        List<pdrMonitorSystem> ret = null;
        if (itsSystems == null)
            ret = new ArrayList<pdrMonitorSystem> ();
        else
            ret = new ArrayList<pdrMonitorSystem> (itsSystems.values());
        return ret;    
    }

    /**
     * Find the system configuration by system name
     * 
     * @param theSystem                 Name of application system
     * @return                          The system matching the name, or null if none
     * @throws Exception                An exception is thrown if there is an error locating the system
     */
    public pdrMonitorSystem getSystem( String theSystem) throws Exception {
        pdrMonitorSystem ret = null;
        // A missing or empty system map raises an exception, but a null name returns null.
        if (itsSystems == null)
            throw new Exception("Unable to find any systems registered in application");
        else if (itsSystems.isEmpty())  
            throw new Exception("Unable to find any systems registered in application");
        else if (theSystem == null)
            return ret;
        ret = itsSystems.get(theSystem.toUpperCase());
        return ret;   
    }

    /**
     * Save (insert new or update existing) a system configuration and its grants
     * 
     * @param theSystem                   System configuration to persist into database
     * @throws  Exception                 An exception is thrown if there is an error persisting to database         
     */
    public void saveSystem(pdrMonitorSystem theSystem) throws Exception {
        Connection conn = null;
        try
        {
            conn = DbManager.getDbConnection();
            // Every grant is stamped with the system's ID before saving, so that grants stay tied
            // to the system they are saved with.
            if (theSystem.Grants != null) {
                for (pdrMonitorSystemGrants g : theSystem.Grants) {
                    g.System_Id = theSystem.System_Id;
                }
            }
            DbManager.upsertObject(conn, pdrMonitorSystem.class, null, "PDR_MONITOR_SYSTEM", theSystem);
            DbManager.upsertObjects(conn, pdrMonitorSystemGrants.class, null, "PDR_MONITOR_SYSTEM_GRANTS", theSystem.Grants);
            conn.commit();
            Util_Logger.info(logger, "Successfully saved system [" + theSystem.System_Id + "]");
            
            // Load the system list
            //
            if (itsCacheRefreshOnSave) {
                loadFromDatabase();
            }
        }
        catch (Exception e)
        {
            // Save errors are logged and not rethrown. Unlike saveSource, this method is not
            // synchronized, but the loadFromDatabase it calls is.
            Util_Logger.error(logger, e, "Failed to save system: " + e.getMessage());
        }
        finally
        {
            DbManager.freeDbConnection(conn);
        }
    }
    
    /**
     * Save (insert new or update existing) a data source configuration for monitoring report status updates
     * 
     * @param theSource                   Data source configuration to persist into database
     * @throws  Exception                 An exception is thrown if there is an error persisting to database         
     */
    public synchronized void saveSource(pdrMonitorSource theSource) throws Exception
    {
        Connection conn = null;
        try
        {
            conn = DbManager.getDbConnection();
            boolean isNewConfig = false;
            
            // If no source ID then get next sequence
            //
            if (theSource.pdr_monitor_id == null) {
                isNewConfig = true;
                for (pdrMonitorSource c : getSources()) {
                    // The first source seeds the ID, and each later source can only raise it.
                    if (theSource.pdr_monitor_id == null)
                        theSource.pdr_monitor_id = c.pdr_monitor_id + 1;
                    else    
                        theSource.pdr_monitor_id = Math.max(theSource.pdr_monitor_id, c.pdr_monitor_id + 1);
                }
                if (theSource.pdr_monitor_id   == null)
                    theSource.pdr_monitor_id = 1;
            }

            if (isNewConfig) {
                // Check for duplicate
                //
                boolean isDuplicate = false;
                // Only new sources are checked for a duplicate host and port. Hostname is compared
                // ignoring case, and the check runs against the cached source list.
                for (pdrMonitorSource c : getSources()) {
                    if (theSource.Port == c.Port && theSource.Hostname.equalsIgnoreCase(c.Hostname)) {
                        isDuplicate = true;
                    }
                }
                if (isDuplicate) {
                    // The exception thrown here is caught below and only logged, so the caller
                    // does not receive it.
                    throw new Exception("Detected duplicate host and port definition, source already exists");
                }
            }
            
            // Set label to hostname if not provided
            //
            if (Util.isBlank(theSource.App_Label)) {
                // The default label combines host and port. For example, host "srv1" and port 8443
                // give "srv1:8443".
                theSource.App_Label = theSource.Hostname + ":" + theSource.Port;
            }
            
            // New sources are inserted and existing ones are updated. Updating an ID that is not
            // in the table is left to DbManager.
            if (isNewConfig)
                DbManager.insertObject(conn, pdrMonitorSource.class, null, "PDR_MONITOR_SOURCE", theSource);
            else
                DbManager.updateObject(conn, pdrMonitorSource.class, null, "PDR_MONITOR_SOURCE", theSource);
            conn.commit();
            Util_Logger.info(logger, "Successfully saved source ["+theSource.Hostname+":"+theSource.Port + ", app=" + theSource.App_Name + ", instance=" + theSource.Instance_Id + "]");
            
            // Load configuration from database
            // 
            if (itsCacheRefreshOnSave) {
                loadFromDatabase();
            }
        }
        catch (Exception e)
        {
            // Save errors are logged and not rethrown, even though the method declares Exception.
            Util_Logger.error(logger, e, "Failed to save source: " + e.getMessage());
        }
        finally
        {
            DbManager.freeDbConnection(conn);
        }
    }

    /**
     * Save (insert new or update existing) a configuration for measuring data interchange performance end to end
     * 
     * @param thePC                         Data interchange configuration to persist into database
     * @throws  Exception                   An exception is thrown if there is an error persisting to database         
     */
    public synchronized void savePerfConfig(pdrMonitorDataInterchangePerfSLA thePC) throws Exception
    {
        Connection conn = null;
        try
        {
            conn = DbManager.getDbConnection();
            DbManager.upsertObject(conn, pdrMonitorDataInterchangePerfSLA.class, null, "PDR_MONITOR_PERFORMANCE_CONFIG", thePC);
            conn.commit();
            Util_Logger.info(logger, "Successfully saved SLA ["+thePC.FileId + "], new SLA is " + thePC.EndToEndSLA);
            
            // Load configuration from database
            // 
            if (itsCacheRefreshOnSave) {
                loadFromDatabase();
            }
        }
        catch (Exception e)
        {
            Util_Logger.error(logger, e, "Failed to save SLA: " + e.getMessage());
        }
        finally
        {
            DbManager.freeDbConnection(conn);
        }
    }
    
    /**
     * Create a web client with settings for proxy, timeouts
     * 
     * @return The web client used for web requests by the Monitor
     */
    public WebClient createWebClient() {
        // Every client is built from itsConfig.Monitor, so setConfig must have supplied a
        // configuration first.
        WebClient wc = new WebClient()
                .setTimeoutConnectionSecs(itsConfig.Monitor.TimeoutConnectionSecs)
                .setTimeoutTransferSecs(itsConfig.Monitor.TimeoutTransferSecs)
                .setProxy(itsConfig.Monitor.WebProxyAddress, itsConfig.Monitor.WebProxyPort)
                .setUseDefaultSSLContext(false);            
                
        // Set monitor UUID on all requests
        //
        wc.setUUID(ApplicationManager.getInstance().getUUID());
        return wc;
    }
    
    /**
     * Check connectivity for the configured host and port and collect the certificates
     * presented by the server.
     * 
     * @param  theConfig                   Target server configuration
     * @throws Exception                   An exception is thrown if the host or port is missing or unreachable
     * @return Connectivity details and certificates for the target server
     */
    public WebServerConnectivity validateProtocol(pdrMonitorSource theConfig) throws Exception {
        if (Util.isBlank(theConfig.Hostname))
            throw new Exception("Hostname parameter is missing");
        // A port of zero or below counts as missing.
        if (theConfig.Port <= 0)
            throw new Exception("Port parameter is missing");

        // Attempt to connect to server to get a certificate
        //
        WebServerConnectivity cRet = 
            CertificateManager.getInstance().fetchCertificateFromServer(theConfig.Hostname, theConfig.Port);
        // If nothing is listening, the call fails before any API request is made.
        if (!cRet.PortIsActive) {
            throw new Exception("Unable to connect to host/port");
        }
        // If there are certificates and the host is also provisioned in the monitor then
        // request the list of trusted certificates. These are used to determine if the certificate
        // extracted/dumped from the host can be trusted 
        //
        if (Util.intToBoolean(theConfig.IsActive) && cRet.Certificates != null && cRet.Certificates.size() > 0) {
            try {
                pdrMonitorConfigManager configMgr = getInstance();
                String protocol = Util.intToBoolean(theConfig.IsHttps) ? "https" : "http"; 
                String uri      = protocol + "://"+theConfig.Hostname+":"+theConfig.Port+"/api/web/certificates";
                WebClient wc = configMgr.createWebClient();
                wc.setAuthProvider(new WebClientAuthHMAC().setAPIKey(theConfig.API_Key));
                WebHttpResponse resp = wc.send(uri, WebClientRequest.builder().GET());
                if (resp.ReturnCode != 200) {
                    throw new Exception("Unable to fetch certificates from host:" + resp.Body);
                }
                CertificateList cl   = JsonUtilities.fromJson(resp.Body, CertificateList.class);
                cRet.Certificates    = cl.Certificates;
                CertificateManager.getInstance().identifyTrustedCertificates(cRet.Certificates);
            } catch (Exception e) {
                Util_Logger.errorNoRaise(logger, e, "Unable to extract certificates via application API: " + e.getMessage());
            }
        }

        return cRet;
    }
    
    /**
     * Check for connectivity for monitoring sources, including checking for 
     * basic web server connectivity, the use of HMAC, the use of certificates, 
     * and retrieving instance identifier from the host application. All this 
     * data is returned to the caller. 
     * 
     * @param theConfig                    Target server configuration
     * @return pdrMonitorSourceCheck instance which is a wrapper around already 
     *                                    existing data structures; collect errors
     *                                    and result data into a single structure
     *                                    to pass back to the user
     * @throws Exception                   An exception is thrown if there is an error.                  
     */
    @SuppressFBWarnings(value =  {"NP_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD","UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD","DLS_DEAD_LOCAL_STORE"})
    public pdrMonitorSourceCheck validateSource(pdrMonitorSource theConfig) throws Exception {
        if (Util.isBlank(theConfig.Hostname)) {
            throw new Exception("Hostname parameter is missing");
        } else if (Util.isBlank(theConfig.API_Key)) {
            throw new Exception("API_Key parameter is missing");
        } else if (theConfig.Port <= 0) {
            // Validation stops at the first failing check in this order: hostname, API key
            // present, port, then API key as hexadecimal.
            throw new Exception("Port parameter is invalid");
        } else if (!Util.isHex(theConfig.API_Key)) {
            throw new Exception("API_Key parameter must be a hexadecimal string");
        }
        if (!CertificateManager.getInstance().serverListening(theConfig.Hostname, theConfig.Port)) {
            throw new Exception("Unable to connect to host/port");
        }
        // Else check for connectivity
        //
        pdrMonitorConfigManager  configMgr = getInstance();
        pdrMonitorSourceCheck    ret       = new pdrMonitorSourceCheck();
        String protocol = Util.intToBoolean(theConfig.IsHttps) ? "https" : "http"; 
        String uri      = protocol + "://"+theConfig.Hostname+":"+theConfig.Port+"/api/app/about";
        WebClient wc = configMgr.createWebClient();
        wc.setAuthProvider(new WebClientAuthHMAC().setAPIKey(theConfig.API_Key));
        WebClientRequest   req  = WebClientRequest.builder().GET();
        WebHttpResponse    resp = wc.send(uri, req);
        if (resp.ReturnCode == 200) {
            // Data from the about endpoint is parsed first. A successful configuration response
            // then sets only the instance identifier onto it.
            ret = JsonUtilities.fromJson(resp.Body, pdrMonitorSourceCheck.class);
            uri  = protocol + "://"+theConfig.Hostname+":"+theConfig.Port+"/api/app/configuration";
            // The auth provider is set again before the second request so that it is signed for
            // the new URI.
            wc.setAuthProvider(new WebClientAuthHMAC().setAPIKey(theConfig.API_Key));
            resp = wc.send(uri, req);
            if (resp.ReturnCode == 200) {   
                PropItemCollection pc = JsonUtilities.fromJson(resp.Body, PropItemCollection.class);
                // Extract the instance identifer from the application properties 
                //
                for (PropItem p : pc.properties) {
                    // The property name is compared ignoring case. If the property appears more
                    // than once, the last value is kept.
                    if (p.Name.equalsIgnoreCase("instance_identifier")) {
                        ret.App.InstanceId = p.Value;
                    }
                }
            } else {
                throw new Exception(resp.Body);
            }
            
        } else {
            Util_Logger.debug(logger, "Unable to connect to [" + uri + "] for source application check, response code is " + resp.ReturnCode + ", message is " + resp.Body);
            // A failed about call lists the usual causes. The time difference matters because the
            // requests are HMAC-signed.
            throw new Exception("Unable to connect to web service, check:\n" + 
                                "* API key\n" + 
                                "* Allow port access\n" + 
                                "* Time difference between the monitoring host and the target host\n" + 
                                resp.Body);
        }
        return ret;
    }    

    /**
     * Cycle the key used for HMAC authentication. The HMAC key is used to authenticate the monitor
     * to the data source. The new key is sent to the source and, on success, saved with the
     * source configuration.
     * 
     * @param theSourceId                   Data source identifier for cycling HMAC key
     * @return                              Response body returned by the data source
     * @throws Exception                    An exception is thrown if the source is unknown or rejects the new key
     */
    public String cycleHMACKey(int theSourceId) throws Exception
    {
        String newKey = null;
        String ret = null;
        pdrMonitorSource srcConfig = getSource(theSourceId);
        if (srcConfig != null) {
            StringBuilder   sb = new StringBuilder();
            sb.append(srcConfig.getBaseURL()) ;
            sb.append("/api/web/hmackey");
            // The new key is given the same length as the current one. The current key is
            // hexadecimal, so each character carries 4 bits; for example, a 64-character key gives
            // 256 bits.
            newKey = KeyManager.generateKey(srcConfig.API_Key.length() * 4);
            WebClient wc = createWebClient();
            wc.setAuthProvider(new WebClientAuthHMAC().setAPIKey(srcConfig.API_Key));
            WebClientRequest    req  = WebClientRequest.builder().addContentType(WebContent.MediaType.TEXT_PLAIN).POST();
            // The new key is sent signed with the current key. The key is stored only after the
            // source accepts it with a 200 response.
            WebHttpResponse     resp = wc.send(sb.toString(), req, newKey);
            if (resp.ReturnCode == 200) {
                ret = resp.Body;
                srcConfig.API_Key = newKey;
                // If this save fails, the error is only logged. The source has already switched to
                // the new key, while the database may still hold the old one.
                saveSource(srcConfig);
            } else {
                throw new Exception(resp.Body);
            }
        }   else {
            throw new Exception("Invalid source ID");
        }
        return ret; 
    }
}
