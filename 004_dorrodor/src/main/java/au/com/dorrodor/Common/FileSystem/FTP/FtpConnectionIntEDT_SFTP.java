/*
 * Adapts the EnterpriseDT SSHFTPClient to the connection interface used by the FTP pool, so SFTP
 * servers are reached through the same calls as the other providers. connect must run first. It
 * registers the library licence once, builds and configures the client from a DataSourceSFTPConfig
 * and opens the session. Every later method works on that one client held in itsFtp. Operations
 * forward to the client and rewrap its FTPException as FtpException with the reply code, except
 * that listings and existence checks treat the no-such-file reply as an absent file.
 */
package au.com.dorrodor.Common.FileSystem.FTP;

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

public class FtpConnectionIntEDT_SFTP extends FtpConnectionIntBase implements FTPMessageListener { 

    private static Logger logger = LoggerFactory.getLogger(FtpConnectionIntEDT_SFTP.class);

    /**
     * Created anew by each connect call; every other method assumes connect has already set it,
     * and fails with a NullPointerException otherwise.
     */
    private SSHFTPClient itsFtp;

    // error trapping / handling codes
    private static final int SSH_FX_NO_SUCH_FILE         = 2;
    
    /**
     * Message listener callback that logs each command sent at debug level, tagged with this
     * connection's id so interleaved sessions can be told apart.
     */
    public void logCommand(String cmd)
    {
        Util_Logger.debug(logger, "FTP COMMAND [" + this.getId() + "] - " + cmd);
    }

    /**
     * Counterpart to logCommand for the server's replies, with the same id tag.
     */
    public void logReply(String cmd)
    {
        Util_Logger.debug(logger, "FTP REPLY [" + this.getId() + "] - " + cmd);
    }
    
    /**
     * Shared by every instance in the JVM, so the licence is registered only once however many
     * pooled connections are created.
     */
    private static boolean licenceDetailsAdded = false;
    
    /**
     * Synchronized on the class so two connections created at once cannot both see the flag unset.
     * The flag is set only after the licence call returns, so a call that throws is tried again by
     * the next connect.
     */
    private synchronized static void setLicenceDetails()
    {
        if (!licenceDetailsAdded)
        {
            License.setLicenseDetails("LICENSEE_NAME", "LICENSE_KEY");
            licenceDetailsAdded = true;
            Util_Logger.debug(logger, "Registered licence details for EnterpriseDT FTP component");
        }
    }

    @Override
    public String toString()
    {
        return this.getId();
    }

    /**
     * Installed only when a known-hosts file is configured; it logs when the host is not known and
     * then leaves the decision to the library's default validation.
     */
    static class sFTPServerValidator extends SSHFTPValidator { 
        
        private static Logger log = LoggerFactory.getLogger(sFTPServerValidator.class);
        
        @Override
        protected boolean validate(String hostSpecifier, 
                                   SSHFTPPublicKey publicKey,
                                   boolean hostKnown)
        { 
            if (!hostKnown) {
                Util_Logger.info(log, "Host key for '" + hostSpecifier + "' does not match any entry in known hosts");
            }
            return super.validate(hostSpecifier, publicKey, hostKnown);
        }
    } 
    
