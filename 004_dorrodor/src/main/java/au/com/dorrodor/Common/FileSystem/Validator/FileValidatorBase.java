package au.com.dorrodor.Common.FileSystem.Validator;

import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class FileValidatorBase implements FileValidatorInt {

	private static Logger logger = LoggerFactory.getLogger(FileValidatorBase.class);

	// The validator id for this instance
	private String itsId;

	// The generated options object that holds the configuration details
	private org.apache.commons.cli.Options options = new Options();

	// The command line handler for this processing instance
	private CommandLine cmd;

	// Internal repreentation of the parameters passed into this instance
	private String itsParams;

	public FileValidatorBase(String theId) {

		itsId = theId;

	}

	@Override
	public String getId() {
		return itsId;
	}

	// Register a string parameter (array list)
	public void registerParamList(String shortName, String longName, boolean isRequired, String theDescription) {

		// Options must be registered before parseParams, because the parser only recognises
		// options already added.
		Option opt = new Option(shortName, longName, true, theDescription);

		opt.setRequired(isRequired);

		// Lets one option take any number of following values; read them with getParamList.
		opt.setArgs(Option.UNLIMITED_VALUES);

		options.addOption(opt);

	}

	// Register a string parameter
	public void registerParam(String shortName, String longName, boolean isRequired, String theDescription) {

		Option opt = new Option(shortName, longName, true, theDescription);

		opt.setRequired(isRequired);

		options.addOption(opt);

	}

	// Register a boolean switch parameter
	public void registerOption(String shortName, String longName, String theDescription) {

		options.addOption(shortName, longName, false, theDescription);

	}

	@Override
	public void parseParams(String[] theParams) throws Exception {

		try {
			// Process the command line args passed in
			CommandLineParser parser = new DefaultParser();

			// Required options that are missing make parse throw, which prints the help below.
			cmd = parser.parse(options, theParams);

			// Now migrate raw parameters to single string buffer
			if (theParams != null) {
				// A null argument array leaves itsParams null.
				itsParams = String.join(" ", theParams);
			}

		} catch (Exception e) {

			// Write out the command help to the log
			try (StringWriter sw = new StringWriter()) {

				try (PrintWriter pw = new PrintWriter(sw)) {

					HelpFormatter formatter = new HelpFormatter();

					formatter.printHelp(pw, formatter.getWidth(), itsId, null, options,
							formatter.getLeftPadding(),
							formatter.getDescPadding(), null, true);

					pw.flush();

					// Write command help message to log
					Util_Logger.info(logger, sw.toString());

				}

			} catch (Exception ioe) {
				// Ignore
			}

			// The help is logged first, then the original parse error is rethrown with this
			// validator's id.
			throw new Exception("Error processing parameters for translator ID " + getId() + ": " + e.getMessage(), e);
		}

	}

	// Get a parameter value of the named configuration item
	public String getParam(String theName) {

		String theValue = null;

		// Before parseParams succeeds, or for a blank name, the getters return null or false.
		if (!Util.isBlank(theName) && (cmd != null)) {

			theValue = cmd.getOptionValue(theName);

		}

		return theValue;
	}

	// Get the parameter values of the named configuration item
	public String[] getParamList(String theName) {

		String[] theValues = null;

		if (!Util.isBlank(theName) && (cmd != null)) {

			theValues = cmd.getOptionValues(theName);

		}

		return theValues;
	}

	// Test for the presence of a named configuration option (on/off)
	public boolean hasParam(String theName) {

		boolean found = false;

		if (!Util.isBlank(theName) && (cmd != null)) {

			found = cmd.hasOption(theName);

		}

		return found;
	}
}
