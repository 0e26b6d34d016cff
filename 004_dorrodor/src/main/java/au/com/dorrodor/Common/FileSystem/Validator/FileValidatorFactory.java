package au.com.dorrodor.Common.FileSystem.Validator;

import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileValidatorFactory {

	private static Logger logger = LoggerFactory.getLogger(FileValidatorFactory.class);

	private Map<String, FileValidatorInt> itsValidatorsByExtension = new HashMap<String, FileValidatorInt>();

	private Map<String, FileValidatorInt> itsValidatorsById = new HashMap<String, FileValidatorInt>();

	// Private constructor prevents instantiation from other classes
	private FileValidatorFactory() {

		// Register all validator plugin handlers
		registorValidator(new FileValidatorXml());
		registorValidator(new FileValidatorZip());
		registorValidator(new FileValidatorJson());
		registorValidator(new FileValidatorNone());

		// Register the default handler last
		registorValidator(new FileValidatorDefault());

	}

	/**
	 * SingletonHolder is loaded on the first execution of Singleton.getInstance()
	 * or the first access to SingletonHolder.INSTANCE, not before.
	 */
	private static class SingletonHolder {
		private static FileValidatorFactory instance = new FileValidatorFactory();
	}

	public static FileValidatorFactory getInstance() {
		return SingletonHolder.instance;
	}

	// Register a new validator
	public void registorValidator(FileValidatorInt theValidator) {

		List<String> theExtenstions = theValidator.acceptFileTypes();

		for (String ae : theExtenstions) {
			// Keys are upper-cased here and on lookup, so matching ignores case.
			itsValidatorsByExtension.put(ae.toUpperCase(), theValidator);
		}

		itsValidatorsById.put(theValidator.getId().toUpperCase(), theValidator);

	}

	// Get a validator class for the specified file extension
	protected FileValidatorInt getValidatorByExtension(String theFileExtension) throws Exception {
		FileValidatorInt fv = itsValidatorsByExtension.get(theFileExtension.toUpperCase());

		if (fv != null) {
			// A fresh instance is made each call, because validators hold per-use parsed
			// parameters; each needs a public no-argument constructor.
			return fv.getClass().getDeclaredConstructor().newInstance();
		}

		return null;
	}

	// Get a new instance of the validator for the specified ID
	protected FileValidatorInt getValidatorById(String theId) throws Exception {
		// An unknown id gives null, which makes resolveConfig throw a NullPointerException,
		// wrapped below.
		FileValidatorInt fv = itsValidatorsById.get(theId.toUpperCase());

		if (fv != null) {
			return fv.getClass().getDeclaredConstructor().newInstance();
		}

		return null;
	}

	// Build the list of validators from the validator configuration string
	public List<FileValidatorInt> resolveConfig(String theValidatorConfig) throws Exception {

		List<FileValidatorInt> validatorList = new ArrayList<FileValidatorInt>();

		if (!Util.isBlank(theValidatorConfig)) {

			Util_Logger.debug(logger, "Detected validator configuration: " + theValidatorConfig);

			// Now split out the validator entries (pipes inside quotes are ignored)
			String[] translationLines = theValidatorConfig.split("\\|(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1);

			if (translationLines != null) {

				for (String tl : translationLines) {

					// Process the current line
					if (!Util.isBlank(tl)) {

						try {
							String tla = tl.trim();

							// Break out the action from the parameters
							Util_Logger.debug(logger, "Detected validator action: " + tla);

							String actionId = tla;
							String actionParams = null;

							// Everything after the first space is the parameter string, so "JSON
							// -s x" gives id JSON and params "-s x".
							int fi = tla.indexOf(" ");

							if (fi > 0) {
								actionId = tla.substring(0, fi);

								actionParams = tla.substring(fi + 1);

							}

							Util_Logger.debug(logger, "Detected validator ID: " + actionId);

							// Create an instance of the named handler
							FileValidatorInt newValidator = getValidatorById(actionId);

							// Pass the parameters to the handler so we can check them
							newValidator.parseParams(Util.getColumns(actionParams, ' '));

							// Add to list of actions to execute
							validatorList.add(newValidator);

						} catch (Exception e) {
							throw new Exception("Error instantiating file validator handler class: " + e.getMessage(),
									e);
						}
					}
				}
			}

		} else {

			// A blank configuration means one default validator, which dispatches by extension.
			FileValidatorDefault fv = new FileValidatorDefault();
			validatorList.add(fv);
		}

		return validatorList;
	}

	// Check if this validator should process this file
	private boolean processCheck(FileValidatorInt fvi, File theFile) {

		// See if the validator can process it
		List<String> allowedExtensions = fvi.acceptFileTypes();

		String currentExtension = FilenameUtils.getExtension(theFile.toString());

		// Files without an extension are never passed to any validator, not even wildcard ones.
		if (Util.isBlank(currentExtension)) {
			return false;
		} else {
			return allowedExtensions.stream().anyMatch(x -> x.equalsIgnoreCase(currentExtension)
					|| Util.wildCardMatch(x, currentExtension));
		}
	}

	// Now process all the file validation requests incoming against the filesystem
	// event source monitor list
	public boolean processValidation(File inFile, List<FileValidatorInt> theValidators) {

		// Stays false only if a validator throws an exception; validators that just log errors
		// still leave it true.
		boolean isValid = false;

		// This list should be cleaned up
		List<Path> pathToClean = new ArrayList<Path>();

		try {

			// Default to valid checks
			if ((theValidators == null) || theValidators.isEmpty()) {
				isValid = true;
			} else {

				// Assume only one file initially
				List<File> srcFiles = new ArrayList<File>();

				// Each validator runs on the output of the previous one, so a zip validator can
				// expand the files that later ones see.
				srcFiles.add(inFile);

				for (FileValidatorInt p : theValidators) {

					// Create a new collection of files to process
					List<File> nextFiles = new ArrayList<File>();

					for (File srcFile : srcFiles) {

						if (processCheck(p, srcFile)) {

							// Execute any custom source file validation (and potential unpacking)
							FileValidatorInputs fvis = p.checkFileIntegrity(srcFile);

							// nextFile is either srcFile or unpacked files (multiple?)
							fvis.Files.forEach(f -> nextFiles.add(f));

							// Add any removable parent directories
							if (fvis.tempDir != null) {
								pathToClean.add(fvis.tempDir);
							}

						} else {

							// Add unprocessed source file to the next file list
							nextFiles.add(srcFile);
						}
					}

					srcFiles = nextFiles;

				}

				isValid = true;
			}

		} catch (Exception e) {

			Util_Logger.errorNoRaise(logger, e, "Detected invalid input: %s", inFile.getPath());

		} finally {
			for (Path p : pathToClean) {
				try {
					// Temporary directories are always removed, even after a failure, once all
					// validators have run.
					FileUtils.deleteDirectory(p.toFile());
				} catch (Exception e1) {
					Util_Logger.warning(logger, e1, "Unable to clean up working directory: [%s]",
							p.toString());
				}
			}
		}

		return isValid;
	}
}
