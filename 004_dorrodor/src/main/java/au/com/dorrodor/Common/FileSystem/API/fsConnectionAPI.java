package au.com.dorrodor.Common.FileSystem.API;

import au.com.dorrodor.Common.Application.ConfigTokenResolver;
import au.com.dorrodor.Common.FileSystem.Locking.fsFileLockInt;
import au.com.dorrodor.Common.FileSystem.Locking.fsFileLockNone;
import au.com.dorrodor.Common.FileSystem.TooManyRequestsException;
import au.com.dorrodor.Common.FileSystem.fsConnectionBase;
import au.com.dorrodor.Common.FileSystem.fsConnectionFileFilterInt;
import au.com.dorrodor.Common.FileSystem.fsEventData;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.FileSystem.fsFileTypeEnum;
import au.com.dorrodor.Common.FileSystem.fsProcessStatus;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.ObjectUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebClient;
import au.com.dorrodor.Common.Web.WebClientAuthInt;
import au.com.dorrodor.Common.Web.WebClientRequest;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebException;
import au.com.dorrodor.Common.Web.WebHelper;
import au.com.dorrodor.Common.Web.WebHttpResponse;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements a connection or session to a web API.
 * Data is retrieved with HTTP GET and sent with HTTP POST.
 */
public class fsConnectionAPI extends fsConnectionBase
{
private static Logger     logger = LoggerFactory.getLogger(fsConnectionAPI.class);
protected String          itsBaseURL;
private Proxy             itsProxy;
private int               itsTimeoutConnectionSecs;
private int               itsTimeoutTransferSecs;
private WebClientAuthInt  itsAuthProvider;
private boolean           itsUseDefaultSSLContext;
private String            itsFilenameMask;

/**
  * Constructor
  * @param theDataSourceId
  * @param theScope The scope in which this connection is created
  */
@SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "Class is consumed by trusted code")
public fsConnectionAPI(String theDataSourceId, String theBaseURL, Proxy theProxy, int theTimeoutConnectionSecs, int theTimeoutTransferSecs, boolean useDefaultSSLContext, String theFilenameMask, String theScope)
 {
 super(theDataSourceId, theScope);
 //**************************************
 // Data connection specific data
 //**************************************
 itsBaseURL                   = theBaseURL;
 itsProxy                     = theProxy;
 itsTimeoutConnectionSecs     = theTimeoutConnectionSecs;
 itsTimeoutTransferSecs       = theTimeoutTransferSecs;
 itsUseDefaultSSLContext      = useDefaultSSLContext;
 itsFilenameMask              = theFilenameMask;
 }


/**
 * Set the auth provider
 * @param theAuthProvider
 */
@SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "Method is consumed by trusted code")
public void setAuthProvider(WebClientAuthInt theAuthProvider)
 {
 itsAuthProvider = theAuthProvider;
 }

 
/**
 * Indicates whether or not the type of datasource supports file
 * modified/created/last-access timestamps retrieval on files pulled from the
 * server. Timestamps are only used if managed by the event handler
 * 
 * @return
 */
@Override
public boolean supportsFileTimestamps()
 {
 return false;
 }


/**
 * Indicates whether or not the type of datasource supports file masks
 * 
 * @return
 */
@Override
public boolean supportsFileMasks()
 {
 return false;
 }


/**
 * Return fully qualified filename.
 * This method always errors, as it is not supported by this connection type.
 * 
 * @param theFilename
 * @return
 */
@Override
public fsFileInfo resolveFilenameSpec(String theFilename) throws Exception
 {
 throw new Exception("API connection does not support a resolveFilenameSpec operation");
 }


/**
 * Make directory This method always errors, as it is not supported by this connection type
 */
@Override
public void makeDir(String theDirectory) throws Exception
 {
 throw new Exception("API connection does not support a directory create operation");
 }


/**
 * Change directory This method ignores directory changes.
 */
@Override
public void changeDir(String theDirectory) throws Exception
 {
 return;
 }


/**
 * List files in specified directory. As the API offers no file listing, a
 * single file entry is built for the resource, named from the output filename
 * mask with the report type and API version taken from the resource path.
 * Errors are logged and an empty map is returned.
 */
