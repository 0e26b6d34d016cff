package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements a fsConnectionInt specifically to access Web resources
 * 
 */
public class fsConnectionWeb extends fsConnectionBase  {

	// ========================================================
	// Class attributes
	// ========================================================

	private static Logger logger = LoggerFactory.getLogger(fsConnectionWeb.class);

	// ========================================================
	// Instance attributes
	// ========================================================

	private String itsDataSourceId;

	private String itsBaseURL;

	private Proxy itsProxy;	

	private String itsCurrentDir;

	private int itsTransferBufferSize;

	private int itsTimeoutConnectionSecs;

	private int itsTimeoutTransferSecs;

	private boolean itsGetFileModifiedTime;	

	/**
	 * The first pattern picks out each anchor tag; the second then takes its href and its text,
	 * and only text containing a dot is treated as a filename.
	 */
	private Pattern REGEX_ANCHOR = Pattern.compile("(<A.*?>.*?<\\/A>)", Pattern.CASE_INSENSITIVE);		

	private Pattern REGEX_ANCHOR_HREF = Pattern.compile("<A\\s+HREF\\s*=\\s*\"(.*?)\"\\s*>(.*?\\..*?)<\\/A>", Pattern.CASE_INSENSITIVE);	

	// ========================================================
	// Instance methods
	// ========================================================	

	/**
	 * Constructor
	 */
	@SuppressFBWarnings(value="EI_EXPOSE_REP2", justification="Class is consumed by trusted code")
	public fsConnectionWeb(
			String theDataSourceId,
			String theBaseURL, 
			Proxy theProxy, 
			int theTimeoutConnectionSecs, 
			int theTimeoutTransferSecs,
			boolean getFileModifiedTime,
			int theTransferBufferSize
	) {
		super(theDataSourceId);
		itsDataSourceId = theDataSourceId;
		itsBaseURL = theBaseURL;		
		itsProxy = theProxy;
		itsTransferBufferSize = theTransferBufferSize;
		itsTimeoutConnectionSecs = theTimeoutConnectionSecs;
		itsTimeoutTransferSecs = theTimeoutTransferSecs;
		itsGetFileModifiedTime = getFileModifiedTime;
	}

	@Override
	public String getDataSourceId() {
		return itsDataSourceId;
	}		

	@Override
	public boolean supportsFileTimestamps() {
		// HTTP Header only, requires additional calls to GET header for each file
		return itsGetFileModifiedTime;
	}

	@Override
	public boolean supportsFileMasks() {
		return true;
	}	
	
