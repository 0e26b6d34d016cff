/*
 * Deletes zip files from the source once a matching ack file appears in the destination listing.
 * The overridden flags ask the base class for a destination listing, skip downloading and set
 * removal of the source after processing, and the poll and directory hooks do nothing.
 * processFileCheck selects only zip files whose ack is present. processSingleFileAction then just
 * reports success, so it performs no file operation of its own. getProcessFlow describes the same
 * decision as a flow diagram.
 */
package au.com.dorrodor.Pdr.Batcher.Processor.aseXML;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.FileSystem.fsConnectionInt;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.FileSystem.fsProcessStatus;
import au.com.dorrodor.Common.ValidationModule.ValidationModuleResult;
import au.com.dorrodor.Pdr.Batcher.Processor.pdrBatcherHandlerBase;
import au.com.dorrodor.Pdr.Batcher.Processor.pdrBatcherHandlerConfig;
import au.com.dorrodor.Pdr.Batcher.Processor.pdrBatcherHandlerProcessFlow;
import au.com.dorrodor.Pdr.Common.Config.ProcessFlowConfig;
import au.com.dorrodor.Pdr.Common.Config.ProcessFlowNode;
import au.com.dorrodor.Pdr.Common.Config.ProcessFlowShapeEnum;
import au.com.dorrodor.Pdr.Common.Config.ProcessFlowStyleEnum;

import java.util.List;
import java.util.Map;

public class pdrBatcherHandlerAseXMLProcessAck extends pdrBatcherHandlerBase
{
    public pdrBatcherHandlerAseXMLProcessAck(pdrBatcherHandlerConfig theConfig) throws ApplicationException
    {
        super(theConfig);
    }

    @Override
    protected boolean requiresDestinationDirectoryListing()
    {
        // Needed because processFileCheck looks up the ack name in this destination listing.
        return true;
    }

    @Override
    protected boolean logDirectoryEntry()
    {
        return false;
    }

    @Override
    protected boolean removeSourceFileAfterProcessing()
    {
        // Together with processSingleFileAction always succeeding, this is how a selected zip gets
        // removed from the source.
        return true;
    }

    @Override
    protected boolean downloadSourceFile()
    {
        return false;
    }

    @Override
    protected boolean getHasDestinationActionsWithoutSource()
    {
        return false;
    }

    @Override
    protected void startPollCycle(String theCurrentSourceDir)
    {
    }

    @Override
    protected void preProcessSourceDirList(String theCurrentSourceDir, List<fsFileInfo> theSourceDirList)
    {
    }

    @Override
    protected void completePollCycle(String theCurrentSourceDir) throws Exception
    {
    }

    @Override
    protected void startDestinationDir(fsConnectionInt destConnection, String theDestinationDir) throws Exception
    {
    }

    @Override
    protected void completeDestinationDir(fsConnectionInt destConnection, String theDestinationDir) throws Exception
    {
    }

    /**
     * The extension check ignores case, and non-zip files are never selected. The lookup key is
     * getName() plus ".ack", so if getName gives "ABC" the destination must hold "ABC.ack".
     * Whether case matters depends on the map passed in.
     */
    @Override
    protected boolean processFileCheck(fsFileInfo theFile, Map<String, fsFileInfo> theDestDirListing, boolean isFirstTarget)
    {
        boolean processFileFlag = false;

        if (theFile.getExtension().equalsIgnoreCase("zip"))
        {
            processFileFlag = (theDestDirListing.containsKey(theFile.getName() + ".ack"));
        }

        return processFileFlag;
    }

    @Override
    protected fsProcessStatus processSingleFileAction(fsConnectionInt sourceConnection, fsFileInfo theSourceFile, fsFileInfo theLocalFile, String theSourceDir, fsConnectionInt destConnection,
            String theDestinationDir, Map<String, fsFileInfo> theDestDirListing, boolean isFirstTarget, boolean isLastTarget,ValidationModuleResult theValidationResult)
    {
        // Reports success without touching source or destination; the work is left to the base
        // class's removal step.
        fsProcessStatus processStatus = new fsProcessStatus();

        processStatus.setProcessSuccess();

        return processStatus;
    }

    /* (non-Javadoc)
     * @see au.com.dorrodor.Pdr.Batcher.Processor.pdrBatcherHandlerBase#getProcessFlow()
     */
    @Override
    public ProcessFlowConfig getProcessFlow() throws Exception
    {
        // Anonymous generator that overrides three hooks to draw this handler's poll, ack-check
        // and delete steps.
        pdrBatcherHandlerProcessFlow processFlowGen = new pdrBatcherHandlerProcessFlow()
        {

            @Override
            public ProcessFlowNode addNodesPreTransform(pdrBatcherHandlerBase proc, ProcessFlowConfig processFlow, ProcessFlowNode source, ProcessFlowNode threadControl, ProcessFlowNode threadPoll, ProcessFlowNode dest) throws Exception
            {
                ProcessFlowNode lastNode = threadPoll;

                // Both the thread trigger and the source listing feed the poll node, which is
                // returned as the last node.
                processFlow.addLink(threadControl, threadPoll, "Trigger");

                processFlow.addLink(source, threadPoll, "Directory listing");
                
                return lastNode;
            }

            @Override
            public void addDistributeProcess(ProcessFlowConfig processFlow, ProcessFlowNode distribute, ProcessFlowNode destination) throws Exception
            {
                distribute.setShape(ProcessFlowShapeEnum.diamond);

                distribute.setLabel("Dest ack exists for Source zip ?");

                // Looks up the source node by id "S1" so that the yes branch can point back to it
                // as the deletion target.
                ProcessFlowNode sourceNode = processFlow.getNodeById("S1");

                processFlow.addLink(destination, distribute, "Get directory listing");

                processFlow.addLink(distribute, sourceNode, "Yes, delete from source");
            }

            @Override
            public void addNodesPostAck(ProcessFlowConfig processFlow, ProcessFlowNode lastNode, ProcessFlowNode actionNode, boolean ifExists, String targetName) throws Exception
            {
                // The no branch ends at a new END node, meaning the zip is left in place until its
                // ack appears.
                processFlow.addLink(actionNode, new ProcessFlowNode("END", ProcessFlowShapeEnum.stadium, "End", ProcessFlowStyleEnum.PROCESS), "No");
            }
            
        };
        return processFlowGen.getProcessFlow(this);
    }


}
