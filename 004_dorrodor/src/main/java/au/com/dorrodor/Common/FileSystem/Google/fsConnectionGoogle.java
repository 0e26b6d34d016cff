/*
 * Maps the connection's file operations onto a cloud storage bucket's JSON REST API. Directory
 * strings have the form bucket/folder/..., and getURL with getObjectName splits them into the
 * bucket part of the URL and either an object name or a listing prefix. Each operation fills a
 * GoogleRequestParameters with method, query parameters and headers, builds the URL from it, and
 * sends it through a new OAuth-authorised WebClient made per request from the stored timeouts,
 * proxy and token request. listFiles, getFile, writeData, deleteFile and exists catch their own
 * errors, log them and return null, false or what was gathered so far; makeDir and renameFile
 * always throw.
 */
package au.com.dorrodor.Common.FileSystem.Google;

import au.com.dorrodor.Common.Authentication.OAuthTokenRequest;
import au.com.dorrodor.Common.FileSystem.Locking.fsFileLockInt;
import au.com.dorrodor.Common.FileSystem.Locking.fsFileLockNone;
import au.com.dorrodor.Common.FileSystem.fsConnectionBase;
import au.com.dorrodor.Common.FileSystem.fsConnectionFileFilterInt;
import au.com.dorrodor.Common.FileSystem.fsEventData;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.FileSystem.fsFileTypeEnum;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebClient;
import au.com.dorrodor.Common.Web.WebClientAuthOAuth;
import au.com.dorrodor.Common.Web.WebClientRequest;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebHelper;
import au.com.dorrodor.Common.Web.WebHttpResponse;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.net.Proxy;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This connection maps the standard FS operations to a Google Cloud Storage bucket
 * Some operations such as directory changing are not supported in this implementation as they don't make sense in this context
 * The source directory will be {bucket}/{folder}
 */
public class fsConnectionGoogle extends fsConnectionBase
{
	// Logger for this class
	private static Logger logger = LoggerFactory.getLogger(fsConnectionGoogle.class);

	/**
	 * Root of the REST API; getURL adds a trailing "/" when it is missing.
	 */
	private String itsBaseURL;
	private Proxy itsProxy;
	/**
	 * Both timeouts are in seconds and are applied to every WebClient built by getWebClient.
	 */
	private int itsTimeoutConnectionSecs;
	private int itsTimeoutTransferSecs;

	/**
	 * Passed, with the data source id, to each new WebClientAuthOAuth.
	 */
	private String itsOAuthConfig;
	/**
	 * One token request object is shared by every WebClient this connection builds; it carries the
	 * scope given to the constructor.
	 */
	private OAuthTokenRequest itsOAuthRequest;
	
	/**
	 * theScope goes both to the base class and to the OAuth token request.
	 */
	public fsConnectionGoogle(String theDataSourceId, String theBaseURL, 
			Proxy theProxy, int theTimeoutConnectionSecs, int theTimeoutTransferSecs,
			String theOAuthConfig, String theScope)
	{
		super(theDataSourceId, theScope);
		itsBaseURL = theBaseURL;
		itsProxy = theProxy;
		itsTimeoutConnectionSecs = theTimeoutConnectionSecs;
		itsTimeoutTransferSecs = theTimeoutTransferSecs;
		
		itsOAuthConfig = theOAuthConfig;
		itsOAuthRequest = new OAuthTokenRequest();
		itsOAuthRequest.scope = theScope;
	}

	/**
	 * listFiles fills each file's modified date from the object's updated value.
	 */
	@Override
	public boolean supportsFileTimestamps()
	{
		return(true);
	}

	/**
	 * Masks are applied client side in listFiles through theFileFilter, after each entry is built.
	 */
	@Override
	public boolean supportsFileMasks()
	{
		return(true);
	}

