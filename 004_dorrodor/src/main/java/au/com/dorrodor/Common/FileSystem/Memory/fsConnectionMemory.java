package au.com.dorrodor.Common.FileSystem.Memory;

import au.com.dorrodor.Common.FileSystem.Locking.fsFileLockInt;
import au.com.dorrodor.Common.FileSystem.Locking.fsFileLockNone;
import au.com.dorrodor.Common.FileSystem.fsConnectionBase;
import au.com.dorrodor.Common.FileSystem.fsConnectionFileFilterInt;
import au.com.dorrodor.Common.FileSystem.fsEventData;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.FileSystem.fsFileTypeEnum;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Memory filesystem implementation used for simulating a filesystem
 * driven by a map.
 */
public class fsConnectionMemory extends fsConnectionBase {
  private static Logger logger = LoggerFactory.getLogger(fsConnectionMemory.class);
  
  public fsConnectionMemory(String theDataSourceId, String theScope) {
    super(theDataSourceId, theScope);
  }
  
  // Return the filestore for this connection.
  private fsConnectionMemoryFilestore getFileStore() {
    // Resolved on every call, so a connection used from another thread reads and writes that
    // thread's store instead.
    return fsConnectionFactoryMemory.getInstance().getFileStore();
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
    // no need to resolve wildcards, just return null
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
    // Event source binding is not supported, and any non-null events list, even an empty one,
    // throws; theFileFilter is ignored.
    if (events != null) {
      throw new Exception("Memory connection does not support an event source binding");
    } else {
      // Returns the live directory map, or null when nothing was ever added to that directory.
      return getFileStore().listFiles(sourceDirectory);
    }
  }
  
  @Override
  public fsFileInfo getFile(fsFileInfo sourceFile, String theLocalPath) throws Exception {
    // Write file to the local filesystem
    fsFileInfo returned = null;
    File f = null;
    try {
      String filename = sourceFile.getFilename();
      if (Util.isBlank(filename)) {
        // A blank name gets a timestamp name, for example "API_source_20240101120000123.tmp", so
        // names match only to the millisecond.
        filename = "API_source_" + Util.dateToStr(new Date(), "yyyyMMddHHmmssSSS") + ".tmp";
      }
      // A "/" separator is always used, and an existing file at this path is overwritten.
      f = new File(theLocalPath + "/" + filename);
    
      // Write bytes to and close resource
      try (FileOutputStream fos = new FileOutputStream(f)) {
        // The payload is read from the event data, which writeData always sets; a file with no
        // event data throws and goes to the cleanup below.
        fos.write(sourceFile.getEventData().getEventPayload());
        fos.flush();
      } 
     
      
      if (sourceFile.getModifiedDate() != null) {
        if (!f.setLastModified(sourceFile.getModifiedDate().getTime())) {
          Util_Logger.warning(logger, "Unable to set modified time on file [" + f.getName() + "]");
        }
      }
    
      // Return the File wrapped in an fsFileInfo
      // Must take a copy of fsFileInfo then set local fields to destination version
      returned = new fsFileInfo(sourceFile);
      returned.setDirectory(theLocalPath);
      returned.setFilename(filename);
    } catch (Exception e) {
      // Removes any partly written file before the error is logged; a failure to delete is
      // ignored.
      try {
        if (f != null) {
          FileUtilities.deleteFile(f);
        }
      } catch (Exception x) {
        // Ignore error. Unlikely to exist.
      }
      // Util_Logger.error is called where the lock classes use errorNoRaise; whether it throws is
      // not visible here, and if it does not, the method returns null.
      Util_Logger.error(logger, e, "Error getting file " + sourceFile.getFilename() + " from memory: " + e.getMessage());
    }
    
    
    // The copy keeps all metadata from sourceFile, with only the directory and name pointing at
    // the local file.
    return returned;
  }
  
  @Override
  public void writeData(String destDirectory, String theFilename, byte[] theData, Date theModifiedDateTime, fsFileLockInt theLock) throws Exception {
    fsFileInfo theFile = new fsFileInfo();
    theFile.setDirectory(destDirectory);
    theFile.setFilename(theFilename);
    theFile.setFileType(fsFileTypeEnum.FILE);
    // theLock is ignored; a file with the same name in that directory is replaced.
    theFile.setModifiedDate(theModifiedDateTime, true);
    fsEventData event = new fsEventData();
    event.setEventPayload(theData);
    theFile.setEventData(event);
    getFileStore().addFile(destDirectory, theFile);
  }
  
  @Override
  public void deleteFile(String sourceDirectory, String theFilename) throws Exception {
    getFileStore().deleteFile(sourceDirectory, theFilename);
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
  
  /**
   * Determines whether the file exists and returns true of it does, false otherwise.
   * 
   * @param sourceDirectory
   * @param theFilename
   * @return
   */
  @Override
  public boolean exists(String sourceDirectory, String theFilename) {
    return getFileStore().exists(sourceDirectory, theFilename);
  }
  
  /**
   * Determines whether the file exists and returns true of it does, false otherwise.
   * 
   * @param sourceFile
   * @return
   * @throws Exception
   */
  @Override
  public boolean exists(fsFileInfo sourceFile) throws Exception {
    return exists(sourceFile.getDirectory(), sourceFile.getFilename());
  }
  
  @Override
  public void renameFile(String sourceDirectory, String theOldFilename, String destDirectory, String theNewFilename) throws Exception {
    fsFileInfo theFile = new fsFileInfo();
    theFile.setDirectory(sourceDirectory);
    theFile.setFilename(theOldFilename);
    // The store's getFile takes the file out of its directory; a missing file does nothing.
    theFile = getFileStore().getFile(theFile, null);
    if (theFile != null) {
      theFile.setFilename(theNewFilename);
      getFileStore().addFile(destDirectory, theFile);
    }
  }

  @Override
  public boolean logOperations() {
    return false;
  }

  /**
   * Returns a no-op lock bound to the file. Locking is not supported and the lock is
   * only included for protocol compatibility.
   * 
   * @param theFile
   * @return
   */
  @Override
  public fsFileLockInt lockFile(fsFileInfo theFile) {
    // The no-op lock always succeeds and binds itself to theFile.
    fsFileLockNone lock = new fsFileLockNone();
    lock.lockFile(theFile);
    return lock;
  }
}
