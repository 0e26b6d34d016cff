package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.FileSystem.Local.fsConnectionLocal;
import au.com.dorrodor.Common.FileSystem.Locking.fsFileLockInt;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.ObjectUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebContent;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base class for physical data source client connections
 */
public abstract class fsConnectionBase implements fsConnectionInt
{

	private static Logger logger = LoggerFactory.getLogger(fsConnectionBase.class);

	// The ID / Name of the data source this connection is used to connect to
	private String itsDataSourceId;
	
	// The current API scope
	private String itsScope;
	
	// Refer to setLargeFileParams() caption below.
	private Long itsLargeFileThreshold;
	/**
	 * Stays 0 until setLargeFileParams is called.
	 */
	private int itsLargeFileChunkSize;
	
	/**
	 * Used only to delete local source files after a successful put.
	 */
	private fsConnectionLocal itsLocal;
	
    /**
     * Construct a data source object with no filters
     */
	public fsConnectionBase(String theDataSourceId, String theScope)
	{
		itsDataSourceId = theDataSourceId;
		itsScope = theScope;
		itsLocal = new fsConnectionLocal(theDataSourceId, false, null, null);
	}
	
	@Override
	public String getDataSourceId() {
		return itsDataSourceId;
	}

	@Override
	public String getDataSourceScope() {
		return itsScope;
	}
	
	/**
	 * Large files use specified chunking when put/get
     *
	 * @return int
	 */
	public int getLargeFileChunkSize() {
		return itsLargeFileChunkSize;
	}
	
	/**
	 * Set the large file threshold and chunking size. If a file is larger than the threshold, it will be put as a large 
	 * file in chunks of specified size. If threshold is null, large files are disabled
	 * @param theLargeFileThreshold  Threshold size in bytes
	 * @param theLargeFileChunkSize  Sets the chunk size.
     */
	public void setLargeFileParams(Long theLargeFileThreshold, Integer theLargeFileChunkSize) {
		itsLargeFileThreshold = theLargeFileThreshold;
		// Unboxing throws NullPointerException if the chunk size is null, even when the threshold
		// is null.
		itsLargeFileChunkSize = theLargeFileChunkSize;
	}
	
	/**
	 * To be overridden by subclasses for putting files to storage in chunks
     */
	public void putFileLarge(fsFileInfo sourceFile, String destDirectory, Date theModifiedDateTime, fsFileLockInt theLock) throws Exception {
		throw(new UnsupportedOperationException("Large file put operation not implemented"));
	}

	/**
	 * Put a source file to a destination
	 * @param sourceFile The source file to be written
	 * @param destDirectory The destination directory of the file (if it can be changed)
	 * @param deleteSource Delete the source file after moving when successful
	 * @param ackDirectory Not used by this implementation
	 * @return status of the process
	 */
    @Override
	public fsProcessStatus putFile(fsFileInfo sourceFile, String destDirectory, boolean deleteSource, String ackDirectory) throws Exception {
    	// Stays unsuccessful unless every step completes. Errors are logged and not rethrown, so
    	// callers must check the status.
    	fsProcessStatus returnStatus = new fsProcessStatus();
    	
		try
		{
			boolean isLargeFile = false;
			if (itsLargeFileThreshold != null) {
			    // Determine whether this is to be handled as a large file in chunks
			    isLargeFile = (sourceFile.getSize() > itsLargeFileThreshold);
			}
			
			if (isLargeFile) {
			    // Subclasses that do not override putFileLarge throw here; the error is caught
			    // below and the put fails.
			    this.putFileLarge(sourceFile, destDirectory, sourceFile.getModifiedDate(), null);
			} else {
			    // Read data from temp store
			    byte[] sourcedata = Files.readAllBytes(Paths.get(sourceFile.getDirectory(), sourceFile.getFilename()));
    		    writeData(destDirectory, sourceFile.getFilename(), sourcedata, sourceFile.getModifiedDate(), null);
			}
			
			// The source is deleted only after the write has succeeded.
			if (deleteSource) {
				itsLocal.deleteFile(sourceFile);
			}
			returnStatus.setProcessSuccess();
			
		}
		catch (Exception e)
		{
			Util_Logger.error(logger, e, "Error putting file " + sourceFile.getFilename() + " to storage: " + e.getMessage());
		}
    	return returnStatus;
    }
	