	@Override
	public fsFileInfo resolveFilenameSpec(String theFilename) throws Exception {
		throw new Exception("Web connection does not support a resolveFilenameSpec operation");
	}	
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see au.com.dorrodor.Common.FileSystem.fsConnectionInt#makeDir(java.lang.String)
	 */
	@Override
	public void makeDir(String theDirectory) throws Exception {
		// HTTP does not support directory create commands
		throw new Exception("Web connection does not support a directory create operation");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see au.com.dorrodor.Common.FileSystem.fsConnectionInt#changeDir(java.lang.String)
	 */
	@Override
	public void changeDir(String theDirectory) throws Exception {
		// Web is always stateless, just return URL with supplied path
		itsCurrentDir = itsBaseURL + "/" + theDirectory;
	}

	/**
	 * Returns null on any connection failure after logging it, so callers that use the result
	 * directly will fail with a null pointer inside their own catch.
	 */
	private HttpURLConnection getHttpURLConnection(String theURLPath) {

		HttpURLConnection aURLConnection = null;

		try {
			URL aURL = new URL(theURLPath);

			// Open URL connection
			if (itsProxy == null) {
				aURLConnection = (HttpURLConnection)aURL.openConnection(Proxy.NO_PROXY);
			} else {
				aURLConnection = (HttpURLConnection)aURL.openConnection(itsProxy);
			}

			// Use GET method
			aURLConnection.setRequestMethod("GET");
			aURLConnection.setAllowUserInteraction(false);
			aURLConnection.setDoInput(true);

			// Set the connection timeout: 1000 * Seconds
			aURLConnection.setConnectTimeout(itsTimeoutConnectionSecs * 1000);

			// Set the read timeout: 1000 * Seconds
			aURLConnection.setReadTimeout(itsTimeoutTransferSecs * 1000);

			// Don't use caches
			aURLConnection.setUseCaches(false);

			// Connect to URL
			aURLConnection.connect();

		}
		catch (Exception ex) {
			if (aURLConnection != null) {
				aURLConnection.disconnect();						
			}
			aURLConnection = null;
			Util_Logger.errorNoRaise(logger, "Error connecting to HTTP URL " + theURLPath + ": " + ex.getMessage());
		}	

		return aURLConnection;
	}	
	
	/**
	 * Lines arrive already upper-cased, so filenames taken from anchor text are upper case.
	 */
	private void processHttpLine(String theLine, String theDir, Map<String, fsFileInfo> theFileMap) {
		Matcher matcher = REGEX_ANCHOR.matcher(theLine);
		while (matcher.find()) {
			String anchorString = matcher.group(1);
			Matcher anchorMatcher = REGEX_ANCHOR_HREF.matcher(anchorString);
			while (anchorMatcher.find()) {
				 String hrefPath = anchorMatcher.group(1);
				 // The name is the last segment of the href, not the link text, which a listing may
				 // shorten or HTML-escape; getURL appends it as it stands
				 String hrefFilename = hrefPath.substring(hrefPath.lastIndexOf("/") + 1);
					fsFileInfo aFileInfo = new fsFileInfo();
					aFileInfo.setDirectory(theDir);
					aFileInfo.setFilename(hrefFilename);
					aFileInfo.setSize(null);
					// Only get file modified time if requested
					if (itsGetFileModifiedTime) {
						// Each listed file costs a further HTTP request when modified times are
						// requested.
						aFileInfo.setModifiedDate(getFileModifiedDate(aFileInfo.getDirectory(), aFileInfo.getFilename()), true);
					} else {
						aFileInfo.setModifiedDate(null, false);
					}
					aFileInfo.setFileType(fsFileTypeEnum.FILE); // For a Web filesystem all matches are files
					theFileMap.put(aFileInfo.getFilename(), aFileInfo);											
			}
		}			
	}

	private Date getFileModifiedDate(String theDirectory, String theFilename) {
		Date retVal = null;
		HttpURLConnection aURLConnection = null;
		String connectedURL = itsBaseURL + "/" + theDirectory + "/" + theFilename;
		try {
			aURLConnection = getHttpURLConnection(connectedURL);
			// Check response code. 200 = Connected OK
			int responseCode = aURLConnection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {	
				// When the server sends no Last-Modified header this is 0, which gives the epoch
				// date rather than null.
				retVal = new Date(aURLConnection.getLastModified()); 
			}
			aURLConnection.disconnect();				
		}		
		catch (Exception ex) {
			Util_Logger.info(logger, "Unable to get modified time for web resource [" + connectedURL + "] : " + ex.getMessage());
			return null;
		} finally {
			if (aURLConnection != null) {
				aURLConnection.disconnect();
			}
		}
		return retVal;
	}
	
	@Override
	public Map<String, fsFileInfo> listFiles(
			String sourceDirectory, 
			fsConnectionFileFilterInt theFileFilter,
			String eventConsumerId) 
	throws Exception {		 
		Map<String, fsFileInfo> retVal = new HashMap<String, fsFileInfo>();
		HttpURLConnection aURLConnection = null;
		try {

			// Connect to URL and check response code
			String connectedURL = getURL(sourceDirectory, null);
			Util_Logger.debug(logger, "Polling directory: " + connectedURL);
			aURLConnection = getHttpURLConnection(getURL(sourceDirectory, null));
			// Check response code. 200 = Connected OK
			int responseCode = aURLConnection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				throw new Exception("Rejected Web request, response code = " +
						responseCode + 
						": " + 
						aURLConnection.getResponseMessage());
			} else {

				// Determine if origin is HTML, text or other and extract matches accordingly
				if (!Util.isBlank(aURLConnection.getContentType())) {
					Util_Logger.debug(logger, "Detected content type: " + aURLConnection.getContentType());

					// Content type HTML is used for directory polling
					if (aURLConnection.getContentType().toLowerCase().startsWith("text/html")) {

						// Read HTML response line by line
						BufferedReader in = new BufferedReader(new InputStreamReader(aURLConnection.getInputStream()));
						String inputLine;
						while ((inputLine = in.readLine()) != null) {
							// Upper-casing lets the regexes match tags written in any case, and is
							// why filenames come back upper case.
							processHttpLine(inputLine.toUpperCase(), sourceDirectory, retVal);

						}
						in.close();
						if (theFileFilter != null) retVal.values().removeIf(aFileInfo -> !theFileFilter.accept(aFileInfo));

					} else {
						// Content type is not HTML. returns file information without using filters
						fsFileInfo aFileInfo = new fsFileInfo();
						// For a non-HTML response the directory value is taken as the full file
						// path and split at the last "/".
						aFileInfo.setDirectory(sourceDirectory.substring(0, sourceDirectory.lastIndexOf("/")));
						aFileInfo.setFilename(sourceDirectory.substring(sourceDirectory.lastIndexOf("/") + 1));
						aFileInfo.setSize((long)aURLConnection.getContentLength());
						aFileInfo.setModifiedDate(new Date(aURLConnection.getLastModified()), true);
						aFileInfo.setFileType(fsFileTypeEnum.FILE); // For a Web filesystem all matches are files
						retVal.put(aFileInfo.getFilename(), aFileInfo);					
					}
				}

				Util_Logger.debug(logger, "Detected " + retVal.size() + " files");
			}	

		} catch (Exception e) {
			try {
				if (aURLConnection != null) {
					aURLConnection.disconnect();
				}
			} catch (Exception e2) {
				// If disconnect fails there is not much we can do, ignore
			}
			Util_Logger.error(logger, "Error listing directory " + sourceDirectory + " from web: " + e.getMessage(), e);
		}
		return retVal;
	}
	
