/*
 * Checks that an archive is readable by extracting it into a new temporary directory, whose name
 * starts with the application name and an underscore. Each extracted path is added to the returned
 * inputs as a File. If extraction throws, the exception is caught, the temporary directory is
 * deleted and the archive is logged as corrupt. The partly filled inputs are then returned.
 */
package au.com.dorrodor.Common.FileSystem.Validator;

import au.com.dorrodor.Common.FileSystem.FilesystemManager;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Zip.ZipUtilities;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implement a data file validator for ZIP
 *
 */
public class FileValidatorZip extends FileValidatorBase {
	private static Logger logger = LoggerFactory.getLogger(FileValidatorZip.class);	

	/**
	 * Default Constructor
	 */
	public FileValidatorZip() {
		super("ZIP");
	}
	
	@Override
	public List<String> acceptFileTypes() {
		// A new modifiable list is built on every call, so a caller can change it without
		// affecting later calls.
		return new ArrayList<String>(Arrays.asList("zip","7z","gz","tgz"));
	}
	
	@Override
	public String getDescription() {
		return "Validate Zip";
	}
	
	@Override
	public FileValidatorInputs checkFileIntegrity(File theHoldingFile) throws Exception {
		FileValidatorInputs retVal = new FileValidatorInputs();
		
		try {			
			// Temporary directory
			retVal.tempDir = Files.createTempDirectory(FilesystemManager.getInstance().getAppName() + "_");
			
			// Perform extraction
			List<String> Files = ZipUtilities.unzip(theHoldingFile.getPath(),true,retVal.tempDir.toString());
			// An archive that extracts to no entries is also logged as corrupt. Its empty
			// temporary directory is kept and returned in the inputs.
			if (Files.size()==0) Util_Logger.error(logger, "Detected corrupt zip file "+theHoldingFile.getPath());
			for (String filename : Files) {
				retVal.Files.add(new File(filename));
			}
		} catch (Exception e) {
			// Clean up
			try {
				// tempDir is still null when createTempDirectory itself failed, so in that case
				// there is nothing to delete.
				if (retVal.tempDir!=null) FileUtils.deleteDirectory(retVal.tempDir.toFile());
			} catch (Exception ex) {
				// A failed cleanup is only logged as a warning, so the corrupt-archive error below
				// is still reported.
				Util_Logger.warning(logger, ex, "Unable to clean up working directory: [%s]", retVal.tempDir.toString());
			}
			Util_Logger.error(logger, "Detected corrupt zip file "+theHoldingFile.getPath());
		}
			
		return retVal;
	} // checkFileIntegrity()

}
