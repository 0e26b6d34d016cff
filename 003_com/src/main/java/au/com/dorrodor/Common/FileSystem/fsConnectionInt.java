package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.FileSystem.Locking.fsFileLockInt;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Common contract for the file system connections. Implementations may reject operations they
 * cannot support, and most methods report failure by throwing Exception.
 */
public interface fsConnectionInt
{
  /**
   * Return a list of file(s) matching a filename specification. This should only return a
   * single file, an exception will be raised if a multiple files match the specification.
   * 
   * @param theFilenameSpec The filename spec. This may include directory information and/or
   * a datestamp.
   * @return A file matching the filename spec.
   * @throws Exception Thrown if a single file cannot be identified, or if an I/O error occurs.
   */
  public fsFileInfo resolveFilenameSpec(String theFilenameSpec) throws Exception;

  /**
   * Create a directory.
   * 
   * @param theDirName The directory to create.
   * @throws Exception Thrown if an error occurs creating the directory.
   */
  public void makeDir(String theDirName) throws Exception;

  /**
   * Change directory.
   * 
   * @param theDirectory The directory to change to.
   * @throws Exception Thrown if an error occurs changing to the directory.
   */
  public void changeDir(String theDirectory) throws Exception;

  /**
   * Return a list of all files in the specified directory, applying an optional filter.
   * 
   * @param theDirectory The starting directory. This may be null, in which case the initial directory
   * for the data source in used.
   * @param theFileFilter A filter to determine if files should be returned.
   * @param theEvents The events bound to this data source, if any.
   * @return A map of files in the specified directory matching the filter, which can be empty but non-null.
   * @throws Exception Thrown if an error occurs listing the files.
   */
  public Map<String, fsFileInfo> listFiles(String theDirectory, fsConnectionFileFilterInt theFileFilter, List<fsEventData> theEvents) throws Exception;

  /**
   * Perform a GET operation to download data represented by specified file details to a local folder.
   * 
   * @param theFile The file to be downloaded.
   * @param theLocalFolder The local folder to download the file to.
   * @return Information about the downloaded file.
   * @throws Exception Thrown if the file cannot be downloaded.
   */
  public fsFileInfo getFile(fsFileInfo theFile, String theLocalFolder) throws Exception;

  /**
   * Read data from the data source. This should only be used to read small datasets,
   * as the data is read directly into memory.
   * 
   * @param theFile The file to be read.
   * @return A byte array containing the file contents, or null if this file cannot be read.
   * @throws Exception Thrown if a major error is detected.
   */
  public byte[] readData(fsFileInfo theFile) throws Exception;

  /**
   * Write data to the specified file in the remote file system.
   * 
   * @param theDestinationDirectory The destination directory.
   * @param theDestinationFilename The destination file name, which does not have any wildcard strings
   * @param theData The file data to be written.
   * @param theModifiedDateTime The modified date/time, if supported by the connection
   * @param theLock The lock obtained on the file, or null if one was not sought.
   * @throws Exception Thrown if an error occurs during the data upload. 
   */
  public void writeData(String theDestinationDirectory, String theDestinationFilename, byte[] theData, Date theModifiedDateTime, fsFileLockInt theLock)
   throws Exception;

  /**
   * Upload a file to the data source.
   * 
   * @param theFile The file to be uploaded.
   * @param theDestinationDirectory The destination file directory, which may be null
   * @param theRemoveLocalSource TRUE indicates that the local file source is to be removed after
   * successful upload. For example, this would be TRUE for a move operation.
   * @param theNewFilename The optional new filename to use at the destination.
   * @return A file processing status, determining if the file was uploaded/moved,
   * ignored/skipped or had an error detected.
   * @throws Exception Thrown if the file cannot be uploaded.
   */
  public fsProcessStatus putFile(fsFileInfo theFile, String theDestinationDirectory, boolean theRemoveLocalSource, String theNewFilename) throws Exception;

  /**
   * Delete a remote file in the remote file system.
   * 
   * @param theDirectory The directory the file is located in.
   * @param theFilename The file to be deleted.
   * @throws Exception Thrown if an error occurs during file deletion
   */
  public void deleteFile(String theDirectory, String theFilename) throws Exception;

