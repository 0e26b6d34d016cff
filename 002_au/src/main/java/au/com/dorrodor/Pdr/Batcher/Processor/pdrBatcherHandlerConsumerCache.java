/*
 * Polls a source and uses the shared pdrFileCacheManager singleton to decide which listed files
 * are new or changed. Selected files are fetched and put to each destination, and source files are
 * never deleted. pollSource stores the data source id and directory of the current poll in fields.
 * It then passes the listing through the cache manager with the configured file mask.
 * fileProcessSuccess reads those same fields to mark a file as processed, so it depends on
 * pollSource having already run for that directory. getProcessFlow draws this path as linked
 * diagram nodes.
 */
package au.com.dorrodor.Pdr.Batcher.Processor;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.FileSystem.TooManyRequestsException;
import au.com.dorrodor.Common.FileSystem.fsConnectionInt;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.FileSystem.fsProcessStatus;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.ValidationModule.ValidationModuleResult;
import au.com.dorrodor.Pdr.Common.Config.ProcessFlowConfig;
import au.com.dorrodor.Pdr.Common.Config.ProcessFlowNode;
import au.com.dorrodor.Pdr.Common.Config.ProcessFlowShapeEnum;
import au.com.dorrodor.Pdr.Common.Config.ProcessFlowStyleEnum;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrBatcherHandlerConsumerCache extends pdrBatcherHandlerBase {

	private static Logger		logger	= LoggerFactory.getLogger(pdrBatcherHandlerConsumerCache.class);

	/**
	 * Data source id captured by the latest pollSource call and read by fileProcessSuccess; it is
	 * null until pollSource has run.
	 */
	private String				CurrentSource;

	/**
	 * Source directory from the latest pollSource call; paired with CurrentSource when the cache
	 * manager is told a file was processed.
	 */
	private String				CurrentDirectory;

	public pdrBatcherHandlerConsumerCache(pdrBatcherHandlerConfig theConfig) throws ApplicationException
	{
		super(theConfig);
	}

	@Override
	protected boolean requiresDestinationDirectoryListing()
	{
		// No, we are only dealing with source files
		return false;
	}

	@Override
	protected boolean logDirectoryEntry()
	{
		return true;
	}

	@Override
	protected boolean processFileCheck(fsFileInfo theFile, Map<String, fsFileInfo> theDestDirListing, boolean firstTarget)
	{
		// The cache manager decides per file, keyed by this handler's data source id and the
		// file's own directory; the destination listing and firstTarget are not consulted.
		return pdrFileCacheManager.getInstance().processFileCheck(getDataSourceId(), theFile.getDirectory(), theFile);
	}

	@Override
	protected boolean removeSourceFileAfterProcessing()
	{
		// We don't delete files after processing
		return false;
	}

	@Override
	protected boolean downloadSourceFile()
	{
		return true;
	}

	@Override
	protected void startPollCycle(String theSourceDir)
	{
		// Do nothing
	}

	@Override
	protected void preProcessSourceDirList(String theSourceDir, List<fsFileInfo> sourceDirList)
	{
		// Do nothing
	}

	@Override
	protected void completePollCycle(String theSourceDir)
	{
		// Do nothing
	}

	@Override
	protected void startDestinationDir(fsConnectionInt destConnection, String theDestDir) throws Exception
	{
		// Do nothing - we cache as soon as we receive a new file
	}

	@Override
	protected void completeDestinationDir(fsConnectionInt destConnection, String theDestDir) throws Exception
	{
		// Do nothing - we cache as soon as we receive a new file
	}

	@Override
	protected List<fsFileInfo> pollSource(fsConnectionInt source, String theSourceBaseDir, String theSourceDir, Map<String, String> theParameterList) throws Exception
	{
		List<fsFileInfo> sourceDirList = null;

		// Get the standard source directory listing
		sourceDirList = super.pollSource(source, theSourceBaseDir, theSourceDir, theParameterList);
		// Set only after the base listing returns, so if super.pollSource throws, both fields keep
		// the previous poll's values.
		CurrentSource = source.getDataSourceId();
		CurrentDirectory = theSourceDir;

		// Process the candidate files
		return pdrFileCacheManager.getInstance().processDirectoryList(CurrentSource, CurrentDirectory, sourceDirList, super.getConfig().FileMaskSpec);
	}

	@Override
	protected void fileProcessSuccess(fsConnectionInt sourceConnection, fsFileInfo theFile)
	{
		// The cache is updated before the base success handling, using the source and directory
		// captured in pollSource rather than theFile's directory as processFileCheck does.
		pdrFileCacheManager.getInstance().processedFile(CurrentSource, CurrentDirectory, theFile);
		super.fileProcessSuccess(sourceConnection, theFile);
	}

	@Override
	protected fsProcessStatus processSingleFileAction(fsConnectionInt sourceConnection, fsFileInfo theSourceFile, fsFileInfo theLocalFile, String theSourceDir,
			fsConnectionInt destConnection, String theDestinationDir, Map<String, fsFileInfo> theDestDirListing, boolean firstTarget, boolean lastTarget, ValidationModuleResult validationResult)
			throws TooManyRequestsException
	{
		// Default status that is returned when the put fails with any exception other than
		// TooManyRequestsException, since those are only logged.
		fsProcessStatus status = new fsProcessStatus();
		if (destConnection.logOperations())
		{
			Util_Logger.info(logger, "Now putting " + theLocalFile.getFilename() + " to " + theDestinationDir + " in thread " + getId());
		}
		try
		{
			// With AllowOverwrite, a same-named destination file is deleted first; without it,
			// putFile is called whether or not the file exists.
			if (super.getConfig().AllowOverwrite == true)
			{
				// Check for destination file existence and remove if appropriate
				if (destConnection.exists(theDestinationDir, theLocalFile.getFilename()))
				{
					destConnection.deleteFile(theDestinationDir, theLocalFile.getFilename());
				}
			}

			// The third argument is true only for the last target when no transaction archive is
			// active; the base class's holding directory is passed along.
			status = destConnection.putFile(theLocalFile, theDestinationDir, lastTarget && !getTransactionArchiveIsActive(), super.getHoldingDir());
		}
		catch (TooManyRequestsException e)
		{
			// Rate-limit errors are rethrown to the caller, while every other exception is logged
			// without raising.
			throw e;
		}
		catch (Exception e)
		{
			Util_Logger.errorNoRaise(logger, e, "Detected consumer cache handler error: " + e.getMessage() + " in thread " + getId());
		}

		return status;
	}

	@Override
	public ProcessFlowConfig getProcessFlow() throws Exception
	{
		// An anonymous subclass supplies the cache-specific nodes, and
		// processFlow.getProcessFlow(this) builds the diagram using these overrides.
		pdrBatcherHandlerProcessFlow processFlow = new pdrBatcherHandlerProcessFlow()
		{
			@Override
			public ProcessFlowNode addNodesPreTransform(pdrBatcherHandlerBase theConfig, ProcessFlowConfig theFlow, ProcessFlowNode source, ProcessFlowNode threadControl,
					ProcessFlowNode threadPoll, ProcessFlowNode dest) throws Exception
			{
				// Add all the nodes in order
				String itsCacheFile = pdrFileCacheManager.getInstance().getCacheStateFile();
				// The node ids D1, C1 and SF1 are fixed strings, and addDistributeProcess looks C1
				// up by id, so the ids must stay in step.
				ProcessFlowNode Decision1 = new ProcessFlowNode("D1", ProcessFlowShapeEnum.diamond, "New or changed file", ProcessFlowStyleEnum.PROCESS);
				ProcessFlowNode Cache = new ProcessFlowNode("C1", ProcessFlowShapeEnum.rect, "Cache state\n" + itsCacheFile, ProcessFlowStyleEnum.PROCESS);
				ProcessFlowNode GetSource = new ProcessFlowNode("SF1", ProcessFlowShapeEnum.rect, "Get Source File", ProcessFlowStyleEnum.PROCESS);
				// Link them
				theFlow.addLink(threadControl, threadPoll, "Trigger");
				theFlow.addLink(source, threadPoll, "Get directory listing");
				theFlow.addLink(threadPoll, Decision1, "Check candidate files");
				theFlow.addLink(Cache, Decision1, "Check State");
				theFlow.addLink(Decision1, GetSource, "Yes");
				createValidator(theConfig, theFlow, source, GetSource, "Get from source");

				return GetSource;
			}

			@Override
			public void addDistributeProcess(ProcessFlowConfig theFlow, ProcessFlowNode distribute, ProcessFlowNode dest) throws Exception
			{
				// Add the relationships to the distribute process
				ProcessFlowNode Cache = theFlow.getNodeById("C1");
				theFlow.addLink(distribute, dest, "Send to dest");
				// Relies on the C1 node from addNodesPreTransform being retrievable by that id
				// from theFlow.
				theFlow.addLink(distribute, Cache, "Update");
			}
		};

		return processFlow.getProcessFlow(this);
	}
}