	/**
	 * Splits at the last "/": "bkt/in/a.csv" gives directory "bkt/in" and filename "a.csv", and
	 * "bkt/" gives directory "bkt" with an empty filename; a name with no "/" throws.
	 */
	@Override
	public fsFileInfo resolveFilenameSpec(String theFilename) throws Exception
	{
		fsFileInfo ff = new fsFileInfo();
		int i = theFilename.lastIndexOf("/");
		if (i < 0)
		{
			throw(new Exception("Missing container specification (/) in filename [" + theFilename + "]"));
		}
		ff.setDirectory(theFilename.substring(0, i));
		ff.setFilename(theFilename.substring(i + 1));
		return(ff);
	}

	@Override
	public void makeDir(String theDirectory) throws Exception
	{
		// Makedir doesn't make sense on Google storage
		throw(new Exception("Google connection does not support a directory create operation"));
	}

	/**
	 * A no-op, because every operation here takes the full bucket/folder directory as an argument.
	 */
	@Override
	public void changeDir(String theDirectory) throws Exception
	{
		// Don't care
	}

	// Create a new WebClient instance with OAuth token handling for each request
	// to be bullet proof in ensuring that OAuth headers are used whenever we make a web request
	// Timeout to avoid long connection wait applied
	// Proxy to be applied if configured in the DataSource connection
	private WebClient getWebClient()
	{
		WebClientAuthOAuth cAuth = new WebClientAuthOAuth();
		cAuth.setParams(getDataSourceId(), itsOAuthConfig, itsOAuthRequest);

		// The proxy is whatever was passed to the constructor; the auth provider is attached to
		// this client only.
		return(new WebClient().setTimeoutConnectionSecs(itsTimeoutConnectionSecs).setTimeoutTransferSecs(itsTimeoutTransferSecs).setAuthProvider(cAuth).setProxy(itsProxy));
	}

	// Build key value map for request headers from the request parameters
	private Map<String, String> getWebHeaderValues(GoogleRequestParameters rp) throws Exception
	{
		// Content-Type and Content-Length are added only when non-blank; entries from rp.headers
		// are copied afterwards, so a same-named entry there replaces them.
		Map<String, String> headers = new HashMap<String, String>();
		if (!Util.isBlank(rp.content_type))
		{
			headers.put("Content-Type", rp.content_type);
		}
		if (!Util.isBlank(rp.content_length))
		{
			headers.put("Content-Length", rp.content_length);
		}
		for (Map.Entry<String, String> e : rp.headers.entrySet())
		{
			headers.put(e.getKey(), e.getValue());
		}
		return(headers);
	}		
	
	/**
	 * getFile passes its destination file here through addFile; the two-argument form passes null.
	 */
	private WebHttpResponse doGet(String url, GoogleRequestParameters rp, File f) throws Exception
	{
		final Map<String, String> headers = getWebHeaderValues(rp);

		return(getWebClient().send(url, WebClientRequest.builder().addHeaderParams(headers).addFile(f).GET()));
	}

	private WebHttpResponse doGet(String url, GoogleRequestParameters rp) throws Exception
	{
		return(doGet(url, rp, null));
	}

	private WebHttpResponse doPost(String url, GoogleRequestParameters rp, String theContentType, byte[] thePayload) throws Exception
	{
		final Map<String, String> headers = getWebHeaderValues(rp);

		// writeData sets the same content type both as theContentType and in rp.content_type, so
		// it reaches the builder twice.
		return(getWebClient().send(url, WebClientRequest.builder().addContentType(theContentType).addHeaderParams(headers).POST(), thePayload));
	}

	private WebHttpResponse doDelete(String url, GoogleRequestParameters rp) throws Exception
	{
		final Map<String, String> headers = getWebHeaderValues(rp);

		return(getWebClient().send(url, WebClientRequest.builder().addHeaderParams(headers).DELETE()));
	}

