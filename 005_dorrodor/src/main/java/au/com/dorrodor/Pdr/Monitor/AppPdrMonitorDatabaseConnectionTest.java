/*
 * Checks that a database connection can be opened with the settings from a configuration file, and
 * reports the result through the log and the exit code. main starts only the database and the
 * client certificate store. It takes one connection from DbManager and hands it straight back,
 * then shuts the application down and exits with 0 on success or 1 on failure.
 */
package au.com.dorrodor.Pdr.Monitor;

import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Database.AppDatabaseUpgrade;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Monitor.Config.ConfigWrapper;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to test the connection to a database using the settings
 * applied in the configuration file
 */
public class AppPdrMonitorDatabaseConnectionTest extends AppDatabaseUpgrade
{
    private static Logger logger = LoggerFactory.getLogger(AppPdrMonitorDatabaseConnectionTest.class);
 
    public static void main(String[] args) throws Exception
    {
        String configFile = pdrMonitor.CONFIGURATION_FILE;
        // Exactly one argument replaces the default configuration file path; zero, two or more
        // arguments leave the default in place.
        if ((args != null) && (args.length == 1))
            configFile = args[0];
        
        ApplicationManager manager = ApplicationManager.getInstance();
        manager.init(
                AppPdrMonitorDatabaseConnectionTest.class.getSimpleName(), 
                "1.4.2", 
                AppPdrMonitorDatabaseConnectionTest.class,
                configFile, 
                ConfigWrapper.class, 
                null, 
                manager.buildStartOptions()
                    .startDatabase()
                    .createClientCertificateStore()
                );
        
        boolean connected = false;
        Connection databaseConnection = null;
        
        // Test the connection to the database
        try
        {
            databaseConnection = DbManager.getDbConnection();
            connected = true;
            Util_Logger.info(logger, "Successfully connected to database using credentials in " + configFile);
        }
        catch (Exception e)
        {
            // The failure is only logged, so control still reaches the finally block and the
            // shutdown; in that case freeDbConnection is handed null.
            Util_Logger.errorNoRaise(logger, e, "Error connecting to database: " + e.getMessage());
        }
        finally
        {
            // Free database connection
            DbManager.freeDbConnection(databaseConnection);
        }

        // Shutdown the application
        manager.shutdown();
        
        // Exit code 0 means a connection was obtained and 1 means it was not.
        System.exit((connected)?0:1);
    }
}
