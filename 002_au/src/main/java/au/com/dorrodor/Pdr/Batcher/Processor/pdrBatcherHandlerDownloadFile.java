/*
 * Fetches one source file into a holding directory and decides whether it may be processed.
 * getSourceFile downloads the file and fills in a missing size from the local copy. When file
 * validators are configured, it runs a format check (checkFileIntegrity) and then a payload check
 * (checkFilePayload). A null from either check rejects the file: the local copy is deleted and
 * null is returned. Without validators, the download is accepted with a completed basic result. An
 * accepted file then gets its variables populated, the input filename mask applied and the source
 * file's variables merged under a prefix.
 */
package au.com.dorrodor.Pdr.Batcher.Processor;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.FileSystem.FTP.FtpException;
import au.com.dorrodor.Common.FileSystem.FileNotFoundException;
import au.com.dorrodor.Common.FileSystem.TooManyRequestsException;
import au.com.dorrodor.Common.FileSystem.Validator.FileValidatorFactory;
import au.com.dorrodor.Common.FileSystem.Validator.FileValidatorInt;
import au.com.dorrodor.Common.FileSystem.fsConnectionInt;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.ValidationModule.ValidationModuleEvent;
import au.com.dorrodor.Common.ValidationModule.ValidationModuleEventTypeEnum;
import au.com.dorrodor.Common.ValidationModule.ValidationModuleFactory;
import au.com.dorrodor.Common.ValidationModule.ValidationModuleResult;
import au.com.dorrodor.Common.ValidationModule.ValidationModuleSeverityEnum;
import au.com.dorrodor.Common.ValidationModule.ValidationModuleStatusEnum;
import au.com.dorrodor.Common.ValidationModule.ValidationPayload;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrBatcherHandlerDownloadFile {

	private static Logger		logger	= LoggerFactory.getLogger(pdrBatcherHandlerDownloadFile.class);

	/**
	 * Directory that downloads land in; the returned file info is re-pointed at it so File lookups
	 * and deletion reach the local copy.
	 */
	private String				itsHoldingDir;

	/**
	 * When this is null, getSourceFile skips both the format check and the payload check.
	 */
	private List<FileValidatorInt> 	itsFileValidators;
	
	public pdrBatcherHandlerDownloadFile(String theHoldingDir, List<FileValidatorInt> theFileValidators)
	{
		itsHoldingDir = theHoldingDir;
		itsFileValidators = theFileValidators;
	}

	public LocalFileDetails getSourceFile(fsConnectionInt sourceConnection, fsFileInfo theFile, int theThreadId, String theVarNamePrefix, String theInputFilenameMask,
			String theValidationConfigId, ValidationModuleStatusEnum acceptedValidationStatus) throws Exception
	{
		fsFileInfo originalFile = null;
		fsFileInfo localFile = null;

		if (sourceConnection.logOperations())
		{
			Util_Logger.info(logger, "Now getting " + theFile.getFilename() + " from " + theFile.getDirectory() + " in thread " + theThreadId);
		}
		try
		{
			originalFile = sourceConnection.getFile(theFile, itsHoldingDir);
			// Re-pointing the directory lets new File(directory, name), here and in
			// checkFileIntegrity, resolve to the downloaded copy.
			originalFile.setDirectory(itsHoldingDir);
			// A listing entry without a size takes the local file's length, which is set on both
			// the source info and the local copy.
			if (theFile.getSize() == null)
			{
				// Take the size from the downloaded copy
				File localJavaFile = new File(itsHoldingDir, originalFile.getFilename());
				if (localJavaFile.exists())
				{
					theFile.setSize(localJavaFile.length());
					originalFile.setSize(localJavaFile.length());
				}
			}
		}
		catch (FtpException e)
		{
			// FTP reply code 550 is logged at debug as contention; any other FTP error goes to the
			// error log.
			if (e.getReplyCode() == 550)
			{
				Util_Logger.debug(logger, "Detected FTP get file contention error: " + e.getReplyCode() + ", " + e.getMessage() + " in thread " + theThreadId);
			}
			else
			{
				Util_Logger.error(logger, e, "Detected FTP error: " + e.getMessage() + " in thread " + theThreadId);
			}
		}
		catch (FileNotFoundException e)
		{
			Util_Logger.debug(logger, "Detected get file contention error: " + e.getMessage() + " in thread " + theThreadId);
		}
		catch (TooManyRequestsException e)
		{
			// Rate-limit errors are rethrown to the caller.
			throw e;
		}
		catch (Exception e)
		{
			Util_Logger.error(logger, e, "Detected download error: " + e.getMessage() + " in thread " + theThreadId);
		}
		// Created even when no file was retrieved. After a debug-logged failure the caller gets a
		// result with no local file; null is returned only when validation rejects.
		LocalFileDetails localFileDetails = new LocalFileDetails();
		if (originalFile != null)
		{
			// The file has been retrieved locally
			if (itsFileValidators != null)
			{
				// A null integrity result means the file was rejected, so the payload check is
				// skipped.
				localFileDetails.validationStatus = checkFileIntegrity(originalFile, acceptedValidationStatus);
				if (localFileDetails.validationStatus != null)
				{
					// The file format is valid
					ValidationModuleResult payloadResult = checkFilePayload(sourceConnection, theFile, theValidationConfigId, acceptedValidationStatus);
					// The payload was checked against theFile, the source info, and its events are
					// appended to the format result.
					if (payloadResult != null)
					{
						// The file payload is valid
						localFile = originalFile;
						localFileDetails.localFile = localFile;
						// Tag on the payload validation events
						localFileDetails.validationStatus.appendEvents(payloadResult);
					}
					else
					{
						// Do not process this file
						localFileDetails = null;
					}
				}
				else
				{
					// Do not process this file
					localFileDetails = null;
				}
				// Do we need to delete the file ?
				if (localFileDetails == null)
				{
					// Rejected downloads are removed from the holding directory; a failed delete
					// is ignored and the skip is still logged.
					try
					{
						// Make sure we don't try to process this content again
						File javaFile = new File(originalFile.getDirectory(), originalFile.getFilename());
						javaFile.delete();
					}
					catch (Exception e)
					{
						// Ignore
					}
					Util_Logger.error(logger, "Skipping processing of invalid file [" + theFile.getFilename() + "]");
				}
			}
			else
			{
				Util_Logger.debug(logger, "File validators are disabled");
				// Return the basic validation result
				localFile = originalFile;
				localFileDetails.localFile = localFile;
				// Without validators the result is marked complete without any events added.
				localFileDetails.validationStatus = new ValidationModuleResult(ValidationPayload.of(localFile));
				localFileDetails.validationStatus.completedValidation();
			}
			
			// Runs only for accepted files, in this order: file variables first, then the filename
			// mask, then the source variables merged under theVarNamePrefix.
			if (localFileDetails != null)
			{
				// Populate the local file variables
				localFileDetails.localFile.populateFileVariables(null);
				// Apply the filename mask to populate the variables
				localFileDetails.localFile.processFilenameMask(theInputFilenameMask);
				// Merge the source file variables into the local file using the given prefix
				localFileDetails.localFile.mergeEventParameters(theFile, theVarNamePrefix);
			}
		}

		return localFileDetails;
	}

	private ValidationModuleResult checkFileIntegrity(fsFileInfo localFile, ValidationModuleStatusEnum acceptedValidationStatus) throws ApplicationException
	{
		ValidationModuleResult validationEvent = null;
		FileValidatorFactory fvf = FileValidatorFactory.getInstance();
		try
		{
			// The result starts with the local file as payload, and exactly one FORMAT event is
			// added: INFO if the format is valid, ERROR if not.
			validationEvent = new ValidationModuleResult(ValidationPayload.of(localFile));
			boolean formatValid = fvf.processValidation(new File(localFile.getDirectory(), localFile.getFilename()), itsFileValidators);
			if (formatValid)
			{
				// Payload has valid format
				validationEvent
						.addEvent(new ValidationModuleEvent("FORMAT", "FORMAT_VALID", ValidationModuleSeverityEnum.INFO, ValidationModuleEventTypeEnum.FORMAT, "Payload has valid format"));
			} else {
                // Payload has invalid format
                validationEvent.addEvent(new ValidationModuleEvent("FORMAT", "FORMAT_INVALID", ValidationModuleSeverityEnum.ERROR, ValidationModuleEventTypeEnum.FORMAT,
					    		"Detected invalid source format for [" + localFile.getFilename() + "]"));
            }
			// If acceptedValidationStatus rejects the status derived from those events, null is
			// returned.
			if (!acceptedValidationStatus.isAccepted(validationEvent.getValidationStatus()))
			{
				// Not accepted for processing
				validationEvent = null;
			}
		}
		catch (Exception e)
		{
			Util_Logger.error(logger, "Error performing validation for file [" + localFile.getFilename() + "]");
		}
		return validationEvent;
	}

	private ValidationModuleResult checkFilePayload(fsConnectionInt sourceConnection, fsFileInfo localFile, String theValidationConfigId, ValidationModuleStatusEnum acceptedValidationStatus)
			throws ApplicationException
	{
		ValidationModuleResult validationEvent = null;
		try
		{
			// A blank config id means no payload validation, so a completed result with no events
			// is returned.
			if (Util.isBlank(theValidationConfigId))
			{
				validationEvent = new ValidationModuleResult(ValidationPayload.of(localFile));
				validationEvent.completedValidation();
			}
			else
			{
				// The provider is looked up by config id and a payload, then validates a fresh
				// payload of the same file.
				ValidationModuleResult localEvent = ValidationModuleFactory.getInstance().getValidationProvider(theValidationConfigId, ValidationPayload.of(localFile))
						.validatePayload(ValidationPayload.of(localFile));
				// A rejected result is logged with its summary and not assigned, so null is
				// returned.
				if (acceptedValidationStatus.isAccepted(localEvent.getValidationStatus()))
				{
					// Payload validated
					validationEvent = localEvent;
				}
				else
				{
					Util_Logger.errorNoRaise(logger, "Detected invalid payload for file [" + localFile.getFilename() + "] : " + localEvent.getSummary());
				}
			}
		}
		catch (Exception e)
		{
			// validationEvent is assigned only after acceptance, so after an exception it is still
			// null if returned.
			Util_Logger.error(logger, e, "Unable to validate payload for file [" + localFile.getFilename() + "] : " + e.getMessage());
		}
		return validationEvent;
	}
}