	@Override
	@SuppressFBWarnings(value = "NP_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD", justification = "Objects populated by JSON serialisation")
	public Map<String, fsFileInfo> listFiles(String sourceDirectory, fsConnectionFileFilterInt theFileFilter, List<fsEventData> events) throws Exception
	{
		// Keys are case-insensitive and sorted, so two names that differ only in case end up as
		// one entry, with the later value.
		Map<String, fsFileInfo> filenames = new TreeMap<String, fsFileInfo>(String.CASE_INSENSITIVE_ORDER);

		// List files in the specified directory
		// Directory name must be bucket/path

		try
		{
			if (events != null)
			{
				// This throw is caught below, so a caller passing events gets an empty map and a
				// logged error.
				throw(new Exception("GCP connection does not support an event source binding"));
			}
			
			GoogleRequestParameters rp = new GoogleRequestParameters();
			rp.method = "GET";
	        rp.parameters.put("projection", "noacl");
	        // The "/" delimiter makes the listing return only the immediate children of the
	        // prefix, with deeper paths folded into prefixes.
	        rp.parameters.put("delimiter", "/");
			// Each page is requested in turn while the listing returns a nextPageToken
			String pageToken = null;
			do
			{
				if (pageToken != null)
				{
					// The same parameter map is reused, so each later page overwrites the previous
					// token.
					rp.parameters.put("pageToken", pageToken);
				}
				// A null filename makes getURL add the folder as a prefix parameter instead of
				// naming one object.
				final String url = getURL(sourceDirectory, null, rp);
				Util_Logger.debug(logger, "Polling directory: " + url);
				final WebHttpResponse response = doGet(url, rp);
				// Any non-200 page ends the whole listing through the catch below.
				if (response.ReturnCode != 200)
				{
					throw(new Exception("Detected error in Google List Blob operation, return code = " + response.ReturnCode + ", Message=" + response.Body));
				}

				if (!response.ContentType.toLowerCase().startsWith("application/json"))
				{
					throw(new Exception("Invalid response type " + response.ContentType + " detected in listFiles"));
				}
				final GoogleDirectoryWrapper azure = JsonUtilities.fromJson(response.Body, GoogleDirectoryWrapper.class);
	    		if (azure.items != null)
	    		{
	    			for (GoogleBlob ab : azure.items)
	    			{
	    				// Objects whose names end in "/" are skipped and not reported as files.
	    				if (!ab.name.endsWith("/"))
	    				{
		    				String suffix = ab.name;
		    				// Keeps only the last path segment: "in/sub/a.csv" becomes "a.csv"; a
		    				// name whose only "/" is at index 0 is kept whole.
		    				if (ab.name.lastIndexOf("/") > 0)
		    				{
		    					suffix = ab.name.substring(ab.name.lastIndexOf("/") + 1);
		    				}
			    			fsFileInfo fi = new fsFileInfo();
			    			fi.setFilename(suffix);
			    			fi.setDirectory(sourceDirectory);
			    			fi.setModifiedDate(ab.updated, true);
			    			fi.setSize(ab.size);
			    			fi.setFileType(fsFileTypeEnum.FILE);
			    			// The filter sees the complete entry, including size and date, before
			    			// it is stored.
			    			if (theFileFilter == null)
			    			{
			    				filenames.put(fi.getFilename(), fi);
			    			}
			    			else
			    			{
			    				if (theFileFilter.accept(fi))
			    				{
			    					filenames.put(fi.getFilename(), fi);
			    				}
			    			}
	    				}
	    			}
	    		}
	    		// Prefixes become directory entries: "in/sub/" is trimmed to "in/sub" and then to
	    		// "sub".
	    		if (azure.prefixes != null)
	    		{
	    			for (String pf : azure.prefixes)
	    			{
		    			fsFileInfo fi = new fsFileInfo();
		    			if (pf.endsWith("/"))
		    			{
		    				pf = pf.substring(0, pf.length() - 1);
		    			}
	    				// Remove prefix (parent dir) of the folder
	    				if (pf.lastIndexOf("/") > 0)
	    				{
	    					pf = pf.substring(pf.lastIndexOf("/") + 1);
	    				}
		    			fi.setFilename(pf);
		    			fi.setDirectory(sourceDirectory);
		    			fi.setFileType(fsFileTypeEnum.DIRECTORY);
		    			if (theFileFilter == null)
		    			{
		    				filenames.put(fi.getFilename(), fi);
		    			}
		    			else
		    			{
		    				if (theFileFilter.accept(fi))
		    				{
		    					filenames.put(fi.getFilename(), fi);
		    				}
		    			}
	    			}
	    		}
				// The loop ends when a page comes back without a nextPageToken.
				pageToken = azure.nextPageToken;
			}
			while (pageToken != null);
			Util_Logger.debug(logger, "Detected " + filenames.size() + " files");
		}
		catch (Exception ex)
		{
			// The error is logged and not rethrown, so the caller receives whatever entries
			// earlier pages had already added.
			Util_Logger.error(logger, ex, "Error listing directory " + sourceDirectory + " from GCP: " + ex.getMessage());
		}
		return(filenames);
	}

