package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebContent;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is the base class for all connection objects
 */
public abstract class fsConnectionBase implements fsConnectionInt {
	private static Logger logger = LoggerFactory.getLogger(fsConnectionBase.class);
	
	/** Data source ID */	
	private String itsDataSourceId;
	
	/** A helper object for working with local files */
	private fsConnectionLocal itsLocal;
	
	/**
	 * Constructor which initialises the connection
	 * 
	 * @param theDataSourceId the data source ID
	 */
	public fsConnectionBase(String theDataSourceId) {
		itsDataSourceId = theDataSourceId;
		itsLocal = new fsConnectionLocal(theDataSourceId,false);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * au.com.dorrodor.Common.FileSystem.fsConnectionInt#putFile(au.com.dorrodor.Common.
	 * FileSystem.fsFileInfo, java.lang.String, boolean, java.lang.String)
	 */
	@Override
	public fsProcessStatus putFile(fsFileInfo theSourceFile, String theDestinationPath, boolean doDeleteSourceFiles, String theAckDirectory) throws Exception {
		fsProcessStatus myStatus = new fsProcessStatus();
		
		// Get the file data
		try {
			// Get the bytes and write to the destination adapter
			byte[] myData = Files.readAllBytes(Paths.get(theSourceFile.getDirectory(),theSourceFile.getFilename()));
			// writeData implementations may log failures without throwing. In that case success is
			// still recorded here and the source file can still be deleted.
			writeData(theDestinationPath,theSourceFile.getFilename(),myData,theSourceFile.getModifiedDate(),null);
			
			// Delete 
			if (doDeleteSourceFiles)
				itsLocal.deleteFile(theSourceFile);
			
			myStatus.setProcessSuccess();
		}
		catch (Exception theException) {
			Util_Logger.error(logger,"Error putting file "+theSourceFile.getFilename()+" to storage: "+theException.getMessage(),theException);
		}
		return myStatus;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see au.com.dorrodor.Common.FileSystem.fsConnectionInt#readData(au.com.dorrodor.Common.FileSystem.fsFileInfo)
	 */
	@Override
	public byte[] readData(fsFileInfo theSourceFile) throws Exception {
		byte[] myData = null;
		Path myTempFile = null;
		Path myTempDir = null;
		try {
			// Transfer file to temp directory from source adapter
			myTempDir = Files.createTempDirectory("fsread");
			String myTempPath = myTempDir.toString();
			// The fetched file goes into a new directory under the JVM temp directory, under the source's own filename.
			// Each read uses its own directory, so concurrent reads of the same name do not share a temp path.
			getFile(theSourceFile,myTempPath);
			
			// Read the temp file into a byte array
			myTempFile = Paths.get(myTempPath,theSourceFile.getFilename());
			// If getFile failed quietly, this read fails and the error is logged, so null is
			// returned.
			myData = Files.readAllBytes(myTempFile);
		}
		catch (Exception theException) {
			Util_Logger.error(logger,"Error reading file "+theSourceFile.getFilename()+": "+theException.getMessage(),theException);
		}
		finally {			
			// Delete the temp file
			if (myTempFile != null)
				FileUtilities.deleteFile(myTempFile.toString());
			if (myTempDir != null)
				myTempDir.toFile().delete();
		}
		
		return myData;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see au.com.dorrodor.Common.FileSystem.fsConnectionInt#releaseFileLock(au.com.dorrodor.Common.FileSystem.fsFileInfo)
	 */
	@Override
	public void releaseFileLock(fsFileInfo theFile) {
		theFile.releaseLock();
	}
	
	/*
	 * (non-Javadoc)
	 * @see au.com.dorrodor.Common.FileSystem.fsConnectionInt#deleteFile(au.com.dorrodor.Common.FileSystem.fsFileInfo)
	 */
	@Override
	public void deleteFile(fsFileInfo theFile) throws Exception {
		deleteFile(theFile.getDirectory(),theFile.getFilename());
	}
	
	/**
	 * Create an acknowledgement file for the source file and return an object
	 * representing it
	 * 
	 * @param theSourceFile the source file event
	 * @param theAckDirectory the destination directory for the acknowledgement file
	 * @param theResponse the response data to write to the file
	 * @throws ApplicationException on error
	 */
	protected fsFileInfo writeAckFile(fsFileInfo theSourceFile, String theAckDirectory, String theResponse) throws ApplicationException {
		fsFileInfo myFile = null;
		// When the response is blank, no file is written and null is returned.
		if (!Util.isBlank(theResponse)) {
			try {
				// The acknowledgement is named "<name>_RESPONSE.<extension>" in the ack directory
				// and replaces any existing file of that name.
				File myRespFile = new File(theAckDirectory+"/"+theSourceFile.getName()+"_RESPONSE."+theSourceFile.getExtension());
				try (FileOutputStream myOut = new FileOutputStream(myRespFile)) {
					// The response is encoded with the platform default charset.
					myOut.write(theResponse.getBytes());
					myOut.flush();
				}
				myFile = new fsFileInfo(myRespFile);
				myFile.setEventData(theSourceFile.getEventData());
			}
			catch (Exception theException) {
				Util_Logger.error(logger,"Error writing acknowledgement response for submission of "+theSourceFile.getFilename()+": "+theException.getMessage(),theException);
			}
		}
		return myFile;
	}
	
	/**
	 * Returns the media type of the file 
	 * @param theFilename the file name
	 * @throws Exception if the file extension is not supported
	 */
	public WebContent.MediaType getMediaType(String theFilename) throws Exception {
		WebContent.MediaType myMediaType;
		// The extension match ignores case; any extension outside the four listed raises an
		// exception.
		if (theFilename.toLowerCase().endsWith(".xml"))
			myMediaType =  WebContent.MediaType.TEXT_XML;
		else if (theFilename.toLowerCase().endsWith(".json"))
			myMediaType =  WebContent.MediaType.APPLICATION_JSON;
		else if (theFilename.toLowerCase().endsWith(".csv"))
			myMediaType =  WebContent.MediaType.TEXT_CSV;
		else if (theFilename.toLowerCase().endsWith(".txt"))
			myMediaType =  WebContent.MediaType.TEXT_PLAIN;
		else {
			throw new Exception("Unsupported media type in source "+theFilename);
		}
		return myMediaType;
	}
}
