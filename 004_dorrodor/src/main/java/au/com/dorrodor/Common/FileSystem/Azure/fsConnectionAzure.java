package au.com.dorrodor.Common.FileSystem.Azure;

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
import au.com.dorrodor.Common.Web.WebClient;
import au.com.dorrodor.Common.Web.WebClientAuthInt;
import au.com.dorrodor.Common.Web.WebClientRequest;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebHelper;
import au.com.dorrodor.Common.Web.WebHttpResponse;
import au.com.dorrodor.Common.XML.XmlUtilities;
import au.com.dorrodor.Common.XML.xStreamDateConverter;

import com.thoughtworks.xstream.XStream;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileInputStream;
import java.net.Proxy;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Azure Connection Object
 */
public class fsConnectionAzure extends fsConnectionBase {

	/**
	 * Sent as x-ms-version on every request and also included in the signed string, so the header
	 * and the signature always carry the same value.
	 */
	private static String VERSION = "2018-03-28";
	/**
	 * The pattern has no zone; getWebHeaderValues appends " GMT" after formatting, and the same
	 * pattern parses LastModified in listing responses.
	 */
	private static String AZURE_DATE_FOMAT = "EEE, dd MMM yyyy HH:mm:ss";

	private static Logger logger = LoggerFactory.getLogger(fsConnectionAzure.class);
	
	/******************/
	/* Member Objects */
	/******************/

	private String			itsAccount;
	private String 			itsBaseURL;
	private String 			itsAPIKey;
	private String 			itsAPISASToken;
	/**
	 * SimpleDateFormat is not thread-safe, so concurrent requests on one connection share this
	 * formatter without synchronisation.
	 */
	private SimpleDateFormat	DateFormatter;
	private Proxy 				itsProxy;
	private int					itsTimeoutConnectionSecs;
	private int					itsTimeoutTransferSecs;
	private WebClientAuthInt	itsAuthProvider;

  	/****************/
  	/* Constructors */
  	/****************/

	/**
	 * Constructor
	 * 
	 * @param theDataSourceId The DataSource ID we are using for this connection
	 * @param theAccount	The account for this connection
	 * @param theBaseURL	The Base URL for ths account
	 * @param theProxy		The Web Proxy object to use
	 * @param theAPIKey		The API Key (Primary or Secondary) 
	 * @param theAPISASToken		The SAS (Secure Access Signature Token) key
	 * @param theTimeoutConnectionSecs		The HTTP connect timeout
	 * @param theTimeoutTransferSecs	The HTTP transfer timeout
	 * @param theLargeFileThreshold	Files larger than this (in bytes) are transferred in chunks
	 * @param theLargeFileChunkSize Transfer chunk size
	 * @param theScope		The scope for this DataSource connection
	 */
	public	fsConnectionAzure(String theDataSourceId, String theAccount, String theBaseURL, Proxy theProxy, String theAPIKey, String theAPISASToken, int theTimeoutConnectionSecs, int theTimeoutTransferSecs, Long theLargeFileThreshold, int theLargeFileChunkSize, String theScope) {
		// The large-file threshold and chunk size are stored in the base class; putFileLarge reads
		// the chunk size back from there.
		super(theDataSourceId, theScope);
		setLargeFileParams(theLargeFileThreshold, theLargeFileChunkSize);
		
		itsAccount		= theAccount;
		itsBaseURL		= theBaseURL;
		itsAPIKey		= theAPIKey;
		itsAPISASToken	= theAPISASToken;
		
		// Forced to GMT so x-ms-date matches the " GMT" suffix added later, whatever the JVM
		// default zone is.
		DateFormatter = new SimpleDateFormat(AZURE_DATE_FOMAT);
		DateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		itsProxy = theProxy;
		itsTimeoutConnectionSecs = theTimeoutConnectionSecs;
		itsTimeoutTransferSecs = theTimeoutTransferSecs;
	}

