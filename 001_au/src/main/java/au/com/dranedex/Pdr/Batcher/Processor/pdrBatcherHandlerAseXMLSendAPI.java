/*
 * Delivers aseXML transaction files by posting each one to an API destination and counts a file as
 * delivered only when the acknowledgement response code is 200. Start time and acknowledgement are
 * passed on for performance tracking. getActiveTransactionCount calls the hub management API for a
 * participant, reads the MsatsLimits element into nested report objects through XStream, and adds
 * up the ParticipantActual values across six limit categories. Because delivery goes through an
 * API, this class asks for no destination listing and no inbox listing, and it asks for source
 * files to be removed after processing. The receiving-participant stop check always returns false.
 */
package au.com.dranedex.Pdr.Batcher.Processor;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.FileSystem.fsConnectionInt;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.FileSystem.fsProcessStatus;
import au.com.dorrodor.Common.Files.FileNameTokenResolver;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.XML.XmlUtilities;
import au.com.dranedex.Pdr.Batcher.Processor.aseXML.aseXMLDocumentInfo;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Only the send hooks that differ for API delivery are overridden here.
 */
public class pdrBatcherHandlerAseXMLSendAPI extends pdrBatcherHandlerAseXMLSendBase {

    // class logger
    private static Logger logger = LoggerFactory.getLogger(pdrBatcherHandlerAseXMLSendAPI.class);

