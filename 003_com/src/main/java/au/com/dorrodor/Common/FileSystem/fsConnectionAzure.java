package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebClient;
import au.com.dorrodor.Common.XML.XmlUtilities;
import au.com.dorrodor.Common.XML.xStreamDateConverter;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomReader;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * This class provides the logic to transfer files to/from Microsoft Azure Blob
 */
public class fsConnectionAzure extends fsConnectionBase {
	private static Logger logger = LoggerFactory.getLogger(fsConnectionAzure.class);

	/** The data source ID */
	private String itsDataSourceId;

	/** The Azure account */
	private String itsAccount;

	/** The Azure API base URL */
	private String itsBaseURL;
	
	/** The Azure API key */
	private String itsAPIKey;
	
	/** A SAS Token to use when making API requests */
	private String itsAPISASToken;
	
	/** The version string to use when connecting to the API */
	private static String VERSION = "2018-03-28";
	
	/** The format to use when parsing dates returned from Azure */
	private static String AZURE_DATE_FOMAT = "EEE, dd MMM yyyy HH:mm:ss";
	
	/** The current directory */
	@SuppressWarnings("unused")
	private String itsCurrentDir;
	
	/** Get the modified date for all files when listing directory */	
	@SuppressWarnings("unused")
	private boolean itsGetFileModifiedTime;
	
	/** The date parser and formatter */
	private SimpleDateFormat DateFormatter;
	
	/** The web client to use for making HTTP requests */
	private WebClient itsWebClient;
	