	/**
	 * Set the authentication provider for this source
	 * 
	 * @param theAuthProvider	We optionally allow an authentication provider to be used to automatically acquire authorisation tokens prior to each connection
	 */
	@SuppressFBWarnings(value="EI_EXPOSE_REP2", justification="Method is consumed by trusted code")
	public void setAuthProvider(WebClientAuthInt theAuthProvider) {
		itsAuthProvider = theAuthProvider;
	}
	
  	/***********************/
  	/* Overridden Methods  */
  	/***********************/

	/**
	*	Returns TRUE if this connection implementation supports timestamps on files for limiting access to a watermark value
	*/
	@Override
	public boolean	supportsFileTimestamps() {
		return true;
	}
	
	/**
	*	Returns TRUE if this connection implementation supports mask filters on filenames
	*/
	@Override
	public boolean	supportsFileMasks() {
		return true;
	}
	   
	/**
	 * Resolve a filename specification in the form "CONTAINER/VIRTUAL/PATH/FILENAME" into a file info object
	 * 
	 * @param theFilename	The filename to resolve
	 * 
	 * @return A corresponding {@link fsFileInfo} object;
	 * 
	 * @exception Exception thrown on error
	 */
	@Override
	public fsFileInfo resolveFilenameSpec(String theFilename) throws Exception {
		fsFileInfo fileInfo = new fsFileInfo();
		
		// Only the last slash counts, so "cont/a/b/file.txt" gives directory "cont/a/b" and
		// filename "file.txt".
		int idx = theFilename.lastIndexOf("/");
		// A name with no slash has no container and is rejected.
		if (idx < 0)
			throw new Exception("Missing container specification (/) in filename [" + theFilename + "]");
	
		fileInfo.setDirectory(theFilename.substring(0, idx));
		fileInfo.setFilename(theFilename.substring(idx + 1));
		
		return fileInfo;
	}

	/**
	 * Create a new directory
	 * 
   	 * @param theDirectory The name of the directory to be created.
	 * 
	 * @exception Exception thrown on error
	 */
	@Override
	public void makeDir(String theDirectory) throws Exception {
		throw new Exception("Azure connection does not support a directory create operation");
	}
	
	/**
	 * Change to a directory
	 * 
   	 * @param theDirectory The name of the directory to be changed to
	 * 
	 * @exception Exception thrown on error
	 */
	@Override
	public void changeDir(String theDirectory) throws Exception {
		// We have inherent access to everything on Azure, so no need to do anything here
	}
	
	/**
	 * A new client is built for each request, so timeouts, proxy and auth provider always reflect
	 * the current fields.
	 */
	private WebClient getWebClient() {
		return new WebClient().setTimeoutConnectionSecs(itsTimeoutConnectionSecs)
				.setTimeoutTransferSecs(itsTimeoutTransferSecs)
				.setProxy(itsProxy)
				.setAuthProvider(itsAuthProvider);
	}

	/** Hide the SAS token when a URL is written to the log */
	private String maskURL(String url) {
		// With no SAS token, or a null URL, there is nothing to hide and the URL is returned
		// unchanged.
		if (Util.isBlank(itsAPISASToken) || url == null)
			return url;
		return url.replace(itsAPISASToken, "***");
	}
	
