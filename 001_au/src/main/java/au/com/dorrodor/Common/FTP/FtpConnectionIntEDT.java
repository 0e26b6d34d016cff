/*
 * Wraps an FTPClientExtension client behind the FtpConnectionIntBase connection contract. connect
 * builds and configures the client from an FtpConfig, logs in, and sends an identifying QUOTE.
 * Every later method forwards to that single client held in itsFtp, so connect must run first.
 * Library FTPException failures are rewrapped as FtpException carrying the server reply code, so
 * callers can branch on codes such as 550. Licence registration is shared across instances through
 * a static flag, and the listener callbacks trace commands and replies tagged with the connection
 * id.
 */
package au.com.dorrodor.Common.FTP;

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

public class FtpConnectionIntEDT extends FtpConnectionIntBase implements
		FTPMessageListener {

	private static Logger logger = LoggerFactory
			.getLogger(FtpConnectionIntEDT.class);

	/**
	 * Created anew by each connect call and null until then, so calling any other method earlier
	 * dereferences null.
	 */
	private FTPClientExtension itsFtp;

	// licence details for EnterpriseDT component- must ONLY be added once. 
	private static boolean licenceDetailsAdded = false;

	/**
	 * Library callback for each outgoing command, registered only when debug logging is on; the id
	 * tag keeps lines from concurrent sessions apart.
	 */
	public void logCommand(String aCommand) {
		Util_Logger.debug(logger, "FTP COMMAND [" + getId() + "] - " + aCommand);
	}

	/**
	 * Counterpart callback for each server reply, tagged the same way.
	 */
	public void logReply(String aReply) {
		Util_Logger.debug(logger, "FTP REPLY [" + getId() + "] - " + aReply);
	}

	/*
	 * Synchronized so that the licence details are registered only once.
	 */
	private static synchronized void setLicenceDetails() {
		// The flag is checked and set under the class lock; the FTPS class keeps a separate flag,
		// so each class registers once on its own.
		if (!licenceDetailsAdded) {
			License.setLicenseDetails("YOUR_LICENSE_OWNER", "YOUR_LICENSE_KEY");
			licenceDetailsAdded = true;
			Util_Logger.debug(logger,
					"Registered licence details for EnterpriseDT FTP component");
		}
	}

	public String toString() {
		return getId();
	}

	/**
	 * All client settings are applied before itsFtp.connect() opens the socket, followed by login
	 * and then the QUOTE; id and the last-modified flag are set first so that logging and dir can
	 * see them.
	 */
	public void connect(FtpConfig aFtpConfig) throws Exception {
		setLicenceDetails();
		setId(aFtpConfig.connectionId);
		setExtractLastModifiedDate(aFtpConfig.extractLastModifiedDate);

		itsFtp = new FTPClientExtension();
		itsFtp.setRemoteHost(aFtpConfig.host);
		if (aFtpConfig.port != null) {
			itsFtp.setRemotePort(aFtpConfig.port);
		}
		// Matched case-insensitively; any other value, such as "pasv", throws before any socket is
		// opened, and a null connectMode throws NullPointerException.
		if (aFtpConfig.connectMode.equalsIgnoreCase("active")) {
			itsFtp.setConnectMode(FTPConnectMode.ACTIVE);
		} else if (aFtpConfig.connectMode.equalsIgnoreCase("passive")) {
			itsFtp.setConnectMode(FTPConnectMode.PASV);
		} else {
			throw new Exception("Unknown FTP connect mode "
					+ aFtpConfig.connectMode);
		}

		// The listener is attached only in debug mode, so tracing adds no callbacks otherwise.
		if (logger.isDebugEnabled()) {
			itsFtp.setMessageListener(this);
		}
		// Timeout in milliseconds
		itsFtp.setTimeout(aFtpConfig.timeoutSeconds * 1000);
		// A proxy is used only when an address is given; proxyPort must then parse as an int, e.g.
		// "8080", or NumberFormatException escapes connect. The proxy type is always HTTP.
		if (!Util.isBlank(aFtpConfig.proxyAdress)) {
	         itsFtp.getProxySettings().setProxyAddress(aFtpConfig.proxyAdress);
	         itsFtp.getProxySettings().setProxyPort(Integer.parseInt(aFtpConfig.proxyPort));
	         itsFtp.getProxySettings().setProxyType(ProxyType.HTTP);
		}
		itsFtp.connect();
		// A blank accountInfo selects the two-argument login; otherwise the account string is sent
		// as well.
		if (Util.isBlank(aFtpConfig.accountInfo)) {
			itsFtp.login(aFtpConfig.username, aFtpConfig.password);
		} else {
			itsFtp.login(aFtpConfig.username, aFtpConfig.password,
					aFtpConfig.accountInfo);
		}

		// QUOTE user system info - ensure not to fail on this step
		try {
			// Builds e.g. "App: batch1; Host:srv01" and sends it raw; every failure is swallowed,
			// so an informational command never aborts a session that has already logged in.
			String command = "App: " + aFtpConfig.applicationId;
			try {
				// If the local host name cannot be resolved, only the App part is sent.
				command += "; Host:" + InetAddress.getLocalHost().getHostName();
			} catch (Exception e) {
			}
			itsFtp.quote(command);
		} catch (Exception e) {
		}

	}

	/**
	 * Sends QUIT; reply errors are rewrapped with their code, while I/O errors pass through
	 * unchanged.
	 */
	public void disconnect() throws FtpException, IOException {
		try {
			itsFtp.quit();
		} catch (FTPException e) {
			throw new FtpException(e, e.getReplyCode());
		}
	}
	
	/**
	 * Probes with a keep-alive command; any exception, including itsFtp still being null before
	 * connect, yields false instead of propagating.
	 */
	public boolean isConnected() {
		boolean isConnected = false;
		try {
			Util_Logger.debug(logger,
					"Testing FTP connection [" + getId() + "]: " + itsFtp.toString());
			itsFtp.keepAlive();
			isConnected = itsFtp.connected();
		} catch (Exception e) {
		}
		return isConnected;
	}

	/**
	 * Sets the maximum amount of bandwidth to use for data transfer in bytes
	 * per second.
	 */
	public void setBandwidthThrottle(int aLimit) {
		itsFtp.setBandwidthThrottle(aLimit);
	}

	/**
	 * Remove bandwidth restrictions (default)
	 */
	public void resetBandwidthThrottle() {
		itsFtp.resetBandwidthThrottle();
	}
	
	/**
	 * Set Transfer Buffer Size
	 */
	public void setTransferBufferSize(int transferBufferSize) {
		itsFtp.setTransferBufferSize(transferBufferSize);
	}
	
	public void chdirImp(String aDir) throws FtpException, IOException {
		try {
			itsFtp.chdir(aDir);
		} catch (FTPException e) {
			throw new FtpException(e, e.getReplyCode());
		}
	}

	public void mkdir(String aDir) throws FtpException, IOException {
		try {
			itsFtp.mkdir(aDir);
		} catch (FTPException e) {
			throw new FtpException(e, e.getReplyCode());
		}
	}

	/**
	 * Only "binary" in any case is accepted; other values throw FtpException with no reply code,
	 * which the FTPException catch below does not intercept because it is a different type.
	 */
	public void setType(String aType) throws FtpException, IOException {
		try {
			if (aType.equalsIgnoreCase("binary")) {
				itsFtp.setType(FTPTransferType.BINARY);
			} else {
				// only binary is supported so far
				throw new FtpException("Unknown FTP transfer mode " + aType);
			}
		} catch (FTPException e) {
			throw new FtpException(e, e.getReplyCode());
		}
	}

	public void put(String aLocalFilePath, String aRemoteFileName)
			throws FtpException, IOException {
		try {
			itsFtp.put(aLocalFilePath, aRemoteFileName);
		} catch (FTPException e) {
			throw new FtpException(e, e.getReplyCode());
		}
	}

	public fsFileInfo[] dir(String aDir, fsConnectionFileFilterInt aFilter)
			throws FtpException, IOException, ParseException {
		fsFileInfo[] ret = null;
		try {
			String dir = aDir;
			if (aFilter != null
					&& !Util.isBlank(aFilter
							.getServerDirectoryListingFileMask())) {
				dir += "/" + aFilter.getServerDirectoryListingFileMask();
			}
			FTPFile[] fileList = itsFtp.dirDetails(dir);
			if (fileList != null) {
				List list = new ArrayList();
				for (int i = 0; i < fileList.length; i++) {
					boolean includeEntry = true;
					fsFileInfo info = new fsFileInfo();
					info.setDirectory(aDir);
					info.setFilename(fileList[i].getName());
					info.setSize(fileList[i].size());
					// The listing date is stored flagged false; for files it may be replaced by
					// the server's modtime reply, flagged true.
					info.setModifiedDate(fileList[i].lastModified(), false);
					if (fileList[i].isDir()) {
						info.setFileType(fsFileTypeEnum.DIRECTORY);
					} else {
						info.setFileType(fsFileTypeEnum.FILE);
						// When enabled, this costs one extra round trip per file; directories
						// never get it.
						if (getExtractLastModifiedDate()) {
							try {
								Date modificationTime = itsFtp
										.modtime(aDir
												+ "/"
												+ fileList[i].getName());
								info.setModifiedDate(modificationTime, true);
							} catch (FTPException x) {
								// A 550 drops only this entry; any other code aborts the whole
								// listing.
								if (x.getReplyCode() != 550)
									throw new FtpException(x, x.getReplyCode());
								includeEntry = false;
								// this error occurs when a file is deleted
								// whilst
								// it is being scanned - ignore
							}
						}
					}
					if (includeEntry) {
						list.add(info);
					}
				}
				ret = (fsFileInfo[]) list.toArray(new fsFileInfo[0]);
			}
		} catch (FTPException e) {
			throw new FtpException(e, e.getReplyCode());
		}
		return ret;
	}

	public void delete(String aRemoteFileName) throws FtpException, IOException {
		try {
			itsFtp.delete(aRemoteFileName);
		} catch (FTPException e) {
			throw new FtpException(e, e.getReplyCode());
		}
	}

	public void get(String aLocalFilePath, String aRemoteFileName)
			throws FtpException, IOException {
		try {
			itsFtp.get(aLocalFilePath, aRemoteFileName);
		} catch (FTPException e) {
			throw new FtpException(e, e.getReplyCode());
		}
	}

	/**
	 * Changes the session's working directory as a side effect, so later relative names resolve
	 * against aDir.
	 */
	public boolean exists(String aDir, String aRemoteFileName)
			throws FtpException, IOException {
		try {
			itsFtp.chdir(aDir);
			return itsFtp.existsFile(aRemoteFileName);
		} catch (FTPException e) {
			throw new FtpException(e, e.getReplyCode());
		}
	}

	/**
	 * Also changes the working directory, and on success writes the server modtime into
	 * aRemoteFile. A 550 reply or a null date returns false; other reply codes are rethrown.
	 */
	public boolean exists(fsFileInfo aRemoteFile) throws FtpException,
			IOException {
		boolean exists = false;
		try {
			itsFtp.chdir(aRemoteFile.getDirectory());
			Date modificationTime = itsFtp.modtime(aRemoteFile.getFilename());
			if (modificationTime != null) {
				aRemoteFile.setModifiedDate(modificationTime, true);
				exists = true;
			}
		} catch (FTPException e) {
			if (e.getReplyCode() != 550) {
				throw new FtpException(e, e.getReplyCode());
			}
		}
		return exists;
	}
	
	public void rename(String aOldName, String aNewName) throws FtpException,
			IOException {
		try {
			itsFtp.rename(aOldName, aNewName);
		} catch (FTPException e) {
			throw new FtpException(e, e.getReplyCode());
		}
	}
}
