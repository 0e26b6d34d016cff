/*
 * Presents messages held on a remote message hub as files, listing, downloading and acknowledging
 * them with HTTP GET requests. listFiles parses the hub's queue report XML into MessageMetaData
 * entries. It turns each entry that has a message context ID into an fsFileInfo carrying
 * transaction metadata. getFile saves a message body to a local file and copies the response
 * headers onto the file info; deleteFile then builds its acknowledgement URL from a token resolved
 * against that info. getActiveTransactionCount and getFlowControlReport reuse getFile against the
 * management URLs, downloading into a temp file and parsing the XML reply.
 */
package au.com.dorrodor.Common.FileSystem.EHub;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Application.ConfigTokenResolver;
import au.com.dorrodor.Common.FileSystem.API.fsConnectionAPI;
import au.com.dorrodor.Common.FileSystem.fsConnectionFileFilterInt;
import au.com.dorrodor.Common.FileSystem.fsEventData;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.FileSystem.fsTransactionMetaData;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebClient;
import au.com.dorrodor.Common.Web.WebClientRequest;
import au.com.dorrodor.Common.Web.WebException;
import au.com.dorrodor.Common.Web.WebHelper;
import au.com.dorrodor.Common.Web.WebHttpResponse;
import au.com.dorrodor.Common.XML.XmlUtilities;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*****************************************************
 * Class to implement retrieving files from the AEMO EHub endpoint
 */
public class fsConnectionEHub extends fsConnectionAPI
{
   private static Logger logger = LoggerFactory.getLogger(fsConnectionEHub.class);

   /**
    * Event parameter name under which the participant ID is placed on a file info, just before the
    * management URL template is resolved against that info.
    */
   public static final String PARAM_ParticipantID = "ParticipantId";
   
   /**
    * Management endpoints used only by getActiveTransactionCount and getFlowControlReport; the URL
    * values are processed as templates against a file info holding the participant ID, and the
    * header values are passed to addAPIHeaderValues as given.
    */
   private String itsHubManagementAPIURL;
   private String itsHubManagementAPIHeaderValues;
   private String itsHubManagementFlowControlURL;
   private String itsHubManagementFlowControlHeaderValues;  
   
   /*****************************************************
    * Constructor
    * @param theDataSourceId      Data source ID used in config
    * @param theBaseURL           Base URL
    * @param theProxy             Optional proxy
    * @param theTimeoutConnectionSecs   Connection timeout, in seconds
    * @param theTimeoutTransferSecs     Data transfer timeout, in seconds
    * @param theFilenameMask      Optional filename mask
    * @param theHubManagementAPIURL Optional Hub management API url
    * @param theHubManagementAPIHeaderValues Optional Hub management API header values
    * @param theHubManagementFlowControlURL Optional Hub management Flow Control url
    * @param theHubManagementFlowControlHeaderValues Optional Hub management Flow Control header values
    * @param useDefaultSSLContext If true, use default context rather than custom 
    * @param theScope             Scope
    */
   public fsConnectionEHub(String theDataSourceId, String theBaseURL, Proxy theProxy,
                            int theTimeoutConnectionSecs, int theTimeoutTransferSecs,
                            String theFilenameMask, 
                            String theHubManagementAPIURL, String theHubManagementAPIHeaderValues,
                            String theHubManagementFlowControlURL, String theHubManagementFlowControlHeaderValues,
                            boolean useDefaultSSLContext,
                            String theScope)
   {
      // Base URL, proxy, timeouts, SSL choice, mask and scope go to the API base class; note that
      // the mask comes after the SSL flag in the superclass argument order.
      super(theDataSourceId, theBaseURL, theProxy, 
            theTimeoutConnectionSecs, theTimeoutTransferSecs, 
            useDefaultSSLContext, theFilenameMask, theScope);
      
      itsHubManagementAPIURL = theHubManagementAPIURL;
      itsHubManagementAPIHeaderValues = theHubManagementAPIHeaderValues;
      itsHubManagementFlowControlURL = theHubManagementFlowControlURL;
      itsHubManagementFlowControlHeaderValues = theHubManagementFlowControlHeaderValues;     
   }
   
