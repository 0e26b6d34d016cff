package au.com.dorrodor.Common.FileSystem.Local;

import au.com.dorrodor.Common.FileSystem.DataSourceConfigBase;
import au.com.dorrodor.Common.FileSystem.FilesystemManager;
import au.com.dorrodor.Common.FileSystem.Locking.fsFileLockInt;
import au.com.dorrodor.Common.FileSystem.Locking.fsFileLockLocal;
import au.com.dorrodor.Common.FileSystem.Locking.fsFileLockNone;
import au.com.dorrodor.Common.FileSystem.fsConnectionFileFilter;
import au.com.dorrodor.Common.FileSystem.fsConnectionFileFilterInt;
import au.com.dorrodor.Common.FileSystem.fsConnectionInt;
import au.com.dorrodor.Common.FileSystem.fsConnectionLocalFilter;
import au.com.dorrodor.Common.FileSystem.fsEventData;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.FileSystem.fsFileTypeEnum;
import au.com.dorrodor.Common.FileSystem.fsProcessStatus;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local filesystem implementation class.
 * 
 * Simple implementation of filesystem using underlying local filesystem
 */
public class fsConnectionLocal implements fsConnectionInt
{
    private static Logger logger = LoggerFactory.getLogger(fsConnectionLocal.class);

    private String itsDataSourceId;
    private String itsScope;
	private boolean itsEnableLocking;
	private String itsTempFileExtension;
    private String itsCurrentDir;
    private String itsPathSeparator;

	/**
	 * Constructor.
	 */
	public fsConnectionLocal(String theDataSourceId, boolean enableLocking, String tempFileExtension, String theScope)
	{
		itsDataSourceId = theDataSourceId;
		itsScope = theScope;
		itsEnableLocking = enableLocking;
		itsTempFileExtension = tempFileExtension;
		itsPathSeparator = Character.toString(File.separatorChar);
		
	}

	/**
	 * Returns the configuration keyword to identify the underlying data source instance
	 * @return Data source ID
	 */
	@Override
	public String getDataSourceId()
	{
		return itsDataSourceId;
	}

	/**
	 * Returns the scope of the underlying data source instance.
	 * @return  String
	 */
	@Override
	public String getDataSourceScope() {
		return itsScope;
	}
    
    /**
     * True if the type of connection supports setting file timestamps
     * 
     * @return true
     */
	@Override
	public boolean supportsFileTimestamps()
    {
        return true;
    }

    /**
     * True if the type of connection supports searching using file masks (e.g. *.txt)
     * 
     * @return true
     */
	@Override
	public boolean supportsFileMasks()
    {
        return true;
    }

    /**
     * True if the type of connection implements a file re-name operation
     * 
     * @return true
     */
	@Override
	public boolean supportsRename()
    {
        return true;
    }
	
	/**
	 * Given a combined file/directory name, it is resolved to the file name and directory
	 * components.
	 * @param theFilename Name of file or whole file path
	 * @return file information object
	 */
	@Override
	public fsFileInfo resolveFilenameSpec(String theFilename) throws Exception {
		fsFileInfo info = new fsFileInfo();
		File f = new File(theFilename).getAbsoluteFile();
		info.setDirectory(f.getParent());
		info.setFilename(f.getName());
		return info;
	}

    /**
     * Create a new directory.
     * @param theDirectory Full path of directory to create
     */
	@Override
	public void makeDir(String theDirectory) throws Exception {
		File dir = new File(theDirectory);
		if (!dir.exists())
		{
			Util_Logger.info(logger, "Creating local directory: "+dir.getPath());
			if (!dir.mkdirs()) {
				throw new Exception("Error creating new directory "+dir.getPath());
	  		}
		}
	}

    /**
     * Change the current working directory.
     * @param theDirectory Full path of directory to change to (needs to exist)
     */
	@Override
	public void changeDir(String theDirectory) throws Exception {
        itsCurrentDir = theDirectory;
		File f = new File(theDirectory);
		if (!f.exists())
			      throw new Exception("Error changing to non-existant local directory "+theDirectory);
		if (!f.isDirectory())
			      throw new Exception("Error changing to local directory "+theDirectory+", this is not a directory");
	}
	
