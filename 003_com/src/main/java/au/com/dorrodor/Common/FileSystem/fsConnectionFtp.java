package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.FTP.FtpConnectionInt;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * fsConnectionFtp
 * 
 * Connection to a FTP server
 * 
 */
public class fsConnectionFtp extends fsConnectionBase
{
	private static Logger itsLog = LoggerFactory.getLogger(fsConnectionFtp.class);	
	
	/** Underlying FTP connection */
	private FtpConnectionInt itsConnection;

	/** Identifier for source */
	private String itsDataSourceId;
	
	/** Local connection used to put files to local filesystem */
	private fsConnectionLocal itsLocal;
	
	/**
     * Create an instance of a FTP connection
     * @param theConnection FTP connection to use
     * @param theDataSourceId Identifier for source
     */
	@SuppressFBWarnings(value="EI_EXPOSE_REP2", justification="Class is consumed by trusted code") 
	public fsConnectionFtp(FtpConnectionInt theConnection, String theDataSourceId) 
	{
		super(theDataSourceId);
		itsConnection = theConnection;
		itsDataSourceId = theDataSourceId;
		// A separate local connection is kept so downloads, temp uploads and source deletions on
		// this machine go through the same local rules as the rest of the system.
		itsLocal = new fsConnectionLocal(theDataSourceId, false);
	}

	/**
     * Get the connection identifier for this connection
     * @return Connection identifier
     */
	@Override
	public String getDataSourceId() 
	{
		return itsDataSourceId;
	}

	/**
     * Get the underlying FTP connection
     * @return Get the underlying connection
     */
	protected FtpConnectionInt getConnection()
	{
		return itsConnection;
	}
	
	/**
     * Does this connection type support retrieving file timestamps when
     * calling getFile? 
     * @return true
     */
    @Override
    public boolean supportsFileTimestamps()
    {
    	return(true);
    }
    
    /**
     * Does getFile support receiving in one file format and outputting in
     * another?
     * @return true
     */
    @Override
    public boolean supportsFileMasks()
    {
    	return(true);
    }
    
    /**
     * Resolve a file specification for file transfer (local and remote). 
     * @param theSpec Filename specification
     * @return Resolved file name specification
     */
    @Override
    public fsFileInfo resolveFilenameSpec(String theSpec) throws Exception
    {
    	fsFileInfo theFile = new fsFileInfo();
    	
    	// Only '/' is recognised as the separator, so a backslash-only path is rejected. Example:
    	// "/in/data/a.csv" gives directory "/in/data" and filename "a.csv".
    	int theIndex = theSpec.lastIndexOf("/");
    	
    	if (theIndex < 0)
    	{
    		// A spec with no slash is rejected rather than treated as a bare filename in the
    		// current directory.
    		throw new Exception("Missing folder specification (/) in filename [" + theSpec + "]");
    	}
    	
    	// Directory before final slash, filename after it
    	theFile.setDirectory(theSpec.substring(0,theIndex));
    	// A trailing slash, as in "/in/", yields an empty filename, not an error.
    	theFile.setFilename(theSpec.substring(theIndex + 1));
    	
    	return(theFile);
    }
	
    /**
     * Create a directory to put files in
     * @param theDirectory Name of directory to create
     */
    @Override
    public void makeDir(String theDirectory) throws Exception
    {
    	itsConnection.mkdir(theDirectory);
    }

    /**
     * Change current working direcotry
     * @param theDirectory Name of directory to change to
     */
    @Override
    public void changeDir(String theDirectory) throws Exception
    {
    	itsConnection.chdir(theDirectory);
    }
	
