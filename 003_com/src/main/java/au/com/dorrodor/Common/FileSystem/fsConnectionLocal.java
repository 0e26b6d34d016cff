/*
 * Gives the connection interface over the local disk through java.io.File. Directory strings go
 * through fixDir before being joined to a filename with the platform separator, except in readData
 * and writeData, which use the directory as given. getFile and a non-deleting putFile both run
 * copyFile; a deleting putFile renames through moveFile. Locked transfers read through the file
 * info's lock and write through writeData, which uses a caller's valid lock or takes and releases
 * its own fsFileLockLocal. lockFile picks the lock class from the locking flag set at
 * construction.
 */
package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements a fsConnectionInt specifically to access local files
 * 
 */
public class fsConnectionLocal implements fsConnectionInt {

	// ========================================================
	// Class attributes
	// ========================================================

	private static Logger logger = LoggerFactory.getLogger(fsConnectionLocal.class);

	// ========================================================
	// Instance attributes
	// ========================================================	

	private String itsDataSourceId;

	/**
	 * Read only by lockFile: true gives fsFileLockLocal, false gives fsFileLockNone. writeData
	 * takes its own fsFileLockLocal whatever this flag holds.
	 */
	private boolean itsEnableLocking;

	/**
	 * Set by changeDir from the normalised path; the other methods here take explicit directories
	 * and do not resolve against it.
	 */
	private String itsCurrentDir;
	
	/**
	 * The platform separator as a one-character string, for example "\" on Windows and "/"
	 * elsewhere. fixDir and every path join in this class use it.
	 */
	private String itsPathSeparator;

	// ========================================================
	// Instance methods
	// ========================================================	

	/**
	 * Constructor
	 */
	public fsConnectionLocal(String theDataSourceId, boolean enableLocking)
	{
		itsDataSourceId = theDataSourceId;		
		itsEnableLocking = enableLocking;
		itsPathSeparator = Character.toString(File.separatorChar);
	}

	@Override
	public String getDataSourceId() {
		return itsDataSourceId;
	}	
	
	@Override
	public boolean supportsFileTimestamps() {
		return true;
	}

	@Override
	public boolean supportsFileMasks() {
		return true;
	}	
	
	@Override
	public fsFileInfo resolveFilenameSpec(String theFilename) throws Exception {
		fsFileInfo retVal = new fsFileInfo();
		File localFile = new File(theFilename);
		retVal.setDirectory(localFile.getParent());
		retVal.setFilename(localFile.getName());
		return retVal;
	}	
	
