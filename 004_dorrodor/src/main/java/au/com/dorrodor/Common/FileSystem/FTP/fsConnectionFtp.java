/*
 * Adapts a caller-supplied FTP connection to the filesystem-connection contract by forwarding
 * directory, listing, transfer, delete and rename calls to it. For get, put and delete, the remote
 * name is passed without its directory, so the code first changes into the target directory with
 * chdir. A local-filesystem connection is kept alongside for deletions on the local disk:
 * temporary upload copies, and local source files when a caller asks for them to be removed.
 * In-memory data is uploaded through a temporary file, because put takes a local path.
 * Event-source bindings are rejected, and locking returns a no-op lock.
 */
package au.com.dorrodor.Common.FileSystem.FTP;

import au.com.dorrodor.Common.FileSystem.Local.fsConnectionLocal;
import au.com.dorrodor.Common.FileSystem.Locking.fsFileLockInt;
import au.com.dorrodor.Common.FileSystem.Locking.fsFileLockNone;
import au.com.dorrodor.Common.FileSystem.fsConnectionBase;
import au.com.dorrodor.Common.FileSystem.fsConnectionFileFilterInt;
import au.com.dorrodor.Common.FileSystem.fsEventData;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.FileSystem.fsProcessStatus;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//---------------------------------------------------------------
//
// Description
// ----------- 
// A filesystem for working with Ftp hosts
//
//---------------------------------------------------------------
public class fsConnectionFtp extends fsConnectionBase
{
   private static Logger logger = LoggerFactory.getLogger(fsConnectionFtp.class);

   /**
    * Single FTP session shared by every operation of this instance; it is handed in by the caller
    * and closed only through disconnect.
    */
   private FtpConnectionInt itsConnection;
   /**
    * Local-disk helper used only for deletions: the temporary upload file in writeData and the
    * local source file in putFile when deleteSource is set.
    */
   private fsConnectionLocal itsLocal;

   @SuppressFBWarnings(value="EI_EXPOSE_REP2", justification = "Class is consumed by trusted code")
   public fsConnectionFtp(FtpConnectionInt conn, String theDataSourceId, String theScope)
   {
      super(theDataSourceId, theScope);
      itsConnection = conn;
      itsLocal = new fsConnectionLocal(theDataSourceId, false, null, null);
   }

   protected FtpConnectionInt getConnection() 
   { 
      return itsConnection; 
   }
   @Override
   public boolean supportsFileTimestamps()
   {
      return true; 
   }
   @Override
   public boolean supportsFileMasks()
   {
      return true;
   }
   @Override
   public fsFileInfo resolveFilenameSpec(String theFilename) throws Exception
   {
      fsFileInfo result = new fsFileInfo();
      // Splits on the last slash, so "/in/data/a.csv" gives pos 8, directory "/in/data" and
      // filename "a.csv"; "/a.csv" gives an empty directory, and a name with no slash at all is
      // rejected.
      int pos = theFilename.lastIndexOf("/");
      if (pos < 0)
         throw new Exception("Missing folder specification (/) in filename ["+theFilename+"]");

      result.setDirectory(theFilename.substring(0,pos));
      result.setFilename(theFilename.substring(pos+1));
      return result;
   }

   @Override
   public void makeDir(String theDirectory) throws Exception
   {
      itsConnection.mkdir(theDirectory);
   }

   @Override
   public void changeDir(String theDirectory) throws Exception
   {
      itsConnection.chdir(theDirectory);
   }

   @Override
   public Map<String, fsFileInfo> listFiles(String sourceDirectory, fsConnectionFileFilterInt theFileFilter, List<fsEventData> events) throws Exception
   {
      // Keys ignore case, so remote names that differ only in case collapse to one entry, and the
      // file listed later replaces the earlier one.
      Map<String, fsFileInfo> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

      // Any non-null events list is refused, even an empty one; callers must pass null.
      if (events != null)
         throw new Exception("FTP connection does not support an event source binding");

      //The dir function may return null
      fsFileInfo list[] = itsConnection.dir(sourceDirectory, theFileFilter);
      if (list != null)
         for (fsFileInfo curFile : list)
            result.put(curFile.getFilename(), curFile);

      Util_Logger.debug(logger,"Detected "+result.size()+" files");
      return result;
   }

