package au.com.dranedex.Pdr.Batcher.Processor;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.FileSystem.fsConnectionInt;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.FileSystem.fsProcessStatus;
import au.com.dorrodor.Common.Java.ObjectUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Threading.threadMonitorStatusItem;
import au.com.dranedex.Pdr.Batcher.Processor.aseXML.BatcherDOMParserFactory;
import au.com.dranedex.Pdr.Batcher.Processor.aseXML.ProcessWatermark;
import au.com.dranedex.Pdr.Batcher.Processor.aseXML.aseXMLDocumentInfo;
import au.com.dranedex.Pdr.Batcher.Processor.aseXML.xmlTransactionFileParser;
import au.com.dranedex.Pdr.Common.Monitor.pdrMonitorManager;
import au.com.dranedex.Pdr.Common.Monitor.pdrPerformanceJobSizeUnits;
import au.com.dranedex.Pdr.Common.Monitor.pdrPerformanceRec;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Send-side base for aseXML handlers. Files flow to the data destination, so schema lookup,
 * watermarks and participant inbox listings are all keyed by the destination id rather than the
 * source id.
 */
public abstract class pdrBatcherHandlerAseXMLSendBase extends pdrBatcherHandlerAseXMLBase {
    private static Logger logger = LoggerFactory.getLogger(pdrBatcherHandlerAseXMLSendBase.class);

    ////////////////////////
    // Constructors
    ////////////////////////

    public pdrBatcherHandlerAseXMLSendBase(pdrBatcherHandlerConfig theConfig) throws ApplicationException {
        super(theConfig);
    }

    @Override
    protected String getSchemaDefinitionDataSource() {
        // Schema definitions are resolved against the destination, since the same id also keys B2B
        // file types and watermarks.
        return getDataDestinationId();
    }

