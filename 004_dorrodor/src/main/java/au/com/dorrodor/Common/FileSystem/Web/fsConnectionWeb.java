package au.com.dorrodor.Common.FileSystem.Web;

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
import au.com.dorrodor.Common.Web.WebHelper;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * A HttpURLConnection based web connection.
 * 
 *
 */
public class fsConnectionWeb extends fsConnectionBase {
	private static Logger logger = LoggerFactory.getLogger(fsConnectionWeb.class);

	private String itsDataSourceId;
	private String itsBaseURL;
	private Proxy	itsProxy;
	private int itsTransferBufferSize;
	private int itsTimeoutConnectionSecs;
	private int itsTimeoutTransferSecs;
	private boolean itsGetFileModifiedTime;
	private double itsGetFileModifiedTimePauseSecs;
	
	/**
	 * First pass isolates each anchor element on a single line; anchors split across lines are not
	 * matched.
	 */
	private Pattern REGEX_ANCHOR = Pattern.compile("(<A.*?>.*?<\\/A>)",Pattern.CASE_INSENSITIVE);
	/**
	 * Second pass keeps only anchors whose link text contains a dot, so plain directory or
	 * navigation links are skipped.
	 */
	private Pattern REGEX_ANCHOR_HREF = Pattern.compile("<A\\s+HREF\\s*=\\s*\\\"(.*?)\\\"\\s*>(.*?\\..*?)<\\/A>",Pattern.CASE_INSENSITIVE);
	
	/**
	 * Constructor
	 * @param theDataSourceId ID for data source
	 * @param theBaseURL URL of root directory
	 * @param theProxy Proxy if any
	 * @param theTimeoutConnectionSecs Connection timeout
	 * @param theTimeoutTransferSecs Read timeout
	 * @param getFileModifiedTime Whether to query and store file modified times
	 * @param theTransferBufferSize Transfer buffer size
	 * @param getFileModifiedTimePauseSecs Sleep time in secs after each modified time query
	 * @param theScope Scope
	 */
	@SuppressFBWarnings(value="EI_EXPOSE_REP2",justification="Class is consumed by trusted code")
	public fsConnectionWeb(String theDataSourceId, String theBaseURL, Proxy theProxy, int theTimeoutConnectionSecs, int theTimeoutTransferSecs, boolean getFileModifiedTime, int theTransferBufferSize, double getFileModifiedTimePauseSecs, String theScope) {
		super(theDataSourceId,theScope);
		itsDataSourceId = theDataSourceId;
		itsBaseURL = theBaseURL;
		itsProxy = theProxy;
		itsTransferBufferSize = theTransferBufferSize;
		itsTimeoutConnectionSecs = theTimeoutConnectionSecs;
		itsTimeoutTransferSecs = theTimeoutTransferSecs;
		itsGetFileModifiedTime = getFileModifiedTime;
		itsGetFileModifiedTimePauseSecs = getFileModifiedTimePauseSecs;
	}

	@Override
	public String getDataSourceId() {return itsDataSourceId;}
	
	@Override
	public boolean supportsFileTimestamps() {return itsGetFileModifiedTime;}	
	
	@Override
	public boolean supportsFileMasks() {return true;}
	

	@Override
	public fsFileInfo resolveFilenameSpec(String theFilename) throws Exception {
		throw new Exception("Web connection does not support a resolveFilenameSpec operation");
	}	
	
	@Override
	public void makeDir(String theDirectory) throws Exception {
		throw new Exception("Web connection does not support a directory create operation");
	}