   @Override
   public fsFileInfo getFile(fsFileInfo sourceFile, String theLocalPath) throws Exception
   {
      //Move to the specified directory
      itsConnection.chdir(sourceFile.getDirectory());
      itsConnection.get(theLocalPath, sourceFile.getFilename());
      // The local copy is assumed to sit under theLocalPath with the same name as the remote file,
      // because get was given that directory and the bare remote filename.
      File f = new File(theLocalPath+File.separatorChar+sourceFile.getFilename());
      // The timestamp is copied only when the remote date is known; failing to set it logs a
      // warning and does not fail the download.
      if (sourceFile.getModifiedDate() != null && !f.setLastModified(sourceFile.getModifiedDate().getTime()))
         Util_Logger.warning(logger,"Unable to set modified time on file ["+f.getName()+"]");
      // The copy keeps the remote file's metadata but points its directory at the local download
      // location.
      fsFileInfo result = new fsFileInfo(sourceFile);
      result.setDirectory(theLocalPath);
      return result;
   }

   @Override
   @SuppressFBWarnings(value="NP_NULL_ON_SOME_PATH_FROM_RETURN_VALUE",justification = "File will always have a parent directory and a filename so will never return null from either of these methods")
   public void writeData(String destDirectory, String theFilename, byte[] theData, Date theModifiedDateTime, fsFileLockInt theLock) throws Exception
   {
      Path tmpFilePath = null;
      try
      {
         //The upload works from a local file so we first write the received data
         //to a temporary file
         tmpFilePath = Files.createTempFile("ftp_upload_"+getDataSourceId(), ".tmp");
         Files.write(tmpFilePath, theData);
         itsConnection.chdir(destDirectory);
         itsConnection.put(tmpFilePath.toString(), theFilename);
      }
      finally
      { 
         // Runs even when the upload throws, so no temporary copy is left behind; the path stays
         // null only if creating the temp file failed, and then there is nothing to delete.
         if (tmpFilePath != null)
            itsLocal.deleteFile(tmpFilePath.getParent().toString(), tmpFilePath.getFileName().toString());
      }
   }

   @Override
   public fsProcessStatus putFile(fsFileInfo sourceFile, String destDirectory, boolean deleteSource, String ackDirectory) throws Exception
   {
      fsProcessStatus result = new fsProcessStatus();

      itsConnection.chdir(destDirectory);
      // The local source path is built with "/", and the remote copy keeps the source filename in
      // destDirectory.
      itsConnection.put(sourceFile.getDirectory()+"/"+sourceFile.getFilename(), sourceFile.getFilename());
      // The local source is removed only after put has returned without throwing, so a failed
      // upload keeps the original.
      if (deleteSource)
         itsLocal.deleteFile(sourceFile);
      result.setProcessSuccess();
      return result;
   }

   @Override
   public void deleteFile(String sourceDirectory, String theFilename) throws Exception
   {
      itsConnection.chdir(sourceDirectory);
      itsConnection.delete(theFilename);
   }

   @Override
   public void setBandwidthThrottle(int bytesPerSecond)
   {
      itsConnection.setBandwidthThrottle(bytesPerSecond);
   }

   @Override
   public void setTransferBufferSize(int transferBufferSize)
   {
      itsConnection.setTransferBufferSize(transferBufferSize);
   }

   @Override
   public void disconnect() throws Exception
   {
      itsConnection.disconnect();
   }

   @Override
   public boolean exists(String sourceDirectory, String theFilename) throws Exception
   {
      return itsConnection.exists(sourceDirectory, theFilename);
   }

   @Override
   public boolean exists(fsFileInfo sourceFile) throws Exception
   {
      return itsConnection.exists(sourceFile);
   }

   @Override
   public void renameFile(String sourceDirectory, String theOldFilename, String destDirectory
         , String theNewFilename) throws Exception
   {
      itsConnection.chdir(sourceDirectory);
      // Both names are passed with their directories, so a rename can also move a file between
      // remote directories.
      itsConnection.rename(sourceDirectory+"/"+theOldFilename, destDirectory+"/"+theNewFilename);
   }

   @Override
   public boolean logOperations() 
   { 
      return true; 
   }

   @Override
   public fsFileLockInt lockFile(fsFileInfo theFile)
   {
      //FTP does not support locking so we provide a stub that does nothing 
      return new fsFileLockNone();
   }
}
