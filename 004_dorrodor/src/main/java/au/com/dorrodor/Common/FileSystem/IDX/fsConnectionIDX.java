/*
 * Uses an IDX hub's REST API as if it were a directory of files. listFiles either turns the
 * supplied events into a work queue or GETs the pending-message list and makes each message a file
 * entry; getFile downloads one message body to local disk, deleteFile acknowledges it with a
 * DELETE, and getFlowControlReport fetches the flow control report. getFile and deleteFile do not
 * take the message id directly: listFiles copies messageContextId and the filter's headers into
 * each entry, and the later calls read them back from it. Flow control uses its own path and
 * headers, given to the constructor.
 */
package au.com.dorrodor.Common.FileSystem.IDX;

import au.com.dorrodor.Common.Application.ConfigTokenResolver;
import au.com.dorrodor.Common.FileSystem.API.fsConnectionAPI;
import au.com.dorrodor.Common.FileSystem.FileNotFoundException;
import au.com.dorrodor.Common.FileSystem.TooManyRequestsException;
import au.com.dorrodor.Common.FileSystem.fsConnectionFileFilterInt;
import au.com.dorrodor.Common.FileSystem.fsEventData;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.FileSystem.fsFileTypeEnum;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebClient;
import au.com.dorrodor.Common.Web.WebClientRequest;
import au.com.dorrodor.Common.Web.WebException;
import au.com.dorrodor.Common.Web.WebHelper;
import au.com.dorrodor.Common.Web.WebHttpResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class fsConnectionIDX extends fsConnectionAPI
{
    final private static Logger logger = LoggerFactory.getLogger(fsConnectionIDX.class);
    
    /**
     * Event-parameter key from which getFile and deleteFile read the message id. listFiles stores
     * the id under this name because its reflection loop names parameters after MessageDetail
     * fields, so this string must match that field name.
     */
    private final static String MESSAGE_CONTEXT_ID = "messageContextId";
    
    // Error code returned when an IDX message was not found.
    final static private String IDX_REPONSE_CODE_MESSAGE_NOT_FOUND = "IDX.045";
    
    /**
     * Path that getFlowControlReport appends to the base URL.
     */
    private String itsFlowControlURL;
    /**
     * Headers sent with each flow control request, parsed once in the constructor.
     */
    private Map<String, String> itsFlowControlHeaderValues;

    /**
     * Create a connection to the AEMO IDX system.
     * @param theDataSourceId
     * @param theBaseURL
     * @param theProxy
     * @param theTimeoutConnectionSecs
     * @param theTimeoutTransferSecs
     * @param theFilenameMask
     * @param useDefaultSSLContext
     * @param theFlowControlURL
     * @param theFlowControlHeaderValues  Comma separated list of name:value header pairs for the Flow Control API.
     * @param theScope
     */
    public fsConnectionIDX(String theDataSourceId, String theBaseURL, Proxy theProxy,
                           int theTimeoutConnectionSecs, int theTimeoutTransferSecs, String theFilenameMask, boolean useDefaultSSLContext,String theFlowControlURL, String theFlowControlHeaderValues, String theScope)
    {
        super(theDataSourceId, theBaseURL, theProxy, theTimeoutConnectionSecs, theTimeoutTransferSecs, useDefaultSSLContext, theFilenameMask, theScope);
        itsFlowControlURL              = theFlowControlURL;
        itsFlowControlHeaderValues     = new HashMap<String, String>();
        // Splits the configured string on commas, then each item on a colon. For example,
        // "h1:v1,h2:v2" yields {h1=v1, h2=v2}, and a repeated name keeps its last value.
        for (String s: Util.getList(theFlowControlHeaderValues,','))
        {
            String [] columns = Util.getColumns(s, ':');
            itsFlowControlHeaderValues.put(columns[0], columns[1]);
        }
    }


    /**
     * True because listFiles sets each queue entry's modified date from the message timestamp, and
     * getFile copies it to the local file.
     */
    @Override
    public boolean supportsFileTimestamps()   { return(true); }

    /**
     * Convert event data to a file info object that can be used to retrieve the file.
     * @param theEvent
     * @param sourceDirectory
     * @param theFileFilter
     * @param theOutputFilenameMask
     * @return File info for the event.
     */
    private fsFileInfo eventToFile(fsEventData theEvent, String sourceDirectory, fsConnectionFileFilterInt theFileFilter, String theOutputFilenameMask) throws Exception
    {
        // Builds an entry from the event alone, without contacting the hub. The directory is
        // resolved using the event's parameters as tokens, and the event id becomes the lock id.
        fsFileInfo fileInfo = new fsFileInfo();

        fileInfo.setDirectory(ConfigTokenResolver.process(sourceDirectory, theEvent.getEventParameters()));
        
        // Create file info structure and process file name so it can be used as a work queue lock.
        fileInfo.setEventData(theEvent);
        fileInfo.setLockId(theEvent.getEventId());
        // The mask is resolved against the file info after the event data and lock id are set, so
        // those values are already present when the resolver reads it. listFiles keys its map by
        // the resulting name.
        fileInfo.setFilename(ConfigTokenResolver.process(theOutputFilenameMask, fileInfo));
        
        return(fileInfo);
    }
   
    
    /**
     * List all the pending messages in the source directory of the AEMO IDX system, or map the
     * provided events to a work queue when event data is given.
     */
    @Override
    public Map<String, fsFileInfo> listFiles(String sourceDirectory, fsConnectionFileFilterInt theFileFilter, List<fsEventData> theEvents) throws Exception
    {
        // Keys are case-insensitive: names that differ only in case, such as A.xml and a.xml,
        // share one slot, and the later put replaces the earlier entry.
        Map<String, fsFileInfo> files = new TreeMap<String, fsFileInfo>(String.CASE_INSENSITIVE_ORDER);
        String                  filenameMask;
        
        try
        {
            filenameMask = getFilenameMask(theFileFilter);
            // Both branches name every entry from this mask, so a blank mask stops the listing
            // before any entry is made.
            if (Util.isBlank(filenameMask))
            {
                throw new Exception("Missing specification for file mask");
            }

            // If we have been provided with a set of event data, map a file list (work queue) to the event data set.
            if (theEvents != null)
            {
                Util_Logger.debug(logger, "Detected " + theEvents.size() + " events");

                for (fsEventData event : theEvents)
                {
                    // Only need to list files that we don't have any event data for yet.
                    if (!event.isCompleted())
                    {
                        fsFileInfo fileInfo = eventToFile(event, sourceDirectory, theFileFilter, filenameMask);
                        
                        // Events are not deduplicated; if two events resolve to the same name,
                        // only the last one stays in the map.
                        files.put(fileInfo.getFilename(), fileInfo);

                        Util_Logger.debug(logger, "Adding [%s] to event work queue", fileInfo.getFilename());
                    }
                }
            }
            else
            {
                // With no events supplied, the pending messages are read live from the hub at the
                // base URL plus sourceDirectory.
                WebClient webClient = getWebClient();

                WebHttpResponse wr = null;
                String url = WebHelper.buildURL(itsBaseURL, sourceDirectory);

                Util_Logger.debug(logger, "Getting from URL: " + url);
                
                // Headers come from the filter as comma-separated name:value items, for example
                // "h1:v1,h2:v2". Blank items are skipped, and an item that does not split into
                // exactly two columns throws, which ends the listing.
                Map<String, String> params = new HashMap<>();

                if(theFileFilter.getAPIHeaderValues() != null)
                {
                    for(String p: Util.getList(theFileFilter.getAPIHeaderValues(),','))
                    {
                        if(!Util.isBlank(p))
                        {
                            String [] columns = Util.getColumns(p, ':');

                            if(columns != null)
                            {
                                if(columns.length == 2)
                                {
                                    params.put(columns[0], columns[1]);
                                }
                                else
                                {
                                    throw new Exception("Invalid API header value [" + p + "]");
                                }
                            }
                        }
                    }
                }

                for(Map.Entry<String, String> p : params.entrySet())
                {
                    Util_Logger.debug(logger, "HTTP header [" + p.getKey() + "] = [" + p.getValue() + "]");
                }

                WebClientRequest request = WebClientRequest.builder().addHeaderParams(params);

                wr = webClient.send(url, request.GET());

                // Only a 200 produces entries. A 204 means the queue is empty and leaves the map
                // empty; any other status is thrown as a WebException and ends in the catch below.
                if (wr.ReturnCode == HttpURLConnection.HTTP_OK)
                {
                    // JSON property names must match the QueueDetails and MessageDetail field
                    // names, which also become the event-parameter names set below.
                    QueueDetails data = JsonUtilities.fromJson(wr.Body, QueueDetails.class);
                    
                    if(data == null)
                    {
                        throw new Exception("Unable to parse JSON reponse");
                    }
                    if(data.data != null)
                    {
                        for (MessageDetail messageDetail : data.data)
                        {
                            // The context id is the lock id and the key that getFile and
                            // deleteFile need later, so a message without one is skipped with a
                            // warning rather than listed.
                            if (!Util.isBlank(messageDetail.messageContextId))
                            {
                                fsFileInfo fileInfo = new fsFileInfo();

                                // Populate event parameters from meta data.

                                if(messageDetail.messageMetaData != null)
                                {
                                    for(MessageMetaData m: messageDetail.messageMetaData)
                                    {
                                        // Each metadata name/value pair becomes an event parameter
                                        // of the entry.
                                        fileInfo.addEventParameter(m.name, m.value);
                                    }
                                }

                                // Then add header parameters from connection to event parameters.
                                for(Map.Entry<String, String> p : params.entrySet())
                                {
                                    fileInfo.addEventParameter(p.getKey(), p.getValue());
                                }

                                // Finally, populate additional required fields accessible via external message
                                // detail.
                               
                                for (Field field : Arrays.asList(MessageDetail.class.getDeclaredFields())) 
                                {   
                                    // Reflection copies each non-null, non-collection field of
                                    // messageDetail as a parameter named after the field, using
                                    // toString. This is how messageContextId reaches the
                                    // MESSAGE_CONTEXT_ID key, so renaming a field changes the
                                    // parameter names seen downstream. The Collection check skips
                                    // the metadata list, which was handled above.
                                    if(Collection.class.isAssignableFrom(field.getType()) || field.get(messageDetail) == null)
                                    {
                                        continue;
                                    }
                                    
                                    // A Date such as messageDateTime is added in its Date.toString
                                    // form; the timestamp itself is kept separately through
                                    // setModifiedDate.
                                    fileInfo.addEventParameter(field.getName(), field.get(messageDetail).toString());
                                }

                                fileInfo.setLockId(messageDetail.messageContextId);
                                // Resolved only after all parameters and the lock id are set, so
                                // the mask sees them.
                                fileInfo.setFilename(ConfigTokenResolver.process(filenameMask, fileInfo));
                                fileInfo.setDirectory(sourceDirectory);
                                fileInfo.setModifiedDate(messageDetail.messageDateTime, true);
                                fileInfo.setFileType(fsFileTypeEnum.FILE);
                                // Stores the filter's header string on the entry so that getFile
                                // and deleteFile resend the same headers.
                                fileInfo.addAPIHeaderValues(theFileFilter.getAPIHeaderValues());
                                files.put(fileInfo.getFilename(), fileInfo);

                            }
                            else
                            {
                                Util_Logger.warning(logger, "Detected invalid message in IDX queue report with missing messageContextId, skipping entry");
                            }
                        }
                    }
                    Util_Logger.debug(logger, "Detected " + files.size() + " files");
                }
                else if (wr.ReturnCode == HttpURLConnection.HTTP_NO_CONTENT)
                {
                    // No messages in result
                }
                else
                {
                    Util_Logger.errorNoRaise(logger, "Unable to extract pending messages, return code = " + wr.ReturnCode + ", message: " + Util.noNull(wr.Body));
                    throw new WebException(wr.ReturnCode, "[" + wr.Body + "]");
                }
            }
        }
        catch (Exception e)
        {
            // Every failure above ends here, non-OK statuses and a blank mask included. Whether it
            // reaches the caller depends on Util_Logger.error; if that call returns, the caller
            // gets the entries gathered so far.
            Util_Logger.error(logger, e, "Error listing directory [%s] from AEMO IDX: %s ", sourceDirectory, e.getMessage());
        }
            
        return(files);
    }
    
    // Model classes for ingestion JSON queue results.
    
    class QueueDetails
    {
        /**
         * Shape of the pending-message list response; the field names must match the JSON property
         * names.
         */
        public int itemCount;
        public List<MessageDetail> data = new ArrayList<MessageDetail>(); 
    }
    
    class MessageDetail
    {
        /**
         * Apart from the metadata list, each field becomes an event parameter of the same name in
         * listFiles, so these names act both as JSON keys and as parameter keys.
         */
        public String     messageContextId;
        public String     businessFunctionId;
        public String     businessFunctionResourceId;
        public String     initiatingParticipantId;
        public String     messageId;
        public String     priority;
        public String     market;
        /**
         * Also becomes the entry's modified date, which getFile later applies to the local file.
         */
        public Date       messageDateTime;
        public List<MessageMetaData> messageMetaData = new ArrayList<MessageMetaData>();
    }

    class MessageMetaData
    {
        /**
         * Copied unchanged into the entry's event parameters.
         */
        public String name;
        public String value;
    }


    /**
     * Always throws. It throws FileNotFoundException when the error list holds
     * IDX_REPONSE_CODE_MESSAGE_NOT_FOUND, and otherwise a WebException with the status and body.
     * getFile calls it for 404s so callers can tell a missing message from other failures.
     */
    public void checkIfMessageNotFound(WebHttpResponse wr, String sourceFilename) throws Exception
    {
        boolean notFound = false;
        try
        {
            // A body that does not parse is logged in the catch and leaves notFound false, which
            // leads to the WebException.
            IDXWebResponse r = JsonUtilities.fromJson(wr.Body, IDXWebResponse.class);
            // Errors are checked whether or not a data header is present.
            if(r != null && r.errors != null)
            {
                for(IDXWebResponseError e : r.errors)
                {
                    // Codes are compared ignoring case, and one matching entry anywhere in the
                    // list is enough.
                    if(e.code != null && e.code.equalsIgnoreCase(IDX_REPONSE_CODE_MESSAGE_NOT_FOUND))
                    {
                        notFound = true;
                    }
                }
            }
        }
        catch(Exception e)
        {
            // Unable to navigate response, so ignore
            Util_Logger.errorNoRaise(logger, "Error inspecting IDX response: %s", e.getMessage());
        }
        
        if(notFound)
        {
            throw new FileNotFoundException("Detected source file [" + sourceFilename + "] not found on IDX Hub");
        }
        else
        {
            Util_Logger.errorNoRaise(logger, "Error getting source file [%s]", sourceFilename);
            throw new WebException(wr.ReturnCode, "[" + wr.Body + "]");
        }   
    }
    
    // Classes used to model JSON error response when an IDX message was not found.
    class IDXWebResponseError
    {
        public String code;
        public String detail;
        public String fields;
    }
    
    class IDXWebResponse
    {
        public String type;
        public String title;
        public int status;
        public String detail;
        public String instance;
        public String traceabilityId;
        /**
         * checkIfMessageNotFound reads only the errors list; data models the header object of the
         * body.
         */
        public IDXHeaderWrapper data;
        public List<IDXWebResponseError> errors = null;
    }
    
    
    // Classes used to model the result of an IDX GET

    class IDXHeaderWrapper
    {
        public IDXHeader header;
    }

    class IDXHeader
    {
        public  String    messageId;
        public  String    initiatingParticipantId;
        public  String    receivingParticipantId;
        public  Date      messageDateTime;
        public  String    businessFunctionId;
        public  String    businessFunctionResourceId;
        public  String    priority;
        public  String    market;
    }
    
    
    /**
     * Download specified source file to the named local directory.  Name of the downloaded file will
     * have a suffix added that is based on the content type of the response.
     * @param sourceFile           Information on the source file.
     * @param theLocalPath         Fully qualified name of the local path.
     * @return Information on the downloaded file.
     */
    @Override
    public fsFileInfo getFile(fsFileInfo sourceFile, String theLocalPath) throws Exception
    {
        // Stays null unless the download completes, so any caught failure other than the two
        // rethrown types ends with null.
        fsFileInfo fileInfo = null;
        
        // The id comes from the event parameters that listFiles filled in. A blank id is only
        // logged, and the request is still attempted.
        String messageContextId = sourceFile.getEventParameter(MESSAGE_CONTEXT_ID);
        
        if (Util.isBlank(messageContextId))
        {
           Util_Logger.errorNoRaise(logger, "Detected invalid message with missing messageContextId for GET operation");
        }
        
        // Declared outside the try so that the catch can delete a file that was partly written.
        File localFile = null;
        
        try
        {
            WebClient webClient = getWebClient();
            
            WebHttpResponse wr = null;
            
            // Same URL shape that deleteFile uses: base URL plus directory, "/" and the context
            // id. For example, directory q and id m1 give buildURL(base, "q/m1").
            String url = WebHelper.buildURL(itsBaseURL, sourceFile.getDirectory() + "/" + messageContextId);
            
            Util_Logger.debug(logger, "Getting from URL: " + url);
            
            if (sourceFile.getAPIHeaderValues() != null)
            {
                for (Map.Entry<String, String> p: sourceFile.getAPIHeaderValues().entrySet()) 
                {   
                    Util_Logger.debug(logger, "HTTP header [" + p.getKey() + "] = [" + p.getValue() + "]");
                }
            }
            
            // Resends the headers that listFiles stored on the entry.
            WebClientRequest request = WebClientRequest.builder().addHeaderParams(sourceFile.getAPIHeaderValues());
            
            wr = webClient.send(url, request.GET());
            
            if (wr.ReturnCode == HttpURLConnection.HTTP_OK)
            {
                String responseContentType = wr.ContentType;

                // Drops any parameters after ';'. For example, "application/json; charset=UTF-8"
                // becomes "application/json", which selects the .json suffix. A ';' at index 0 is
                // not stripped.
                if(responseContentType.indexOf(";") > 0){
                    responseContentType = wr.ContentType.substring(0, wr.ContentType.indexOf(";")).trim();
                }
                
                String localFileName = null;

                // Only xml, json and csv types are accepted, compared ignoring case. Any other
                // type throws and is handled by the general catch, so the method returns null.
                if (responseContentType.equalsIgnoreCase("application/xml"))
                {
                    localFileName = sourceFile.getFilename() + ".xml";
                }
                else if (responseContentType.equalsIgnoreCase("application/json"))
                {
                    localFileName = sourceFile.getFilename() + ".json";
                }
                else if (responseContentType.equalsIgnoreCase("application/csv"))
                {
                    localFileName = sourceFile.getFilename() + ".csv";
                }
                else
                {
                    throw new Exception("Unsupported content type [" + wr.ContentType + "]");
                }
                        
                localFile = new File(theLocalPath + "/" + localFileName);
                
                try(FileOutputStream localFileStream = new FileOutputStream(localFile))
                {
                    // The body is held as a String and written with String.getBytes(), which uses
                    // the platform default charset.
                    localFileStream.write(wr.Body.getBytes());
                    
                    localFileStream.flush();
                }
                
                // If the modified time cannot be set, this only warns; the download still counts
                // as done.
                if (sourceFile.getModifiedDate() != null)
                {
                    if (!localFile.setLastModified(sourceFile.getModifiedDate().getTime()))
                    {
                        Util_Logger.warning(logger, "Unable to set modified time on file [" + localFile.getName() + "]");
                    }
                }
 
                fileInfo = new fsFileInfo(localFile);
                
                // Include the response headers as event parameters of the downloaded file.
                fileInfo.addEventParameters(wr.responseHeaders);
                
            }
            else
            {
                // A 404 goes to checkIfMessageNotFound, which always throws. The two lines after
                // this block therefore run only for statuses other than 200, 404 and 429.
                if (wr.ReturnCode == HttpURLConnection.HTTP_NOT_FOUND)
                {
                    checkIfMessageNotFound(wr, sourceFile.getFilename());
                }
                else if(wr.ReturnCode == 429)
                {
                    // Rate limiting gets its own exception type, which is rethrown below so the
                    // caller can react to it.
                    throw new TooManyRequestsException("Too many requests on API resource [" + sourceFile.getDirectory() + "]");
                }
                
                Util_Logger.errorNoRaise(logger, "Error getting source file [%s]", sourceFile.getFilename());
                throw new WebException(wr.ReturnCode, "[" + wr.Body + "]");
                
                
            }
        }
        catch(FileNotFoundException e){
            // Rethrown unchanged so the caller can react to a missing message. These paths need no
            // cleanup, because the local file is only created after a 200.
            throw e;
        }
        catch(TooManyRequestsException e){
            throw e;
        }
        catch (Exception e)
        {
            // If file was downloaded, then delete it.
            try
            {
                // A failed download leaves no local file behind. A delete error is swallowed so
                // that the original failure is the one logged.
                if (localFile != null) FileUtilities.deleteFile(localFile);
            }
            catch (Exception ex)
            {
                // Ignore any error related to deleting the file.
            }
            
            // Logged together with the exception; if Util_Logger.error returns, the caller gets
            // null.
            Util_Logger.error(logger, e, "Error getting message [%s] from AEMO IDX: %s ", messageContextId, e.getMessage());
        }
        
        return(fileInfo);
    }
    
    @Override
    public void deleteFile(fsFileInfo sourceFile) throws Exception
    {
        // Acknowledges the message with a DELETE on the URL shape getFile uses, sending the same
        // stored headers. A blank id is only logged.
        String messageContextId = sourceFile.getEventParameter(MESSAGE_CONTEXT_ID);
        
        if (Util.isBlank(messageContextId))
        {
            Util_Logger.errorNoRaise(logger, "Detected invalid message with missing messageContextId for DELETE operation");
        }
        
        try
        {
            WebClient webClient = getWebClient();
            
            WebHttpResponse wr = null;
            
            String url = WebHelper.buildURL(itsBaseURL, sourceFile.getDirectory() + "/" + messageContextId);
            
            WebClientRequest request = WebClientRequest.builder().addHeaderParams(sourceFile.getAPIHeaderValues());
            
            wr = webClient.send(url, request.DELETE());
            
            // Only a 204 counts as success; a 200 or any other status is thrown and ends in the
            // catch.
            if (wr.ReturnCode == HttpURLConnection.HTTP_NO_CONTENT)
            {
                Util_Logger.info(logger, "Successfully acknowledged message [" + messageContextId + "]");
            }
            else
            {
            
                Util_Logger.errorNoRaise(logger, "Error deleting message [%s]", messageContextId);
                throw new WebException(wr.ReturnCode, "[" + wr.Body + "]");
            }
        }
        catch (Exception e)
        {
            // Failures are logged here and not rethrown by this method itself.
            Util_Logger.error(logger, e, "Error acknowledging message [%s] from AEMO IDX: %s", messageContextId, e.getMessage());
        }

    }
    
    /**
     * Get the current Flow Control report from the IDX Hub.
     */
    public IDXFlowControlReport getFlowControlReport() throws Exception
    {
        // Stays null on a 204 and on any failure caught below.
        IDXFlowControlReport flowReport = null;
        
        try
        {
            WebClient webClient = getWebClient();
            
            // Uses the flow control path and headers from the constructor, not the filter headers
            // that the queue calls use.
            String url = WebHelper.buildURL(itsBaseURL, itsFlowControlURL);
            
            Util_Logger.debug(logger,  "Getting from URL: " + url);
            
            for(Map.Entry<String, String> e: itsFlowControlHeaderValues.entrySet())
            {
                Util_Logger.debug(logger, "HTTP header [" + e.getKey() + "] = [" + e.getValue() + "]");
            
            }
            
            WebClientRequest request = WebClientRequest.builder().addHeaderParams(itsFlowControlHeaderValues);
            
            WebHttpResponse wr = webClient.send(url, request.GET());
            
            if(wr.ReturnCode == HttpURLConnection.HTTP_OK)
            {
                IDXFlowControlResponse flowReportResponse = JsonUtilities.fromJson(wr.Body, IDXFlowControlResponse.class);
                
                // Unwraps the data member. The nested participant and business-function lists map
                // directly from the JSON field names.
                flowReport = flowReportResponse.data;
                
            }
            else if(wr.ReturnCode == HttpURLConnection.HTTP_NO_CONTENT)
            {
                // No messages in result
            }
            else
            {
                throw new WebException(wr.ReturnCode, "[" + wr.Body + "]");
            }
        }
        catch(Exception e)
        {
            // Logged with the exception; if the logger call returns, the method returns null.
            Util_Logger.error(logger, e, "Detected exception calling IDX Flow Control API: " + e.getMessage());
        }
            
        
        return flowReport;
        
    }
    

 
} // fsConnectionIDX