	@Override
	public void changeDir(String itsCurrenrtDirectory) throws Exception {
		// Just ignore cd's because we're dealing with a HTTP connection
	}
		
	
	/**
	 * Create a HttpURLConnection via proxy.
	 * @param url URL
	 * @return HttpURLConnection instance, or null if an error occurs
	 */
	private HttpURLConnection getHttpURLConnection(String url) {
		HttpURLConnection conn  = null;
		
		try {
			URL theUrl = new URL(url);
			
			if (theUrl.getProtocol().equalsIgnoreCase("https")) {
				// Create HTTPS secure connection								
				if (itsProxy==null)
					conn =(HttpsURLConnection)theUrl.openConnection(Proxy.NO_PROXY);
				else
					conn =(HttpsURLConnection)theUrl.openConnection(itsProxy);
			} else {
				// Create HTTP
				if (itsProxy==null)
					conn =(HttpURLConnection)theUrl.openConnection(Proxy.NO_PROXY);
				else
					conn =(HttpURLConnection)theUrl.openConnection(itsProxy);
			}
			
			conn.setRequestMethod("GET");							
			conn.setAllowUserInteraction(false);							
			conn.setDoInput(true);
			// Timeouts are configured in seconds; for example 10 becomes 10000 ms, and zero means
			// wait indefinitely.
			conn.setConnectTimeout(itsTimeoutConnectionSecs * 1000);			
			conn.setReadTimeout(itsTimeoutTransferSecs * 1000);
			conn.setUseCaches(false);
			conn.connect();
		} catch (Exception e) {			
			// Returns null on any failure, so callers that dereference the result end up in their
			// own catch block.
			if (conn!=null) conn.disconnect();
			conn=null;
			Util_Logger.errorNoRaise(logger, "Error connecting to HTTP URL " + url + ": " + e.getMessage());
		}		
		

		return conn;
	}
	
	/**
	 * Parse and store info for a single line of HTTP response
	 * @param inputLine HTML line
	 * @param sourceDirectory Directory being queried
	 * @param retVal Output map
	 */
	private void processHttpLine(String inputLine, String sourceDirectory, Map<String,fsFileInfo> retVal) throws Exception {
		// Check for anchors, that could probably be files
		
		Matcher matcherAnchor = REGEX_ANCHOR.matcher(inputLine);
		
		// Loop all anchors
		while(matcherAnchor.find()) {
			String group = matcherAnchor.group(1);
			Matcher matcherAnchorHref = REGEX_ANCHOR_HREF.matcher(group);

			// Loop all HREFs
			while(matcherAnchorHref.find()) {
				String hrefUrl  = matcherAnchorHref.group(1);
				// The name is the last segment of the href, not the link text, which a listing may
				// shorten or HTML-escape; it is decoded as a path ("+" kept), as getURL encodes it
				String fileName = WebHelper.decode(hrefUrl.substring(hrefUrl.lastIndexOf("/") + 1).replace("+", "%2B"));
				
				fsFileInfo fi = new fsFileInfo();
				fi.setDirectory(sourceDirectory);
				fi.setFilename(fileName);
				fi.setSize((Long)null);
				if (itsGetFileModifiedTime) {
					// One extra HTTP request per listed file, which is why this is optional and
					// may be followed by a pause.
					fi.setModifiedDate(this.getFileModifiedDate(fi.getDirectory(), fi.getFilename()),true);
					if (itsGetFileModifiedTimePauseSecs>0d) {
						// Sleep
						try {
							// Fractional seconds are truncated to whole milliseconds, e.g. 0.25 s
							// sleeps 250 ms.
							Thread.sleep((int)(itsGetFileModifiedTimePauseSecs * 1000));
						} catch (Exception e) {}					
					}
				} else {
					fi.setModifiedDate(null, false);
				}
				fi.setFileType(fsFileTypeEnum.FILE);
				// Keys are file names in a case-insensitive map, so names differing only by case
				// overwrite each other.
				retVal.put(fi.getFilename(), fi);
			}
		}
	}
	
