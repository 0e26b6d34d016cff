/*
 * Connection that accepts every filesystem call and does nothing. Writes, deletes, renames and
 * directory changes are dropped, listings come back empty and existence checks report false.
 * Timestamps, file masks and operation logging are reported as unsupported, so it can stand where
 * a data source is needed but no storage should be touched.
 */
package au.com.dorrodor.Common.FileSystem.Null;

import au.com.dorrodor.Common.FileSystem.Locking.fsFileLockInt;
import au.com.dorrodor.Common.FileSystem.Locking.fsFileLockNone;
import au.com.dorrodor.Common.FileSystem.fsConnectionBase;
import au.com.dorrodor.Common.FileSystem.fsConnectionFileFilterInt;
import au.com.dorrodor.Common.FileSystem.fsEventData;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class fsConnectionNull extends fsConnectionBase {

	public fsConnectionNull(String theDataSourceId, String theScope) {
		super(theDataSourceId, theScope);
	}

	@Override
	public boolean supportsFileTimestamps() {
		return false;
	}

	@Override
	public boolean supportsFileMasks() {		
		return false;
	}

	/**
	 * Returns null rather than a file info, so callers must cope with a null result; getFile
	 * behaves the same.
	 */
	@Override
	public fsFileInfo resolveFilenameSpec(String theFilename) throws Exception {		
		return null;
	}

	@Override
	public void makeDir(String theDirectory) throws Exception {		
		
	}

	@Override
	public void changeDir(String theDirectory) throws Exception {
	}

	@Override
	public Map<String, fsFileInfo> listFiles(String sourceDirectory, fsConnectionFileFilterInt theFileFilter, List<fsEventData> events) throws Exception {
		// A fresh empty map with case-insensitive key order is returned on each call, so callers
		// may add to it without affecting later listings.
		Map<String, fsFileInfo> rv = new TreeMap<String, fsFileInfo>(String.CASE_INSENSITIVE_ORDER);
		
		return rv;
	}

	@Override
	public fsFileInfo getFile(fsFileInfo sourceFile, String theLocalPath) throws Exception {
	
		return null;
	}

	@Override
	public void writeData(String destDirectory, String theFilename, byte[] theData, Date theModifiedDateTime, fsFileLockInt theLock) throws Exception {
		
		
	}

	@Override
	public void deleteFile(String sourceDirectory, String theFilename) throws Exception {
		
		
	}

	@Override
	public void setBandwidthThrottle(int bytesPerSecond) {
		
	}

	@Override
	public void setTransferBufferSize(int transferBufferSize) {
	}

	@Override
	public void disconnect() {
		
	}

	@Override
	public boolean exists(String sourceDirectory, String theFilename) {
		
		return false;
	}

	@Override
	public boolean exists(fsFileInfo sourceFile) throws Exception {
		
		// Delegates to the two-argument form, so this also returns false; sourceFile must not be
		// null.
		return exists(sourceFile.getDirectory(), sourceFile.getFilename());
	}



	@Override
	public void renameFile(String sourceDirectory, String theOldFilename, String destDirectory, String theNewFilename) throws Exception {
		
		
	}

	@Override
	public boolean logOperations() {
		return false;
	}

	
	
	/**
	 * Returns an fsFileLockNone that has already been asked to lock the file, giving callers a
	 * lock object they can pass on to writeData.
	 */
	public fsFileLockInt lockFile(fsFileInfo theFile) {
		fsFileLockNone rv = new fsFileLockNone();
		rv.lockFile(theFile);
		return rv;
	}
}