	// Return full name of the object path without the leading bucket name
	// Eg: {bucket} with {filename} will return {filename}
	// Eg: {bucket}/{subfolder} with {filename} will return {subfolder}/{filename}
	private String getObjectName(String theFolder, String theFilename) throws Exception
	{
		// With the folder split on "/", the first column (the bucket) is dropped: "bkt/in/sub"
		// with "a.csv" gives "in/sub/a.csv", and "bkt" with "a.csv" gives just "a.csv".
		StringBuilder sb = new StringBuilder();
		String[] cols = Util.getColumns(theFolder, '/');
		StringBuilder folder = new StringBuilder();
		if (cols.length > 1)
		{
			for (int i=1; i<cols.length; i++)
			{
				if (i > 1)
				{
					folder.append("/");
				}
				folder.append(cols[i]);
			}
			folder.append("/");
		}
		sb.append(folder.toString());
		sb.append(theFilename);
		return(sb.toString());
	}
	
	// Directory has structure {BucketName}/{folder}/{subfolders}/...
	private String getURL(String theDirectory, String theFilename, GoogleRequestParameters rp) throws Exception
	{
		// A listing of "bkt/in" with a GET gives {base}/storage/v1/b/bkt/o?prefix=in/ followed by
		// the request parameters joined with "&".
		StringBuilder url = new StringBuilder(itsBaseURL);
		if (!itsBaseURL.endsWith("/"))
		{
			url.append("/");
		}
		
		// Generate correct url
		if (rp.method.equalsIgnoreCase("POST"))
		{
			// POST requests go to the upload form of the endpoint, which writeData relies on.
			url.append("upload/");
		}
		url.append("storage/v1/b/");						// Bucket list url
		final String[] cols = Util.getColumns(theDirectory, '/');
		// The bucket column is appended without URL encoding.
		url.append(cols[0]);

		// Every call goes to the bucket first
		url.append("/o");					// Object

		String delim = "?";
		if (!Util.isBlank(theFilename))
		{
			// Specify filename if known (GET, DELETE)
			url.append("/");
			// The whole object name is encoded as one value, so its slashes become %2F; "+" is
			// replaced because URLEncoder writes spaces as "+".
			url.append(URLEncoder.encode(getObjectName(theDirectory, theFilename), "UTF-8").replace("+", "%20"));
		}
		else
		{
			if (cols.length > 1)
			{
				// LIST bucket objects prefix
				url.append(delim);
				url.append("prefix");
				url.append("=");
				// Skip first column (bucket name)
				for (int i=1; i<cols.length; i++)
				{
					// Prefix segments are encoded one by one, so the "/" between them stays
					// literal, and a trailing "/" is always added.
					url.append(URLEncoder.encode(cols[i], "UTF-8").replace("+", "%20"));
					url.append("/");
				}
				// Once the prefix parameter is written, later parameters must start with "&".
				delim = "&";
			}
		}
		
		if (rp.parameters != null)
		{
			for (Map.Entry<String, String> e : rp.parameters.entrySet())
			{
				url.append(delim);
				url.append(e.getKey());
				url.append("=");
				// Values are URL encoded but keys are written as they are.
				url.append(URLEncoder.encode(e.getValue(), "UTF-8"));
				delim = "&";
			}
		}
		final String s = url.toString();
		Util_Logger.debug(logger, "Constructed Google URL: " + s);
		return(s);
	}