	/**
	 * Get modified time via GET request
	 * @param sourceDirectory Source directory
	 * @param theFilename Filename
	 * @return Date or NULL if not found
	 */
	private Date getFileModifiedDate(String sourceDirectory, String theFilename) {
		Date retVal = null;
		HttpURLConnection conn = null;
		String url = sourceDirectory + "/" + theFilename;

		try {
			url = getURL(sourceDirectory, theFilename);
			conn = getHttpURLConnection(url);
			
			if (conn.getResponseCode()==HttpURLConnection.HTTP_OK) {
				// A missing Last-Modified header yields 0, which becomes the epoch date rather
				// than null.
				retVal = new Date(conn.getLastModified());		
			} else {
				Util_Logger.info(logger, "Unable to get modified time for web resource [" + url + "], response code [" + conn.getResponseCode() + "]: " + conn.getResponseMessage());
			}
						
			// Clean up
			conn.disconnect();
		} catch (Exception e) {
			Util_Logger.info(logger,"Unable to get modified time for web resource [" + url + "] : " + e.getMessage());
			return null;	
		} finally {
			if (conn!=null) conn.disconnect();
		}

		
		return retVal;
	}
	
	@Override
	public Map<String, fsFileInfo> listFiles(String theSourceDirectory, fsConnectionFileFilterInt theFileFilter, List<fsEventData> theEvents)
			throws Exception {
		// Case-insensitive ordering makes lookups by filename ignore case.
		Map<String, fsFileInfo> retVal = new TreeMap<String, fsFileInfo>(String.CASE_INSENSITIVE_ORDER);
		HttpURLConnection conn = null;

		try {
			// Event bindings are rejected up front; like other errors this is logged and an empty
			// map is returned.
			if (theEvents!=null) throw new Exception("Web connection does not support an event source binding");

			String url = this.getURL(theSourceDirectory, null);
			Util_Logger.debug(logger, "Polling directory: " +  url);
			
			conn = this.getHttpURLConnection(getURL(theSourceDirectory, null));
			
			if (conn.getResponseCode()!=HttpURLConnection.HTTP_OK) throw new Exception("Rejected Web request, response code = " + conn.getResponseCode() + ": " + conn.getResponseMessage());

			// With no content type reported, the listing is returned empty without error.
			if (!Util.isBlank(conn.getContentType())) {
				Util_Logger.debug(logger, "Detected content type: " +  conn.getContentType());
				
				// Parse directory listing or raw file
				if (conn.getContentType().toLowerCase().startsWith("text/html")) {
					// Getting a directory listing
					BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					
					// Read lines from output
					String inputLine;	
					while ((inputLine = br.readLine()) != null) 
						processHttpLine(inputLine, theSourceDirectory, retVal);

					br.close();		
					if (theFileFilter != null) retVal.values().removeIf(fi -> !theFileFilter.accept(fi));
				} else {
					// Important: returning URL as the directory and filename as the executor filename
					
					// Getting a file by direct URL reference
					fsFileInfo fi = new fsFileInfo();
					// Assumes the path contains a slash; without one, substring(0, -1) throws and
					// the listing comes back empty.
					fi.setDirectory(theSourceDirectory.substring(0, theSourceDirectory.lastIndexOf("/")));
					fi.setFilename(theSourceDirectory.substring(theSourceDirectory.lastIndexOf("/") + 1));
					// Content length is -1 when the server does not send it.
					fi.setSize((long)conn.getContentLength());
					fi.setModifiedDate(new Date(conn.getLastModified()), true);
					fi.setFileType(fsFileTypeEnum.FILE);
					retVal.put(fi.getFilename(), fi);
				}
			}
						
			Util_Logger.debug(logger, "Detected " +  retVal.size() + " files");
		} catch (Exception e) {
			// Clean up
			try {
				if (conn!=null) conn.disconnect();
			} catch (Exception ex) {}

						
			// Errors are logged, not thrown, so callers cannot tell a failed listing from an empty
			// directory.
			Util_Logger.error(logger,e, "Error listing directory " + theSourceDirectory + " from web: " + e.getMessage());
		}
		
		return retVal;
	}

