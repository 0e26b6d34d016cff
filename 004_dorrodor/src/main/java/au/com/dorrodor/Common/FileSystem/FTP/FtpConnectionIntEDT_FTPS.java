package au.com.dorrodor.Common.FileSystem.FTP;

import au.com.dorrodor.Common.FileSystem.fsConnectionFileFilterInt;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.FileSystem.fsFileTypeEnum;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import com.enterprisedt.net.ftp.FTPConnectMode;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPFile;
import com.enterprisedt.net.ftp.FTPMessageListener;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.enterprisedt.net.ftp.ssl.SSLFTPClient;
import com.enterprisedt.util.license.License;
import com.enterprisedt.util.proxy.ProxyType;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A connection to a FTPS server
 */
public class FtpConnectionIntEDT_FTPS extends FtpConnectionIntBase implements FTPMessageListener
{
	/**
	 * Logger
	 */
	private static Logger logger = LoggerFactory.getLogger(FtpConnectionIntEDT_FTPS.class);
	
	/**
	 * The implementation
	 */
	private SSLFTPClient itsFtp;
	
	/**
	 * Whether the licence details have been registered
	 */
	private static boolean licenceDetailsAdded = false;
	
	/**
	 * Log command
	 * 
	 * @param theComm
	 *            Command
	 */
	public void logCommand(String theComm)
	{
		Util_Logger.debug(logger, "FTP COMMAND [" + getId() + "] - " + theComm);
	}
	
	/**
	 * Log reply
	 * 
	 * @param theReply
	 *            Reply
	 */
	public void logReply(String theReply)
	{
		Util_Logger.debug(logger, "FTP REPLY [" + getId() + "] - " + theReply);
	}
	
	/**
	 * Set the third party licence details, once
	 */
	private static synchronized void setLicenceDetails()
	{
		// The flag is static and the method synchronized, so registration runs once per class even
		// when several connections open at once.
		if (!licenceDetailsAdded)
		{
			License.setLicenseDetails("example-licensee", "LICENSE-KEY-PLACEHOLDER");
			licenceDetailsAdded = true;
			Util_Logger.debug(logger, "Registered licence details for EnterpriseDT FTP component");
		}
	}
	
	/**
	 * Get string descriptor
	 */
	public String toString()
	{
		return getId();
	}
	
	/**
	 * Connect
	 * 
	 * @param baseConfig
	 * 					The connection configuration
	 * 
	 * @param theConnectionId
	 *            	Connection name
	 */

	public void connect(DataSourceFTPConfigBase baseConfig, String theConnectionId) throws Exception
	{
		DataSourceFTPSConfig theConfig = (DataSourceFTPSConfig)baseConfig;
		
		setLicenceDetails();
		setId(theConfig.ConnectionId);
		setExtractLastModifiedDate(theConfig.ExtractLastModifiedDate);
		itsFtp = new SSLFTPClient();
		itsFtp.setRemoteHost(theConfig.Host);
		
		if (theConfig.Port != null)
		{
			itsFtp.setRemotePort(theConfig.Port);
		}
		
		// Implicit mode and server validation must be set before connect, since they govern the
		// TLS handshake when the socket is opened.
		itsFtp.setImplicitFTPS(theConfig.IsImplicitFTPS);
		itsFtp.setValidateServer(theConfig.ValidateServer);
		// A non-blank certificate file is imported into the root store used to validate the
		// server.
		if (!Util.isBlank(theConfig.ServerCertificateFile))
		{
			itsFtp.getRootCertificateStore().importPEMFile(theConfig.ServerCertificateFile);
		}
		// Connect via proxy if required
		if (!Util.isBlank(theConfig.ProxyHost))
		{
			itsFtp.getProxySettings().setProxyAddress(theConfig.ProxyHost);
			// A non-blank proxy host needs a numeric proxy port, or parseInt throws.
			itsFtp.getProxySettings().setProxyPort(Integer.parseInt(theConfig.ProxyPort));
			itsFtp.getProxySettings().setProxyType(ProxyType.HTTP);
		}

		// Connect
		itsFtp.connect();
		
		// Set connect mode
		if (theConfig.ConnectMode.equalsIgnoreCase("active"))
		{
			itsFtp.setConnectMode(FTPConnectMode.ACTIVE);
		}
		else if (theConfig.ConnectMode.equalsIgnoreCase("passive"))
		{
			itsFtp.setConnectMode(FTPConnectMode.PASV);
		}
		else
		{
			throw new Exception("Unknown FTP connect mode "+theConfig.ConnectMode);
		}
		
		if (logger.isDebugEnabled())
		{
			itsFtp.setMessageListener(this);
		}
		
		// For FTPS you need to issue auth
		if (theConfig.IsImplicitFTPS)
		{
			try
			{
				// Failure of the data channel protection request is ignored for implicit FTPS
				itsFtp.auth('P');
			}
			catch (FTPException ex)
			{
			}	
		}
		else
		{
			itsFtp.auth("TLS");
		}
		// timeout here prevents hanging
		itsFtp.setTimeout(theConfig.TimeoutSeconds.intValue()*1000);
		// Tag FTP session with applicationId
		itsFtp.setId(theConfig.ApplicationId);
		// Unlike the plain FTP connection, no account information is passed and no tag command is
		// sent.
		itsFtp.login(theConfig.getUserName(), theConfig.getPassword());
		
	}