	@Override
	public fsFileInfo getFile(fsFileInfo sourceFile, String theLocalPath) throws Exception
	{
		fsFileInfo result = null;
		// The downloaded object is written under theLocalPath with the same filename.
		File destination = new File(theLocalPath + "/" + sourceFile.getFilename());
		
		try
		{
	        // Download object {filename}
			GoogleRequestParameters rp = new GoogleRequestParameters();
			rp.method = "GET";
	        // alt=media requests the object's content and not its metadata.
	        rp.parameters.put("alt", "media");
			final String url = getURL(sourceFile.getDirectory(), sourceFile.getFilename(), rp);
			Util_Logger.debug(logger, "Downloading blob: " + url);
			final WebHttpResponse response = doGet(url, rp, destination);
			if (response.ReturnCode != 200)
			{
				throw(new Exception("Detected error in Google Get Blob operation, return code = " + response.ReturnCode + ", Message=" + response.Body));
			}
			// The local timestamp is set only when the source entry carries a modified date;
			// failing to set it logs a warning without failing the transfer.
			if (sourceFile.getModifiedDate() != null)
			{
				if (!destination.setLastModified(sourceFile.getModifiedDate().getTime()))
				{
					Util_Logger.warning(logger, "Unable to set modified time on file [" + destination.getName() + "]");
				}
			}
			// The result is a copy of the source entry that points at the local directory and
			// carries the response headers as event parameters.
			result = new fsFileInfo(sourceFile);
			result.setDirectory(theLocalPath);
			result.addEventParameters(response.responseHeaders);
		}
		catch (Exception ex)
		{
			// On any failure the partial local file is removed and null is returned instead of
			// throwing.
			try
			{
				FileUtilities.deleteFile(destination);				
			}
			catch (Exception ignoreErrors)
			{
				// Ignore any error here just to be sure we try to clean up after a transfer failure
			}
			Util_Logger.error(logger, ex, "Error transferring file " + sourceFile.getFilename() + " from Google blob: " + ex.getMessage());
		}
		return(result);
	}

	@Override
	public void writeData(String destDirectory, String theFilename, byte[] theData, Date theModifiedDateTime, fsFileLockInt theLock) throws Exception
	{
		try
		{
			// A null array skips the request, while a zero-length array is still uploaded as an
			// empty object.
			if (theData == null)
			{
				Util_Logger.info(logger, "No data to write for " + theFilename + ", skipping writeData operation");
				return;
			}
			// Only the bucket is passed to getURL, because the object path travels in the name
			// parameter and a null filename adds no prefix.
			final String container = Util.getColumns(destDirectory, '/')[0];
	        // The MIME type comes from the filename, falling back to application/octet-stream.
	        String contentType = WebHelper.fileToMimeType(theFilename, WebContent.MediaType.APPLICATION_OCTET_STREAM.label);

	        // Upload the data as a single media object
	        GoogleRequestParameters rp = new GoogleRequestParameters();
	        rp.method = "POST";
	        rp.content_type = contentType;
	        rp.content_length = Integer.toString(theData.length);
	        rp.parameters.put("name", getObjectName(destDirectory, theFilename));
	        rp.parameters.put("uploadType", "media");
			final String containerURL = getURL(container, null, rp);
			Util_Logger.debug(logger, "Putting blob: " + containerURL);
			final WebHttpResponse response = doPost(containerURL, rp, contentType, theData);
			// Only 200 counts as success; any other code is logged below and not rethrown.
			if (response.ReturnCode != 200)
			{
				throw(new Exception("Detected error in Google Write Blob operation, return code = " + response.ReturnCode + ", Message=" + response.Body));
			}
		}
		catch (Exception ex)
		{
			Util_Logger.error(logger, ex, "Error writing file " + theFilename + " to Google blob: " + ex.getMessage());
		}
	}