	/**
	 * Passes the directory to Util.isBlank with "." as the fallback argument, then replaces each
	 * "/" with itsPathSeparator. On Windows "in/sub" becomes "in\sub", so callers can give
	 * forward-slash paths on any platform.
	 */
	protected String fixDir(String theDirectory) {
		return Util.replaceAll(Util.isBlank(theDirectory, "."), "/", itsPathSeparator);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see au.com.dorrodor.Common.FileSystem.fsConnectionInt#makeDir(java.lang.String)
	 */
	@Override
	public void makeDir(String theDirectory) throws Exception {
		// The exists check comes first, so a path that already exists returns without error, even
		// when it is a plain file. mkdirs also creates missing parents, and its false result is
		// turned into an exception.
		File dir = new File(fixDir(theDirectory));
		if (!dir.exists()) {
			Util_Logger.info(logger, "Creating local directory: " + dir.getPath());
			if (!dir.mkdirs())
				throw new Exception("Error creating new directory " + dir.getPath());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see au.com.dorrodor.Common.FileSystem.fsConnectionInt#changeDir(java.lang.String)
	 */
	@Override
	public void changeDir(String theDirectory) throws Exception {
		// The normalised path is stored before the checks. itsCurrentDir therefore changes even
		// when one of the exceptions below is thrown.
		itsCurrentDir = fixDir(theDirectory);
		File dir = new File(theDirectory);
		if (!dir.exists())
			throw new Exception("Error changing to non-existant local directory "
					+ theDirectory);
		if (!dir.isDirectory())
			throw new Exception("Error changing to local directory "
			+ theDirectory
			+ ", this is not a directory");		
	}

	@Override
	@SuppressFBWarnings(value="DM_STRING_CTOR", justification="Avoid holding object references")
	public Map<String, fsFileInfo> listFiles(
			String sourceDirectory, 
			fsConnectionFileFilterInt theFileFilter,
			String eventConsumerId)
	throws Exception {		 	
		Map<String, fsFileInfo> retVal = new HashMap<String, fsFileInfo>();
		String dir = fixDir(sourceDirectory);
		// File.listFiles returns null when the directory is missing or unreadable. In that case
		// the method returns an empty map rather than failing. Results are keyed by filename, so
		// each name appears once.
		File[] matchedFiles = new File(dir).listFiles(new fsConnectionLocalFilter(theFileFilter));
		if (matchedFiles != null) {
			for (File match : matchedFiles) {
				fsFileInfo anInfo = new fsFileInfo();				
				// new String gives each entry its own String objects instead of ones shared with
				// the File array. The FindBugs suppression above records this choice.
				anInfo.setDirectory(new String(dir));
				anInfo.setFilename(new String(match.getName()));
				anInfo.setSize(match.length());								
				anInfo.setModifiedDate(new Date(match.lastModified()), true);
				// Subdirectories that pass the filter are listed too, marked DIRECTORY, alongside
				// plain files.
				if (match.isDirectory()) {
					anInfo.setFileType(fsFileTypeEnum.DIRECTORY);					
				} else {
					anInfo.setFileType(fsFileTypeEnum.FILE);
				}				
				retVal.put(anInfo.getFilename(), anInfo);
			}
			matchedFiles = null;
		}
		return retVal;
	}

	/**
	 * Both paths keep the source filename. For example, source directory "in", file "a.txt" and
	 * local path "out" give "in/a.txt" to "out/a.txt" on Unix. The catch below wraps any failure,
	 * including an invalid lock, into one message that names both paths.
	 */
	private void copyFile(fsFileInfo theSourceFile, String theLocalPath) throws Exception {
		File srcFile = new File(fixDir(theSourceFile.getDirectory()) + itsPathSeparator + theSourceFile.getFilename());
		File destFile = new File(fixDir(theLocalPath) + itsPathSeparator + theSourceFile.getFilename());
		try {
			// A file marked for lock processing must hold a valid lock. Without one the copy fails
			// rather than falling back to a plain file copy.
			if (theSourceFile.processWithLock()) {
				if (theSourceFile.hasValidLock()) {
					// Read file content to byte array
					byte[] fsData = theSourceFile.getLockData().readLockedFileContents();
					
					// Write file content plain out to destination
					writeData(theLocalPath, theSourceFile.getFilename(), fsData, theSourceFile.getModifiedDate(), null);
				} else {
					throw new Exception("Error copying " + srcFile.getPath() + " to " + destFile.getPath() + " as file lock is not valid");					
				}
			} else {
				FileUtilities.copy(srcFile, destFile);
			}	
		} catch (Exception ex) {
			// Only the inner exception's message is kept; its stack trace is not attached as the
			// cause.
			throw new Exception("Error copying " + srcFile.getPath() + " to " + destFile.getPath() + ": " + ex.getMessage());
		}
		// The destination takes the source's modified time after the copy. Failing to set it only
		// logs a warning and does not fail the copy.
		if (theSourceFile.getModifiedDate() != null) {
			if (!destFile.setLastModified(theSourceFile.getModifiedDate().getTime())) {
				Util_Logger.warning(logger, "Unable to set modified time on file [" + destFile.getName() + "]");
			}
		}		
	}

	/**
	 * Uses a rename rather than a copy, so the source is gone afterwards. The modified time is
	 * then restored on the destination, and a failure there only warns.
	 */
	private void moveFile(String theSourceDir, String theLocalPath, String theFilename, Date theModifiedDateTime) throws Exception {
		File srcFile = new File(fixDir(theSourceDir) + itsPathSeparator + theFilename);
		File destFile = new File(fixDir(theLocalPath) + itsPathSeparator + theFilename);
		try {
			FileUtilities.renameFile(srcFile, destFile);
		} catch (Exception ex) {
			throw new Exception("Error moving " + srcFile.getPath() + " to " + destFile.getPath() + ": " + ex.getMessage());
		}
		if (theModifiedDateTime != null) {
			if (!destFile.setLastModified(theModifiedDateTime.getTime())) {
				Util_Logger.warning(logger, "Unable to set modified time on file [" + destFile.getName() + "]");
			}
		}
	}

	/**
	 * Read contents of the specified file in plain-text and return byte array
	 */
	@Override
	public byte[] readData(fsFileInfo theFileInfo) throws Exception {
		// Stays null on any failure, including an invalid lock. The error is logged and not
		// rethrown, so callers must check for null.
		byte[] retVal = null;
		try {
			// If the file is locked use the lock to read file content
			fsFileLockInt theLock = theFileInfo.getLockData();
			boolean useRawRead = true;
			// A null lock, or one whose implementsLock is false, counts as no lock and gives a
			// plain read. A real lock that is no longer valid aborts the read.
			if (theLock != null && theLock.implementsLock()) {
				if (theLock.isValid()) {
					useRawRead = false;
				} else {				
					throw new Exception("Invalid lock"); 
				}
			}				
			if (useRawRead) {
				// Normal read
				retVal = Files.readAllBytes(Paths.get(theFileInfo.getDirectory(), theFileInfo.getFilename()));
			} else {
				// Use lock to read file
				retVal = theLock.readLockedFileContents();				
			}
		} catch (Exception ex) {
			Util_Logger.error(logger, "Error reading file " + theFileInfo.getFilename() + ": " + ex.getMessage(), ex);
		}
		return retVal;
	}	
	
	@Override
	public fsFileInfo getFile(fsFileInfo theSourceFile, String theLocalPath)
	throws Exception {
		// Copies first, so a failed copy throws before any result is built. The result copies the
		// source info with only the directory changed to theLocalPath.
		copyFile(theSourceFile, theLocalPath);		
		fsFileInfo retVal = new fsFileInfo(theSourceFile);
		retVal.setDirectory(theLocalPath);
		return retVal;
	}

	@Override
	public void writeData(
			String theDestDir,
			String theFilename,
			byte[] theData,
			Date theModifiedDateTime,
			fsFileLockInt theLock) 
			throws Exception {
		// Three cases: no usable lock, where a local lock is taken for this write; a valid caller
		// lock, which is used and left held; or an invalid real lock, which aborts. Every failure
		// is logged here and not rethrown, so callers such as copyFile see no exception.
		try {
			fsFileLockInt fileLock = null;
			boolean doUnlock;
			if (theLock == null || !theLock.implementsLock()) {
				doUnlock = true;
			} else {
				if (theLock.isValid()) {
					doUnlock = false;
					fileLock = theLock;
				} else {
					throw new Exception("Invalid lock"); 
				}
			}		

			// The actual byte data or Zero Length bytes for no data
			byte[] contents = theData;
			// Null data writes a zero-length file rather than skipping the write.
			if (contents == null) {
				contents = new byte[0];
			}

			// Do the write
			File targetFile = new File(theDestDir, theFilename);

			// Write file content
			if (doUnlock) {
				// No usable lock supplied, so lock the file for the write
				fileLock = new fsFileLockLocal();
				// The File-taking lockFile belongs to the concrete fsFileLockLocal, hence the
				// cast. A refused lock stops the write before any contents change.
				if (!((fsFileLockLocal)fileLock).lockFile(targetFile)) {
					throw new Exception("Unable to get filesystem lock"); 
				}					
			}
			
			// Update locked file contents with new data
			fileLock.updateLockedFileContents(contents);			
			
			// Set the modified time if requested
			if (theModifiedDateTime != null) {
				// Runs while the lock is still held, after the contents are written, so the new
				// content cannot reset the time afterwards.
				if (!targetFile.setLastModified(theModifiedDateTime.getTime())) {
					Util_Logger.warning(logger, "Unable to set modified time on file [" + targetFile.getName() + "]");
				}
			}

			// Only a lock taken by this method is released. A caller's lock stays held for the
			// caller to release.
			if (doUnlock) {
				// If we locked the file then release it after the write
				fileLock.release();
			}						
		}
		catch (Exception ex) {
			Util_Logger.error(logger, "Error writing file " + theFilename + ": " + ex.getMessage(), ex);
		}
	}

	/**
	 * Moves the source file to the destination directory if the source is to be deleted, otherwise copies it.
	 */
	@Override
	public fsProcessStatus putFile(
			fsFileInfo theSourceFile,
			String theRemotePath,
			boolean deleteSource,
			String ackDirectory)		
	throws Exception {
		// ackDirectory is not read here. Success is set only when moveFile or copyFile returns;
		// their failures propagate as exceptions instead of a failed status.
		fsProcessStatus retVal = new fsProcessStatus();
		if (deleteSource) {
			moveFile(theSourceFile.getDirectory(), theRemotePath, theSourceFile.getFilename(), theSourceFile.getModifiedDate());						
		} else {
			copyFile(theSourceFile, theRemotePath);
		}
		retVal.setProcessSuccess();
		return retVal;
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
		// Joins the normalised directory, separator and name, for example "out" and "a.txt" giving
		// "out/a.txt" on Unix.
		String filename = fixDir(theDirectory) + itsPathSeparator + theFilename;
		try {
			FileUtilities.deleteFile(filename);
		}
		catch (Exception e) {
			throw new Exception("Error deleting local file " + filename
					+ ": " + e.getMessage());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see au.com.dorrodor.Common.FileSystem.fsConnectionInt#disconnect()
	 */
	@Override
	public void disconnect() {
		// Not required for local connections
	}

	@Override
	public void setBandwidthThrottle(int bytesPerSecond) {
		// Not supported for local connections
	}	

	@Override
	public void setTransferBufferSize(int transferBufferSize) {
		// Not required for local connections
	}	
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see au.com.dorrodor.Common.FileSystem.fsConnectionInt#exists(java.lang.String,
	 * java.lang.String)
	 */
	@Override
	public boolean exists(String theDirectory, String theFilename) {
		// File.exists is true for directories as well as files, so a directory name also counts as
		// existing.
		String filename = fixDir(theDirectory) + itsPathSeparator + theFilename;
		File aFile = new File(filename);
		return aFile.exists();
	}

	@Override
	public boolean exists(fsFileInfo theFile) throws Exception {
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
		// Old and new paths may sit in different directories, so this can move a file as well as
		// rename it.
		File oldFile = new File(fixDir(theSourceDir) + itsPathSeparator + theOldFilename);
		File newFile = new File(fixDir(theDestDir) + itsPathSeparator + theNewFilename);
		try {
			FileUtilities.renameFile(oldFile, newFile);
		} catch (Exception e) {
			throw new Exception("Error renaming " + oldFile.getPath() + " to "
					+ newFile.getPath() + ": " + e.getMessage());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see au.com.dorrodor.Common.FileSystem.fsConnectionInt#logOperations()
	 */
	@Override
	public boolean logOperations() {
		return false;
	}


	/**
	 * @see au.com.dorrodor.Common.FileSystem.fsConnectionInt#lockFile(au.com.dorrodor.Common.FileSystem.fsFileInfo)
	 */
	@Override
	public fsFileLockInt lockFile(fsFileInfo theFile) {
		// Build the filesystem lock object
		fsFileLockInt retVal = null;
		// Both lock classes are driven through the same interface call below. Only the class
		// chosen here differs.
		if (itsEnableLocking) {
			// Local filesystem is locked with appropriate dedicated locking class
			retVal = new fsFileLockLocal();
		} else {
			// No filesystem lock requested
			retVal = new fsFileLockNone();
		}
		retVal.lockFile(theFile);
		return retVal;
	}	
	
	@Override
	public void releaseFileLock(fsFileInfo theFile) {
		// The lock lives on the file info, so releasing goes through it rather than through this
		// connection.
		theFile.releaseLock();
	}
	
	/**
	 * Any valid lock is released first, so the file is no longer held by this connection when the
	 * delete runs.
	 */
	@Override
	public void deleteFile(fsFileInfo theFile) throws Exception {
		// Release any locks first
		if (theFile.processWithLock() && theFile.hasValidLock()) {
			theFile.releaseLock();
		}
		// Try the delete
		deleteFile(theFile.getDirectory(), theFile.getFilename());		
	}	
	
}
