/*
 * Creates or updates a monitor system group by its id and makes sure the configured admin role
 * holds configure and view grants on it. main parses the command line and initialises the
 * application with the database and the client certificate store. It then gives
 * pdrMonitorConfigManager the loaded configuration and loads from the database before calling
 * process. process finds or creates the pdrMonitorSystem, applies the optional active flag, adds
 * or updates the admin grant and saves the system. Exit code 0 means the save completed; 1 means
 * parsing or processing failed.
 */
package au.com.dorrodor.Pdr.Monitor;

import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Monitor.Config.ConfigWrapper;
import au.com.dorrodor.Pdr.Monitor.Config.pdrMonitorConfigManager;
import au.com.dorrodor.Pdr.Monitor.Config.pdrMonitorSystem;
import au.com.dorrodor.Pdr.Monitor.Config.pdrMonitorSystemGrants;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressFBWarnings(value="NP_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD", justification="c.Authentication.* fields are populated by app initialisation")
public class AppPdrMonitorRegisterSystem
{
    /* #############################################################
     * Begin
     *    Private Members
     * ############################################################# */

    private static Logger logger = LoggerFactory.getLogger(AppPdrMonitorRegisterSystem.class);
    
    /* #############################################################
     * End
     *    Private Members
     * ############################################################# */

    /* #############################################################
     * Begin
     *    Private Methods
     * ############################################################# */
    
    protected static void process(String theSystem, Boolean isActive) throws Exception
    {
        
        // Obtain the config manager instance
        pdrMonitorConfigManager manager = pdrMonitorConfigManager.getInstance();
        // The admin role name is read from this configuration, which main supplies through
        // setConfig before process is called.
        ConfigWrapper config = manager.getConfig();
        
        // Attempt to find an existing system
        boolean isNew = false;
        pdrMonitorSystem system = null;
        // System ids are compared without regard to letter case. The loop does not stop at a
        // match, so if ids repeat, the last one in the list is updated.
        for (pdrMonitorSystem check : manager.getSystems())
        {
            if (check.System_Id.equalsIgnoreCase(theSystem))
                system = check;
        }
            
        // If no existing system can be found then create a new system
        if (system == null)
        {
            // Populate the mandatory fields for a new system
            system = new pdrMonitorSystem();
            // A new system keeps the id exactly as typed, and later runs that differ only in
            // letter case still find it through the case-insensitive match.
            system.System_Id = theSystem;

            isNew = true;
            Util_Logger.info(logger, "Registering new monitor system " + system.System_Id);
        }
        
        // A null flag leaves an existing system's active state unchanged.
        if (isActive != null)
            system.Is_Active = Util.booleanToInt(isActive);
        
        // Now make sure the configured admin role grants exist and are granted can_configure and can_view 
        boolean isAdminGranted = false;
        // Grants is null-checked before the loop. Every grant whose role matches the admin role,
        // ignoring letter case, is forced to Can_Configure and Can_View true, so rerunning the
        // tool restores admin rights that had been turned off.
        if (system.Grants != null)
        {
            for (pdrMonitorSystemGrants grants : system.Grants)
            {
                if (grants.Role_Id.equalsIgnoreCase(config.Authentication.AdminRole))
                {
                    // Set the admin group default grants
                    isAdminGranted = true;
                    grants.Can_Configure = Util.booleanToInt(true);
                    grants.Can_View      = Util.booleanToInt(true);
                }
            }
        }

        // If the admin role doesn't exist then add a new entry for it
        if (!isAdminGranted)
        {
            // A grant is added only when none matched, so repeated runs do not create duplicate
            // admin grants. The grant list is created first if the system has none.
            pdrMonitorSystemGrants grants = new pdrMonitorSystemGrants();
            
            grants.System_Id = theSystem;
            grants.Role_Id = config.Authentication.AdminRole;
            grants.Can_Configure = Util.booleanToInt(true);
            grants.Can_View      = Util.booleanToInt(true);

            if (system.Grants == null)
                system.Grants = new ArrayList<pdrMonitorSystemGrants>();
            
            system.Grants.add(grants);
        }

        // Finally save the updated pdrMonitorSystem to the database
        manager.saveSystem(system);
        
        if (isNew)
            Util_Logger.info(logger, "Registered new monitor system " + system.System_Id);
        else
            Util_Logger.info(logger, "Updated existing monitor system " + system.System_Id);
    }
    
    /* #############################################################
     * End
     *    Private Methods
     * ############################################################# */

    /* #############################################################
     * Begin
     *    Public Methods
     * ############################################################# */
    
    public static void main(String[] args) throws Exception
    {
        // Parse the command line arguments
        Options options = new Options();
        // Only system is required; active is optional and takes a value.
        options.addRequiredOption("s", "system", true, "The system group to create");
        options.addOption("a", "active", true, "Whether the system group is set active (true) or inactive (false)");

        CommandLineParser parser = new DefaultParser();
        CommandLine line = null;
        try
        {
            line = parser.parse( options, args );
        }
        catch( Exception e ) 
        {
            System.out.println(e.getMessage());
            new HelpFormatter().printHelp(AppPdrMonitorRegisterSystem.class.getSimpleName(), options);
            // A parse failure exits with code 1 before initialisation, so line is non-null below.
            System.exit(1);
        }
        
        // Initiate the application
        ApplicationManager manager = ApplicationManager.getInstance();
        ConfigWrapper config = (ConfigWrapper)manager.init(AppPdrMonitorRegisterSystem.class.getSimpleName(), 
                "1.4.2", AppPdrMonitorRegisterSystem.class,
                pdrMonitor.CONFIGURATION_FILE, ConfigWrapper.class, null, 
                manager.buildStartOptions()
                    .startDatabase()
                    .createClientCertificateStore());
        
        try
        {
            String system = line.getOptionValue("system");
            String isActiveString = line.getOptionValue("active", null);
            
            Boolean isActive = null;
            // A blank or absent active value gives null, meaning leave unchanged; true, yes or y
            // in any letter case give true, and anything else gives false.
            if (!Util.isBlank(isActiveString))
                isActive = (isActiveString.equalsIgnoreCase("true") || 
                                isActiveString.equalsIgnoreCase("yes") ||
                                isActiveString.equalsIgnoreCase("y"));
            
            // setConfig and loadFromDatabase run before process, which takes the admin role from
            // getConfig and searches getSystems for an existing entry.
            pdrMonitorConfigManager sourceManager = pdrMonitorConfigManager.getInstance();
            sourceManager.setConfig(config, false);
            sourceManager.loadFromDatabase();
            
            process(system, isActive);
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
