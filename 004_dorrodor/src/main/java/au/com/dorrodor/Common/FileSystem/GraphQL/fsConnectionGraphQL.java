package au.com.dorrodor.Common.FileSystem.GraphQL;

import au.com.dorrodor.Common.Application.ConfigTokenResolver;
import au.com.dorrodor.Common.FileSystem.Locking.fsFileLockInt;
import au.com.dorrodor.Common.FileSystem.Locking.fsFileLockNone;
import au.com.dorrodor.Common.FileSystem.fsConnectionBase;
import au.com.dorrodor.Common.FileSystem.fsConnectionFileFilterInt;
import au.com.dorrodor.Common.FileSystem.fsEventData;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.JSON.JsonOptions;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebHelper;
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
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GraphQL File System Connection
 * <p>
 * The interface is designed around a file system operation, so we must map the
 * GraphQL report names onto file names. GraphQL response payloads will be
 * returned as files, allowing the application to process them as other
 * file system objects.
 *
 */
public final class fsConnectionGraphQL extends fsConnectionBase {

    /**
     * Logger for this class
     */
    private static Logger logger = LoggerFactory.getLogger(fsConnectionGraphQL.class);

    private String itsDataSourceId;
    private String itsBaseURL;
    private Proxy itsProxy;
    private int itsTransferBufferSize;
    private int itsTimeoutConnectionSecs;
    private int itsTimeoutTransferSecs;
    private Integer itsURLVersion;