	/**
	 * Basic method to read file data using a local file operation
	 */
    @Override
	public byte[] readData(fsFileInfo sourceFile) throws Exception {
		
		// Returns null on any failure; the error is logged, not thrown.
		byte[] result = null;
		Path tempPath = null;
		Path tempDirPath = null;
		
		try
		{
			tempDirPath = Files.createTempDirectory("fsread");
			String tempDir = tempDirPath.toString();
			// The file is copied under its own name into a temp directory created for this read
			// alone.
			this.getFile(sourceFile, tempDir);
			
			// Read data from temp store
			tempPath = Paths.get(tempDir, sourceFile.getFilename());
			result = Files.readAllBytes(tempPath);
		}
		catch (Exception e)
		{
			Util_Logger.error(logger, e, "Error reading file " + sourceFile.getFilename() + ": " + e.getMessage());
		}
		finally
		{
			// The temporary copy is removed even when the read fails.
			if (tempPath != null) {
				// Remove the temporary file
				FileUtilities.deleteFile(tempPath.toString());
			}
			if (tempDirPath != null) {
				// Remove the temporary directory
				tempDirPath.toFile().delete();
			}
		}
		
		return result;
	}
    
	@Override
	public void releaseFileLock(fsFileInfo theFile) {
		theFile.releaseLock();
	}
    
    @Override
    public void deleteFile(fsFileInfo sourceFile) throws Exception {
    	deleteFile(sourceFile.getDirectory(), sourceFile.getFilename());
    }
    
	@Override
	public void startProcess(fsFileInfo sourceFile) throws Exception {
		// No implementation
	}
	
	@Override
	public void endProcess(fsFileInfo sourceFile, boolean isSource) throws Exception {
		// No implementation
	}

	@Override
	public boolean pingTest() {
		
		boolean result = false;
		
		try {
		
			// The check passes if the config can be fetched and, when a base directory is set,
			// that directory can be listed.
			DataSourceConfigBase cfg = FilesystemManager.getInstance().getDataSourceConfig(itsDataSourceId);
			
			boolean configSupportsDirList = false;
			
			if (!Util.isBlank(cfg.getBaseDir())) {
				// Basic directory listing to test
				listFiles(cfg.getBaseDir(), new fsConnectionFileFilter(), null);
				configSupportsDirList = true;
			}
			
			if (!configSupportsDirList) {
				Util_Logger.warning(logger, "Data source directory is not defined, connectivity test may be incomplete");
			}
			
			result = true;
			
		} catch (Exception e) {
			
			Util_Logger.errorNoRaise(logger, e, "Error connecting to data source [" + itsDataSourceId + "]: " + e.getMessage());
			
		}
		
		return result;
	}
	
	/**
	 * Called by subclass to write ack details
	 * @param sourceFile The source file that was accepted for submission (fills our response)
	 * @param theAckDirectory The local directory to write the acknowledgement to (if supported)
	 * @param theResponse Response text
	 * @return file written
	 * @throws ApplicationException
	 */
    protected fsFileInfo writeAckFile(fsFileInfo sourceFile, String theAckDirectory, String theResponse) throws ApplicationException {
    	
    	// Stays null when the response is blank or the write fails.
    	fsFileInfo result = null;
    	String resultFilePath = "";
    	
    	// If we have something to write...
    	if (!Util.isBlank(theResponse)) {
	    	
			try {
				// For example, "data.xml" gives "data_RESPONSE.xml".
				String newFilename = sourceFile.getName() + "_RESPONSE." + sourceFile.getExtension();
				
				// Write the acknowledgement response
				resultFilePath = theAckDirectory + "/" + newFilename;
				File fp = new File(resultFilePath);
				
		        try (FileOutputStream stream = new FileOutputStream(fp)) {
		        	// Uses the platform default charset.
		        	stream.write(theResponse.getBytes());
		        	stream.flush();
		        }
		        
		        result = new fsFileInfo(fp);
		        // The event data is deep-cloned so the acknowledgment does not share mutable state
		        // with the source file.
		        result.setEventData(ObjectUtilities.deepClone(sourceFile.getEventData()));
		        
			} catch (Exception e) {
				Util_Logger.error(logger, e, "Error writing acknowledgement response for submission of " + sourceFile.getFilename() + ": " + e.getMessage());
			}
    	}
		
		return result;
    }
    
    /**
     * Matches the extension case-insensitively. Any extension other than xml, json, csv or txt
     * throws.
     */
    public WebContent.MediaType getMediaType(String theFilename) throws Exception {
    	
    	WebContent.MediaType result;
    	
    	if (theFilename.toLowerCase().endsWith(".xml")) {
    		result = WebContent.MediaType.TEXT_XML;
    	}
    	else if (theFilename.toLowerCase().endsWith(".json")) {
    		result = WebContent.MediaType.APPLICATION_JSON;
    	}
    	else if (theFilename.toLowerCase().endsWith(".csv")) {
    		result = WebContent.MediaType.TEXT_CSV;
    	}
    	else if (theFilename.toLowerCase().endsWith(".txt")) {
    		result = WebContent.MediaType.TEXT_PLAIN;
    	}
    	else {
    		throw new Exception("Unsupported media type in source " + theFilename);
    	}
    	
    	return result;
    	
    }
    
    @Override
    public boolean supportsRename() {
    	return true;
    }
	
	
}
