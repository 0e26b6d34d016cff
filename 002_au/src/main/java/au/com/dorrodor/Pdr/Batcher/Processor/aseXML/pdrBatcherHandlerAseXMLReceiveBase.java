/*
 * Receives aseXML transaction files from a participant outbox. Files are filtered by extension and
 * against the destination listing, and a per-data-source flow-control watermark gates them. Each
 * accepted file is parsed, an acknowledgement is generated and re-parsed, the transaction is
 * delivered to its destinations, and the ack is sent back through the source connection.
 * processFileCheck runs before processSingleFileAction and stores watermark stats;
 * preProcessSourceDirList stores the source listing size; updatePerformanceDataDest later copies
 * both into performance records and clears the listing size. getProcessFlow draws the same path as
 * a diagram, with an ack processor node between distribution and the source.
 */
package au.com.dorrodor.Pdr.Batcher.Processor.aseXML;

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
 * Concrete subclasses only have to name the outbox extension to process; the other hooks have
 * defaults they may override.
 */
public abstract class pdrBatcherHandlerAseXMLReceiveBase extends pdrBatcherHandlerAseXMLBase {
	/**
	 * Once true, later first-target checks skip the outbox count update until resetFlowControl
	 * clears it; volatile so a reset from another thread is seen.
	 */
	private volatile boolean itsProcessFlowCountSet = false;
	private static Logger logger = LoggerFactory.getLogger(pdrBatcherHandlerAseXMLReceiveBase.class);
	
	public pdrBatcherHandlerAseXMLReceiveBase(pdrBatcherHandlerConfig theConfig) throws Exception {
		super(theConfig);
	}
	
	/**
	 * The same id keys the XML parser, ack writer, parser-factory lookups and the watermark set by
	 * setFlowControl.
	 */
	@Override
	protected String getSchemaDefinitionDataSource() {
		return getDataSourceId();
	}
	
	protected boolean requiresDestinationDirectoryListing() {
		return true;
	}
	
	protected boolean logDirectoryEntry() {
		return false;
	}
	
	/**
	 * Stores the number of entries in the destination listing as the watermark's participant
	 * outbox count, at most once per reset. A null listing leaves the flag false, so a later call
	 * can still set it; with no watermark the flag is still set and nothing is stored. Example: a
	 * listing of 12 entries stores 12.
	 */
	private void setFlowControl(Map<String, fsFileInfo> theDestDirListing) {
		if (!itsProcessFlowCountSet && theDestDirListing != null) {
			int fileCount = theDestDirListing.size();
			ProcessWatermark watermark = FlowControlManager.getInstance().getProcessWatermark(this.getSchemaDefinitionDataSource());
			if (watermark != null) {
				Util_Logger.info(logger, "Setting Participant Outbox directory file count to " + fileCount + " for process flow control");
				watermark.setParticipantOutboxFileCount(fileCount);
			}
			itsProcessFlowCountSet = true;
		}
	}
	
	protected boolean removeSourceFileAfterProcessing() {
		return false;
	}
	
	protected boolean downloadSourceFile() {
		return true;
	}
	
	protected void resetFlowControl() {
		itsProcessFlowCountSet = false;
	}
	
	protected abstract String getOutboxFileExtensionForProcessing();
	
	private String getProcessWatermarkLimitId() {
		// Process watermarks are per data source rather than per feed, so multiple participant inboxes can be polled for receival
		// to a single hub source
		return getDataSourceId();
	}
	
