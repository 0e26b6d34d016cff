/*
 * Acts as a connection that does nothing: makeDir, changeDir, deleteFile, renameFile, writeData,
 * disconnect and the throttle and buffer setters return without effect. Queries report nothing: no
 * timestamps or masks, an empty listing, null from resolveFilenameSpec and getFile, and false from
 * exists. lockFile returns a fsFileLockNone locked against the given file. The data source id is
 * passed to fsConnectionBase and also kept here for getDataSourceId.
 */
package au.com.dorrodor.Common.FileSystem;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements a fsConnectionInt to do nothing
 * 
 */
public class fsConnectionNull extends fsConnectionBase  {

	// ========================================================
	// Class attributes
	// ========================================================

	private static Logger logger = LoggerFactory.getLogger(fsConnectionNull.class);

	// ========================================================
	// Instance attributes
	// ========================================================

	private String itsDataSourceId;	

	// ========================================================
	// Instance methods
	// ========================================================	

	/**
	 * Constructor
	 */
	public fsConnectionNull(String theDataSourceId)
	{
		super(theDataSourceId);
		// Kept alongside the base class copy; getDataSourceId returns this field.
		itsDataSourceId = theDataSourceId;
	}

	@Override
	public String getDataSourceId() {
		return itsDataSourceId;
	}	
	
	@Override
	public boolean supportsFileTimestamps() {
		return false;
	}

	@Override
	public boolean supportsFileMasks() {
		return false;
	}	
	
	@Override
	public fsFileInfo resolveFilenameSpec(String theFilename) throws Exception {
		// Returns null, so callers must handle a missing result before reading directory or
		// filename.
		return null;
	}	
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see au.com.dorrodor.Common.FileSystem.fsConnectionInt#makeDir(java.lang.String)
	 */
	@Override
	public void makeDir(String theDirectory) throws Exception {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see au.com.dorrodor.Common.FileSystem.fsConnectionInt#changeDir(java.lang.String)
	 */
	@Override
	public void changeDir(String theDirectory) throws Exception {
	}

	@Override
	public Map<String, fsFileInfo> listFiles(
			String sourceDirectory, 
			fsConnectionFileFilterInt theFileFilter,
			String eventConsumerId) 
	throws Exception {		 
		// A new map is made on each call, so a caller that changes the result does not affect
		// later calls.
		Map<String, fsFileInfo> retVal = new HashMap<String, fsFileInfo>();
		return retVal;
	}

	@Override
	public fsFileInfo getFile(fsFileInfo theSourceFile, String theLocalPath)
	throws Exception {
		// No file is produced, so the result is null rather than a copy of the source info.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see au.com.dorrodor.Common.FileSystem.fsConnectionInt#deleteFile(java.lang.String,
	 * java.lang.String)
	 */
	@Override
	public void deleteFile(String theDirectory, String theFilename)
			throws Exception {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see au.com.dorrodor.Common.FileSystem.fsConnectionInt#disconnect()
	 */
	@Override
	public void disconnect() {
	}
	
	@Override
	public void setBandwidthThrottle(int bytesPerSecond) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see au.com.dorrodor.Common.FileSystem.fsConnectionInt#exists(java.lang.String,
	 * java.lang.String)
	 */
	@Override
	public boolean exists(String theDirectory, String theFilename) {
		// Always false, whatever the arguments.
		return false;
	}

	@Override
	public boolean exists(fsFileInfo theFile) throws Exception {
		// Delegates to the two-argument form, so the result is false, but theFile must not be null
		// since its getters are called first.
		return exists(theFile.getDirectory(), theFile.getFilename());
	}	
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * au.com.dorrodor.Common.FileSystem.fsConnectionInt#renameFile(java.lang.String,
	 * java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void renameFile(
			String theSourceDir,
			String theOldFilename,
			String theDestDir,
			String theNewFilename) 
	throws Exception {
	}

	@Override
	public void writeData(
			String theDestDir,
			String theFilename,
			byte[] theData,
			Date theModifiedDateTime,
			fsFileLockInt theLock) 
	throws Exception {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see au.com.dorrodor.Common.FileSystem.fsConnectionInt#logOperations()
	 */
	@Override
	public boolean logOperations() {
		// Reports false, the same as the local connection.
		return false;
	}
	
	@Override
	public void setTransferBufferSize(int transferBufferSize) {
		// Not required for null filesystem		
	}	
	
	@Override
	public fsFileLockInt lockFile(fsFileInfo theFile) {
		// Build the filesystem lock object
		fsFileLockNone fileLock = new fsFileLockNone();
		// The lock is taken through the same call as on real connections, but as a fsFileLockNone
		// it guards nothing.
		fileLock.lockFile(theFile);
		return fileLock;
	}			
	
}
