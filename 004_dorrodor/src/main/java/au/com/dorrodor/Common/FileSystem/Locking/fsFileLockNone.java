package au.com.dorrodor.Common.FileSystem.Locking;

import au.com.dorrodor.Common.FileSystem.fsFileInfo;

/**
 * Locking implementation for data sources that do not support locking mechanisms against
 * underlying filesystems.  Implements the fsFileLockInt methods as a no-op.
 */
public class fsFileLockNone implements fsFileLockInt {
  
  @Override
  public boolean implementsLock() {
    // False tells callers that readLockedFileContents and updateLockedFileContents always throw
    // here.
    return false;
  }
  
  @Override
  public boolean lockFile(fsFileInfo theFile) {
    // Associate this instance with the fsFileInfo object so that it can be retrieved
    // by calling fsFileInfo.getLockData()
    theFile.setLockData(this);
    return true;
  }
  
  @Override
  public boolean isValid() {
    // Always valid, since there is no real lock to lose.
    return true;
  }
    
  @Override
  public void release() {}
  
  @Override
  public byte[] readLockedFileContents() throws Exception{
    throw new Exception("fsFileLockNone does not implement readLockedFileContents");
  }
  
    
  @Override
  public void updateLockedFileContents(byte[] theData) throws Exception{
    throw new Exception("fsFileLockNone does not implement updateLockedFileContents");
  }
}
