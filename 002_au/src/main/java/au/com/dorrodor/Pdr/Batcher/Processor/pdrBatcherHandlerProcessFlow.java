/*
 * Builds a node-and-link diagram of how a batcher thread moves files, returned as a
 * ProcessFlowConfig. getProcessFlow casts the handler to pdrBatcherHandlerBase and creates the
 * source, control, poll, distribute and destination nodes. It then runs its steps in a fixed
 * order. Pre-transform links control to poll and source through validators to poll. Transforms
 * link poll through translators to distribute. Distribute links to the destination. Then come
 * acknowledgement, status (empty here) and post-ack, which covers delete-from-source and end. Each
 * step is a separate overridable method taking the same nodes. Failures are logged and the partly
 * built config is still returned.
 */
package au.com.dorrodor.Pdr.Batcher.Processor;

import au.com.dorrodor.Common.FileSystem.DataSourceConfigBase;
import au.com.dorrodor.Common.FileSystem.FilesystemManager;
import au.com.dorrodor.Common.FileSystem.Validator.FileValidatorInt;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Batcher.Translation.pdrFileTranslationInt;
import au.com.dorrodor.Pdr.Common.Config.ProcessFlowConfig;
import au.com.dorrodor.Pdr.Common.Config.ProcessFlowNode;
import au.com.dorrodor.Pdr.Common.Config.ProcessFlowShapeEnum;
import au.com.dorrodor.Pdr.Common.Config.ProcessFlowStyleEnum;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrBatcherHandlerProcessFlow {
	
	/**
	 * These are fixed node ids. Validators use FV<n>, transforms use <prefix>T<n>-<nn>, and the
	 * acknowledgement source uses S_ACK, so ids stay distinct.
	 */
	public final static String NODE_SOURCE = "S1";
	public final static String NODE_DESTINATION = "S2";
	public final static String NODE_THREAD_CONTROL = "P1";
	public final static String NODE_THREAD_POLL = "P2";
	public final static String NODE_DISTRIBUTE = "P3";
	public final static String NODE_ARCHIVE = "ARCH";
	public final static String NODE_END = "END"; 
	
	private static Logger logger = LoggerFactory.getLogger(pdrBatcherHandlerProcessFlow.class);	
	
	/**
	 * Chains validator nodes FV1..FVn between source and thread. Example with two validators:
	 * source -"Get from source"-> FV1 -"Validate"-> FV2 -"Validated File"-> thread. With none,
	 * source links straight to thread as "Validated File", and srcDesc is not used.
	 */
	protected void createValidator(pdrBatcherHandlerBase b, ProcessFlowConfig pc, ProcessFlowNode source, ProcessFlowNode thread, String srcDesc) throws Exception {
		List<FileValidatorInt> vals = b.getFileValidators();
		
		ProcessFlowNode last = source;
		ProcessFlowNode n = null;
		
		for (int i =0; i < vals.size(); i++) {
			String nodeId = "FV" + (i + 1);
			n = new ProcessFlowNode(nodeId, ProcessFlowShapeEnum.leanr, vals.get(i).getDescription(), ProcessFlowStyleEnum.PROCESS);
			pc.addNode(n);
			pc.addLink(last, n, i > 0 ? "Validate" : srcDesc);
			last = n;
		} 
		
		pc.addLink(last, thread, "Validated File");
	}
	
	/**
	 * The returned node is where the file transform chain starts; here it is always the poll node.
	 */
	public ProcessFlowNode addNodesPreTransform(pdrBatcherHandlerBase b, ProcessFlowConfig pc, ProcessFlowNode source, ProcessFlowNode controlNode, ProcessFlowNode pollNode, ProcessFlowNode dest) throws Exception {
		ProcessFlowNode filterNode = null;
		
		pc.addLink(controlNode, pollNode, "Trigger");
		
		createValidator(b, pc, source, pollNode, "Get from source");
		filterNode = pollNode;
		
		return filterNode;
	}

	public void addDistributeProcess(ProcessFlowConfig pc, ProcessFlowNode distributeNode, ProcessFlowNode destNode) throws Exception {
		pc.addLink(distributeNode, destNode, "Send to dest");
	}

	public void addNodesPostAck(ProcessFlowConfig pc, ProcessFlowNode sourceNode, ProcessFlowNode distributeNode, boolean deleteFromSource, String finishLabel) throws Exception {
		if (deleteFromSource) { 
			pc.addLink(distributeNode, sourceNode, "Delete from source");
		}
		// A new END node is created on every call, labelled with finishLabel on the link.
		pc.addLink(distributeNode, new ProcessFlowNode(NODE_END, ProcessFlowShapeEnum.stadium, "End", ProcessFlowStyleEnum.PROCESS), finishLabel);
	}

	/**
	 * Flattens every translator's spec entries into one ordered node list and links them between
	 * firstNode and lastNode. It also optionally links a transaction archive node.
	 */
	public void addTransforms(pdrBatcherHandlerBase b, List<pdrBatcherHandlerConfigTranslator> tl, String namePrefix, ProcessFlowConfig pc, ProcessFlowNode firstNode, ProcessFlowNode lastNode, String label, boolean isFromSource) throws Exception {
		List<ProcessFlowNode> pfnl = new ArrayList<>();
		int transId = 0;
		boolean transChangesFile = false;
		
		for (pdrBatcherHandlerConfigTranslator t : tl) {
			transId++;
			int specId = 0;
			for (pdrFileTranslationInt pti : t.TranslationSpec) {
				specId++;
				// The id is the prefix, then T, then translator and spec numbers. Example: prefix
				// SOURCE, translator 1, spec 2 gives "SOURCET1-02".
				pfnl.add(new ProcessFlowNode(namePrefix + "T" + String.format("%01d-%02d", transId , specId), ProcessFlowShapeEnum.rect, pti.getDescription(), ProcessFlowStyleEnum.PROCESS));
				
				// This becomes true once any spec changes the filename or payload, and it decides
				// the "Archive dest TX" link below.
				transChangesFile = (transChangesFile || pti.getChangesFilename() || pti.getChangesPayload());
			}
		}

		ProcessFlowNode txArch = null;
		// The archive node appears only on the source side when archiving is active. Its directory
		// is root/dataDir.
		if (isFromSource && b.getTransactionArchiveIsActive()) {
			pdrBatcherHandlerConfig config = b.getConfig();
			txArch = createDataSource(NODE_ARCHIVE, "Transaction Archive", config.TransactionArchiveDataSource, config.TransactionArchiveRootDir + "/" + config.TransactionArchiveDataDir);
		}

		// On the source side an empty list still needs a path to distribute. On the
		// acknowledgement side an empty list links nothing here.
		if (pfnl.isEmpty() && isFromSource) { 
			// No transforms, add a process
			pc.addLink(firstNode, lastNode, "Process");
		}

		// Without transforms, the source transaction is archived from lastNode. With transforms,
		// it is archived from firstNode, before any transform runs.
		if (txArch != null) {
			if (pfnl.isEmpty()) {
				pc.addLink(lastNode, txArch, "Archive source TX");
			} else {
				pc.addLink(firstNode, txArch, "Archive source TX");
			}
		}
		
		ProcessFlowNode last = null;
		if (pfnl.isEmpty()) {
			last = null;
		} else {
			// Example with two nodes: first -label-> A -"Transform 1"-> B -"Transform 2"->
			// lastNode.
			pc.addLink(firstNode, pfnl.get(0), label);

			for(int i = 0; i < pfnl.size() - 1; i++) {
				pc.addLink(pfnl.get(i), pfnl.get(i + 1), "Transform " + (i + 1));
			}

			pc.addLink(pfnl.get(pfnl.size() - 1), lastNode, "Transform " + pfnl.size());
			last = lastNode;
		}
		
		// The destination archive is drawn only when transforms ran, archiving is active and some
		// transform changed the file.
		if ((last != null) && (txArch != null) && transChangesFile) {
			pc.addLink(last, txArch, "Archive dest TX");
		} 
		
		
	}

	public void addAckTransform(pdrBatcherHandlerBase b, ProcessFlowConfig pc, ProcessFlowNode lastNode) throws Exception {
		// The acknowledgement branch is drawn only when the destination's data source provides
		// acknowledgments and a source ack directory is set. The S_ACK node sits on the source
		// data source.
		if (FilesystemManager.getInstance().getDataSourceConfig(b.getDataDestinationId()).providesAcknowledgment() && (!Util.isBlank(b.getSourceAckDir())) ) {
			ProcessFlowNode ackSource = createDataSource("S_ACK", "Source", b.getDataSourceId(), b.getSourceAckDir());
			List<pdrBatcherHandlerConfigTranslator> atrans = b.getAckTranslator();
			if (atrans.size() > 0) {
				// isFromSource is false, so ACK transforms add no archive links and no "Process"
				// shortcut.
				addTransforms(b, atrans, "ACK", pc, lastNode, ackSource, "Acknowledgement", false);
			} else {
				pc.addLink(lastNode, ackSource, "Acknowledgement");
			}
		}
	
	}
	
	/**
	 * This is an empty hook, so subclasses can add status nodes at this point in the sequence.
	 */
	public void addStatusTransform(ProcessFlowConfig pc, ProcessFlowNode sourceNode, ProcessFlowNode distributeNode, ProcessFlowNode destNode) throws Exception {
		// No status nodes by default
	}

	
	
	public ProcessFlowNode createDataSource(String theNodeId, String theType, String theDataSourceId, String theDirectory) {
		DataSourceConfigBase dsc = FilesystemManager.getInstance().getDataSourceConfig(theDataSourceId);
		// The label lists type, name and protocol on separate lines, and adds a "Dir" line only
		// when the directory is not blank.
		return new ProcessFlowNode(theNodeId, ProcessFlowShapeEnum.leanr, theType + "\nName : " + theDataSourceId + "\nProtocol : " + dsc.Protocol + (Util.isBlank(theDirectory) ? "" : "\nDir : " + theDirectory), ProcessFlowStyleEnum.SOURCE);
	}

	public ProcessFlowConfig getProcessFlow(pdrBatcherHandlerInt theThread) throws Exception {
		ProcessFlowConfig pc = new ProcessFlowConfig(true);
		try {
			// A handler that is not a pdrBatcherHandlerBase throws ClassCastException here. The
			// catch below then returns the config without nodes.
			pdrBatcherHandlerBase b  = (pdrBatcherHandlerBase)theThread;
			pc.setDescription("Thread " + b.getId() + " - " + b.getDesciption());

			ProcessFlowNode sourceNode = createDataSource(NODE_SOURCE, "Source", b.getDataSourceId(), b.getSourceDir());

			ProcessFlowNode controlNode = null;
			
			ProcessFlowNode pollNode = null;
			
			// Modes are matched ignoring case. An unlisted mode throws, and the result keeps only
			// the description and the source node.
			if (b.getSchedulingMode().equalsIgnoreCase("POLL")) {
				// Milliseconds are shown as seconds with one decimal, so 2500 becomes "2.5".
				String i = String.format("%.1f", ((double)b.getPollingInterval() / (double)1000));
				
				controlNode = new ProcessFlowNode(NODE_THREAD_CONTROL, ProcessFlowShapeEnum.stadium, "Thread " + b.getId() + "\nPoll ("  + i + " seconds)", ProcessFlowStyleEnum.PROCESS);
			} else if (b.getSchedulingMode().equalsIgnoreCase("API")) {
				controlNode = new ProcessFlowNode(NODE_THREAD_CONTROL, ProcessFlowShapeEnum.stadium, "Thread " + b.getId() + "\nAPI invocation", ProcessFlowStyleEnum.PROCESS);
				
			} else if (b.getSchedulingMode().equalsIgnoreCase("CRON")) {
				controlNode = new ProcessFlowNode(NODE_THREAD_CONTROL, ProcessFlowShapeEnum.stadium, "Thread " + b.getId() + "\nCRON (" + b.getCronJobSchedule() + ")", ProcessFlowStyleEnum.PROCESS);
				
			} else if (b.getSchedulingMode().equalsIgnoreCase("EVENT")) {
				controlNode = new ProcessFlowNode(NODE_THREAD_CONTROL, ProcessFlowShapeEnum.stadium, "Thread " + b.getId() + "\nEvent notification\nSource: " + b.getEventDataSource(), ProcessFlowStyleEnum.PROCESS);			
			} else if (b.getSchedulingMode().equalsIgnoreCase("EVENT_AND_POLL")) {
				
				String i = String.format("%.1f", ((double)b.getPollingInterval() / (double)1000));
				controlNode = new ProcessFlowNode(NODE_THREAD_CONTROL, ProcessFlowShapeEnum.stadium, "Thread " + b.getId() + "\nEvent notification\nSource: " + b.getEventDataSource() + "\nPoll ("  + i + " seconds)", ProcessFlowStyleEnum.PROCESS);
			}
			else {
				throw new Exception("Scheduling mode [" + b.getSchedulingMode() + "] not implemneted for process flow diagram");
			}
			
			StringBuilder sb = new StringBuilder();
			sb.append("Find ");
			// Example: limit 10, mask "*.xml", order NAME gives "Find 10 files", then " *.xml",
			// then "sorted by NAME". A limit of 0 or less gives just "Find files".
			if (b.getProcessLimitFiles() > 0) {
				sb.append(b.getProcessLimitFiles());
				sb.append(" ");
			}
			sb.append("files");
			
			String fileMaskDesc = b.getFileMaskDescription();
			if (fileMaskDesc != null) {
				sb.append("\n ");
				sb.append(fileMaskDesc);
			}
			
			if (!Util.isBlank(b.getProcessOrder())) {
				sb.append("\nsorted by ");
				sb.append(b.getProcessOrder());
			}
			
			pollNode = new ProcessFlowNode(NODE_THREAD_POLL, ProcessFlowShapeEnum.rect, sb.toString(), ProcessFlowStyleEnum.PROCESS);
			
			
			ProcessFlowNode distributeNode = new ProcessFlowNode(NODE_DISTRIBUTE, ProcessFlowShapeEnum.rect, "Distribute", ProcessFlowStyleEnum.PROCESS);
			ProcessFlowNode destNode = createDataSource(NODE_DESTINATION, "Destination", b.getDataDestinationId(), b.getDestinationDir(null).toString());


			pc.addNode(sourceNode);

			// The order matters. Each step links nodes made earlier, and the pre-transform step
			// returns the node where the transform chain begins.
			ProcessFlowNode lastNode = addNodesPreTransform(b, pc, sourceNode, controlNode, pollNode, destNode);
			addTransforms(b, b.getFileTranslators(), "SOURCE", pc, lastNode, distributeNode, "File", true);
			addDistributeProcess(pc, distributeNode, destNode);
			addAckTransform(b, pc, destNode);
			addStatusTransform(pc, sourceNode, distributeNode, destNode);
			addNodesPostAck(pc, sourceNode, distributeNode, b.removeSourceFileAfterProcessing(), "Finish");
		} catch (Exception ex) {
			// Errors are logged, not rethrown, so callers get whatever nodes and links were added
			// before the failure.
			Util_Logger.error(logger, ex, "Error generating process flow: %s", ex.getMessage());
		}
		return pc;
	}
	
	
}
