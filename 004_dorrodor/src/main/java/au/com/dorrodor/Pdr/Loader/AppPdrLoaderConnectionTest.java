/*
 * A command-line check of a loader configuration. It parses -c and -s, initialises the application
 * with the database and file system managers, and tries to obtain and release one database
 * connection. Only if that works does it ask FilesystemManager to test the loader's data source
 * connections. Exit code 0 means both checks passed; 1 means either check failed or the arguments
 * could not be parsed.
 */
package au.com.dorrodor.Pdr.Loader;

import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Database.AppDatabaseUpgrade;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.FileSystem.FilesystemManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.sql.Connection;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This App can be run to test the database connection and data source connections for a given configuration file. Returns 0 if the connections are working fine. A non 0 return code
 * indicates a failure.
 */

public class AppPdrLoaderConnectionTest extends AppDatabaseUpgrade {
    private static Logger logger = LoggerFactory.getLogger(AppPdrLoaderConnectionTest.class);

    /**
     * Main entry point
     */
    public static void main(String[] args) throws Exception {

        // Process the command line
        Options options = new Options();

        options.addOption("c", "configuration", true, "The properties configuration file");

        options.addOption("s", "sources", true, "The data sources to test, default is all");

        CommandLineParser parser = new DefaultParser();
        CommandLine line = null;

        try {
            line = parser.parse(options, args);
        } catch (Exception e) {
            System.out.println(e.getMessage());
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("AppPdrLoaderConnectionTest", options);
            // A parse error prints the message and usage, then exits with 1, the same code as a
            // failed connection.
            System.exit(1);
        }

        // Without -c, the loader's default properties file is the one tested.
        String configuration = line.getOptionValue("configuration", pdrLoader.PROPERTIES_FILE);

        List sources = null;

        String dataSources = line.getOptionValue("sources");

        // A value such as A,B is split on commas into a list; a blank or absent -s leaves sources
        // null, and null is passed on as it is.
        if (!Util.isBlank(dataSources)) {
            sources = Util.getList(dataSources, ',');
        }

        // Initialise the logger
        ApplicationManager appManager = ApplicationManager.getInstance();
        appManager.init(configuration, "AppPdrLoaderConnectionTest", "7.7.2", "loader", AppPdrLoaderConnectionTest.class, appManager.buildStartOptions().startDatabase().startFileSystemManager());

        boolean configOk = false;
        Connection connection = null;

        try {
            connection = DbManager.getDbConnection();
            configOk = true;
            Util_Logger.info(logger, "Successfully connected to database using credentials in " + configuration);
        } catch (Exception e) {
            Util_Logger.errorNoRaise(logger, e, "Error connecting to database: " + e.getMessage());
        } finally {
            // Runs in finally so the connection is handed back whether or not the attempt or its
            // logging threw; it receives null when getDbConnection itself failed.
            DbManager.freeDbConnection(connection);
        }


        FilesystemManager filesystemManager = FilesystemManager.getInstance();

        if (configOk) {
            // Data sources are tested only after the database connected, so a database failure
            // skips them and still ends with exit code 1.
            configOk = filesystemManager.checkDataSourceConnections(configuration, "loader", sources);

        }
        // Shutdown must run before System.exit, because exit ends the process and nothing after it
        // would run.
        appManager.shutdown();

        System.exit(configOk ? 0 : 1);
    }

}