	/**
	 * Disconnect
	 */
	public void disconnect() throws FtpException, IOException
	{
		try
		{
			itsFtp.quit();
		}
		catch (FTPException ex)
		{
			throw new FtpException(ex, ex.getReplyCode());
		}
	}

	/**
	 * Are we connected?
	 * 
	 * @return True if yes
	 */
	public boolean isConnected()
	{
		boolean isConnected = false;
		
		try
		{
			Util_Logger.debug(logger, "Testing FTP connection " + itsFtp.toString());
			// A keep-alive command is sent first, so a dead control channel shows up as an
			// exception rather than as a stale connected flag.
			itsFtp.keepAlive();
			
			isConnected = itsFtp.connected();
		}
		catch (Exception e)
		{
			// Ignore exception, treat as not connected
		} 
		
		return isConnected;
	}

	/**
	 * Set the transfer bandwidth throttle 
	 * @param bytesPerSecond
	 */
	public void setBandwidthThrottle(int bytesPerSecond)
	{
		itsFtp.setMaxTransferRate(bytesPerSecond);
	}
	
	/**
	 * Reset the transfer bandwidth throttle
	 */
	public void resetBandwidthThrottle()
	{
		// A rate of -1 is passed to clear the limit set by setBandwidthThrottle.
		itsFtp.setMaxTransferRate(-1);
	}

	/**
	 * Set transfer buffer size
	 * @param transferBufferSize
	 */
	public void setTransferBufferSize(int transferBufferSize)
	{
		itsFtp.setTransferBufferSize(transferBufferSize);
	}

	/**
	 * Change directory
	 * 
	 * @param theDir
	 *            Dir to change
	 */
	public void chdirImp(String theDir) throws FtpException, IOException
	{
		try
		{
			itsFtp.chdir(theDir);
		}
		catch (FTPException ex)
		{
			throw new FtpException(ex, ex.getReplyCode());
		}
	}

	/**
	 * Make a directory
	 * 
	 * @param theDir
	 *            Directory to make
	 */
	public void mkdir(String theDir) throws FtpException, IOException
	{
		try
		{
			itsFtp.mkdir(theDir);
		}
		catch (FTPException ex)
		{
			throw new FtpException(ex, ex.getReplyCode());
		}
	}

	/**
	 * Set the transfer type
	 * 
	 * @param theType
	 *            Type to set
	 */
	public void setType(String theType) throws FtpException, IOException
	{
		try
		{
			// Only binary transfer is accepted; any other value throws before the client is
			// changed.
			if (theType.equalsIgnoreCase("binary"))
			{
				itsFtp.setType(FTPTransferType.BINARY);
			}
			else
			{
				throw new FtpException("Unknown FTP transfer mode "+theType);
			}
		}
		catch (FTPException ex)
		{
			throw new FtpException(ex, ex.getReplyCode());
		}
	}

	/**
	 * Put file
	 * 
	 * @param thePath
	 *            Path to file
	 * @param theName
	 *            Name of file
	 */
	public void put(String thePath, String theName) throws FtpException, IOException
	{
		try
		{			
			itsFtp.put(thePath, theName);
		}
		catch (FTPException ex)
		{
			throw new FtpException(ex, ex.getReplyCode());
		}
	}

