package au.com.dorrodor.Common.Database;

import au.com.dorrodor.Common.Application.ConfigurationValueResolver;
import au.com.dorrodor.Common.Cryptography.Crypt;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to run database scripts using the native command line client eg sqlplus or mysql. Pass all
 * required parameters and the script filename. The script will be run and the result logged.
 *
 *
 */
public class AppDatabaseScriptRunnerNative {

    private static Logger logger = LoggerFactory.getLogger(AppDatabaseScriptRunnerNative.class);

    /**
     * Returns true only when the child process exits with 0. The secret is only masked in the
     * debug log; the real command still contains it.
     */
    private static boolean runProcess(String theFilePath, List<String> theCommand, String theSecret, String theInput)
            throws Exception {

        String os = System.getProperty("os.name");
        boolean isWindows = os.toLowerCase().startsWith("windows");

        // Dump the command if debugging, with the secret masked
        if (logger.isDebugEnabled()) {
            String logged = theCommand.toString();
            if (!Util.isBlank(theSecret)) {
                logged = logged.replace(theSecret, "********");
            }
            Util_Logger.debug(logger, "Command: " + logged);
        }

        // Build the full command as an argument list, with no shell, so each part reaches the client
        // as one argument as it is, whatever spaces or special characters it holds.
        List<String> args = new ArrayList<String>(theCommand);

        // Create the process
        ProcessBuilder pb = new ProcessBuilder(args);
        // Stderr is merged into stdout so a single reader drains both and the child cannot block
        // on a full error pipe.
        pb.redirectErrorStream(true);

        // Add the executable file path to the PATH environment if specified
        if (!Util.isBlank(theFilePath)) {
            Map<String, String> env = pb.environment();
            String path = env.get("PATH");
            String newpath;
            if (!Util.isBlank(path)) {
                // The client path is put ahead of the existing PATH, using ";" on Windows and ":"
                // elsewhere, so it wins over other copies.
                newpath = theFilePath + (isWindows ? ";" : ":") + path;
            } else {
                newpath = theFilePath;
            }
            env.put("PATH", newpath);
            // The program itself is looked up in this process's PATH, so name it within the client path
            args.set(0, new File(theFilePath, args.get(0)).getPath());
        }

        // Feed the input file, if any, to the program's standard input
        if (theInput != null) {
            pb.redirectInput(new File(theInput));
        }

        // Start the program
        Process process = pb.start();
        // No more input follows, so a client that reads on after the script (sqlplus) exits
        process.getOutputStream().close();

        // Print the output of the program regardless of debug setting (else can't diagnose abends due to sql
        // errors in scripts we run)
        try (Scanner scanner = new Scanner(process.getInputStream());) {
            // Print all lines in the console output
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                System.out.println(line);
            }
        }

        // Wait for program to terminate
        process.waitFor();

