package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Application.ApplicationException;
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
import java.io.OutputStream;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import uk.co.lucasweb.aws.v4.signer.HttpRequest;
import uk.co.lucasweb.aws.v4.signer.Signer;
import uk.co.lucasweb.aws.v4.signer.credentials.AwsCredentials;

/**
 * The Application connector for accessing files and directories in an AWS bucket.
 *
 */
public class fsConnectionAWS extends fsConnectionBase {
	/**
	 * AWS Date format: yyyyMMdd'T'HHmmss'Z'
	 */
	private static String AWS_DATE_FOMAT = "yyyyMMdd'T'HHmmss'Z'";
	private static Logger logger = LoggerFactory.getLogger(fsConnectionAWS.class);
    private String itsDataSourceId;
    private String itsAPIAccessKey;
    private String itsAPISecretKey;
    private String itsRegion;
    private String itsCurrentDir;
    private boolean itsGetFileModifiedTime;
    private SimpleDateFormat DateFormatter;
	private WebClient itsWebClient;


	/**
	 * Constructor.
	 *
	 * @param theDataSourceId the id to associate with this data source
	 * @param theRegion the AWS region
	 * @param theAPIAccessKey the AWS API access key
	 * @param theAPISecretKey the AWS API secret key
	 * @param theTimeoutConnectionSecs the connection time out in seconds
	 * @param theTimeoutTransferSecs the time out data transfer in seconds
	 * @param theProxy the proxy to execute the call on, or null if no Proxy
	 * @param getFileModifiedTime indicates whether the file modified dates should be retrieved
	 */
	public fsConnectionAWS(String theDataSourceId, String theRegion, String theAPIAccessKey, String theAPISecretKey, int theTimeoutConnectionSecs, int theTimeoutTransferSecs, Proxy theProxy, boolean getFileModifiedTime) {
		super(theDataSourceId);
		itsDataSourceId = theDataSourceId;
		itsAPIAccessKey = theAPIAccessKey;
		itsAPISecretKey = theAPISecretKey;
		itsRegion = theRegion;
		itsGetFileModifiedTime = getFileModifiedTime;
 		// Create the AWS date formatting object
		DateFormatter = new SimpleDateFormat(AWS_DATE_FOMAT, Locale.US);
		DateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		itsWebClient = new WebClient(theProxy,theTimeoutConnectionSecs,theTimeoutTransferSecs);
	}

	/**
	 * Return the ID of the data source associated with this connection.
	 *
	 * @return the data source id
	 */
	@Override
	public String getDataSourceId() {
		return itsDataSourceId;
	}

	/**
	 * Indicate whether the filing system supports file timestamps.
	 *
	 * @return true if file timestamps are supported
	 */
	@Override
	public boolean supportsFileTimestamps() {
		return true;
	}

	/**
	 * Method return whether the file system supports file mask specifications (e.g. *)
	 *
	 * @return true if the connection supports file masks
	 */
	@Override
	public boolean supportsFileMasks() {
		return true;
	}


	/**
	 * Convert a filename specification into file info object, including directory and filename.
	 *
	 * @param theFilename the name of the file
	 * @return the file info object
	 */
	@Override
	public fsFileInfo resolveFilenameSpec(String theFilename) throws Exception {
		fsFileInfo fileInfo = new fsFileInfo();

		// The part before the last '/' is the directory, including the bucket, and the part after
		// it is the filename; for example "bucket/a/x.csv" gives directory "bucket/a" and filename
		// "x.csv".
		int pos = theFilename.lastIndexOf("/");
		if (pos < 0) {
			throw new Exception("Missing container specification (/) in filename [" + theFilename + "]");
		} else {
			fileInfo.setDirectory(theFilename.substring(0, pos));
			fileInfo.setFilename(theFilename.substring(pos + 1));
		}

		return fileInfo;
	}

	/**
	 * Method to create a directory within the current directory.
	 *
	 * @param theDirectory the directory name
	 */
	@Override
	public void makeDir(String theDirectory) throws Exception {
		throw new Exception("AWS connection does not support a directory create operation");
	}


