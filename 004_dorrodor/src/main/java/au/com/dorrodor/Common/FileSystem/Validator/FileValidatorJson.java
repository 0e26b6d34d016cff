/*
 * Checks JSON files. When both the schema and resource parameters were parsed, the file is checked
 * against them; otherwise it is only checked for well-formed JSON. The parameters come in through
 * the base class's command-line parsing as -s/--schema and -r/--resource, and they also feed the
 * description text. Any check failure is caught and logged, and an empty FileValidatorInputs is
 * returned either way.
 */
package au.com.dorrodor.Common.FileSystem.Validator;

import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileValidatorJson extends FileValidatorBase {

	private static Logger logger = LoggerFactory.getLogger(FileValidatorJson.class);

	// Parameters
	private static final String PARAM_SCHEMA = "schema";
	private static final String PARAM_RESOURCE = "resource";

	public FileValidatorJson() {
		super("JSON");

		super.registerParam("s", PARAM_SCHEMA, false, "The schema configuration to validate against");
		super.registerParam("r", PARAM_RESOURCE, false, "The resource to validate against");

	}

	// Define the file type that this handler can process
	@Override
	public List<String> acceptFileTypes() {

		// The factory compares this with the file extension without regard to case, so DATA.JSON
		// is also accepted.
		return new ArrayList<String>(Arrays.asList("json"));
	}

	// Perform any file integrity checking
	@Override
	public FileValidatorInputs checkFileIntegrity(File theHoldingFile) throws Exception {

		try {

			// Schema validation needs both parameters; a schema without a resource falls through
			// to the structure check below, with a warning.
			if (hasParam(PARAM_SCHEMA) && hasParam(PARAM_RESOURCE)) {

				JsonUtilities.validateSchema(theHoldingFile, getParam(PARAM_SCHEMA),
						getParam(PARAM_RESOURCE), null);

			} else {

				// Warn on missing config
				if (hasParam(PARAM_SCHEMA)) {
					Util_Logger.warning(logger,
							"Missing JSON validator parameter [%], performing only JSON structure validation",
							PARAM_RESOURCE);
				}

				// Just perform basic JSON validation
				if (!JsonUtilities.validateJson(new FileReader(theHoldingFile.getAbsolutePath()))) {
					throw new Exception("Invalid JSON");
				}
			}

		} catch (Exception e) {

			Util_Logger.error(logger, e,
					"Detected corrupt json file " + theHoldingFile.getPath() + ": " + e.getMessage());
		}

		return new FileValidatorInputs();
	}

	@Override
	public String getDescription() {

		// For parsed parameters "-s order", the result is "Validate JSON" followed by a line
		// "Schema : order".
		StringBuilder sb = new StringBuilder();

		sb.append("Validate JSON");

		if (hasParam(PARAM_SCHEMA)) {
			sb.append("\n");
			sb.append("Schema : ");
			sb.append(getParam(PARAM_SCHEMA));
		}

		if (hasParam(PARAM_RESOURCE)) {
			sb.append("\n");
			sb.append("Resource : ");
			sb.append(getParam(PARAM_RESOURCE));
		}

		return sb.toString();
	}

}
