/*
 * Wraps an EnterpriseDT SSH file-transfer client behind this program's own FTP connection
 * interface. connect builds and configures the client from an FtpConfig, so it must run before any
 * other method. The other methods forward to that client and rethrow its FTPException as
 * FtpException with the same reply code. dir turns remote listings into fsFileInfo entries, and
 * exists works by reading a file's modification time. Reply code 550 counts as a missing file in
 * both.
 */
package au.com.dorrodor.Common.FTP;

import au.com.dorrodor.Common.FileSystem.fsConnectionFileFilterInt;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.FileSystem.fsFileTypeEnum;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPFile;
import com.enterprisedt.net.ftp.FTPMessageListener;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.enterprisedt.net.ftp.ssh.SSHFTPClient;
import com.enterprisedt.net.ftp.ssh.SSHFTPPublicKey;
import com.enterprisedt.net.ftp.ssh.SSHFTPValidator;
import com.enterprisedt.util.license.License;
import com.enterprisedt.util.proxy.ProxyType;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtpConnectionIntEDT_SFTP extends FtpConnectionIntBase implements FTPMessageListener
{
   private static Logger logger = LoggerFactory.getLogger(FtpConnectionIntEDT_SFTP.class);
   /**
    * Created by connect and used by every other method, so calling anything else first fails on a
    * null client.
    */
   private SSHFTPClient itsFtp;
   /**
    * Shared by all instances so the licence is registered once per class, however many connections
    * are opened.
    */
   private static boolean licenceDetailsAdded = false;

   /**
    * Logs each protocol command at debug level, tagged with this connection's id so lines from
    * parallel connections can be told apart.
    */
   public void logCommand(String cmd)
   {
      Util_Logger.debug(logger, "FTP COMMAND [" + this.getId() + "] - " + cmd);
   }

   public void logReply(String cmd)
   {
      Util_Logger.debug(logger, "FTP REPLY [" + this.getId() + "] - " + cmd);
   }
   
   /**
    * Synchronized so two connections opening at once cannot both see the flag unset and register
    * twice.
    */
   private synchronized static void setLicenceDetails()
   {
      if( !licenceDetailsAdded )
      {
         License.setLicenseDetails("ExampleLicensee", "LICENSE-KEY-PLACEHOLDER");
         licenceDetailsAdded = true;
         Util_Logger.debug(logger, "Registered licence details for EnterpriseDT FTP component");
      }
   }
   
   public String toString()
   {
      return this.getId();
   }

   /**
    * Host-key validator used only when a known-hosts file is configured.
    */
   static class sFTPServerValidator extends SSHFTPValidator
   {
      private static Logger log = LoggerFactory.getLogger(sFTPServerValidator.class);

      protected boolean validate(String hostSpecifier, SSHFTPPublicKey publicKey, boolean known)
      {
         // An unknown key is recorded before the normal check runs; if recording fails, the error
         // is logged and validation still goes ahead with the original flag.
         if( ! known )
         {
            Util_Logger.info(log, "Adding '" + hostSpecifier + "' to known hosts");
            try
            {
               addKnownHost(hostSpecifier, publicKey);
            }
            catch( Exception e )
            {
               Util_Logger.errorNoRaise(logger, "Failed to add host '" + hostSpecifier + "' to known hosts: " + e.getMessage(), e);
            }
         }
         return super.validate(hostSpecifier, publicKey, known);
      }
      
   }
   
   /**
    * Each setting is applied to a fresh client before the final connect call, because the client
    * reads them when it opens the session.
    */
   public void connect(FtpConfig c) throws Exception
   {
      setLicenceDetails();
      this.setId(c.connectionId);
      this.setExtractLastModifiedDate(c.extractLastModifiedDate);
      itsFtp = new SSHFTPClient();
      itsFtp.setRemoteHost(c.host);
      if( c.port != null )	
      {
         itsFtp.setRemotePort(c.port);
      }
      itsFtp.getValidator().setHostValidationEnabled(c.validateServer);
      if( ! Util.isBlank(c.proxyAdress) )
      {
         itsFtp.getProxySettings().setProxyAddress(c.proxyAdress);
         // The port is parsed only when a proxy address is given; a non-numeric port throws
         // NumberFormatException out of connect.
         itsFtp.getProxySettings().setProxyPort(Integer.parseInt(c.proxyPort));
         itsFtp.getProxySettings().setProxyType(ProxyType.HTTP);
      }
      if( ! Util.isBlank(c.knownHostsFile) )
      {
         // Replacing the validator drops the setting made above, so the known hosts are loaded
         // into the new one and host validation is set again.
         itsFtp.setValidator(new sFTPServerValidator());
         itsFtp.getValidator().loadKnownHosts(c.knownHostsFile);
         itsFtp.getValidator().setHostValidationEnabled(c.validateServer);
      }
      // The config holds seconds and the client is given milliseconds, so 30 becomes 30000.
      itsFtp.setTimeout(c.timeoutSeconds * 1000);
      // A blank key file means password login; otherwise the key-file form is used with the same
      // username and password.
      if( Util.isBlank(c.keyFile) )
      {
         itsFtp.setAuthentication(c.username, c.password);
      }
      else
      {
         itsFtp.setAuthentication(c.keyFile, c.username, c.password);
      }
      itsFtp.setId(c.applicationId);
      if( c.maxQueuedReadRequests != null)
      {
         itsFtp.setMaxQueuedReadRequests(c.maxQueuedReadRequests);
      }
      
      itsFtp.connect();
   }
   
   /**
    * Like the other forwarding methods below, it turns the library's FTPException into
    * FtpException and keeps the server reply code.
    */
   public void disconnect()  throws FtpException, IOException
   {
      try
      {
         itsFtp.quit();
      }
      catch (FTPException e)
      {
         throw new FtpException(e, e.getReplyCode());
      }   
   }
   
   /**
    * Sends a keep-alive before asking the client whether it is connected, so a session that has
    * silently dropped is caught; any exception counts as disconnected.
    */
   public boolean isConnected()
   {
      boolean connected = false;
      try
      {
         Util_Logger.debug(logger, "Testing FTP connection " + itsFtp.toString());
         itsFtp.keepAlive();
         connected = itsFtp.connected();
      }
      catch( Exception e )
      {
         // Assume disconnected
      }
      return connected;
   }
   
   public void setBandwidthThrottle(int bytesPerSecond)
   {
      itsFtp.setMaxTransferRate(bytesPerSecond);
   }
   
   public void resetBandwidthThrottle()
   {
      // Passes -1 in place of a byte rate, replacing whatever rate setBandwidthThrottle set.
      itsFtp.setMaxTransferRate(-1);
   }
   
   public void setTransferBufferSize(int transferBufferSize)
   {
      itsFtp.setTransferBufferSize(transferBufferSize);
   }
   
   public void chdirImp(String theDir)  throws FtpException, IOException
   {
      try
      {
         itsFtp.chdir(theDir);
      }
      catch (FTPException e)
      {
         throw new FtpException(e, e.getReplyCode());
      }   
   }
   
   public void mkdir(String theDir)  throws FtpException, IOException
   {
      try
      {
         itsFtp.mkdir(theDir);
      }
      catch (FTPException e)
      {
         throw new FtpException(e, e.getReplyCode());
      }   
   }
   
   /**
    * Only "binary" is accepted, in any letter case; any other value, such as "ascii", throws
    * FtpException.
    */
   public void setType(String theType)  throws FtpException, IOException
   {
      if( theType.equalsIgnoreCase("binary") )
      {
         itsFtp.setType(FTPTransferType.BINARY);
      }
      else
      {
         throw new FtpException("Unknown FTP transfer mode " + theType);
      }
   }
   
   public void put(String thePath, String theName)  throws FtpException, IOException
   {
      try
      {
         itsFtp.put(thePath, theName);
      }
      catch (FTPException e)
      {
         throw new FtpException(e, e.getReplyCode());
      }   
   }
   
   /**
    * Returns null when the client gives no listing and an empty array when the listing is empty;
    * entries can be dropped, so the result may be shorter than the listing.
    */
   public fsFileInfo[] dir(String theDir, fsConnectionFileFilterInt theFilter)  throws FtpException, IOException, ParseException
   {
      fsFileInfo[] infos = null;
      try
      {
         String listPath = theDir;
         if( theFilter != null && ! Util.isBlank(theFilter.getServerDirectoryListingFileMask()) )
         {
            listPath = listPath + "/" + theFilter.getServerDirectoryListingFileMask(); 
         }
         final FTPFile[] files = itsFtp.dirDetails(listPath);
         if( files != null )
         {
            List list = new ArrayList();
            for( int i=0; i<files.length; i++ )
            {
               boolean include = true;
               fsFileInfo info = new fsFileInfo();
               // The unmasked directory is stored, so each entry holds the real folder and not the
               // mask path.
               info.setDirectory(theDir);
               info.setFilename(files[i].getName());
               info.setSize(files[i].size());
               // The listing date is stored first with flag false; for files it may be replaced
               // below by the exact server time with flag true.
               info.setModifiedDate(files[i].lastModified(), false);
               if( files[i].isDir() )
               {
                  info.setFileType(fsFileTypeEnum.DIRECTORY);
               }
               else
               {
                  info.setFileType(fsFileTypeEnum.FILE);
                  if( this.getExtractLastModifiedDate() )
                  {
                     try
                     {
                        // Costs one extra round trip per file, which is why it happens only when
                        // extraction is turned on.
                        info.setModifiedDate(itsFtp.modtime(theDir + "/" + files[i].getName()), true);
                     }
                     catch( FTPException e )
                     {
                        // A 550 reply drops just this file from the result; any other failure
                        // aborts the whole listing.
                        if( e.getReplyCode() == 550 )
                        {
                           // Leave out files whose modification time cannot be read
                           include = false;
                        }
                        else
                        {
                           throw new FtpException(e, e.getReplyCode());
                        }
                     }
                  }
               }
               if( include )
               {
                  list.add(info);
               }
            }
            // The typed array argument makes toArray return fsFileInfo[] instead of Object[].
            infos = (fsFileInfo[]) list.toArray(new fsFileInfo[0]);
         }
      }
      catch (FTPException e)
      {
         throw new FtpException(e, e.getReplyCode());
      }     
      return infos;
   }
   
   public void delete(String theFile)  throws FtpException, IOException
   {
      try
      {
         itsFtp.delete(theFile);
      }
      catch (FTPException e)
      {
         throw new FtpException(e, e.getReplyCode());
      }   
   }
   
   public void get(String theLocalPath, String theRemoteName) throws FtpException, IOException
   {
      try
      {
         itsFtp.get(theLocalPath, theRemoteName);
      }
      catch (FTPException e)
      {
         throw new FtpException(e, e.getReplyCode());
      }
   }

   /**
    * Changes the session's working directory as a side effect, which later relative paths will
    * use.
    */
   public boolean exists(String thePath, String theRemoteName) throws FtpException, IOException
   {
      try
      {
         itsFtp.chdir(thePath);
         return itsFtp.exists(theRemoteName);
      }
      catch (FTPException e)
      {
         throw new FtpException(e, e.getReplyCode());
      }
   }

   /**
    * Checks for the file by asking for its modification time; on success the date is also written
    * back into the given fsFileInfo.
    */
   public boolean exists(fsFileInfo theRemoteFile) throws FtpException, IOException
   {
      boolean found = false;
      try
      {
         itsFtp.chdir(theRemoteFile.getDirectory());
         Date date = itsFtp.modtime(theRemoteFile.getFilename());
         if( date != null )
         {
            theRemoteFile.setModifiedDate(date,true);
            found =  true;
         }
         else
         {
            found = false;
         }
      }
      catch (FTPException e)
      {
         // 550 means the file is absent and gives false; other reply codes are rethrown.
         if( e.getReplyCode() == 550 )
         {
            // File not found
            found = false;
         }
         else
         {
            throw new FtpException(e, e.getReplyCode());
         }
      }
      return found;
   }

   public void rename(String theOldName, String theNewName) throws FtpException, IOException
   {
      try
      {
         itsFtp.rename(theOldName, theNewName);
      }
      catch (FTPException e)
      {
         throw new FtpException(e, e.getReplyCode());
      }     
   }

}