	private String getURL(String theDirectory, String theFilename) {
		String retVal = null;		
		if (theDirectory.toUpperCase().startsWith("HTTP://")) {
			// Support full HTTP path as input directory
			retVal = theDirectory;
		} else if (theDirectory.toUpperCase().startsWith("HTTPS://")) {
			// Support full HTTPS path as input directory
			retVal = theDirectory;
		} else {
			// Relative URL, append base URL
			retVal = itsBaseURL + "/" + theDirectory;			
		}
		
		// The filename is appended only when the directory does not already end with it, so a full
		// file URL passed as directory is not doubled.
		if (!Util.isBlank(theFilename) && !theDirectory.endsWith(theFilename)) {
			retVal = retVal + "/" + theFilename;
		}
		return retVal;
	}

	@Override
	public fsFileInfo getFile(fsFileInfo theSourceFile, String theLocalPath)
	throws Exception {
		fsFileInfo retVal = null;
		File localFile = null;
		HttpURLConnection aURLConnection = null;
		try {

			// Resolve the local target and make sure it lies within the local path
			File targetFile = new File(theLocalPath + "/" + theSourceFile.getFilename());
			// Canonical paths resolve ".." and links, so a name such as "../x" that escapes the
			// local path, or one naming the path itself, is rejected before anything is written.
			File baseDir = new File(theLocalPath + "/").getCanonicalFile();
			File canonicalTarget = targetFile.getCanonicalFile();
			if (!canonicalTarget.toPath().startsWith(baseDir.toPath()) || canonicalTarget.equals(baseDir)) {
				throw new Exception("Invalid filename " + theSourceFile.getFilename()
						+ ", it does not resolve to a file within " + theLocalPath);
			}

			// Connect to URL and check response code
			aURLConnection = getHttpURLConnection(getURL(theSourceFile.getDirectory(), theSourceFile.getFilename()));
			// Check response code. 200 = Connected OK
			int responseCode = aURLConnection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				throw new Exception("Rejected Web request, response code = " +
						responseCode + 
						": " + 
						aURLConnection.getResponseMessage());
			} 

			// Build local file container for transfer
			int totalRead = 0;
			localFile = targetFile;
			boolean progressLogged = false;

			try (OutputStream aFileOutputStream = new BufferedOutputStream(new FileOutputStream(localFile))) {
				try (InputStream aURLInputStream = aURLConnection.getInputStream()) {
					
					// Read file in chunks and write to local repository
					byte[] buffer = new byte[itsTransferBufferSize];
					int bytesRead;
					long prevTimeMs = new Date().getTime();

					while ((bytesRead = aURLInputStream.read(buffer)) != -1) {
						aFileOutputStream.write(buffer, 0, bytesRead); 
						totalRead += bytesRead;

						// Only log progress every x seconds
						long nowTimeMs = new Date().getTime();		
						// Progress is logged only when more than 20 whole seconds have passed
						// since the last log line.
						if (((nowTimeMs - prevTimeMs)/1000) > 20) {
							Util_Logger.info(logger, "Downloading " + theSourceFile.getFilename() + ", completed " + Util.readableFileSize(totalRead));		
							prevTimeMs = nowTimeMs;
							progressLogged = true;
						}

					}		 
				}
				aFileOutputStream.flush();
			}
			if (progressLogged) {
				Util_Logger.info(logger, "Completed download of " + theSourceFile.getFilename() + ", size is " + Util.readableFileSize(totalRead));				
			}

			// Set the file modified time if it was not already fetched when listing
			if (!itsGetFileModifiedTime) {
				long modifiedLongTime = aURLConnection.getLastModified();
				if (modifiedLongTime > 0) {
					if (!localFile.setLastModified(modifiedLongTime)) {
						Util_Logger.warning(logger, "Unable to set modified time on file [" + localFile.getName() + "]");
					}
					theSourceFile.setModifiedDate(new Date(modifiedLongTime), true);
				}
			}

			aURLConnection.disconnect();

			// Build the target file information
			retVal = new fsFileInfo(theSourceFile);
			retVal.setDirectory(theLocalPath);			

		} catch (Exception e) {
			try {
				if (aURLConnection != null) {
					aURLConnection.disconnect();
				}
			} catch (Exception e2) {
			}
			try {
				// On failure the partly written local file is removed; errors are logged and a
				// null result is returned instead of throwing.
				FileUtilities.deleteFile(localFile);
			} catch (Exception e2) {
			}			
			Util_Logger.error(logger, "Error transferring file " + theSourceFile.getFilename() + " from web: " + e.getMessage(), e);
		}
		return retVal;
	}	

	@Override
	public void writeData(
			String theDestDir,
			String theFilename,
			byte[] theData,
			Date theModifiedDateTime,
			fsFileLockInt theLock) 
	throws Exception {
		// HTTP does not supported file writes
		throw new Exception("Web connection does not support a data write operation");		
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see au.com.dorrodor.Common.FileSystem.fsConnectionInt#deleteFile(java.lang.String,
	 * java.lang.String)
	 */
	@Override
	public void deleteFile(String theDirectory, String theFilename)
			throws Exception {
		// HTTP does not supported file deletes
		throw new Exception("Web connection does not support a file delete operation");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see au.com.dorrodor.Common.FileSystem.fsConnectionInt#disconnect()
	 */
	@Override
	public void disconnect() {
		// HTTP does not maintain a persistent connection, nothing to disconnect
	}

	@Override
	public void setBandwidthThrottle(int bytesPerSecond) {
		// Not supported for web connections
	}

	@Override
	public void setTransferBufferSize(int transferBufferSize) {
		itsTransferBufferSize = transferBufferSize;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see au.com.dorrodor.Common.FileSystem.fsConnectionInt#exists(java.lang.String,
	 * java.lang.String)
	 */
	@Override
	public boolean exists(String theDirectory, String theFilename) {
		// Existence is not checked for web resources, always reported as present
		return true;
	}

	@Override
	public boolean exists(fsFileInfo theFile) throws Exception {
		return exists(theFile.getDirectory(), theFile.getFilename());
	}	
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * au.com.dorrodor.Common.FileSystem.fsConnectionInt#renameFile(java.lang.String,
	 * java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void renameFile(
			String theSourceDir,
			String theOldFilename,
			String theDestDir,
			String theNewFilename) 
	throws Exception {
		throw new Exception("Web connection does not support a file rename operation");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see au.com.dorrodor.Common.FileSystem.fsConnectionInt#logOperations()
	 */
	@Override
	public boolean logOperations() {
		return true;
	}
	
	@Override
	public fsFileLockInt lockFile(fsFileInfo theFile) {
		// HTTP does not support locking, return empty lock
		return new fsFileLockNone();
	}				

}
