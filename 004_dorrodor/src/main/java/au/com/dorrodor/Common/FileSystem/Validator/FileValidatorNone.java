package au.com.dorrodor.Common.FileSystem.Validator;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileValidatorNone extends FileValidatorBase {

	private static Logger logger = LoggerFactory.getLogger(FileValidatorNone.class);

	public FileValidatorNone() {
		super("NONE");
	}

	// Define the file type that this handler can process
	@Override
	public List<String> acceptFileTypes() {

		// This wildcard is overwritten in the factory's extension map by the default validator,
		// which is registered later.
		return new ArrayList<String>(Arrays.asList("*"));
	}

	// Pass the file through without any checking
	@Override
	public FileValidatorInputs checkFileIntegrity(File theHoldingFile) throws Exception {

		// Returns no files, so a file stops here and later validators do not see it.
		return new FileValidatorInputs();
	}

	@Override
	public String getDescription() {

		return "Pass through";
	}
}