	/**
     * List the files in the specified directory
     * @param sourceDirectory Name of directory
     * @param filter Optional filter
     * @return Map of files found, indexed by filename
     */
    @Override
    public Map<String, fsFileInfo> listFiles(String sourceDirectory,
    										 fsConnectionFileFilterInt filter, 
    										 String eventConsumerId) throws Exception
	{
		Map<String, fsFileInfo> theMap = new HashMap<String, fsFileInfo>();
		
		// A null result from dir is treated as an empty directory rather than an error.
		fsFileInfo[] theFiles = itsConnection.dir(sourceDirectory, filter);
	
		if (theFiles != null)
		{
			for (fsFileInfo theFile : theFiles)
			{
				// Entries are keyed by bare filename, so a duplicate name in the listing
				// overwrites the earlier entry.
				theMap.put(theFile.getFilename(), theFile);
			}
		}
		
		return(theMap);
	}
	
	/**
     * Get a file from this connection, returned in fsFileInfo structure
     * @param sourceFile Details of file to get
     * @param destDirectory Local directory to store the file in
     * @return Details of the local copy of the file
     */
    @Override
    public fsFileInfo getFile(fsFileInfo sourceFile, String destDirectory) throws Exception
	{
    	// Make sure we're in directory of source file
    	itsConnection.chdir(sourceFile.getDirectory());
    	
    	// Get the file
    	itsConnection.get(destDirectory, sourceFile.getFilename());
    	
    	// Set last modified time
    	File theLocalFile = new File(itsLocal.fixDir(destDirectory) + File.separatorChar + sourceFile.getFilename());
    	
    	// The timestamp is copied only when the listing supplied one; a failure is logged and the
    	// download still counts as good.
    	if (sourceFile.getModifiedDate() != null)
    	{
    		boolean theSetDatesWorkedFlag = theLocalFile.setLastModified(sourceFile.getModifiedDate().getTime());
    		if (theSetDatesWorkedFlag == false)
    		{
    			Util_Logger.warning(itsLog, "Unable to set modified time on file [" + theLocalFile.getName() + "]");
    		}
    	}
    	
    	// Clone fileinfo and update directory (will be full path of local file),
    	// other fields should be the same
    	fsFileInfo theDestFile = new fsFileInfo(sourceFile);
    	// The copy keeps the remote filename and other fields but points at the local directory,
    	// so callers can hand it straight to local operations.
    	theDestFile.setDirectory(destDirectory);
    	
    	return(theDestFile);
	}

    /**
     * Write array of bytes to a file on the connection
     * @param destDirectory Target directory
     * @param theFilename Target filename
     * @param theData Data to write
     * @param theModifiedDateTime Last modification time to set on file
     * @param theTargetFileLockOptions Lock options
     */
    @SuppressFBWarnings(value="NP_NULL_ON_SOME_PATH_FROM_RETURN_VALUE", justification="File will always have a parent directory and a filename so will never return null from either of these methods") 
    @Override
    public void writeData(String destDirectory, 
    		              String theFilename,
    		              byte[] theData,
    		              Date theModifiedDateTime,
    		              fsFileLockInt theTargetFileLockOptions) throws Exception
    {
    	// Temp file used to upload from
    	Path theTmpFile = null;
    	
    	// The temp file is deleted in finally so it is removed whether the write, chdir or put
    	// succeeds or throws.
    	try
    	{
	    	// Create temp file to upload
    		theTmpFile = Files.createTempFile("ftp_upload_" + itsDataSourceId, ".tmp");
    		
    		// Write data to temp file
    		Files.write(theTmpFile, theData);
    		
    		// Upload to target
        	itsConnection.chdir(destDirectory);
        	// The upload is sent directly under the final name; the lock options argument is not
        	// used here.
        	itsConnection.put(theTmpFile.toString(), theFilename);
    	}
    	finally
    	{
    		// Delete temp file
    		if (theTmpFile != null)
    		{
    			// Deletion goes through the local connection with the parent directory and name
    			// split out, since temp files always live in a directory.
    			itsLocal.deleteFile(theTmpFile.getParent().toString(), theTmpFile.getFileName().toString());
    		}
    	}
    }
    