	/**
	 * Get directory detailed listing
	 * 
	 * @param theDir
	 *            Dir to list
	 * @param theFilter
	 * 			  Filter to apply in get listing                
	 * @return Array of file info
	 */
	public fsFileInfo[] dir(String theDir, fsConnectionFileFilterInt theFilter) throws FtpException, IOException,
			ParseException
	{
		fsFileInfo[] fileInfos = null;

		try
		{
			String theServerFilter = theDir;
			
			if ( (theFilter != null) && (!Util.isBlank(theFilter.getServerDirectoryListingFileMask())) )
			{
				theServerFilter = theDir + "/" + theFilter.getServerDirectoryListingFileMask();

			}
			
			// The result is null if the client returns null, and an empty array if it returns no
			// entries.
			FTPFile[] files = itsFtp.dirDetails(theServerFilter);

			if (files != null)
			{
				List<fsFileInfo> v = new ArrayList<fsFileInfo>();

				for (int i = 0; i < files.length; i++)
				{
					boolean okToCopy = true;
					fsFileInfo newFile = new fsFileInfo();

					newFile.setDirectory(theDir);
					newFile.setFilename(files[i].getName());
					newFile.setSize(files[i].size());
					// The listing date is always stored first, flagged false, so the entry keeps a
					// date even when no separate date request is made.
					newFile.setModifiedDate(files[i].lastModified(), false);

					if (files[i].isDir())
					{
						newFile.setFileType(fsFileTypeEnum.DIRECTORY);
					}
					else
					{
						newFile.setFileType(fsFileTypeEnum.FILE);
						
						// We specifically specify whether we need the last modified date, as it requires another pass of the ftp server
						if (getExtractLastModifiedDate())
						{
							// Remove file if it is no longer present (beware trying to get modified date fails if file is removed just after directory listing)
							try
							{
								Date theModifiedDate = itsFtp.modtime(theDir + "/" + files[i].getName());
								newFile.setModifiedDate(theModifiedDate, true);
							}
							catch (FTPException e)
							{
								// Reply 550 here means the file vanished after the listing, so the
								// entry is dropped; any other failure aborts the whole listing.
								if (e.getReplyCode() == 550)
								{
									okToCopy = false;
								}
								else
								{
									throw new FtpException(e, e.getReplyCode());
								}
							}
						}
					}
					if (okToCopy)
					{
						v.add(newFile);
					}
				}

				fileInfos = v.toArray(new fsFileInfo[0]);
			}
		}
		catch (FTPException ex)
		{
			throw new FtpException(ex, ex.getReplyCode());
		}
		return fileInfos;
	}

	/**
	 * Delete file
	 * 
	 * @param theFile
	 *            File to delete
	 */
	public void delete(String theFile) throws FtpException, IOException
	{
		try
		{
			itsFtp.delete(theFile);
		}
		catch (FTPException ex)
		{
			throw new FtpException(ex, ex.getReplyCode());
		}
	}

	/**
	 * Get file
	 * 
	 * @param theLocalPath
	 *            Local path to put file
	 * @param theRemoteName
	 *            Name of file on remote server
	 */
	public void get(String theLocalPath, String theRemoteName) throws FtpException, IOException
	{
		try
		{
			itsFtp.get(theLocalPath, theRemoteName);
		}
		catch (FTPException ex)
		{
			throw new FtpException(ex, ex.getReplyCode());
		}
	}

	/**
	 * Does the named file exist in the given directory?
	 * 
	 * @param thePath
	 * 			Remote directory
	 * @param theRemoteName
	 * 			Name of file on remote server
	 * @return True if exists
	 */
	public boolean exists(String thePath, String theRemoteName)throws FtpException, IOException 
	{
		boolean result = false;
		
		try
		{
			// The working directory is changed as a side effect and stays changed after this
			// returns.
			itsFtp.chdir(thePath);
			result = itsFtp.existsFile(theRemoteName);
		}
		catch (FTPException ex)
		{
			throw new FtpException(ex, ex.getReplyCode());
		}
		
		return result;
	}
    
	/**
	 * Does the file exist on the server?
	 * 
	 * @param theRemoteFile
	 * 			Remote file
	 * 
	 * @return True if exists
	 */
	public boolean exists(fsFileInfo theRemoteFile)throws FtpException, IOException 
	{
		boolean result = false;
		
		try
		{
			itsFtp.chdir(theRemoteFile.getDirectory());
			// Besides testing existence, a found file's modified date is refreshed on the
			// passed-in object.
			Date theModifiedDate = itsFtp.modtime(theRemoteFile.getFilename());
			
			if (theModifiedDate != null)
			{
				theRemoteFile.setModifiedDate(theModifiedDate, true);
				result = true;
			}
		}
		catch (FTPException ex)
		{
			// File does not exist
			if (ex.getReplyCode()!=550)
			{
				throw new FtpException(ex, ex.getReplyCode());
			}
		}
		
		return result;
	}
	
	
	/**
	 * Rename a file
	 * 
	 * @param theOldName
	 *            Old name of file
	 * @param theNewName
	 *            New name of file
	 */
	public void rename(String theOldName, String theNewName) throws FtpException, IOException
	{
		try
		{
			itsFtp.rename(theOldName, theNewName);
		}
		catch (FTPException ex)
		{
			throw new FtpException(ex, ex.getReplyCode());
		}
	}

	
} // end class FtpConnectionIntEDT_FTPS