@Override
public Map<String, fsFileInfo> listFiles(String sourceDirectory, fsConnectionFileFilterInt theFileFilter,
                                         List<fsEventData> events) throws Exception
 {
 // Case-insensitive keys, so names differing only in case count as one entry.
 Map<String, fsFileInfo> r = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
 try
  {
  // Event-driven listing is rejected; the exception is caught below, so the caller sees an empty
  // map, not an error.
  if (events != null) throw new Exception("API connection does not support an event source binding");
  /* Set up report name, API version and filename mask for output files */
  String[] sourceURLSegments = Util.getColumns(sourceDirectory, '?');
  // The query string is dropped before splitting the path, so the last segment is the resource
  // name; e.g. "data/v2/prices?x=1" gives report type "prices".
  String[] directories = Util.getColumns(sourceURLSegments[0], '/');
  String   reportType = directories[directories.length - 1];
  String apiVersion = "";
  for (int i = 0; i < directories.length; i++)
   {
   String dir = directories[i];
   if (!Util.isBlank(dir))
    {
    // Any segment "v" followed by an integer sets the version; the last such segment wins, e.g.
    // "v1/a/v3" gives "3". "v" alone or "vx" is ignored.
    if (dir.toLowerCase().startsWith("v"))
     {
     if (dir.length() > 1)
      {
      dir = dir.substring(1);
      if (Util.isInteger(dir)) apiVersion = dir;
      }
     }
    }
   }
  //There is no API to get the list of available files, so we will just build one
  String localItsFilenameMask = itsFilenameMask;
  if (theFileFilter != null)
    {
    if (!Util.isBlank(theFileFilter.getOutputFilenameMask())) localItsFilenameMask = theFileFilter.getOutputFilenameMask();
    }
  if (Util.isBlank(localItsFilenameMask))
    {
    // With report type "prices" and version "2" this yields a name like PUBLIC_prices_v2_ followed
    // by a 17-digit timestamp and ".json".
    localItsFilenameMask  = "PUBLIC_{report_type}_v{api_version}_{date:yyyyMMddHHmmssSSS}.json";
    Util_Logger.warning(logger,"Missing file mask specification, assuming [%s]", localItsFilenameMask);
    }  
  fsFileInfo fileInfo = new fsFileInfo();
  //There is risk on indempotency on API calls with no files lists but Web API is generally CRUD based so
  //it is not really ideal for file drops. In a worst case, an event notification fallback should work OK too.
  fileInfo.setFileType(fsFileTypeEnum.FILE);                //use file as there is no other context for a web endpoint URL
  fileInfo.setSize(null);
  fileInfo.setModifiedDate(null, false);
  fileInfo.setDirectory(sourceDirectory);
  if (theFileFilter != null) fileInfo.addAPIHeaderValues(theFileFilter.getAPIHeaderValues());
  Map<String, String> tokens = new HashMap<>();
  tokens.put("report_type",reportType);
  tokens.put("api_version",apiVersion);
  // A new fsFileInfo is built just above, so event data is normally absent here and only
  // report_type and api_version reach the mask.
  if (fileInfo.getEventData() != null)
      {
      if (fileInfo.getAPIHeaderValues() != null) tokens.putAll(fileInfo.getEventData().getAPIHeaderValues());
      if (fileInfo.getEventData().getEventParameters() != null) tokens.putAll(fileInfo.getEventData().getEventParameters());
      }
  fileInfo.setFilename(ConfigTokenResolver.process(localItsFilenameMask, tokens));
  // Exactly one entry is returned on success, keyed by the resolved filename.
  r.put(fileInfo.getFilename(), fileInfo);
  Util_Logger.debug(logger, "Detected " + r.size() + " files");
  }
 catch (Exception ex)
  {
  Util_Logger.error(logger, ex, "Error listing directory " + sourceDirectory + " from json API: " + ex.getMessage());
  }
 return r;
 }


 /**
  * Construct and return a configured HTTP client
  * @return 
  */
 protected WebClient getWebClient()
   {
   // Each call builds a new client, so changes to timeouts, proxy or auth provider apply to the
   // next request.
   WebClient r = new WebClient().setTimeoutConnectionSecs(itsTimeoutConnectionSecs).setTimeoutTransferSecs(itsTimeoutTransferSecs).setProxy(itsProxy).setUseDefaultSSLContext(itsUseDefaultSSLContext);
   r.setAuthProvider(itsAuthProvider);
   return r;
   }
 
 
 /**
 * Get a copy of the specified API resource with HTTP GET and write the
 * response body to a file in theLocalPath
 */
