/*
 * Sends IDX transaction files taken from a source inbox to a destination, then handles the
 * acknowledgement each send produces. Before a poll's files are handled, each file's participant
 * id is added to the participant list if it is new. processSingleFileAction parses the local copy
 * of each file. A valid file that is not addressed to a stopped participant is uploaded. An
 * invalid file gets a generated acknowledgement instead. processAckLocal then archives and copies
 * the acknowledgement, clears the inbox entry and records two linked performance records.
 * getProcessFlow describes the same route as a diagram of nodes and links.
 */
package au.com.dorrodor.Pdr.Batcher.Processor.IDX;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Application.ConfigTokenResolver;
import au.com.dorrodor.Common.FileSystem.DataSourceConfigBase;
import au.com.dorrodor.Common.FileSystem.FilesystemManager;
import au.com.dorrodor.Common.FileSystem.TooManyRequestsException;
import au.com.dorrodor.Common.FileSystem.fsConnectionInt;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.FileSystem.fsProcessStatus;
import au.com.dorrodor.Common.Java.ObjectUtilities;
import au.com.dorrodor.Common.Java.TimeManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.ValidationModule.ValidationModuleResult;
import au.com.dorrodor.Pdr.Batcher.Processor.FlowControl.FlowControlManager;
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
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IDX send handler; the flag overrides below steer the shared batcher loop in
 * pdrBatcherHandlerIDXBase and its parents.
 */
public class pdrBatcherHandlerIDXSend extends pdrBatcherHandlerIDXBase {
    private static Logger logger = LoggerFactory.getLogger(pdrBatcherHandlerIDXSend.class);

    public pdrBatcherHandlerIDXSend(pdrBatcherHandlerConfig c) throws Exception {
        super(c);
    }

    /**
     * Flag answers for the base handler: no directory-entry logging, remove the source file after
     * processing, no destination directory listing, and download the source file before
     * processing.
     */
    @Override
    protected boolean logDirectoryEntry() {
        return false;
    }

    @Override
    protected boolean removeSourceFileAfterProcessing() {
        return true;
    }

    @Override
    protected boolean requiresDestinationDirectoryListing() {
        return false;
    }

    @Override
    protected boolean downloadSourceFile() {
        return true;
    }

    /**
     * The poll-cycle and destination-directory hooks do nothing for this handler.
     */
    @Override
    protected void startPollCycle(String theSourceDir) {
    }

    @Override
    protected void startDestinationDir(fsConnectionInt destConnection, String theDestDir) throws Exception {
    }

    @Override
    protected void completeDestinationDir(fsConnectionInt destConnection, String theDestDir) throws Exception {
    }

    @Override
    protected void completePollCycle(String theSourceDir) {
    }


    /**
     * Scans the source listing before processing and adds any participant id not yet known to the
     * list returned by getParticipantIdList, changing that list in place; entries with a blank id
     * are passed over.
     */
    @Override
    protected void preProcessSourceDirList(String theSourceDir, List<fsFileInfo> sourceDirList) throws ApplicationException {
        fsFileInfo nextFileInfo;
        String partId;

        for (Iterator<fsFileInfo> it = sourceDirList.iterator(); it.hasNext(); ) {
            nextFileInfo = it.next();
            // The filename mask is applied to the entry before its participant id is read from it.
            nextFileInfo.processFilenameMask(getSourceFilenameMask());
            partId = getParticipantId(nextFileInfo);

            if (Util.isBlank(partId)) {
                // No Participant to check
            } else {
                // Ids are upper-cased before the lookup, so "abc" and "ABC" both end up as the
                // single entry "ABC".
                partId = partId.toUpperCase();

                List participantIdList = getParticipantIdList();
                if (!participantIdList.contains(partId)) {
                    Util_Logger.info(logger, "Detected transaction from ParticipantID [" + partId + "] from source [" + this.getDataSourceId() + "], adding to configured participant list");
                    participantIdList.add(partId);
                }
            }
        }
    }

