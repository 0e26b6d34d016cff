package au.com.dranedex.Pdr.Batcher.Processor;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.FileSystem.fsConnectionInt;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.FileSystem.fsProcessStatus;
import au.com.dorrodor.Common.FileSystem.fsTransactionMetaData;
import au.com.dorrodor.Common.Files.FileNameTokenResolver;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Threading.threadMonitorStatusItem;
import au.com.dranedex.Pdr.Batcher.Processor.aseXML.AckFileWriter;
import au.com.dranedex.Pdr.Batcher.Processor.aseXML.BatcherDOMParserFactory;
import au.com.dranedex.Pdr.Batcher.Processor.aseXML.ProcessWatermark;
import au.com.dranedex.Pdr.Batcher.Processor.aseXML.aseXMLDocumentInfo;
import au.com.dranedex.Pdr.Batcher.Processor.aseXML.xmlTransactionFileParser;
import au.com.dranedex.Pdr.Common.Monitor.pdrMonitorManager;
import au.com.dranedex.Pdr.Common.Monitor.pdrPerformanceJobSizeUnits;
import au.com.dranedex.Pdr.Common.Monitor.pdrPerformanceRec;

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for aseXML outbox polling source directories, that triggers ack file generation
 */
public abstract class pdrBatcherHandlerAseXMLReceiveBase extends pdrBatcherHandlerAseXMLBase {

    // class logger
    private static Logger logger = LoggerFactory.getLogger(pdrBatcherHandlerAseXMLReceiveBase.class);
    /**
     * Guards the outbox file count so it is taken only once per poll cycle; it is cleared again by
     * resetFlowControl, which a subclass calls when the cycle completes.
     */
    private boolean itsProcessFlowCountSet = false;
    
    /**
     * standard class constructor
     * 
     * @param theOptions loaded configuration options
     */
    public pdrBatcherHandlerAseXMLReceiveBase(pdrBatcherHandlerConfig theOptions) throws ApplicationException {
        super(theOptions);
        
    }

    /** {@inheritDoc} */
    @Override
    protected String getSchemaDefinitionDataSource() {
        return getDataSourceId();
    }

