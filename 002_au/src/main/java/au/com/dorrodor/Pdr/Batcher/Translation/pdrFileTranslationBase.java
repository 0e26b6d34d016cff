/*
 * Shared base for file translators: it wraps an Apache Commons CLI option set that subclasses fill
 * in their constructors, parses the translator's argument array into a CommandLine, and serves
 * option values either raw or resolved against application properties and the current input file.
 * The expected order is to register options, call parseParams, then call translateFile, which
 * records the input file before handing off to the subclass's translateFileAction. The parsed
 * command line and the input file are held per instance, so one instance carries the state of one
 * configured translator.
 */
package au.com.dorrodor.Pdr.Batcher.Translation;

import au.com.dorrodor.Common.Application.ConfigTokenResolver;
import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class pdrFileTranslationBase implements pdrFileTranslationInt {

    private static Logger logger = LoggerFactory.getLogger(pdrFileTranslationBase.class);

    private String itsId;

    private String itsDataSourceId;

    /**
     * The original argument array joined with single spaces; set only after a successful parse,
     * otherwise getParametersStr returns an empty string.
     */
    private String itsParams;

    private Options options = new Options();

    /**
     * Null until parseParams succeeds; until then every accessor below returns null or false.
     */
    private CommandLine cmd;

    /**
     * Set by translateFile and used to resolve {token} parameters; before the first translateFile
     * call it is null.
     */
    private fsFileInfo itsInputFile;

    public pdrFileTranslationBase(String theId) {
        itsId = theId;
    }

    @Override
    public String getId() {
        return itsId;
    }

    @Override
    public String getParametersStr() {
        if (itsParams != null) {
            return itsParams;
        }
        else {
            return "";
        }
    }

    /*
     * Register a parameter list. These are loaded into the CLI command line
     */
    public void registerParamList (String theOpt, String theLongOpt, boolean theRequired, String theDesc) {
        Option optParams1 = new Option(theOpt, theLongOpt, true, theDesc);
        optParams1.setRequired(theRequired);
        // Allows any number of values after the option, read back with getParamList.
        optParams1.setArgs(Option.UNLIMITED_VALUES);
        options.addOption(optParams1);
    }

    /*
     * Register a parameter. These are loaded into the CLI command line.
     */
    public void registerParam (String theOpt, String theLongOpt, boolean theRequired, String theDesc) {
        Option optParams1 = new Option(theOpt, theLongOpt, true, theDesc);
        optParams1.setRequired(theRequired);
        options.addOption(optParams1);
    }

    /*
     * Register a flag / boolean option
     */
    public void registerOption (String theOpt, String theLongOpt, String theDesc) {
        options.addOption(theOpt, theLongOpt, false, theDesc);
    }

    /**
     * Every named option must already be registered, otherwise IllegalArgumentException is thrown.
     * The group is marked required, so Commons CLI accepts exactly one of its options on the
     * command line.
     */
    public void registerOptionGroup (List<String> theOptions) throws IllegalArgumentException {
        OptionGroup optGroup = new OptionGroup();

        for (String opt : theOptions) {
            Option helpOption = options.getOption(opt);

            if (helpOption == null) {
                throw new IllegalArgumentException("unable to find option [" + opt + "]");
            }

            optGroup.addOption(helpOption);
        }

        optGroup.setRequired(true);
        options.addOptionGroup(optGroup);
    }

    @Override
    public void parseParams(String[] theParams) throws Exception  {
        CommandLineParser parser = null;

        try {
            parser = new DefaultParser();
            // Parsing fails on unknown options, missing required options or a required group with
            // no member given.
            cmd = parser.parse(options, theParams);

            if (theParams != null) {
                itsParams = String.join(" ", theParams);
            }
        }
        catch (Exception e) {
            // Logs the usage text for this translator's options before rethrowing; a failure while
            // formatting help is swallowed so the parse error is still the one raised.
            try (StringWriter sw = new StringWriter(); PrintWriter out = new PrintWriter(sw)) {
                HelpFormatter formatter = new HelpFormatter();
                formatter.printHelp(out, formatter.getWidth(), itsId, null, options, formatter.getLeftPadding(), formatter.getDescPadding(), null, true);
                out.flush();
                Util_Logger.info(logger, sw.toString());
            }
            catch (Exception ex) {
                /* Ignore any exception here and proceed with origin exception */
            }

            // Wraps the parse error with the translator ID and keeps the original exception as the
            // cause.
            throw new Exception("Error processing parameters for translator ID " + getId() +  ": " + e.getMessage(), e);
        }
    }

    /*
     * Return the raw (un-translated) parameter value
     */
    public String getParamRaw (String theParam) {
        String result = null;

        if ((!Util.isBlank(theParam)) && (cmd != null)) {
            result = cmd.getOptionValue(theParam);
        }

        return result;
    }

    /**
     * The raw value and the default are passed to the two-argument Util.isBlank, whose result is
     * returned.
     */
    public String getParamRaw (String theParam, String theDefaultValue) {
        return Util.isBlank(getParamRaw(theParam), theDefaultValue);
    }

    /**
     * Resolving variant: a missing option or a null command line yields null, and a resolution
     * failure is rethrown with the option name in the message but without the original cause.
     */
    public String getParam (String theParam) throws Exception {
        String result = null;

        try {
            if ((!Util.isBlank(theParam)) && (cmd != null)) {
                result = resolveParam (cmd.getOptionValue(theParam));
            }

            return result;
        }
        catch (Exception ex) {
            throw new Exception("Unable to resolve translator parameter [" + theParam + "]: " + ex.getMessage());
        }
    }

    private String resolveParam (String theParam) throws Exception {
        String result = theParam;

        if (!Util.isBlank(result)) {
            // Whitespace is trimmed before matching, e.g. ' ${app.dir} ' becomes '${app.dir}', and
            // substring(2, length-1) gives the property key 'app.dir'.
            result = result.trim();

            // First try to resolve the param as an Application Property
            if ((result.startsWith("${")) && (result.endsWith("}"))) {
                String theProp = result.substring(2, result.length()-1);

                result = ConfigurationManager.getInstance().getProperty(theProp);
            }
            // Else try to resolve it as a token against the input file
            else if ((result.startsWith("{")) && (result.endsWith("}"))) {
                result = ConfigTokenResolver.process(result, itsInputFile);
            }
        }

        return result;
    }

    /**
     * Unlike getParam(String), resolution errors are logged as warnings and replaced by the
     * default instead of thrown.
     */
    public String getParam (String theParam, String theDefaultValue) {
        String result = null;

        try {
            if ((!Util.isBlank(theParam)) && (cmd != null)) {
                result = resolveParam(cmd.getOptionValue(theParam));
            }
        }
        catch (Exception ex) {
            Util_Logger.warning(logger, "Unable to resolve translator parameter [%s], applying default value: %s", theParam, ex.getMessage());
            result = theDefaultValue;
        }

        return Util.isBlank(result, theDefaultValue);
    }

    public String[] getParamList (String theParam) {
        String[] result = null;

        if ((!Util.isBlank(theParam)) && (cmd != null)) {
            result = cmd.getOptionValues(theParam);
        }

        return result;
    }

    /**
     * Commons CLI accepts either the short or the long option name here; the translators in this
     * package pass long names.
     */
    public boolean hasParam (String theParam) {
        boolean res = false;

        if ((!Util.isBlank(theParam)) && (cmd != null)) {
            res = cmd.hasOption(theParam);
        }

        return res;
    }

    /**
     * Case-insensitive check of the filename suffix, so 'report.Csv' counts as a text file.
     */
    protected boolean isTextFile (fsFileInfo theFile) {
        return ((theFile.getFilename().toUpperCase().endsWith(".CSV")) ||
                (theFile.getFilename().toUpperCase().endsWith(".TXT")) ||
                (theFile.getFilename().toUpperCase().endsWith(".LOG")));
    }

    protected abstract List<fsFileInfo> translateFileAction (fsFileInfo theFile, String theWorkingDirectory, int theThreadId) throws Exception;

    @Override
    public List<fsFileInfo> translateFile (fsFileInfo theFile, String theWorkingDirectory, int theThreadId) throws Exception {
        List<fsFileInfo> result = null;

        // This must be stored before the subclass runs so that getParam calls made inside
        // translateFileAction can resolve {token} values against this file.
        itsInputFile = theFile;

        result = translateFileAction (theFile, theWorkingDirectory, theThreadId);

        return result;
    }

    public String getDataSourceId() {
        return itsDataSourceId;
    }

    @Override
    public void setDataSourceId(String theDataSourceId) {
        itsDataSourceId = theDataSourceId;
    }

    @Override
    public boolean getChangesFilename() {
        return false;
    }
}
