package au.com.dorrodor.Common.FileSystem.Locking;

import au.com.dorrodor.Common.FileSystem.fsFileInfo;

/**
 * Interface that supports file locking via methods that are specific to the filesytem being used.
 * If an implementation does not support file locking, simply return true to calls to lock files.
 */
public interface fsFileLockInt {
  /**
   * Determine whether this implementation implements a file lock and the accompanying data to
   * be safely read and updated.
   * 
   * @return returns true iff this implementation actually implements locking via holding locks
   * and by implementing readLockedFileContents() and updateLockedFileContents()
   */
  boolean implementsLock();
  
  /**
   * Locks the provided file.  If this implementation does not support locking then return true
   * and assume all locks have been successfully acquired.  Additionally, this method should
   * associate instance data with the provided fsFileInfo object when set to this implementation
   * of fsFileLockInt via the fsFileInfo.setLockData method.  The locking mechanism can then be
   * access via the fsFileInfo.getLockData() method.
   * 
   * @param theFile A representation of the file to be locked.  The exact properties used with this
   * implementation will vary depending on the underlying filesystem implementation that supports
   * file locking.  Classes implementing fsFileLockInt can assume the underlying fsFileInfo
   * implemenation is compatible.
   * @return Returns true iff the requested file has been successfully locked, false if the
   * file is already locked or the lock could not be acquired.
   */
  boolean lockFile(fsFileInfo theFile);
  
  /**
   * Determine whether or not this lock is valid.
   * 
   * @return Returns true iff the file lock is still held for it's managed file.
   */
  boolean isValid();
  
  /**
   * Releases all locks associated with this instance 
   */
  void release();
  
  /**
   * Reads the bytes from the locked file and returns them as a byte[].
   * The returned data is what would be required to re-write the file
   * as the complete data and in the identical form. This method may
   * only be supported when isValid() is true and supported by the underlying
   * implementation. If not supported by the underlying implementation,
   * an exception must be thrown.
   * 
   * @return the contents of the locked file
   * @throws Exception 
   */
  byte[] readLockedFileContents() throws Exception;
  
  /**
   * Updates the contents of the locked file with the provided byte[].
   * The underlying file is truncated before the data is written. This method may
   * only be supported when isValid() is true and supported by the underlying
   * implementation. If not supported by the underlying implementation,
   * an exception must be thrown.
   * 
   * @param theData the new contents of the locked file
   * @throws Exception 
   */
  void updateLockedFileContents(byte[] theData) throws Exception;
}