@Override
public fsFileInfo getFile(fsFileInfo sourceFile, String theLocalPath) throws Exception
 {
 fsFileInfo r = null;
 File   f = null;
 try
  {
  WebClient   client;
  String      url;
  
  client = getWebClient();
  url = WebHelper.buildURL(itsBaseURL, sourceFile.getDirectory());
  Util_Logger.debug(logger,"Getting from URL: "+url);
  //Parameter headers
  if (sourceFile.getAPIHeaderValues() != null)
   {
   for(Map.Entry<String, String> thisHeaderValue: sourceFile.getAPIHeaderValues().entrySet()){
        Util_Logger.debug(logger, "HTTP header [" + thisHeaderValue.getKey() + "] = [" + thisHeaderValue.getValue() + "]");
        }
  }
  WebHttpResponse resp = client.send(url, WebClientRequest.builder().addHeaderParams(sourceFile.getAPIHeaderValues()).GET());
  // Only 200 counts as success for GET; 429 is raised separately so the event handler can back
  // off.
  if (resp.ReturnCode != 200) 
    {
     if (resp.ReturnCode==429)  throw new TooManyRequestsException("Too many requests on API resource [" + sourceFile.getDirectory() + "]");
     Util_Logger.errorNoRaise(logger,"Detected error retrieving API data from "+url+", response code is "+resp.ReturnCode);
     throw new WebException(resp.ReturnCode, "["+resp.Body+"]"); 
    }
  //Filename
  String filename = sourceFile.getFilename();
  // A blank name falls back to a timestamped .tmp name so the write still has a target.
  if (Util.isBlank(filename)) filename = "API_response_"+Util.dateToStr(new Date(), "yyyyMMddHHmmssSSS")+".tmp";
  //Write data to a file in the local path
  f = new File(theLocalPath+"/"+filename);
  try (FileOutputStream fop = new FileOutputStream(f))
    {
    // The body is written with the platform default charset, which can change non-ASCII content.
    fop.write(resp.Body.getBytes()); fop.flush();
    }
  //Reset the last modified time
  if (sourceFile.getModifiedDate() != null)
    {
    if (!f.setLastModified(sourceFile.getModifiedDate().getTime()))  Util_Logger.warning(logger,"Unable to set modified time on file ["+f.getName()+"]");
    }
  //Construct the return filename
  r = new fsFileInfo(sourceFile);
  r.setDirectory(theLocalPath);
  r.setFilename(filename);
  //Get the response headers
  r.addEventParameters(resp.responseHeaders);
  }      
 catch(TooManyRequestsException ex ){
	 // All other errors are logged, the partial file is removed, and null is returned rather than
	 // thrown.
	 throw ex; //We want to rethrow this up for the detection and sleep in Event Handler
 }
 catch (Exception ex)
  {
  //On exception, try to delete target file if it exists
  try { if (f != null) FileUtilities.deleteFile(f); } catch (Exception exIgnore) { }
  //Log and raise the exception
  Util_Logger.error(logger, ex, "Error getting file " + sourceFile.getFilename() + " from API: " + ex.getMessage());
  }
 // Null means the fetch failed; callers must check before using the result.
 return r;
 }
 

/**
 * Post the specified file to the API resource in destDirectory. If deleteSource
 * is true, the source file is deleted after the post succeeds. ackDirectory is a
 * destination for acknowledgment files, null or blank to skip acknowledgment.
 */
