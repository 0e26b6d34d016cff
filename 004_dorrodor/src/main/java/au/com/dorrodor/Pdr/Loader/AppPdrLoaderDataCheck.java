/*
 * Runs a one-off data consistency check. It initialises the loader application with the database
 * and file system managers, then configures the report configuration and data I/O managers from
 * the loaded properties. It fills the configuration cache over a single borrowed connection, runs
 * the pdrDataCheckThread check in the calling thread, and then shuts down.
 */
package au.com.dorrodor.Pdr.Loader;

import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Pdr.Loader.Config.pdrConfigManager;
import au.com.dorrodor.Pdr.Loader.IO.pdrLoaderDataIOManager;
import au.com.dorrodor.Pdr.Loader.Recovery.pdrDataCheckThread;

import java.sql.Connection;
import java.util.List;

/**
 * This check data for consistency
 */

public class AppPdrLoaderDataCheck {

    /**
     * Main entry point
     *
     * @param arg
     *            The command line arguments
     */
    public static void main(String[] arg) throws Exception {

        // Initialise the logger
        ApplicationManager appManager = ApplicationManager.getInstance();
        appManager.init(pdrLoader.PROPERTIES_FILE, "AppPdrLoaderDataCheck", "7.7.2", "loader", AppPdrLoaderDataCheck.class, appManager.buildStartOptions().startDatabase().startFileSystemManager());

        List sources = null;
        // Exactly one argument is read as a comma-separated source list; no arguments, or more
        // than one, leave sources null.
        if ((arg != null) && (arg.length == 1)) {
            sources = Util.getList(arg[0], ',');
        }

        pdrConfigManager configManager = pdrConfigManager.getInstance();
        configManager.configure(ConfigurationManager.getInstance().getProperties());
        pdrLoaderDataIOManager.getInstance().configure(ConfigurationManager.getInstance().getProperties());
        Connection connection = null;
        try {

            connection = DbManager.getDbConnection();
            // The cache is loaded before the check runs, and the connection is freed in finally,
            // so the check itself never holds this connection.
            configManager.reloadCache(connection, false);

        } finally {
            DbManager.freeDbConnection(connection);
        }

        pdrDataCheckThread checker = new pdrDataCheckThread();

        checker.performDataCheck(sources);

        appManager.shutdown();
    }

}