	/**
	 * Every file goes ahead; no destination listing is requested, so there is nothing to compare
	 * against.
	 */
	@Override
	protected boolean processFileCheck(fsFileInfo theFile, Map<String, fsFileInfo> theDestDirListing,
			boolean firstTarget) {
		return true;
	}
	/**
	 * Records one IDX exchange as two linked performance legs under a fresh random gateway
	 * transaction id. pLeg is post-incremented, so the download leg gets 0 and the upload leg gets
	 * 1. Leg 0 describes the received ack file against the destination data source. Leg 1
	 * describes the copied target ack against the data source it was written to.
	 */
	private void processAcknowledgementPerformanceData(fsFileInfo theAckFile, fsFileInfo transAckFile, Date sourceDownloadStartDate, Date sourceDownloadEndDate, String transAckDestDataSource, Date destUploadStartDate, Date destUploadEndDate, String theArchiveTranDir) throws Exception {
        Date sourceStartDate = sourceDownloadStartDate;

		// The thread process start falls back to the copy start when no download start was given,
		// so the thread timing always has a start.
		if (sourceStartDate == null) {
			sourceStartDate = destUploadStartDate;
		}

		Date threadFinishDate = TimeManager.getCurrDate();
		pdrMonitorManager pdrMon = pdrMonitorManager.getInstance();
		int pLeg = 0;
		String pWorkflowId = UUID.randomUUID().toString();
		pdrPerformanceRec performanceRec = new pdrPerformanceRec();

		performanceRec.setDataSource(getDataDestinationId());
		performanceRec.setThreadId(Integer.toString(this.getId()));
		performanceRec.setStartDate(sourceDownloadStartDate);
		performanceRec.setEndDate(sourceDownloadEndDate);
		performanceRec.setThreadProcessStartDate(sourceStartDate);
		performanceRec.setThreadProcessEndDate(threadFinishDate);
		performanceRec.setFilename(theAckFile.getName());
		performanceRec.setFileExtension(theAckFile.getExtension());
		performanceRec.setTransactionMetaData(theAckFile.getTransactionMetaData());
		performanceRec.setJobType("DOWNLOAD");
		performanceRec.setJobSize(theAckFile.getSize());
		performanceRec.setJobSizeUnits(pdrPerformanceJobSizeUnits.BYTES);
		performanceRec.setContentCreationDate(theAckFile.getModifiedDate());
		performanceRec.setTransactionArchiveDir(theArchiveTranDir);
		performanceRec.setGatewayTransactionId(pWorkflowId);
		performanceRec.setGatewayTransactionLeg(pLeg++);

		// Cloned so that the leg 1 changes below leave leg 0 untouched. Leg 1 keeps the thread id,
		// process dates, metadata, archive dir, transaction id and the content creation date of
		// the original ack.
		pdrPerformanceRec performanceRec1 = ObjectUtilities.deepClone(performanceRec);
		performanceRec1.setDataSource(transAckDestDataSource);
		performanceRec1.setStartDate(destUploadStartDate);
		performanceRec1.setEndDate(destUploadEndDate);
		performanceRec1.setJobType("UPLOAD");

		performanceRec1.setFilename(transAckFile.getName());
		performanceRec1.setFileExtension(transAckFile.getExtension());
		performanceRec1.setJobSize(transAckFile.getSize());
		performanceRec1.setGatewayTransactionLeg(pLeg++);

		pdrMon.addPerformanceRecord(performanceRec);
		pdrMon.addPerformanceRecord(performanceRec1);
	}
	/**
	 * Finishes a sent transaction once an acknowledgement is in hand, in this order: choose the
	 * target ack, archive it, store a copy, clear the inbox entry, record performance. A
	 * fire-and-forget file uses the ack as received. Otherwise the ack is parsed, its transaction
	 * data is filled in and it is turned into the down-level ack that returns to the source side.
	 */
	protected void processAckLocal(fsFileInfo theSourceFile, fsFileInfo theLocalFile, Date downloadStartDate, Date downloadCompleteDate, fsFileInfo theAckFile, fsConnectionInt srcConnection, String theSourceDir) throws Exception {
		fsFileInfo targAckFile;

		if (isFireAndForget(theLocalFile)) {
			targAckFile = theAckFile;
		}else {
			// Transactional case, must create a down level acknowledgement

			// Populate acknowledgement data from transaction data
			populateTransactionData(theAckFile, new JSONDocumentParser().parser(theAckFile.getPath(), getJsonSchemaConfig(),getBusinessFunctionId(theSourceFile)));

			// Get the target acknowledgement, this is the
			// file that will end up where the original file came from
			targAckFile = transformAckFile(theAckFile);

			// Set event data for logging purposes
			theLocalFile.addEventParameters(targAckFile, "ack");
			// The target ack is attached to the event data of both the local and source file
			// entries under the "ack" key.
			theSourceFile.addEventParameters(targAckFile, "ack");
		}

		// Archive transaction if required
		String transAckArchiveDir = null;
		// The audit-trail copy is sent only when the ack yields a transaction archive dir and that
		// dir resolves to a non-blank target.
		String localAckDest = getTransactionArchiveDir(targAckFile);
		if (!Util.isBlank(localAckDest)) {
			transAckArchiveDir = getTransactionArchiveTargetDir(localAckDest);
		}
		if (!Util.isBlank(transAckArchiveDir)) {
			sendFileForAuditTrail(targAckFile, transAckArchiveDir, false);
		}

		// Start date of the acknowledgement copy
		String copyAckDataSource;
		// Taken before either copy branch, so it covers connection setup as well as the write.
		Date copyAckStartDate = TimeManager.getCurrDate();
		Date copyAckEndDate = null;
		fsConnectionInt destConn = null;

		// Write local copy of acknowledgement file if required
		String localCopyDir;
		// A configured local-copy data source takes precedence over writing back through the
		// source connection.
		if (itsAckFileLocalCopyDataSourceFactory != null) {
			localCopyDir = ConfigTokenResolver.process(itsAckFileLocalCopyDir, targAckFile);
			try {
				// Reset before getConnection so that, if getConnection throws, the finally block
				// frees null rather than a stale connection; the connection is freed even when
				// putFile fails.
				destConn = null;
				destConn = itsAckFileLocalCopyDataSourceFactory.getConnection(itsAckFileLocalCopyDataSource);

				Util_Logger.info(logger, "Archiving acknowledgement file [" + targAckFile.getFilename() + "] to " + localCopyDir);
				destConn.putFile(targAckFile, localCopyDir, false, null);

				copyAckDataSource = itsAckFileLocalCopyDataSource;
				copyAckEndDate = TimeManager.getCurrDate();
			}
			finally {
				itsAckFileLocalCopyDataSourceFactory.freeConnection(destConn);
				destConn = null;
			}
		} else {
			// Here the ack directory tokens are resolved against the ack as received, not the
			// transformed target ack.
			localCopyDir = ConfigTokenResolver.process(getSourceAckDir(), theAckFile);
			Util_Logger.info(logger, "Archiving acknowledgement file [" + targAckFile.getFilename() +"] to " + localCopyDir);
			srcConnection.putFile(targAckFile, localCopyDir, false, null);

			copyAckDataSource = getDataSourceId();
			copyAckEndDate = TimeManager.getCurrDate();
		}

		// Finally, remove entry from inbox
		String sourceFilename = theSourceFile.getFilename();

		// With rename support the inbox file is moved into the resolved ack directory under its
		// own name. Otherwise the status translator is run as a success and the file is deleted.
		if (srcConnection.supportsRename()) {
			localCopyDir = ConfigTokenResolver.process(getSourceAckDir(), theAckFile);

			// Only archive the inbox file if it still exists
			if (srcConnection.exists(theSourceFile)) {
				Util_Logger.info(logger, "Archiving acknowledged Inbox file [" + sourceFilename + "] to " + localCopyDir);
				// A lock held on the inbox file is released before it is moved; the invalid-file
				// path in processSingleFileAction has already released it.
				if (theSourceFile.hasLock()) {
					theSourceFile.releaseLock();
				}
				srcConnection.renameFile(theSourceDir, sourceFilename, localCopyDir, sourceFilename);
			}
		} else {
			Util_Logger.debug(logger, "Executing source status translator for [%s]", sourceFilename);
			processFileStatusTranslator(theSourceFile, true, null);

			Util_Logger.info(logger, "Marking acknowledged Inbox file [" + sourceFilename + "] as complete");
			srcConnection.deleteFile(theSourceFile);
		}

		// Send performance record for parent file
		processAcknowledgementPerformanceData(theAckFile, targAckFile, downloadStartDate, downloadCompleteDate,
				copyAckDataSource, copyAckStartDate, copyAckEndDate, transAckArchiveDir);
	}
        