    /**
     * List the files in a directory.
     * @param sourceDirectory Directory location to search
     * @param theFilter Filename filter to apply.
     * @param events Event source binding; not supported, must be null.
     */
    @Override
    @SuppressFBWarnings(value="DM_STRING_CTOR", justification="Avoid holding object references")
    public Map<String,fsFileInfo> listFiles(String sourceDirectory, fsConnectionFileFilterInt theFilter,List<fsEventData>events) throws Exception
    {
        Map<String,fsFileInfo> data;
        File dir = null;
        File[] listOfFiles;

        // Case-insensitive keys, so names differing only in case collapse to one entry and the
        // last one listed wins.
        data = new TreeMap<String,fsFileInfo>(String.CASE_INSENSITIVE_ORDER);

        // Event bindings are rejected before any filesystem access.
        if (events != null)
        	throw new Exception("Local connection does not support an event source binding");
        	
        dir = new File(sourceDirectory);
        listOfFiles = dir.listFiles(new fsConnectionLocalFilter(theFilter));
        // listFiles returns null when the path is not a directory or cannot be read, giving an
        // empty map rather than an error.
        if (listOfFiles != null)
        {
            for (File file : listOfFiles)
            {
                fsFileInfo f = new fsFileInfo();
                
                // Fresh String copies so the map holds no references into the File objects (see
                // the FindBugs suppression above).
                f.setDirectory(new String(sourceDirectory));
                f.setFilename(new String(file.getName()));
                f.setSize(file.length());
                f.setModifiedDate(new Date(file.lastModified()),true);
                if (file.isDirectory()) {
					f.setFileType(fsFileTypeEnum.DIRECTORY);
                } else {
					f.setFileType(fsFileTypeEnum.FILE);
                }
                data.put(f.getFilename(),f);
            }
            listOfFiles = null;
            dir = null;
        }
        return data;
    }
    
    /**
     * Copy a file.
     * @param sourceFile File to get.
     * @param theLocalPath Local destination path of file.
     * @return The new file as a File object.
     */
	private File copyFile(fsFileInfo sourceFile, String theLocalPath) throws Exception  {
		
		File origFile = new File(sourceFile.getDirectory()+itsPathSeparator+sourceFile.getFilename());
	  	File localFile = new File(theLocalPath+itsPathSeparator+sourceFile.getFilename()); 
		
	  	try {
	  		// Need to check if its a file transfer lock or simple read/write file locking
	  		// For file transfer there needs to be an atomic move/rename from the transfer
	  		// File to the actual file.
	  		if (sourceFile.processWithLock())
	  		{
	  			if (!sourceFile.hasValidLock())
	  				throw new Exception("Error copying "+origFile.getPath()+" to "+localFile.getPath()+
		  				" as file lock is not valid");
	  			
				// Reads through the held lock because the locked file cannot be opened normally
				// while the lock is held.
				byte[] data = sourceFile.getLockData().readLockedFileContents();
		  		// Now write the data to the destination file and apply the lock
				// In this case we don't need to actually inactivate the file locking, since
				// we want to write the data into the datastream.  Writing in this case needs
				// to be done with an exclusive lock held on the file.
				writeData(theLocalPath,sourceFile.getFilename(),data,sourceFile.getModifiedDate(),null);
	  		}
	  		else
	  			FileUtilities.copy(origFile, localFile);
	  		
	  		
	  	} catch (Exception ex) {
	  	    Util_Logger.error(logger, ex, "Error copying "+origFile.getPath()+" to "+localFile.getPath()+": "+ex.getMessage());
	  	}
	  	// Runs even after a failed copy, in which case setting the time fails and only a warning
	  	// is logged.
	  	if ((sourceFile.getModifiedDate() != null) &&
	  		(!localFile.setLastModified(sourceFile.getModifiedDate().getTime())))
				Util_Logger.warning(logger, "Unable to set modified time on file ["+localFile.getName()+"]");

		return localFile;
	}

