package au.com.dorrodor.Pdr.Batcher.Processor.aseXML;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Application.ConfigTokenResolver;
import au.com.dorrodor.Common.FileSystem.DataSourceConfigBase;
import au.com.dorrodor.Common.FileSystem.FilesystemManager;
import au.com.dorrodor.Common.FileSystem.fsConnectionInt;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.FileSystem.fsProcessStatus;
import au.com.dorrodor.Common.Java.ObjectUtilities;
import au.com.dorrodor.Common.Java.TimeManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Threading.threadMonitorStatusItem;
import au.com.dorrodor.Common.ValidationModule.ValidationModuleResult;
import au.com.dorrodor.Pdr.Batcher.Processor.FlowControl.FlowControlManager;
import au.com.dorrodor.Pdr.Batcher.Processor.FlowControl.ProcessWatermark;
import au.com.dorrodor.Pdr.Batcher.Processor.FlowControl.ProcessWatermarkStats;
import au.com.dorrodor.Pdr.Batcher.Processor.FlowControl.StopFileStatus;
import au.com.dorrodor.Pdr.Batcher.Processor.pdrBatcherHandlerBase;
import au.com.dorrodor.Pdr.Batcher.Processor.pdrBatcherHandlerConfig;
import au.com.dorrodor.Pdr.Batcher.Processor.pdrBatcherHandlerProcessFlow;
import au.com.dorrodor.Pdr.Common.Config.ProcessFlowConfig;
import au.com.dorrodor.Pdr.Common.Config.ProcessFlowNode;
import au.com.dorrodor.Pdr.Common.Config.ProcessFlowShapeEnum;
import au.com.dorrodor.Pdr.Common.Config.ProcessFlowStyleEnum;
import au.com.dorrodor.Pdr.Common.Monitor.pdrMonitorManager;
import au.com.dorrodor.Pdr.Common.Monitor.pdrPerformanceJobSizeUnits;
import au.com.dorrodor.Pdr.Common.Monitor.pdrPerformanceRec;

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class encapsulates the processing flow for transmitting a set of aseXML files
 * to the destination.
 *
 */
public abstract class pdrBatcherHandlerAseXMLSendBase extends pdrBatcherHandlerAseXMLBase {
    private static Logger logger = LoggerFactory.getLogger(pdrBatcherHandlerAseXMLSendBase.class);

    public pdrBatcherHandlerAseXMLSendBase(pdrBatcherHandlerConfig config) throws Exception {
        super(config);
    }

    @Override
    protected String getSchemaDefinitionDataSource() {
        return getDataDestinationId();
    }

    protected boolean isB2BFileType(fsFileInfo theFile) {
        boolean isB2B = false;

        for (String fileTypePrefix : BatcherDOMParserFactory.getInstance().getB2BFileTypes(getSchemaDefinitionDataSource())) {
            // The prefix match ignores case, and the first matching prefix is enough. An empty
            // type list means the file is never B2B.
            if (theFile.getName().toUpperCase().startsWith(fileTypePrefix.toUpperCase())) {
                isB2B = true;
                break;
            }
        }

        return isB2B;
    }

    @Override
    protected boolean logDirectoryEntry() {
        return false;
    }

    @Override
    protected boolean removeSourceFileAfterProcessing() {
        return false;
    }

    @Override
    protected boolean downloadSourceFile() {
        return true;
    }

    @Override
    protected void startPollCycle(String theSourceDir) {
        // Nothing specific for this processor
    }

    @Override
    public List<AbstractMap.SimpleEntry<String, String>> reportSupplementalConfiguration() {
        List<AbstractMap.SimpleEntry<String, String>> extraConfigData = new ArrayList<>();

        if (!getParticipantIdList().isEmpty()) {
            FlowControlManager flowControlManager = FlowControlManager.getInstance();

            for (String participantId : getParticipantIdList()) {
                ProcessWatermark processWatermark = flowControlManager.getProcessWatermark(getProcessWatermarkLimitId(participantId));

                if (processWatermark != null) {
                    extraConfigData.add(new AbstractMap.SimpleEntry("Flow Control : [" + participantId + "] InboxLowWatermark", Integer.toString(processWatermark.getInboxLowMark())));
                    extraConfigData.add(new AbstractMap.SimpleEntry("Flow Control : [" + participantId + "] InboxHighWatermark", Integer.toString(processWatermark.getInboxHighMark())));
                }
            }

            // The list is reported only when at least one participant is known. With none, no
            // flow-control entries are returned at all.
            extraConfigData.add(new AbstractMap.SimpleEntry("ActiveParticipantList", String.join(",", getParticipantIdList())));
        }

        return extraConfigData;
    }