   // --------------------------------------------------
   /**
    * @return Whether this connection supports file modification timestamps
    */
   @Override
   public boolean supportsFileTimestamps()
   {
      // True because listFiles sets each file's modified date from the message's received time.
      return true;
   }
   
   
   /**
    * One message entry of the queue report, filled by XStream by matching element names to these
    * public fields; ReceivedDateTime becomes the file's modified date and MessageContextID its
    * default file name.
    */
   @XStreamAlias("MessageMetaData")
   @SuppressFBWarnings(value="SIC_INNER_SHOULD_BE_STATIC", justification="Class cannot be static")
   private class MessageMetaData
   {
      public String TransactionGroup;
      public String Priority;
      public String FromParticipantID;
      public String MessageID;
      public String MessageType;
      public String MessageContextID;
      public Date ReceivedDateTime;
    }
   
   /**
    * Root of the queue report; listFiles reads only MessageDetails and checks it for null before
    * iterating.
    */
   @XStreamAlias("HubQueueReport")
   @SuppressFBWarnings(value="SIC_INNER_SHOULD_BE_STATIC", justification="Class cannot be static")
   private class HubQueueReport
   {
      public int ResultCount;
      public List<MessageMetaData> MessageDetails = new ArrayList<>();
   }

   /*****************************************************
    * Get data source file listing. Each pending message is returned
    * as an fsFileInfo, keyed by its file name converted to lowercase.
    * @param sourceDirectory   Path of directory to list
    * @param theFileFilter     File filter to apply
    * @param events            Optional triggering events (not supported)
    * @return Map of matching files (name.toLower(), fileInfo)
    * @throws Exception on error
    */  
   @Override
   public Map<String, fsFileInfo> listFiles(String sourceDirectory, fsConnectionFileFilterInt theFileFilter, List<fsEventData> events)
         throws Exception
   {
      // Case-insensitive TreeMap, so two messages whose names differ only in case end up as one
      // entry, with the later one winning.
      Map<String, fsFileInfo> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
      try 
      {
         // Event source bindings are not supported
         if (events != null) {
            throw new Exception("EHub connection does not support an event source binding");
         }
     
         WebClient client = this.getWebClient();         
         String url = WebHelper.buildURL(this.itsBaseURL, sourceDirectory);
         Util_Logger.debug(logger, "Getting from URL: " + url);
         
         // The header spec is a comma-separated list of name:value pairs, e.g. "A:1,B:2" gives
         // headers A=1 and B=2; blank entries are skipped, and an entry that does not yield
         // exactly two columns throws.
         Map<String, String> headers = new HashMap<>();
         if (theFileFilter.getAPIHeaderValues() != null) {
            List<String> values = Util.getList(theFileFilter.getAPIHeaderValues(), ',');
            for (String value : values) {
               if (!Util.isBlank(value)) {
                  String[] items = Util.getColumns(value, ':');
                  if (items != null) {
                     if (items.length == 2) {
                        headers.put(items[0], items[1]);
                     }
                     else
                     {
                        throw new Exception("Invalid API header value [" + value + "]");
                     }
                  }
               }
            }
         }
         // Only header names are logged; values are masked as ***.
         for (Map.Entry<String, String> entry : headers.entrySet()) {
            Util_Logger.debug(logger, "HTTP header [" + entry.getKey() + "] = [***]");
         }
           
         WebHttpResponse response = client.send(url, 
                 WebClientRequest.builder()
                 .addHeaderParams(headers)
                 .GET());
         // Any status other than 200, including other 2xx codes, is treated as a failure.
         if (response.ReturnCode != 200)
         {
            Util_Logger.errorNoRaise(logger, "Unable to extract pending messages, return code = " + response.ReturnCode + ", message: " + Util.noNull(response.Body));
            throw new WebException(response.ReturnCode, "[" + response.Body + "]");
         }
                   
         // Only the first HubQueueReport element anywhere in the response is kept; the surrounding
         // envelope is dropped before XStream parses it.
         String xml = XmlUtilities.xmlNodeToString(XmlUtilities.stringToDocument(response.Body).getElementsByTagName("HubQueueReport").item(0));
         XStream xs = XmlUtilities.getConverter();
         // Both classes must be registered before fromXML so that their aliases map the elements
         // onto the inner classes.
         xs.processAnnotations(MessageMetaData.class);
         xs.processAnnotations(HubQueueReport.class);
         HubQueueReport report = (HubQueueReport) xs.fromXML(xml);
         if (report != null && report.MessageDetails != null)
         {
            for (MessageMetaData message : report.MessageDetails) 
            {
               // Messages without a context ID are skipped, since that ID forms the file name.
               if (!Util.isBlank(message.MessageContextID))
               {
                  fsFileInfo file = new fsFileInfo();
                  file.setDirectory(sourceDirectory);
                  // Set before the mask is processed because ConfigTokenResolver receives this
                  // populated file info; it is set again below when no mask applies.
                  file.setFilename(message.MessageContextID + ".xml");
                  file.setModifiedDate(message.ReceivedDateTime, true);
                  
                  // Populate transaction metadata
                  fsTransactionMetaData metadata = new fsTransactionMetaData();
                  metadata.setTransactionGroup(message.TransactionGroup);
                  metadata.setParticipantIdFrom(message.FromParticipantID);
                  metadata.setPriority(message.Priority);
                  metadata.setMessageId(message.MessageID);
                  metadata.setMessageContextId(message.MessageContextID);
                  file.setTransactionMetaData(metadata);    
                  
                  // For example, context ID ABC123 with no mask gives ABC123.xml, stored under the
                  // key abc123.xml.
                  String mask = getFilenameMask(theFileFilter);
                  if (Util.isBlank(mask)) {
                     file.setFilename(message.MessageContextID + ".xml");
                  } else {
                     file.setFilename(ConfigTokenResolver.process(mask, file));
                  }
                  map.put(file.getFilename().toLowerCase(), file);                  
               }
            }
         }
         
         Util_Logger.debug(logger, "Detected " + map.size() + " files");
      } 
      catch (Exception e) 
      {
         Util_Logger.error(logger, e, "Error listing directory " + sourceDirectory + " from AEMO EHub: " + e.getMessage());
      }
      return map;      
   }  
   
