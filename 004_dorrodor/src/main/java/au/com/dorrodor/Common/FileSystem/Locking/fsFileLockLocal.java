/*
 * Takes an exclusive lock on a local file through a channel opened in "rwd" mode and keeps the
 * file, channel and lock in fields for later use. Reading and replacing the locked contents go
 * through that same channel, so lockFile must succeed before readLockedFileContents or
 * updateLockedFileContents, and release ends it all.
 */
package au.com.dorrodor.Common.FileSystem.Locking;

import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Locking implementation for managing locks against the local filesystem
 */
public class fsFileLockLocal implements fsFileLockInt {
  private static Logger logger = LoggerFactory.getLogger(fsFileLockLocal.class);
  /**
   * These three fields are set by lockFile and shared by every later call on this instance.
   */
  private RandomAccessFile raf;
  private FileChannel channel;
  private FileLock lock;
  
  @Override
  public boolean implementsLock() {
    return true;
  }
  
  /**
   * Locks the provided file and returns true if the lock was acquired.
   * 
   * @param f Standard File reference to locked file
   * @return True iff the lock was acquired
   */
  public boolean lockFile(File f) {
    boolean locked = false;
    
    try {
      // Currently only support acquiring exclusive locks
      raf = new RandomAccessFile(f, "rwd");
      channel = raf.getChannel();
      
      // tryLock does not block: it returns null when another program holds the file, and then the
      // channel is closed and false is returned. Any exception, including one opening the file, is
      // logged and also gives false.
      lock = channel.tryLock();
      if (lock != null) {
        locked = lock.isValid();
      } else {
        channel.close();
      }
    } catch (Exception e) {
      Util_Logger.errorNoRaise(logger, e, "Error setting lock file: " + e.getMessage());
    }
    
    return locked;
  }

  @Override
  public boolean lockFile(fsFileInfo theFile) {
    boolean locked = false;
    
    try {
      // Directories are never locked, so a directory gives false and no lock data is set.
      if (!theFile.isDirectory()) {
        locked = lockFile(new File(theFile.getPath()));
      }
    } catch (Exception e) {
      Util_Logger.errorNoRaise(logger, e, "Error setting lock file: " + e.getMessage());
    }
    
    // If the lock acquire was a success, bind this instance to the fsFileInfo object
    // via the setLockData() method
    if (locked) {
      theFile.setLockData(this);
    }
    
    return locked;
  }
  
  @Override
  public boolean isValid() {
    if (lock != null) {
      return lock.isValid();
    } else {
      return false;
    }
  }
  
  /**
   * Releases all locks associated with this instance.
   * 
   */
  @Override
  public void release() {
    try {
      if (lock != null) {
        if (channel != null) {
          // Closing the channel also releases its lock, so the isValid check below then skips a
          // second release.
          channel.close();
        }
        
        if (lock.isValid()) {
          lock.release();
        }
      }
    } catch (IOException e) {
      Util_Logger.errorNoRaise(logger, e, "Error releasing lock file: " + e.getMessage());
    }
  }
  
  @Override
  @SuppressFBWarnings(value = "DLS_DEAD_LOCAL_STORE", justification = "bytes read in size in useful to have")
  public byte[] readLockedFileContents() throws Exception {
    byte[] theBytes = null;
    if (lock != null) {
      if (lock.isValid()) {
        if (channel != null) {
          // Reads from the start even if an earlier read or write moved the position; for a
          // 10-byte file the buffer and returned array hold 10 bytes.
          channel.position(0);
          ByteBuffer dbuf = ByteBuffer.allocate((int) channel.size());
          
          long bytesRead = channel.read(dbuf);
          theBytes = dbuf.array();
        } else {
          throw new Exception("Unable to read locked file contents when channel is closed");
        }
      } else {
        throw new Exception("Unable to read locked file contents when lock is invalid");
      }
    } else {
      throw new Exception("Unable to read locked file contents when lock is not held");
    }
    
    return theBytes;
  }
  
  @Override
  public void updateLockedFileContents(byte[] theData) throws Exception {
    if (lock != null) {
      if (lock.isValid()) {
        // Truncating first means shorter data leaves no old tail: writing 4 bytes over a 10-byte
        // file leaves a 4-byte file.
        raf.setLength(0);
        channel.position(0);
        channel.write(ByteBuffer.wrap(theData));
      } else {
        throw new Exception("Unable to update locked file contents when lock is invalid");
      }
    } else {
      throw new Exception("Unable to update locked file contents when lock is not held");
    }
  }
}