@Override
public fsProcessStatus putFile(fsFileInfo sourceFile, String destDirectory, boolean deleteSource, String ackDirectory) throws Exception
 {
 fsProcessStatus r = new fsProcessStatus();
 try
  {
  byte[]                data;
  WebClient             client;
  String                url;
  WebContent.MediaType  mediaType;
  
  //Load the file to send and get the type to POST
  data = Files.readAllBytes(Paths.get(sourceFile.getDirectory(), sourceFile.getFilename()));
  mediaType = getMediaType(sourceFile.getFilename()); //Set content type
  //Send
  client = new WebClient().setTimeoutConnectionSecs(itsTimeoutConnectionSecs).setTimeoutTransferSecs(itsTimeoutTransferSecs).setProxy(itsProxy).setUseDefaultSSLContext(itsUseDefaultSSLContext);
  client.setAuthProvider(itsAuthProvider);
  url = WebHelper.buildURL(itsBaseURL, destDirectory);
  Util_Logger.debug(logger,"Posting to URL: "+url);
  //Parameter headers
  if (sourceFile.getAPIHeaderValues() != null)
   {
   for(Map.Entry<String, String> thisHeaderValue: sourceFile.getAPIHeaderValues().entrySet()){
        Util_Logger.debug(logger, "HTTP header [" + thisHeaderValue.getKey() + "] = [" + thisHeaderValue.getValue() + "]");
        }
     }

     // The bytes are turned into a String with the default charset before sending.
     WebHttpResponse resp = client.send(url, WebClientRequest.builder().addHeaderParams(sourceFile.getAPIHeaderValues()).addContentType(mediaType).POST() , new String(data));

     // Success is decided by the file's own list of business response codes, not just 200.
     if (!sourceFile.isBusinessResponseCode(resp.ReturnCode)) 
       {
    	//see if its a too many request
     	if (resp.ReturnCode==429)  throw new TooManyRequestsException("Too many requests on API resource [" + destDirectory + "]");
   
        Util_Logger.errorNoRaise(logger,"Detected error posting API data to "+url+", response code is "+resp.ReturnCode);
        throw new WebException(resp.ReturnCode, "["+resp.Body+"]"); 
       }
     //*****************************************
     // Generate acknowledgment
     //*****************************************
     if (!Util.isBlank(ackDirectory))
        {
        // The ack file holds the response body; the source event data is deep-cloned onto it so
        // later changes to either do not affect the other.
        fsFileInfo file = writeAckFile(sourceFile, ackDirectory, resp.Body);
        r.setAcknowledgementResponse(resp.ReturnCode, file);
        file.setEventData(ObjectUtilities.deepClone(sourceFile.getEventData()));
        }
     //if we get here, it all worked so mark this off
     r.setProcessSuccess();
     if (deleteSource) FileUtilities.deleteFile(sourceFile);
     
  }      
 catch(TooManyRequestsException ex ){
 	throw ex; //We want to rethrow this up for the detection and sleep in Event Handler
 }
 catch (Exception ex)
  {
   //Report the error
   Util_Logger.error(logger, ex,"Error posting " + sourceFile.getFilename() + " to API: "+ex.getMessage());
   }
 // On failure the status is returned without success set, so callers must check it rather than
 // expect an exception.
 return r;
 }
 
 
/**
 * Write a data array to a file in the remote path.
 * This method always errors, as it is not supported by this connection type.
 */
@Override
public void writeData(String destDirectory, String theFilename, byte[] theData, 
        Date theModifiedDateTime, fsFileLockInt theLock) throws Exception
 {
 throw new Exception("API connection does not support a data write operation");
 }
 
 
/**
 * Delete a file. Deletes are ignored by this connection type.
 */
@Override
public void deleteFile(String sourceDirectory, String theFilename) throws Exception
 {
 return;
 }
 

/**
 * Set the bandwidth throttle (ignored)
 */
@Override
public void setBandwidthThrottle(int bytesPerSecond)
 {
 return;
 }
 

/**
 * Set the transfer buffer size (ignored)
 */
@Override
public void setTransferBufferSize(int transferBufferSize)
 {
 return;
 }
 
@Override
public void disconnect()
 {
 return;
 }


/**
 * Exists This always returns true, as the transfer is by definition present
 */
@Override
public boolean exists(String sourceDirectory, String theFilename)
 {
 // Always true, so existence checks never block processing of API resources.
 return true;
 }


/**
 * Exists This always returns true, as the transfer is by definition present
 */
@Override
public boolean exists(fsFileInfo sourceFile) throws Exception
 {
 return exists(sourceFile.getDirectory(), sourceFile.getFilename());
 }


/**
 * Rename a file.
 * This method always errors, as it is not supported by this connection type.
 */
@Override
public void renameFile(String sourceDirectory, String theOldFilename, String destDirectory, String theNewFilename)
        throws Exception
 {
 throw new Exception("API connection does not support a file rename operation");
 }


/**
 * Indicates whether or not the type of datasource supports operation logging
 * This is used in the event handler to determine whether operations are
 * "logged" in debug level Some data source types don't support logging
 * 
 * @return
 */
@Override
public boolean logOperations()
 {
 return true;
 }


/**
 * This creates a lock object on the referenced file. API resources are not
 * locked, so a no-op lock is always returned.
 */
@Override
public fsFileLockInt lockFile(fsFileInfo theFile)
 {
 return new fsFileLockNone();
 }

/**
 * Same mask selection as listFiles, but without the fallback default, so this can return blank.
 */
public String getFilenameMask(fsConnectionFileFilterInt theFileFilter){
    String localItsFilenameMask = itsFilenameMask;
    if (theFileFilter != null) {
    if (!Util.isBlank(theFileFilter.getOutputFilenameMask())) localItsFilenameMask = theFileFilter.getOutputFilenameMask();
    }
    return localItsFilenameMask;
}

}