    /**
     * A file counts as B2B when its upper-cased name starts with any configured type prefix for
     * the destination. The match is a prefix test, so the prefixes must be upper case to ever
     * match.
     */
    protected boolean isB2BFileType(fsFileInfo theFile) {
        boolean ret = false;
        BatcherDOMParserFactory fact = BatcherDOMParserFactory.getInstance();
        List<String> b2bTypes = fact.getB2BFileTypes(getSchemaDefinitionDataSource());
        for (String fileType : b2bTypes) {
            if (theFile.getName().toUpperCase().startsWith(fileType)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * check whether or not we can deliver the file to the destination.
     * 
     * This check is only applied to "critical" B2B files flowing from a
     * participant to AEMO (eg not ack files).
     * 
     * @param theLocalFile
     * @param theDoc
     * @return
     * @throws Exception
     */
    protected abstract boolean checkReceivingParticipantIsStopped(fsFileInfo theLocalFile, aseXMLDocumentInfo theDoc)
            throws Exception;

    /**
     * check whether or not we can deliver the file to the destination.
     * 
     * This check is only applied to "critical" B2B files flowing from a
     * participant to AEMO (eg not ack files).
     * 
     * @param theSourceFile
     * @param theLocalFile
     * @return
     * @throws Exception
     */
    protected boolean checkReceivingParticipantIsStopped(fsFileInfo theSourceFile, fsFileInfo theLocalFile)
            throws Exception {
        // parse the aseXML file before we send it off the wire.
        xmlTransactionFileParser parser = new xmlTransactionFileParser(getDataDestinationId(), getHoldingDir());
        // The local copy is parsed, not the source, because it is the exact content that will be
        // put on the wire.
        aseXMLDocumentInfo doc = parser.Parse(theLocalFile.getPath());

        /**
         * populate transaction meta data
         */
        populateTransactionData(theSourceFile, doc);

        // The return value reads as "stopped": true means do not send, false means delivery may go
        // ahead.
        return checkReceivingParticipantIsStopped(theLocalFile, doc);
    }

    @Override
    protected boolean logDirectoryEntry() {
        // for send mode, we don't log the source & destination directories
        return false;
    }

    /**
     * Send mode leaves source files in place, so a file is only cleared by the ack archiving step.
     */
    @Override
    protected boolean removeSourceFileAfterProcessing() {
        // for send mode, we don't remove the file from the source directory
        return false;
    }

    @Override
    protected boolean downloadSourceFile() {
        return true;
    }

    @Override
    protected void startPollCycle(String theSourceDir) {
        // nothing to do here for file-based callers
    }

    @Override
    protected void startPollCycleDirectory(String theSourceDir) {
        // nothing to do for file based callers
    }

    /**
     * Reports the active participant list joined with commas, for example "P1,P2". Watermark
     * entries are added only for participants that already have a per-participant watermark.
     */
    @Override
    public List<SimpleEntry> reportSupplementalConfiguration() {
        List<SimpleEntry> collection = new ArrayList<SimpleEntry>();
        BatcherDOMParserFactory fact = BatcherDOMParserFactory.getInstance();

        String activeParticipants = "";
        StringBuilder sb = new StringBuilder();
        String delim = "";
        for (String id : getParticipantIdList()) {
            sb.append(delim);
            sb.append(id);
            delim = ",";

            // Per-participant watermarks are keyed as "<destinationId>_<participantId>", for
            // example "DEST_P1". This must match the key built in preProcessSourceDirList and
            // processFileCheck.
            ProcessWatermark proc = fact.getProcessWatermark(getDataDestinationId() + "_" + id);
            if (proc != null) {
                collection.add(new SimpleEntry(id + " InboxLowWatermark", proc.getInboxLowMark()));
                collection.add(new SimpleEntry(id + " InboxHighWatermark", proc.getInboxHighMark()));
            }

        }
        activeParticipants = sb.toString();
        collection.add(new SimpleEntry("ActiveParticipantList", activeParticipants));

        return collection;
    }

    @Override
    public threadMonitorStatusItem getStatusReport() {
        threadMonitorStatusItem report = super.getStatusReport();

        BatcherDOMParserFactory fact = BatcherDOMParserFactory.getInstance();
        for (String id : getParticipantIdList()) {
          
            ProcessWatermark proc = fact.getProcessWatermark(getDataDestinationId() + "_" + id);
            if (proc != null) {
                
                // The inbox count may still be unset before the first seed, so it is reported only
                // when present.
                if (proc.getAEMOInboxFileCount() != null ) {
                    report.addItem(id + " Inbox Count", proc.getAEMOInboxFileCount().intValue());
                }
                
                report.addItem(id + " Inbox Flow Control", proc.getAEMOInboxIsClearing() ? "ACTIVE" : "MONITORING" );
            }
        }
        return report;
    }
    

    /**
     * Get the number of transactions for the participant we control that are active
     * in the AEMO Inbox for the participant. Used as a seed count for the inbox
     * flow control algorithm
     * 
     * @param theParticipantId
     * @return
     * @throws ApplicationException
     */
    protected abstract int getActiveTransactionCount(String theParticipantId) throws ApplicationException;

    /**
     * Registers every participant seen in this poll's file names, then re-seeds each participant's
     * inbox count from the live inbox. This must run before any processFileCheck so that
     * canSendFile sees a current count.
     */
    @Override
    protected void preProcessSourceDirList(String theSourceDir, List<fsFileInfo> theSourceDirList)
            throws ApplicationException {

        if (theSourceDirList != null) {
            for (fsFileInfo file : theSourceDirList) {

                // set the filename parameters
                file.processFilenameMask(getSourceFilenameMask());

                // get the participant id for the file
                String participantId = getParticipantId(file);

                if (!Util.isBlank(participantId)) {
                    // Participant ids are stored upper-cased, so "p1" and "P1" collapse into one
                    // entry and no duplicates are added.
                    String participantIdUpper = participantId.toUpperCase();

                    // check if the participant has already been added - if not, add it to list of active
                    // participants
                    List<String> participantIdList = getParticipantIdList();
                    if (!participantIdList.contains(participantIdUpper)) {
                        Util_Logger.info(logger, "Detected transaction from ParticipantID [" + participantIdUpper
                                + "] from source [" + getDataSourceId() + "], adding to configured participant list");
                        // This adds to the shared participant list itself, so a participant stays
                        // active for later cycles even once its files are gone.
                        participantIdList.add(participantIdUpper);
                    }

                } else {
                    Util_Logger.warning(logger, "Unable to extract ParticipantId from file [" + file.getFilename()
                            + "]");
                }

            }

        } // if there are any source files to process...

        // calculate the number of "active" transactions in the AEMO Inbox for each active
        // participant - the active transactions count is used as a "seed" value for the
        // participant's flow control

        BatcherDOMParserFactory fact = BatcherDOMParserFactory.getInstance();
        // All known participants are re-seeded each cycle, including those with no files this
        // cycle, so their counts track inbox drain.
        for (String participantId : getParticipantIdList()) {

            // calculate the number of "active" transactions in the AEMO Inbox
            int seedCount = getActiveTransactionCount(participantId);

            ProcessWatermark proc = fact.getProcessWatermark(
                    getDataDestinationId() + "_" + participantId);

            // The first time a participant is seen, its watermark is a deep copy of the
            // destination-wide one. Each participant then keeps its own count and clearing state
            // without changing the global template.
            if (proc == null) {
                // clone the global process watermark into a participant-specific one.
                proc = ObjectUtilities
                        .deepClone(fact.getProcessWatermark(getDataDestinationId()));
                // With no destination-wide watermark the participant is left without one.
                if (proc == null) {
                    continue;
                }
                fact.setProcessWatermark(
                        getDataDestinationId() + "_" + participantId,
                        proc);
            }

            Util_Logger.info(logger, "Setting AEMO Inbox directory file count to " + seedCount + " for participant ["
                    + participantId + "] process flow control");
            proc.setAEMOInboxFileCount(seedCount);

        } // for each participant...

    }

    protected abstract Map<String, fsFileInfo> getAEMOInboxDirList(String theParticipantId) throws ApplicationException;

    @Override
    protected boolean processFileCheck(fsFileInfo theFile, Map<String, fsFileInfo> theDestDirListing,
            boolean theFirstTarget) {

        // Defaults to not sending. Only a file that is absent from the inbox and allowed by the
        // watermark is sent.
        boolean ok = false;

        try {
            // we need to check the AEMO inbox contents for each file sent to AEMO.
            // If the file is still in the inbox, it is not sent again.
            String participantId = null;
            Map<String, Object> params = theFile.getEventData().getEventParameters();

            if (params != null) {
                participantId = (String) params.get("ParticipantId");
            }

            if (!Util.isBlank(participantId)) {

                // check the inbox for the file
                boolean existsInAEMOInbox = false;
                Map<String, fsFileInfo> listing = getAEMOInboxDirList(participantId);
                if (listing != null) {
                    // Inbox listings are keyed by lower-cased filename, so the lookup lower-cases
                    // as well.
                    existsInAEMOInbox = listing.containsKey(theFile.getFilename().toLowerCase());
                }

                if (!existsInAEMOInbox) {
                    // finally check if we have reached the AEMO Inbox limit
                    BatcherDOMParserFactory fact = BatcherDOMParserFactory.getInstance();
                    ProcessWatermark proc = fact
                            .getProcessWatermark(getDataDestinationId() + "_" + participantId.toUpperCase());

                    if (proc != null) {
                        ok = proc.canSendFile();
                    } else {
                        // With no participant watermark there is no flow control limit, so the
                        // file may be sent.
                        ok = true;
                    }
                }

                
            } else {
                Util_Logger.warning(logger, "Unable to extract [ParticipantId] from file [" + theFile.getFilename()
                        + "], not processing file");
            }
        } catch (Exception e) {
            Util_Logger.errorNoRaise(logger,
                    "Unable to perform file process check for [" + theFile.getFilename() + "] : " + e.getMessage(), e);
            // Any failure, including listing the inbox, holds the file back rather than risking a
            // duplicate send.
            ok = false;
        }

        return ok;
    }

    protected void processAcknowledgementPerformanceData(fsFileInfo theAckFile, Date theContentCreationDate)
            throws Exception {
        xmlTransactionFileParser parser = new xmlTransactionFileParser(getSchemaDefinitionDataSource(), getHoldingDir());
        aseXMLDocumentInfo doc = parser.Parse(theAckFile.getPath());

        /**
         * Log ack performance data
         */
        pdrPerformanceRec rec = new pdrPerformanceRec();
        rec.setDataSource(getDataDestinationId());
        rec.setThreadId(Integer.toString(getId()));
        // Start is the time taken before the download, so the duration covers download plus parse.
        rec.setStartDate(theContentCreationDate);
        rec.setEndDate(new Date());
        rec.setFilename(theAckFile.getName());
        rec.setFileExtension(theAckFile.getExtension());

        /**
         * populate the transaction meta data
         */
        populateTransactionData(theAckFile, doc);

        rec.setTransactionMetaData(theAckFile.getTransactionMetaData());
        rec.setJobType("DOWNLOAD");
        rec.setJobSize(theAckFile.getSize());
        rec.setJobSizeUnits(pdrPerformanceJobSizeUnits.BYTES);
        rec.setContentCreationDate(theAckFile.getModifiedDate());
        rec.setEventReceivedDate(new Date());

        pdrMonitorManager.getInstance().addRecord(rec);
    }

    @Override
    protected fsProcessStatus processSingleFileAction(fsConnectionInt theSourceConnection, fsFileInfo theSourceFile,
            fsFileInfo theLocalCopy, String theSourceDir, fsConnectionInt theDestinationConnection,
            String theDestinationDir, Map<String, fsFileInfo> theDestDirListing, boolean theFirstTarget,
            boolean theLastTarget) {

        // If the participant is stopped or an exception is thrown, this default status is returned
        // unchanged.
        fsProcessStatus status = new fsProcessStatus();

        try {

            // check we can accept the file
            if (!checkReceivingParticipantIsStopped(theSourceFile, theLocalCopy)) {
                // we are allowed to send the file....
                if (theDestinationConnection.logOperations()) {
                    Util_Logger.info(logger, "Now sending " + theLocalCopy.getFilename() + " to " + theDestinationDir
                            + " in thread " + getId());
                }

                // Overwrite is done as delete then put. If the put fails, the previous destination
                // file is already gone.
                if (getConfig().AllowOverwrite) {
                    // see if the file already exists - we overwrite it if possible
                    if (theDestinationConnection.exists(theDestinationDir, theLocalCopy.getFilename())) {
                        theDestinationConnection.deleteFile(theDestinationDir, theLocalCopy.getFilename());
                    }
                }

                // now try to send the file
                status = theDestinationConnection.putFile(theLocalCopy, theDestinationDir, theLastTarget, null);
            }

        } catch (Exception e) {
            Util_Logger.errorNoRaise(logger, "Detected error sending aseXML transaction [" + theLocalCopy.getFilename()
                    + "]: " + e.getMessage() + " in thread " + getId(), e);
        }

        return status;
    }

}