    /** {@inheritDoc} */
    @Override
    protected boolean requiresDestinationDirectoryListing() {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    protected boolean logDirectoryEntry() {
        return false;
    }

    /**
     * Records the destination listing size as the participant outbox file count on the watermark,
     * once per cycle. A null listing would throw here, and the caller's catch turns that into "do
     * not process" for this file.
     */
    private void setFlowControl(Map<String, fsFileInfo> theDestDirListing) {
        if (!itsProcessFlowCountSet) {
            
            // The count is the whole destination listing, not only ack files, e.g. 12 entries
            // gives an outbox count of 12.
            Integer fileList = theDestDirListing.size();
                        
            // configure flow control system from latest count
                        
            ProcessWatermark wm = BatcherDOMParserFactory.getInstance().getProcessWatermark(getSchemaDefinitionDataSource());

            // set aseXML flow control flag
            
            if (wm != null) {
                Util_Logger.info(logger, "Setting Participant Outbox directory file count to " + fileList + " for process flow control");

                // Feeds the watermark that canReceiveFile later consults, so this must run before
                // the first file check of the cycle.
                wm.setParticipantOutboxFileCount(fileList);
            }
            
            // Set even when no watermark exists, so the lookup is not repeated for every file in
            // the cycle.
            itsProcessFlowCountSet = true;
        }                               
    }
    
    /** {@inheritDoc} */
    @Override
    protected boolean removeSourceFileAfterProcessing() {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    protected boolean downloadSourceFile() {
        return true;
    }

    /**
     * Lets the next poll cycle take a fresh outbox count; without this call the count stays as it
     * was in the first cycle.
     */
    protected void resetFlowControl() {
        itsProcessFlowCountSet = false;
    }
    
    /**
     * Determines extension used to identify file for processing in collected directory listing
     * 
     * @return String containing name of extension
     */
    protected abstract String getOutboxFileExtensionForProcessing();
    
    /** {@inheritDoc} */
    @Override
    protected boolean processFileCheck(fsFileInfo theFile, Map<String, fsFileInfo> theDestDirListing, boolean theFirstTarget) {
        
        // Defaults to false, so any exception or a non-matching extension means the file is
        // skipped.
        boolean processFile = false;
        
        try {

            // set processing flow control only once, don't do it for every file

            if (theFirstTarget) {
                // Only the first target sets flow control, which fixes the outbox count from that
                // target's listing before any file is checked against the watermark.
                setFlowControl(theDestDirListing);
            }
    
            // Case-insensitive match, so "zip" and "ZIP" both qualify when the subclass returns
            // "ZIP".
            if (theFile.getExtension().equalsIgnoreCase(getOutboxFileExtensionForProcessing())) {
                
                // look for the presence of a file of the same name in the destdirlisting

                boolean foundBulkACKfile = false;
                
                if (theDestDirListing != null)
                {
                    // Listing keys are compared in lower case, so the listing is expected to hold
                    // lower-cased names; a file already present at the destination is not sent
                    // again.
                    foundBulkACKfile = theDestDirListing.containsKey(theFile.getFilename().toLowerCase());      
                }
                
                // add processing of source file if we have not found BULK acknowledgement file
                
                if (!foundBulkACKfile) {
                
                    // check to see if the processing of this file would exceed the acknowledgement file
                    // watermark for the participant outbox. Flow control is only applied to the first target,
                    // any other target always processes the file.
                    
                    if (theFirstTarget) {
                    
                        // Looked up by data source id, the same key getSchemaDefinitionDataSource
                        // returns in this class, so both lookups reach the same watermark.
                        ProcessWatermark wm = BatcherDOMParserFactory.getInstance().getProcessWatermark(getDataSourceId());
    
                        // if no flow control watermark to use for polling then assume file is good to go.
                        
                        if (wm != null) {
                    
                            // The watermark decides whether the outbox can take more files; a
                            // false result leaves the file for a later poll.
                            processFile = wm.canReceiveFile();
                            
                        }
                        else {
                            processFile = true;
                        }
                        
                    }
                    else {
                        processFile = true;
                    }
                    
                }
                
            }
    
        }
        catch (final Exception e) {
            // Errors are logged and not raised, so one bad file does not stop the poll; the file
            // is simply not processed.
            Util_Logger.errorNoRaise(logger, "Unable to perform file process check for [" + theFile.getFilename() + "] : " + e.getMessage(), e);
        }
        
        return processFile;
        
    }

    /** {@inheritDoc} */
    @Override
    protected void startPollCycle(String theSourceDir) {
        
        // not required for this class
        
    }

    /** {@inheritDoc} */
    @Override
    protected void startPollCycleDirectory(String theSourceDir) {
        
        // not required for this class
        
    }

    /** {@inheritDoc} */
    @Override
    protected void preProcessSourceDirList(String theSourceDir, List<fsFileInfo> theFiles) {
        
        // not required for this class
        
    }

    /** {@inheritDoc} */
    @Override
    public List<AbstractMap.SimpleEntry> reportSupplementalConfiguration() {
        // Raw SimpleEntry name/value pairs for the configuration report; the watermark entries
        // appear only when a watermark exists.
        List<AbstractMap.SimpleEntry> summaryData = new ArrayList<AbstractMap.SimpleEntry>();
        
        ProcessWatermark wm;
        
        wm = BatcherDOMParserFactory.getInstance().getProcessWatermark(getDataSourceId());
        
        if (wm != null) {
            summaryData.add(new AbstractMap.SimpleEntry("OutboxLowWatermark", wm.getOutboxLowMark()));
            summaryData.add(new AbstractMap.SimpleEntry("OutboxHighWatermark", wm.getOutboxHighMark()));
        }

        StringBuilder sb = new StringBuilder();
        
        String sep = "";
        
        // Builds a comma-separated list with no trailing comma, e.g. [A, B] gives "A,B"; an empty
        // list gives "".
        for (String i: getParticipantIdList()) {
            sb.append(sep);
            sb.append(i);
            sep = ",";
        }
        
        summaryData.add(new AbstractMap.SimpleEntry("ActiveParticipantList", sb.toString()));
       
        return summaryData;
    }
    
    /** {@inheritDoc} */
    @Override
    public threadMonitorStatusItem getStatusReport() {
        threadMonitorStatusItem item = super.getStatusReport();

        ProcessWatermark wm;
        
        wm = BatcherDOMParserFactory.getInstance().getProcessWatermark(getDataSourceId());

        if (wm != null) {
            // The count stays null until flow control has been set at least once, so it is only
            // reported when present.
            if (wm.getParticipantOutboxFileCount() != null) {
                item.addItem("Outbox Count", wm.getParticipantOutboxFileCount().intValue());
            }
            // Shows whether the watermark currently reports the outbox as clearing (ACTIVE) or not
            // (MONITORING).
            item.addItem("Outbox Flow Control", (wm.getParticipantOutboxIsClearing() ? "ACTIVE" : "MONITORING"));
        }
        
        return item;
    }
    
    /**
     * Builds acknowledgement filename
     * 
     * @param theLocalFile the source file, stored locally before processing
     * @param theValidFlag true if the document parsed as valid
     * @return name of the acknowledgement file
     */
    protected abstract String getAckFilename(fsFileInfo theLocalFile, boolean theValidFlag);
    
    /** {@inheritDoc} */
    @Override
    protected fsProcessStatus processSingleFileAction(fsConnectionInt theSourceConnection, fsFileInfo theSourceFile, fsFileInfo theLocalFile, String theSourceDir, fsConnectionInt theDestinationConnection, String theDestinationDir, Map<String, fsFileInfo> theDestDirListing,
            boolean theFirstTarget, boolean theLastTarget) {

        // The default status is returned unchanged on an invalid document or on any exception.
        fsProcessStatus status = new fsProcessStatus();
                
        try {
            
            // parse document and load metadata into file information objects
            
            aseXMLDocumentInfo d = (new xmlTransactionFileParser(getSchemaDefinitionDataSource(), getHoldingDir())).Parse(theLocalFile.getPath());

            // An invalid document is not forwarded, but a nack is still generated below when this
            // is the last target.
            boolean validFlag = d.isValid();
            
            if (validFlag) {

                // populate our file object with required processing metadata
                
                populateTransactionData(theSourceFile, d);

                // copy file to destination directory (part of our source connection process in)
                                    
                if (theDestinationConnection.logOperations()) {
                    Util_Logger.info(logger, "Now sending " + theLocalFile.getFilename() + " to " + theDestinationDir + " in thread " + getId());
                }

                // we need to delete any existing file if overwrite option is on:
                
                if (getConfig().AllowOverwrite) {
                    
                    // Deletes any existing copy first, so putFile does not meet an existing file
                    // when overwrite is allowed.
                    if (theDestinationConnection.exists(theDestinationDir, theLocalFile.getFilename())) {
                        theDestinationConnection.deleteFile(theDestinationDir, theLocalFile.getFilename());                      
                    }
                    
                }

                status = theDestinationConnection.putFile(theLocalFile, theDestinationDir, theLastTarget, null);
                
                // keep track of participants identified
                
                String f = d.getToName();
                
                List<String> pl = getParticipantIdList();
                
                // Adds new recipients to the shared list in place, so later polls resolve their
                // directories too.
                if (!pl.contains(f)) {
                    Util_Logger.info(logger, "Detected transaction from ParticipantID [" + f + "] from source [" + getDataSourceId() + "], adding to configured participant list");
                    pl.add(f);
                }
                
            }
            
            // generate acknowledgement if target is last, and send response back to source directory                

            if (theLastTarget) {
                // The ack is built only once, on the last target, so several targets do not
                // produce duplicate acks.
                AckFileWriter w = new AckFileWriter(getSchemaDefinitionDataSource());
                
                // The name depends on validity; the subclass decides whether it is an ack or a
                // nack name.
                String f = getAckFilename(theLocalFile, validFlag);
            
                // The returned message id is stored below in the ack's transaction metadata for
                // monitoring.
                String m = w.generateAck(getHoldingDir() + "/" + f, d);

                // pass event data to destination

                fsFileInfo ackFile = new fsFileInfo(new File(getHoldingDir() + "/" + f));

                // Copies event data from the source file, so tokens in the ack directory can
                // resolve from the source file's context.
                ackFile.setEventData(theSourceFile.getEventData());
                ackFile.setTransactionMetaData(theSourceFile.getTransactionMetaData());

                ackFile.addAPIHeaderValues(getSourceAckAPIHeaderValues());
                
                // The ack destination is resolved from tokens against the ack file, which now
                // carries the source's event data.
                String ackDestPath = FileNameTokenResolver.process(getSourceAckDir(), ackFile);
                
                Util_Logger.info(logger, "Now sending acknowledgement [" + ackFile.getFilename() + "] to " + ackDestPath + " in thread " + getId());
                
                // track performance data for the acknowledgements we're sending to the source directory
               
                Date s = new Date();

                // The ack goes back through the source connection, not the destination.
                theSourceConnection.putFile(ackFile, ackDestPath, true, null);
                pdrPerformanceRec r;
                
                r = new pdrPerformanceRec();
                    
                r.setDataSource(this.getDataDestinationId());
                r.setThreadId(Integer.toString(this.getId()));
                r.setStartDate(s);
                r.setEndDate(new Date());
                    
                r.setFilename(ackFile.getName());
                r.setFileExtension(ackFile.getExtension());
                // Overwrites the metadata copied above with metadata from the parsed document
                // before the message id is set.
                populateTransactionData(ackFile, d);
                fsTransactionMetaData tmd = ackFile.getTransactionMetaData();
                tmd.setMessageId(m);
                r.setTransactionMetaData(tmd);
                
                r.setJobType("UPLOAD");
                r.setJobSize(ackFile.getSize());
                r.setJobSizeUnits(pdrPerformanceJobSizeUnits.BYTES);
                r.setContentCreationDate(ackFile.getModifiedDate());
                r.setEventReceivedDate(new Date());
                
                pdrMonitorManager.getInstance().addRecord(r);                
                
            }
            
        }
        catch (final Exception e) {
            
            // Logged without raising; the ack step is skipped if parsing or sending threw first.
            Util_Logger.errorNoRaise(logger, "Detected error receiving aseXML transaction [" + theLocalFile.getFilename() + "]: " + e.getMessage() + " in thread " + getId(), e);
            status = new fsProcessStatus();
            
        }

        return status;
        
    }    
    
}
