/*
 * Selects files in the polled source directory whose last modified date is older than the
 * configured retention time in minutes. It reports each one as successfully processed without
 * downloading it or listing any destination. Each poll cycle works in order: startPollCycle resets
 * the counter and works out the cutoff from the current time, processFileCheck tests each file
 * against that cutoff and counts the matches, and completePollCycle logs the total. getProcessFlow
 * builds a diagram of this flow around a yes/no decision on file age.
 */
package au.com.dorrodor.Pdr.Batcher.Processor;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.FileSystem.fsConnectionInt;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.FileSystem.fsProcessStatus;
import au.com.dorrodor.Common.Java.TimeManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.ValidationModule.ValidationModuleResult;
import au.com.dorrodor.Pdr.Common.Config.ProcessFlowConfig;
import au.com.dorrodor.Pdr.Common.Config.ProcessFlowNode;
import au.com.dorrodor.Pdr.Common.Config.ProcessFlowShapeEnum;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler class to purge (delete) files after a retention time
 */
public class pdrBatcherHandlerPurge extends pdrBatcherHandlerBase 
{
    private static Logger logger = LoggerFactory.getLogger (pdrBatcherHandlerPurge.class);
    /**
     * Copied from the config once at construction; a value of zero or less leaves the cutoff
     * unset, so no file is ever selected.
     */
    private int itsRetentionTimeMins;
    /**
     * Files selected in the current poll cycle; it is reset at the start of every cycle and again
     * after it is logged.
     */
    private int itsRemovedFileCount;
    /**
     * Cutoff for selection; it stays null until a cycle runs with a positive retention time.
     */
    private Date itsPurgeBeforeDate;
    
    /**
     * Create Purge操作对象
     * @param theConfig 线程的配置
     * @throws ApplicationException 应用错误
     */
    public pdrBatcherHandlerPurge (pdrBatcherHandlerConfig theConfig) throws ApplicationException
    {
        super (theConfig);
        
        itsRetentionTimeMins = theConfig.RetentionTimeMins;
    }
    
    protected boolean requiresDestinationDirectoryListing ()
    {
        return false;
    }
    
    protected boolean logDirectoryEntry ()
    {
        return false;
    }
    
    protected boolean removeSourceFileAfterProcessing ()
    {
        return true;   //没有目标目录，remove this file after processing
    }
    
    protected boolean downloadSourceFile ()
    {
        return false;   //只需目录中列表就可以进行删除处理
    }
    
    @SuppressFBWarnings (value = "MT_CORRECTNESS", justification = "Value of itsRemovedFileCount is only used within single thread")
    protected void startPollCycle (String theSourceDir)
    {
        itsRemovedFileCount = 0;
        if (itsRetentionTimeMins > 0) {   //计算用来过滤的时间
            // Recomputed every cycle so the cutoff moves with the clock, e.g. retention 1440 at
            // 10:00 gives a cutoff of 10:00 on the previous day.
            itsPurgeBeforeDate = Util.dateOffset (TimeManager.getCurrDate (), -itsRetentionTimeMins, Calendar.MINUTE);
        } else {
            // Logged on every cycle while the retention is unset, and nothing is selected in those
            // cycles.
            Util_Logger.warning (logger, "Retention time is not defined for purging thread " + getId ());
        }
    }
    
    protected void preProcessSourceDirList (String theSourceDir, List<fsFileInfo> theFileList)
    {
    }
    
    @SuppressFBWarnings (value = "MT_CORRECTNESS", justification = "Value of itsRemovedFileCount is only used within single thread")
    protected void completePollCycle (String theSourceDir)
    {
        // Nothing is logged for cycles that selected no files.
        if (itsRemovedFileCount > 0) {
            Util_Logger.info (logger, "Purged " + itsRemovedFileCount + " files from directory " + theSourceDir + " with last modified date < " +
                              Util.dateToStr (itsPurgeBeforeDate, "dd-MM-yyyy HH:mm:ss"));
            itsRemovedFileCount = 0;
        }
    }
    