   /**
    * Limits for one transaction category; only ParticipantActual contributes to the active count.
    */
   @SuppressFBWarnings(value="EI_EXPOSE_REP2", justification="Only used by trusted code")
   private class MSATSLimitReportItem
   {
      public int DefaultLimit;
      public int UpperLimit;
      public int ParticipantActual;
      public String StopFlag;
   }
   
   /**
    * Root of the limits report, with one item per transaction category.
    */
   @XStreamAlias("MsatsLimits")
   @SuppressFBWarnings(value="SIC_INNER_SHOULD_BE_STATIC", justification="Class cannot be static")
   private class MSATSLimitReport
   {
      public MSATSLimitReportItem Cr;
      public MSATSLimitReportItem CrNotification;
      public MSATSLimitReportItem NsrdNotification;
      public MSATSLimitReportItem NsrdResponse;
      public MSATSLimitReportItem OutboxFile;
      public MSATSLimitReportItem Report;
   }
   
   /**
    * Null-safe read, so a category missing from the report adds 0.
    */
   private int addParticipantActual(MSATSLimitReportItem item)
   {
      return (item != null) ? item.ParticipantActual : 0;
   }
   
   /*****************************************************
    * Get active transaction count
    * @param theParticipantId  Participant ID to query
    * @return Transaction count
    */
   public int getActiveTransactionCount(String theParticipantId) throws ApplicationException
   {
      // Sums ParticipantActual over all six categories; e.g. Cr 3, Report 2 and the other four
      // absent gives 5.
      int count = 0;      
      File copyDownload = null;
      try 
      {
         String urlAPI = itsHubManagementAPIURL;
         String headersAPI = itsHubManagementAPIHeaderValues;
         // getFile writes into this temp file's directory under its name, so the download
         // overwrites the temp file in place.
         copyDownload = File.createTempFile("batcher_hub_mgnt_", "xml");
         
         fsFileInfo file = new fsFileInfo();
         file.setFilename(copyDownload.getName());
         // The participant ID must be on the info before the URL template is processed on the next
         // line, since the resolver is given this file info.
         file.addEventParameter(PARAM_ParticipantID, theParticipantId);
         // The resolved URL is stored as the directory because getFile builds its request URL from
         // the base URL and getDirectory().
         file.setDirectory(ConfigTokenResolver.process(urlAPI, file));
         file.addAPIHeaderValues(headersAPI);
         
         // The returned info points at the downloaded copy, whose path is parsed below.
         file = getFile(file, copyDownload.getParent().toString());
         
         // Only the first MsatsLimits element of the reply is converted.
         String xml = XmlUtilities.xmlNodeToString(XmlUtilities.createDocument(file.getPath()).getElementsByTagName("MsatsLimits").item(0));
         XStream xs = XmlUtilities.getConverter();
         xs.processAnnotations(MSATSLimitReportItem.class);
         xs.processAnnotations(MSATSLimitReport.class);
         MSATSLimitReport report = (MSATSLimitReport) xs.fromXML(xml); 
         if (report != null) {
            count += addParticipantActual(report.Cr);
            count += addParticipantActual(report.CrNotification);
            count += addParticipantActual(report.NsrdNotification);
            count += addParticipantActual(report.NsrdResponse);
            count += addParticipantActual(report.OutboxFile);
            count += addParticipantActual(report.Report);
         }      
         
         FileUtilities.deleteFile(file);
      } 
      catch (Exception e) 
      {
         Util_Logger.error(logger, e, "Detected exception calling HubManagement API: " + e.getMessage());
      }
      finally
      {
         // Runs whether or not the download and parse succeeded; errors from the delete are
         // ignored.
         if (copyDownload != null) {
            try {
               FileUtilities.deleteFile(copyDownload);
            } catch (Exception e2) {}
         }
      }
      return count;
   }
   
