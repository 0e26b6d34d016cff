/*
 * Runs one SQL script against a database over JDBC from the command line. Options are parsed
 * first, and an optional variables file feeds a resolver that rewrites the connection URL, user
 * and encrypted password. The password is then decrypted with the application Crypt instance and a
 * connection is opened. An optional select check query can skip the script when it returns any
 * row; otherwise DbManager.runScript runs it. A failure while parsing, loading variables,
 * decrypting or running makes the process exit with status 1.
 */
package au.com.dorrodor.Common.Database;

import au.com.dorrodor.Common.Application.ConfigurationValueResolver;
import au.com.dorrodor.Common.Application.XProperties;
import au.com.dorrodor.Common.Cryptography.Crypt;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppDatabaseScriptRunner {

    private static Logger logger = LoggerFactory.getLogger(AppDatabaseScriptRunner.class);

    /* Main starting point of application */
    public static void main(String[] args) {

        // The five options added with addRequiredOption make the parse fail when any is absent,
        // which lands in the usage branch below.
        Options options = new Options();
        // Set up the options
        options.addRequiredOption("u", "user", true, "The database user");
        options.addRequiredOption("p", "password", true, "The encrypted database password");
        options.addRequiredOption("c", "connection", true, "The JDBC connection URL");
        options.addRequiredOption("s", "script", true, "The SQL script to run");
        options.addRequiredOption("t", "terminator", true, "The terminator for a statement in the script");
        options.addOption("v", "variables", true, "The file containing variables to merge into the query");
        options.addOption("i", "ignore-pk-violations", false, "Flag set to ignore primary key violations");
        options.addOption("d", "debug", false, "Flag set to debug mode");
        options.addOption("n", "not-exists", true,
                "The database SQL check query. If the query returns no rows, the script is run");
        options.addOption("a", "autocommit", true, "Flag set to autocommit mode");

        CommandLineParser parser = new DefaultParser();
        CommandLine line = null;
        try {
            line = parser.parse(options, args);
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("AppDatabaseScriptRunner", options);
            System.exit(1);
        }

        // Parse out the options
        String user = line.getOptionValue("user");
        String encryptPassword = line.getOptionValue("password");
        String dbconn = line.getOptionValue("connection");
        String script = line.getOptionValue("script", null);
        String terminator = line.getOptionValue("terminator", null);
        String varFile = line.getOptionValue("variables", null);
        boolean ignorePkViolations = line.hasOption("ignore-pk-violations");
        boolean debug = line.hasOption("debug");

        // Autocommit is three-state: null when -a is absent, otherwise true only for "true" in any
        // case, so "TRUE" gives true and "yes" gives false.
        Boolean autocommit = null;
        if (line.hasOption("autocommit")) {
            String str = line.getOptionValue("autocommit", "false");
            autocommit = str.equalsIgnoreCase("true");
        }

        // The database not exists query
        String notExistsQuery = line.getOptionValue("not-exists", null);

        Util_Logger.info(logger, "Starting AppDatabaseScriptRunner with script " + script);

        // Retrieve the application crypt instance for password decryption
        Crypt crypt = Crypt.getInstance();

        // Load up the variables, if any
        final Properties variables = new XProperties();
        // The file is read only when -v is non-blank; a missing or unreadable file exits with
        // status 1.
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

        // Process the variables in the connection string, user and password if required
        ConfigurationValueResolver resolver = null;
        // The resolver exists only when the file held at least one entry, and then looks each
        // expression up as a property key; with no entries it stays null and no substitution
        // happens in the check query or the script.
        if (!variables.isEmpty()) {
            resolver = new ConfigurationValueResolver() {
                @Override
                public String resolveExternalVariable(String theExpression, int theRecursionLevel) {
                    return variables.getProperty(theExpression);
                }
            };
            // These three are resolved before decryption, so a variable can supply the encrypted
            // password text itself.
            dbconn = resolver.resolveValue(dbconn, false);
            user = resolver.resolveValue(user, false);
            encryptPassword = resolver.resolveValue(encryptPassword, false);
        }

        // Attempt to decrypt the password
        String password = encryptPassword;
        try {
            password = crypt.decrypt(encryptPassword);
        } catch (Exception e) {
            Util_Logger.errorNoRaise(logger, e, "Error decrypting database password : " + e.getMessage());
            System.exit(1);
        }

        Util_Logger.info(logger, "Connecting to " + dbconn + " with user " + user);
        // The connection is closed by try-with-resources whether the check or the script succeeds
        // or throws.
        try (Connection conn = DriverManager.getConnection(dbconn, user, password);) {
            boolean doScript = true;

            if (!Util.isBlank(notExistsQuery)) {
                // Only select queries are supported. All other statement types are not supported and result in no
                // check being made.
                if (notExistsQuery.trim().toLowerCase().startsWith("select ")) {
                    // Process the variables if necessary
                    String query = notExistsQuery;
                    if (resolver != null) {
                        // In debug mode the query is printed before and after substitution, to
                        // show what the variables changed.
                        if (debug) {
                            System.out.println(query);
                        }
                        query = resolver.resolveValue(notExistsQuery, false);
                        if (debug) {
                            System.out.println(query);
                        }
                    }
                    try (Statement stmt = conn.createStatement();
                            ResultSet rs = stmt.executeQuery(query);) {
                        // A single returned row is enough to skip the script; an empty result
                        // leaves doScript true.
                        if (rs.next()) {
                            doScript = false;
                        }
                    }
                } else {
                    Util_Logger.warning(logger,
                            "Invalid check query '" + notExistsQuery + "'. Only select statements are supported");
                }
            }

            if (doScript) {
                Util_Logger.info(logger, "Running database script " + script);
                // The same resolver is passed so variables can also be merged into the script
                // text; it is null when no variables were loaded.
                DbManager.runScript(conn, script, terminator, autocommit, ignorePkViolations, resolver, debug);
                Util_Logger.info(logger, "Successfully run database script " + script);
            } else {
                Util_Logger.info(logger, "Detected check query returned rows, skipping database script");
            }
        } catch (Exception e) {
            // Any connection, check or script failure ends here and exits with status 1; on
            // success main simply returns.
            Util_Logger.errorNoRaise(logger, e, "Error running database script " + script + " : " + e.getMessage());
            System.exit(1);
        }

    }

}
