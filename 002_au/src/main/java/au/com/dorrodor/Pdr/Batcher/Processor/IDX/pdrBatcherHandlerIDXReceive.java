/*
 * Handles one inbound IDX JSON transaction per call and builds the matching process-flow diagram.
 * processSingleFileAction parses and validates the file, and writes an acknowledgement unless the
 * transaction is fire and forget. A valid payload goes to the destination, and an invalid
 * fire-and-forget payload goes to the error folder. On the last target the acknowledgement is
 * optionally copied locally, archived, uploaded back through the source connection to the inbox
 * directory, and timed in performance records. The small overrides switch off destination listings
 * and per-file checks and ask for each source file to be downloaded and then removed.
 */
package au.com.dorrodor.Pdr.Batcher.Processor.IDX;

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
import au.com.dorrodor.Common.ValidationModule.ValidationModuleResult;
import au.com.dorrodor.Pdr.Batcher.IO.pdrBatcherDataIOManager;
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
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents a batcher handler for the IDX receive type
 *
 */
public class pdrBatcherHandlerIDXReceive extends pdrBatcherHandlerIDXBase
{
	private static Logger logger = LoggerFactory.getLogger(pdrBatcherHandlerIDXReceive.class);	
	
	/**
	 * Class constructor
	 * 
	 * @param theConfig The handler configuration
	 * @throws Exception
	 */
	public pdrBatcherHandlerIDXReceive(pdrBatcherHandlerConfig theConfig) throws Exception
	{
		super(theConfig);
		
		// A missing participant list is only logged and does not stop construction. Event-only
		// schedules are exempt, and processSingleFileAction later adds participant ids it sees at
		// runtime.
		if (!getScheduleModeIsEventOnly() && getParticipantIdList().size() == 0)
			Util_Logger.error(logger, "Missing configuration for [batcher_thread_" + theConfig.ThreadId + "_participant_list]");
	}
	
	/* (non-Javadoc)
	 * @see au.com.dorrodor.Pdr.Batcher.Processor.pdrBatcherHandlerBase#requiresDestinationDirectoryListing()
	 */
	protected boolean requiresDestinationDirectoryListing()
	{
		// No listing is needed because processFileCheck ignores the destination listing it is
		// given.
		return false;
	}

	/* (non-Javadoc)
	 * @see au.com.dorrodor.Pdr.Batcher.Processor.pdrBatcherHandlerBase#removeSourceFileAfterProcessing()
	 */
	protected boolean removeSourceFileAfterProcessing()
	{
		// Each source file is removed once processed, so a failure must show in the returned
		// status for the file to be kept.
		return true;
	}

	/* (non-Javadoc)
	 * @see au.com.dorrodor.Pdr.Batcher.Processor.pdrBatcherHandlerBase#logDirectoryEntry()
	 */
	protected boolean logDirectoryEntry()
	{
		return false;
	}

	/* (non-Javadoc)
	 * @see au.com.dorrodor.Pdr.Batcher.Processor.pdrBatcherHandlerBase#downloadSourceFile()
	 */
	protected boolean downloadSourceFile()
	{
		return true;
	}

	/* (non-Javadoc)
	 * @see au.com.dorrodor.Pdr.Batcher.Processor.pdrBatcherHandlerBase#startPollCycle(java.lang.String)
	 */
	protected void startPollCycle(String theSourceDir) 
	{
	}

	/* (non-Javadoc)
	 * @see au.com.dorrodor.Pdr.Batcher.Processor.pdrBatcherHandlerBase#processFileCheck(au.com.dorrodor.Common.FileSystem.fsFileInfo, java.util.Map, boolean)
	 */
	protected boolean processFileCheck(fsFileInfo theFile, Map<String, fsFileInfo> theDestDirListing, boolean theFirstTarget)
	{
		// Every file is accepted, with no filtering by name or by what is already at the
		// destination.
		return true;
	}
	
	/* (non-Javadoc)
	 * @see au.com.dorrodor.Pdr.Batcher.Processor.pdrBatcherHandlerBase#preProcessSourceDirList(java.lang.String, java.util.List)
	 */
	protected void preProcessSourceDirList(String theSourceDir, List<fsFileInfo> theSourceDirList) 
	{
	}	
	
