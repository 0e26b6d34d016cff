/*
 * Checks XML files. When the optional -s/--schema parameter was parsed, the file is checked
 * against that schema; otherwise it is only checked for well-formed XML. Failures are caught and
 * logged, and an empty FileValidatorInputs is returned.
 */
package au.com.dorrodor.Common.FileSystem.Validator;

import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.XML.XmlUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileValidatorXml extends FileValidatorBase {

	private static Logger logger = LoggerFactory.getLogger(FileValidatorXml.class);

	// Parameters
	private static final String PARAM_SCHEMA = "schema";

	public FileValidatorXml() {
		super("XML");

		// The parameter is optional, so parsing an empty argument list succeeds and hasParam stays
		// false.
		super.registerParam("s", PARAM_SCHEMA, false, "The schema configuration to validate against");

	}

	// Define the file type that this handler can process
	@Override
	public List<String> acceptFileTypes() {

		return new ArrayList<String>(Arrays.asList("xml"));
	}

	// Perform any file integrity checking
	@Override
	public FileValidatorInputs checkFileIntegrity(File theHoldingFile) throws Exception {

		try {

			// hasParam is false until parseParams has run, as for instances made by the extension
			// lookup.
			if (hasParam(PARAM_SCHEMA)) {

				XmlUtilities.validateSchema(theHoldingFile, getParam(PARAM_SCHEMA), null);

			} else {

				XmlUtilities.validateXml(theHoldingFile);
			}

		} catch (Exception e) {

			Util_Logger.error(logger, e,
					"Detected corrupt xml file " + theHoldingFile.getPath() + ": " + e.getMessage());
		}

		return new FileValidatorInputs();
	}

	@Override
	public String getDescription() {

		// Gives "Validate XML", with a second line "Schema : <value>" only when the schema
		// parameter was parsed.
		StringBuilder sb = new StringBuilder();

		sb.append("Validate XML");

		if (hasParam(PARAM_SCHEMA)) {
			sb.append("\n");
			sb.append("Schema : ");
			sb.append(getParam(PARAM_SCHEMA));
		}

		return sb.toString();
	}
}