	/**
	 * Returns true only when a stop-file status exists for the IDX data source, the message has a
	 * non-empty receiving participant list and a non-blank business function, and at least one
	 * receiver is stopped for that function. Every other case logs a warning and returns false,
	 * which lets the send go ahead. For example, with receivers [A, B] and only B stopped for
	 * function F, A is checked as false, then B as true, and the loop stops.
	 */
	private boolean checkReceivingParticipantIsStopped(IDXDocumentInfo di) {
		// By default, operation is successful
		boolean isStopped = false;

		// Check if receiving Participant is stopped
		StopFileStatus status = FlowControlManager.getInstance().getStopFileStatus(getIDXDataSource());

		if (status != null) {
			String busFunction = di.getBusinessFunctionId();
			String partId;
			
			if (di.getReceivingParticipantIdList() == null) {
				Util_Logger.warning(logger, "Unable to extract ParticipantId for message [%s] to evaluate stop file status, allowing send operation",
						di.getMessageId());
			} else if (di.getReceivingParticipantIdList().isEmpty()) {
				Util_Logger.warning(logger, "Unable to extract ParticipantId for message [%s] to evaluate stop file status, allowing send operation",
						di.getMessageId());			
			} else if (Util.isBlank(busFunction)) {
				Util_Logger.warning(logger, "Unable to extract business function for message [%s] to evaluate stop file status, allowing send operation",
						di.getMessageId());
			} else {
				for (Iterator<String> it2 = di.getReceivingParticipantIdList().iterator(); it2.hasNext(); ){
					partId = it2.next();
					
		            isStopped = status.isStopped(partId, busFunction);
		            if (isStopped) {
		                Util_Logger.info(logger, "Detected receiving Participant Id [%s] for message [%s] is stopped", partId, di.getMessageId());
		                break;
		            }
				}				
			}
		} else {
			Util_Logger.warning(logger, "Unable to determine stop file status for data source [%s], allowing send operation",
					getIDXDataSource());
		}
		
		return isStopped;
	}
        