    @Override
    public threadMonitorStatusItem getStatusReport() {
        // Update status with Flow Control data structures
        threadMonitorStatusItem status = super.getStatusReport();

        FlowControlManager flowControlManager = FlowControlManager.getInstance();

        for (String participantId : getParticipantIdList()) {
            ProcessWatermark processWatermark = flowControlManager.getProcessWatermark(getProcessWatermarkLimitId(participantId));

            if (processWatermark != null) {
                // If the file cnt is supported, add it
                if (processWatermark.getParticipantOutboxFileCount() != null) {
                    status.addItem("Flow Control : [" + participantId + "] Inbox Count", processWatermark.getAEMOInboxFileCount().intValue());
                }

                status.addItem("Flow Control : [" + participantId + "] Inbox Flow Control", processWatermark.getAEMOInboxIsClearing() ? "ACTIVE" : "MONITORING");
            }
        }

        return status;
    }

    /**
     * Retrieves the number of active transactions for the specified participant.
     * @param theParticipantName The name of the participant to retrieve the number of active transactions for.
     * @return The number of active transactions for the specified participant.
     * @throws ApplicationException Unable to determine active transaction count.
     */
    protected abstract int getActiveTransactionCount(String theParticipantName) throws ApplicationException;

    protected abstract StopFileStatus getStopFileStatus() throws Exception;

    @Override
    protected void preProcessSourceDirList(String theSourceDir, List<fsFileInfo> theSourceDirList) throws ApplicationException {
        // Update flow control watermark data structures and then analyse the list of files for transactions to register new Participant Ids,
        // if configured to auto-configure participants
        setLastSourceDirStats(theSourceDir, theSourceDirList.size());
        try {
            StopFileStatus stopFileStatus = getStopFileStatus();
            if (stopFileStatus != null) {
                FlowControlManager.getInstance().setStopFileStatus(stopFileStatus);
            } else {
                Util_Logger.warning(logger, "Unable to update stop file status as current state was not able to be retrieved");
            }
        } catch (Exception e) {
            // A failure to read stop-file state is logged and ignored, so the previous stop status
            // stays in force and the poll cycle continues.
            Util_Logger.errorNoRaise(logger, e, "Unable to assess stop file status: %s", e.getMessage());
        }

        for (fsFileInfo aseFile : theSourceDirList) {
            aseFile.processFilenameMask(getSourceFilenameMask());
            // If automatic participant configuration is enabled ensure that the parsed participant id has not yet been registered. If not
            // (and the fetched participant Id is valid) add it to the participant list.
            if (BatcherDOMParserFactory.getInstance().getParticipantAutoConfigure(getSchemaDefinitionDataSource())) {
                String autoParticipantId = getParticipantId(aseFile);
                if (!Util.isBlank(autoParticipantId)) {
                    // Ids are stored upper-case, so the same participant written in mixed case is
                    // registered only once.
                    String trimmedParticipantId = autoParticipantId.toUpperCase();
                    List participantIdList = getParticipantIdList();
                    if (!participantIdList.contains(trimmedParticipantId)) {
                        Util_Logger.info(logger, "Detected transaction from ParticipantID [" + trimmedParticipantId + "] from source [" + getDataSourceId() +
                                "], adding to configured participant list");
                        // This adds to the list returned by getParticipantIdList directly. The
                        // loop below therefore already includes newly detected participants in
                        // this same cycle.
                        participantIdList.add(trimmedParticipantId);
                    }
                }
            }
        }

        // For each participant we are processing in this thread, set the number of active transactions
        FlowControlManager flowControlManager = FlowControlManager.getInstance();
        for (String participantName : getParticipantIdList()) {
            // Get the active transaction count
            int participantTxnCount = getActiveTransactionCount(participantName);

            String limitId = getProcessWatermarkLimitId(participantName);
            ProcessWatermark processWatermark = flowControlManager.getProcessWatermark(limitId);
            if (processWatermark == null) {
                // A participant seen for the first time gets its own deep copy of the
                // destination-wide watermark, so later count updates for one participant never
                // change the shared template or another participant's limits. If no
                // destination-wide watermark exists, the participant is left without a watermark.
                processWatermark = ObjectUtilities.deepClone(flowControlManager.getProcessWatermark(getDataDestinationId()));
                if (processWatermark == null) {
                    continue;
                }
                flowControlManager.setProcessWatermark(limitId, processWatermark);
            }

            Util_Logger.info(logger, "Setting AEMO Inbox directory file count to " + participantTxnCount + " for participant [" +
                    participantName + "] process flow control");
            // This overwrites the inbox count on every poll cycle rather than adding to it. The
            // count therefore always reflects the subclass's current active transaction figure,
            // and any increments made between polls are replaced here.
            processWatermark.setAEMOInboxFileCount(participantTxnCount);
        }
    }