    /**
     * Put a file to this connection, generating processing status 
     * @param sourceFile Details of file to put
     * @param destDirectory Directory to put file in
     * @param deleteSourceOnSuccess If true, delete the source file if transfer is successful
     * @param ackDirectory If specified, previously downloaded ack directory command
     * @return Status of put request
     */
    @Override
    public fsProcessStatus putFile(fsFileInfo sourceFile, String destDirectory, boolean deleteSourceOnSuccess, String ackDirectory) throws Exception
	{
    	// The status is marked successful only after put returns; any exception propagates and no
    	// status is returned.
    	fsProcessStatus theStatus = new fsProcessStatus();
    	
    	// Make sure we're in the right directory on the ftp server
    	itsConnection.chdir(destDirectory);
    	
    	// Upload file to the server
    	itsConnection.put(sourceFile.getDirectory() + "/" + sourceFile.getFilename(), sourceFile.getFilename());
    	
    	// Success, delete source if requested
    	if (deleteSourceOnSuccess) itsLocal.deleteFile(sourceFile);

    	// Set success
    	theStatus.setProcessSuccess();
    	
    	return(theStatus);
	}
    
    /**
     * Delete a file on this connection
     * @param sourceDirectory Directory the file is in
     * @param theFilename Filename to delete
     */
    @Override
    public void deleteFile(String sourceDirectory, String theFilename) throws Exception
    {
    	// Make sure we're in the right directory on the ftp server
    	itsConnection.chdir(sourceDirectory);
    	
    	// Delete the file
    	itsConnection.delete(theFilename);
    }
    
    /**
     * Set the maximum bandwidth in to or from this connection in bytes per second
     * @param theBytesPerSecond Number of bytes to transfer per second
     */
    @Override
    public void setBandwidthThrottle(int theBytesPerSecond)
    {
    	itsConnection.setBandwidthThrottle(theBytesPerSecond);
    }
    
    /**
     * Set size of local buffer used during transfer of file
     * @param theBufferSize Size of transfer buffer (in bytes)
     */
    @Override
    public void setTransferBufferSize(int theBufferSize)
    {
    	itsConnection.setTransferBufferSize(theBufferSize);
    }

    /**
     * Disconnect this connection
     */
    @Override
    public void disconnect() throws Exception
    {
    	itsConnection.disconnect();
    }

    /**
     * Does the specified file exist in the directory on this connection?
     * @param theDirectory Directory to check
     * @param theFileName File to look for
     * @return True if file exists, otherwise false
     */
    @Override
    public boolean exists(String theDirectory, String theFileName) throws Exception
    {
    	return(itsConnection.exists(theDirectory, theFileName));
    }

    /**
     * Does the specified file exist on this connection?
     * @param theFileInfo File to check
     * @return True if file exists, otherwise false
     */
    @Override
    public boolean exists(fsFileInfo theFileInfo) throws Exception
    {
    	return(itsConnection.exists(theFileInfo));
    }
    
    /**
     * Rename a file
     * 
     * @param sourceDirectory Source directory to rename initial file in
     * @param theOldFilename Current filename
     * @param destDirectory Destination directory
     * @param theNewFilename new filename
     */
    @Override
    public void renameFile(String sourceDirectory, String theOldFilename, String destDirectory, String theNewFilename)  throws Exception
    {
    	// Make sure we're in the right directory on the ftp server
    	itsConnection.chdir(sourceDirectory);
    	
    	// Both paths are joined with '/', so the directories should not end with a slash or the
    	// path will contain "//".
    	itsConnection.rename(sourceDirectory + "/" + theOldFilename,destDirectory + "/" + theNewFilename);
    }
    
    /**
	 * Should file sync operations be logged?
	 * 
	 * @return true
	 */
    @Override
	public boolean logOperations()
    {
		return(true);
    }

    /**
     * Lock a file.  As the implementation will depend on ftp server,
     * this class returns a fsFileLockNone object - no file locking is done.
     * 
     * @param theFile File to lock
     */
	@Override
	public fsFileLockInt lockFile(fsFileInfo theFile) 
	{
		// No locking is done; callers get a no-op lock so they can use the same lock handling for
		// every connection type.
		return(new fsFileLockNone());
	}
}