	/**
	 * Constructor which initialises the connection
	 * 
	 * @param theDataSourceId     the data source ID
	 * @param theAccount          the Azure account
	 * @param theBaseURL          the base URL
	 * @param theProxy            the proxy details
	 * @param theAPIKey           the API key
	 * @param theAPIToken         the API SAS token
	 * @param theConnTimeout      the connection timeout
	 * @param theTransTimeout     the transfer timeout
	 * @param getFileModifiedTime get the modified date for all files when listing directory
	 */
	public fsConnectionAzure(String theDataSourceId, String theAccount, String theBaseURL, Proxy theProxy, String theAPIKey,
			String theAPIToken, int theConnTimeout, int theTransTimeout, boolean getFileModifiedTime) {
		super(theDataSourceId);
		itsDataSourceId = theDataSourceId;	
		itsAccount = theAccount;
		itsBaseURL = theBaseURL;
		itsAPIKey = theAPIKey;	
		itsAPISASToken = theAPIToken;
		itsGetFileModifiedTime = getFileModifiedTime;
			
		// This formatter is an instance field and SimpleDateFormat is not thread safe, so one
		// connection object should not sign requests from several threads at once.
		DateFormatter = new SimpleDateFormat(AZURE_DATE_FOMAT);
		// Dates are formatted in GMT because the x-ms-date header and the signed string must both
		// carry GMT time, whatever the local zone is.
		DateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		itsWebClient = new WebClient(theProxy,theConnTimeout,theTransTimeout);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see au.com.dorrodor.Common.FileSystem.fsConnectionInt#getDataSourceId()
	 */
	@Override
	public String getDataSourceId() {
		return itsDataSourceId;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see au.com.dorrodor.Common.FileSystem.fsConnectionInt#supportsFileTimestamps()
	 */
	@Override
	public boolean supportsFileTimestamps() {
		return true;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see au.com.dorrodor.Common.FileSystem.fsConnectionInt#supportsFileMasks()
	 */
	@Override
	public boolean supportsFileMasks() {
		return true;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see au.com.dorrodor.Common.FileSystem.fsConnectionInt#resolveFilenameSpec(java.lang.
	 * String)
	 */
	@Override
	public fsFileInfo resolveFilenameSpec(String theFilename) throws Exception {
		fsFileInfo myFile = new fsFileInfo();	
		int myPos = theFilename.lastIndexOf("/");
		if (myPos < 0)
			throw new Exception("Missing container specification (/) in filename ["+theFilename+"]");
		
		myFile.setDirectory(theFilename.substring(0,myPos));
		myFile.setFilename(theFilename.substring(myPos+1));
		return myFile;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * au.com.dorrodor.Common.FileSystem.fsConnectionInt#makeDir(java.lang.String)
	 */
	@Override
	public void makeDir(String theDirectory) throws Exception {
		throw new Exception("Azure connection does not support a directory create operation");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see au.com.dorrodor.Common.FileSystem.fsConnectionInt#changeDir(java.lang.String)
	 */
	@Override
	public void changeDir(String theDirectory) throws Exception {
		// The value is only stored here; requests never read it, and each call passes its
		// directory explicitly.
		itsCurrentDir = theDirectory;
	}
	
	/**
	 * Hide the SAS token in a URL so that the URL can be logged
	 * 
	 * @param theURL the URL
	 * @return the URL without the SAS token
	 */
	private String maskURL(String theURL) {
		// The token text is replaced wherever it occurs, so the URL can be logged without exposing
		// the SAS credential.
		if (theURL == null || Util.isBlank(itsAPISASToken))
			return theURL;
		return theURL.replace(itsAPISASToken, "****");
	}
	
	/**
	 * Get HTTP URL connection to the target URL
	 * 
	 * @param url url to connect to
	 * @param rp parameters to use
	 * @return the connection, or null on error
	 */
	private HttpsURLConnection getHttpURLConnection(String url, AzureRequestParameters rp) {
		HttpsURLConnection myConn = null;
		try {
			URL myURL = new URL(url);
			myConn = (HttpsURLConnection) itsWebClient.getHttpURLConnection(rp.method, myURL, null);
			
			// Get the request time
			String myDate = DateFormatter.format(Calendar.getInstance().getTime())+" GMT";
			
			// Set content type and length
			if (!Util.isBlank(rp.content_type))
				myConn.setRequestProperty("Content-Type",rp.content_type);
			if (!Util.isBlank(rp.content_length))
				myConn.setRequestProperty("Content-Length",rp.content_length);
			
			// Added any custom headers and request headers
			myConn.setRequestProperty("x-ms-date",myDate);
			myConn.setRequestProperty("x-ms-version",VERSION);
			for (Map.Entry<String, String> myHeader : rp.headers.entrySet()) {
				myConn.setRequestProperty(myHeader.getKey(), myHeader.getValue());
			}
			
			// Sign and encode authentication header if required
			String myAuthHeader = null;
			// Shared key signing is only done when an API key is set. With only a SAS token, the
			// token in the URL authorises the request and no Authorization header is sent.
			if (!Util.isBlank(itsAPIKey)) {
				StringBuilder mySignature = new StringBuilder();
				// The string to sign has a fixed layout with one line per standard header, in
				// order, and an empty line where a header is not sent. Only the method, content
				// length and content type are filled in, so adding any other standard header means
				// changing the matching blank line here too.
				mySignature.append(Util.noNull(rp.method)+"\n");
				mySignature.append('\n');
				mySignature.append('\n');
				mySignature.append(Util.noNull(rp.content_length)+"\n");
				mySignature.append('\n');
				mySignature.append(Util.noNull(rp.content_type)+"\n");
				mySignature.append('\n');
				mySignature.append('\n');
				mySignature.append('\n');
				mySignature.append('\n');
				mySignature.append('\n');
				mySignature.append('\n');
				
				// Custom headers
				for (Map.Entry<String, String> myHeader : rp.headers.entrySet()) {
					mySignature.append(myHeader.getKey());
					mySignature.append(":");
					mySignature.append(URLDecoder.decode(myHeader.getValue(),"UTF-8"));
					mySignature.append("\n");
				}
				
				// Request headers
				mySignature.append("x-ms-date:"+myDate+"\n");
				mySignature.append("x-ms-version:"+VERSION+"\n");
				// The resource is "/account/container[/blob]", set by each caller. It has to name
				// the same path that getURL puts in the URL.
				mySignature.append(rp.resource);
				
				// Parameters
				for (Map.Entry<String, String> myTheParam : rp.parameters.entrySet()) {
					mySignature.append("\n");
					mySignature.append(myTheParam.getKey());
					mySignature.append(":");
					mySignature.append(URLDecoder.decode(myTheParam.getValue(),"UTF-8"));
				}
				
				// Create the signature
				Mac mySHA256 = Mac.getInstance("HmacSHA256");
				// The account key is held Base64 encoded and is decoded to raw bytes here to form
				// the HMAC key; a key that is not valid Base64 throws, and the catch below then
				// returns null.
				SecretKeySpec mySecretKey = new SecretKeySpec(Base64.getDecoder().decode(itsAPIKey), "HmacSHA256");
				mySHA256.init(mySecretKey);
				byte[] dataBytes = mySignature.toString().getBytes("UTF-8");
				String myHash = Base64.getEncoder().encodeToString(mySHA256.doFinal(dataBytes));
				
				// Finally get the header
				myAuthHeader = "SharedKey "+itsAccount+":"+myHash;
			}
			
			// Add the actual auth header
			if (!Util.isBlank(myAuthHeader))
				myConn.setRequestProperty("Authorization",myAuthHeader);
		}
		catch (Exception theException) {
			// On any failure the connection is dropped and null is returned, so callers that call
			// connect() straight away get a NullPointerException, which their own catch then logs.
			if (myConn != null)
				myConn.disconnect();
			myConn = null;
			Util_Logger.errorNoRaise(logger,"Error connecting to HTTP URL "+maskURL(url)+": "+theException.getMessage());
		}
		return myConn;
	}
	
	/**
	 * Get the modified date for a file
	 * 
     * @param  theDirectory     the directory containing the file
     * @param  theFilename      the file specification
     * @return the modified date/time
     * @exception Exception always, as the operation is not supported
	 */
	@SuppressWarnings("unused")
	private Date getFileModifiedDate(String theDirectory, String theFilename) throws Exception {
		throw new Exception("Azure connection does not support a get modified date operation");
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see au.com.dorrodor.Common.FileSystem.fsConnectionInt#listFiles(java.lang.String,
	 * au.com.dorrodor.Common.FileSystem.fsConnectionFileFilterInt, java.lang.String)
	 */
	@Override
	@SuppressFBWarnings(value = "NP_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD", justification = "Objects populated by XML serialisation")
	public Map<String,fsFileInfo> listFiles(String theDirectory, fsConnectionFileFilterInt theFileFilter, String eventConsumerId) throws Exception {
		Map<String,fsFileInfo> mySourceFiles = new HashMap<String,fsFileInfo>();
		HttpsURLConnection myConn = null;
		try {
			// Get the container to use
			String[] myDirCols = Util.getColumns(theDirectory,'/');
			String myContainer = myDirCols[0];
			
			// Set the parameters
			AzureRequestParameters rp = new AzureRequestParameters();
			rp.method = "GET";
			rp.resource = "/"+itsAccount+"/"+myContainer;
			rp.parameters.put("restype", "container");
			rp.parameters.put("comp", "list");
			// With "/" as the delimiter, names below the prefix level come back as BlobPrefix
			// entries ending in "/" instead of as individual blobs.
			rp.parameters.put("delimiter", "/");
			
			// If a sub-path specified then remove the container name from the prefix path
			if (myDirCols.length > 1) {
				StringBuilder myPrefix = new StringBuilder();
				for (int i = 1; i < myDirCols.length; i++) {
					myPrefix.append(myDirCols[i]);
					myPrefix.append("/");
				}
				rp.parameters.put("prefix", myPrefix.toString());
			}
			
			// Each page is requested in turn while the listing returns a NextMarker
			String myMarker = null;
			do {
				if (myMarker != null) rp.parameters.put("marker", myMarker);
				// Open connection
				String myURL = getURL(myContainer,null,rp);
				Util_Logger.debug(logger,"Polling directory: "+maskURL(myURL));
				myConn = getHttpURLConnection(myURL,rp);
				myConn.connect();
			
				// Check status code
				if (myConn.getResponseCode() != 200) {
					// Read the error html stream
					String myErrorHTML = new BufferedReader(new InputStreamReader(myConn.getErrorStream())).lines().collect(Collectors.joining("\n"));
					throw new Exception("Detected error in Azure List Blob operation, return code = " + myConn.getResponseCode()+", Message="+myErrorHTML);
				}
			
				// Check the content is XML
				if (!myConn.getContentType().toLowerCase().startsWith("application/xml"))
					throw new Exception("Invalid response type "+myConn.getContentType()+" detected in listFiles");
			
				// Parse the XML response into a Document, without DTDs or external entities
				AzureDirectoryWrapper myContent = new AzureDirectoryWrapper();	
				DocumentBuilderFactory myFactory = DocumentBuilderFactory.newInstance();
				// Refusing DOCTYPE declarations stops the response from pulling in external entities
				// or DTDs during parsing.
				myFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				Document myDoc = myFactory.newDocumentBuilder().parse(myConn.getInputStream());

				// Unmarshall the response document into our objects
				XStream myConverter = XmlUtilities.getConverter();
				myConverter.alias("EnumerationResults",  AzureDirectoryWrapper.class);
				// BlobPrefix elements are mapped to AzureBlob so that virtual directories and real
				// blobs arrive in one list and are told apart by a trailing "/".
				myConverter.alias("BlobPrefix", AzureBlob.class);			
				myConverter.processAnnotations(AzureDirectoryWrapper.class);
				myConverter.processAnnotations(AzureBlob.class);
				myConverter.processAnnotations(AzureBlobProperties.class);			
				myConverter.registerConverter(new xStreamDateConverter(AZURE_DATE_FOMAT));
			
				// Unmarshall
				myConverter.unmarshal(new DomReader(myDoc),myContent);
			
				// For each blob found, construct the file info object
				if (myContent.Blobs != null) {
					for (AzureBlob theBlob : myContent.Blobs) {
						// Directory
						if (theBlob.Name.endsWith("/")) {
							// The trailing "/" is removed before the last segment is taken, e.g.
							// "in/sub/" gives "sub".
							String myName = theBlob.Name.substring(0,theBlob.Name.length()-1);
						
							// Get just the file name if it is a path
							if (myName.lastIndexOf("/") > 0)
								myName = myName.substring(myName.lastIndexOf("/")+1);
						
							// Create the file
							fsFileInfo myFile = new fsFileInfo();
							myFile.setFilename(myName);
							myFile.setDirectory(theDirectory);	
							myFile.setFileType(fsFileTypeEnum.DIRECTORY);
						
							// Use filter if specified
							if (theFileFilter == null) {
								// Results are keyed by short name, so an entry with the same name as
								// one before it replaces the earlier one.
								mySourceFiles.put(myName, myFile);
							}
							else {
								if (theFileFilter.accept(myFile)) {
									mySourceFiles.put(myName, myFile);
								}
							}						
						}
					
						// File
						else {
							String myName = theBlob.Name;
						
							// Get just the file name if it is a path
							if (theBlob.Name.lastIndexOf("/") > 0)
								myName = theBlob.Name.substring(theBlob.Name.lastIndexOf("/")+1);

							// Create the file
							fsFileInfo myFile = new fsFileInfo();
							myFile.setFilename(myName);
							myFile.setDirectory(theDirectory);	
							myFile.setFileType(fsFileTypeEnum.FILE);
							// Only real blobs carry Properties; directory prefixes are given no date
							// or size.
							myFile.setModifiedDate(theBlob.Properties.LastModified,true);
							myFile.setSize(theBlob.Properties.ContentLength);
						
							// Use filter if specified
							if (theFileFilter == null) {
								mySourceFiles.put(myName, myFile);
							}
							else {
								if (theFileFilter.accept(myFile)) {
									mySourceFiles.put(myName, myFile);
								}
							}
						}
					}
				}
				// NextMarker is empty on the last page
				NodeList myNext = myDoc.getElementsByTagName("NextMarker");
				myMarker = myNext.getLength() > 0 ? myNext.item(0).getTextContent() : null;
			} while (!Util.isBlank(myMarker));
			Util_Logger.debug(logger,"Detected "+mySourceFiles.size()+" files");
		}
		catch (Exception theException) {
			try {
				if (myConn != null)
					myConn.disconnect();
			}
			catch (Exception theException2) {
				/* ignore */
			}
			// Errors are logged and not rethrown, so a failed listing returns whatever entries
			// were collected before the failure, which may be none.
			Util_Logger.error(logger,"Error listing directory "+theDirectory+" from Azure: "+theException.getMessage(),theException);
		}
		return mySourceFiles;
	}
	
	/**
	 * Build the request URL
	 * 
     * @param  theDirectory     the directory containing the file
     * @param  theFilename      the file specification
     * @param  rp the parameters
	 * @throws Exception on error
	 */
	private String getURL(String theDirectory, String theFilename,AzureRequestParameters rp) throws Exception {
		// Get the URL including path and filename
		StringBuilder myURL = new StringBuilder(itsBaseURL+"/"+theDirectory);
		// The filename is skipped when the directory already ends with it, so a path passed in
		// with the filename already attached is not doubled.
		if (!Util.isBlank(theFilename) && !theDirectory.endsWith("/"+theFilename))
			myURL.append("/"+theFilename);
		// The first appended item takes "?" and every later one "&"; the SAS token always goes
		// before the request parameters.
		String mySep = "?";
		
		// Add any token as parameters
		if (!Util.isBlank(itsAPISASToken)) {
			myURL.append(mySep);
			myURL.append(itsAPISASToken);
			mySep = "&";
		}
		
		// Add any parameters
		if (rp != null) {
			for (Map.Entry<String, String> myTheParam : rp.parameters.entrySet()) {
				myURL.append(mySep);
				myURL.append(myTheParam.getKey());
	            myURL.append("=");
	            // Values are URL encoded here and decoded again when signed, so the signature is
	            // built from the raw values.
	            myURL.append(URLEncoder.encode(myTheParam.getValue(),"UTF-8"));
	            mySep = "&";
			}
		}
		return myURL.toString();
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see au.com.dorrodor.Common.FileSystem.fsConnectionInt#getFile(au.com.dorrodor.Common.
	 * FileSystem.fsFileInfo, java.lang.String)
	 */
	@Override
	public fsFileInfo getFile(fsFileInfo theSourceFile, String theLocalPath) throws Exception {
		// Transfer file to local destination
		fsFileInfo myLocalFile = null;
		HttpsURLConnection myConn = null;
		File myFile = null;
		try {
			// Set the parameters
			AzureRequestParameters rp = new AzureRequestParameters();
			rp.method = "GET";
			rp.resource = "/"+itsAccount+"/"+theSourceFile.getDirectory()+"/"+theSourceFile.getFilename();
			
			// Open connection
			String myURL = getURL(theSourceFile.getDirectory(),theSourceFile.getFilename(),null);
			Util_Logger.debug(logger,"Downloading blob: "+maskURL(myURL));
			myConn = getHttpURLConnection(myURL,rp);
			myConn.connect();
			
			// Check status code
			if (myConn.getResponseCode() != 200) {
				// Read the error html stream
				String myErrorHTML = new BufferedReader(new InputStreamReader(myConn.getErrorStream())).lines().collect(Collectors.joining("\n"));
				throw new Exception("Detected error in Azure Get Blob operation, return code = " + myConn.getResponseCode()+", Message="+myErrorHTML);
			}

			try (InputStream inputStream = myConn.getInputStream()) {
				// The local file is named after the source file, and REPLACE_EXISTING overwrites
				// any copy already in the local directory.
				myFile = new File(theLocalPath+"/"+theSourceFile.getFilename());
				Files.copy(inputStream, myFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				
				// Set the modified date
				if (theSourceFile.getModifiedDate() != null) {
					if (!myFile.setLastModified(theSourceFile.getModifiedDate().getTime()))
						Util_Logger.warning(logger,"Unable to set modified time on file ["+myFile.getName()+"]");
				}
			}
			
			// Create the file info object
			myLocalFile = new fsFileInfo(theSourceFile);
			myLocalFile.setDirectory(theLocalPath);
		}
		catch (Exception theException) {
			try {
				if (myConn != null)
					myConn.disconnect();
			}
			catch (Exception theException2) {
				/* ignore */
			}
			try {
				// A partly written local file is removed on failure. myFile is still null if the
				// failure happened before the download began.
				FileUtilities.deleteFile(myFile);
			}
			catch (Exception theException2) {
				/* ignore */
			}
			Util_Logger.error(logger,"Error transferring file "+theSourceFile.getFilename()+" from Azure blob: "+theException.getMessage(),theException);
		}
		// Null is returned on any failure instead of an exception.
		return myLocalFile;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see au.com.dorrodor.Common.FileSystem.fsConnectionInt#writeData(java.lang.String,
	 * java.lang.String, byte[], java.util.Date,
	 * au.com.dorrodor.Common.FileSystem.fsFileLockInt)
	 */
	@Override
	public void writeData(String theDirectory, String theFilename, byte[] theData, Date theModifiedDate, fsFileLockInt theFileLock) throws Exception {
		// Upload the data as a block blob
		HttpsURLConnection myConn = null;
		try {
			// Check if any data at all found
			if (theData == null) {
				Util_Logger.info(logger,"No data to write for "+theFilename+", skipping writeData operation");
				return;
			}
			
			// Set the parameters
			AzureRequestParameters rp = new AzureRequestParameters();
			rp.method = "PUT";	
			rp.content_length = Integer.toString(theData.length);
			rp.resource = "/"+itsAccount+"/"+theDirectory+"/"+theFilename;
			// Put Blob requires the blob type header, and because this header is in rp.headers it
			// is also included in the signature.
			rp.headers.put("x-ms-blob-type", "BlockBlob");
			
			// Open connection
			String myURL = getURL(theDirectory,theFilename,rp);
			Util_Logger.debug(logger,"Writing blob: "+maskURL(myURL));
			myConn = getHttpURLConnection(myURL,rp);
			
			// Write the data
			myConn.getOutputStream().write(theData);
			myConn.connect();
			
			// Check status code
			if (myConn.getResponseCode() != 201) {
				// Read the error html stream
				String myErrorHTML = new BufferedReader(new InputStreamReader(myConn.getErrorStream())).lines().collect(Collectors.joining("\n"));
				throw new Exception("Detected error in Azure Write Blob operation, return code = " + myConn.getResponseCode()+", Message="+myErrorHTML);
			}
		}
		catch (Exception theException) {
			try {
				if (myConn != null)
					myConn.disconnect();
			}
			catch (Exception theException2) {
				/* ignore */
			}	
			Util_Logger.error(logger,"Error writing file "+theFilename+" to Azure blob: "+theException.getMessage(),theException);
		}		
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * au.com.dorrodor.Common.FileSystem.fsConnectionInt#deleteFile(java.lang.String,
	 * java.lang.String)
	 */
	@Override
	public void deleteFile(String theDirectory, String theFilename) throws Exception {
		HttpsURLConnection myConn = null;
		try {
			// Set the parameters
			AzureRequestParameters rp = new AzureRequestParameters();
			rp.method = "DELETE";
			rp.resource = "/"+itsAccount+"/"+theDirectory+"/"+theFilename;
			
			// Open connection
			String myURL = getURL(theDirectory,theFilename,null);
			Util_Logger.debug(logger,"Deleting blob: "+maskURL(myURL));
			myConn = getHttpURLConnection(myURL,rp);
			myConn.connect();
			
			// Check status code
			if (myConn.getResponseCode() != 202) {
				// Read the error html stream
				String myErrorHTML = new BufferedReader(new InputStreamReader(myConn.getErrorStream())).lines().collect(Collectors.joining("\n"));
				throw new Exception("Detected error in Azure Delete Blob operation, return code = " + myConn.getResponseCode()+", Message="+myErrorHTML);
			}
		}
		catch (Exception theException) {
			try {
				if (myConn != null)
					myConn.disconnect();
			}
			catch (Exception theException2) {
				/* ignore */
			}
			Util_Logger.error(logger,"Error deleting file "+theFilename+" from Azure blob: "+theException.getMessage(),theException);
		}	
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * au.com.dorrodor.Common.FileSystem.fsConnectionInt#setBandwidthThrottle(int)
	 */
	@Override
	public void setBandwidthThrottle(int kbSec) {
		// Do nothing, not supported
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * au.com.dorrodor.Common.FileSystem.fsConnectionInt#setTransferBufferSize(int)
	 */
	@Override
	public void setTransferBufferSize(int theSize) {
		// Do nothing, not supported
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * au.com.dorrodor.Common.FileSystem.fsConnectionInt#disconnect()
	 */
	@Override
	public void disconnect() {
		// Do nothing, stateless connection
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see au.com.dorrodor.Common.FileSystem.fsConnectionInt#exists(java.lang.String,
	 * java.lang.String)
	 */
	@Override
	public boolean exists(String theDirectory, String theFilename) throws Exception {
		// Query the blob metadata
		boolean isFound = false;
		HttpsURLConnection myConn = null;
		try {
			// Set the parameters
			AzureRequestParameters rp = new AzureRequestParameters();
			rp.method = "GET";
			rp.resource = "/"+itsAccount+"/"+theDirectory+"/"+theFilename;
			rp.parameters.put("comp", "metadata");
			
			// Open connection
			String myURL = getURL(theDirectory,theFilename,rp);
			Util_Logger.debug(logger,"Inspecting blob: "+maskURL(myURL));
			myConn = getHttpURLConnection(myURL,rp);
			myConn.connect();
			
			// Check status code
			if (myConn.getResponseCode() == 200) {
				isFound = true;
			}
			
			else if (myConn.getResponseCode() != 404) {
				throw new Exception("Detected error in Azure exists Blob operation, return code = " + myConn.getResponseCode());
			}
		}
		catch (Exception theException) {
			try {
				if (myConn != null)
					myConn.disconnect();
			}
			catch (Exception theException2) {
				/* ignore */
			}
			Util_Logger.error(logger,"Error checking existance of file "+theFilename+" from Azure blob: "+theException.getMessage(),theException);
		}
		return isFound;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * au.com.dorrodor.Common.FileSystem.fsConnectionInt#exists(au.com.dorrodor.Common.FileSystem
	 * .fsFileInfo)
	 */
	@Override
	public boolean exists(fsFileInfo theFile) throws Exception {
		return exists(theFile.getDirectory(),theFile.getFilename());
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * au.com.dorrodor.Common.FileSystem.fsConnectionInt#renameFile(java.lang.String,
	 * java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void renameFile(String theOldDirectory, String theOldFilename, String theNewDirectory, String theNewFilename)
			throws Exception {
		throw new Exception("Azure connection does not support a file rename operation");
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
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see au.com.dorrodor.Common.FileSystem.fsConnectionInt#lockFile(au.com.dorrodor.Common.FileSystem.fsFileInfo)
	 */
	@Override
	public fsFileLockInt lockFile(fsFileInfo theFile) {
		return new fsFileLockNone();
	}
}