	/**
	 * Builds the request headers and, when an account key is set, a SharedKey signature over them.
	 * The same date string must appear in the header and in the signed text, or the signature will
	 * not match.
	 */
	private Map<String,String>	getWebHeaderValues(AzureRequestParameters rp) throws Exception {
		Map<String, String> 	retVal = new HashMap<String, String>();
		// Example: a request at 02:05:09 UTC on a Monday gives "Mon, 01 Jan 2024 02:05:09 GMT".
		String date_time_str = DateFormatter.format(Calendar.getInstance().getTime());
		date_time_str += " GMT";

		if (!Util.isBlank(rp.content_type))
			retVal.put("Content-Type", rp.content_type);
		if (!Util.isBlank(rp.content_length))
			retVal.put("Content-Length", rp.content_length);

		retVal.put("x-ms-date", date_time_str);
		retVal.put("x-ms-version", VERSION);
		
		// Caller headers are added after the standard ones, so a caller header with the same name
		// replaces it.
		for (Map.Entry<String, String> h : rp.headers.entrySet())
			retVal.put(h.getKey(), h.getValue());

		// With no account key, no Authorization header is added; access then depends on the SAS
		// token in the URL or on the auth provider.
		String authorization = null;
		if (!Util.isBlank(itsAPIKey)) {
			StringBuilder sb = new StringBuilder();
			// The twelve lines are in a fixed order, and each unused header still adds an empty
			// line, so removing or reordering a line changes the hash.
			sb.append(Util.noNull(rp.method) + "\n");		// HTTP Verb
			sb.append('\n');								// Content-Encoding
			sb.append('\n');								// Content-Language
			sb.append(Util.noNull(rp.content_length) + "\n");	// Content-Length
			sb.append('\n');								// Content-MD5
			sb.append(Util.noNull(rp.content_type) + "\n");	// Content-Type 
			sb.append('\n');								// Date
			sb.append('\n');								// If-Modified-Since
			sb.append('\n');								// If-Match
			sb.append('\n');								// If-None-Match
			sb.append('\n');								// If-Unmodified-Since
			sb.append('\n');								// Range

			// Caller headers are signed in the order the HashMap returns them, then x-ms-date and
			// x-ms-version.
			for (Map.Entry<String, String> h : rp.headers.entrySet())
				sb.append(h.getKey())
						.append(":")
						.append(URLDecoder.decode(h.getValue(), "UTF-8"))
						.append("\n");
			
			sb.append("x-ms-date:").append(date_time_str).append("\n");
			sb.append("x-ms-version:").append(VERSION).append("\n");

			// The resource is "/account/container[/blob]", the same path built in each operation.
			sb.append(rp.resource);

			// Each query parameter goes on its own line as "name:value", in HashMap order, with
			// the value decoded to match what getURL encoded.
			for (Map.Entry<String, String> p : rp.parameters.entrySet()) {
				sb.append("\n");
				sb.append(p.getKey()).append(":").append(URLDecoder.decode(p.getValue(), "UTF-8"));
			} 

			Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
			// The account key is stored Base64-encoded, and the decoded bytes form the HMAC key.
			sha256_HMAC.init(new SecretKeySpec(Base64.getDecoder().decode(itsAPIKey), "HmacSHA256"));
			byte[] string_to_sign = sb.toString().getBytes("UTF-8");
			String hash = Base64.getEncoder().encodeToString(sha256_HMAC.doFinal(string_to_sign));

			authorization = "SharedKey " + itsAccount + ":" + hash;
		}
		
		if (!Util.isBlank(authorization))
			retVal.put("Authorization", authorization);
		
		return retVal;
	}
	
	private WebHttpResponse doGet(String url, AzureRequestParameters rp, File output) throws Exception {
		return getWebClient().send(url, WebClientRequest.builder()
				.addHeaderParams(getWebHeaderValues(rp)).addFile(output).GET());
	}
	
	private WebHttpResponse doGet(String url, AzureRequestParameters rp) throws Exception {
		return doGet(url, rp, null);
	}
	
	private WebHttpResponse doPut(String url, AzureRequestParameters rp, String contentType, byte[] thePayload) throws Exception {
		return getWebClient().send(url, WebClientRequest.builder().addContentType(contentType)
				.addHeaderParams(getWebHeaderValues(rp)).PUT(), thePayload);
	}
	
	private WebHttpResponse doDelete(String url, AzureRequestParameters rp) throws Exception {
		return getWebClient().send(url, WebClientRequest.builder()
				.addHeaderParams(getWebHeaderValues(rp)).DELETE());
	}
	
