package au.com.dranedex.Pdr.Batcher.Processor.Util;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.FTP.FtpException;
import au.com.dorrodor.Common.FileSystem.fsConnectionInt;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dranedex.Pdr.Batcher.Validator.pdrFileValidatorFactory;
import au.com.dranedex.Pdr.Batcher.Validator.pdrFileValidatorInt;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the processing necessary to download a file from an FTP site.
 * Data integrity checks are also performed via checks in the validators.
 */
public class pdrBatcherHandlerDownloadFile {
	private static Logger logger = LoggerFactory.getLogger(pdrBatcherHandlerDownloadFile.class);
    private String itsHoldingDir;
	private boolean itsCheckFileIntegrity;
	
    public pdrBatcherHandlerDownloadFile(String theHoldingDir, boolean CheckFileIntegrity) {
    	itsHoldingDir = theHoldingDir;
    	itsCheckFileIntegrity = CheckFileIntegrity;
    }

	/**
	 * Returns null when the download throws or the integrity check rejects the file, so callers
	 * must handle null. Download errors are logged here and never rethrown.
	 */
	public fsFileInfo getSourceFile(fsConnectionInt sourceConnection, fsFileInfo theFile, int theThreadId, String theVarNamePrefix, String theInputFilenameMask) throws ApplicationException {
		
		fsFileInfo sourceFile = null;
		
		if (sourceConnection.logOperations())
			Util_Logger.info(logger,"Now getting "+theFile.getFilename()+" from "+theFile.getDirectory()+" in thread "+theThreadId);
		
		try {
			sourceFile = sourceConnection.getFile(theFile, itsHoldingDir );
			// From here on the file is read from the local holding copy, not from the source site.
			sourceFile.setDirectory(itsHoldingDir);
			
			// Update the size of the file if not provided
    		if( theFile.getSize() == null ) {
				// Both the request and the result get the local length. If the file is not on disk
				// the size stays null.
				File localFile = new File( itsHoldingDir, theFile.getFilename() );
				if( localFile.exists() ) {
					theFile.setSize(localFile.length());
					sourceFile.setSize(localFile.length());
				}
    		}
		} catch (FtpException e) {
			// The exception is swallowed in every branch, so sourceFile stays null and nothing
			// further is done.
			if (e.getReplyCode() == 550) // Some sort of file contention
				Util_Logger.debug(logger,"Detected FTP get file contention error: " + e.getReplyCode()+", "+e.getMessage()+" in thread "+theThreadId);
			else
				Util_Logger.error(logger,"Detected FTP error: " + e.getMessage()+" in thread "+theThreadId,  e);
		} catch (Exception e) {
			Util_Logger.error(logger,"Detected FTP error: " + e.getMessage()+" in thread "+theThreadId,  e);
		}
		
		//
		// If integrity checks are enabled, enforce them here, since we do not want invalid files passed to the validation
		// framework.
		//
		fsFileInfo targetFile = null;
		
		if( sourceFile != null ) {
			if( itsCheckFileIntegrity ) {
				boolean processFile = checkFileIntegrity(sourceFile, theThreadId);		
				if( processFile )
					targetFile = sourceFile;
				else
					Util_Logger.error(logger,"Skipping processing of invalid file ["+theFile.getFilename() +"]" );
			} else {
				targetFile = sourceFile;
			}
			
			if( targetFile != null ) {
				// Populate the file variables
				String varPrefix = "";
				// A blank prefix leaves variable names bare; "IN" becomes "IN_".
				if (!Util.isBlank(theVarNamePrefix)) 
					varPrefix = theVarNamePrefix+"_"; // Add '_'
				
				// Variables are populated before the mask is applied, and only for accepted files.
				targetFile.populateFileVariables(varPrefix);
				
				targetFile.processFilenameMask(theInputFilenameMask);
			}
		}
		
		return targetFile;
	}

    //------------------------------------------------------------------------------
    //  Description: Check the downloaded file with the validator for its type, deleting it if invalid
    //  Return: True if file is okay, or no validator exists for the type of file
    //------------------------------------------------------------------------------
	private boolean checkFileIntegrity(fsFileInfo theFile, int theThreadId) throws ApplicationException {
		// OK, at this point we will want to verify the downloaded file here before it is processed - if an invalid file we
		// do not even want to process it.
		
		// Get the correct validator and ask them to verify...
		
		pdrFileValidatorFactory factory = pdrFileValidatorFactory.getInstance();
		pdrFileValidatorInt validator = null;
		boolean isValidFile = true;
		
		// The validation is optional, and we want processing to continue if not defined...
		try {
			// A factory failure is logged and treated like having no validator, so the file still
			// counts as valid.
			validator = factory.getValidator(theFile.getExtension()); // Assume only extension is relevant for now
		} catch (Exception e) {
			Util_Logger.error(logger,"Unable to get validator for file ["+theFile.getFilename()+"]");
		}
		
		if( validator != null ) {
			File localFile = new File( theFile.getDirectory(), theFile.getFilename() );
			
			isValidFile = validator.checkFileIntegrity( localFile, theThreadId);
			
			// Delete failures are ignored; the file is still reported invalid even if it stays on
			// disk.
			if(! isValidFile) {
				try {
					localFile.delete();
				} catch (Exception e) { }
			}
		}
		
		return isValidFile;
	}
	
}
