/*
 * Consumes files from a source without deleting them. The shared pdrFileWebManager singleton acts
 * as a position cache keyed by data source id, delivery, directory, file name and modified date.
 * pollSource sorts the listing oldest first when the source supports timestamps, and by name
 * otherwise. For a BACKUP delivery it also seeds a default cache position from that sorted order.
 * processFileCheck asks the manager whether each file is due, processSingleFileAction puts the
 * local copy to the destination, and fileProcessSuccess records the file in the cache afterwards.
 */
package au.com.dorrodor.Pdr.Batcher.Processor;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.FileSystem.Comparator.fsFileComparatorManager;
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

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrBatcherHandlerConsumerReadOnly extends pdrBatcherHandlerBase {

	private static Logger	logger	= LoggerFactory.getLogger(pdrBatcherHandlerConsumerReadOnly.class);

	public pdrBatcherHandlerConsumerReadOnly(pdrBatcherHandlerConfig theConfig) throws ApplicationException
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

	/**
	 * Gives the directory key for a file; processFileCheck, setDefaultCachePosition and
	 * updateCache all use it, so their cache keys match.
	 */
	private String getSourceDirCacheEntry(fsFileInfo theFile)
	{
		return theFile.getDirectory();
	}

	/**
	 * The web manager decides whether the file is due from data source id, delivery, directory,
	 * filename and modified date; the destination listing and firstTarget are ignored.
	 */
	@Override
	protected boolean processFileCheck(fsFileInfo theFile, Map<String, fsFileInfo> theDestDirListing, boolean firstTarget)
	{
		// If the file is new, then schedule the file for processing
		return pdrFileWebManager.getInstance().processFile(getDataSourceId(), getDelivery(), getSourceDirCacheEntry(theFile), theFile.getFilename(), theFile.getModifiedDate());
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

	/**
	 * Delegates to the shared singleton's clearCache, which takes no data source or delivery
	 * argument.
	 */
	@Override
	public void clearDataState()
	{
		// Clear data
		pdrFileWebManager.getInstance().clearCache();
	}

	@Override
	protected List<fsFileInfo> pollSource(fsConnectionInt source, String theSourceBaseDir, String theSourceDir, Map<String, String> theParameterList) throws Exception
	{
		List<fsFileInfo> sourceDirList = null;

		// Get the standard source directory listing
		sourceDirList = super.pollSource(source, theSourceBaseDir, theSourceDir, theParameterList);

		// The sort order matters because the BACKUP branch below picks its default position by
		// index in the sorted list.
		if (source.supportsFileTimestamps())
		{
			// Sort the candidates with the oldest first - we don't want to skip any files
			Collections.sort(sourceDirList, fsFileComparatorManager.getInstance().getComparator("OLDEST"));
		}
		else
		{
			// Sort the candidates by name by default
			Collections.sort(sourceDirList, fsFileComparatorManager.getInstance().getComparator("NAME"));
		}
		// The delivery name is matched without regard to case.
		if (getDelivery().equalsIgnoreCase("BACKUP"))
		{
			// Initialise the default file cache position
			fsFileInfo theDefault = null;
			// Picks the second-from-last entry. With five files sorted oldest first, index 3
			// becomes the default and index 4 lies beyond it. With zero or one file, no default is
			// set.
			if (sourceDirList.size() > 1)
			{
				// Don't go to the top of the queue
				theDefault = sourceDirList.get(sourceDirList.size() - 2);
			}
			if (theDefault != null)
			{
				// Make this the default setting
				pdrFileWebManager.getInstance().setDefaultCachePosition(getDataSourceId(), getDelivery(), getSourceDirCacheEntry(theDefault), theDefault.getFilename(),
						theDefault.getModifiedDate());
			}
		}

		// Process the candidate file list
		return sourceDirList;
	}

	@Override
	protected void fileProcessSuccess(fsConnectionInt sourceConnection, fsFileInfo theFile)
	{
		// Records the processed file's own directory, name and modified date in the cache before
		// the base success handling runs.
		pdrFileWebManager.getInstance().updateCache(getDataSourceId(), getDelivery(), getSourceDirCacheEntry(theFile), theFile.getFilename(), theFile.getModifiedDate());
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
			Util_Logger.errorNoRaise(logger, e, "Detected consumer read only handler error: " + e.getMessage() + " in thread " + getId());
		}

		return status;
	}

	@Override
	public ProcessFlowConfig getProcessFlow() throws Exception
	{
		pdrBatcherHandlerProcessFlow processFlow = new pdrBatcherHandlerProcessFlow()
		{
			@Override
			public ProcessFlowNode addNodesPreTransform(pdrBatcherHandlerBase theConfig, ProcessFlowConfig theFlow, ProcessFlowNode source, ProcessFlowNode threadControl,
					ProcessFlowNode threadPoll, ProcessFlowNode dest) throws Exception
			{
				// Add all the nodes in order
				String itsCacheFile = pdrFileWebManager.getInstance().getCacheStateFile();
				// Reuses the ids D1, C1 and SF1, which addDistributeProcess looks up by id below,
				// so they must not change independently.
				ProcessFlowNode Decision1 = new ProcessFlowNode("D1", ProcessFlowShapeEnum.diamond, "Filename is later", ProcessFlowStyleEnum.PROCESS);
				ProcessFlowNode Cache = new ProcessFlowNode("C1", ProcessFlowShapeEnum.rect, "Cache state\n" + itsCacheFile, ProcessFlowStyleEnum.PROCESS);
				ProcessFlowNode GetSource = new ProcessFlowNode("SF1", ProcessFlowShapeEnum.rect, "Get Source File", ProcessFlowStyleEnum.PROCESS);
				// Link them
				theFlow.addLink(threadControl, threadPoll, "Trigger");
				theFlow.addLink(source, threadPoll, "Get directory listing");
				theFlow.addLink(threadPoll, Decision1, "Check candidate files");
				theFlow.addLink(Decision1, GetSource, "Yes");
				theFlow.addLink(source, GetSource, "Get File");
				theFlow.addLink(Cache, Decision1, "Check State");

				return GetSource;
			}

			@Override
			public void addDistributeProcess(ProcessFlowConfig theFlow, ProcessFlowNode distribute, ProcessFlowNode dest) throws Exception
			{
				// Add the relationships to the distribute process
				ProcessFlowNode Cache = theFlow.getNodeById("C1");
				// Both nodes are fetched by the ids set in addNodesPreTransform, so the
				// source-file node can be linked into the distribute step here.
				ProcessFlowNode SF1 = theFlow.getNodeById("SF1");
				theFlow.addLink(SF1, distribute, "Process");
				theFlow.addLink(distribute, dest, "Send to dest");
				theFlow.addLink(distribute, Cache, "Update");
			}
		};

		return processFlow.getProcessFlow(this);
	}
}