    /**
     * Fields are filled by XStream from child elements with matching names. Only ParticipantActual
     * is read by this class.
     */
    @SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "Only used by trusted code")
    private class MSATSLimitReportItem {
        public int DefaultLimit;
        public int UpperLimit;
        public int ParticipantActual;
        public String StopFlag;
    }
    
    /**
     * The alias ties the MsatsLimits root element to this class, so fromXML can map the extracted
     * node.
     */
    @XStreamAlias("MsatsLimits")
    @SuppressFBWarnings(value = "SIC_INNER_SHOULD_BE_STATIC", justification = "Class cannot be static")
    private class MSATSLimitReport {
        
        /**
         * A category missing from the XML leaves its field null, and addParticipantActual counts
         * such a field as 0.
         */
        public MSATSLimitReportItem Cr;
        public MSATSLimitReportItem CrNotification;
        public MSATSLimitReportItem NsrdNotification;        
        public MSATSLimitReportItem NsrdResponse;
        public MSATSLimitReportItem OutboxFile;
        public MSATSLimitReportItem Report;
        
    }
        
    
    /**
     * Standard class constructor
     * 
     * @param theOptions loaded configuration options
     */
    public pdrBatcherHandlerAseXMLSendAPI(pdrBatcherHandlerConfig theOptions) throws ApplicationException {
        
        super(theOptions);

    }
    
    /** {@inheritDoc} */
    @Override
    protected boolean checkReceivingParticipantIsStopped(fsFileInfo theLocalFile, aseXMLDocumentInfo d) throws Exception {

        // receiving participants are never treated as stopped for API delivery
        
        return false;

    }

    /** {@inheritDoc} */
    @Override
    protected boolean requiresDestinationDirectoryListing() {
        // An API destination has no directory to list.
        return false;
    }

    /** {@inheritDoc} */
    @Override
    protected boolean removeSourceFileAfterProcessing() {
        
        // Asks for source files to be removed after processing.
        return true;
        
    }

    /** {@inheritDoc} */
    @Override
    protected void completePollCycle(String theSourceDir) {

        // nothing to do for this class
        
    }
    
    /** {@inheritDoc} */
    @Override
    protected Map<String, fsFileInfo> getAEMOInboxDirList(String theParticipantId) {
           
        // API delivery has no inbox listing, so null is returned.
        return null;
    }

    /** {@inheritDoc} */
    @Override
    protected int getActiveTransactionCount(String theParticipantId) throws ApplicationException {

        // Starts at 0 and grows only when a limits report is parsed.
        int transactionCount = 0;
        
        fsConnectionInt theConnection = null;
        
        try {

            // Retrieve MSATS limits XML message as fsFileInfo            
            
            theConnection = getDestinationConnection();

            // An empty file object carries the ParticipantId event parameter so token resolution
            // can put it into the configured API URL. The resolved URL then serves as the
            // "directory" the connection fetches from.
            fsFileInfo f = new fsFileInfo();

            f.addEventParameter("ParticipantId", theParticipantId);
            
            f.setDirectory(FileNameTokenResolver.process(getHubManagementAPIURL(), f));
            
            // add any API headers we need to set
            
            f.addAPIHeaderValues(getHubManagementAPIHeaderValues());

            // retrieve filesystem object
               
            fsFileInfo fs = theConnection.getFile(f, getHoldingDir());
            
            // parse retrieved file into an XML document
            
            Document d = XmlUtilities.fileToDocument(fs.getPath());
            
            // Only the first MsatsLimits element in the response is used.
            Node e = d.getElementsByTagName("MsatsLimits").item(0);
            
            // The element is written back out as text so XStream can map it apart from the
            // surrounding document.
            String mcollection = XmlUtilities.xmlNodeToString(e);

            XStream s = XmlUtilities.getConverter();

            // Annotations must be processed before fromXML so the MsatsLimits alias is known.
            s.processAnnotations(MSATSLimitReportItem.class);
            s.processAnnotations(MSATSLimitReport.class);
            
            MSATSLimitReport limitReport = (MSATSLimitReport)s.fromXML(mcollection);                

            if (limitReport != null) {
                
                // For example, Cr with ParticipantActual 5 and OutboxFile with 2, and no other
                // categories present, gives a total of 7.
                transactionCount += addParticipantActual(limitReport.Cr);
                transactionCount += addParticipantActual(limitReport.CrNotification);
                transactionCount += addParticipantActual(limitReport.NsrdNotification);
                transactionCount += addParticipantActual(limitReport.NsrdResponse);
                transactionCount += addParticipantActual(limitReport.OutboxFile);
                transactionCount += addParticipantActual(limitReport.Report);
                
            }
            
            // Removes the downloaded response from the holding directory after it has been read.
            FileUtilities.deleteFile(fs);
                
        }
        catch (final Exception e) {
            // Disconnects on failure before the connection is freed, ignoring any error from
            // disconnect.
            try {
                if (theConnection != null) {
                    theConnection.disconnect();
                }
            } catch (final Exception e1) {

            }
            Util_Logger.error(logger, "Detected exception calling HubManagement API: " + e.getMessage(), e);
        }
        finally {
            // Frees the connection whether or not the call succeeded.
            freeDestinationConnection(theConnection);
        }

        return transactionCount;
    }

    /**
     * Treats a missing category as 0.
     */
    private int addParticipantActual(MSATSLimitReportItem theItem)
    {
        return theItem != null ? theItem.ParticipantActual : 0;
    }
    
    /** {@inheritDoc} */
    @Override
    protected fsProcessStatus processSingleFileAction(fsConnectionInt theSourceConnection, fsFileInfo theSourceFile, fsFileInfo theLocalFile, String theSourceDir, fsConnectionInt theDestinationConnection, String theDestinationDir, Map<String, fsFileInfo> theDestDirListing,
            boolean theFirstTarget, boolean theLastTarget) {

        // Returned unchanged when the stop check returns true. If an exception is raised after
        // putFile, the status from putFile is returned.
        fsProcessStatus status = new fsProcessStatus();
        
        try {
            
            // create a destination copy using the destination connection
            
            if (!checkReceivingParticipantIsStopped(theSourceFile, theLocalFile)) {

                // copy file to destination directory (part of our source connection process in)

                if (theDestinationConnection.logOperations()) {
                    Util_Logger.info(logger, "Now sending " + theLocalFile.getFilename() + " to " + theDestinationDir + " in thread " + getId());
                }
                
                // Start time for the performance record, covering the API post and its response.
                Date s = new Date();

                // we're posting an API, make sure to pass holding directory so that response received can be correctly buffered
                
                status = theDestinationConnection.putFile(theLocalFile, theDestinationDir, theLastTarget, getHoldingDir());  
                
                // determine success of process API

                fsFileInfo ack;

                // The API reply, buffered in the holding directory by putFile.
                ack = status.getAcknowledgementResponse();

                // if we received a 200 response, then set process status to successful. If not, then retain
                // the default which is fail.
                                
                if (status.getAcknowledgementResponseCode() == 200) {
                    // Only an exact 200 counts; a 201 or 202, for example, keeps the default.
                    status.setProcessSuccess();                    
                }

                // Runs whatever the response code was, with s as the start time.
                processAcknowledgementPerformanceData(ack, s);

            }
            
        }
        catch (final Exception e) {
            
            // Logged without raising; status keeps its last value.
            Util_Logger.errorNoRaise(logger, "Detected error sending aseXML transaction [" + theLocalFile.getFilename() + "]: " + e.getMessage() + " in thread " + getId(), e);
                      
        }

        return status;
        
    }    
           
}