    /**
     * Configures the client fully before connect() opens the session: host and optional port, host
     * validation, proxy, known hosts, a timeout converted from seconds to milliseconds (30 becomes
     * 30000), password or key-file authentication, the client id string and the read-request queue
     * limit. theConnectionId is not read; the id comes from config.ConnectionId, which the pool
     * factory fills in just before calling this.
     */
    public void connect(DataSourceFTPConfigBase baseConfig, String theConnectionId) throws Exception
    {
        // Throws ClassCastException for any other config type, so only SFTP configs may reach this
        // provider.
        DataSourceSFTPConfig config = (DataSourceSFTPConfig)baseConfig;

        // Ensure licence is set
        setLicenceDetails();
        
        // Set ID
        this.setId(config.ConnectionId);
        
        // Set if we want to extract the last modified date
        setExtractLastModifiedDate(config.ExtractLastModifiedDate);
        
        // Create the instance
        itsFtp = new SSHFTPClient();
        
        // Set the name of the FTP server.
        itsFtp.setRemoteHost(config.Host);

        // Server port on the remote system for FTP
        if (config.Port != null) {
            // Left unset when null, so the client keeps its own default port.
            itsFtp.setRemotePort(config.Port);
        }

        // Define whether we want the security functions enabled...
        itsFtp.getValidator().setHostValidationEnabled(config.ValidateServer);
        
        // Proxy
        if (!Util.isBlank(config.ProxyHost))
        {
            itsFtp.getProxySettings().setProxyAddress(config.ProxyHost);
            // Reached only when a proxy host is set; ProxyPort must then hold a number, or
            // parseInt throws NumberFormatException and no connection is made.
            itsFtp.getProxySettings().setProxyPort(Integer.parseInt(config.ProxyPort));
            itsFtp.getProxySettings().setProxyType(ProxyType.HTTP);
        }
        
        // Load the known hosts file
        if (!Util.isBlank(config.KnownHostsFile))
        {
            itsFtp.setValidator(new sFTPServerValidator());
            // The new validator does not carry the setting applied to the client's earlier
            // validator, so validation is switched on or off again here before the known hosts are
            // loaded.
            itsFtp.getValidator().setHostValidationEnabled(config.ValidateServer);
            itsFtp.getValidator().loadKnownHosts(config.KnownHostsFile);
        }
        
        // Client timeout
        itsFtp.setTimeout(config.TimeoutSeconds*1000);

        // If the key file is defined, attempt to use this for the authentication step.
        if (Util.isBlank(config.KeyFile)) {
            // With no key file only the user name and password are used; otherwise the password is
            // passed along with the key file.
            itsFtp.setAuthentication(config.getUserName(), config.getPassword());
        } else {
            // authenticate using the specified key file.
            itsFtp.setAuthentication(config.KeyFile, config.getUserName(), config.getPassword());
        }

        // Override the banner string
        itsFtp.setId(config.ApplicationId);

        // Maximum number of unacknowledged SFTP file transfer "read" requests that are permitted
        if (config.MaxQueuedReadRequests != null)
        {
            itsFtp.setMaxQueuedReadRequests(config.MaxQueuedReadRequests);
        }
        
        // Connect and then login...
        itsFtp.connect();
    }

    /**
     * Ends the SFTP session; the pool factory calls this when it destroys a pooled connection.
     */
    public void disconnect() throws FtpException, IOException
    {
        try {
            itsFtp.quit();
        } catch (FTPException e) {
            throw new FtpException(e, e.getReplyCode());
        }
    }
    
    /**
     * Used by the pool to validate connections. Sends a keep-alive, then asks whether the client
     * is still connected; any exception yields false, so the pool discards the connection instead
     * of failing.
     */
    public boolean isConnected()
    {
        boolean ret = false;
        try
        {
            Util_Logger.debug(logger, "Testing FTP connection " + itsFtp.toString());
            itsFtp.keepAlive();
            ret = itsFtp.connected();
        } catch (Exception e) {
            //nop
        }
        return ret;
    }
    
    public void setBandwidthThrottle(int bytesPerSecond)
    {
        itsFtp.setMaxTransferRate(bytesPerSecond);
    }
    
    public void resetBandwidthThrottle()
    {
        // Minus one is the value used here to clear the cap; the pool calls this on borrow and on
        // return so one user's limit never carries over to the next.
        itsFtp.setMaxTransferRate(-1);
    }
    
    public void setTransferBufferSize(int transferBufferSize)
    {
        itsFtp.setTransferBufferSize(transferBufferSize);
    }
    
    public void chdirImp(String theDir) throws FtpException, IOException
    {
        try {
            itsFtp.chdir(theDir);
        } catch (FTPException e) {
            throw new FtpException(e, e.getReplyCode());
        }
    }
    
    public void mkdir(String theDir) throws FtpException, IOException
    {
        try {
            itsFtp.mkdir(theDir);
        } catch (FTPException e) {
            throw new FtpException(e, e.getReplyCode());
        }
    }
    
    /**
     * Only "binary", in any letter case, is accepted; any other mode throws an FtpException whose
     * reply code is -1, as no server reply was involved.
     */
    public void setType(String theType) throws FtpException, IOException
    {
        if (theType.equalsIgnoreCase("binary"))
        {
            itsFtp.setType(FTPTransferType.BINARY);
        } else {
            throw new FtpException("Unknown FTP transfer mode " + theType);
        }
    }
    
    public void put(String thePath, String theName) throws FtpException, IOException
    {
        try {
            itsFtp.put(thePath, theName);
        } catch (FTPException e) {
            throw new FtpException(e, e.getReplyCode());
        }
    }
    
