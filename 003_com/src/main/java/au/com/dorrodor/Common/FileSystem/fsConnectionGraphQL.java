package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebHttpResponse;

import com.google.gson.JsonObject;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connection that reads from a GraphQL server through HTTP POST requests. It writes nothing back:
 * makeDir, writeData and renameFile throw, deleteFile does nothing, and exists always reports
 * true. listFiles draws on the stored events or the periodic data, not on a remote directory.
 */
public final class fsConnectionGraphQL extends fsConnectionBase
{
  private static Logger logger = LoggerFactory.getLogger(fsConnectionGraphQL.class);

  private String itsDataSourceId;
  private String itsBaseURL;
  private Proxy itsProxy;
  private int itsTransferBufferSize;
  private int itsTimeoutConnectionSecs;
  private int itsTimeoutTransferSecs;
  /**
   * Stays null when the base URL has no path segment of the form "v<integer>". It is passed as
   * given to the data manager in listFiles.
   */
  private Integer itsURLVersion;
  private int itsMaxProcessAttempts;

  /**
   * Open a connection to a GraphQL server.
   * 
   * @param theDataSourceId The ID of the data source.
   * @param theBaseURL The Base GraphQL URL.
   * @param theProxy The proxy to use for the connection, if any.
   * @param theTimeoutConnectionSecs The HTTP connection timeout, in seconds.
   * @param theTimeoutTransferSecs The HTTP transfer timeout, in seconds.
   * @param theMaxProcessAttempts The maximum number of processing attempts for new content.
   */
  @SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "Class is consumed by trusted code")
  public fsConnectionGraphQL(String theDataSourceId, String theBaseURL, Proxy theProxy, int theTimeoutConnectionSecs, int theTimeoutTransferSecs,
   int theMaxProcessAttempts)
  {
    super(theDataSourceId);
    itsDataSourceId = theDataSourceId;
    itsBaseURL = theBaseURL;
    itsProxy = theProxy;
    // Used as the byte chunk size for every response read. setTransferBufferSize replaces it; a
    // size of zero or less would make the read loops fail.
    itsTransferBufferSize = 1024;           // Default value
    itsTimeoutConnectionSecs = theTimeoutConnectionSecs;
    itsTimeoutTransferSecs = theTimeoutTransferSecs;
    itsMaxProcessAttempts = theMaxProcessAttempts;

    // See if we can determine a profile version 
    String[] aPathElements = Util.getColumns(itsBaseURL,'/');
    if (aPathElements != null)
    {
      // All segments are scanned and a later match overwrites an earlier one, so ".../v1/api/v2"
      // gives 2. "v" on its own and segments such as "v1beta" are skipped.
      for (String aTxt : aPathElements)
      {
        // The check is case-insensitive, so "V3" also gives 3.
        if ((Util.isBlank(aTxt) == false) && aTxt.toLowerCase().startsWith("v") && (aTxt.length() > 1))
        {
          // Ignore non-integer versions
          String aVer = aTxt.substring(1);
          if (Util.isInteger(aVer))
          {
            itsURLVersion = Integer.parseInt(aVer);
          }
        }
      }
    }
  }

  @Override
  public String getDataSourceId()
  {
    return itsDataSourceId;
  }

  protected String getBaseURL()
  {
    return itsBaseURL;
  }

  @Override
  public boolean supportsFileTimestamps()
  {
    return false;
  }

  @Override
  public boolean supportsFileMasks()
  {
    return false;
  }

  @Override
  public fsFileInfo resolveFilenameSpec(String theFilename) throws Exception
  {
    throw new Exception("GraphQL connection does not support a resolveFilenameSpec operation");

  }

  @Override
  public void makeDir(String theDirectory) throws Exception
  {
    throw new Exception("GraphQL connection does not support a directory create operation");
  }

  @Override
  public void changeDir(String theDirectory) throws Exception
  {
    // A GraphQL session is inherently on a single directory, so there is no concept of a change directory operation.
  }

  /**
   * Return the HTTP connection.
   * 
   * @param theBaseUrl The base URL connection string.
   * @param thePostBody The POST body to send.
   * @return A connected URL connection, or null if an error is detected
   */
  private HttpURLConnection getHttpURLConnection(String theBaseUrl, String thePostBody)
  {
    // On any failure this method returns null instead of throwing, so callers that go straight on
    // to getResponseCode get a NullPointerException. Their own catch blocks then handle it.
    HttpURLConnection aConn = null;
    try
    {
      // The Content-Length must count the UTF-8 bytes, not the characters. A body of "é" is 1
      // character but 2 bytes.
      byte[] aPostData = thePostBody.getBytes(StandardCharsets.UTF_8);
      int aPostDataLength = aPostData.length;

      URL anUrl = new URL(theBaseUrl);
      if (itsProxy == null)
      {
        aConn = (HttpURLConnection) anUrl.openConnection(Proxy.NO_PROXY);
      }
      else
      {
        aConn = (HttpURLConnection) anUrl.openConnection(itsProxy);
      }
      aConn.setRequestMethod("POST");
      aConn.setAllowUserInteraction(false);
      aConn.setDoInput(true);
      aConn.setDoOutput(true);
      // The timeouts are given in seconds and converted to milliseconds here. A value of 0 means
      // no timeout for HttpURLConnection, and a very large number of seconds would overflow int.
      aConn.setConnectTimeout(itsTimeoutConnectionSecs * 1000);
      aConn.setReadTimeout(itsTimeoutTransferSecs * 1000);
      aConn.setUseCaches(false);
      aConn.setRequestProperty("Content-Type", "application/json");
      aConn.setRequestProperty("charset", "utf-8");
      aConn.setRequestProperty("Content-Length", Integer.toString(aPostDataLength));

      // Establish the connection and send the POST body
      aConn.connect();

      // The body is written and the stream closed before the caller asks for the response code.
      // The request is only complete after this point.
      try (DataOutputStream out = new DataOutputStream(aConn.getOutputStream()))
      {
        out.write(aPostData);
      }
    }
    catch (Exception e)
    {
      if (aConn != null)
      {
        // The connection is dropped and the failure logged, so the caller only sees the null
        // return value.
        aConn.disconnect();
      }
      aConn = null;
      Util_Logger.errorNoRaise(logger, "Error connecting to HTTP URL " + theBaseUrl + ": " + e.getMessage(), e);
    }
    return aConn;
  }

  /**
   * List new files and events on the GraphQL server.
   * 
   * @param theDirectory The starting directory. This is ignored for a GraphQL server.
   * @param theFileFilter A filter to determine if files should be returned.
   * @param theEventConsumerId The ID of the event consumer, if any.
   * @return A map of files in the specified directory matching the filter, which can be empty but non-null.
   * @throws Exception Thrown if an error occurs listing the files.
   */
  @Override
  public Map<String, fsFileInfo> listFiles(String theDirectory, fsConnectionFileFilterInt theFileFilter, String theEventConsumerId) throws Exception
  {
    Map<String, fsFileInfo> someFiles = new HashMap<String, fsFileInfo>();
    try
    {
      // If we have an event consumer, retrieve any new events. If not, we retrieve all new data for the
      // datasource.
      List<fsFileInfo> someDetectedFiles = null;
      // With a consumer ID, only reports triggered by new events are produced, and they are
      // limited by the maximum process attempts. With no ID, the periodic report set is used
      // instead.
      if (Util.isBlank(theEventConsumerId) == false)
      {
        // Retrieve any new events, and generate any GraphQL records that should be processed.
        List<fsEvent> someNewEvents = FilesystemManager.getInstance().getNewFileEvents(theEventConsumerId);

        someDetectedFiles =
         fsGraphQLDataManager.getInstance().getNewReportsForEvent(theEventConsumerId, someNewEvents, itsDataSourceId, itsURLVersion, itsMaxProcessAttempts);
      }
      else
      {
        someDetectedFiles = fsGraphQLDataManager.getInstance().getNewReportsPeriodic(itsDataSourceId, itsURLVersion);
      }

      // Return any files that have not yet been processed by the client.
      for (fsFileInfo aFileInfo : someDetectedFiles)
      {
        // Entries already marked completed are dropped so the client does not process them again.
        if (aFileInfo.isCompleted() == false)
        {
          // Apply the file filter.
          if (theFileFilter.accept(aFileInfo))
          {
            // The map is keyed by filename, so a later entry with the same filename replaces an
            // earlier one.
            someFiles.put(aFileInfo.getFilename(), aFileInfo);
          }
        }
      }

      Util_Logger.debug(logger, "Detected " + someFiles.size() + " files");
    }
    catch (Exception e)
    {
      // Failures are logged and not thrown, so the caller gets an empty or partial map, never an
      // exception.
      Util_Logger.error(logger, "Error listing new content from GraphQL API: " + e.getMessage(), e);
    }
    return someFiles;
  }

  /**
   * Read data from the data source. The response is returned to the caller as a string.
   *
   * @param thePostBody The POST body.
   * @return A web HTTP response.
   * @throws Exception Thrown if a major error is detected.
   */
  @SuppressFBWarnings(value = "DM_STRING_CTOR", justification = "Avoid holding object reference to string")
  protected WebHttpResponse readData(String thePostBody) throws Exception
  {
    // If the connection or the read fails, this response is returned with only the fields filled
    // in before the failure, and the error is logged.
    WebHttpResponse aResponse = new WebHttpResponse();
    HttpURLConnection aConn = null;
    try
    {
      // Create a connection, which is set to support a POST operation
      aConn = getHttpURLConnection(itsBaseURL, thePostBody);

      aResponse.ReturnCode = aConn.getResponseCode();
      if (Util.isBlank(aConn.getContentType()) == false)
      {
        // The header is copied into a new String so the response does not keep a reference to the
        // connection's string.
        aResponse.ContentType = new String(aConn.getContentType());
      }

      if (aConn.getResponseCode() == HttpURLConnection.HTTP_OK)
      {
        // Read the response from the server. To do this, we have to read the input stream for the
        // connection into a string.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(aConn.getInputStream())))
        {
          aResponse.Body = in.lines().collect(Collectors.joining("\n"));
        }
      }
      else
      {
        // For a non-200 reply the body comes from the error stream. A GraphQL rejection usually
        // carries its details there.
        try (BufferedReader anErr = new BufferedReader(new InputStreamReader(aConn.getErrorStream())))
        {
          aResponse.Body = anErr.lines().collect(Collectors.joining("\n"));
        }
        if (Util.isBlank(aResponse.Body))
        {
          // The error stream has not returned an message. This can occur where an invalid HTTP request
          // is rejected by the web server, unlike a rejected GraphQL query. We therefore use the HTTP
          // response if no specific error specific GraphQL is returned
          aResponse.Body = aConn.getResponseMessage();
        }
      }
      aConn.disconnect();
    }
    catch (Exception ex)
    {
      try
      {
        if (aConn != null)
        {
          aConn.disconnect();
        }
      }
      catch (Exception e2)
      {
        // Do nothing if an exception during closing is detected
      }
      Util_Logger.error(logger, "Error reading data from GraphQL: " + ex.getMessage(), ex);
    }
    return aResponse;
  }

  /**
   * Read data from the data source. The data is returned to the caller as a byte array.
   * 
   * @param theFile A reference to the file being read, where there is a corresponding detected event.
   * @param thePostBody The POST body.
   * @param theLock The file lock. This may be null for some connections.
   * @return A byte array containing the file contents.
   * @throws Exception Thrown if a major error is detected.
   */
  protected byte[] readData(fsFileInfo theFile, String thePostBody, fsFileLockInt theLock) throws Exception
  {
    // Stays null on any failure, including a non-200 reply, because the exception thrown below is
    // caught and logged.
    byte[] someBytes = null;
    HttpURLConnection aConn = null;
    try
    {
      // Create a connection, which is set to support a POST operation to the support a GraphQL request
      Util_Logger.debug(logger, "GraphQL content request: " + thePostBody);
      aConn = getHttpURLConnection(itsBaseURL, thePostBody);
      if (aConn.getResponseCode() == HttpURLConnection.HTTP_OK)
      {
        // Read the response from the server. To do this, we have to read the input stream for the
        // connection as a byte array.
        try (ByteArrayOutputStream aResponseOutputBuffer = new ByteArrayOutputStream())
        {
          int aTotalBytesRead = 0;
          try (InputStream anInStream = aConn.getInputStream())
          {
            // Read data from the input stream into a buffer. When the read method returns -1
            // (at the end of the stream), the data collection has finished
            byte[] aBuffer = new byte[itsTransferBufferSize];
            int aBytesInBuffer;
            // read may return fewer bytes than the buffer size, so only the first aBytesInBuffer
            // bytes of each chunk are copied.
            while ((aBytesInBuffer = anInStream.read(aBuffer)) != -1)
            {
              // We have not finished reading the data yet. Store the buffer, and read the next
              // amount of data
              aResponseOutputBuffer.write(aBuffer, 0, aBytesInBuffer);
              aTotalBytesRead += aBytesInBuffer;
            }
          }
          // Finished reading the data
          aResponseOutputBuffer.flush();

          // Now return the data as a byte array
          someBytes = aResponseOutputBuffer.toByteArray();
        }
      }
      else
      {
        throw new Exception("Rejected GraphQL request, response code = " + aConn.getResponseCode() + ": " + aConn.getResponseMessage());
      }
      aConn.disconnect();
    }
    catch (Exception a)
    {
      // If a connection was established, close it following the error. This probably isn't necessary, as
      // the connection may no longer be valid. Secondly, any connection which is not closed correctly
      // should be cleaned up by the Java runtime, although there still is a small chance of resource
      // leakage.
      try
      {
        if (aConn != null)
        {
          aConn.disconnect();
        }
      }
      catch (Exception ex)
      {
        // Catch all exceptions due to a connection error during the close operation
      }
      Util_Logger.error(logger, "Error reading data from GraphQL: " + a.getMessage(), a);
    }
    return someBytes;
  }

  /**
   * Resolve tokens within a GraphQL query.
   * 
   * @param theQuery A GraphQL query, which potentially has tokens to be resolved
   * @return A corresponding GraphQL query, with tokens converted to a corresponding object value
   */
  private String resolveGraphQLQuery(String theQuery) throws Exception
  {
    // Search for each token within the input query, as these indicate an object which can be
    // resolved to a value from our local data store
    Pattern aPattern = Pattern.compile("\\#(.+?)\\#");
    Matcher someMatches = aPattern.matcher(theQuery);
    List<String> someTokens = new ArrayList<String>();
    while (someMatches.find())
    {
      someTokens.add(someMatches.group(1));
    }

    // For each token, we locate a corresponding object within our local data store, and
    // construct a JSON payload with the object attributes.
    Map<String, String> someReplacements = new HashMap<String, String>();
    for (String aToken : someTokens)
    {
      // Generate a JSON payload with the corresponding object attributes.
      Util_Logger.debug(logger, "Resolving GraphQL query parameter [" + aToken + "]");
      JsonObject anObjectPayload = fsGraphQLDataManager.getInstance().buildObjectAttributes(getDataSourceId(), aToken);

      someReplacements.put(aToken, anObjectPayload.toString());
    }

    StringBuilder aNewQueryBuilder = new StringBuilder();
    int anIndex = 0;
    // A second pass over the same matches rebuilds the query, copying the text between tokens and
    // substituting each "#token#" with its JSON payload.
    someMatches.reset();
    while (someMatches.find())
    {
      String aReplacement = someReplacements.get(someMatches.group(1));

      aNewQueryBuilder.append(theQuery.substring(anIndex, someMatches.start()));
      if (aReplacement == null)
      {
        // This is a malformed query, possibly due to an attempt to use a token which does not have a key to resolve. Here
        // we return the original token.
        aNewQueryBuilder.append(someMatches.group(0));
        System.err.println("Unable to resolve token [" + someMatches.group(0) + "] in [" + theQuery + "]");
      }
      else
      {
        aNewQueryBuilder.append(aReplacement);
      }
      // The next copy starts after the matched token, so the "#" delimiters are never copied next
      // to a replacement.
      anIndex = someMatches.end();
    }
    // The text after the last token is appended, or the whole query if there were no tokens.
    aNewQueryBuilder.append(theQuery.substring(anIndex, theQuery.length()));

    return aNewQueryBuilder.toString();
  }

  /**
   * Perform a GraphQL query to download the data represented by the specified object.
   *
   * @param theFile The file to be downloaded.
   * @param theLocalPath The local directory to place the downloaded file.
   * @return Information about the downloaded file.
   * @throws Exception Thrown if the file cannot be downloaded.
   */
  @Override
  public fsFileInfo getFile(fsFileInfo theFile, String theLocalPath) throws Exception
  {
    fsFileInfo aLocalFile = null;
    File aDownloadFile = null;
    HttpURLConnection aConn = null;
    try
    {
      fsEventData anEvent = theFile.getEventData();
      if (anEvent == null)
      {
        throw new Exception("Detected missing event for GraphQL request");
      }

      // The event payload must be a report definition. Any other payload type makes this cast
      // throw, and the error is logged like any other failure.
      fsGraphQLConfig.fsGraphQLReport aReport = (fsGraphQLConfig.fsGraphQLReport) anEvent.getEventData();
      if (aReport == null)
      {
        throw new Exception("Detected missing report definition for GraphQL request");
      }

      // Populate a corresponding JSON GraphQL request with the report and any parameters. Map any local tokens to our local data model
      // to any GraphQL objects in a corresponding query.
      fsGraphQLPayload anOutgoingPayload = new fsGraphQLPayload();
      anOutgoingPayload.operationName = aReport.OperationName;
      // Tokens in the report query are swapped for JSON from the local data store before the query
      // is serialised.
      anOutgoingPayload.query = resolveGraphQLQuery(aReport.Query);
      for (Map.Entry<String, String> aParameter : anEvent.getEventParameters().entrySet())
      {
        anOutgoingPayload.variables.put(aParameter.getKey(), aParameter.getValue());
      }
      String anOutgoingPayloadJson = JsonUtilities.toJson(anOutgoingPayload);

      // Create a connection, which is set to support a POST operation. This connection
      // can be used to read the corresponding data.
      Util_Logger.debug(logger, "GraphQL content request: " + anOutgoingPayloadJson);
      aConn = getHttpURLConnection(itsBaseURL, anOutgoingPayloadJson);
      if (aConn.getResponseCode() == HttpURLConnection.HTTP_OK)
      {
        // Open a local file to save the downloaded data.
        aDownloadFile = new File(theLocalPath + "/" + theFile.getFilename());
        try (OutputStream anOutputStream = new BufferedOutputStream(new FileOutputStream(aDownloadFile)))
        {
          // Read data from the HTTP input stream, writing the downloaded data to the local output stream.
          int aTotalBytesRead = 0;
          ByteArrayOutputStream aResult = new ByteArrayOutputStream();
          try (InputStream anInputStream = aConn.getInputStream())
          {
            byte[] aTransferBuffer = new byte[itsTransferBufferSize];
            int aNumberOfBytes;
            while ((aNumberOfBytes = anInputStream.read(aTransferBuffer)) != -1)
            {
              // We have not finished reading the data yet. Store the buffer, and read the next
              // amount of data
              if (Util.isBlank(aReport.Transform) == true)
              {
                // If we are not transforming the output, we simply stream the raw data to the
                // local file
                anOutputStream.write(aTransferBuffer, 0, aNumberOfBytes);
              }
              else
              {
                // If we have a transformation to apply, we need to accumulate the complete
                // output
                aResult.write(aTransferBuffer, 0, aNumberOfBytes);
              }
              aTotalBytesRead += aNumberOfBytes;
            }
          }

          // If we have to transform the output, we first need to write it to a local JSON string
          // before applying the transform
          if (Util.isBlank(aReport.Transform) == false)
          {
            // Apply the transformation to the GraphQL response.
            JsonUtilities aTransformer = new JsonUtilities();
            String aResultText = aResult.toString(StandardCharsets.UTF_8.name());
            Util_Logger.debug(logger, "GraphQL JSON raw payload: " + aResultText);
            JsonObject anInputPayload = JsonUtilities.getJsonObjectFromString(aResultText);
            Util_Logger.debug(logger, "GraphQL JSON transform: " + aReport.Transform);
            JsonObject aTransformPayload = JsonUtilities.getJsonObjectFromString(aReport.Transform);
            Util_Logger.debug(logger, "Transforming GraphQL JSON payload");

            // The parsed response is reshaped using the report's transform definition, and only
            // the transformed JSON is written to the file.
            JsonObject aResponse = aTransformer.transformJson(anInputPayload, aTransformPayload, null);

            String aJsonString = JsonUtilities.writeJsonObjectToString(aResponse, false);
            Util_Logger.debug(logger, "Successfully transformed GraphQL JSON payload");

            // Write the converted JSON to the local file
            byte[] someBytes = aJsonString.getBytes();
            anOutputStream.write(someBytes);
          }
          anOutputStream.flush();
        }
        // The remote modified date is copied onto the local file when there is one. Failing to set
        // it only logs a warning.
        if ((theFile.getModifiedDate() != null) && (!aDownloadFile.setLastModified(theFile.getModifiedDate().getTime())))
        {
          Util_Logger.warning(logger, "Unable to set modified time on file [" + aDownloadFile.getName() + "]");
        }

        // Return information about the local file
        aLocalFile = new fsFileInfo(theFile);
        aLocalFile.setDirectory(theLocalPath);
      }
      else
      {
        // A non-200 reply is turned into an exception so that the catch block below runs the same
        // cleanup as any other failure.
        throw new Exception("Rejected GraphQL request, response code = " + aConn.getResponseCode() + ": " + aConn.getResponseMessage());
      }
    }
    catch (Exception a)
    {
      // If a connection was established, close it following the error. This probably isn't necessary, as
      // the connection may no longer be valid. Secondly, any connection which is not closed correctly
      // should be cleaned up by the Java runtime, although there still is a small chance of resource
      // leakage.
      try
      {
        if (aConn != null)
        {
          aConn.disconnect();
        }
      }
      catch (Exception ex)
      {
        // Catch all exceptions due to a connection error during the close operation
      }

      try
      {
        // Something may have gone wrong transferring the content. Delete any partial local
        // file.
        FileUtilities.deleteFile(aDownloadFile);
      }
      catch (Exception e)
      {
        // Catch all exceptions due to file cleanup
      }
      Util_Logger.error(logger, "Error transferring file " + theFile.getFilename() + " from GraphQL: " + a.getMessage(), a);
    }

    // Null on any failure; this method logs errors and does not rethrow them.
    return aLocalFile;
  }

  @Override
  public void writeData(String theDestinationFolder, String theDestinationFilename, byte[] theData, Date theModifyDateTime, fsFileLockInt theLock)
   throws Exception
  {
    throw new Exception("GraphQL connection does not support a data write operation");
  }

  @Override
  public void deleteFile(String theDirectory, String theFilename) throws Exception
  {
    // Ignore
  }

  @Override
  public void setBandwidthThrottle(int maxBytesPerSecond)
  {
    // Ignore
  }

  @Override
  public void setTransferBufferSize(int theTransferBufferSize)
  {
    itsTransferBufferSize = theTransferBufferSize;
  }

  @Override
  public void disconnect()
  {
    // Do nothing
  }

  @Override
  public boolean exists(String theDirectory, String theFilename)
  {
    // There is no remote file system to check, so every file is reported as present.
    return true;
  }

  @Override
  public boolean exists(fsFileInfo theFile) throws Exception
  {
    return exists(theFile.getDirectory(), theFile.getFilename());
  }

  @Override
  public void renameFile(String theSourceDirectory, String theSourceFilename, String theDestinationFolder, String theDestinationFilename) throws Exception
  {
    throw new Exception("GraphQL connection does not support a file rename operation");
  }

  @Override
  public boolean logOperations()
  {
    return false;
  }

  @Override
  public fsFileLockInt lockFile(fsFileInfo theFile)
  {
    // This connection does no locking, so a no-op lock object is returned.
    return new fsFileLockNone();
  }
}