	@Override
	public void deleteFile(String sourceDirectory, String theFilename) throws Exception
	{
		try
		{
	        // Delete object {theFilename}
			GoogleRequestParameters rp = new GoogleRequestParameters();
			rp.method = "DELETE";
			final String url = getURL(sourceDirectory, theFilename, rp);
			Util_Logger.debug(logger, "Deleting blob: " + url);
			final WebHttpResponse response = doDelete(url, rp);
			// 404 is accepted together with 204, so deleting an object that is already gone is not
			// logged as an error.
			if ((response.ReturnCode != 204) && (response.ReturnCode != 404))
			{
				throw(new Exception("Detected error in Google Delete Blob operation, return code = " + response.ReturnCode + ", Message=" + response.Body));
			}
		}
		catch (Exception ex)
		{
			Util_Logger.error(logger, ex, "Error deleting file " + theFilename + " from Google blob: " + ex.getMessage());
		}
	}
	
	/**
	 * Calls are accepted and ignored.
	 */
	@Override
	public void setBandwidthThrottle(int bytesPerSecond)
	{
		// Not supported
	}

	@Override
	public void setTransferBufferSize(int transferBufferSize)
	{
		// Not supported
	}
	
	@Override
	public void disconnect()
	{
		// Do nothing
	}

	@Override
	public boolean exists(String sourceDirectory, String theFilename) throws Exception
	{
		boolean result = false;
		try
		{
			// With no filename the method checks for a folder: "bkt/in/sub" lists "bkt/in" and
			// looks, ignoring case, for a directory entry named "sub".
			if (Util.isBlank(theFilename))
			{
				// No filename, just check if the directory exists in its parent
				// Get prefix up to the dir by looking for last /
				if (!sourceDirectory.contains("/"))
				{
					// A bare bucket name such as "bkt" ends here and is caught below, so the
					// method returns false.
					throw(new IllegalArgumentException("Invalid GCP directory specification [" + sourceDirectory + "], expected {bucket}/{folder}"));
				}
				String pre = sourceDirectory.substring(0, sourceDirectory.lastIndexOf("/"));
				String dir = sourceDirectory.substring(sourceDirectory.lastIndexOf("/") + 1);
				Map<String, fsFileInfo> files = listFiles(pre, null, null);
				for (fsFileInfo f : files.values())
				{
					if (f.getName().equalsIgnoreCase(dir))
					{
						if (f.isDirectory())
						{
							result = true;
							break;
						}
					}
				}
				
			}
			else
			{
				GoogleRequestParameters rp = new GoogleRequestParameters();
				rp.method = "GET";
		        // alt=json requests the object's metadata, which is enough to learn whether it
		        // exists.
		        rp.parameters.put("alt", "json");
				final String url = getURL(sourceDirectory, theFilename, rp);
				Util_Logger.debug(logger, "Inspecting blob: " + url);			
				final WebHttpResponse response = doGet(url, rp);
				if (response.ReturnCode == 200)
				{
					result = true;
				}
				else
				{
					// 404 leaves the result false; any other non-200 code is thrown, logged below,
					// and also gives false.
					if (response.ReturnCode != 404)
					{
						throw(new Exception("Detected error in Google exists Blob operation, return code = " + response.ReturnCode));
					}
				}
			}
		}
		catch (Exception ex)
		{
			// Invalid URL or server error
			Util_Logger.error(logger, ex, "Error checking existance of file " + theFilename + " from Google blob: " + ex.getMessage());
		}
        return(result);
	}

	@Override
	public boolean exists(fsFileInfo sourceFile) throws Exception
	{
		return(exists(sourceFile.getDirectory(), sourceFile.getFilename()));
	}

	@Override
	public void renameFile(String sourceDirectory, String theOldFilename, String destDirectory, String theNewFilename) throws Exception
	{
		// Always throws; no copy-and-delete is attempted.
		throw(new Exception("Google connection does not support a file rename operation"));
	}

	@Override
	public boolean logOperations()
	{
		return(true);
	}

	@Override
	public fsFileLockInt lockFile(fsFileInfo theFile)
	{
		// A no-op lock object is returned; nothing is locked on the bucket.
		return(new fsFileLockNone());
	}
}