    /**
     * Returns a list of the current files in the current Aemo Inbox Directory.
     * @param theParticipantId The participant id to retrieve the Inbox directory file list for.
     * @return The list of files in the Aemo Inbox directory for the specified participant.
     * @throws ApplicationException Unable to determine the Aemo Inbox directory file list.
     */
    protected abstract Map<String, fsFileInfo> getAEMOInboxDirList(String theParticipantId) throws ApplicationException;

    private String getProcessWatermarkLimitId(String theParticipantId) {
        // Ids are upper-cased, as auto-configure stores them, so every case of an id finds its watermark.
        return getDataDestinationId() + ":" + theParticipantId.toUpperCase();
    }

    @Override
    protected boolean processFileCheck(fsFileInfo theFile, Map<String, fsFileInfo> theDestDirListing, boolean theIsFirstTarget) {
        boolean canSendFile = false;
        ProcessWatermarkStats watermarkStats = null;
        FlowControlManager flowControlManager = FlowControlManager.getInstance();
        try {
            Util_Logger.debug(logger, "Starting process file check for aseXML file [%s]", theFile.getFilename());
            String participantId = getParticipantId(theFile);
            if (!Util.isBlank(participantId)) {
                boolean fileAlreadyAtDestination = false;

                // Before looking at flow control limits, check to see if the file already exists at the destination. If it does, don't resend it
                Map<String, fsFileInfo> participantInboxMap = getAEMOInboxDirList(participantId);
                if (participantInboxMap != null) {
                    // Check for a compressed version of the file in the destination directory
                    fileAlreadyAtDestination = participantInboxMap.containsKey(theFile.getName() + ".zip");
                }

                if (!fileAlreadyAtDestination) {
                    // Check process watermark limits. If an entry exists for the limit id, use it. Otherwise the file can be sent
                    ProcessWatermark watermark = flowControlManager.getProcessWatermark(getProcessWatermarkLimitId(participantId));
                    if (watermark != null) {
                        // The watermark decides, so a file is held back while the participant's
                        // inbox is over its limits. A held file returns false and is looked at
                        // again on a later poll rather than dropped.
                        canSendFile = watermark.canSendFile();

                        // Preserve the watermark stats to be populated in the associated performance statistic record
                        watermarkStats = new ProcessWatermarkStats();
                        watermarkStats.lowMark = watermark.getInboxLowMark();
                        watermarkStats.highMark = watermark.getInboxHighMark();
                        watermarkStats.flowControlActive = watermark.getAEMOInboxIsClearing();
                        watermarkStats.fileCount = watermark.getAEMOInboxFileCount();
                    } else {
                        // No watermark defined, so file can be sent
                        canSendFile = true;
                    }
                } else {
                    Util_Logger.debug(logger, "Not delivering [%s] as is it already existing at destination", theFile.getFilename());
                }
            } else {
                // Participant id not able to be parsed from filename. Not processing file.
                Util_Logger.warning(logger, "Unable to extract [ParticipantId] from file [" + theFile.getFilename() + "], not processing file");
            }
        } catch (Exception e) {
            Util_Logger.errorNoRaise(logger, e, "Unable to perform file process check for [" + theFile.getFilename() + "] : " + e.getMessage());
        }

        // This runs on every path, including errors and skips, so stats from an earlier file are
        // cleared with null. If they were not cleared, updatePerformanceDataDest could attach one
        // file's flow-control figures to another file's record.
        setLastFileWatermarkStats(watermarkStats);

        return canSendFile;
    }

