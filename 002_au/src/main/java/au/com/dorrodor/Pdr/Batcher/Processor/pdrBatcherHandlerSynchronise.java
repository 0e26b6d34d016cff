/*
 * Copies files from a source directory to a destination when the file is missing there or the
 * destination copy is older. It can also delete destination files that have no source counterpart.
 * Which of these actions run is decided by case-insensitive substring tests on getOperationParam1,
 * and this class passes "create,update" to the base constructor. startPollCycle must run before
 * processFileCheck, because processFileCheck records every source file it sees in a map built
 * fresh each cycle. completeDestinationDir then uses that map to find orphans.
 * processSingleFileAction replaces any existing destination file with the downloaded local copy.
 */
package au.com.dorrodor.Pdr.Batcher.Processor;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.FileSystem.TooManyRequestsException;
import au.com.dorrodor.Common.FileSystem.fsConnectionInt;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.FileSystem.fsProcessStatus;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.ValidationModule.ValidationModuleResult;
import au.com.dorrodor.Pdr.Common.Config.ProcessFlowConfig;
import au.com.dorrodor.Pdr.Common.Config.ProcessFlowNode;
import au.com.dorrodor.Pdr.Common.Config.ProcessFlowShapeEnum;
import au.com.dorrodor.Pdr.Common.Config.ProcessFlowStyleEnum;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler class to synchronise files between in source and destination directory based on file name and modified date
 */
public class pdrBatcherHandlerSynchronise extends pdrBatcherHandlerBase
{
    private static Logger logger = LoggerFactory.getLogger (pdrBatcherHandlerSynchronise.class);
    /**
     * Keyed case-insensitively, so the delete pass treats "A.txt" and "a.txt" as the same file.
     */
    private Map<String, fsFileInfo> itsSourceDirListing;
    
    public pdrBatcherHandlerSynchronise (pdrBatcherHandlerConfig config) throws ApplicationException
    {
        super (config, "create,update");
    }
    
    protected boolean requiresDestinationDirectoryListing ()
    {
        return true;
    }
    
    protected boolean logDirectoryEntry ()
    {
        return false;
    }
    
    protected boolean removeSourceFileAfterProcessing ()
    {
        return false;
    }
    
    protected boolean downloadSourceFile ()
    {
        return true;
    }
    
    protected boolean getHasDestinationActionsWithoutSource ()
    {
        return true;
    }
    
    protected void startPollCycle (String theSourceDirectory)
    {
        // Rebuilt every cycle, so the delete pass only protects files seen in the current cycle.
        itsSourceDirListing = new  TreeMap<String, fsFileInfo> (String.CASE_INSENSITIVE_ORDER); //initialize the source directory listing
    }
    
    protected void preProcessSourceDirList (String theSourceDir, List<fsFileInfo> theFileList)
    {
    }
    
    protected void completePollCycle (String theSourceDirectory) throws Exception
    {
    }
    
    protected void startDestinationDir (fsConnectionInt theDestConnection, String theDestinationDir) throws Exception
    {
    }
    
    protected void completeDestinationDir (fsConnectionInt theDestConnection, String theDestinationDir) throws Exception
    {
        if (doDelete ()) {
            // A fresh listing is taken here, so files just put in this cycle are included; they
            // survive because their names were recorded.
            Map<String, fsFileInfo> destDirListing = theDestConnection.listFiles (theDestinationDir, null, null);
            
            /* 对目标目录存在文件但源目录不存在的删除目标文件 */
            if (destDirListing != null) {
                for (fsFileInfo destFile : destDirListing.values ()) {
                    // Example: if the source files checked were a.txt and b.txt and the
                    // destination holds A.TXT and c.txt, only c.txt is deleted.
                    if (!itsSourceDirListing.containsKey (destFile.getFilename ())) {
                        Util_Logger.info (logger, "Deleting [%s] at destination [%s]", destFile.getFilename (), destFile.getDirectory ());
                        theDestConnection.deleteFile (destFile);
                    }
                }
            }
        }
    }
    
    private boolean  doCreate ()
    {
        // A substring match after upper-casing, so "create,update" enables create and update but
        // not delete.
        return  Util.noNull (getOperationParam1 ()).toUpperCase ().contains ("CREATE");
    }
    