        return process.exitValue() == 0;

    }

    /* Main starting point of application */
    public static void main(String[] args) {

        Options options = new Options();
        // Set up the options
        options.addRequiredOption("u", "user", true, "The database user");
        options.addRequiredOption("p", "password", true, "The encrypted database password");
        options.addRequiredOption("d", "database", true, "The database to connect to");
        options.addRequiredOption("s", "script", true, "The SQL script to run");
        // Optionals
        options.addOption("h", "host", true, "The database server host");
        options.addOption("o", "port", true, "The database server port");
        // Despite the "Optionals" heading, type is required.
        options.addRequiredOption("t", "type", true, "The database type (oracle,sqlserver,mysql,postgresql)");
        options.addOption("a", "path", true, "The path to the native command line client");

        CommandLineParser parser = new DefaultParser();
        CommandLine line = null;
        try {
            line = parser.parse(options, args);
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("AppDatabaseScriptRunnerNative", options);
            System.exit(1);
        }

        // Parse out the options
        String user = line.getOptionValue("user");
        String encryptPassword = line.getOptionValue("password");
        String database = line.getOptionValue("database");
        String script = line.getOptionValue("script");
        String host = line.getOptionValue("host");
        String port = line.getOptionValue("port");
        String type = line.getOptionValue("type");
        String path = line.getOptionValue("path", "");

        // Any remaining args on the command line will be added to the native command line
        List<String> rawArgs = line.getArgList();

        Util_Logger.info(logger, "Starting AppDatabaseScriptRunnerNative with script " + script);

        // Retrieve the application crypt instance for password decryption
        Crypt crypt = Crypt.getInstance();

        // Process any variables
        ConfigurationValueResolver resolver = new ConfigurationValueResolver();
        // Trailing arguments pass through the default resolver before being appended to the native
        // command.
        if (rawArgs != null) {
            List<String> copy = new ArrayList<String>();
            for (String arg : rawArgs) {
                copy.add(resolver.resolveValue(arg, false));
            }
            rawArgs = copy;
        }

        // Attempt to decrypt the password
        String password = encryptPassword;
        try {
            password = crypt.decrypt(encryptPassword);
        } catch (Exception e) {
            Util_Logger.errorNoRaise(logger, e, "Error decrypting database password : " + e.getMessage());
            System.exit(1);
        }

        String os = System.getProperty("os.name");
        boolean isWindows = os.toLowerCase().startsWith("windows");

        // The client path needs to always be terminated with a slash, if relative path is specified. Account for the
        // fact that the caller may have forgotten to terminate with a slash.
        if (!Util.isBlank(path)) {
            // Example: "/opt/client" becomes "/opt/client/", or "C:\\client" becomes
            // "C:\\client\\" on Windows.
            if (isWindows) {
                if (!path.endsWith("\\")) {
                    path += "\\";
                }
            } else {
                if (!path.endsWith("/")) {
                    path += "/";
                }
            }
        }

        List<String> command = new ArrayList<String>();
        // The script file given to the client's standard input (mysql)
        String input = null;

        // Render the command for the particular database type
        switch (type.trim().toLowerCase()) {
        case "oracle":
            // Default ports per type: oracle 1521, sqlserver 1433, mysql 3306, postgresql 5432.
            port = Util.isBlank(port, "1521");
            // With no host, the database value is used directly as the connect identifier after
            // "@".
            if (Util.isBlank(host)) {
                // Local connection is just <user>/<password> but still use the service_name
                command.addAll(Arrays.asList("sqlplus", "-L", user + "/" + password + "@" + database, "@" + script));
            } else {
                // Remote connection format is <user>/<password>@host:port/service_name
                command.addAll(Arrays.asList("sqlplus", "-L", user + "/" + password + "@" + host + ":" + port + "/"
                        + database, "@" + script));
            }
            break;
        case "sqlserver":
            port = Util.isBlank(port, "1433");
            command.add("sqlcmd");
            // User
            command.add("-U");
            command.add(user);
            // Password
            command.add("-P");
            command.add(password);
            // Remote host and port <hostname>,<port>
            // With no host, -S is omitted so the client uses the local default server.
            if (!Util.isBlank(host)) {
                command.add("-S");
                command.add(host + "," + port);
            }
            // Database
            command.add("-d");
            command.add(database);
            // Abort on errors
            command.add("-b");
            // Echo input
            command.add("-e");
            // Script
            command.add("-i");
            command.add(script);
            break;
        case "mysql":
            port = Util.isBlank(port, "3306");
            command.add("mysql");
            // User
            command.add("-u");
            command.add(user);
            // Password
            command.add("--password=" + password);
            // Remote host and port
            if (!Util.isBlank(host)) {
                command.add("--host=" + host);
            }
            command.add("--port=" + port);
            // Database
            command.add("--database=" + database);
            // No confirmation prompts
            command.add("--silent");
            // Run script
            input = script;
            break;
        case "postgresql":
            port = Util.isBlank(port, "5432");
            command.add("psql");
            // Abort on errors
            command.add("-v");
            command.add("ON_ERROR_STOP=1");
            // File
            command.add("-f");
            command.add(script);
            // Connection string
            command.add("postgresql://" + user + ":" + password + "@" + Util.isBlank(host, "") + ":" + port + "/"
                    + database);
            break;
        default:
            Util_Logger.errorNoRaise(logger,
                    "Unsupported database type [" + type
                            + "]. Supported types are (oracle,sqlserver,mysql,postgresql)");
            // An unknown type exits before any process is started.
            System.exit(1);
        }

        // Add any additional arguments to the command
        if (rawArgs != null) {
            command.addAll(rawArgs);
        }

        // Try to run the command. If it wasn't configured up correctly it may fail completely.
        int rc = 0;
        boolean ok = false;
        try {
            // Any exception from launching or reading the process counts as failure and exits with
            // status 1.
            ok = runProcess(path, command, password, input);
        } catch (Exception e) {
            Util_Logger.errorNoRaise(logger, e, e.getMessage());
            ok = false;
        }

        if (ok) {
            Util_Logger.info(logger, "Successfully completed script " + script);
            System.exit(0);
        } else {
            Util_Logger.errorNoRaise(logger, "Detected error running script " + script);
            System.exit(1);
        }

    }

}
