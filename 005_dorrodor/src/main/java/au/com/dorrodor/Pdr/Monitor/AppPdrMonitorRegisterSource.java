/*
 * Registers a monitored application, identified by host and port, or updates the one already
 * registered at that address. main parses the command line with Commons CLI and initialises the
 * application with the database and the client certificate store. It then loads the configured
 * sources through pdrMonitorConfigManager and calls process. process finds or creates the
 * pdrMonitorSource, applies the supplied settings and asks the config manager to validate it. It
 * copies the application's instance id, name and version from the result and saves the source.
 * Exit code 0 means the source was saved; 1 means parsing, validation or saving failed.
 */
package au.com.dorrodor.Pdr.Monitor;

import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Monitor.Config.ConfigWrapper;
import au.com.dorrodor.Pdr.Monitor.Config.pdrMonitorConfigManager;
import au.com.dorrodor.Pdr.Monitor.Config.pdrMonitorSource;
import au.com.dorrodor.Pdr.Monitor.Config.pdrMonitorSourceCheck;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppPdrMonitorRegisterSource
{
    /* #############################################################
     * Begin
     *    Private Members
     * ############################################################# */

    private static Logger logger = LoggerFactory.getLogger(AppPdrMonitorRegisterSource.class);
    
    /* #############################################################
     * End
     *    Private Members
     * ############################################################# */

    /* #############################################################
     * Begin
     *    Private Methods
     * ############################################################# */
    
    @SuppressFBWarnings(value="NP_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD", justification="sc.App.* fields are populated by validateSource method")
    protected static void process(String theHost, int thePort,
            String theAPIKey, String theSystem, 
            Boolean isActive, Boolean isEncrypted, Boolean isAutoActive) throws Exception
    {
        // Obtain the config manager instance
        pdrMonitorConfigManager manager = pdrMonitorConfigManager.getInstance();
        
        // Attempt to find an existing source 
        boolean isNew = false;
        pdrMonitorSource source = null;
        // The host is matched without regard to letter case and the port exactly. The loop does
        // not stop at a match, so if several sources share the address, the last one in the list
        // is used.
        for (pdrMonitorSource check : manager.getSources())
        {
            if ((check.Hostname.equalsIgnoreCase(theHost)) && (check.Port == thePort))
                source = check;
        }
        
        // If no existing source can be found then construct the mandatory fields for
        // a new source
        if (source == null)
        {
            // Populate the mandatory fields for a new source
            source = new pdrMonitorSource();
            source.Hostname = theHost;
            source.Port = thePort;
            
            // A new source cannot be created without both an API key and a system id. Either being
            // blank throws before anything is saved, and main turns the exception into exit code
            // 1.
            if (Util.isBlank(theAPIKey))
                throw new Exception("API key parameter is required for registering a new application");
            source.API_Key = theAPIKey;
            
            if (Util.isBlank(theSystem))
                throw new Exception("System parameter is required for registering a new application");
            source.System_Id = theSystem;

            isNew = true;
            Util_Logger.info(logger, "Registering new application on host " + source.Hostname + " on port " + source.Port);
        }
        
        // Update the other params
        if (!Util.isBlank(theAPIKey))
            source.API_Key = theAPIKey;
        
        // For an existing source the API key above is replaced only when a non-blank key is given.
        // Likewise each flag is applied only when supplied: null leaves the current value
        // untouched. A supplied Boolean is stored as an int through Util.booleanToInt.
        if (isActive != null)
            source.IsActive = Util.booleanToInt(isActive);

        if (isEncrypted != null)
            source.IsHttps = Util.booleanToInt(isEncrypted);

        if (isAutoActive != null)
            source.IsAutoActive = Util.booleanToInt(isAutoActive);
        
        // Validate the parameters against the source
        pdrMonitorSourceCheck check = manager.validateSource(source);
        // validateSource is called before saveSource, so if it throws, the source is not saved.
        // Its App details overwrite the instance id, name and version on every run, so
        // re-registering refreshes them.
        source.Instance_Id = check.App.InstanceId;
        source.App_Name = check.App.Name;
        source.App_Version = check.App.Version;

        // Finally save the updated pdrMonitorSource to the database
        manager.saveSource(source);
        
        // pdr_monitor_id is read after saveSource, so the log shows whatever value the save left
        // in that field.
        if (isNew)
            Util_Logger.info(logger, "Registered new application " + source.App_Name + " with PDR_MONITOR_ID " + source.pdr_monitor_id +
                    " at host " + source.Hostname + " on port " + source.Port);
        else
            Util_Logger.info(logger, "Updated existing application " + source.App_Name + " registered with PDR_MONITOR_ID " + source.pdr_monitor_id +
                    " at host " + source.Hostname + " on port " + source.Port);
    }
    
    /* #############################################################
     * End
     *    Private Methods
     * ############################################################# */

    /* #############################################################
     * Begin
     *    Public Methods
     * ############################################################# */
    
    @SuppressFBWarnings(value="NP_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD", justification="Fields populated by JSON serialisations")
    public static void main(String[] args) throws Exception
    {
        // Parse the command line arguments
        Options options = new Options();
        // Host and port are required, so parse fails and help is printed if either is absent. The
        // other options are optional and each takes a value.
        options.addRequiredOption("h", "host", true, "The host where the application is deployed");
        options.addRequiredOption("p", "port", true, "The port number on which the application API services are exposed");
        options.addOption("k", "key", true, "The API access key");
        options.addOption("s", "system", true, "The system the application is associated with");
        options.addOption("a", "active", true, "Whether the application is set active (true) or inactive (false)");
        options.addOption("e", "encrypted", true, "Whether the application uses encrypted communication");
        // The two-letter short name aa sits alongside the single-letter a used for active.
        options.addOption("aa", "autoactive", true, "Whether the application active status is managed automatically (true) or manually (false)");

        CommandLineParser parser = new DefaultParser();
        CommandLine line = null;
        try
        {
            line = parser.parse( options, args );
        }
        catch( Exception e ) 
        {
            System.out.println(e.getMessage());
            new HelpFormatter().printHelp(AppPdrMonitorRegisterSource.class.getSimpleName(), options);
            // Parse errors exit with code 1 before the application is initialised, so line is
            // never null past this point.
            System.exit(1);
        }
        
        // Initiate the application
        ApplicationManager manager = ApplicationManager.getInstance();
        ConfigWrapper config = (ConfigWrapper)manager.init(AppPdrMonitorRegisterSource.class.getSimpleName(), 
                "1.4.2", AppPdrMonitorRegisterSource.class,
                pdrMonitor.CONFIGURATION_FILE, ConfigWrapper.class, null, 
                manager.buildStartOptions()
                    .startDatabase()
                    .createClientCertificateStore());
        
        try
        {
            String host = line.getOptionValue("host");
            // A non-numeric port throws NumberFormatException here; the catch below logs it and
            // exits with 1.
            int port = Integer.parseInt(line.getOptionValue("port"));
            String key = line.getOptionValue("key", null);
            String system = line.getOptionValue("system", null);
            String isActiveString = line.getOptionValue("active", null);
            String isAutoActiveString = line.getOptionValue("autoactive", null);
            
            Boolean isActive = null;
            // Every flag follows one rule. A blank or absent value gives null, meaning leave
            // unchanged; true, yes or y in any letter case give true; any other text, for example
            // no or 1, gives false.
            if (!Util.isBlank(isActiveString))
                isActive = (isActiveString.equalsIgnoreCase("true") || 
                                isActiveString.equalsIgnoreCase("yes") ||
                                isActiveString.equalsIgnoreCase("y"));
            
            String isEncryptedString = line.getOptionValue("encrypted", null);

            Boolean isEncrypted = null;
            if (!Util.isBlank(isEncryptedString))
                isEncrypted = (isEncryptedString.equalsIgnoreCase("true") || 
                                    isEncryptedString.equalsIgnoreCase("yes") ||
                                    isEncryptedString.equalsIgnoreCase("y"));
            
            Boolean isAutoActive = null;
            if (!Util.isBlank(isAutoActiveString))
                isAutoActive = (isAutoActiveString.equalsIgnoreCase("true") || 
                        isAutoActiveString.equalsIgnoreCase("yes") ||
                        isAutoActiveString.equalsIgnoreCase("y"));
            
            // The config must be set and loadFromDatabase run before process, because process
            // searches getSources for an existing entry to decide between updating and creating.
            pdrMonitorConfigManager sourceManager = pdrMonitorConfigManager.getInstance();
            sourceManager.setConfig(config, false);
            sourceManager.loadFromDatabase();
            
            process(host, port, key, system, isActive, isEncrypted, isAutoActive);
        }
        catch (Exception e)
        {
            Util_Logger.errorNoRaise(logger, e, "Error registering application to monitor: " + e.getMessage());
            System.exit(1);
        }
        
        System.exit(0);
    }

    /* #############################################################
     * End
     *    Public Methods
     * ############################################################# */
}