    @Override
    protected void updatePerformanceDataDest(fsFileInfo theSourceFile, pdrPerformanceRec thePerformanceRecord) {
        ProcessWatermarkStats lastWatermarkStats = getLastFileWatermarkStats();
        if (lastWatermarkStats != null) {
            thePerformanceRecord.setFlowControlLowMark(lastWatermarkStats.lowMark);
            thePerformanceRecord.setFlowControlHighMark(lastWatermarkStats.highMark);
            thePerformanceRecord.setFlowControlFileCount(lastWatermarkStats.fileCount);
            // Override the hub source for the current perf record to be the destination subsystem
            thePerformanceRecord.setHubDataSource(getSchemaDefinitionDataSource());
        }

        // The source directory count is reported once, on the first performance record after a
        // listing, and then reset. Later records in the same cycle do not repeat it.
        if (getLastSourceDirName() != null) {
            thePerformanceRecord.setFlowControlSourceFileCount(getLastSourceDirListSize());
            setLastSourceDirStats(null, 0);
        }
    }

    private void processAcknowledgementPerformanceData(fsFileInfo theDownloadAckFileInfo,
                                                       fsFileInfo theTransformedAckFileInfo,
                                                       Date downloadFileStartDate,
                                                       Date downloadFileEndDate,
                                                       String theCopyDataSource,
                                                       Date theCopyStartDate,
                                                       Date theCopyEndDate,
                                                       String theTransactionArchiveDir) throws Exception {
        // The process start falls back to the copy start when there was no download, as on the
        // invalid-file path where the download start is a fresh current date.
        Date threadProcessStartDate = downloadFileStartDate != null ? downloadFileStartDate : theCopyStartDate;
        Date threadProcessEndDate = TimeManager.getCurrDate();
        pdrMonitorManager monitorManager = pdrMonitorManager.getInstance();

        // Both records share one gateway transaction id, and their legs are numbered from zero: 0
        // for the DOWNLOAD of the original ack and 1 for the UPLOAD of the translated copy.
        int transactionLeg = 0;

        // Create a new transaction id for this set of acknowledgement records.
        String gatewayTransactionId = UUID.randomUUID().toString();

        pdrPerformanceRec perfRec = new pdrPerformanceRec();
        perfRec.setDataSource(getDataDestinationId());
        perfRec.setThreadId(Integer.toString(getId()));
        perfRec.setStartDate(downloadFileStartDate);
        perfRec.setEndDate(downloadFileEndDate);
        perfRec.setThreadProcessStartDate(threadProcessStartDate);
        perfRec.setThreadProcessEndDate(threadProcessEndDate);
        perfRec.setFilename(theDownloadAckFileInfo.getName());
        perfRec.setFileExtension(theDownloadAckFileInfo.getExtension());
        perfRec.setTransactionMetaData(theDownloadAckFileInfo.getTransactionMetaData());
        perfRec.setJobType("DOWNLOAD");
        perfRec.setJobSize(theDownloadAckFileInfo.getSize());
        perfRec.setJobSizeUnits(pdrPerformanceJobSizeUnits.BYTES);
        perfRec.setContentCreationDate(theDownloadAckFileInfo.getModifiedDate());
        perfRec.setTransactionArchiveDir(theTransactionArchiveDir);
        perfRec.setGatewayTransactionId(gatewayTransactionId);
        perfRec.setGatewayTransactionLeg(transactionLeg++);

        // The copy starts as a deep clone so it keeps the thread, archive dir and metadata fields.
        // Only the fields that differ for the upload leg are set below.
        pdrPerformanceRec copyRec = ObjectUtilities.deepClone(perfRec);
        copyRec.setDataSource(theCopyDataSource);
        copyRec.setStartDate(theCopyStartDate);
        copyRec.setEndDate(theCopyEndDate);
        copyRec.setJobType("UPLOAD");
        copyRec.setFilename(theTransformedAckFileInfo.getName());
        copyRec.setFileExtension(theTransformedAckFileInfo.getExtension());
        copyRec.setJobSize(theTransformedAckFileInfo.getSize());
        copyRec.setGatewayTransactionLeg(transactionLeg++);

        monitorManager.addPerformanceRecord(perfRec);
        monitorManager.addPerformanceRecord(copyRec);
    }