	/**
	 * Handles one downloaded IDX file. It parses the local copy, then sends it, skips it if a
	 * receiver is stopped, or, if the file is invalid, writes a rejection ack and processes that
	 * ack as if it came back from the destination. The returned status is the one from putFile
	 * when an upload happened. Otherwise it is the new default status, marked skipped for a
	 * stopped receiver.
	 */
	@Override
	protected fsProcessStatus processSingleFileAction(fsConnectionInt sourceConnection, fsFileInfo theSourceFile,
			fsFileInfo theLocalFile, String theSourceDir, fsConnectionInt destConnection, String theDestinationDir,
			Map<String, fsFileInfo> theDestDirListing, boolean firstTarget, boolean lastTarget,
			ValidationModuleResult validationResult) throws TooManyRequestsException {

		fsProcessStatus status = new fsProcessStatus();
		IDXDocumentInfo di = null;

		try {
			Util_Logger.debug(logger, "Starting processSingleFileAction for IDX file [%s]", theSourceFile.getFilename());

			// The schema and business function come from the local downloaded copy, which is also
			// the file that gets uploaded.
			di = new JSONDocumentParser().parser(theLocalFile.getPath(),
					getJsonSchemaConfig(), getBusinessFunctionId(theLocalFile));

			//Check whether incoming file is valid
			if (di.isValid()) {
				// The parsed transaction data is copied onto both file entries so that later
				// logging and status translation on either one see it.
				populateTransactionData(theSourceFile, di);
				populateTransactionData(theLocalFile, di);

				if (!checkReceivingParticipantIsStopped(di)) {
					Util_Logger.info(logger, "Now commencing processing for %s", theSourceFile.getFilename());

					if (destConnection.logOperations()) {
						Util_Logger.info(logger,
								"Now sending " + theLocalFile.getFilename() + " to " + theDestinationDir
										+ " in thread " + this.getId()
										+ " with messagecontextId: [%s]",
								theLocalFile.getEventParameter("messageContextId"));
					}

					// With AllowOverwrite set, an existing file of the same name is deleted first,
					// so putFile does not run into it.
					if (getConfig().AllowOverwrite && destConnection.exists(theDestinationDir, theLocalFile.getFilename())) {
						destConnection.deleteFile(theDestinationDir, theLocalFile.getFilename());
					}

					Date downloadStartDate, downloadEndDate;
					// These times bracket the upload to the destination. processAckLocal receives
					// them as the download start and end, and they become the start and end dates
					// of performance leg 0.
					downloadStartDate = TimeManager.getCurrDate();
					// The third argument is true only on the last target and only when the
					// transaction archive is inactive. The holding dir is passed alongside.
					status = destConnection.putFile(theLocalFile, theDestinationDir,
							lastTarget && !getTransactionArchiveIsActive(), getHoldingDir());
					downloadEndDate = TimeManager.getCurrDate();
					
				    if (status.getAcknowledgementResponse() != null) {
				    	processAckLocal(theSourceFile, theLocalFile, downloadStartDate, downloadEndDate,
				    			status.getAcknowledgementResponse(), sourceConnection, theSourceDir);
				    	// Cleared once handled, so the status returned to the caller no longer
				    	// carries the ack.
				    	status.clearAcknowledgementResponse();
				    }
				} else {             
					Util_Logger.info(logger, "Detected stopped To participant for IDX message %s", 
							theSourceFile.getFilename());
					theSourceFile.setSkipped();
					status.setProcessSkipped();
				}
			} else {
				//If the IDX file is not valid, create an ack file
				IDXAckFileWriter writer = new IDXAckFileWriter(getIDXDataSource());
				// The rejection ack is written to the holding dir as the local file name plus
				// "_ack.json", for example "tx1" becomes "<holdingDir>/tx1_ack.json".
				String ackFileName = theLocalFile.getName() + "_ack.json";
				String ackFilePath = getHoldingDir() + "/" + ackFileName;
				writer.generateAck(ackFilePath, di);
				fsFileInfo ackInfo = new fsFileInfo(new File(ackFilePath));
				// The event data is deep-cloned so that changes made to the ack entry do not reach
				// the source entry, while the transaction metadata is shared by reference.
				ackInfo.setEventData(ObjectUtilities.deepClone(theSourceFile.getEventData()));
				ackInfo.setTransactionMetaData(theSourceFile.getTransactionMetaData());
				ackInfo.addAPIHeaderValues(getSourceAckAPIHeaderValues());
				
				// The status translator runs on the generated ack as a failure, with the reason
				// "Invalid source file".
				processFileStatusTranslator(ackInfo, false, "Invalid source file");
				theSourceFile.addEventParameters(ackInfo, "ack");
				theSourceFile.releaseLock();
				// No upload took place, so the current time stands in as the download start and
				// the end date is null.
				processAckLocal(theSourceFile, theLocalFile, TimeManager.getCurrDate(), null,
		    			ackInfo, sourceConnection, theSourceDir);
			}
		} catch (TooManyRequestsException e) {
			// Rethrown unchanged so the caller can react to throttling; every other exception is
			// logged and reported through the status translator as a failure.
			throw e;
		} catch (Exception e) {
			Util_Logger.errorNoRaise(logger, e, "Detected error sending IDX transaction [" + theLocalFile.getFilename()
					+ "]: " + e.getMessage() + " in thread " + this.getId());
			try {
				Util_Logger.debug(logger, "Executing source status translator for [%s]", theLocalFile.getFilename());
				processFileStatusTranslator(theSourceFile, false, e.getMessage());
			} catch (Exception e2) {
				// A failure in the translator is only logged, so the original error handling still
				// completes and a status is returned.
				Util_Logger.errorNoRaise(logger, e2, "Detected error executing status translator for [%s]: %s",
						theLocalFile.getFilename(), e2.getMessage());
			}
		}

		return status;
	}