	/**
	 * List files in a specified directory
	 * 
	 * @param sourceDirectory 	Directory to list
	 * @param theFileFilter 	File filter to apply to elements in directory. Can be null.
	 * @param events			Must be null; event source bindings are not supported by this connection.
	 * 
	 * @return {@link Map} of {@link fsFileInfo} objects for files matching the given filter. If theFileFilter was null, will contain all entries found in sourceDirectory. Key value is filename
	 * 
	 * @throws Exception thrown on error
	 */
	@Override
	@SuppressFBWarnings(value="NP_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD", justification="Objects populated by XML serialisation")
	public Map<String, fsFileInfo> listFiles(String sourceDirectory, fsConnectionFileFilterInt theFileFilter, List<fsEventData> events) throws Exception {
		// Keys are compared without regard to case, so names that differ only in case become one
		// entry and the later one wins.
		Map<String, fsFileInfo> retVal = new TreeMap<String, fsFileInfo>(String.CASE_INSENSITIVE_ORDER);
		
		try {
			if (events != null) 
				throw new Exception("Azure connection does not support an event source binding");

			// The first path segment is the container, and the rest becomes the listing prefix.
			String[] path = Util.getColumns(sourceDirectory, '/');
			String container = path[0];

			AzureRequestParameters rp = new AzureRequestParameters();
			rp.method = "GET";
			rp.resource = "/" + itsAccount + "/" + container;
			rp.parameters.put("restype" ,"container");
			rp.parameters.put("comp" ,"list");
			// The "/" delimiter lists one level only; deeper blobs are returned as BlobPrefix
			// entries ending in "/".
			rp.parameters.put("delimiter" ,"/");
			if (path.length > 1) {
				StringBuilder sb = new StringBuilder();
				for (int i=1; i<path.length; i++)
					sb.append(path[i]).append("/");
				// Example: "cont/a/b" gives prefix "a/b/", which lists the entries directly under
				// that folder.
				rp.parameters.put("prefix", sb.toString());
			}

			// Each page is requested in turn while the listing returns a NextMarker
			String marker = null;
			do {
				if (marker != null) rp.parameters.put("marker", marker);
				// Parameters are appended to the URL here and also signed from the same map, so the
				// URL and the signature agree.
				String url = getURL(container, null, rp);

				Util_Logger.debug(logger, "Polling directory: " + maskURL(url));

				WebHttpResponse response = doGet(url, rp);

				if (200 != response.ReturnCode)
					throw new Exception("Detected error in Azure List Blob operation, return code = " + response.ReturnCode + ", Message=" + response.Body);

				// ContentType is lowercased before the check, so a null content type throws; the catch
				// below logs it.
				if (!response.ContentType.toLowerCase().startsWith("application/xml"))
					throw new Exception("Invalid response type " + response.ContentType + " detected in listFiles");
			
				// Remove illegal characters from start of message
				while (response.Body.charAt(0) != '<')
					response.Body = response.Body.substring(1);
				
				XStream xstream = XmlUtilities.getConverter();
				xstream.alias("EnumerationResults", AzureDirectoryWrapper.class);
				// BlobPrefix entries are mapped onto AzureBlob as well, so folders arrive in the same
				// list as files, marked by a trailing "/".
				xstream.alias("BlobPrefix", AzureBlob.class);
				xstream.processAnnotations(AzureDirectoryWrapper.class);
				xstream.processAnnotations(AzureBlob.class);
				xstream.processAnnotations(AzureBlobProperties.class);
				xstream.registerConverter(new xStreamDateConverter(AZURE_DATE_FOMAT));
			
				AzureDirectoryWrapper directoryWrapper = (AzureDirectoryWrapper) xstream.fromXML(response.Body);
			
				if (directoryWrapper.Blobs != null)
					for (AzureBlob item : directoryWrapper.Blobs) {
						// Folder entries have their trailing slash removed and are reduced to the last
						// path segment; no size or date is set for them.
						if (item.Name.endsWith("/")) {
							String entryname = item.Name.substring(0, item.Name.length() - 1);
							if (entryname.lastIndexOf("/") > 0)
								entryname = entryname.substring(entryname.lastIndexOf("/") + 1);
							fsFileInfo fileInfo = new fsFileInfo();
							fileInfo.setFilename(entryname);
							fileInfo.setDirectory(sourceDirectory);
							fileInfo.setFileType(fsFileTypeEnum.DIRECTORY);
						
							if (theFileFilter == null)	// Include if there is no filter
								retVal.put(entryname, fileInfo);
							else if (theFileFilter.accept(fileInfo))
								retVal.put(entryname, fileInfo);
						} else {
							// The decoded name is kept only when the name has no slash; otherwise the
							// last segment of the name as received is used.
							String entryname = WebHelper.decode(item.Name);
							if (item.Name.lastIndexOf("/") > 0)
								entryname = item.Name.substring(item.Name.lastIndexOf("/") + 1);
							fsFileInfo fileInfo = new fsFileInfo();
							fileInfo.setFilename(entryname);
							fileInfo.setDirectory(sourceDirectory);
							fileInfo.setFileType(fsFileTypeEnum.FILE);
						
							// LastModified is parsed with AZURE_DATE_FOMAT, which is registered on the
							// converter above.
							fileInfo.setModifiedDate(item.Properties.LastModified, true);
							fileInfo.setSize(item.Properties.ContentLength);
						
							if (theFileFilter == null)	// Include if there is no filter
								retVal.put(entryname, fileInfo);
							else if (theFileFilter.accept(fileInfo))
								retVal.put(entryname, fileInfo);
						}
					}
				marker = directoryWrapper.NextMarker;
			} while (!Util.isBlank(marker));

			Util_Logger.debug(logger, "Detected " + retVal.size() + " files");
		} 
		catch (Exception e) {
			// Every failure, including an unsupported events list, is logged and not rethrown, so
			// the caller gets a partial or empty map.
			Util_Logger.error(logger, e, "Error listing directory " + sourceDirectory + " from Azure: " + e.getMessage());
		}
		
		return retVal;
	}
	