    protected void processAckLocal(fsFileInfo theSourceFile,
                                   fsFileInfo theLocalFile,
                                   Date downloadStartDate,
                                   Date downloadEndDate,
                                   fsFileInfo theAckFile, // Local file containing the original aseXML acknowledgement
                                   fsConnectionInt sourceConn,
                                   String theSourceDir) throws Exception {

        // Populate transaction data into the file info data structure
        populateTransactionData(theAckFile, new xmlTransactionFileParser(getSchemaDefinitionDataSource())
                .Parse(theAckFile.getPath(),
                        false,
                        null,
                        theAckFile.getName()));

        // Apply the configured acknowledgement translators to the local acknowledgement file
        fsFileInfo translatedAckFileInfo = transformAckFile(theAckFile);

        theLocalFile.addEventParameters(translatedAckFileInfo, "ack");
        theSourceFile.addEventParameters(translatedAckFileInfo, "ack");

        // If there is a transaction archive directory configured for the acknowledgment file, send a copy to it.
        String auditArchiveDir = null;
        String acknowledgementArchiveDir = getTransactionArchiveDir(translatedAckFileInfo);
        if (!Util.isBlank(acknowledgementArchiveDir)) {
            auditArchiveDir = getTransactionArchiveTargetDir(acknowledgementArchiveDir);
        }

        if (!Util.isBlank(auditArchiveDir)) {
            // The audit copy is sent before the ack is stored or the source file is moved. A
            // failure in the audit step therefore leaves the inbox file in place.
            sendFileForAuditTrail(translatedAckFileInfo, auditArchiveDir, false);
        }

        Date copyStartDate = TimeManager.getCurrDate();
        Date copyEndDate;

        String copyDest;

        // When a separate local-copy data source is configured, the ack goes there and the source
        // ack directory is not used. The connection is freed in finally, even when putFile throws.
        if (itsAckFileLocalCopyDataSourceFactory != null) {
            fsConnectionInt copyDataSourceConnection = null;

            String copyDir = ConfigTokenResolver.process(itsAckFileLocalCopyDir, translatedAckFileInfo);
            try {
                copyDataSourceConnection = itsAckFileLocalCopyDataSourceFactory.getConnection(itsAckFileLocalCopyDataSource);
                Util_Logger.info(logger, "Archiving acknowledgement file [" + translatedAckFileInfo.getFilename() + "] to " + copyDir);

                copyDataSourceConnection.putFile(translatedAckFileInfo, copyDir, false, null);
            } finally {
                itsAckFileLocalCopyDataSourceFactory.freeConnection(copyDataSourceConnection);
            }

            copyDest = itsAckFileLocalCopyDataSource;
            copyEndDate = TimeManager.getCurrDate();
        } else {
            // Copy the acknowledgement file to the configured destination directory
            String destAckDir = ConfigTokenResolver.process(getSourceAckDir(), translatedAckFileInfo);
            Util_Logger.info(logger, "Archiving acknowledgement file [" + translatedAckFileInfo.getFilename() + "] to " + destAckDir);
            sourceConn.putFile(translatedAckFileInfo, destAckDir, false, null);
            copyDest = getDataSourceId();
            copyEndDate = TimeManager.getCurrDate();
        }

        String sourceFilename = theSourceFile.getFilename();
        // If the source connection supports rename, move the inbox file to the ack directory, otherwise delete it
        if (sourceConn.supportsRename()) {
            String destAckDir = ConfigTokenResolver.process(getSourceAckDir(), translatedAckFileInfo);
            // Archive the acknowledged Inbox file
            if (sourceConn.exists(theSourceFile)) {
                Util_Logger.info(logger, "Archiving acknowledged Inbox file [" + sourceFilename + "] to " + destAckDir);
                // A lock still held on the source file is released before the rename, which the
                // connection could otherwise refuse.
                if (theSourceFile.hasLock()) {
                    theSourceFile.releaseLock();
                }
                sourceConn.renameFile(theSourceDir, sourceFilename, destAckDir, sourceFilename);
            }
        } else {
            Util_Logger.debug(logger, "Executing source status translator for [%s]", sourceFilename);
            processFileStatusTranslator(theSourceFile, true, null);

            // Delete the file
            Util_Logger.info(logger, "Marking acknowledged Inbox file [" + sourceFilename + "] as complete");
            sourceConn.deleteFile(theSourceFile);
        }

        processAcknowledgementPerformanceData(theAckFile,
                                              translatedAckFileInfo,
                                              downloadStartDate,
                                              downloadEndDate,
                                              copyDest,
                                              copyStartDate,
                                              copyEndDate,
                                              acknowledgementArchiveDir);
    }