    /**
     * Move a file within the same filesystem.
     * @param sourceDirectory Source directory.
     * @param destDirectory Destination directory.
     * @param theFilename Filename.
     * @param theModifiedDateTime Updated modification date of file to set to
     */
	private void moveFile(String sourceDirectory, String destDirectory, String theFilename, Date theModifiedDateTime) throws Exception {
	  	File origFile = new File(sourceDirectory+itsPathSeparator+theFilename);
	  	File localFile = new File(destDirectory+itsPathSeparator+theFilename); 
	  	try {
	    	// Rename failures are only logged, so a failed move is not visible to putFile.
	    	FileUtilities.renameFile(origFile,localFile);
	  	} catch (Exception ex) {
	  	    Util_Logger.error(logger, ex, "Error moving "+origFile.getPath()+" to "+localFile.getPath()+": "+ex.getMessage());
	  	}
	  	if ((theModifiedDateTime != null) &&
		  		(!localFile.setLastModified(theModifiedDateTime.getTime())))
			Util_Logger.warning(logger, "Unable to set modified time on file ["+localFile.getName()+"]");
	}

    /**
     * Read the contents of a file based on the file information.
     * @param sourceFile File to read
     * @return Byte array loaded with file data or NULL if there was a problem with the file
     */
	@Override
	public byte[] readData(fsFileInfo sourceFile) throws Exception
	{
		byte[] data=null;
		try {
			// Check to see if this is a file with a loaded lock.
			boolean itsLockReq = true;
			// A lock that does not implement locking (fsFileLockNone) is treated as no lock and
			// the file is read directly.
			fsFileLockInt l = sourceFile.getLockData();
			if ((l != null) && l.implementsLock())
			{			
				// A held but invalid lock makes the read fail; the exception is logged and null
				// returned.
				if (!l.isValid())
					throw new Exception("Invalid lock");
				itsLockReq = false;
			}

			if (itsLockReq)
			{
				// No lock is held, so read the file directly
				data = Files.readAllBytes(Paths.get(sourceFile.getDirectory(), sourceFile.getFilename()));
			}
			else
			{
				data = l.readLockedFileContents();
			}
	    } catch (Exception ex) {
	        // Errors are swallowed here, so callers must check for a null result.
	        Util_Logger.error(logger, ex, "Error reading file " + sourceFile.getFilename()+": "+ex.getMessage());
	    } 
		return data;
	}
	
    /**
     * Get a file for local processing. It is the callers responsibility to delete the local copy of this file.
     * @param sourceFile File to get. This will have file locking details populated if file locking is
     *           supported and requested
     * @param theLocalPath Local destination path of file
     * @return The new file as a File object.
     */
	@Override
	public fsFileInfo getFile(fsFileInfo sourceFile, String theLocalPath)
			throws Exception {
	  	File localFile = copyFile(sourceFile,theLocalPath); 
		return  new fsFileInfo(localFile);
	}
	