  /**
   * Delete a remote file in the remote file system.
   * 
   * @param theFile The file to be deleted.
   * @throws Exception Thrown if an error occurs during file deletion
   */
  public void deleteFile(fsFileInfo theFile) throws Exception;

  /**
   * Return the data source ID.
   * 
   * @return The data source ID, if the file system was uniquely identified with a configuration. If
   * a configuration ID was not defined in the constructor, this will be identified as an empty string.
   */
  public String getDataSourceId();

  /** @return The API scope of the data source. */
  public String getDataSourceScope();

  /** @return TRUE if the data source is reachable. */
  boolean pingTest();

  /** Begin and end the processing of a file (connections with transactions act on these). */
  void startProcess(fsFileInfo theFile) throws Exception;

  void endProcess(fsFileInfo theFile, boolean isSource) throws Exception;

  /** @return TRUE if files can be renamed on this data source. */
  boolean supportsRename();

  /**
   * Set a bandwidth throttle, to control transfer rate.
   * 
   * @param theMaxBytesPerSecond The maximum transfer rate, in bytes per second.
   */
  void setBandwidthThrottle(int theMaxBytesPerSecond);

  /**
   * Set the transfer buffer size.
   * 
   * @param theTransferBufferSize The size of the buffer for I/O operations.
   */
  void setTransferBufferSize(int theTransferBufferSize);

  /**
   * Disconnect from the data source.
   * 
   * Any active references to BufferedInputStream and/or BufferedOutputStream objects
   * must be closed prior to calling this method. Failing to do this may result in
   * a resource leak.
   * 
   * @throws Exception Thrown if cannot be disconnected from the data source.
   */
  void disconnect() throws Exception;

  /**
   * Determine if the specified file exists.
   * 
   * @param theRemoteFolder The remote folder to examine.
   * @param theRemoteFilename The remote filename to examine.
   * @return TRUE if the file exists. FALSE is returned if the file does not exist, if it is not a file 
   * or there is a problem examining the file on the remote. Check logs and/or exceptions further for more info.
   * @throws Exception Thrown if the file cannot be examined.
   */
  boolean exists(String theRemoteFolder, String theRemoteFilename) throws Exception;

  /**
   * Determine if the specified file exists.
   * 
   * @param theFileToCheck The file to check if exists.
   * @return TRUE if the file exists. FALSE is returned if the file does not exist, if it is not a file 
   * or there is a problem examining the file on the remote. Check logs and/or exceptions further for more info.
   * @throws Exception Thrown if the file cannot be examined.
   */
  boolean exists(fsFileInfo theFileToCheck) throws Exception;

  /**
   * Return TRUE if operations on this connection should be logged. For low-level browsing
   * operations, logging can be set to off, whereas file upload operations can be logged.
   * 
   * @return TRUE if operations should be logged.
   */
  public boolean logOperations();

  /**
   * Renames a file in the remote filesystem.
   * 
   * @param theSourceFolder The source folder. This can be null.
   * @param theSourceFilename The source filename. This can be null
   * @param theDestinationFolder The destination folder. This can be null
   * @param theDestinationFilename The destination filename.
   * @throws Exception Thrown if the cannot be renamed/moved.
   */
  void renameFile(String theSourceFolder, String theSourceFilename, String theDestinationFolder, String theDestinationFilename)
   throws Exception;

  /**
   * Lock a remote file.
   * 
   * @param theFile The file to try to lock.
   * @return The file lock.
   */
  fsFileLockInt lockFile(fsFileInfo theFile);

  /**
   * Releases a lock on a file. Note that in some cases, this may not do anything if low-level protocol
   * locking is not supported.
   * 
   * @param theFile The file to unlock.
   */
  void releaseFileLock(fsFileInfo theFile);

  /**
   * Return TRUE if this file server provides support for file timestamps.
   * 
   * @return TRUE if timestamps are supported.
   */
  boolean supportsFileTimestamps();

  /**
   * Return TRUE if this file server provides support for file mask specifications, e.g. "A*.csv".
   * 
   * @return TRUE if file masks are supported.
   */
  boolean supportsFileMasks();
}