    private boolean checkReceivingParticipantIsStopped(fsFileInfo theSourceBatchFileInfo, aseXMLDocumentInfo theTransactionInfo) {
        StopFileStatus stopFileStatus = FlowControlManager.getInstance().getStopFileStatus(getSchemaDefinitionDataSource());
        if (stopFileStatus != null) {
            // Only the receiving ("To") participant is checked against the stop files for this
            // schema source.
            return stopFileStatus.isStopped(theTransactionInfo.getToName(), null);
        } else {
            // Unknown stop state is treated as not stopped, so sending continues when no status
            // has been loaded.
            Util_Logger.warning(logger, "Unable to determine stop file status for particpant [%s], allowing send operation", theTransactionInfo.getToName());
            return false;
        }
    }

    @Override
    protected fsProcessStatus processSingleFileAction(fsConnectionInt theSourceDataSource,
                                                      fsFileInfo theFile,
                                                      fsFileInfo theLocalFile,
                                                      String theSourceDir,
                                                      fsConnectionInt theDestDataSource,
                                                      String theDestDir,
                                                      Map<String, fsFileInfo> destDirListing,
                                                      boolean isFirstFile,
                                                      boolean isLastFile,
                                                      ValidationModuleResult validationModuleResult) {
        fsProcessStatus processStatus = new fsProcessStatus();
        try {
            Util_Logger.debug(logger, "Starting processSingleFileAction for aseXML file [%s]", theFile.getFilename());
            xmlTransactionFileParser documentParser = new xmlTransactionFileParser(getSchemaDefinitionDataSource());
            aseXMLDocumentInfo transactionInfo = documentParser.Parse(theLocalFile.getPath(), false, getParticipantId(theFile), theFile.getName());
            if (transactionInfo.isValid()) {
                // Add the aseXML transaction data to the source and local file info event data lists
                populateTransactionData(theFile, transactionInfo);
                populateTransactionData(theLocalFile, transactionInfo);

                // Check to see if the destination participant has a stop file
                boolean receiverStopped = checkReceivingParticipantIsStopped(theFile, transactionInfo);
                if (!receiverStopped) {
                    Util_Logger.info(logger, "Now commencing processing for %s", theFile.getFilename());
                    if (theDestDataSource.logOperations()) {
                        Util_Logger.info(logger, "Now sending " + theLocalFile.getFilename() + " to " + theDestDir + " in thread " + getId());
                    }

                    // The existing file is only deleted when overwrites are allowed. Otherwise
                    // putFile meets the existing file as is.
                    if (getConfig().AllowOverwrite && theDestDataSource.exists(theDestDir, theLocalFile.getFilename())) {
                        // If there is an existing file in the destination directory, delete it prior to installing new one
                        theDestDataSource.deleteFile(theDestDir, theLocalFile.getFilename());
                    }

                    Date startDate = TimeManager.getCurrDate();
                    // The final flag is true only for the last target and only when no transaction
                    // archive is active. With an archive active, the file is kept after the put so
                    // it can still be archived.
                    processStatus = theDestDataSource.putFile(theLocalFile, theDestDir, isLastFile && !getTransactionArchiveIsActive(), getHoldingDir());
                    Date endDate = TimeManager.getCurrDate();

                    // If this is the first destination, increment the target's AEMO outbox file count
                    if (isFirstFile) {
                        String limitId = getProcessWatermarkLimitId(transactionInfo.getToName());
                        ProcessWatermark watermark = FlowControlManager.getInstance().getProcessWatermark(limitId);
                        if (watermark != null) {
                            watermark.incrementOutboxFileCount();
                        }
                    }

                    // If there is an acknowledgement file available as a result of the transmission to AEMO, process it now.
                    if (processStatus.getAcknowledgementResponse() != null) {
                        processAckLocal(
                                theFile, // Source Inbox file that is now being acknowledged
                                theLocalFile, // A local template file for the distribution target being sent to
                                startDate, // Date the send to AEMO started
                                endDate,  // Date the send to AEMO completed
                                processStatus.getAcknowledgementResponse(),   // AEMO's response to the Inbox file being sent
                                theSourceDataSource, // Source file system connection
                                theSourceDir      // Directory path on the source file system to find the inbox files
                        );
                    }
                } else {
                    Util_Logger.debug(logger, "Detected stopped To participant for aseXML file %s", theFile.getFilename());
                    theFile.setSkipped();
                    processStatus.setProcessSkipped();
                }
            } else {
                // Create an Ack for the local directory scrap and invoke the acknowledgement process
                AckFileWriter ackFileWriter = new AckFileWriter(getSchemaDefinitionDataSource());
                String destinationAckFilename = getAckFilename(theLocalFile);
                String holdingDir = getHoldingDir();
                String destinationAckFilePath = holdingDir + "/" + destinationAckFilename;
                ackFileWriter.generateAck(destinationAckFilePath, transactionInfo);

                // Create a fsFileInfo instance for the newly generated aseXML acknowledgement file and add the same event data
                // and transaction data as that of the scrap file
                fsFileInfo destinationAckFileInfo = new fsFileInfo(new File(destinationAckFilePath));
                destinationAckFileInfo.setEventData(ObjectUtilities.deepClone(theFile.getEventData()));
                destinationAckFileInfo.setTransactionMetaData(theFile.getTransactionMetaData());
                destinationAckFileInfo.addAPIHeaderValues(getSourceAckAPIHeaderValues());

                // Remove the ownership lock and then process the local acknowledgement file.
                theFile.releaseLock();
                // The end date is null here because there was no send to time. The ack performance
                // records then carry only a start date for this leg.
                processAckLocal(theFile, theLocalFile, TimeManager.getCurrDate(), null, destinationAckFileInfo, theSourceDataSource, theSourceDir);

                // To stop the file error reporting feature from kicking in, set the process status to successful.
                processStatus.setProcessSuccess();
            }
        } catch (Exception e) {
            Util_Logger.errorNoRaise(logger, e, "Detected error sending aseXML transaction [" + theLocalFile.getFilename() + "]: " + e.getMessage() + " in thread " + getId());
            try {
                // An error was raised while processing the transaction, therefore execute the error status translators
                // that are configured
                Util_Logger.debug(logger, "Executing source status translator for [%s]", theLocalFile.getFilename());
                // The error translator receives the exception message. A failure inside the
                // translator is logged on its own, so the original error is not hidden.
                processFileStatusTranslator(theFile, false, e.getMessage());
            } catch (Exception statusTranslatorException) {
                Util_Logger.errorNoRaise(logger, statusTranslatorException, "Detected error executing status translator for [%s]: %s", theLocalFile.getFilename(), statusTranslatorException.getMessage());
            }
        }

        return processStatus;
    }