   /*****************************************************
    * Get the flow control report for a participant
    * @param theParticipantId  Participant ID to query
    * @return Flow control report, or null on error
    */
   public HubFlowControlReport getFlowControlReport(String theParticipantId) throws Exception
   {
      // Stays null unless fromXML completes.
      HubFlowControlReport report = null;  
      File copyDownload = null;
      try 
      {
         String urlAPI = itsHubManagementFlowControlURL;
         String headersAPI = itsHubManagementFlowControlHeaderValues;
         // Same download pattern as getActiveTransactionCount: the temp file's name and directory
         // become getFile's target.
         copyDownload = File.createTempFile("batcher_hub_flow_control_", ".xml");
         
         fsFileInfo file = new fsFileInfo();
         file.setFilename(copyDownload.getName());
         // Added before the flow control URL template is resolved against this info.
         file.addEventParameter(PARAM_ParticipantID, theParticipantId);
         file.setDirectory(ConfigTokenResolver.process(urlAPI, file));
         file.addAPIHeaderValues(headersAPI);
         
         file = getFile(file, copyDownload.getParent().toString());
         
         // Only the first HubFlowControlReport element of the reply is converted.
         String xml = XmlUtilities.xmlNodeToString(XmlUtilities.createDocument(file.getPath()).getElementsByTagName("HubFlowControlReport").item(0));
         XStream xs = XmlUtilities.getConverter();
         // Both types are registered with the converter before fromXML so their annotations apply.
         xs.processAnnotations(FlowControlAlert.class);
         xs.processAnnotations(HubFlowControlReport.class);
         report = (HubFlowControlReport) xs.fromXML(xml); 
         
         FileUtilities.deleteFile(file);
      } 
      catch (Exception e) 
      {
         Util_Logger.error(logger, e, "Detected exception calling HubManagement Flow Control API: " + e.getMessage());
      }
      finally
      {
         // Runs whether or not the download and parse succeeded; errors from the delete are
         // ignored.
         if (copyDownload != null) {
            try {
               FileUtilities.deleteFile(copyDownload);
            } catch (Exception e2) {}
         }
      }
      return report;
   } 
   