    protected void startDestinationDir (fsConnectionInt theDestConnection, String theDestinationDir) throws Exception
    {
    }
    
    protected void completeDestinationDir (fsConnectionInt theDestConnection, String theDestinationDir) throws Exception
    {
    }
    
    /**
     * The destination listing and first flag are ignored; a null file or an unset cutoff always
     * gives false.
     */
    @SuppressFBWarnings (value = "MT_CORRECTNESS", justification = "Method is called by a single thread, so increment of itsTotalFilesProcessed is OK")
    protected boolean  processFileCheck (fsFileInfo theFile, Map<String, fsFileInfo> theDestDirListing, boolean first)
    {
        boolean result = false;
        
        //找到需要删除的文件
        if (itsPurgeBeforeDate != null) {
            if (theFile != null) {
                // The comparison is strict, so a file modified exactly at the cutoff is kept until
                // the next cycle.
                boolean processFile = theFile.getModifiedDate ().before (itsPurgeBeforeDate);
                if (processFile) {
                    result = true;
                    // Counts files chosen here, not files confirmed removed, so the logged total
                    // is the number selected.
                    itsRemovedFileCount++;
                }
            }
        }
        return result;
    }
    
    protected fsProcessStatus processSingleFileAction (fsConnectionInt theSourceConnection, fsFileInfo theMatchedSourceFile,
                                                              fsFileInfo theLocalFile, String theSourceDirectory, fsConnectionInt theDestConnection,
                                                              String theDestinationDir, Map<String, fsFileInfo> theDestDirListing, boolean first, boolean last,
                                                              ValidationModuleResult theValidationResult)
    {
        fsProcessStatus status =  new  fsProcessStatus ();

        // Does no file work on any connection and only returns a success status.
        status.setProcessSuccess (); //源文件没有copy的目标，即直接在源目录删除指定的文件
        return status;
    }
    
    public ProcessFlowConfig getProcessFlow () throws Exception
    {
        return new  pdrBatcherHandlerProcessFlow ()
        {
            public ProcessFlowNode addNodesPreTransform (pdrBatcherHandlerBase theHandler, ProcessFlowConfig theProcessFlow,
                                                         ProcessFlowNode theSource, ProcessFlowNode theThreadTrigger, ProcessFlowNode theThreadPoll, ProcessFlowNode theDestination)
            throws Exception
            {
                // The poll node is returned as the point where files are taken, so no separate
                // "get source file" step appears in the diagram.
                ProcessFlowNode getSource = theThreadPoll;
                theProcessFlow.addLink (theThreadTrigger, theThreadPoll, "Trigger");
                theProcessFlow.addLink (theSource, theThreadPoll, "Directory listing");
                return getSource;
            }
            
            public void addDistributeProcess (ProcessFlowConfig theProcessFlow, ProcessFlowNode theDistribution, ProcessFlowNode theDestination)
            throws Exception
            {
                // The label uses the retention value held when the diagram is built.
                theDistribution.setLabel ("File older than " + itsRetentionTimeMins + " mins ?");
                theDistribution.setShape (ProcessFlowShapeEnum.diamond);
                // The "Yes" branch points at whatever node already has id "S1" in the flow.
                theProcessFlow.addLink (theDistribution, theProcessFlow.getNodeById ("S1"), "Yes, delete from source");
            }
            
            public void addNodesPostAck (ProcessFlowConfig theProcessFlow, ProcessFlowNode theSource, ProcessFlowNode theDistribution,
                                         boolean theRemoveSourceFileAfterProcessing, String theNoConnector)    throws Exception
            {
                // The caller's removal flag and connector label are replaced with false and "No,
                // Finish" for this handler.
                super.addNodesPostAck (theProcessFlow, theSource, theDistribution, false, "No, Finish");
            }
        }.getProcessFlow (this);
    }
}