	private String getURL(String sourceDirectory, String theFilename, AzureRequestParameters rp) throws Exception {
		// The directory is used as given; only the filename is URL-encoded.
		StringBuilder sb = new StringBuilder(itsBaseURL + "/" + sourceDirectory);
		if (!Util.isBlank(theFilename)) {
			String encoded_filename = WebHelper.encode(theFilename);
			// If the directory already ends with "/" and the encoded filename, the name is not
			// appended a second time.
			if (!sourceDirectory.endsWith("/" + encoded_filename))
				sb.append("/"+ encoded_filename);
		}

		String sep = "?";
		
		// The SAS token always comes first in the query string, and any parameters follow it after
		// "&".
		if (!Util.isBlank(itsAPISASToken)) {
			sb.append(sep);
			sb.append(itsAPISASToken);
			sep = "&";
		}

		if (rp != null)
			for (Map.Entry<String, String> p : rp.parameters.entrySet()) {
					sb.append(sep);
					sb.append(p.getKey());
					sb.append("=");
					sb.append(URLEncoder.encode(p.getValue(), "UTF-8"));
					sep = "&";				
			} 
		return sb.toString();
	}
	
	/**
	 * Retrieve a specified file
	 * 
	 * @param sourceFile 		File to retrieve. This is constructed using information retrieved from a previous {@link fsConnectionInt#listFiles(String, fsConnectionFileFilterInt, List)} call
	 * @param theLocalPath 		Path to copy file to
	 * 
	 * @return {@link fsFileInfo} object describing retrieved file.
	 * 
	 * @throws Exception thrown on error
	 */
	@Override
	public fsFileInfo getFile(fsFileInfo sourceFile, String theLocalPath) throws Exception {
		fsFileInfo retVal = null;
		// The blob is downloaded to a local file with the same name, inside theLocalPath.
		File target = new File(theLocalPath + "/" + sourceFile.getFilename());

		try {
			AzureRequestParameters rp = new AzureRequestParameters();
			rp.method = "GET";
			rp.resource = "/" + itsAccount + "/" + sourceFile.getDirectory() + "/" + WebHelper.encode(sourceFile.getFilename());

			// Parameters are null here, so nothing but the SAS token goes on the query string.
			String url = getURL(sourceFile.getDirectory(), sourceFile.getFilename(), null);

			Util_Logger.debug(logger, "Downloading blob: " + maskURL(url));
			
			WebHttpResponse response = doGet(url, rp, target);
			if (200 != response.ReturnCode)
				throw new Exception("Detected error in Azure Get Blob operation, return code = " + response.ReturnCode + ", Message=" + response.Body);
			
			if (sourceFile.getModifiedDate() != null) {
				// The local file gets the blob's listed modified time; if that fails, a warning is
				// logged and the download still succeeds.
				if (!target.setLastModified(sourceFile.getModifiedDate().getTime()))
					Util_Logger.warning(logger, "Unable to set modified time on file [" + target.getName() + "]");
			}
			
			retVal = new fsFileInfo(sourceFile);
			retVal.setDirectory(theLocalPath);
			retVal.addEventParameters(response.responseHeaders);
			
		} 
		catch (Exception e) {
			// A failed download deletes the partial local file, and null is returned instead of an
			// exception.
			try {FileUtilities.deleteFile(target);} catch (Exception e1) {}
			Util_Logger.error(logger, e, "Error transferring file " + sourceFile.getFilename() + " from Azure blob: " + e.getMessage());
		}
		
		return retVal;
	}
	
