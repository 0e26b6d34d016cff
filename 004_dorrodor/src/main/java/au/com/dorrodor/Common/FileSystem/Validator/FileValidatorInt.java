package au.com.dorrodor.Common.FileSystem.Validator;

import java.io.File;
import java.util.List;

public interface FileValidatorInt {

	// Generic ID for this instance
	public String getId();

	// Define the file type that this handler can process
	public List<String> acceptFileTypes();

	// Allow the parsing of the specified parameters by the processor
	public void parseParams(String[] theParams) throws Exception;

	// Perform any file integrity checking
	public FileValidatorInputs checkFileIntegrity(File theHoldingFile) throws Exception;

	public String getDescription();

}