   /*****************************************************
    * Get data source file. The returned file info will contain
    * the file info for the retrieved file.
    * @param sourceFile        Source file to retrieve
    * @param theLocalPath      Local path to copy source file to
    * @return Retrieved file info, or null on error
    * @throws Exception on error
    */  
   @Override
   public fsFileInfo getFile(fsFileInfo sourceFile, String theLocalPath) throws Exception
   {
      // Copy the retrieved file to the local path   
      File copyDownload  = null;
      // Stays null unless the body is written and the returned info is built.
      fsFileInfo retFile = null;
      try 
      {
         WebClient client = this.getWebClient();
         // The source info's directory carries the path (for management calls, the resolved URL
         // template), which WebHelper.buildURL joins to the base URL.
         String url = WebHelper.buildURL(this.itsBaseURL, sourceFile.getDirectory());
         Util_Logger.debug(logger, "Getting from URL: " + url);
         
         if (sourceFile.getAPIHeaderValues() != null) {
            for (Map.Entry<String, String> entry : sourceFile.getAPIHeaderValues().entrySet()) {
               Util_Logger.debug(logger, "HTTP header [" + entry.getKey() + "] = [***]");
            }
         }
           
         WebHttpResponse response = client.send(url, 
                 WebClientRequest.builder()
                 .addHeaderParams(sourceFile.getAPIHeaderValues())
                 .GET());
         if (response.ReturnCode != 200)
         {
            Util_Logger.errorNoRaise(logger, "Error getting source file [%s]", sourceFile.getFilename());
            throw new WebException(response.ReturnCode, "[" + response.Body + "]");
         }
                
         String type = null;
         if (response.ContentType.indexOf(";") > 0) {
            type = response.ContentType.substring(0, response.ContentType.indexOf(";")).trim();
         }
         
         // resolveLocalFile rejects names that would land outside theLocalPath before anything is
         // written.
         copyDownload = resolveLocalFile(theLocalPath, sourceFile.getFilename());
         try (FileOutputStream fos = new FileOutputStream(copyDownload)) 
         {
            // The body is stored as text converted with the platform default charset.
            fos.write(response.Body.getBytes());
            fos.flush();
         }      
         
         // Copies the message's received time, set by listFiles, onto the local file; failing to
         // set it only logs a warning.
         if (sourceFile.getModifiedDate() != null)          
         {
            boolean bTime = copyDownload.setLastModified(sourceFile.getModifiedDate().getTime());
            if (!bTime) {
               Util_Logger.warning(logger, "Unable to set modified time on file [" + copyDownload.getName() + "]");
            }
         }
         
         // The response headers (the docId that deleteFile acknowledges) go on the source info
         // as event parameters; the returned info copies it and adds the local file details.
         sourceFile.addEventParameters(response.responseHeaders);
         retFile = new fsFileInfo(sourceFile);
         retFile.setFileParameters(copyDownload);
      } 
      catch (Exception e) 
      { 
         // Removes a partly written local file when any later step fails; errors from that delete
         // are ignored.
         try
         {
            if (copyDownload != null) {
               FileUtilities.deleteFile(copyDownload);
            }
         } 
         catch (Exception e2) {}
         
         Util_Logger.error(logger, e, "Error getting file " + sourceFile.getFilename() + " from EHub: " + e.getMessage());
      }   
      
      return retFile;
   }  
   
   /**
    * Rejects names that resolve outside theLocalPath; e.g. with local path /tmp/in, the name
    * ../x.xml canonicalises to /tmp/x.xml, which does not start with /tmp/in/ and throws, while
    * a.xml gives /tmp/in/a.xml and passes.
    */
   private static File resolveLocalFile(String theLocalPath, String theFilename) throws Exception
   {
      String basePath = new File(theLocalPath + "/").getCanonicalPath();
      // The trailing separator stops a sibling such as /tmp/inbox from passing the prefix test for
      // /tmp/in.
      if (!basePath.endsWith(File.separator)) {
         basePath += File.separator;
      }
      File target = new File(theLocalPath + "/" + theFilename);
      if (!target.getCanonicalPath().startsWith(basePath)) {
         throw new Exception("Invalid file name [" + theFilename + "]");
      }
      return target;
   }
   
   /*****************************************************
    * Delete data source file. This will need to acknowledge
    * the retrieved file.
    * @param sourceFile        Source file to acknowledge
    * @throws Exception on error
    */  
   @Override
   public void deleteFile(fsFileInfo sourceFile) throws Exception
   {
      try 
      {
         WebClient client = this.getWebClient();
         // The message ID is the {docId} token resolved against the source info.
         String id = ConfigTokenResolver.process("{docId}", sourceFile);
         
         // Acknowledgement is a GET to directory/acknowledgeMessage/id under the base URL, sending
         // the same headers as the download.
         WebHttpResponse response = client.send(WebHelper.buildURL(this.itsBaseURL, sourceFile.getDirectory() + "/acknowledgeMessage/" + id), 
                 WebClientRequest.builder()
                 .addHeaderParams(sourceFile.getAPIHeaderValues())
                 .GET());
         // Any status other than 200 counts as a failed acknowledgement.
         if (response.ReturnCode != 200)
         {
            Util_Logger.errorNoRaise(logger, "Error deleting source file [%s]", sourceFile.getFilename());
            throw new WebException(response.ReturnCode, "[" + response.Body + "]");
         }
         
         Util_Logger.info(logger, "Successfully acknowledged message [" + id + "]");
      } 
      catch (Exception e) 
      { 
         Util_Logger.error(logger, e, "Error acknowledging file " + sourceFile.getFilename() + " from EHub: " + e.getMessage());
      }        
   }
}
