/*
 * Provides the same connection contract as the plain FTP adapter, but over FTPS through an
 * SSLFTPClient. connect sets host, implicit or explicit TLS, server validation, an optional PEM
 * root certificate and a proxy. It then opens the socket, issues the security command and logs in.
 * Later methods forward to itsFtp and rewrap FTPException as FtpException with the reply code, so
 * connect must come first. Unlike the plain adapter, login never sends an account string and no
 * QUOTE is sent; the application id goes to the client's setId instead.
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

public class FtpConnectionIntEDT_FTPS extends FtpConnectionIntBase implements
		FTPMessageListener {

	private static Logger logger = LoggerFactory
			.getLogger(FtpConnectionIntEDT_FTPS.class);

	/**
	 * Replaced on each connect; null before the first one, so earlier calls to other methods
	 * dereference null.
	 */
	private SSLFTPClient itsFtp;

	// licence details for EnterpriseDT component- must ONLY be added once. 
	private static boolean licenceDetailsAdded = false;

	/**
	 * Library callback for each outgoing command, attached only in debug mode, tagged with the
	 * connection id.
	 */
	public void logCommand(String aCommand) {
		Util_Logger.debug(logger, "FTP COMMAND [" + getId() + "] - " + aCommand);
	}

	/**
	 * Counterpart callback for each server reply.
	 */
	public void logReply(String aReply) {
		Util_Logger.debug(logger, "FTP REPLY [" + getId() + "] - " + aReply);
	}

	/*
	 * Synchronized so that the licence details are registered only once.
	 */
	private static synchronized void setLicenceDetails() {
		// This flag is separate from the plain FTP class's flag, so each class performs its own
		// one-time registration under its own class lock.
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
	 * Order matters here: security, certificate and proxy settings are applied before connect().
	 * Connect mode, listener, security command, timeout, id and login follow once the socket is
	 * open, in that sequence.
	 */
	public void connect(FtpConfig aFtpConfig) throws Exception {
		setLicenceDetails();
		setId(aFtpConfig.connectionId);
		setExtractLastModifiedDate(aFtpConfig.extractLastModifiedDate);

		itsFtp = new SSLFTPClient();
		itsFtp.setRemoteHost(aFtpConfig.host);
		if (aFtpConfig.port != null) {
			itsFtp.setRemotePort(aFtpConfig.port);
		}
		
		itsFtp.setImplicitFTPS(aFtpConfig.isImpicitFTPS);
	    itsFtp.setValidateServer(aFtpConfig.validateServer);
	    
	    // A non-blank path imports that PEM file into the root certificate store used when
	    // validating the server.
	    if (!Util.isBlank(aFtpConfig.serverCertificateFile)) {
	    	itsFtp.getRootCertificateStore().importPEMFile(aFtpConfig.serverCertificateFile);
	    }
		// A proxy is used only when an address is given; proxyPort must parse as an int, or
		// NumberFormatException escapes connect. The type is always HTTP.
		if (!Util.isBlank(aFtpConfig.proxyAdress)) {
	         itsFtp.getProxySettings().setProxyAddress(aFtpConfig.proxyAdress);
	         itsFtp.getProxySettings().setProxyPort(Integer.parseInt(aFtpConfig.proxyPort));
	         itsFtp.getProxySettings().setProxyType(ProxyType.HTTP);
		}
		
		itsFtp.connect();
		
		// Matched case-insensitively; any value other than active or passive throws, and a null
		// connectMode throws NullPointerException.
		if (aFtpConfig.connectMode.equalsIgnoreCase("active")) {
			itsFtp.setConnectMode(FTPConnectMode.ACTIVE);
		} else if (aFtpConfig.connectMode.equalsIgnoreCase("passive")) {
			itsFtp.setConnectMode(FTPConnectMode.PASV);
		} else {
			throw new Exception("Unknown FTP connect mode "
					+ aFtpConfig.connectMode);
		}

		if (logger.isDebugEnabled()) {
			itsFtp.setMessageListener(this);
		}

	    // Implicit FTPS requests protection level 'P' and ignores any reply error. Explicit FTPS
	    // upgrades the control channel with AUTH TLS, and a failure there aborts connect before
	    // login.
	    if (aFtpConfig.isImpicitFTPS) {
	    	try {
	    		itsFtp.auth('P');
	    	} catch (FTPException e) {
	    		// ignore
	    	}
	    } else {
	    	itsFtp.auth("TLS");
	    }		
		
		// Timeout in milliseconds
		itsFtp.setTimeout(aFtpConfig.timeoutSeconds * 1000);
		// The application id is handed to the client rather than sent as a QUOTE command.
		itsFtp.setId(aFtpConfig.applicationId);
		// Always the two-argument login; accountInfo is not read here.
		itsFtp.login(aFtpConfig.username, aFtpConfig.password);

	}

	public void disconnect() throws FtpException, IOException {
		try {
			itsFtp.quit();
		} catch (FTPException e) {
			throw new FtpException(e, e.getReplyCode());
		}
	}
	
	/**
	 * Any exception, including a null itsFtp, reports false; unlike the plain class, the log line
	 * carries no connection id.
	 */
	public boolean isConnected() {
		boolean isConnected = false;
		try {
			Util_Logger.debug(logger,
					"Testing FTP connection " + itsFtp.toString());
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
		// The throttle maps onto the client's maximum transfer rate.
		itsFtp.setMaxTransferRate(aLimit);
	}

	/**
	 * Remove bandwidth restrictions (default)
	 */
	public void resetBandwidthThrottle() {
		// -1 lifts the transfer-rate limit.
		itsFtp.setMaxTransferRate(-1);
	}
	
	/**
	 * Set Transfer Buffer Size
	 */
	public void setTransferBufferSize(int transferBufferSize) {
		itsFtp.setTransferBufferSize(transferBufferSize);
	}
	
	/**
	 * Forwards a directory change; every remote call below rewraps FTPException into FtpException
	 * with the reply code the same way.
	 */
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
	 * Only "binary" in any case is accepted; other values throw FtpException without a reply code,
	 * and the FTPException catch does not intercept it.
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

	/**
	 * Lists aDir, optionally narrowed by a mask added as a path segment, e.g. "/out" with mask
	 * "ORD*" lists "/out/ORD*". Entries keep aDir as their directory. Returns null when the
	 * library gives no list.
	 */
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
					// The listing date is stored flagged false; files may be updated below with
					// the server modtime, flagged true.
					info.setModifiedDate(fileList[i].lastModified(), false);
					if (fileList[i].isDir()) {
						info.setFileType(fsFileTypeEnum.DIRECTORY);
					} else {
						info.setFileType(fsFileTypeEnum.FILE);
						// One extra round trip per file when enabled; directories are skipped.
						if (getExtractLastModifiedDate()) {
							try {
								Date modificationTime = itsFtp
										.modtime(aDir
												+ "/"
												+ fileList[i].getName());
								info.setModifiedDate(modificationTime, true);
							} catch (FTPException x) {
								// A 550 drops only this entry; any other code aborts the listing.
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
	 * Leaves the session in aDir, so later relative names resolve there.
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
	 * Leaves the session in the file's directory and, on success, writes the server modtime into
	 * aRemoteFile. A 550 reply or a null date gives false; other reply codes are rethrown.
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