    @Override
    public ProcessFlowConfig getProcessFlow() throws Exception {
        return new pdrBatcherHandlerProcessFlow() {
            @Override
            public ProcessFlowNode createDataSource(String theNodeId, String theType, String theDataSourceId, String theDirectory) {
                FilesystemManager mgr = FilesystemManager.getInstance();
                DataSourceConfigBase config = mgr.getDataSourceConfig(theDataSourceId);

                // Strip the inbox directory suffix so that just the base path is shown
                String inboxDirectory = BatcherDOMParserFactory.getInstance().getInboxDirectory(getSchemaDefinitionDataSource());
                String baseDir = theDirectory;
                // Only a trailing inbox suffix is removed, so a directory without it is shown as
                // is.
                if (baseDir.endsWith(inboxDirectory)) {
                    baseDir = theDirectory.substring(0, theDirectory.length() - inboxDirectory.length());
                }

                return new ProcessFlowNode(theNodeId, ProcessFlowShapeEnum.leanr, theType + "\nName : " + theDataSourceId + "\nProtocol : " + config.Protocol + "\nBase Dir : " + baseDir, ProcessFlowStyleEnum.SOURCE);
            }

            @Override
            public ProcessFlowNode addNodesPreTransform(pdrBatcherHandlerBase theBatcherHandler, ProcessFlowConfig theConfig, ProcessFlowNode theSource, ProcessFlowNode theControl, ProcessFlowNode threadPoll, ProcessFlowNode theDest) throws Exception {
                // Add a label with the source directory
                String inboxDirectory = BatcherDOMParserFactory.getInstance().getInboxDirectory(getSchemaDefinitionDataSource());
                theConfig.addLink(theControl, threadPoll, "Trigger");
                createValidator(theBatcherHandler, theConfig, theSource, threadPoll, "Get from source [" + inboxDirectory + "]");

                return threadPoll;
            }

            @Override
            public void addDistributeProcess(ProcessFlowConfig theConfig, ProcessFlowNode theDistributeNode, ProcessFlowNode theDestDataSource) throws Exception {
                theDistributeNode.setLabel("aseXML Processor");
                BatcherDOMParserFactory parserFactory = BatcherDOMParserFactory.getInstance();
                String schemaDefinitionDataSource = getSchemaDefinitionDataSource();
                String inboxDirectory = parserFactory.getInboxDirectory(schemaDefinitionDataSource);
                String outboxDirectory = parserFactory.getOutboxDirectory(schemaDefinitionDataSource);
                theConfig.addLink(theDistributeNode, theDestDataSource, "Send to dest [" + inboxDirectory + "]");
                theConfig.addLink(theDestDataSource, theDistributeNode, "Get ack [" + outboxDirectory + "]");

                // If there is an archive node, draw a link from the distribute node to it
                ProcessFlowNode archiveNode = theConfig.getNodeIfExistsById("ARCH");
                if (archiveNode != null) {
                    theConfig.addLink(theDistributeNode, archiveNode, "Archive ack");
                }

                // If translators are being applied to the acknowledgement file, add them to the link to the
                // ack destination
                ProcessFlowNode ackDataSourceNode = null;
                String linkName = null;

                if (!Util.isBlank(getSourceAckDir())) {
                    ackDataSourceNode = theConfig.getNodeById("S1");
                    linkName = "Store ack ["  + getSourceAckDir() + "]";
                } else if (!Util.isBlank(itsAckFileLocalCopyDataSource)) {
                    // An existing node with the same label is reused, so the diagram does not get
                    // a duplicate copy node.
                    ackDataSourceNode = theConfig.findNodeByLabel(itsAckFileLocalCopyDataSource);
                    if (ackDataSourceNode == null) {
                        ackDataSourceNode = createDataSource("ACK_COPY1", "Ack Copy", itsAckFileLocalCopyDataSource, itsAckFileLocalCopyDir);
                    }

                    linkName = "Store acknowledgement";
                }

                if (ackDataSourceNode != null) {
                    List ackTranslators = getAckTranslator();
                    // With translators configured, the link to the ack store runs through the
                    // transform nodes instead of connecting directly.
                    if (ackTranslators.size() > 0) {
                        addTransforms(pdrBatcherHandlerAseXMLSendBase.this, ackTranslators, "ASEXMLACK", theConfig, theDistributeNode, ackDataSourceNode, linkName, false);
                    } else {
                        theConfig.addLink(theDistributeNode, ackDataSourceNode, linkName);
                    }
                }
            }

            @Override
            public void addStatusTransform(ProcessFlowConfig theConfig, ProcessFlowNode theSource, ProcessFlowNode theControl, ProcessFlowNode theDest) throws Exception {
                addTransforms(pdrBatcherHandlerAseXMLSendBase.this, getFileStatusTranslator(), "STATUS", theConfig, theControl, theSource, "Status from Ack", false);
            }
        }.getProcessFlow(this);
    }
}