	/**
	 * Resolves the AEMO inbox directory.
	 *
	 * @param theSourceDirectory the source directory
	 * @param theAckFile the acknowledgement file
	 * @return the string
	 * @throws Exception the exception
	 */
	protected String resolveAEMOInbxDir(String theSourceDirectory, fsFileInfo theAckFile) throws Exception
	{
		// The inbox directory is derived from the source directory by swapping the outbox segment.
		// For example, with outbox "Outbox" and inbox "Inbox", the source "/hub/Outbox/p1" becomes
		// "/hub/Inbox/p1".
		IDXConfigManager mgr = IDXConfigManager.getInstance();
		String outboxDir = mgr.getOutboxDirectory(getIDXDataSource());
		
		String retVal = theSourceDirectory;
		// The contains test is case-sensitive, while the replacement matches case-insensitively
		// and uses the outbox value as a regular expression. When the outbox segment is absent,
		// the configured source ack directory is resolved using the ack file's tokens instead.
		if (theSourceDirectory.contains(outboxDir))
			retVal = theSourceDirectory.replaceFirst("(?i)" + outboxDir, mgr.getInboxDirectory(getIDXDataSource()));
		else
			retVal = ConfigTokenResolver.process(getSourceAckDir(), theAckFile);
		
		return retVal;		
	}
	
	/* (non-Javadoc)
	 * @see au.com.dorrodor.Pdr.Batcher.Processor.pdrBatcherHandlerBase#updatePerformanceDataDest(au.com.dorrodor.Common.FileSystem.fsFileInfo, au.com.dorrodor.Pdr.Common.Monitor.pdrPerformanceRec)
	 */
	protected void updatePerformanceDataDest(fsFileInfo theFile, pdrPerformanceRec theRecord)
	{
		// Performance records for the destination leg are tagged with the IDX data source, not the
		// batcher's own data source id.
		theRecord.setHubDataSource(getIDXDataSource());
	}
	