   /**
	 * Write a large local file to a blob in chunks
	 * 
   	 * @param sourceFile 		File to write
	 * @param destDirectory 	Directory to write file
	 * @param theModifiedDateTime Not used by this connection.
	 * @param theLock The lock object, previously acquired using {@link #lockFile(fsFileInfo)}  
   	 * 
	 * @throws Exception thrown on error
	 */
	@Override
	public void putFileLarge(fsFileInfo sourceFile, String destDirectory, Date theModifiedDateTime, fsFileLockInt theLock) throws Exception {
		String theFilename = sourceFile.getFilename();
		try {
			// A zero-length source file is skipped entirely, so no blob is created for it.
			if (sourceFile.getSize() == 0) {
				Util_Logger.info(logger, "No data to write for " + theFilename + ", skipping writeData operation");
				return;
			}
			
			String content_type = WebHelper.fileToMimeType(theFilename, WebContent.MediaType.APPLICATION_OCTET_STREAM.label);

			List<String> blocklist = new ArrayList<String>();
			// One buffer is reused for every read; only the first bytesread bytes are sent each
			// time.
			byte[] chunk = new byte[getLargeFileChunkSize()];
			int bytesread;

			try (FileInputStream fos = new FileInputStream(sourceFile.getPath())) {
				while ((bytesread = fos.read(chunk)) != -1)
				{
					// Each block id is a Base64-encoded UUID string, so every id has the same
					// length.
					String block_id = Base64.getEncoder().encodeToString(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
					blocklist.add(block_id);
					
					AzureRequestParameters rp = new AzureRequestParameters();
					rp.method = "PUT";
					rp.content_length = Integer.toString(bytesread);
					rp.resource = "/" + itsAccount + "/" + destDirectory + "/" + WebHelper.encode(theFilename);
					rp.headers.put("x-ms-blob-type", "BlockBlob");
					rp.content_type = content_type;
					rp.parameters.put("comp", "block");
					rp.parameters.put("blockid", block_id);
	
					String url = getURL(destDirectory, theFilename, rp);

					Util_Logger.debug(logger, "Creating blob block: " + maskURL(url));
					
					// The buffer is copied to exactly bytesread bytes so a short final read does
					// not send stale data from the previous chunk.
					WebHttpResponse response = doPut(url, rp, content_type, Arrays.copyOfRange(chunk, 0, bytesread));
					
					// The first block that fails stops the upload; the blocks already sent are
					// never committed.
					if (201 != response.ReturnCode)
						throw new Exception("Detected error in Azure create blob block operation, return code = " + response.ReturnCode + ", Message=" + response.Body);
				}
			}
			
			// Construct the block list XML
			StringBuilder sb = new StringBuilder();
			sb.append("<BlockList>");
			
			// Blocks are listed in upload order, and that order sets the byte order of the
			// committed blob.
			for (String block: blocklist) {
				sb.append("<Latest>").append(block).append("</Latest>");
			}
			
			sb.append("</BlockList>");
			
			AzureRequestParameters rp = new AzureRequestParameters();
			rp.method = "PUT";
			// sb.length() counts characters and getBytes() below uses the platform charset; the
			// two sizes match for Base64 ids and ASCII tags.
			rp.content_length = Integer.toString(sb.length());
			rp.resource = "/" + itsAccount + "/" + destDirectory + "/" + WebHelper.encode(theFilename);
			rp.content_type = WebContent.MediaType.TEXT_XML.label;
			rp.parameters.put("comp", "blocklist");

			String url = getURL(destDirectory, theFilename, rp);

			Util_Logger.debug(logger, "Committing blob blocks: " + maskURL(url));

			WebHttpResponse response = doPut(url, rp, WebContent.MediaType.TEXT_XML.label, sb.toString().getBytes());
			
			if (201 != response.ReturnCode)
				throw new Exception("Detected error in Azure commit blocklist operation, return code = " + response.ReturnCode + ", Message=" + response.Body);
		}
		catch (Exception e) {
			// Failures are logged and not rethrown, so the caller is not told the upload failed.
			Util_Logger.error(logger, e, "Error writing large file " + theFilename + " to Azure blob: " + e.getMessage());
		}
	}
   /**
	 * Create a file from a byte array
	 * 
	 * @param destDirectory 	Directory to write file
   	 * @param theFilename 	Filename to write
     * @param theData		Data to write. If null, nothing is written.
	 * @param theModifiedDateTime Not used by this connection.
	 * @param theLock The lock object, previously acquired using {@link #lockFile(fsFileInfo)}  
	 * 
	 * @throws Exception thrown on error
	 */
	@Override
	public void writeData(String destDirectory, String theFilename, byte[] theData, Date theModifiedDateTime, fsFileLockInt theLock) throws Exception {
		try {
			// A null array skips the write, but an empty array still creates an empty blob.
			if (theData == null) {
				Util_Logger.info(logger, "No data to write for " + theFilename + ", skipping writeData operation");
				return;
			}

			String content_type = WebHelper.fileToMimeType(theFilename, WebContent.MediaType.APPLICATION_OCTET_STREAM.label);
			
			AzureRequestParameters rp = new AzureRequestParameters();
			rp.method = "PUT";
			// Content-Length is set for the signature and must equal the payload length, or the
			// signed request will not match.
			rp.content_length = Integer.toString(theData.length);
			rp.resource = "/" + itsAccount + "/" + destDirectory + "/" + WebHelper.encode(theFilename);
			rp.headers.put("x-ms-blob-type", "BlockBlob");
			rp.content_type = content_type;

			String url = getURL(destDirectory, theFilename, rp);

			Util_Logger.debug(logger, "Writing blob: " + maskURL(url));
			
			WebHttpResponse response = doPut(url, rp, content_type, theData);
			if (201 != response.ReturnCode)
				throw new Exception("Detected error in Azure Write Blob operation, return code = " + response.ReturnCode + ", Message=" + response.Body);
		} 
		catch (Exception e) {
			Util_Logger.error(logger, e, "Error writing file " + theFilename + " to Azure blob: " + e.getMessage());
		}
	}

	/**
	 * Delete a file
	 * 
	 * @param sourceDirectory 	Directory to delete from. Typically this is as retrieved from the relevant {@link fsFileInfo} object.
	 * @param theFilename 	The name of the file to delete
	 * 
	 * @throws Exception thrown on error
	 */
	@Override
	public void deleteFile(String sourceDirectory, String theFilename) throws Exception {
		try {
			AzureRequestParameters rp = new AzureRequestParameters();
			rp.method = "DELETE";
			rp.resource = "/" + itsAccount + "/" + sourceDirectory + "/" + WebHelper.encode(theFilename);

			String url = getURL(sourceDirectory, theFilename, null);

			Util_Logger.debug(logger, "Deleting blob: " + maskURL(url));
			
			WebHttpResponse response = doDelete(url, rp);
			// 404 counts as success, so deleting a blob that is already gone does not raise an
			// error.
			if (202 != response.ReturnCode && 404 != response.ReturnCode)
				throw new Exception("Detected error in Azure Delete Blob operation, return code = " + response.ReturnCode + ", Message=" + response.Body);
		} 
		catch (Exception e) {
			Util_Logger.error(logger, e, "Error deleting file " + theFilename + " from Azure blob: " + e.getMessage());
		}
	}

	/**
	 * Set transfer bandwidth throttle. Ignored by this connection.
	 * 
	 * @param bytesPerSecond The new bandwith throttle, in bytes per second.
	 */
	@Override
	public void setBandwidthThrottle(int bytesPerSecond) {	
	}

	/**
	 * Set the transfer buffer size. Ignored by this connection.
	 * 
	 * @param transferBufferSize The new transfer buffer size.
	 */
	@Override
	public void setTransferBufferSize(int transferBufferSize) {
	}

	/**
	 * Shutdown the connection. Nothing to release for this connection.
	 */
	@Override
	public void disconnect() {
	}

	/**
	 * Determine if a specified directory and file exists
	 * 
   	 * @param sourceDirectory  The parent directory
   	 * @param theFilename The filename to check. If blank, check the container.
	 *
	 * @return TRUE if file exists, else false
   	 * 
   	 * @throws Exception thrown on error
	 */
	@Override
	public boolean exists(String sourceDirectory, String theFilename) throws Exception {
		boolean retVal = false;
		try {
			AzureRequestParameters rp = new AzureRequestParameters();
			rp.method = "GET";
			rp.resource = "/" + itsAccount + "/" + sourceDirectory + 
												  (Util.isBlank(theFilename) ? "" : "/" + WebHelper.encode(theFilename));

			// A metadata GET checks existence without downloading the blob body.
			rp.parameters.put("comp" ,"metadata");

			// A blank filename queries the container itself rather than a blob.
			if (Util.isBlank(theFilename)) 
				rp.parameters.put("restype" ,"container");
			
			String url = getURL(sourceDirectory, theFilename, rp);

			Util_Logger.debug(logger, "Inspecting blob: " + maskURL(url));

			WebHttpResponse response = doGet(url, rp);

			// Only 200 counts as found; any error is logged and the method returns false.
			if (200 == response.ReturnCode)
				retVal = true;
			else if (404 != response.ReturnCode)
				throw new Exception("Detected error in Azure exists Blob operation, return code = " + response.ReturnCode);
		} 
		catch (Exception e) {
			Util_Logger.error(logger, e, "Error checking existance of file " + theFilename + " from Azure blob: " + e.getMessage());
		}

		return retVal;

	}
	
	/**
	 * Determine whether a file exists
	 * 
	 * @param sourceFile The file objectt to check
	 * 
	 * @return TRUE if exists, else FALSE
   	 * 
   	 * @throws Exception thrown on error
	 */
	@Override
	public boolean exists(fsFileInfo sourceFile) throws Exception {
		return exists(sourceFile.getDirectory(), sourceFile.getFilename());
	}
	
	/**
	 * Rename a specified file. Not supported by this connection.
	 * 
	 * @param sourceDirectory 	Directory to rename from. Typically this is as retrieved from the relevant {@link fsFileInfo} object.
	 * @param theOldFilename 	The name of the file to rename. Can be absolute (i.e. full path included) or relative to the initial connection path
	 * @param destDirectory 	Path to rename to. If null, use the same as sourceDirectory
	 * @param theNewFilename 	The name of the renamed file. Can be absolute (i.e. full path included) or relative to the initial connection path
	 * 
	 * @throws Exception thrown on error
	 */
	@Override
	public void renameFile(String sourceDirectory, String theOldFilename, String destDirectory, String theNewFilename) throws Exception {
		throw new Exception("Azure connection does not support a file rename operation");
	}
	
	/**
	 * If this returns TRUE, then the fs.connection and fs.operation logs are written for this connection object, else not
	 * 
	 * @return TRUE if should log, else false
	 */
	@Override
	public boolean logOperations() {
		return true;
	}

	/**
	 * Lock a file. When locking a file, the lock is acquired on an object implementing {@link fsFileLockInt} and passed to the appropriate operation that impacts the source file.
	 * 
	 * @param theFile 		File to lock
	 * 
 	 * @return The lock object
 	 */
	@Override
	public fsFileLockInt lockFile(fsFileInfo theFile) {
		// Blob operations take no lock; the returned lock object does nothing.
		return new fsFileLockNone();
	}
}