    /**
     * Returns null when the client gives no array, and an empty array when nothing is listed or
     * every listed file was dropped. Every entry keeps theDir as its directory, not the masked
     * search path.
     */
    public fsFileInfo[] dir(String theDir, fsConnectionFileFilterInt theFilter) throws FtpException, IOException, ParseException
    {
        fsFileInfo[] info = null;
        try
        {
            String searchDir = theDir;
            if (theFilter != null)
            {
                if (!Util.isBlank(theFilter.getServerDirectoryListingFileMask()))
                {
                    searchDir += "/" + theFilter.getServerDirectoryListingFileMask();
                }
            }
            FTPFile[] files = itsFtp.dirDetails(searchDir);
            if (files != null)
            {
                List<fsFileInfo> arr = new ArrayList<fsFileInfo>();
                for (int i=0; i < files.length; i++)
                {
                    boolean addFileToArrFlag = true;
                    fsFileInfo item = new fsFileInfo();
                    item.setDirectory(theDir);
                    item.setFilename(files[i].getName());
                    item.setSize(files[i].size());
                    // The listing's own timestamp is stored first with false as the second
                    // argument; for files it may be replaced below by the value fetched from the
                    // server.
                    item.setModifiedDate(files[i].lastModified(), false);

                    if (files[i].isDir())
                    {
                        item.setFileType(fsFileTypeEnum.DIRECTORY);
                    } else {
                        // Default
                        item.setFileType(fsFileTypeEnum.FILE);

                        // Extract modified date
                        if (this.getExtractLastModifiedDate())
                        {
                            try
                            {
                                // One extra round trip per file, made only when the config asks
                                // for dates; directories are never queried. A file that vanished
                                // after the listing gives the no-such-file reply and is dropped,
                                // while any other failure aborts the whole listing.
                                item.setModifiedDate(itsFtp.modtime(theDir + "/" + files[i].getName()), true);
                            } catch (FTPException f) {
                                // Check for a erroneous file-not-found...
                                if (f.getReplyCode() == SSH_FX_NO_SUCH_FILE)
                                {
                                    // A file listed in a retrieved list of files from a directory was erroneous - remove from the list.
                                    addFileToArrFlag = false;
                                } else {
                                    // Rethrow exception
                                    throw new FtpException(f, f.getReplyCode());
                                }
                            }
                        }
                    }
                    // Add (unless flagged not to add)
                    if (addFileToArrFlag) {
                        arr.add(item);
                    }
                }
                info = arr.toArray(new fsFileInfo[0]);
            }
            return info;
        } catch (FTPException e) {
            throw new FtpException(e, e.getReplyCode());
        }
    }
    
    public void delete(String theFile) throws FtpException, IOException
    {
        try {
            itsFtp.delete(theFile);
        } catch (FTPException e) {
            throw new FtpException(e, e.getReplyCode());
        }
    }
    
    public void get(String theLocalPath, String theRemoteName) throws FtpException, IOException
    {
        try {
            itsFtp.get(theLocalPath, theRemoteName);
        } catch (FTPException e) {
            throw new FtpException(e, e.getReplyCode());
        }
    }
    
    /**
     * Leaves the client's working directory at thePath, which affects later relative paths on this
     * connection.
     */
    public boolean exists(String thePath, String theRemoteName) throws FtpException, IOException
    {
        try {
            itsFtp.chdir(thePath);
            return itsFtp.exists(theRemoteName);
        } catch (FTPException e) {
            throw new FtpException(e, e.getReplyCode());
        }
    }

    /**
     * Checks existence by fetching the file's modification time, and on success writes it back
     * into theRemoteFile. A null time or the no-such-file reply gives false; other failures are
     * rethrown. The working directory is left changed.
     */
    public boolean exists(fsFileInfo theRemoteFile) throws FtpException, IOException
    {
        boolean exists = false;
        try {
            // Check for existence and get the last modified date for the file
            itsFtp.chdir(theRemoteFile.getDirectory());
            Date dt = itsFtp.modtime(theRemoteFile.getFilename());
            if (dt != null)
            {
                theRemoteFile.setModifiedDate(dt, true);
                exists = true;
            }
        } catch (FTPException e) {
            // Check for a erroneous file-not-found...
            if (e.getReplyCode() != SSH_FX_NO_SUCH_FILE) {
                // Rethrow exception
                throw new FtpException(e, e.getReplyCode());
            }
        }
        return exists;
    }
    
    public void rename(String theOldName, String theNewName) throws FtpException, IOException
    {
        try {
            itsFtp.rename(theOldName, theNewName);
        } catch (FTPException e) {
            throw new FtpException(e, e.getReplyCode());
        }
    }
    
}