	/**
	 * Returns true only when the extension matches, the file is not already in the destination
	 * listing, and, on the first target, the watermark allows receipt or no watermark exists.
	 * Other targets skip the watermark test. Any exception is logged and yields false.
	 */
	@Override
	protected boolean processFileCheck(fsFileInfo theFile, Map<String, fsFileInfo> theDestDirListing, boolean theFirstTarget) {
		boolean processFile = false;
		ProcessWatermarkStats stats = null;
		try {
			if (theFirstTarget) {
				// First target being processed for this process flow, go ahead and configure the Flow Control so that it can
				// be picked up by the performance reports
				setFlowControl(theDestDirListing);
			}
			// The comparison ignores case, so "XML" and "xml" both match an extension of "xml".
			if (theFile.getExtension().equalsIgnoreCase(getOutboxFileExtensionForProcessing())) {
				// Test to see if this file exists in the inbox already. If it does, then we don't want to process it right now
				boolean exists = false;
				// With no listing nothing can clash, so the file counts as not present.
				if (theDestDirListing != null) {
					exists = theDestDirListing.containsKey(theFile.getFilename());
					if (!exists) {
						// See if it exists but with .xml apprended
						exists = theDestDirListing.containsKey(theFile.getName() + ".xml");
					}
					
				}
				if (!exists) {
					if (theFirstTarget) {
						FlowControlManager flowControl = FlowControlManager.getInstance();
						ProcessWatermark watermark = flowControl.getProcessWatermark(getProcessWatermarkLimitId());
						// The stats are a snapshot of the watermark at check time, later written
						// into the performance record for this file.
						if (watermark != null) {
							processFile = watermark.canReceiveFile();
							stats = new ProcessWatermarkStats();
							stats.lowMark = watermark.getOutboxLowMark();
							stats.highMark = watermark.getOutboxHighMark();
							stats.flowControlActive = watermark.getParticipantOutboxIsClearing();
							stats.fileCount = watermark.getParticipantOutboxFileCount();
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
		} catch (Exception ex) {
			Util_Logger.errorNoRaise(logger, ex, "Unable to perform file process check for [" + theFile.getFilename() + "] : " + ex.getMessage());
		}
		// Set on every call, even on failure, so stats from an earlier file are replaced by null
		// and not reported against this one.
		setLastFileWatermarkStats(stats);
		return processFile;
	}
	
	protected void startPollCycle(String theSourceDir) {
		// No action performed
	}
	
	/**
	 * Stores the directory name and its entry count; updatePerformanceDataDest reports the count
	 * once and then clears it.
	 */
	protected void preProcessSourceDirList(String theSourceDirName, List<fsFileInfo> theSourceDirList) {
		setLastSourceDirStats(theSourceDirName, theSourceDirList.size());
	}
	
	/**
	 * Watermark limits appear only when a watermark exists for this data source. The participant
	 * list is joined with commas, e.g. [P1, P2] gives "P1,P2".
	 */
	public List<AbstractMap.SimpleEntry<String, String>> reportSupplementalConfiguration() {
		List<AbstractMap.SimpleEntry<String, String>> retVal = new ArrayList<AbstractMap.SimpleEntry<String, String>>();
		ProcessWatermark watermark = FlowControlManager.getInstance().getProcessWatermark(this.getDataSourceId());
		if (watermark != null) {
			retVal.add(new AbstractMap.SimpleEntry<String, String>("Flow Control : OutboxLowWatermark", Integer.toString(watermark.getOutboxLowMark())));
			retVal.add(new AbstractMap.SimpleEntry<String, String>("Flow Control : OutboxHighWatermark", Integer.toString(watermark.getOutboxHighMark())));
		}
		if (getParticipantIdList().isEmpty() == false) {
			// ParticipantIDs are configured. Write out for reference
			retVal.add(new AbstractMap.SimpleEntry<String, String>("ActiveParticipantList", String.join(",", getParticipantIdList())));
		}
		return retVal;
	}
	
	/**
	 * Adds the outbox count only when the watermark has one, and reports ACTIVE while the outbox
	 * is clearing, otherwise MONITORING.
	 */
	public threadMonitorStatusItem getStatusReport() {
		threadMonitorStatusItem retVal = super.getStatusReport();
		ProcessWatermark watermark = FlowControlManager.getInstance().getProcessWatermark(this.getDataSourceId());
		if (watermark != null) {
			if (watermark.getParticipantOutboxFileCount() != null) {
				retVal.addItem("Flow Control : Outbox Count", watermark.getParticipantOutboxFileCount().intValue());
			}
			retVal.addItem("Flow Control : Outbox Flow Control", watermark.getParticipantOutboxIsClearing() ? "ACTIVE" : "MONITORING");
		}
		return retVal;
	}
	
	protected String resolveAEMOInbxDir(String theSourceDir, fsFileInfo theAckFile) throws Exception {
		// The ack destination is the configured source ack directory, resolved against the ack file; the source dir is not used
		String retVal = ConfigTokenResolver.process(getSourceAckDir(), theAckFile);
		return retVal;
	}
	
	/**
	 * Flow-control fields are written only when the last check left stats. The source listing
	 * count goes into just the first record after a listing, because it is cleared right after
	 * use.
	 */
	@Override
	protected void updatePerformanceDataDest(fsFileInfo theFile, pdrPerformanceRec theRecord) {
		ProcessWatermarkStats stats = this.getLastFileWatermarkStats();
		if (stats != null) {
			theRecord.setFlowControlLowMark(stats.lowMark);
			theRecord.setFlowControlHighMark(stats.highMark);
			theRecord.setFlowControlFileCount(stats.fileCount);
			theRecord.setHubDataSource(getSchemaDefinitionDataSource());
		}
		if (this.getLastSourceDirName() != null) {
			theRecord.setFlowControlSourceFileCount(this.getLastSourceDirListSize());
			setLastSourceDirStats(null, 0);
		}
	}
	
	/**
	 * Returns the destination put status for a valid document, or a default status when the
	 * document is invalid or any step throws. The ack is generated for every file, but it is only
	 * archived and sent back on the last target.
	 */
	@Override
	protected fsProcessStatus processSingleFileAction(fsConnectionInt theGetConnection, fsFileInfo theSourceFile, fsFileInfo theLocalFile, String theSourceDir, fsConnectionInt theDestConnection, String theDestinationDir, Map<String, fsFileInfo> theDestDirListing, boolean theFirstTarget, boolean theLastTarget, ValidationModuleResult theValidationResult) {
		fsProcessStatus stat = new fsProcessStatus();
		try {
			Util_Logger.info(logger, "Now commencing processing for %s", theSourceFile.getFilename());
			Date startDate = TimeManager.getCurrDate();
			xmlTransactionFileParser parser = new xmlTransactionFileParser(this.getSchemaDefinitionDataSource());
			aseXMLDocumentInfo docInfo = parser.Parse(theLocalFile.getPath(), true, this.getParticipantId(theSourceFile), theSourceFile.getName());
			// Both the source and local file infos carry the parsed transaction fields, so tokens
			// resolved against either see them.
			populateTransactionData(theSourceFile, docInfo);
			populateTransactionData(theLocalFile, docInfo);
			// Now generate the ack
			boolean success = docInfo.isValid();
			AckFileWriter ackGen = new AckFileWriter(this.getSchemaDefinitionDataSource());
			String ackFilename = getAckFilename(theSourceFile);
			String ackPath = getHoldingDir() + "/" + ackFilename;
			// The ack is written into the holding directory under the name from getAckFilename.
			ackGen.generateAck(ackPath, docInfo);
			// Re-parse the ack to ensure that it will work
			aseXMLDocumentInfo ackDocInfo = parser.Parse(ackPath, false, docInfo.getToName(), null);
			// Starts as a copy of the source file info, then takes its file parameters from the
			// written ack.
			fsFileInfo ackFileInfo = new fsFileInfo(theSourceFile);
			ackFileInfo.setFileParameters(new File(ackPath));
			
			// The event data is deep cloned so that changes made to the ack's event data do not
			// reach the local file's event data.
			ackFileInfo.setEventData(ObjectUtilities.deepClone(theLocalFile.getEventData()));
			populateTransactionData(ackFileInfo, ackDocInfo);
			ackFileInfo.addAPIHeaderValues(getSourceAckAPIHeaderValues());
			
			// Translate the ack if required
			fsFileInfo transformedAckFile = transformAckFile(ackFileInfo);
			// The transformed ack gets the ack's transaction fields again, since a transform may
			// return a different file info.
			populateTransactionData(transformedAckFile, ackDocInfo);
			// Exposes the final ack's parameters on the local file under the "ack" key.
			theLocalFile.addEventParameters(transformedAckFile, "ack");
			
			// Translate the status if defined
			processFileStatusTranslator(theLocalFile, success, null);
			
			if (success == true) {
				// Populate transaction fields for the Failed and Success file, so that they are available through TokenResolver
				populateTransactionData(theSourceFile, docInfo);
				
				if (theDestConnection.logOperations()) {
					Util_Logger.info(logger, "Now sending " + theLocalFile.getFilename() + " to " + theDestinationDir + " in thread " + this.getId());
				}
				// With overwrite allowed, an existing destination file of the same name is deleted
				// before the put.
				if (getConfig().AllowOverwrite) {
					if (theDestConnection.exists(theDestinationDir, theLocalFile.getFilename())) {
						theDestConnection.deleteFile(theDestinationDir, theLocalFile.getFilename());
					}
				}
				
				// The flag passed is true only on the last target while transaction archiving is
				// inactive.
				stat = theDestConnection.putFile(theLocalFile, theDestinationDir, theLastTarget && (getTransactionArchiveIsActive() == false), null);
				// With auto-configure on, the document's to-name is added to the list from
				// getParticipantIdList when missing; the list is changed in place.
				if (BatcherDOMParserFactory.getInstance().getParticipantAutoConfigure(this.getSchemaDefinitionDataSource()) == true) {
					// Participants are auto configured, so add the participant to our list if not already in there
					String inboundParticipantId = docInfo.getToName();
					List<String> participantList = getParticipantIdList();
					if (participantList.contains(inboundParticipantId) == false) {
						Util_Logger.info(logger, "Detected transaction from ParticipantID [" + inboundParticipantId + "] from source [" + this.getDataSourceId() + "], adding to configured participant list");
						participantList.add(inboundParticipantId);
					}
				}
				// Counting only on the first target keeps a file with several destinations from
				// raising the inbox count more than once.
				if (theFirstTarget) {
					String flowControlId = getProcessWatermarkLimitId();
					FlowControlManager flowControl = FlowControlManager.getInstance();
					ProcessWatermark watermark = flowControl.getProcessWatermark(flowControlId);
					if (watermark != null) {
						// Update Flow Control inbox stats
						watermark.incrementInboxFileCount();
					}
				}
			}
			// Ack work happens once per source file, after every destination has been handled.
			if (theLastTarget) {
				// Work out where our acknowledgement will be needing to go
				
				// Optionally archive the acknowledgement locally before it is sent
				Date theLocalCopyStartDate = null;
				Date theLocalCopyEndDate = null;
				// The connection is freed in the finally block even if the put fails; the failure
				// then reaches the outer catch, and the ack is not sent.
				if (this.itsAckFileLocalCopyDataSourceFactory != null) {
					fsConnectionInt connection = null;
					String localCopyDestDir = ConfigTokenResolver.process(this.itsAckFileLocalCopyDir, transformedAckFile);
					try {
						connection = this.itsAckFileLocalCopyDataSourceFactory.getConnection(this.itsAckFileLocalCopyDataSource);
						Util_Logger.info(logger, "Archiving acknowledgement file [" + transformedAckFile.getFilename() + "] to " + localCopyDestDir);
						theLocalCopyStartDate = TimeManager.getCurrDate();
						connection.putFile(transformedAckFile, localCopyDestDir, false, null);
						theLocalCopyEndDate = TimeManager.getCurrDate();
					}
					finally {
						this.itsAckFileLocalCopyDataSourceFactory.freeConnection(connection);				
					}
				}
				String transactionArchiveSourceDir = null;
				String transactionArchiveDir = getTransactionArchiveDir(transformedAckFile);
				// The ack is sent for audit only when both the archive directory and its target
				// directory resolve to non-blank values.
				if ((Util.isBlank(transactionArchiveDir) == false)) {
					transactionArchiveSourceDir = getTransactionArchiveTargetDir(transactionArchiveDir);
				}
				if (Util.isBlank(transactionArchiveSourceDir) == false) {
					sendFileForAuditTrail(transformedAckFile, transactionArchiveSourceDir, false);
				}
				String aeInbxDir = resolveAEMOInbxDir(theSourceDir, transformedAckFile);				
				Util_Logger.info(logger, "Now sending acknowledgement [" + transformedAckFile.getFilename() + "] to " + aeInbxDir + " in thread " + this.getId());				
				Date theSendStartDate = TimeManager.getCurrDate();
				// The ack goes back over the source (get) connection, to the directory from
				// resolveAEMOInbxDir.
				theGetConnection.putFile(transformedAckFile, aeInbxDir, true, null);
				Date theSendEndDate = TimeManager.getCurrDate();
				
				// Update Performance data
				pdrMonitorManager monitor = pdrMonitorManager.getInstance();
				// Both records share one random gateway id. The local copy, when made, is leg 1
				// and the hub send leg 2; without a local copy the hub send is leg 1.
				int legCounter = 0;
				String gatewayTransactionId = UUID.randomUUID().toString();				
				pdrPerformanceRec mcPerformanceRec = new pdrPerformanceRec();
				mcPerformanceRec.setThreadId(Integer.toString(this.getId()));
				// The thread dates span the whole file, from parsing to the end of the ack send.
				mcPerformanceRec.setThreadProcessStartDate(startDate);
				mcPerformanceRec.setThreadProcessEndDate(theSendEndDate);
				mcPerformanceRec.setFilename(transformedAckFile.getName());
				mcPerformanceRec.setFileExtension(transformedAckFile.getExtension());
				mcPerformanceRec.setTransactionMetaData(transformedAckFile.getTransactionMetaData());
				mcPerformanceRec.setJobType("UPLOAD");
				mcPerformanceRec.setJobSize(transformedAckFile.getSize());
				mcPerformanceRec.setJobSizeUnits(pdrPerformanceJobSizeUnits.BYTES);
				mcPerformanceRec.setContentCreationDate(transformedAckFile.getModifiedDate());
				mcPerformanceRec.setTransactionArchiveDir(transactionArchiveDir);
								
				if (theLocalCopyStartDate != null) {
					mcPerformanceRec.setDataSource(this.itsAckFileLocalCopyDataSource);
					mcPerformanceRec.setStartDate(theLocalCopyStartDate);
					mcPerformanceRec.setEndDate(theLocalCopyEndDate);	
					mcPerformanceRec.setGatewayTransactionId(gatewayTransactionId);
					mcPerformanceRec.setGatewayTransactionLeg(++legCounter);
					monitor.addPerformanceRecord(mcPerformanceRec);	
				}
				
				// A deep clone keeps the hub record from sharing state with the record already
				// handed to the monitor.
				pdrPerformanceRec hubPerformanceRec = ObjectUtilities.deepClone(mcPerformanceRec);		
				// The data source is the Hub
				hubPerformanceRec.setDataSource(this.getDataSourceId());
				hubPerformanceRec.setStartDate(theSendStartDate);
				hubPerformanceRec.setEndDate(theSendEndDate);		
				hubPerformanceRec.setGatewayTransactionId(gatewayTransactionId);
				hubPerformanceRec.setGatewayTransactionLeg(++legCounter);
				monitor.addPerformanceRecord(hubPerformanceRec);
			} // end if last target
		} catch (Exception ex) {
			Util_Logger.errorNoRaise(logger, ex, "Detected error receiving aseXML transaction [" + theLocalFile.getFilename() + "]: " + ex.getMessage() + " in thread " + this.getId());
			// Discards any partly filled status so the caller sees a default result.
			stat = new fsProcessStatus();
		}
		return stat;
	}
	
	/**
	 * The anonymous subclass overrides diagram steps so the ack processor appears between
	 * distribution, destination, archive and the source node.
	 */
	@Override
	public ProcessFlowConfig getProcessFlow() throws Exception {
		 pdrBatcherHandlerProcessFlow theFlow = new pdrBatcherHandlerProcessFlow() {
			 // addStatusTransform and addNodesPostAck look up the node that addDistributeProcess
			 // creates with this id, so that step must come first.
			 public static final String NODE_ACK_PROCESS = "ACK_PROC";
				@Override
				public ProcessFlowNode createDataSource(String theNodeId, String theLabel, String theDataSourceId, String theDir) {
					// Strip the aseXML outbox directory from the displayed base directory
					DataSourceConfigBase datasource = FilesystemManager.getInstance().getDataSourceConfig(theDataSourceId);
					// Get the applicable aseXML parser. This tells us the specific outbox and inbox directories that we need to use for this source				
					String aseXMLOutboxDir = BatcherDOMParserFactory.getInstance().getOutboxDirectory(getSchemaDefinitionDataSource());
					String directory = theDir;
					// Strips the outbox suffix only when present; e.g. theDir "/base/OUT" with
					// outbox directory "OUT" shows "/base/".
					if (directory.endsWith(aseXMLOutboxDir)) {
						directory = theDir.substring(0, theDir.length() - aseXMLOutboxDir.length());
					}
					ProcessFlowNode retVal = new ProcessFlowNode(theNodeId, ProcessFlowShapeEnum.leanr, theLabel + "\nName : " + theDataSourceId + "\nProtocol : " + datasource.Protocol + "\nBase Dir : " + directory, ProcessFlowStyleEnum.SOURCE);	
					return retVal;
				}

				@Override
				public ProcessFlowNode addNodesPreTransform(pdrBatcherHandlerBase theBatcher, ProcessFlowConfig theConfig, ProcessFlowNode theSourceNode, ProcessFlowNode theThreadControlNode, ProcessFlowNode theSourceControlNode, ProcessFlowNode theDestNode) throws Exception {
					// Links thread control to source control, adds the validator from source, and
					// returns the source control node for later steps to attach to.
					String aseXMLOutboxDir = BatcherDOMParserFactory.getInstance().getOutboxDirectory(getSchemaDefinitionDataSource());
					theConfig.addLink(theThreadControlNode, theSourceControlNode, "Trigger");
					createValidator(theBatcher, theConfig, theSourceNode, theSourceControlNode, "Get from source [" + aseXMLOutboxDir + "]");
					return theSourceControlNode;
				}

				@Override
				public void addDistributeProcess(ProcessFlowConfig theConfig, ProcessFlowNode theDistributeNode, ProcessFlowNode theDestNode) throws Exception {
					// Add the flow from the distribution processor to the destination
					theDistributeNode.setLabel("aseXML Processor");	
					BatcherDOMParserFactory factory = BatcherDOMParserFactory.getInstance();
					String aseXMLInboxDir = factory.getInboxDirectory(getSchemaDefinitionDataSource());
					factory.getOutboxDirectory(getSchemaDefinitionDataSource());
					theConfig.addLink(theDistributeNode, theDestNode, "Send to dest");
					
					// Now add the processing for generating and sending the ack
					ProcessFlowNode ackProcessor = new ProcessFlowNode(NODE_ACK_PROCESS, ProcessFlowShapeEnum.rect, "Ack Processor", ProcessFlowStyleEnum.PROCESS);
					theConfig.addLink(theDistributeNode, ackProcessor, "Generate Ack");
					// Acks can optionally be copied locally
					if (Util.isBlank(itsAckFileLocalCopyDataSource) == false) {
						// Ack local copy has been configured
						ProcessFlowNode ackArchiveNode = theConfig.findNodeByLabel(itsAckFileLocalCopyDataSource);
						if (ackArchiveNode == null) {
							// Ack Archive node doesn't exist yet, so create it
							ackArchiveNode = createDataSource("ACK_COPY1", "Ack Copy", itsAckFileLocalCopyDataSource, itsAckFileLocalCopyDir);
						}
						
						List ackTransformers = getAckTranslator();
						String ackTransformName = "Store ack";
						// With translators configured the ack passes through a transform chain to
						// the copy node; otherwise it links straight to it.
						if (ackTransformers.size() > 0) {
							// Transformers found
							this.addTransforms(pdrBatcherHandlerAseXMLReceiveBase.this, ackTransformers, "ASEXMLACK", theConfig, ackProcessor, ackArchiveNode, ackTransformName, false);
						}
						else {
							// No transform configured. Just send it
							theConfig.addLink(ackProcessor, ackArchiveNode, ackTransformName);
						}
					}
					
					// The archive link appears only when a node with id "ARCH" already exists.
					ProcessFlowNode transactionArchiveNode = theConfig.getNodeIfExistsById("ARCH");
					if (transactionArchiveNode != null) {
						theConfig.addLink(ackProcessor, transactionArchiveNode, "Archive ack");
					}
					String ackSendName = "Send ack [" + aseXMLInboxDir + "]";
					// The send link points back at node "S1", which getNodeById must find.
					theConfig.addLink(ackProcessor, theConfig.getNodeById("S1"), ackSendName);
				}

				@Override
				public void addStatusTransform(ProcessFlowConfig theConfig, ProcessFlowNode theSourceNode, ProcessFlowNode theDistributeNode, ProcessFlowNode theDestNode) throws Exception {
					// Status translators chain from the ack node to the destination, since status
					// is derived from the ack outcome.
					ProcessFlowNode ackNode = theConfig.getNodeById(NODE_ACK_PROCESS);
					this.addTransforms(pdrBatcherHandlerAseXMLReceiveBase.this, pdrBatcherHandlerAseXMLReceiveBase.this.getFileStatusTranslator(), "STATUS", theConfig, ackNode, theDestNode, "Status from Ack", false);
				}

				@Override
				public void addNodesPostAck(ProcessFlowConfig theConfig, ProcessFlowNode theSourceNode, ProcessFlowNode theSourceControlNode, boolean theDeleteFromSource, String theFileAction) throws Exception {
					// Attach the post-ack nodes to the ack processor rather than the source control node
					super.addNodesPostAck(theConfig, theSourceNode, theConfig.getNodeById(NODE_ACK_PROCESS), theDeleteFromSource, theFileAction);
				}
				
		 	};
		 	// Builds the diagram from this handler's configuration using the overrides above.
		 	return theFlow.getProcessFlow(this);
	}
}
