/*
 * Command-line entry point that builds a database release package through EnginePackaging. It
 * parses the arguments with Apache Commons CLI, checks that the options needed for the chosen
 * release kind are present, and only then hands them to the engine. A minor release is built from
 * a base and an update model file, and a major release from a source folder. Usage errors and
 * validation errors both print help and exit with status 1. A failure inside the engine is logged
 * and exits with -1.
 */
package au.com.dorrodor.Pdr.Database;

import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Database.Engine.EnginePackaging;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({"PMD.DataflowAnomalyAnalysis", "squid:S106"})
public class AppPdrReleaseManager {

    private static Logger logger = LoggerFactory.getLogger(AppPdrReleaseManager.class);

    @SuppressWarnings("squid:S1144")
    public static void main(String[] args) throws Exception {
        final Options options = new Options();
        options.addOption("mi", "minor", false, "Use to generate a minor release");
        options.addOption("mj", "major", false, "Use to generate a major release");
        // minor and major go into one group, so at most one of them may be given on a command
        // line.
        OptionGroup group = new OptionGroup();
        group.addOption(options.getOption("minor"));
        group.addOption(options.getOption("major"));
        // A required group makes the parser reject a command line that has neither minor nor
        // major, so exactly one is present after a successful parse.
        group.setRequired(true);
        options.addOptionGroup(group);
        // base, update and source are optional here because which of them is needed depends on the
        // release kind, and that is checked after parsing.
        options.addOption("b", "base", true, "Powerdesigner model base file");
        options.addOption("u", "update", true, "Powerdesigner model update file");
        options.addRequiredOption("o", "output", true, "The output folder");
        options.addRequiredOption("v", "version", true, "The version of this release");
        options.addRequiredOption("d", "description", true, "The description of this release");
        options.addRequiredOption("cn", "change_notice", true, "The change notice associated with this release");
        options.addOption("s", "source", true, "The source folder for the Data Model");

        final CommandLineParser parser = new DefaultParser();
        CommandLine commandLine = null;
        try {
            commandLine = parser.parse(options, args);
        } catch (@SuppressWarnings("unused") final Exception e) {
            System.err.println(e.getMessage());
            final HelpFormatter p = new HelpFormatter();
            p.printHelp("AppDatabaseReleaseManager", options);
            // Exiting here means the code below never reads a null commandLine.
            System.exit(1);
        }
        String base = commandLine.getOptionValue("base");
        String update = commandLine.getOptionValue("update");
        String version = commandLine.getOptionValue("version");
        String description = commandLine.getOptionValue("description");
        String changeNotice = commandLine.getOptionValue("change_notice");
        String output = commandLine.getOptionValue("output");
        // Because the group is required, the absence of minor means major was given.
        boolean minorRelease = commandLine.hasOption("minor");
        String source = commandLine.getOptionValue("source");

        // All problems are collected first so that one run reports every missing option rather
        // than stopping at the first. For example, a minor release given neither base nor update
        // logs two errors.
        List<String> errors = new ArrayList<>();
        if (minorRelease) {
            if (Util.isBlank(base)) {
                errors.add("Configuration option base must be specified for a minor release");
            }
            if (Util.isBlank(update)) {
                errors.add("Configuration option update must be specified for a minor release");
            }
        } else {
            if (Util.isBlank(source)) {
                errors.add("Configuration option source must be specified for a major release");
            }
        }

        if (!errors.isEmpty()) {
            for (String error : errors) {
                Util_Logger.errorNoRaise(logger, error);
            }
            Util_Logger.errorNoRaise(logger, "Detected invalid configuration specification");
            final HelpFormatter p = new HelpFormatter();
            p.printHelp("AppDatabaseReleaseManager", options);
            System.exit(1);
        }

        try {
            Util_Logger.info(logger, "Generating " + ((minorRelease) ? "minor" : "major") + " release " + version);

            final EnginePackaging engine = new EnginePackaging();
            if (minorRelease) {
                // The arguments are passed by position, so their order must match the engine's
                // method signatures.
                engine.processMinorRelease(version, description, changeNotice, output, base, update);
            } else {
                engine.processMajorRelease(version, description, changeNotice, output, source);
            }
        } catch (Exception e) {
            Util_Logger.errorNoRaise(logger, e, "Detected error: " + e.getMessage());
            // The exit status -1 tells engine failures apart from the status 1 used for bad
            // arguments.
            System.exit(-1);
        }
    }
}