    private boolean doUpdate ()
    {
        return Util.noNull (getOperationParam1 ()).toUpperCase ().contains ("UPDATE");
    }
    
    private boolean doDelete ()
    {
        return Util.noNull (getOperationParam1 ()).toUpperCase ().contains ("DELETE");
    }
    
    protected boolean  processFileCheck (fsFileInfo sourceFile, Map<String, fsFileInfo> destDirListing, boolean firstTarget)
    {
        boolean result = false;
        
        fsFileInfo matchingFile = destDirListing.get (sourceFile.getFilename ());
        if (matchingFile == null) {
            result =  doCreate ();
        } else if (matchingFile.getModifiedDate ().before (sourceFile.getModifiedDate ())) {
            result = doUpdate ();
        }
        
        //put current source directory listing
        itsSourceDirListing.put (sourceFile.getFilename (), sourceFile);
        
        return result;
    }
    
    protected fsProcessStatus processSingleFileAction (fsConnectionInt sourceConnection, fsFileInfo sourceFile,
            fsFileInfo localFile, String sourceDirectory, fsConnectionInt destConnection,
            String destinationDir, Map<String, fsFileInfo> destDirListing, boolean firstFile, boolean lastFile,
            ValidationModuleResult validationResult) throws TooManyRequestsException
    {
        fsProcessStatus status =  new  fsProcessStatus ();
        
        /* Detect and delete existing file at destination */
        fsFileInfo matchingFile = destDirListing.get (localFile.getFilename ());
        
        if (destConnection.logOperations ()) {
            Util_Logger.info (logger, "Now putting " + localFile.getFilename () + " to " + destinationDir + " in thread " + getId ());
        }
        
        try {
            // The old copy is deleted before the put, so if putFile then fails, the destination no
            // longer holds either version and the error is only logged.
            if (matchingFile != null) {
                Util_Logger.info (logger, "Deleting destination file " + destinationDir + ":" + localFile.getFilename ());
                destConnection.deleteFile (matchingFile);
            }
            
            status = destConnection.putFile (localFile, destinationDir, false, getHoldingDir ());

        } catch (TooManyRequestsException err) {
            // Rate-limit errors go back to the caller; any other exception is logged and the
            // status created above is returned unchanged.
            throw err;
        } catch (Exception err) {
            Util_Logger.errorNoRaise (logger, err, "Detected synchronisation handler error: " + err.getMessage () + " in thread " + getId ());
        }
        
        return status;
    }
    
    public ProcessFlowConfig getProcessFlow () throws Exception
    {
        return new  pdrBatcherHandlerProcessFlow ()
        {
            public ProcessFlowNode addNodesPreTransform (pdrBatcherHandlerBase theHandler,
                    ProcessFlowConfig theProcessFlow,
                    ProcessFlowNode theSource,
                    ProcessFlowNode theThreadTrigger,
                    ProcessFlowNode theThreadPoll,
                    ProcessFlowNode theDestination)
            throws Exception
            {
                // The decision node's "No" branch leads to fetching the source file; no "Yes"
                // branch is linked here.
                ProcessFlowNode file_exists = new ProcessFlowNode ("D1", ProcessFlowShapeEnum.diamond, "File exists at destination", ProcessFlowStyleEnum.PROCESS);
                ProcessFlowNode getSourceFile = new ProcessFlowNode ("SF1", ProcessFlowShapeEnum.rect, "Get Source File", ProcessFlowStyleEnum.PROCESS);
                theProcessFlow.addNode (getSourceFile);
                
                theProcessFlow.addLink (theThreadTrigger, theThreadPoll, "Trigger");
                theProcessFlow.addLink (theSource, theThreadPoll, "Get directory listing");
                theProcessFlow.addLink (theThreadPoll, file_exists, "Check candidate files");
                theProcessFlow.addLink (theDestination, file_exists, "Get directory listing");
                theProcessFlow.addLink (file_exists, getSourceFile, "No");
                
                // Validation steps are attached between the source and the fetch node, which is
                // then returned as the entry for the rest of the flow.
                createValidator (theHandler, theProcessFlow, theSource, getSourceFile, "Get from source");
                
                return getSourceFile;
            }
        }
        .getProcessFlow (this);
    }
}
