package au.com.dorrodor.Common.Database;

import au.com.dorrodor.Common.Application.ConfigurationValueResolver;
import au.com.dorrodor.Common.Application.XProperties;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to upgrade a database. It runs the specified script and optionally another database
 * check query as a pre-condition to running the script.
 *
 */
@SuppressFBWarnings(value = "DE_MIGHT_IGNORE", justification = "Ignore exception when rolling back database under error conditions, it gets rolled back anyway when application terminates and DB connection is closed")
public abstract class AppDatabaseUpgrade {

    private static Logger logger = LoggerFactory.getLogger(AppDatabaseUpgrade.class);

    /* Process the upgrade using the command line arguments */
    public static boolean processUpgrade(String[] args) throws Exception {

        // With no script this returns the check result; with a script it is true only after the
        // script runs successfully.
        boolean result = false;

        Options options = new Options();
        // Set up the options
        options.addOption("s", "script", true, "The SQL script to run");
        options.addOption("d", "ddl", false, "Flag to indicate whether this script is DDL");
        options.addOption("m", "dml", false, "Flag to indicate whether this script is DML");
        options.addOption("n", "not-exists", true,
                "The database structure check, either TABLE or TABLE.COLUMN. If not detected the script is run");
        options.addOption("t", "terminator", true, "The terminator for a statement in the script");
        options.addOption("i", "ignore-pk-violations", false, "Flag set to ignore primary key violations");
        options.addOption("v", "variables", true, "The file containing variables to merge into the query");
        options.addOption("a", "autocommit", true, "Flag set to autocommit mode");

        // Make ddl and dml mutually exclusive
        OptionGroup grp = new OptionGroup();
        // Exactly one of ddl or dml must be given; the parser rejects neither or both.
        grp.setRequired(true);
        grp.addOption(options.getOption("ddl"));
        grp.addOption(options.getOption("dml"));
        // Must be at least one option
        options.addOptionGroup(grp);

        CommandLineParser parser = new DefaultParser();
        CommandLine line = null;
        try {
            line = parser.parse(options, args);
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("AppDatabaseUpgrade", options);
            System.exit(1);
        }

        // Get the database handler for the database under manipulation
        DbHandler dbHandler = DbManager.getDbHandler();

        // Parse out the options
        String script = line.getOptionValue("script", null);
        String exists = line.getOptionValue("not-exists", null);
        boolean ddl = line.hasOption("ddl");
        boolean dml = line.hasOption("dml");
        // The statement terminator defaults to the handler's script delimiter.
        String terminator = line.getOptionValue("terminator", dbHandler.getScriptDelimiter());
        String varFile = line.getOptionValue("variables", null);
        boolean ignorePkViolations = line.hasOption("ignore-pk-violations");

        Boolean autocommit = null;
        if (line.hasOption("autocommit")) {
            String str = line.getOptionValue("autocommit", "false");
            autocommit = str.equalsIgnoreCase("true");
        }

        // Load up the variables, if any
        final Properties variables = new XProperties();
        try {
            if (!Util.isBlank(varFile)) {
                try (FileInputStream in = new FileInputStream(new File(varFile));) {
                    variables.load(in);
                }
            }
        } catch (Exception e) {
            Util_Logger.errorNoRaise(logger, e, "Error preparing variables : " + e.getMessage());
            System.exit(1);
        }

        // Process the variables in the check query, if supplied
        ConfigurationValueResolver resolver = null;
        // The resolver is applied only to a select check query; runScript is given null, so the
        // script itself is never substituted here.
        if (!variables.isEmpty()) {
            resolver = new ConfigurationValueResolver() {
                @Override
                public String resolveExternalVariable(String theExpression, int theRecursionLevel) {
                    return variables.getProperty(theExpression);
                }
            };
        }

        Connection conn = null;
        try {
            conn = DbManager.getDbConnection();

            // Perform initial checks on command-line options
            boolean check = true;

            // DDL requires a check, so it cannot be rerun blindly.
            if (Util.isBlank(exists) && ddl) {
                throw new Exception("Missing check parameter for DDL operation");
            }

            // Enable autocommit for DDL
            if (ddl) {
                // DDL runs with autocommit on; DML is committed explicitly after the script.
                conn.setAutoCommit(true);
            }

            // If we don't specify a check, i.e. exists/not exists is just skipped
            boolean skipCheck = Util.isBlank(exists);

            // Check the precondition to running the script. If the precondition result is false, then don't run the
            // script.
            if (!Util.isBlank(exists)) {
                // Run the check query and if there are no rows in the result, then skip the script
                if (exists.trim().toLowerCase().startsWith("select ")) {
                    // Process the variables if necessary
                    String query = exists;
                    if (resolver != null) {
                        query = resolver.resolveValue(exists, false);
                    }
                    try (Statement stmt = conn.createStatement();
                            ResultSet rs = stmt.executeQuery(query);) {
                        // Unlike AppDatabaseScriptRunner, here a select returning no rows skips
                        // the script.
                        if (!rs.next()) {
                            check = false;
                        }
                    }
                } else {
                    // Parse out the names
                    String[] nodes = Util.getColumns(exists, '.');
                    if (nodes.length == 1) {
                        // Check for table structure
                        check = dbHandler.checkTableExists(conn, null, nodes[0]) == skipCheck;
                    } else {
                        // Check for column structure
                        check = dbHandler.checkColumnExists(conn, null, nodes[0], nodes[1]) == skipCheck;
                    }
                }
            }

            // Depending on the command-line options, don't run the script, just return the result of the check
            if (Util.isBlank(script)) {
                result = check;
                Util_Logger.info(logger, "Completed check for '" + exists + "', result : "
                        + result);
            } else if (check) {
                Util_Logger.info(logger, "Commencing database upgrade using script " + script);
                DbManager.runScript(conn, script, terminator, autocommit, ignorePkViolations, null, false);
                if (dml) {
                    conn.commit();
                }
                result = true;
                Util_Logger.info(logger, "Successfully upgraded database using script " + script);
            } else {
                Util_Logger.info(logger,
                        "Detected check '" + exists + "' did not pass, skipping database upgrade script");
            }
        } catch (Exception e) {
            // A failed rollback is ignored so that the original error is still the one logged.
            try {
                if (conn != null) {
                    // Rollback any work so connections within the pool don't lock
                    conn.rollback();
                }
            } catch (Exception e2) {
                // Ignore
            }
            Util_Logger.error(logger, e, "Error upgrading database using script " + script + " : " + e.getMessage());
        } finally {
            DbManager.freeDbConnection(conn);
        }

        return result;

    }

}
