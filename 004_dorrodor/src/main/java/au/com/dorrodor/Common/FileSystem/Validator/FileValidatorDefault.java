/*
 * Validates a file by choosing a validator from the factory's extension map and handing the file
 * to a new instance of it. Any failure in the lookup or in the check is logged, and the result is
 * then the empty FileValidatorInputs made at the start.
 */
package au.com.dorrodor.Common.FileSystem.Validator;

import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.core.util.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileValidatorDefault extends FileValidatorBase {

	private static Logger logger = LoggerFactory.getLogger(FileValidatorDefault.class);

	public FileValidatorDefault() {
		super("DEFAULT");
	}

	// Define the file type that this handler can process
	@Override
	public List<String> acceptFileTypes() {

		return new ArrayList<String>(Arrays.asList("*"));
	}

	// Perform any file integrity checking
	@Override
	public FileValidatorInputs checkFileIntegrity(File theHoldingFile) throws Exception {

		FileValidatorInputs files = new FileValidatorInputs();

		// Work out the file extension
		FileValidatorInt fvi = null;

		// For a file named data.json, the lookup returns a new JSON validator whose parameters
		// were never parsed, so only its structure check runs.
		try {
			final String fileExtension = FileUtils.getFileExtension(theHoldingFile);

			// Get appropriate validator for this file (if defined)
			fvi = FileValidatorFactory.getInstance().getValidatorByExtension(fileExtension);
		} catch (Exception e) {

			Util_Logger.error(logger, "Unable to instantiate validator: %s", e.getMessage());
		}

		// An extension with no registered validator gives null, so files stays empty.
		if (fvi != null) {
			try {
				files = fvi.checkFileIntegrity(theHoldingFile);
			} catch (Exception e) {

				Util_Logger.error(logger, "File validation error: %s", e.getMessage());
			}
		}

		return files;

	}

	@Override
	public String getDescription() {
		return "Default validator\n(based on file extension)";
	}
}