    /**
     * Simple function to concat URL parts
     * @param part1 First part
     * @param part2 Second part
     * @return First and second part separated by a single slash
     */
    private String concatURL(String part1, String part2) {
    	// Only one side is checked, so both a trailing and a leading slash give a double slash.
    	if (part1.endsWith("/")) return part1 + part2;
    	if (part2.startsWith("/")) return part1 + part2;
    	return part1 + "/" + part2;
    }
	
	/**
	 * Build the full URL path to a directory or file within that directory, 
	 * accounting for partial paths or fully-qualified paths
	 * @param theSourceDirectory Partial path, or FQ-path
	 * @param theFilename Filename, or null if not known
	 * @return Full URL
	 */
	private String getURL(String theSourceDirectory, String theFilename) throws Exception {
		String retVal = null;
		String localDir=null;
    
		// Fully qualified http or https paths bypass the base URL; anything else is treated as
		// relative to it.
		if (theSourceDirectory.toUpperCase().startsWith("HTTP://")) {
			// FQ
			retVal = theSourceDirectory;
		} else if (theSourceDirectory.toUpperCase().startsWith("HTTPS://")) {
			// FQ
			retVal = theSourceDirectory;
		} else {
			// Partial
			retVal = this.concatURL(itsBaseURL, theSourceDirectory);
		}
		
		// The filename is encoded before appending, and skipped if the directory already ends with
		// it, as for direct file URLs from listFiles.
		if (!Util.isBlank(theFilename)) {
			// URL-encode; a space goes as %20, since "+" in a path is a plus sign
			String targetFile = WebHelper.encode(theFilename).replace("+", "%20");

			// Append to directory if not already present
			if (!theSourceDirectory.endsWith(targetFile))
				retVal = this.concatURL(retVal, targetFile);
		}

		return retVal;
	}
	
	@Override
	public fsFileInfo getFile(fsFileInfo theSourceFile, String theLocalPath) throws Exception {
		fsFileInfo retVal=null;
		File outFile=null;
		HttpURLConnection conn = null;


		try {
			// Build URL and request file
			String url = getURL(theSourceFile.getDirectory(), theSourceFile.getFilename());
			Util_Logger.debug(logger,"Now fetching web data from [%s]",url);
			conn = this.getHttpURLConnection(url);
			
			if (conn.getResponseCode()!=HttpURLConnection.HTTP_OK) throw new Exception("Rejected Web request, response code = " + conn.getResponseCode() + ": " + conn.getResponseMessage());

			File targetFile = new File(theLocalPath + "/" +  theSourceFile.getFilename());
			// Rejects names such as "../x" whose canonical path escapes the local directory.
			if (!isInsideDirectory(new File(theLocalPath + "/"), targetFile)) throw new Exception("File name [" + theSourceFile.getFilename() + "] resolves outside of local path [" + theLocalPath + "]");
			outFile = targetFile;
			
			// Do download with progress logging for bigger files
			boolean isLoggedDownload=false; // We are logging download finish only if we have actually logged a download progress earlier
			// An int counter overflows on downloads beyond about 2 GB, which affects only the
			// progress messages.
			int totalBytesRead=0;
			try (OutputStream os = new BufferedOutputStream(new FileOutputStream(outFile))) {
				
				// Read source file in chunks of the transfer buffer size and write to target file
				try (InputStream is = conn.getInputStream()) {
					
					// Assumes a positive buffer size; zero would make read return 0 forever.
					byte[] bytes = new byte[itsTransferBufferSize];
					int numRead = 0;			
					long lastLogTimeMillis = (new Date()).getTime(); 
					while ((numRead = is.read(bytes))!=-1) {
						os.write(bytes, 0, numRead);
						// Update progress logging
						totalBytesRead += numRead;
						long currentMillis = (new Date()).getTime(); 
						// Progress is logged at most once every 20 seconds, so short downloads
						// produce no progress lines.
						if(((currentMillis-lastLogTimeMillis)/1000) > 20) {
							isLoggedDownload=true;
							Util_Logger.info(logger, "Downloading " + theSourceFile.getFilename() + ", completed " +  Util.readableFileSize(totalBytesRead));
							lastLogTimeMillis=currentMillis;
						}
					}
				}
				os.flush();
			}
			if (isLoggedDownload) Util_Logger.info(logger, "Completed download of " + theSourceFile.getFilename() + ", size is " +  Util.readableFileSize(totalBytesRead));

			// Set modified date, except if we have already applied that from directory listing
			if (!itsGetFileModifiedTime) {
				// Use the 'Last-Modified' header value to preserve the downloaded file modified date to be the same as what is on the server. 
				long timestamp = conn.getLastModified();
				
				// A zero timestamp means the server sent no Last-Modified header, so the local
				// file keeps its write time.
				if (timestamp>0) {
					if (!outFile.setLastModified(timestamp)) Util_Logger.warning(logger,"Unable to set modified time on file [" + outFile.getName() + "]");					
					// Also update the source file info, so the returned copy carries the timestamp
                    theSourceFile.setModifiedDate(new Date(timestamp),true);
				}
			}
			
			// Clean up
			conn.disconnect();
			
			// Return a file info object with the name/modified/etc of remote file but local directory
			retVal = new fsFileInfo(theSourceFile);
			// The returned copy keeps the remote name and modified date but points at the local
			// directory.
			retVal.setDirectory(theLocalPath);
		} catch (Exception e) {
			// Clean up
			try {
				if (conn!=null) conn.disconnect();
			} catch (Exception ex) {}
			
			// Attempt removal of partially-trasferred file
			try {FileUtilities.deleteFile(outFile);} catch (Exception ex) {}

			Util_Logger.error(logger,e, "Error transferring file " + theSourceFile.getFilename() + " from web: " + e.getMessage());
		}
		
		// Null signals a failed transfer, after any partial local file has been deleted.
		return retVal;
	}

