package au.com.dorrodor.Pdr.Monitor;

import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Threading.threadMonitor;
import au.com.dorrodor.Pdr.Monitor.Config.ConfigWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used as the entry point of the pdrMonitor application, 
 * handling the start and stop commands.
 * When started the application initialises and starts the necessary sub-systems 
 * then hands processing to the managed monitor thread.
 */
public class AppPdrMonitor
{
    private static Logger logger = LoggerFactory.getLogger(AppPdrMonitor.class);

    /**
     * This method is the entry point to the application when started from a 
     * command prompt
     */
    public static void main(String[] arg) throws Exception
    {
        // Initiate the application
        ApplicationManager manager = ApplicationManager.getInstance();
        ConfigWrapper config = (ConfigWrapper)manager.init(
                "pdrMonitor", "1.4.2", 
                AppPdrMonitor.class, pdrMonitor.CONFIGURATION_FILE, 
                ConfigWrapper.class, null, 
                manager.buildStartOptions()
                    .startDatabase()
                    .startWebServer()
                    .startDistributedMessaging()
                    .startAuthenticationManager()
                    .createClientCertificateStore()
                    .startFileSystemManager()
                );
        
        // The class is recorded on the config once init has returned, so it must follow init and
        // precede creating the monitor that receives this config.
        config.AppClass = AppPdrMonitor.class;
        pdrMonitor monitor = null;
        
        // Create the pdrMonitor instance
        try
        {
            monitor = new pdrMonitor(config);
        }
        catch (Exception e)
        {
            Util_Logger.errorNoRaise(logger, "Error starting pdrMonitor: " + e.getMessage());
            Util_Logger.info(logger, "Startup of pdrMonitor aborted");
            // Exiting here keeps a null monitor from reaching the thread monitor and shutdown
            // registration below.
            System.exit(-1);
        }
        
        // Add the monitor thread to the thread monitor
        threadMonitor threads = threadMonitor.getInstance();
        // Registering with the shutdown after this means stop() can halt the managed thread before
        // the shutdown procedure completes.
        threads.addThreadManaged(monitor, "monitor", false);
        
        // Register the monitor with the shutdown so it is stopped correctly before
        // the shutdown procedure completes
        manager.registerWithShutdown(monitor);
        
        // Start checking the managed threads
        threads.checkThreads();
    }
    
    /**
     * This method is used to stop the application
     */
    public static void stop(String[] arg) throws Exception
    {
        ApplicationManager manager = ApplicationManager.getInstance();
        // This acts on the singleton of the running process, so stop must run in the same JVM that
        // main started.
        manager.shutdown();
    }
}