	/**
	 * method to change to the specified directory within the current directory.
	 *
	 * @param theDirectory the directory to change to (relative or absolute)
	 */
	@Override
	public void changeDir(String theDirectory) throws Exception {
		// The stored directory is not read by the operations in this class; each takes its
		// directory explicitly.
		itsCurrentDir = theDirectory;
	}

	
	private String toHex(byte[] data) {
	    StringBuilder sb = new StringBuilder(data.length * 2);
	    for (int i = 0; i < data.length; i++) {
	        // Integer.toHexString takes an int, so each byte is widened first. Values 0 to 15 give
	        // a single digit, which is padded; for example 0x0a gives "a", which becomes "0a".
	        String hex = Integer.toHexString(data[i]);
	        if (hex.length() == 1) {
	            sb.append("0");
	        } else if (hex.length() == 8) {
	            // Negative bytes are sign-extended, keep only the low byte
	            hex = hex.substring(6);
	        }
	        sb.append(hex);
	    }
	    // The digits are already lowercase; this keeps the output lowercase in the form the
	    // content hash header and signer expect.
	    return sb.toString().toLowerCase(Locale.getDefault());
	 }
	
	private HttpsURLConnection getHttpURLConnection(String theURL,byte[] theMessage,AWSRequestParameters theParameters) throws ApplicationException {
		HttpsURLConnection itsURLConnection = null;
		
		try {
			URL response_url = new URL(theURL);
			itsURLConnection = (HttpsURLConnection)itsWebClient.getHttpURLConnection(theParameters.method,response_url,null);
			itsURLConnection.setRequestProperty("Accept", "*/*");
			
			String host = response_url.getHost();
			itsURLConnection.setRequestProperty("host", host);
			
			// The same timestamp string is sent as the x-amz-date header and passed to the signer
			// below, so it is formatted once here; the two must match or the signature will not
			// verify.
			String date = DateFormatter.format(Calendar.getInstance().getTime());
			itsURLConnection.setRequestProperty("x-amz-date", date);
			
			// Generate the SHA-256 digest
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			 // A null message is hashed as an empty byte array so that every request carries a
			 // content hash, including those without a body.
			 if (theMessage == null) {
				 md.update("".getBytes());
			 } else {
				 md.update(theMessage);
			 }
			 
			// The lowercase hex SHA-256 of the body is sent as x-amz-content-sha256 and also fed
			// to the signer. A request with no body (GET, HEAD, DELETE) is hashed as zero bytes
			// rather than skipped.
			String content_hash = toHex(md.digest());
			itsURLConnection.setRequestProperty("x-amz-content-sha256", content_hash);
			
			if (!Util.isBlank(theParameters.content_type)) {
				itsURLConnection.setRequestProperty("Content-Type", theParameters.content_type);
			}
			if (!Util.isBlank(theParameters.content_length)) {
				itsURLConnection.setRequestProperty("Content-Length", theParameters.content_length);
			}

			// The signer is given the decoded URL, while the connection itself is opened on the
			// encoded URL.
			String decodedURL = URLDecoder.decode(theURL,"UTF-8");
	        HttpRequest request = new HttpRequest(theParameters.method, new URI(decodedURL));
	        // Only host, x-amz-date and x-amz-content-sha256 are included in the signed headers.
	        // Content-Type and Content-Length are sent but not signed, so adding a header to this
	        // list also requires setting it on the connection with the same value.
	        String signature =
		            Signer.builder()
		                .awsCredentials(new AwsCredentials(itsAPIAccessKey, itsAPISecretKey))
		                .header("host", host)
		                .header("x-amz-date", date)
		                .header("x-amz-content-sha256", content_hash)
		                .region(itsRegion)
		                .buildS3(request, content_hash)
		                .getSignature();

	        itsURLConnection.setRequestProperty("Authorization",signature);
									
		} catch (Exception e) {
			if (itsURLConnection != null) {
				itsURLConnection.disconnect();
			}
			itsURLConnection = null;
			Util_Logger.error(logger, "Error connecting to HTTP URL " + theURL,e);
		}
		
		return itsURLConnection;
	} // getHttpURLConnection
	
