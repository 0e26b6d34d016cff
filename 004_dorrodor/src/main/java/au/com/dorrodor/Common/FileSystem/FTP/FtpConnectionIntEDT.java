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
import com.enterprisedt.util.license.License;
import com.enterprisedt.util.proxy.ProxyType;

import java.io.IOException;
import java.net.InetAddress;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A connection to a FTP server
 */
public class FtpConnectionIntEDT extends FtpConnectionIntBase implements FTPMessageListener
{
	/**
	 * Logger
	 */
	private static Logger logger = LoggerFactory.getLogger(FtpConnectionIntEDT.class);
	
	/**
	 * The implementation
	 */
	private FTPClientExtension itsFtp;
	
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
	
	/** (non-Javadoc)
	 * @see java.lang.Object#toString()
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
		DataSourceFTPConfig theConfig = (DataSourceFTPConfig)baseConfig;
		
		setLicenceDetails();
		setId(theConfig.ConnectionId);
		setExtractLastModifiedDate(theConfig.ExtractLastModifiedDate);
		itsFtp = new FTPClientExtension();
		itsFtp.setRemoteHost(theConfig.Host);
		if (theConfig.Port != null)
		{
			itsFtp.setRemotePort(theConfig.Port);
		}
	
		// Connect mode must be exactly "active" or "passive", ignoring case; anything else aborts
		// before any network contact.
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
		
		// The listener is attached only when debug logging is on, so logCommand and logReply are
		// never called otherwise.
		if (logger.isDebugEnabled())
		{
			itsFtp.setMessageListener(this);
		}
		// timeout here prevents hanging
		itsFtp.setTimeout(theConfig.TimeoutSeconds.intValue()*1000);
		
		// Connect via proxy if required
		if (!Util.isBlank(theConfig.ProxyHost))
		{
			itsFtp.getProxySettings().setProxyAddress(theConfig.ProxyHost);
			itsFtp.getProxySettings().setProxyPort(Integer.parseInt(theConfig.ProxyPort));
			itsFtp.getProxySettings().setProxyType(ProxyType.HTTP);
		}
		
		// Proxy, timeout and connect mode must all be set before this call, because they apply to
		// how the socket is opened.
		itsFtp.connect();
		
		// The three-argument login is used only when account information is supplied.
		if (Util.isBlank(theConfig.AccountInfo))
		{
			itsFtp.login(theConfig.getUserName(), theConfig.getPassword());
		}
		else
		{
			itsFtp.login(theConfig.getUserName(), theConfig.getPassword(), theConfig.AccountInfo);
		}
		
		// The tag is sent as a raw command after login, and any failure, including a server that
		// rejects it, is ignored so it never breaks the connection.
		try
		{
			// Tag logged on client with ApplicationId and Host
			String FTPTag = "App: " + theConfig.ApplicationId;
			
			try
			{
				// If the local host name cannot be resolved, the tag is sent with only the
				// application part.
				FTPTag += "; Host:" + InetAddress.getLocalHost().getHostName();
			}
			catch (Exception ignore){}
			
			itsFtp.quote(FTPTag);
		}
		catch (Exception ignore){}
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
		// Any failure during the check counts as disconnected instead of throwing, so callers can
		// use this as a plain probe.
		boolean isConnected = false;
		
		try
		{
			Util_Logger.debug(logger, "Testing FTP connection [" + getId() + "]: " + itsFtp.toString());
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
		itsFtp.setBandwidthThrottle(bytesPerSecond);
	}
	
	/**
	 * Reset the transfer bandwidth throttle
	 */
	public void resetBandwidthThrottle()
	{
		itsFtp.resetBandwidthThrottle();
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

} // end class FtpConnectionIntEDT
