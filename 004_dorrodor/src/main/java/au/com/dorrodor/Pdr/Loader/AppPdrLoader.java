/*
 * Starts the loader service. It initialises the application from the loader properties file, reads
 * the polling and failure intervals, builds the pdrLoader dispatcher, and registers it with the
 * thread monitor and with application shutdown. stop ends the run through the same
 * ApplicationManager singleton.
 */
package au.com.dorrodor.Pdr.Loader;

import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Threading.threadMonitor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data Loader main app
 */
public class AppPdrLoader {
    private static Logger logger = LoggerFactory.getLogger(AppPdrLoader.class);

    /**
     * Main entry point
     * 
     * @param arg
     *            The command line arguments
     */
    public static void main(String[] arg) throws Exception {
        // Initialise the logger
        ApplicationManager appManager = ApplicationManager.getInstance();
        appManager.init(pdrLoader.PROPERTIES_FILE, "pdrLoader", "7.7.2", "loader", AppPdrLoader.class);

        // The polling interval is given in seconds and may be fractional, so it is parsed as a
        // double before being converted to milliseconds: 0.5 gives 500, and the default of 5 gives
        // 5000.
        int pollingInterval = (int) (Double.parseDouble(ConfigurationManager.getInstance().getProperty("file_load_polling_interval", "5")) * 1000);

        // The failure interval must be a whole number of seconds; the default of 60 gives 60000
        // milliseconds.
        int failedInterval = Integer.parseInt(ConfigurationManager.getInstance().getProperty("file_load_fail_interval", "60")) * 1000;
        pdrLoader dispatcher = null;

        try {
            dispatcher = new pdrLoader(pollingInterval, failedInterval);
        } catch (Exception exception) {
            Util_Logger.errorNoRaise(logger, "Error starting pdrLoader: " + exception.getMessage());
            Util_Logger.info(logger, "Startup of pdrLoader aborted");
            // Exiting here means a dispatcher that failed to build is never handed to the monitor
            // or to shutdown.
            System.exit(-1);
        }

        threadMonitor monitor = threadMonitor.getInstance();
        monitor.addThreadManaged(dispatcher, "dispatcher", false);

        appManager.registerWithShutdown(dispatcher);

        monitor.checkThreads();

    }

    /**
     * Shutdown entry point
     * 
     * @param arg
     *            The command line arguments
     */
    public static void stop(String[] arg) throws Exception {
        ApplicationManager.getInstance().shutdown();
    }

}