	/* (non-Javadoc)
	 * @see au.com.dorrodor.Pdr.Batcher.Processor.pdrBatcherHandlerBase#processSingleFileAction(au.com.dorrodor.Common.FileSystem.fsConnectionInt, au.com.dorrodor.Common.FileSystem.fsFileInfo, au.com.dorrodor.Common.FileSystem.fsFileInfo, java.lang.String, au.com.dorrodor.Common.FileSystem.fsConnectionInt, java.lang.String, java.util.Map, boolean, boolean, au.com.dorrodor.Common.ValidationModule.ValidationModuleResult)
	 */
	@SuppressWarnings("deprecation")
	protected fsProcessStatus processSingleFileAction(fsConnectionInt theSourceFileConnection, fsFileInfo theSourceFile,
			fsFileInfo theFile, String theSourceDir, fsConnectionInt theDestFileConnection, String theDestDir,
			Map<String, fsFileInfo> theDestDirListing, boolean theFirstTarget, boolean theLastTarget,
			ValidationModuleResult theValidationResult)
	{
		// This default status is what comes back for an invalid transaction that is not fire and
		// forget, and for any failure.
		fsProcessStatus resultStatus = new fsProcessStatus();
		
		try
		{
			Util_Logger.info(logger, "Now commencing processing for %s", theSourceFile.getFilename());
			// This start time becomes the thread start time of the acknowledgement performance
			// records.
			Date start1 = TimeManager.getCurrDate();
	
			JSONDocumentParser parser = new JSONDocumentParser();
			// The parse result carries the validity flag and the error message used below. The
			// business function id comes from the local file here but from the source file when
			// the ack is parsed.
			IDXDocumentInfo idxDocInfo = parser.parser(theFile.getPath(), getJsonSchemaConfig(), getBusinessFunctionId(theFile));
			// Both the remote source entry and the local file get the transaction data, so later
			// token resolution works on either.
			populateTransactionData(theSourceFile, idxDocInfo);
			populateTransactionData(theFile, idxDocInfo);
			boolean valid = idxDocInfo.isValid();
			
			// Generate the ack, unless the transaction is fire and forget
			fsFileInfo ackFile = null;
			
			// The ack is produced whether or not the document is valid, so invalid transactions
			// are still acknowledged.
			if (!isFireAndForget(theSourceFile))
			{
				IDXAckFileWriter ackWriter = new IDXAckFileWriter(getIDXDataSource());
				// For example, a source named "tx42" gets an ack written to "<holding
				// dir>/tx42_ack.json".
				String resultFileName = theSourceFile.getName() + "_ack.json";
				String path = getHoldingDir() + '/' + resultFileName;
		
				ackWriter.generateAck(path, idxDocInfo);
		
				// The written ack is parsed again, so its transaction data reflects the ack
				// content rather than the request.
				IDXDocumentInfo idxDocInfoPostXform = parser.parser(path, getJsonSchemaConfig(), getBusinessFunctionId(theSourceFile));
				
				// The copy keeps the request's metadata but points at the ack path. Deep-cloning
				// the event data means later changes to one file's events do not appear in the
				// other.
				fsFileInfo ackResultFile = new fsFileInfo(theFile);
				ackResultFile.setFileParameters(new File(path));
				ackResultFile.setEventData(ObjectUtilities.deepClone(theFile.getEventData()));
				
				populateTransactionData(ackResultFile, idxDocInfoPostXform);
				ackResultFile.addAPIHeaderValues(getSourceAckAPIHeaderValues());
				
				// The ack translators may return a different file object, so transaction data is
				// applied again to the result.
				ackFile = transformAckFile(ackResultFile);
				populateTransactionData(ackFile, idxDocInfoPostXform);
	
				// Attaching the final ack under "ack" lets later event handling of the payload
				// reach it.
				theFile.addEventParameters(ackFile, "ack");								
			}
			
			// The file status translator runs for every file, valid or not, before anything is
			// sent.
			processFileStatusTranslator(theFile, valid, null);
	
			if (valid)
			{
				populateTransactionData(theSourceFile, idxDocInfo);
				
				// Send the payload
				
				if (theDestFileConnection.logOperations())
					Util_Logger.info(logger, "Now sending " + theFile.getFilename() + " to " + theDestDir + " in thread " + getId());
				
				// With overwrite allowed, an existing destination file of the same name is deleted
				// first instead of colliding with the upload.
				if (getConfig().AllowOverwrite)
				{
					if (theDestFileConnection.exists(theDestDir, theFile.getFilename()))
						theDestFileConnection.deleteFile(theDestDir, theFile.getFilename());
				}				
				
				// The third argument is true only on the last target while transaction archiving
				// is inactive.
				resultStatus = theDestFileConnection.putFile(theFile, theDestDir, theLastTarget && !getTransactionArchiveIsActive(), null);
				
				String participantId = getParticipantId(theSourceFile);
				List<String> participantIdList = getParticipantIdList();
				
				// A participant id that is not yet known is appended to the list from
				// getParticipantIdList. The contains check keeps duplicates out.
				if (!participantIdList.contains(participantId))
				{
					Util_Logger.info(logger, "Detected transaction from ParticipantID [" + participantId + "] from source [" + getDataSourceId() + "], adding to configured participant list");
					participantIdList.add(participantId);	
				}
			}
			else if (isFireAndForget(theSourceFile))
			{
				// An invalid fire-and-forget file has no ack to report the problem, so it is moved
				// to the error folder and flagged as a reject.
				Util_Logger.warning(logger, "Detected invalid IDX fire and forget transaction [%s] : %s", theFile.getFilename(), idxDocInfo.getErrorMessage());
				
				pdrBatcherDataIOManager io = pdrBatcherDataIOManager.getInstance();
				io.getProvider().moveToErrorFolder(theFile);
				resultStatus.setProcessFireAndForgetReject();
			}
			
			// The ack is delivered only once, on the last target, even when a transaction goes to
			// several targets. Fire-and-forget files never reach this block because they have no
			// ack.
			if (theLastTarget && ackFile != null)
			{
				Date itsArchiveStartDate = null;
				Date itsArchiveEndDate = null;
				
				// The local ack copy is optional. The connection is freed in finally, but a failed
				// copy still reaches the outer catch and skips the ack upload.
				if (itsAckFileLocalCopyDataSourceFactory != null)
				{
					fsConnectionInt fci = null;
					String dest = ConfigTokenResolver.process(itsAckFileLocalCopyDir, ackFile);
					
					try
					{
						fci = itsAckFileLocalCopyDataSourceFactory.getConnection(itsAckFileLocalCopyDataSource);
	
						// Generate a performance event and log
						Util_Logger.info(logger, "Archiving acknowledgement file [" + ackFile.getFilename() + "] to " + dest);
						itsArchiveStartDate = TimeManager.getCurrDate();
	
						fci.putFile(ackFile, dest, false, null);
						
						itsArchiveEndDate = TimeManager.getCurrDate();
					}
					finally
					{
						itsAckFileLocalCopyDataSourceFactory.freeConnection(fci);
					}
				}
				
				String itsTransactionArchiveTargetDir = null;
				// An audit copy is sent only when both the archive directory and its resolved
				// target are non-blank.
				String xformArchiveDir = getTransactionArchiveDir((ackFile));
				
				if (!Util.isBlank(xformArchiveDir))
					itsTransactionArchiveTargetDir = getTransactionArchiveTargetDir(xformArchiveDir);

				if (!Util.isBlank(itsTransactionArchiveTargetDir))
					sendFileForAuditTrail(ackFile, itsTransactionArchiveTargetDir, false);					
				
				// The ack returns over the source connection, to the inbox directory that pairs
				// with the outbox it came from.
				String aemoInboxDir = resolveAEMOInbxDir(theSourceDir, ackFile);
				
				Util_Logger.info(logger, "Now sending acknowledgement [" + ackFile.getFilename() + "] to " + aemoInboxDir + " in thread " + getId());
				Date itsUploadStartDate = TimeManager.getCurrDate();
				theSourceFileConnection.putFile(ackFile, aemoInboxDir, true, null);
				Date itsUploadEndDate = TimeManager.getCurrDate();
	
				pdrMonitorManager mgr = pdrMonitorManager.getInstance();
				// Legs are numbered in order. With a local copy, the copy is leg 1 and the upload
				// is leg 2; without one, the upload is leg 1. Both legs share one random gateway
				// id.
				int gatewayLeg = 0;
	
				String gatewayId = UUID.randomUUID().toString();
	
				// This record holds the fields common to both legs, and the upload record is
				// cloned from it.
				pdrPerformanceRec savedPerfObj = new pdrPerformanceRec();
				savedPerfObj.setThreadId(Integer.toString(getId()));
				savedPerfObj.setThreadProcessStartDate(start1);
				savedPerfObj.setThreadProcessEndDate(itsUploadEndDate);
				savedPerfObj.setFilename(ackFile.getName());
				savedPerfObj.setFileExtension(ackFile.getExtension());
				savedPerfObj.setTransactionMetaData(ackFile.getTransactionMetaData());
				savedPerfObj.setJobType("UPLOAD");
				savedPerfObj.setJobSize(ackFile.getSize());
				savedPerfObj.setJobSizeUnits(pdrPerformanceJobSizeUnits.BYTES);
				savedPerfObj.setContentCreationDate(ackFile.getModifiedDate());
				savedPerfObj.setTransactionArchiveDir(xformArchiveDir);
	
				if (itsArchiveStartDate != null)
				{
					savedPerfObj.setDataSource(itsAckFileLocalCopyDataSource);
					savedPerfObj.setStartDate(itsArchiveStartDate);
					savedPerfObj.setEndDate(itsArchiveEndDate);
					savedPerfObj.setGatewayTransactionId(gatewayId);
					savedPerfObj.setGatewayTransactionLeg(++gatewayLeg);
					mgr.addPerformanceRecord(savedPerfObj);				
				}
	
				// The archive record was already handed to the monitor, so the upload leg uses a
				// deep clone rather than changing that record.
				pdrPerformanceRec rec = ObjectUtilities.deepClone(savedPerfObj);
				rec.setDataSource(getDataSourceId());
				rec.setStartDate(itsUploadStartDate);
				rec.setEndDate(itsUploadEndDate);
				rec.setGatewayTransactionId(gatewayId);
				rec.setGatewayTransactionLeg(++gatewayLeg);
				mgr.addPerformanceRecord(rec);				
			}
		}
		catch (Exception e)
		{
			// Every failure is logged and swallowed. The caller gets the default status, even
			// when the payload was already sent, so the source file is kept.
			Util_Logger.errorNoRaise(logger, e, "Detected error receiving IDX transaction [" + theFile.getFilename() + "]: " + e.getMessage() + " in thread " + getId());
			resultStatus = new fsProcessStatus();
		}
	
		return resultStatus;
	}		
	
