/*
 * Upgrades the database schema from the command line. The application starts with the database and
 * the client certificate store, and the arguments go unchanged to the inherited processUpgrade.
 * After shutdown the process exits with 0 if processUpgrade returned true, otherwise 1.
 */
package au.com.dorrodor.Pdr.Monitor;

import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Database.AppDatabaseUpgrade;
import au.com.dorrodor.Pdr.Monitor.Config.ConfigWrapper;

/**
 * This class is used to upgrade the database schema
 * using the command line parameters
 */
public class AppPdrMonitorDatabaseUpgrade extends AppDatabaseUpgrade
{
    public static void main(String[] args) throws Exception
    {
        ApplicationManager manager = ApplicationManager.getInstance();
        manager.init(
                AppPdrMonitorDatabaseUpgrade.class.getSimpleName(), 
                "1.4.2", 
                AppPdrMonitorDatabaseUpgrade.class,
                pdrMonitor.CONFIGURATION_FILE, 
                ConfigWrapper.class, 
                null, 
                manager.buildStartOptions()
                    .startDatabase()
                    .createClientCertificateStore()
                );
        
        boolean isSuccessful = processUpgrade(args);
        manager.shutdown();
        
        System.exit(isSuccessful?0:1);
    }
}