	/**
	 * Method to get the last modified time for the file (not supported by this connection).
	 *
	 * @param theFilename the file for to obtain the date from
	 * @return never returns, always throws
	 */
	private Date getFileModifiedDate(String sourceDirectory,String theFilename) throws Exception {
		throw new Exception("AWS connection does not support a get modified date operation");
	}


	/**
	 * Get a list of all the files in the specified directory
	 *
	 * @param sourceDirectory the directory (bucket and prefix) to list
	 * @param theFileFilter the file filter to be used to limit the items returned, or null for no filter
	 * @param eventConsumerId the id of the event consumer
	 * @return a Map of the file info objects, keyed by the filename(s)
	 */
	@Override
	@SuppressFBWarnings(value = "NP_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD",
    justification = "Objects populated by XML serialisation")
	public Map<String,fsFileInfo> listFiles(String sourceDirectory,fsConnectionFileFilterInt theFileFilter, String eventConsumerId) throws Exception {
		Map<String,fsFileInfo> fileMap = new HashMap<String,fsFileInfo>();
		HttpsURLConnection response_url = null;
		try {
			AWSRequestParameters aws_data = new AWSRequestParameters();
			aws_data.method = "GET";
			// list-type=2 selects the version 2 listing API. delimiter=/ makes keys in deeper
			// levels come back rolled up as CommonPrefixes instead of individual keys, so only one
			// level is listed.
			aws_data.parameters.put("list-type", "2");
			aws_data.parameters.put("delimiter", "/");
			
			// Column 0 is the bucket; the remaining columns form the listing prefix, each followed
			// by '/'. For example "bucket/a/b" gives prefix "a/b/". A bare bucket name sends no
			// prefix and lists the bucket root.
			String[] paths = Util.getColumns(sourceDirectory,'/');
			if (paths.length > 1) {
				StringBuilder prefix = new StringBuilder();
				for (int ii = 1; ii < paths.length; ii++) {
					prefix.append(paths[ii]);
					prefix.append("/");					
				}
				aws_data.parameters.put("prefix", prefix.toString());
			}
			
			// Each page is requested in turn; S3 sends NextContinuationToken only while the listing
			// is truncated
			String token = null;
			do {
				if (token != null) aws_data.parameters.put("continuation-token", token);
				String full_path = getURL(sourceDirectory,aws_data);
			
				Util_Logger.debug(logger, "Polling directory: " + full_path.toString());
			
				response_url = getHttpURLConnection(full_path,null,aws_data);
				response_url.connect();
													
				if (response_url.getResponseCode() != 200) {
					String message = new BufferedReader(new InputStreamReader(response_url.getErrorStream())).lines().collect(Collectors.joining("\n"));
					throw new Exception("Detected error in AWS List Blob operation, return code = " + response_url.getResponseCode() + ", Message=" + message);
				}
				if (!response_url.getContentType().toLowerCase().startsWith("application/xml")) {
					throw new Exception("Invalid response type " + response_url.getContentType() + " detected in listFiles");
				}

				// Parse the returned XML
				AWSDirectoryWrapper blobs = new AWSDirectoryWrapper();
			
				 // To read and parse incoming XML, first we need to parse the streaming service object into a W3C Document
		       DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		       // Rejecting DOCTYPE declarations stops the parser from processing inline or external
		       // DTDs in the response.
		       factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		       DocumentBuilder builder = factory.newDocumentBuilder();
		       Document doc = builder.parse(response_url.getInputStream());
	                  
		       // Configure the unmarshaller to identify and deserialise the XML
		       XStream xstream = XmlUtilities.getConverter();

		       // The root element maps to the wrapper, and CommonPrefixes entries map to the same blob
		       // type as Contents, so files and sub-directories come back in one collection and are
		       // told apart by whether Prefix is set.
		       xstream.alias("ListBucketResult",AWSDirectoryWrapper.class);
		       xstream.alias("CommonPrefixes", AWSBlob.class);
		       xstream.processAnnotations(AWSDirectoryWrapper.class);
		       xstream.processAnnotations(AWSBlob.class);
		       xstream.addImplicitCollection(AWSDirectoryWrapper.class, "Blobs");
		       // LastModified values are parsed with millisecond precision and a literal 'Z'; a
		       // timestamp in any other layout fails the unmarshal and the whole listing is logged as
		       // an error.
		       xstream.registerConverter(new xStreamDateConverter("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
	       
		       xstream.unmarshal(new DomReader(doc), blobs);

				if (blobs.Blobs != null) {
					for (AWSBlob blob : blobs.Blobs) {
						if (Util.isBlank(blob.Prefix)) {
							// Keys ending in '/' are folder placeholder objects and are not reported
							// as files.
							if (!blob.Key.endsWith("/")) {
								// This is a file, so process it
								String filename = blob.Key;
								// Only the last path segment is kept as the filename; a key with no
								// '/', or whose only '/' is at position 0, is kept whole.
								if (blob.Key.lastIndexOf("/") > 0) {
									filename = blob.Key.substring(blob.Key.lastIndexOf("/") + 1);
								}

								// Create a fileInfo object for the file
								fsFileInfo fileInfo = new fsFileInfo();
								fileInfo.setFilename(filename);
								fileInfo.setDirectory(sourceDirectory);
								fileInfo.setFileType(fsFileTypeEnum.FILE);
								fileInfo.setModifiedDate(blob.LastModified, true);
								fileInfo.setSize(blob.Size);

								// Decide whether to include the file info object in the list of items to return
								if (theFileFilter == null) {
									// Entries are keyed by the bare filename, so a later entry with
									// the same name replaces an earlier one.
									fileMap.put(fileInfo.getFilename(), fileInfo);
								} else if (theFileFilter.accept(fileInfo)) {
									fileMap.put(fileInfo.getFilename(), fileInfo);
								}
							}
						} else {
							// This is a directory prefix, so process it
							fsFileInfo fileInfo = new fsFileInfo();
							String filename = blob.Prefix;
							// The trailing '/' of a common prefix is removed before taking the last
							// segment; for example "a/b/" gives "b".
							if (filename.endsWith("/")) {
								filename = blob.Prefix.substring(0, blob.Prefix.length() -1);
							}
							if (filename.lastIndexOf("/") > 0) {
								filename = filename.substring(filename.lastIndexOf("/")+1);
							}
							fileInfo.setFilename(filename);
							fileInfo.setDirectory(sourceDirectory);
							fileInfo.setFileType(fsFileTypeEnum.DIRECTORY);
							if (theFileFilter == null) {
								fileMap.put(fileInfo.getFilename(), fileInfo);
							} else if (theFileFilter.accept(fileInfo)) {
								fileMap.put(fileInfo.getFilename(), fileInfo);
							}	
						}
					}
		        }
				NodeList next = doc.getElementsByTagName("NextContinuationToken");
				token = next.getLength() > 0 ? next.item(0).getTextContent() : null;
			} while (token != null);

			Util_Logger.debug(logger, "Detected " + fileMap.size() + " files");
		} catch (Exception e) {
			try {
				if (response_url != null) {response_url.disconnect();}
			} catch (Exception returnExc) {}
			Util_Logger.error(logger, "Error listing directory " + sourceDirectory + " from web: " + e.getMessage(),e);
		}
		
		return fileMap;

   	}
    
	private String getURL(String theContainer, AWSRequestParameters aws_data) throws Exception {
		
		String[] paths = Util.getColumns(theContainer,'/');
		theContainer = paths[0];
		StringBuilder full_path = new StringBuilder("https://" + theContainer + ".s3-" + itsRegion + ".amazonaws.com/");
		String separator = "?";
				
		// Add any query parameters specified
		if (aws_data != null) {
			
			// The resource is appended as given, without URL encoding, while parameter values are
			// encoded below.
			if (!Util.isBlank(aws_data.resource)) {
				full_path.append(aws_data.resource);
			}
		
			List<String> paramKeys = new ArrayList<>(aws_data.parameters.keySet());
		
			// Query parameters are appended in case-insensitive key order, so the URL is the same
			// for the same parameters; for example delimiter, list-type, prefix gives
			// "?delimiter=%2F&list-type=2&prefix=in%2Ftoday%2F".
			Collections.sort(paramKeys, String.CASE_INSENSITIVE_ORDER);
		        			
			for (String param_key : paramKeys) {
				full_path.append(separator);
				full_path.append(param_key);
				full_path.append("=");
				full_path.append(URLEncoder.encode(aws_data.parameters.get(param_key),"UTF-8"));
				separator = "&";
			}
		}
		return full_path.toString();
	}
	
	/**
	 * Method to select the specified file from the current directory and transfer it to the local
	 * directory specified.
	 *
	 * @param sourceFile info for the file to be transferred
	 * @param theLocalPath the local path to receive the file
	 * @return the info object for the file transferred
	 */
	@Override
	public fsFileInfo getFile(fsFileInfo sourceFile,String theLocalPath) throws Exception {
		fsFileInfo fileInfo = null;
		HttpsURLConnection response_url = null;
		File localFile = null;
		
		try {
			AWSRequestParameters aws_data = new AWSRequestParameters();
			aws_data.method = "GET";
			
			// The object key is built from the directory columns after the bucket, joined by '/',
			// and then the filename. For example directory "bucket/a/b" and file "x.csv" give key
			// "a/b/x.csv"; a bare bucket gives just "x.csv".
			String[] paths = Util.getColumns(sourceFile.getDirectory(),'/');
			StringBuilder prefix = new StringBuilder();
			if (paths.length > 1) {

				for (int ii = 1; ii < paths.length; ii++) {
					if (ii > 1) {
						prefix.append("/");
					}
					prefix.append(paths[ii]);				
				}
			}
			if (prefix.length() > 0) {
				prefix.append("/");
			}
			prefix.append(sourceFile.getFilename());
			aws_data.resource = prefix.toString();
			String full_path = getURL(sourceFile.getDirectory(),aws_data);
			
			Util_Logger.debug(logger, "Downloading blob: " + full_path);
			
			response_url = getHttpURLConnection(full_path,null,aws_data);
			response_url.connect();

			if (response_url.getResponseCode() != 200) {
				String message = new BufferedReader(new InputStreamReader(response_url.getErrorStream())).lines().collect(Collectors.joining("\n"));
				throw new Exception("Detected error in AWS Get Blob operation, return code = " + response_url.getResponseCode() + ", Message=" + message);
			}
							
			// Copy the contents of the response into the local file
			try (InputStream inputStream = response_url.getInputStream()) 
			{
				// Any existing local file of the same name is overwritten.
				localFile = new File(theLocalPath + "/" + sourceFile.getFilename());
			    Files.copy(inputStream, localFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			    // Set the modification time of the local file so that it matches the original
		        if (sourceFile.getModifiedDate() != null && !localFile.setLastModified(sourceFile.getModifiedDate().getTime())) {
		        	Util_Logger.warning(logger, "Unable to set modified time on file [" + localFile.getName() + "]");
		        }
			}

			fileInfo = new fsFileInfo(sourceFile);
			fileInfo.setDirectory(theLocalPath);
			
		} catch (Exception e) {
			try {
				if (response_url != null) {response_url.disconnect();}
			} catch (Exception returnExc) {}
			
	        try {
	        	FileUtilities.deleteFile(localFile);
	        } catch (Exception returnExc) {}

			Util_Logger.error(logger, "Error transferring file " + sourceFile.getFilename() + " from AWS blob: " + e.getMessage(),e);

		}
		
		return fileInfo;
	}


	/**
	 * Method to write the specified data to a file in the specified directory.
	 *
	 * @param destDirectory the destination directory
	 * @param theFilename the name of the file
	 * @param theData the data to be written
	 * @param theModifiedDateTime the modified date/time to set on the new file if supported
	 * @param theLock a lock for the file, or null if no lock is required
	 */
	@Override
	public void writeData(String destDirectory,String theFilename, byte[] theData, Date theModifiedDateTime,fsFileLockInt theLock) throws Exception {
		HttpsURLConnection response_url = null;

		try {
			// Null data skips the upload entirely. An empty array is still uploaded as a
			// zero-length object.
			if (theData == null) {
				Util_Logger.info(logger, "No data to write for " + theFilename + ", skipping writeData operation");
				return;
			}
			
			AWSRequestParameters aws_data = new AWSRequestParameters();
			aws_data.method = "PUT";
			aws_data.content_type = "application/octet-stream";
			// The declared length must equal the bytes written below, and the content hash is
			// computed from the same array, so the data must not change between these steps.
			aws_data.content_length = Integer.toString(theData.length);
	
			String[] paths = Util.getColumns(destDirectory,'/');
			StringBuilder prefix = new StringBuilder();
			if (paths.length > 1) {

				for (int ii = 1; ii < paths.length; ii++) {
					if (ii > 1) {
						prefix.append("/");
					}
					prefix.append(paths[ii]);				
				}
			}
			if (prefix.length() > 0) {
				prefix.append("/");
			}
			prefix.append(theFilename);
			aws_data.resource = prefix.toString();
			String full_path = getURL(destDirectory,aws_data);
			
			Util_Logger.debug(logger, "Putting blob: " + full_path);
			
			response_url = getHttpURLConnection(full_path,theData,aws_data);
			
			// Get a stream to write the binary data to
			OutputStream os = response_url.getOutputStream();
			os.write(theData);
			
			response_url.connect();
						
			if (response_url.getResponseCode() != 200) {
				String message = new BufferedReader(new InputStreamReader(response_url.getErrorStream())).lines().collect(Collectors.joining("\n"));
				throw new Exception("Detected error in AWS Write Blob operation, return code = " + response_url.getResponseCode() + ", Message=" + message);
			}
			
		} catch (Exception e) {
			try {
				if (response_url != null) {response_url.disconnect();}
			} catch (Exception returnExc) {}
			
			Util_Logger.error(logger, "Error writing file " + theFilename + " to AWS blob: " + e.getMessage(),e);
		}
	}


	/**
	 * Method to delete the specified file.
	 *
	 * @param sourceDirectory the directory containing the file
	 * @param theFilename the file name
	 */
	@Override
	public void deleteFile(String sourceDirectory,String theFilename) throws Exception {
		HttpsURLConnection response_url = null;
		
		try {
			
			AWSRequestParameters aws_data = new AWSRequestParameters();
			aws_data.method = "DELETE";
	
			String[] paths = Util.getColumns(sourceDirectory,'/');
			StringBuilder prefix = new StringBuilder();
			if (paths.length > 1) {

				for (int ii = 1; ii < paths.length; ii++) {
					if (ii > 1) {
						prefix.append("/");
					}
					prefix.append(paths[ii]);				
				}
			}
			if (prefix.length() > 0) {
				prefix.append("/");
			}
			prefix.append(theFilename);
			aws_data.resource = prefix.toString();
			String full_path = getURL(sourceDirectory,aws_data);
			
			Util_Logger.debug(logger, "Deleting blob: " + full_path);
			
			response_url = getHttpURLConnection(full_path,null,aws_data);
			response_url.connect();
						
			// S3 answers a successful delete with 204 No Content, so 200 is treated as a failure
			// here.
			if (response_url.getResponseCode() != 204) {
				String message = new BufferedReader(new InputStreamReader(response_url.getErrorStream())).lines().collect(Collectors.joining("\n"));
				throw new Exception("Detected error in AWS Delete Blob operation, return code = " + response_url.getResponseCode() + ", Message=" + message);
			}
			
		} catch (Exception e) {
			try {
				if (response_url != null) {response_url.disconnect();}
			} catch (Exception returnExc) {}
			
			Util_Logger.error(logger, "Error deleting file " + theFilename + " from AWS blob: " + e.getMessage(),e);
			
		}
	}

	/**
	 * Set the bandwidth throttling to the number of bytes per second specified.
	 *
	 * @param bytesPerSecond the maximum bytes per second to transfer or 0 for unlimited
	 */
	@Override
	public void setBandwidthThrottle(int bytesPerSecond) {
		// Not supported
	} // setBandwidthThrottle

	/**
	 * Set the buffer size to use when transferring data
	 *
	 * @param transferBufferSize the transfer buffer size to be used
	 */
	@Override
	public void setTransferBufferSize(int transferBufferSize) {
		// Not relevant
	}

	/**
	 * Method disconnect from the remote system (close the connection).
	 */
	@Override
	public void disconnect() {
		// Nothing to be done
	}

	/**
	 * Method to validate whether the file specified exists or not.
	 *
	 * @param sourceDirectory the directory containing the file
	 * @param theFilename the name of the file to be checked
	 * @return true if file exists
	 */
	@Override
	public boolean exists(String sourceDirectory, String theFilename) throws Exception {
		boolean exists = false;
		HttpsURLConnection response_url = null;
		
		try {
			AWSRequestParameters aws_data = new AWSRequestParameters();
			aws_data.method = "HEAD";
			
			String[] paths = Util.getColumns(sourceDirectory,'/');
			StringBuilder prefix = new StringBuilder();
			if (paths.length > 1) {

				for (int ii = 1; ii < paths.length; ii++) {
					if (ii > 1) {
						prefix.append("/");
					}
					prefix.append(paths[ii]);				
				}
			}
			if (prefix.length() > 0) {
				prefix.append("/");
			}
			prefix.append(theFilename);
			aws_data.resource = prefix.toString();
			String full_path = getURL(sourceDirectory,aws_data);
			
			Util_Logger.debug(logger, "Inspecting blob: " + full_path);
			
			response_url = getHttpURLConnection(full_path,null,aws_data);
			response_url.connect();
						
			// Only 200 means present and 404 means absent. Any other status is logged and reported
			// as false, the same as a missing file.
			if (response_url.getResponseCode() == 200) {
				exists = true;
			} else if (response_url.getResponseCode() != 404) {
				throw new Exception("Detected error in AWS exists Blob operation, return code = " + response_url.getResponseCode());
			}
			
		} catch (Exception e) {
			try {
				if (response_url != null) {response_url.disconnect();}
			} catch (Exception returnExc) {}
			
			Util_Logger.error(logger, "Error checking existance of file " + theFilename + " from AWS blob: " + e.getMessage(),e);
			
		}
		
		return exists;
	}

	/**
	 * Method to validate whether the file specified exists or not.
	 *
	 * @param sourceFile the file to be checked
	 * @return true if file exists
	 */
	@Override
	public boolean exists(fsFileInfo sourceFile) throws Exception {
		return exists(sourceFile.getDirectory(),sourceFile.getFilename());
	} // exists

	/**
	 * Method to rename a file
	 *
	 * @param theOldFilename the name of the file to rename
	 * @param theNewFilename the new name to be applied for the file
	 */
	@Override
	public void renameFile(String sourceDirectory,String theOldFilename,String destDirectory, String theNewFilename) throws Exception {
		throw new Exception("AWS connection does not support a file rename operation");
	} // renameFile

	/**
	 * Method to indicate whether the details of the file operations should be displayed in the debug.
	 *
	 * @return true to display the debug info
	 */
	@Override
	public boolean logOperations() {
		return true;
	} // logOperations

    /**
     * Method to lock the specified file.
     *
     * @param theFile the file info for the file to lock
     * @return the lock object (or fsFileLockNone if no locking)
     */
	@Override
	public fsFileLockInt lockFile(fsFileInfo theFile) {
		// Locking is not supported
		return new fsFileLockNone();
    }

}