	/* (non-Javadoc)
	 * @see au.com.dorrodor.Pdr.Batcher.Processor.pdrBatcherHandlerBase#startDestinationDir(au.com.dorrodor.Common.FileSystem.fsConnectionInt, java.lang.String)
	 */
	protected void startDestinationDir(fsConnectionInt theDestFileConnection, String theDestDir) throws Exception
	{
	}
	
	/* (non-Javadoc)
	 * @see au.com.dorrodor.Pdr.Batcher.Processor.pdrBatcherHandlerBase#completeDestinationDir(au.com.dorrodor.Common.FileSystem.fsConnectionInt, java.lang.String)
	 */
	protected void completeDestinationDir(fsConnectionInt theDestFileConnection, String theDestDir) throws Exception 
	{
	}
	
	/* (non-Javadoc)
	 * @see au.com.dorrodor.Pdr.Batcher.Processor.pdrBatcherHandlerBase#completePollCycle(java.lang.String)
	 */
	protected void completePollCycle(String theSourceDir) {
	}	
	
	/* (non-Javadoc)
	 * @see au.com.dorrodor.Pdr.Batcher.Processor.pdrBatcherHandlerBase#getProcessFlow()
	 */
	public ProcessFlowConfig getProcessFlow() throws Exception 
	{
		// An anonymous flow builder overrides the diagram steps so the ack path shows as its own
		// branch, then builds the flow for this handler.
		return new pdrBatcherHandlerProcessFlow() {
			// Later steps look up the ack processor node by this id.
			final public static String NODE_ACK_PROCESS = "ACK_PROC"; 
			
			@Override
			public ProcessFlowNode createDataSource(String theNodeId, String theLabel, String theDataSourceId, String theBaseDir)
			{
				// The node label lists the data source name, protocol and base directory. A
				// trailing outbox segment is stripped, so "/data/idx/outbox" with outbox "outbox"
				// shows as "/data/idx/".
				DataSourceConfigBase itsSourceConfig = FilesystemManager.getInstance().getDataSourceConfig(theDataSourceId);
				
				String itsOutboxDir = IDXConfigManager.getInstance().getOutboxDirectory(getIDXDataSource());
				
				String sourceFileDesc = theLabel + "\nName : " + theDataSourceId + "\nProtocol : " + itsSourceConfig.Protocol + "\nBase Dir : ";
				String baseDir = theBaseDir;
				
				if (baseDir.endsWith(itsOutboxDir))
					baseDir = theBaseDir.substring(0, theBaseDir.length() - itsOutboxDir.length());
				
				sourceFileDesc += baseDir;
				
				return new ProcessFlowNode(theNodeId, ProcessFlowShapeEnum.leanr, sourceFileDesc, ProcessFlowStyleEnum.SOURCE);
			}
			
			@Override
			public ProcessFlowNode addNodesPreTransform(pdrBatcherHandlerBase bh , ProcessFlowConfig thePC, ProcessFlowNode theSourceNode, ProcessFlowNode theSourceController,ProcessFlowNode theSource, ProcessFlowNode theDest) throws Exception 
			{
				String itsOutboxDir = IDXConfigManager.getInstance().getOutboxDirectory(getIDXDataSource());
				// The source node is linked to its trigger and a validator labelled with the
				// outbox directory, then returned unchanged as the node the next steps attach to.
				thePC.addLink(theSourceController, theSource, "Trigger");
				
				createValidator(bh, thePC, theSourceNode, theSource, "Get from source [" + itsOutboxDir + "]");
				return theSource;
			}
			
			/* (non-Javadoc)
			 * @see au.com.dorrodor.Pdr.Batcher.Processor.pdrBatcherHandlerProcessFlow#addDistributeProcess(au.com.dorrodor.Pdr.Common.Config.ProcessFlowConfig, au.com.dorrodor.Pdr.Common.Config.ProcessFlowNode, au.com.dorrodor.Pdr.Common.Config.ProcessFlowNode)
			 */
			@Override
			public void addDistributeProcess(ProcessFlowConfig thePC, ProcessFlowNode theProcessNode, ProcessFlowNode theDestNode) throws Exception 
			{
				theProcessNode.setLabel("IDX Processor");
				
				IDXConfigManager mgr = IDXConfigManager.getInstance();
				String itsInboxDir = mgr.getInboxDirectory(getIDXDataSource());
				mgr.getOutboxDirectory(getIDXDataSource());
				
				thePC.addLink(theProcessNode, theDestNode, "Send to dest");

				// Every run of this step adds the ack processor branch, whatever the handler
				// configuration.
				ProcessFlowNode ackNode = new ProcessFlowNode(NODE_ACK_PROCESS, ProcessFlowShapeEnum.rect, "Ack Processor", ProcessFlowStyleEnum.PROCESS);
				thePC.addLink(theProcessNode, ackNode, "Generate Ack");

				// An existing node for the local-copy data source is reused by label. Otherwise a
				// new node "ACK_COPY1" is created for it.
				if (!Util.isBlank(itsAckFileLocalCopyDataSource))
				{
					ProcessFlowNode destArchiveNode = thePC.findNodeByLabel(itsAckFileLocalCopyDataSource);
					
					if (destArchiveNode == null)
						destArchiveNode = createDataSource("ACK_COPY1", "Ack Copy", itsAckFileLocalCopyDataSource, itsAckFileLocalCopyDir);
	
					List xForms = getAckTranslator();
					String label = "Store ack";
					
					// Configured ack translators are drawn as transform nodes between the ack
					// processor and the copy node. Without translators, the ack processor links
					// straight to the copy node.
					if (xForms.size() > 0)
						addTransforms(pdrBatcherHandlerIDXReceive.this, xForms, "IDXACK", thePC, ackNode, destArchiveNode, label, false);
					else
					{
						thePC.addLink(ackNode, destArchiveNode, label);
					}
				}
				
				// The "Archive ack" link is drawn only when the flow already holds a node with id
				// "ARCH".
				ProcessFlowNode destArchiveNode2 = thePC.getNodeIfExistsById("ARCH");
				
				if (destArchiveNode2 != null)
					thePC.addLink(ackNode, destArchiveNode2, "Archive ack");				
				
				String inboxDesc = "Send ack [" + itsInboxDir + "]";
	
				// The final link goes from the ack processor to the node with id "S1", labelled
				// with the inbox directory.
				thePC.addLink(ackNode, thePC.getNodeById("S1"), inboxDesc);
			}	
			
			/* (non-Javadoc)
			 * @see au.com.dorrodor.Pdr.Batcher.Processor.pdrBatcherHandlerProcessFlow#addStatusTransform(au.com.dorrodor.Pdr.Common.Config.ProcessFlowConfig, au.com.dorrodor.Pdr.Common.Config.ProcessFlowNode, au.com.dorrodor.Pdr.Common.Config.ProcessFlowNode, au.com.dorrodor.Pdr.Common.Config.ProcessFlowNode)
			 */
			@Override
			public void addStatusTransform(ProcessFlowConfig theProcessFlow, ProcessFlowNode theSourceNode, ProcessFlowNode theProcessNode, ProcessFlowNode theDestNode) throws Exception
			{
				// Status transforms hang off the ack processor rather than the main process node.
				// That node id is added only in addDistributeProcess, so that step must run before
				// this one.
				ProcessFlowNode xformNode = theProcessFlow.getNodeById(NODE_ACK_PROCESS);
				addTransforms(pdrBatcherHandlerIDXReceive.this, getFileStatusTranslator(), "STATUS", theProcessFlow, xformNode, theDestNode, 
						"Status from " + "Ack", false);
			}
			
			/* (non-Javadoc)
			 * @see au.com.dorrodor.Pdr.Batcher.Processor.pdrBatcherHandlerProcessFlow#addNodesPostAck(au.com.dorrodor.Pdr.Common.Config.ProcessFlowConfig, au.com.dorrodor.Pdr.Common.Config.ProcessFlowNode, au.com.dorrodor.Pdr.Common.Config.ProcessFlowNode, boolean, java.lang.String)
			 */
			@Override
			public void addNodesPostAck(ProcessFlowConfig thePC, ProcessFlowNode theSourceNode, ProcessFlowNode theProcessNode, boolean theDeleteFromSource, String theShape) throws Exception
			{
				// The post-ack nodes are attached to the ack processor node in place of the
				// process node that was passed in.
				super.addNodesPostAck(thePC, theSourceNode, thePC.getNodeById(NODE_ACK_PROCESS), theDeleteFromSource, theShape);
			}					
		}.getProcessFlow(this);
	}	
}