	/**
	 * Check whether a file lies within a directory
	 * @param theDirectory Directory
	 * @param theFile File
	 * @return True if the file resolves to a location inside the directory
	 */
	private static boolean isInsideDirectory(File theDirectory, File theFile) throws IOException {
		String dir = theDirectory.getCanonicalPath();
		if (!dir.endsWith(File.separator)) dir += File.separator;
		// The trailing separator stops a sibling such as "/data2" matching the directory "/data".
		return theFile.getCanonicalPath().startsWith(dir);
	}

	@Override
	public void writeData(String theDestinationPath, String theFilename, byte[] theData, Date theModifiedDate, fsFileLockInt theOptionalLock) throws Exception {
		throw new Exception("Web connection does not support a data write operation");
	}

	@Override
	public void deleteFile(String theSourceDirectory, String theFilename) throws Exception {
		throw new Exception("Web connection does not support a file delete operation");
	}
	
	@Override
	public void setBandwidthThrottle(int theBytesPerSecond) {
		// Not supported
	}

	@Override
	public void setTransferBufferSize(int theTransferBufferSize) {
		itsTransferBufferSize = theTransferBufferSize;		
	}

	@Override
	public void disconnect() {
		// Nothing to do
	}

	/**
	 * Existence is not checked over HTTP; a missing file only shows up as a failed getFile.
	 */
	@Override
	public boolean exists(String theSourceDirectory, String theFilename) {
		// We will pretend that everything exists
		return true;
	}

	@Override
	public boolean exists(fsFileInfo theSourceFile) throws Exception {
		// We will pretend that everything exists
		return exists(theSourceFile.getDirectory(), theSourceFile.getFilename());
	}

	@Override
	public void renameFile(String proposedDestination, String theOldFilename, String theLocalDirectory, String theNewFilename) throws Exception {
		throw new Exception("Web connection does not support a file rename operation");
	}
	
	@Override
	public boolean logOperations() {
		// Always log Web operations
		return true;
	}
	
	@Override
	public fsFileLockInt lockFile(fsFileInfo theFile) {
		// No file locking supported for Web: just return a 'does nothing' lock.
		return new fsFileLockNone();
	}

}