    /**
     * Write a file to the data source. If a lock object is provided, then it is applied to the file and remains active after the file write (in this case, 
     * the caller is responsible for disabling the lock). If the filesystem does not support locking the theLock parameter will be ignored.
     *
     * @param destDirectory Output directory
     * @param theFilename Name of the file to write.
     * @param theData Data to write to the file.
     * @param theModifiedDateTime Modification date to set on the written file, if not null.
     * @param theLock Lock already held on the file, or null to take a temporary lock for the write
     */
	@Override
	public void writeData(String destDirectory, String theFilename, byte[] theData, Date theModifiedDateTime, fsFileLockInt theLock) throws Exception {
		// Ends up as either the caller's lock or a temporary one; only the temporary one is
		// released in finally.
		fsFileLockInt l = null;
		boolean itsLockReq = true;
		try {
			// Check to see if a lock has been supplied with the file.
			if ((theLock != null) && theLock.implementsLock()) // Do we have some locking implemented for the filesystem
			{			
				if (!theLock.isValid()) // Is the lock to be applied to the file valid
					throw new Exception("Invalid lock");
				// At this point, we do not need to request an exclusive lock on the file while we write it. The calling
				// entity has already applied a lock to the file that will need to be maintained.
				itsLockReq = false;
				l = theLock;
			}
			
			// Arguably is it better to check for itsLockReq rather than (theData == null)??
			byte[] objData = (theData==null) ? new byte[0] : theData;
			File theFile = new File(destDirectory, theFilename);
			
			if (itsLockReq)
			{
				// There are points in here where we are applying an exclusive lock to the file and writing to the file.
				// When imposing a lock under Java (or maybe more correctly the underlying Operating System) a locked file
				// becomes locked for both READ and WRITE. When using the OutputStream mechanism to write a file, a
				// an implicit flush request writes the data to the underlying filesystem. This flush request is 
				// actually converted to a byte[] read on the filesystem which results in a "The process cannot access the file 
				// because another process has locked a portion of the file" Exception being raised.
				// For these scenarios the use of the actual stream needs to be used which doesn't have the implicit read
				// request.  This is because the actual stream becomes part of the exclusive lock
				l = new fsFileLockLocal();
				// Lock not acquired: nothing is written and the exception is logged.
				if (!((fsFileLockLocal)l).lockFile(theFile)) {
					throw new Exception("Unable to get filesystem lock");
				}
			}
			
	   		// All writes go through the lock object, so the data is written inside the exclusive
	   		// lock.
	   		l.updateLockedFileContents(objData);
   			if ((theModifiedDateTime != null) &&
   		  		(!theFile.setLastModified(theModifiedDateTime.getTime())))
   				Util_Logger.warning(logger, "Unable to set modified time on file ["+theFile.getName()+"]");
		} catch (Exception ex) {
			// Write errors are logged and not rethrown, so callers cannot detect a failed write.
			Util_Logger.error(logger, ex, "Error writing file " + theFilename+": "+ex.getMessage());
		} finally {
			// There is a problem here, in that if some implementor has a derived representation of fsFileLockInt
			// this may be possibly different to fsFileLockLocal??
			if (itsLockReq && (l != null))
				l.release();
		} 
  	}
	
    /**
     * Put a file to the filesystem.
     * @param sourceFile File to get
     * @param destDirectory Destination directory
     * @param deleteSource If true, then delete the source file after copying
     * @param ackDirectory acknowledgement file destination directory
     * @return Processing status  
     * @throws Exception 
     */
    @Override
	public fsProcessStatus putFile(fsFileInfo sourceFile, String destDirectory, boolean deleteSource, String ackDirectory) throws Exception
    {
		fsProcessStatus status = new fsProcessStatus();

		// deleteSource chooses a rename, otherwise a copy. Neither reports failure, so the status
		// is always success.
		if (deleteSource) {
    		moveFile(sourceFile.getDirectory(), destDirectory, sourceFile.getFilename(), sourceFile.getModifiedDate());
		} else {
	  	    copyFile(sourceFile,destDirectory);
		}
		
		// Parameter for ack directory not required
		status.setProcessSuccess();
		return status;
    }

    /**
     * Delete a file based on supplied directory and file name.
     * @throws Exception 
     */
	@Override
	public void deleteFile(String sourceDirectory, String theFilename) throws Exception {
		String theFile = sourceDirectory+itsPathSeparator+theFilename;
		{
			try {
				FileUtilities.deleteFile(theFile);
			} catch (Exception ex) {
		        Util_Logger.error(logger, ex, "Error deleting local file "+theFile+": "+ex.getMessage());
			}
		}
	}
	
    /**
     * Rename a file. Failures are logged rather than thrown.
     */
	@Override
	public void renameFile(String sourceDirectory, String theOldFilename,String destDirectory, String theNewFilename) throws Exception {
		File origFile = new File(sourceDirectory+itsPathSeparator+theOldFilename);
		File newFile = new File(destDirectory+itsPathSeparator+theNewFilename);
		try {
			FileUtilities.renameFile(origFile, newFile);
		} catch (Exception ex) {
	        Util_Logger.error(logger, ex, "Error renaming "+origFile.getPath()+" to "+newFile.getPath()+": "+ex.getMessage());
		}
	}
	
