/*
 * Wraps an FTPS client behind the shared connection methods of FtpConnectionIntBase, and turns
 * each library FTPException into the program's FtpException with the server's reply code. connect
 * must run first: it builds the client in itsFtp, which every other method uses, registers the
 * licence once per class, opens the control connection, upgrades it with TLS and logs in. dir and
 * the fsFileInfo form of exists build or update fsFileInfo records and can ask the server for each
 * file's modification time. There, a 550 reply makes a file count as absent instead of failing the
 * call.
 */
package au.com.dorrodor.Common.FTP;

import au.com.dorrodor.Common.FileSystem.fsConnectionFileFilterInt;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.FileSystem.fsFileTypeEnum;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import com.enterprisedt.net.ftp.FTPConnectMode;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPMessageListener;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.enterprisedt.net.ftp.ssl.SSLFTPClient;
import com.enterprisedt.util.license.License;
import com.enterprisedt.util.proxy.ProxyType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtpConnectionIntEDT_FTPS extends FtpConnectionIntBase implements FTPMessageListener
{

        /**
         * Shared by all instances; its debug level, read at connect time, decides whether commands
         * and replies get logged at all.
         */
        private static Logger logger = LoggerFactory.getLogger(FtpConnectionIntEDT_FTPS.class);
	/**
	 * Set only by connect, so any other method called before connect throws NullPointerException.
	 */
	private SSLFTPClient itsFtp;
	/**
	 * Read and written only inside the static synchronized setLicenceDetails, so it flips to true
	 * once for all connections of this class.
	 */
	private static boolean licenceDetailsAdded = false;
		
	/**
	 * The client calls this for each command it sends, but only when connect has registered this
	 * instance as its message listener.
	 */
	@Override
	public void logCommand(String theMessage)
	{
		Util_Logger.debug(logger,"FTP COMMAND [" + this.getId() + "] - " + theMessage);
	}

	@Override
	public void logReply(String theMessage)
	{		
		Util_Logger.debug(logger,"FTP REPLY [" + this.getId() + "] - " + theMessage);
	}

	/**
	 * Static and synchronized, so connections that start at the same time register the licence
	 * details at most once.
	 */
	private static synchronized void setLicenceDetails()
	{
		if(licenceDetailsAdded == false)
		{
			License.setLicenseDetails("LICENCE_OWNER", "LICENCE_KEY");
			licenceDetailsAdded = true;
			Util_Logger.debug(logger,"Registered licence details for EnterpriseDT FTP component");
		}		
	}
	
	@Override
	public String toString()
	{
	    // Returns the connection id that connect stored with setId.
	    return this.getId();
	}
	
	//Connect to an FTP server
	@Override
	public void connect(String theHost, Integer thePort, String theUsername, String thePassword, String theAccountInfo,
												String theProxyAdress, String theProxyPort, int theTimeoutSeconds, String theConnectMode,
												String theConnectionId, String theApplicationId,
												boolean theExtractLastModifiedDate, boolean validateServer,
												String theKnownHostsFile, String theKeyFile, String theServerCertificateFile, boolean isImpicitFTPS) throws Exception {
		setLicenceDetails();

		setId(theConnectionId);
		//Set whether we need to extract the last modified date when doing a directory listing
		setExtractLastModifiedDate(theExtractLastModifiedDate);
				
		itsFtp = new SSLFTPClient();
		itsFtp.setRemoteHost(theHost);
		// A null port leaves the client's default port in place.
		if (thePort != null) {
			itsFtp.setRemotePort(thePort);
		}

		// Fixes which branch runs after connect: a PROT request for implicit FTPS, or AUTH TLS for
		// explicit FTPS.
		itsFtp.setImplicitFTPS(isImpicitFTPS);
		//Set whether we validate the server
		itsFtp.setValidateServer(validateServer);

		//Set a certificate store for the server
		if(Util.isBlank(theServerCertificateFile) == false) {
			// Loads the PEM certificate into the client's root store, for use when server
			// validation is on.
			itsFtp.getRootCertificateStore().importPEMFile(theServerCertificateFile);
		}
		
		//Set the proxy server
		if(Util.isBlank(theProxyAdress) == false) {
			itsFtp.getProxySettings().setProxyAddress(theProxyAdress);
			// theProxyPort must be a decimal integer: null or non-numeric text throws
			// NumberFormatException before any network contact. The proxy type is always HTTP.
			itsFtp.getProxySettings().setProxyPort(Integer.parseInt(theProxyPort));
			itsFtp.getProxySettings().setProxyType(ProxyType.HTTP);
		}

		//Connect to the remote host
		itsFtp.connect();

		// The match ignores case, so "PASSIVE" selects PASV, while any other word, such as "pasv",
		// throws. A null mode throws NullPointerException.
		if(theConnectMode.equalsIgnoreCase("active")) {
			itsFtp.setConnectMode(FTPConnectMode.ACTIVE);
		}
		else if(theConnectMode.equalsIgnoreCase("passive")) {
			itsFtp.setConnectMode(FTPConnectMode.PASV);
		}
		else {
			throw new Exception("Unknown FTP connect mode " + theConnectMode);
		}

		if (logger.isDebugEnabled())
		{
			// Attached only if debug logging is on when connect runs; turning debug on later does
			// not log this connection.
			itsFtp.setMessageListener(this);
		}
	
		// With implicit FTPS, TLS is already active, so only the private data-channel level is
		// requested. A rejection is swallowed and login still goes ahead.
		if (isImpicitFTPS) {
			try {
				itsFtp.auth('P');
			}
			catch(FTPException ftpException) {
				//A failure to set the protection level is ignored for implicit FTPS
			}
		}
		else {
			// With explicit FTPS, the AUTH TLS upgrade must succeed; its FTPException leaves
			// connect unwrapped.
			itsFtp.auth("TLS");
		}

		//Set the timeout in milliseconds
		itsFtp.setTimeout(theTimeoutSeconds*1000);
		// The application id goes to the client, separate from the connection id given to setId
		// above.
		itsFtp.setId(theApplicationId);
		itsFtp.login(theUsername, thePassword);
				
	}

	//Disconnect from the FTP server
	@Override
	public void disconnect() throws FtpException, java.io.IOException {
		try {
			// Wraps the library error so callers still see the server reply code.
			itsFtp.quit();
		}
		catch(com.enterprisedt.net.ftp.FTPException ftpException) {
			throw new FtpException(ftpException, ftpException.getReplyCode());
		}
	}

	//Check if we are connected
	@Override
	public boolean isConnected() {
		// Any exception, including a null client before connect, leaves this false instead of
		// propagating.
		boolean exitValue = false;

		try {
			Util_Logger.debug(logger,"Testing FTP connection " + itsFtp.toString());
			// Sends a keep-alive to the server first, so a dropped link fails here and reads as
			// not connected.
			itsFtp.keepAlive();
			exitValue = itsFtp.connected();
		}
		catch(Exception e) {
		}

		return exitValue;
	}

	@Override
	public void setBandwidthThrottle(int bytesPerSecond) {
		itsFtp.setMaxTransferRate(bytesPerSecond);
	}

	@Override
	public void resetBandwidthThrottle() {
		// -1 is passed as the rate, replacing the limit from setBandwidthThrottle.
		itsFtp.setMaxTransferRate(-1);
	}
	
	@Override
	public void setTransferBufferSize(int transferBufferSize) {
      itsFtp.setTransferBufferSize(transferBufferSize);
    }


	@Override
	public void chdirImp(String theDir) throws FtpException, java.io.IOException {
		try {
			itsFtp.chdir(theDir);
		}
		catch(com.enterprisedt.net.ftp.FTPException ftpException) {
			throw new FtpException(ftpException, ftpException.getReplyCode());
		}
	}

	//Create a new directory
	@Override
	public void mkdir(String theDir) throws FtpException, java.io.IOException {
		try {
			itsFtp.mkdir(theDir);
		}
		catch(com.enterprisedt.net.ftp.FTPException ftpException) {
			throw new FtpException(ftpException, ftpException.getReplyCode());
		}
	}

	@Override
	public void setType(String theType) throws FtpException, java.io.IOException {
		try {
			// Only "binary" is accepted, in any case. Other values throw an FtpException that has
			// a message but no reply code.
			if(theType.equalsIgnoreCase("binary")) {
				itsFtp.setType(FTPTransferType.BINARY);
			}
			else {
				throw new FtpException("Unknown FTP transfer mode " + theType);
			}
		}
		catch(com.enterprisedt.net.ftp.FTPException ftpException) {
			throw new FtpException(ftpException, ftpException.getReplyCode());
		}
	}

	@Override
	public void put(String thePath, String theName) throws FtpException, java.io.IOException {
		try {
			itsFtp.put(thePath, theName);
		}
		catch(com.enterprisedt.net.ftp.FTPException ftpException) {
			throw new FtpException(ftpException, ftpException.getReplyCode());
		}
	}

	//Get a directory listing
	@Override
	public fsFileInfo[] dir(String theDir, fsConnectionFileFilterInt theFilter) throws FtpException, java.io.IOException, java.text.ParseException {
		// Stays null when the client returns no listing, and becomes an empty array when every
		// entry is filtered out.
		fsFileInfo[] exitValue = null;

		try {
			String myListingPath = theDir;

			if(theFilter != null && Util.isBlank(theFilter.getServerDirectoryListingFileMask()) == false) {
				myListingPath += "/" + theFilter.getServerDirectoryListingFileMask();
			}

			com.enterprisedt.net.ftp.FTPFile[] myFiles = itsFtp.dirDetails(myListingPath);

			if(myFiles != null) {
				List<fsFileInfo> myValues = new ArrayList<fsFileInfo>();

				//For each element on the list
				for(int i = 0 ; i < myFiles.length ; i++) {
					boolean myIncludeFileFlag = true;
					fsFileInfo myFileInfo = new fsFileInfo();

					myFileInfo.setDirectory(theDir);
					myFileInfo.setFilename(myFiles[i].getName());
					myFileInfo.setSize(myFiles[i].size());
					// The date from the listing is stored first with flag false. The per-file
					// request below replaces it, with flag true.
					myFileInfo.setModifiedDate(myFiles[i].lastModified(), false);

					// Directories never get a modification-time request, so they are always
					// included.
					if(myFiles[i].isDir()) {
						myFileInfo.setFileType(fsFileTypeEnum.DIRECTORY);
					}
					else {
						myFileInfo.setFileType(fsFileTypeEnum.FILE);

						//If we need to get the last modified date - do it
						if(this.getExtractLastModifiedDate()) {
							try {
								// One extra server round trip per file, using the path theDir +
								// "/" + name.
								myFileInfo.setModifiedDate(itsFtp.modtime(theDir + "/" + myFiles[i].getName()), true);
							}
							catch(com.enterprisedt.net.ftp.FTPException ftpException) {
								//Leave out files whose modification time the server refuses with reply 550
								if(ftpException.getReplyCode() == 550) {
									// 550 is the FTP "file unavailable" reply, so that file is
									// dropped and the listing continues. Any other reply aborts
									// the whole listing.
									myIncludeFileFlag = false;
								}
								else {
									throw new FtpException(ftpException, ftpException.getReplyCode());
								}
							}
						}
					}

					if(myIncludeFileFlag) {
						//Add to the array we are going to return
						myValues.add(myFileInfo);
					}
				}

				exitValue = (fsFileInfo[]) myValues.toArray(new fsFileInfo[0]);
			}
		}
		catch(com.enterprisedt.net.ftp.FTPException ftpException) {
			throw new FtpException(ftpException, ftpException.getReplyCode());
		}

		return exitValue;
	}

	//Delete a file
	@Override
	public void delete(String theFile) throws FtpException, java.io.IOException {
		try {
			itsFtp.delete(theFile);
		}
		catch(com.enterprisedt.net.ftp.FTPException ftpException) {
			throw new FtpException(ftpException, ftpException.getReplyCode());
		}
	}

	//Get a file
	@Override
	public void get(String theLocalPath, String theRemoteName) throws FtpException, java.io.IOException {
		try {
			itsFtp.get(theLocalPath, theRemoteName);
		}
		catch(com.enterprisedt.net.ftp.FTPException ftpException) {
			throw new FtpException(ftpException, ftpException.getReplyCode());
		}
	}

	//Check if a file exists
	@Override
	public boolean exists(String thePath, String theRemoteName) throws FtpException, java.io.IOException {
		boolean exitValue = false;

		try {
			// Changing directory is a lasting side effect: the server's working directory stays at
			// thePath for later relative calls.
			itsFtp.chdir(thePath);

			exitValue = itsFtp.existsFile(theRemoteName);
		}
		catch(com.enterprisedt.net.ftp.FTPException ftpException) {
			throw new FtpException(ftpException, ftpException.getReplyCode());
		}

		return exitValue;
	}

	@Override
	public boolean exists(fsFileInfo theRemoteFile) throws FtpException, IOException {
		boolean exitValue = false;

		try {
			itsFtp.chdir(theRemoteFile.getDirectory());

			// The modification-time request doubles as the existence probe and also changes the
			// working directory.
			Date myModifiedDate = itsFtp.modtime(theRemoteFile.getFilename());

			if(myModifiedDate != null) {
				// Writes the server's date into the caller's object, flagged true, as dir does.
				theRemoteFile.setModifiedDate(myModifiedDate, true);

				exitValue = true;
			}
		}
		catch(com.enterprisedt.net.ftp.FTPException ftpException) {
			// A 550 reply means the file is missing, so the method returns false; other replies
			// propagate.
			if(ftpException.getReplyCode() != 550) {
				throw new FtpException(ftpException, ftpException.getReplyCode());
			}
		}

		return exitValue;
	}
	
	@Override
	public void rename(String theOldName, String theNewName) throws FtpException, java.io.IOException {
		try {
			itsFtp.rename(theOldName, theNewName);
		}
		catch(com.enterprisedt.net.ftp.FTPException ftpException) {
			throw new FtpException(ftpException, ftpException.getReplyCode());
		}
	}
}
