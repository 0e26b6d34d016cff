/*
 * Gives a base handler fixed hook answers: it asks for no destination listing, accepts every file,
 * answers true to downloadSourceFile, and has the source removed after processing. Each file's
 * action puts the local copy into the destination directory. If AllowOverwrite is set, an existing
 * destination file is deleted first. The poll-cycle and destination-directory hooks do nothing.
 * Rate-limit exceptions propagate, while other put failures are logged and yield a default status.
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

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * pdrBatcherHandlerConsumer Class that downloads files from a source, puts them to the destination and removes the source files.
 *
 */
public class pdrBatcherHandlerConsumer extends pdrBatcherHandlerBase {

    private static Logger      logger = LoggerFactory.getLogger(pdrBatcherHandlerConsumer.class);

    /**
     * 
     * @param c
     *            config required
     */
    public pdrBatcherHandlerConsumer(pdrBatcherHandlerConfig c) throws ApplicationException {
        super(c);

    }

    /**
     * 
     * Whether or not need cache content of destination dir or query result
     * each time
     */
    @Override
    protected boolean requiresDestinationDirectoryListing() {
        // processSingleFileAction never reads theDestDirListing; it checks for an existing file
        // directly on the destination connection.
        return false;
    }

    @Override
    protected boolean logDirectoryEntry() {
        return true;
    }

    @Override
    protected boolean removeSourceFileAfterProcessing() {
        return true;
    }

    @Override
    protected boolean processFileCheck(fsFileInfo theSourceFile, Map<String, fsFileInfo> theDestDirListing,boolean firstTarget) {
        // Accepts every candidate, whatever the listing holds and whether or not this is the first
        // target.
        return true;
    }

    @Override
    protected boolean downloadSourceFile() {
        return true;
    }

    @Override
    protected void startPollCycle(String theSourceDir) {
        // no-op
    }

    @Override
    protected void preProcessSourceDirList(String theSourceDir, List<fsFileInfo> sourceDirList) {
        // no-op
    }

    @Override
    protected void completePollCycle(String theSourceDir) {
        // no-op
    }

    @Override
    protected void startDestinationDir(fsConnectionInt destConnection, String theDestDir) throws Exception {
        // no-op
    }

    @Override
    protected void completeDestinationDir(fsConnectionInt destConnection, String theDestDir) throws Exception {
        // no-op
    }

    /**
     * 
     * Put the local file to the destination directory.
     *
     * @throws TooManyRequestsException
     */
    @Override
    protected fsProcessStatus processSingleFileAction(fsConnectionInt sourceConnection, fsFileInfo theSourceFile, fsFileInfo theLocalFile, String theSourceDir,
            fsConnectionInt destConnection, String theDestinationDir, Map<String, fsFileInfo> theDestDirListing,boolean firstTarget,boolean lastTarget,ValidationModuleResult validationResult) throws TooManyRequestsException  {

        // Returned unchanged when the delete or put throws anything other than
        // TooManyRequestsException.
        fsProcessStatus theResponse = new fsProcessStatus();

        if (destConnection.logOperations()) {
            Util_Logger.info(logger, "Now putting " + theLocalFile.getFilename() + " to " + theDestinationDir + " in thread " + getId());
        }
        // putFile's boolean argument is true only for the last target and only while no
        // transaction archive is active.
        try {

            // remove an existing destination file when overwriting is allowed
            if (getConfig().AllowOverwrite &&  destConnection.exists(theDestinationDir, theLocalFile.getFilename())) {
                // Removal happens only with AllowOverwrite; otherwise an existing file is left for
                // putFile to meet as it is.
                destConnection.deleteFile(theDestinationDir, theLocalFile.getFilename());
            }                    

            // put the file to the target
            theResponse = destConnection.putFile(theLocalFile, theDestinationDir,lastTarget && !getTransactionArchiveIsActive(), getHoldingDir());

        } catch (TooManyRequestsException e) {
            // Rethrown so the caller sees the rate limit instead of receiving an empty status.
            throw e;
        } catch (Exception e) {
            // Other failures are only logged, so the caller gets the default status built above.
            Util_Logger.errorNoRaise(logger, e, "Detected consumer handler error: " + e.getMessage() + " in thread " + getId());
        }
        return theResponse;
    }

    @Override
    public ProcessFlowConfig getProcessFlow() throws Exception {
        // Builds a new process flow from this handler on every call.
        return new pdrBatcherHandlerProcessFlow().getProcessFlow(this);
    }
}