    /**
     * Do we log each operations to default standard out event log?
     */
	@Override
	public boolean logOperations() {
		return false;
	}

    /**
     * Lock a file and return a filesystem lock object that can be used to 
     * perform other filesystem operations. File locking is not guaranteed to be 
     * supported and a fsFileLockNone instance will be returned if this is the case.
     *
     * @param theFile File object that contains the fully qualified name of the file to lock
     * @return fsFileLockInt object for the lock
     */
	@Override
	public fsFileLockInt lockFile(fsFileInfo theFile) {
		fsFileLockInt f = null;
		// Locking disabled in config gives a no-op lock, so callers can use the same code path
		// either way.
		if (itsEnableLocking)
			f = new fsFileLockLocal();
		else
			f = new fsFileLockNone();

		// The lock outcome is not checked; callers must check validity on the returned object.
		f.lockFile(theFile);
		return f;
	}
    
    /**
     * Release the lock on a file
     */
    @Override
    public void releaseFileLock(fsFileInfo theFile) {
    		theFile.releaseLock();
    }

    /**
     * Delete a file based on supplied file information. Need to check if locking is implemented
     * on the file and the associated data
     * @throws Exception 
     */
	@Override
	public void deleteFile(fsFileInfo sourceFile) throws Exception {
		// As we can't be sure the type of the lock we use the interface
		// calls to the lock
		if (sourceFile.processWithLock() && sourceFile.hasValidLock()) {
				sourceFile.releaseLock();
		}
		
	    deleteFile(sourceFile.getDirectory(),sourceFile.getFilename());
	}

	@Override
	public void setBandwidthThrottle(int bytesPerSecond) {
		// No-op for local connections
		
	}

	@Override
	public void setTransferBufferSize(int transferBufferSize) {
		// No-op for local connections
		
	}
	
    /**
     * Nothing to release for a local connection.
     */
	@Override
	public void disconnect() {
		
	}

	/**
	 * Does file already exist in destination ?
	 */
	@Override
	public boolean exists(String sourceDirectory, String theFilename) {
			
	    	// A blank filename checks the directory itself. For example, "dir" and "" give "dir",
	    	// while "dir" and "a.txt" give "dir" + separator + "a.txt".
	    	String theFile = sourceDirectory+
				(Util.isBlank(theFilename)?"":itsPathSeparator+theFilename);
			
			return new File(theFile).exists();
	}

	/**
	 * Does file already exist in destination ?
	 * @throws Exception 
	 */
	@Override
	public boolean exists(fsFileInfo sourceFile) throws Exception {
			
		return exists(sourceFile.getDirectory(), sourceFile.getFilename());
	}

    /**
     * Connected to data source ?
     */
	@Override
	public boolean pingTest() {
		boolean successful = false;
		try {
			// This is a basic top level check that the directory is available
			// in the actual configuration
			DataSourceConfigBase config = FilesystemManager.getInstance().getDataSourceConfig(itsDataSourceId);
            // A blank base directory is treated as a pass with only a warning, so the ping
            // succeeds without checking access.
            if (!Util.isBlank(config.getBaseDir())) {
    			// Lists the base directory as the reachability check. A missing directory gives an
    			// empty result, not an error, so only exceptions fail the ping.
    			listFiles(config.getBaseDir(),new fsConnectionFileFilter(),null);
            } else {
                Util_Logger.warning(logger, "Data source directory is not defined, connectivity test may be incomplete");
                
            }
			successful = true;
		} catch (Exception ex) {
	        // Failures are logged without raising, and false is returned.
	        Util_Logger.errorNoRaise(logger, ex, "Error connecting to data source ["+itsDataSourceId+"]: "+ex.getMessage());
		}
		return successful;
	}

    /**
     * Begin the process for this file.
     */
	@Override
	public void startProcess(fsFileInfo sourceFile) throws Exception
	{
	}
	
    /**
     * End the process for this file.
     */
	@Override
	public void endProcess(fsFileInfo sourceFile,boolean isSource) throws Exception
	{
	}
}