    /**
     * Constructor for the GraphQL Connection
     *
     * The format for the base url is: http://<host>:<port>/graphql where:
     * <ul>
     *     <li>host = Hostname or IP address of the GraphQL server</li>
     *     <li>port = TCP port number to make the request to</li>
     * </ul>
     * The resulting request will be made in the format http://<host>:<port>/graphql. A JSON payload
     * is passed in the POST body.
     * <p>
     *
     * @param theDataSourceId The ID of the data source defined in the config
     * @param theBaseURL      Base URL for the GraphQL endpoint for this connection
     * @param theProxy        Proxy to use to access the base URL
     * @param theScope        Scope of the object requests from this connection
     */
    @SuppressFBWarnings(value = "EI_EXPOSE_REP2",
            justification = "Class is consumed by trusted code")
    public fsConnectionGraphQL(String theDataSourceId,
                              String theBaseURL,
                              Proxy theProxy,
                              int theTimeoutConnectionSecs,
                              int theTimeoutTransferSecs,
                              String theScope)
    {
        // Each segment of the base URL is checked; a segment like "v2" or "V10" sets the version.
        // If several segments match, the last one wins, and with none the version stays null.
        super(theDataSourceId, theScope);

        itsDataSourceId = theDataSourceId;
        itsBaseURL = theBaseURL;
        itsProxy = theProxy;

        itsTransferBufferSize = 1024;
        itsTimeoutConnectionSecs = theTimeoutConnectionSecs;
        itsTimeoutTransferSecs = theTimeoutTransferSecs;


        // Extract the API version from a "v<number>" segment of the base URL
        String[] urlSegments = Util.getColumns(itsBaseURL, '/');
        if (urlSegments != null) {
            for (String segment : urlSegments) {
                if (!Util.isBlank(segment)) {
                    // "v" alone or "vx" is skipped because the remainder must be a non-empty
                    // integer.
                    if (segment.toLowerCase().startsWith("v")) {
                        if (segment.length() > 1) {
                            String versionText = segment.substring(1);
                            if (Util.isInteger(versionText)) {
                                itsURLVersion = Integer.parseInt( versionText );
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Get the data source ID associated with this connection
     *
     * @return The data source ID associated with this connection
     */
    public String getDataSourceId() {return itsDataSourceId;}

    /**
     * Get the base URL associated with this connection
     *
     * @return The base URL associated with this connection
     */
    protected String getBaseURL() {return itsBaseURL;}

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
        // NOTHING TO DO FOR HTTP
    }

    /**
     * Internal method to connect to a URL and post a query to the server
     *
     * @param url            Fully formed URL to post to
     * @param thePostBody    The body of the Post request
     * @return The resulting HttpURLConnection after the post
     */
    private HttpURLConnection getHttpURLConnection(String url, String thePostBody)
    {
        HttpURLConnection aConnection = null;

        try
        {
            // The body is encoded as UTF-8 first so Content-Length counts bytes, not characters; a
            // string with multibyte characters would otherwise be under-reported.
            byte[] bytes = thePostBody.getBytes(StandardCharsets.UTF_8);
            int contentLength = bytes.length;

            URL aURL = new URL(url);

            // A null proxy forces Proxy.NO_PROXY, so JVM-wide proxy settings are ignored.
            if (itsProxy == null)
                aConnection = (HttpURLConnection) aURL.openConnection(Proxy.NO_PROXY);
            else
                aConnection = (HttpURLConnection) aURL.openConnection(itsProxy);

            aConnection.setRequestMethod("POST");
            aConnection.setAllowUserInteraction(false);
            aConnection.setDoInput(true);
            aConnection.setDoOutput(true);
            // Config values are seconds and the API takes milliseconds, so 10 becomes 10000. Zero
            // means no timeout for HttpURLConnection.
            aConnection.setConnectTimeout(itsTimeoutConnectionSecs * 1000);
            aConnection.setReadTimeout(itsTimeoutTransferSecs * 1000);
            aConnection.setUseCaches(false);

            // Set HTTP request properties
            aConnection.setRequestProperty("Content-Type", "application/json");
            aConnection.setRequestProperty("charset", "utf-8");
            aConnection.setRequestProperty("Content-Length", Integer.toString(contentLength));

            // Make the connection
            aConnection.connect();

            // Post the request payload
            try (DataOutputStream aParams = new DataOutputStream (aConnection.getOutputStream ()))
            {
                aParams.write(bytes);
            }
        }
        catch (Exception e)
        {
            // On any failure the connection is closed and null is returned with the error only
            // logged; callers then fail with a NullPointerException on getResponseCode, which
            // their own catch blocks handle.
            if (aConnection != null)
                aConnection.disconnect();

            aConnection = null;
            Util_Logger.errorNoRaise(logger,
                    e,
                    "Error connecting to HTTP URL " + url + ": " + e.getMessage());
        }

        return aConnection;
    }

    @Override
    @SuppressWarnings("squid:S1141")    // Suppress Sonar issue "nested try blocks" - May not want to ignore this issue
    public Map<String, fsFileInfo> listFiles(String sourceDirectory,
                                             fsConnectionFileFilterInt theFileFilter,
                                             List<fsEventData> theMessageList) throws Exception
    {
        // Perform case-insensitive file lookups (ignore case)
        Map<String, fsFileInfo> aFileList = new TreeMap<String, fsFileInfo>(String.CASE_INSENSITIVE_ORDER);

        // ---------------------------------------------------------------
        // Resolve the report name and query parameters from the directory
        // and fetch the matching report definition
        // ---------------------------------------------------------------
        try {
            fsEventData aEventData = new fsEventData();
            // Only the first message supplies event parameters; with none, an empty fsEventData is
            // used.
            if (theMessageList != null && theMessageList.size() > 0 )
                aEventData = theMessageList.get(0);

            // The directory is treated as a URL path: the last path segment is the report name,
            // and everything after the first "?" is a query string whose tokens are resolved
            // against the event parameters first. For example, "a/sales?from=1" gives report
            // "sales" with parameter from=1.
            String[] aURLSections = Util.getColumns(sourceDirectory, '?');
            String[] aDirectoryNames = Util.getColumns(aURLSections[0], '/');
            Map aQueryParmeters = null;
            if (aURLSections.length > 1) {
                aQueryParmeters = WebHelper.queryStringToMap(
                        ConfigTokenResolver.process(aURLSections[1], aEventData.getEventParameters()));
            }
            String reportName = aDirectoryNames[aDirectoryNames.length - 1];

            // Use the query string parameters as the event data for the file
            if (aQueryParmeters != null) {
                // Query parameters are added onto the event data, which may be the caller's first
                // message object itself and so is changed in place.
                for (Object aKey : aQueryParmeters.keySet()) {
                    String aKeyName = (String) aKey;
                    aEventData.addEventParameter( aKeyName, (String) aQueryParmeters.get(aKeyName) );
                }
            }

            // At most one file is listed: the report for this name and URL version.
            fsFileInfo aFile = fsGraphQLDataManager.getInstance().getReport(
                    getDataSourceId(),
                    reportName,
                    itsURLVersion,
                    aEventData);

            // Add the file information to the map - return the results to the caller
            aFileList.put(aFile.getFilename(), aFile);

            Util_Logger.debug(logger, "Detected " + aFileList.size() + " files");
        }
        catch (Exception e) {
            // Errors are logged and an empty map is returned rather than thrown.
            Util_Logger.error(logger,
                    e,
                    "Error listing new content from GraphQL API: " + e.getMessage());
        }

        return aFileList;
    }

    /**
     * Post a request to the GraphQL endpoint and read the response
     */
    @SuppressFBWarnings(value = "DM_STRING_CTOR",
            justification = "Avoid holding object reference to string")
    @SuppressWarnings("squid:S1149")
    protected WebHttpResponse readData(String thePostBody) throws Exception
    {
        WebHttpResponse aResponse = new WebHttpResponse();

        HttpURLConnection aConnection = null;

        try {
            aConnection = getHttpURLConnection(itsBaseURL, thePostBody);

            // Check for a valid response
            aResponse.ReturnCode = aConnection.getResponseCode();
            // The content type is copied into a new String so the response object does not share
            // the connection's string.
            if (!Util.isBlank(aConnection.getContentType()))
                aResponse.ContentType = new String(aConnection.getContentType());

            // Any status other than 200, including other 2xx codes, is read from the error stream.
            // If that body is empty, the HTTP status message is used.
            if (aConnection.getResponseCode() == 200)
            {
                // Use stream to read the data input stream content
                try (BufferedReader buffer = new BufferedReader(new InputStreamReader(aConnection.getInputStream())))
                {
                    aResponse.Body = buffer.lines().collect(Collectors.joining("\n"));
                }

            }
            else {
                // The server returned a HTTP Error code
                // Extract the error to be included here
                try (BufferedReader buffer = new BufferedReader(new InputStreamReader(aConnection.getErrorStream())))
                {
                    aResponse.Body = buffer.lines().collect(Collectors.joining("\n"));
                }

                // The return code is still set on non-200, so callers must check ReturnCode rather
                // than rely on an exception.
                if (Util.isBlank(aResponse.Body)) {
                    aResponse.Body = aConnection.getResponseMessage();
                }
            }

            aConnection.disconnect();
        }
        catch (Exception e) {
            try {
                if (aConnection != null)
                    aConnection.disconnect();
            }
            catch (Exception e2)    {
                // Do Nothing
            }

            Util_Logger.error(logger,
                    e,
                    "Error reading data from GraphQL: " + e.getMessage());
        }

        return aResponse;
    }

    /**
     * Internal method to connect to the GraphQL server to generate a file object
     *
     * @param sourceFile Definition of the file to get
     * @param thePostBody The request payload to use for the call
     * @return The byte array containing the data returned from the call
     * @throws Exception
     */
    protected byte[] readData(fsFileInfo sourceFile, String thePostBody, fsFileLockInt theLock) throws Exception
    {
        byte[] aData = null;

        HttpURLConnection aConnection = null;

        try {
            Util_Logger.debug(logger, "GraphQL content request: " + thePostBody);

            aConnection = getHttpURLConnection(itsBaseURL, thePostBody);

            // Non-200 responses throw into the catch below, which logs and makes the method return
            // null instead of data.
            if (aConnection.getResponseCode() == 200) {

                // ---------------------------------------
                // Read data from the HTTP connection
                // ---------------------------------------

                try (ByteArrayOutputStream aOutputStream = new ByteArrayOutputStream()) {

                    int aBytesRead = 0;

                    try (InputStream aInputStream = aConnection.getInputStream()) {
                        // Read data from input stream
                        byte buffer[] = new byte[itsTransferBufferSize];
                        int length;
                        while ((length = aInputStream.read(buffer)) != -1) {
                            aOutputStream.write(buffer, 0, length);

                            aBytesRead += length;
                        }
                    }

                    aOutputStream.flush();
                    aData = aOutputStream.toByteArray();
                }
            }
            else {
                throw new Exception("Rejected GraphQL request, response code = "
                                + aConnection.getResponseCode() + ": "
                                + aConnection.getResponseMessage());
            }

            aConnection.disconnect();
        }
        catch (Exception e) {
            try {
                if (aConnection != null)
                    aConnection.disconnect();
            }
            catch (Exception e2)    {
                // Do Nothing
            }

            Util_Logger.error(logger,
                    e,
                    "Error reading data from GraphQL: " + e.getMessage());
        }

        return aData;
    }

    /**
     * Method to insert named token values into a GraphQL query string
     */
    private String resolveGraphQLQuery(String theGraphQLQuery) throws Exception {

        // Identify the tokenized variables in the GraphQL query
        Pattern aPattern = Pattern.compile("\\#(.+?)\\#");
        Matcher aMatcher = aPattern.matcher(theGraphQLQuery);
        List<String> aVariableNames = new ArrayList<>();
        while (aMatcher.find()) {
            aVariableNames.add( aMatcher.group(1) );
        }

        // Resolve the values of the tokens
        Map<String, String> aVariableValues = new HashMap<>();
        for (String aVariableName : aVariableNames) {
            Util_Logger.debug(logger, "Resolving GraphQL query parameter [" + aVariableName + "]");

            // Each token is replaced by the text of the object attributes the data manager
            // builds for that name in this data source.
            StringBuilder aAttributes = fsGraphQLDataManager.getInstance().buildObjectAttributes(
                            getDataSourceId(),
                            aVariableName);

            aVariableValues.put( aVariableName, aAttributes.toString() );
        }

        // Rebuild the GraphQL query using the resolved values
        StringBuilder aResult = new StringBuilder();
        int aLastStart = 0;
        // The query is scanned a second time so the result can be rebuilt in order, with the
        // literal text between tokens copied unchanged.
        aMatcher.reset();
        while (aMatcher.find()) {
            String aValue = aVariableValues.get(aMatcher.group(1));

            aResult.append( theGraphQLQuery.substring(aLastStart, aMatcher.start()) );

            // A token with no value is left in the query as written.
            if (aValue == null) {
                aResult.append( aMatcher.group(0) );
                System.err.println("Unable to resolve token [" + aMatcher.group(0) + "] in [" + theGraphQLQuery + "]");
            }
            else {
                aResult.append(aValue);
            }

            aLastStart = aMatcher.end();
        }

        aResult.append(theGraphQLQuery.substring(aLastStart, theGraphQLQuery.length()));

        return aResult.toString();
    }

    @SuppressWarnings("squid:S3776")    // Cognitive Complexity
    @Override
    public fsFileInfo getFile(fsFileInfo sourceFile, String theLocalPath) throws Exception
    {
        fsFileInfo aResult = null;

        File aLocalFile = null;

        HttpURLConnection aConnection = null;

        try {
            // Extract the GraphQL Report object from the event that generated this object
            fsEventData aEventData = sourceFile.getEventData();
            if (aEventData == null)
                throw new Exception("Detected missing event for GraphQL request");

            fsGraphQLConfig.fsGraphQLReport aReport = (fsGraphQLConfig.fsGraphQLReport) aEventData.getMessageObject();
            if (aReport == null)
                throw new Exception("Detected missing report definition for GraphQL request");

            // Format the GraphQL request to submit
            fsGraphQLPayload aPayload = new fsGraphQLPayload();
            aPayload.operationName = aReport.OperationName;
            aPayload.query = resolveGraphQLQuery( aReport.Query );

            // Every event parameter becomes a GraphQL variable as a string, so typed variables
            // receive string values.
            for (Map.Entry aEntry : aEventData.getEventParameters().entrySet()) {
                aPayload.variables.put((String) aEntry.getKey(), (String) aEntry.getValue());
            }

            String aPostBody = JsonUtilities.toJson(aPayload);

            Util_Logger.debug(logger, "GraphQL content request: " + aPostBody);

            aConnection = getHttpURLConnection(itsBaseURL, aPostBody);

            if (aConnection.getResponseCode() == 200) {

                // Create a local file to stream the data to
                aLocalFile = new File(theLocalPath + "/" + sourceFile.getFilename());

                // ---------------------------------------
                // Read data from the HTTP connection
                // ---------------------------------------

                try (OutputStream aOutputStream = new BufferedOutputStream(new FileOutputStream(aLocalFile))) {

                    int aBytesRead = 0;

                    StringBuilder aJsonPayload = new StringBuilder();
                    ByteArrayOutputStream aJsonBytes = new ByteArrayOutputStream();
                    try (InputStream aInputStream = aConnection.getInputStream()) {
                        // Read data from input stream
                        byte buffer[] = new byte[itsTransferBufferSize];
                        int length;
                        while ((length = aInputStream.read(buffer)) != -1) {

                            // Without a transform, bytes stream straight to the file. With a
                            // transform, the whole response is held in memory and written only
                            // after transformation.
                            if (Util.isBlank(aReport.Transform)) {
                                // Just pass the stream directly with no transformation
                                aOutputStream.write(buffer, 0, length);
                            }
                            else {
                                // Store the content in a buffer for further processing
                                aJsonBytes.write(buffer, 0, length);
                            }
                            aBytesRead += length;
                        }
                    }

                    aJsonPayload.append(new String(aJsonBytes.toByteArray(), StandardCharsets.UTF_8));

                    Util_Logger.debug(logger, "GraphQL JSON raw payload size [" + aBytesRead + "] bytes");

                    if (!Util.isBlank(aReport.Transform)) {
                        // Apply the configured transform to the JSON payload
                        JsonUtilities jsonUtilities = new JsonUtilities();
                        Util_Logger.debug(logger, "GraphQL JSON raw payload: " + aJsonPayload.toString());
                        JsonObject aSourceJson = JsonUtilities.getJsonObjectFromString(aJsonPayload.toString());

                        Util_Logger.debug(logger, "GraphQL JSON transform: " + aReport.Transform);
                        JsonObject aTransformJson = JsonUtilities.getJsonObjectFromString(aReport.Transform);

                        Util_Logger.debug(logger, "Transforming GraphQL JSON payload");

                        JsonObject aResultJson = jsonUtilities.transformJson(aSourceJson, aTransformJson, null);
                        String aJsonString = JsonUtilities.writeJsonObjectToString(aResultJson, new JsonOptions());
                        // getBytes uses the platform default charset, not necessarily UTF-8.
                        aOutputStream.write(aJsonString.getBytes());

                        Util_Logger.debug(logger, "Successfully transformed GraphQL JSON payload");
                    }

                    aOutputStream.flush();
                }

                // Set the modified timestamp to the time of the remote file
                if (sourceFile.getModifiedDate() != null)
                {
                    // A failure to set the timestamp only logs a warning and does not fail the
                    // transfer.
                    if (!aLocalFile.setLastModified(sourceFile.getModifiedDate().getTime()))
                    {
                        Util_Logger.warning(logger,
                                "Unable to set modified time on file [" + aLocalFile.getName() + "]");
                    }
                }

                // The result is a copy of the source info pointed at the local directory; on any
                // error null is returned and the partial local file is deleted.
                aResult = new fsFileInfo(sourceFile);
                aResult.setDirectory(theLocalPath);
            }
            else {
                throw new Exception("Rejected GraphQL request, response code = "
                        + aConnection.getResponseCode() + ": "
                        + aConnection.getResponseMessage());
            }
        }
        catch (Exception e) {
            try {
                if (aConnection != null)
                    aConnection.disconnect();
            }
            catch (Exception e2)    {
                // Do Nothing
            }

            try {
                FileUtilities.deleteFile(aLocalFile);
            }
            catch (Exception e2) {
                // Do Nothing
            }

            Util_Logger.error(logger,
                    e,
                    "Error transferring file " + sourceFile.getFilename() + " from GraphQL: " + e.getMessage());
        }

        return aResult;
    }

    @Override
    public void writeData(String destDirectory, String theFilename, byte[] theData, Date theModifiedDateTime, fsFileLockInt theFileLock) throws Exception
    {
        throw new Exception("GraphQL connection does not support a data write operation");
    }

    @Override
    public void deleteFile(String sourceDirectory, String theFilename) throws Exception
    {
        // NOTHING TO DO FOR HTTP
    }

    @Override
    public void setBandwidthThrottle(int bytesPerSecond)
    {
    }

    @Override
    public void setTransferBufferSize(int transferBufferSize)
    {
        // The new size only affects later reads; the default is 1024 bytes, and a value of 0 or
        // less would break the read loop.
        itsTransferBufferSize = transferBufferSize;
    }

    @Override
    public void disconnect()
    {
        // NOTHING TO DO FOR HTTP
    }

    /**
     * Check if a file exists on the host. GraphQL reports are generated on
     * request, so they are always treated as existing.
     *
     * @param theFilename Name of the file to check for
     * @return Always TRUE
     */
    public boolean exists(String sourceDirectory, String theFilename)
    {
        return true;
    }

    @Override
    public boolean exists(fsFileInfo sourceFile) throws Exception
    {
        return exists( sourceFile.getDirectory(), sourceFile.getFilename() );
    }

    @Override
    public void renameFile(String sourceDirectory,
                           String theOldFilename,
                           String destDirectory,
                           String theNewFilename) throws Exception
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
        return new fsFileLockNone();
    }
}