    @Override
    public ProcessFlowConfig getProcessFlow() throws Exception {
        // An anonymous process-flow builder overrides four hooks and then builds the diagram for
        // this handler.
        return new pdrBatcherHandlerProcessFlow() {
            @Override
            public ProcessFlowNode createDataSource(String theNodeId, String theType, String theDataSourceId, String theDirectory) {
                // Get the root directory and strip the inbox part out
                DataSourceConfigBase dsConfig = FilesystemManager.getInstance().getDataSourceConfig(theDataSourceId);
                IDXConfigManager cfgMan = IDXConfigManager.getInstance();
                String inbox = cfgMan.getInboxDirectory(getIDXDataSource());
                // The configured inbox suffix is stripped to show the base directory, for example
                // "/data/idx/inbox" with inbox "inbox" becomes "/data/idx/".
                String s = theDirectory;
                if (s.endsWith(inbox)) {
                    s = s.substring(0, s.length() - inbox.length());
                }

                // The multi-line node label lists type, data source name, protocol and base
                // directory.
                String label = theType + '\n' + "Name : " + theDataSourceId + '\n' + "Protocol : " + dsConfig.Protocol + '\n' + "Base Dir : " + s;
                ProcessFlowNode node = new ProcessFlowNode(theNodeId, ProcessFlowShapeEnum.leanr, label, ProcessFlowStyleEnum.SOURCE);
                return node;
            }

            @Override
            public ProcessFlowNode addNodesPreTransform(pdrBatcherHandlerBase theHandler, ProcessFlowConfig theProcessFlowConfig, ProcessFlowNode theSourceNode, ProcessFlowNode theThreadStartNode, ProcessFlowNode theThreadPollNode, ProcessFlowNode theDestNode) throws Exception {
                IDXConfigManager cfgMan = IDXConfigManager.getInstance();
                String inboxDir = cfgMan.getInboxDirectory(getIDXDataSource());
                // The thread start triggers the poll node, and a validator step from the source
                // feeds that poll node, which becomes the node the later stages hang from.
                theProcessFlowConfig.addLink(theThreadStartNode, theThreadPollNode, "Trigger");
                createValidator(theHandler, theProcessFlowConfig, theSourceNode, theThreadPollNode, "Get from source [" + inboxDir + "]");
                return theThreadPollNode;
            }

            @Override
            public void addDistributeProcess(ProcessFlowConfig theProcessFlowConfig, ProcessFlowNode theDistributeNode, ProcessFlowNode theDestNode) throws Exception {
                theDistributeNode.setLabel("IDX Processor");

                IDXConfigManager cfgMan = IDXConfigManager.getInstance();
                String destDir = cfgMan.getInboxDirectory(getIDXDataSource());
                String ackDir = cfgMan.getOutboxDirectory(getIDXDataSource());

                // Link to destination
                theProcessFlowConfig.addLink(theDistributeNode, theDestNode,"Send to dest [" + destDir + "]");
                // Links go both ways between processor and destination: the send into the inbox
                // and the ack read back from the outbox.
                theProcessFlowConfig.addLink(theDestNode, theDistributeNode, "Get ack [" + ackDir + "]");

                // Add ack copy from PDR
                ProcessFlowNode archiveNode = theProcessFlowConfig.getNodeIfExistsById("ARCH");
                // The archive link is drawn only if an "ARCH" node already exists in the flow.
                if (archiveNode != null) theProcessFlowConfig.addLink(theDistributeNode, archiveNode, "Archive ack");
                ProcessFlowNode ackNode = null;
                String ackLabel = null;
                // A configured source ack dir points the ack at node "S1". Otherwise a local-copy
                // data source is used, found by label or created as node "ACK_COPY1". With neither
                // configured, no ack link is drawn.
                if (!Util.isBlank(getSourceAckDir())) {
                    ackNode = theProcessFlowConfig.getNodeById("S1");
                    ackLabel = "Store ack [" + getSourceAckDir() + "]";
                } else {
                    if (!Util.isBlank(itsAckFileLocalCopyDataSource)) {
                        ackNode = theProcessFlowConfig.findNodeByLabel(itsAckFileLocalCopyDataSource);
                        if (ackNode == null) {
                            ackNode = createDataSource("ACK_COPY1", "Ack Copy", itsAckFileLocalCopyDataSource, itsAckFileLocalCopyDir);
                        }
                        ackLabel = "Store acknowledgement";
                    }
                }

                if (ackNode != null) {
                    List xlator = getAckTranslator();

                    // When ack translators are configured, the link is drawn through their
                    // transform nodes under the "IDXACK" prefix; otherwise it is drawn directly.
                    if (xlator.size() > 0) {
                        addTransforms(pdrBatcherHandlerIDXSend.this, xlator, "IDXACK", theProcessFlowConfig, theDistributeNode, ackNode, ackLabel, false);
                    } else {
                        theProcessFlowConfig.addLink(theDistributeNode, ackNode, ackLabel);
                    }
                }
            }

            @Override
            public void addStatusTransform(ProcessFlowConfig theProcessFlowConfig, ProcessFlowNode theSourceNode, ProcessFlowNode theDistributeNode, ProcessFlowNode theDestinationNode) throws Exception {
                // Status translator transforms are drawn from the processor back to the source
                // node, labelled as status derived from the ack.
                addTransforms(pdrBatcherHandlerIDXSend.this, getFileStatusTranslator(), "STATUS",
                        theProcessFlowConfig, theDistributeNode, theSourceNode, "Status from Ack", false);
            }
        }.getProcessFlow(this);
    }
}
