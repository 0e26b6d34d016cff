/*
 * Triggers one on-demand cycle of a batcher thread from a form-encoded POST and returns a text
 * status. The request is checked in order: the action must be "execute", thread_id must name a
 * known handler, and that handler's scheduling mode must be API. A LockManager task named after
 * the thread then guards the run. The run happens on a separate executor, so the reply does not
 * wait for the cycle, and the task releases the lock when it finishes, even after a failure.
 */
package au.com.dorrodor.Pdr.Batcher.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Jobs.LockManager;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebPOST;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidatorTypeFormURLEncoded;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Pdr.Batcher.Processor.pdrBatcherHandlerInt;
import au.com.dorrodor.Pdr.Batcher.Processor.pdrBatcherHandlerManager;

import java.util.Map;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebPath("/api/app/control")
public class WebAPIBatcherControl {
    private static Logger logger = LoggerFactory.getLogger(WebAPIBatcherControl.class);

    /**
     * Errors split two ways: a null body, a blank action or an unknown action throws, while an
     * unknown thread id or a held lock only changes the returned message.
     */
    @WebPOST(Action = AuthorisationActionEnum.WRITE)
    @WebContent(WebContent.MediaType.TEXT_XML)
    public String executeJob(@WebParam(source = "_body", mandatory = true, validator = WebParamValidatorTypeFormURLEncoded.class) Map<String, String> theParams)
            throws Exception {
        String strThreadResponse = null;

        if (theParams != null) {
            // Check that the "action" flag has been set
            String theAction = theParams.get("action");

            if (Util.isBlank(theAction)) {
                throw new Exception("Missing action parameter");
            } else if (theAction.equalsIgnoreCase("execute")) {
                // Process with the execution request
                int theThreadId = Integer.parseInt(theParams.get("thread_id"));

                // theThreadId came from Integer.parseInt, so a missing or non-numeric thread_id
                // has already thrown NumberFormatException before this line.
                Util_Logger.debug(logger, "Detected API execution request for thread " + theThreadId);

                // Check that the thread id supplied is a valid one
                pdrBatcherHandlerManager theHandlerManager = pdrBatcherHandlerManager.getInstance();

                if (theHandlerManager.handlerExists(theThreadId)) {
                    // Get a reference to the batcher thread;
                    final pdrBatcherHandlerInt theBatcherThread = theHandlerManager.getHandler(theThreadId);

                    // Check that thread is of the correct scheduling type
                    if (!theBatcherThread.getSchedulingMode().equalsIgnoreCase("API")) {
                        // The mode test ignores case, so "api" also passes; any other mode is
                        // refused before a lock is taken.
                        throw new Exception("Cannot execute thread " + theThreadId + " via API control, schedule mode is " + theBatcherThread.getSchedulingMode());
                    }

                    // Lock the current thread, to make sure there is no scheduled job that will concurrently execute
                    final LockManager lm = LockManager.getInstance();
                    // The lock key is derived from the id, so thread 7 uses "THREAD_7"; it only
                    // excludes other work that registers the same key with LockManager.
                    final String theLockName = "THREAD_" + theThreadId;
                    final boolean gotLock = lm.addTask(theLockName);

                    // When addTask returns false, the key is already held; this is reported as a
                    // job still running, and nothing is started.
                    if (gotLock) {
                        // Run the job on a new thread
                        Executors.newSingleThreadExecutor().execute(new Runnable() {
                            public void run() {
                                // One minute is the fallback wait, used only if
                                // getFailWaitInterval itself throws before the configured interval
                                // is read.
                                int failWait = 60000;
                                try {
                                    Util_Logger.info(logger, "Commencing API execution request for thread " + theThreadId);

                                    failWait = theBatcherThread.getFailWaitInterval();

                                    // Execute a batcher cycle on the current thread
                                    theBatcherThread.executeCycle();

                                    Util_Logger.info(logger, "Completed API execution request for thread " + theThreadId);
                                } catch (Exception err) {
                                    Util_Logger.warning(logger, err, "Detected error executing thread ID [" + theThreadId + "] via API: " + err.getMessage());

                                    // If a job fails, sleep for the fail wait interval
                                    try {
                                        // The sleep happens before the finally block, so the lock
                                        // stays held for the whole fail-wait interval and a
                                        // failing thread cannot be re-triggered at once; an
                                        // interrupt ends the wait early and is ignored.
                                        Thread.sleep(failWait);
                                    } catch (Exception err2) {
                                    }
                                } finally {
                                    // Make sure the lock gets removed
                                    if (gotLock)
                                        lm.deleteTask(theLockName);
                                }

                            }
                        });

                        // Success here means only that the cycle was handed to the executor, not
                        // that it ran or passed.
                        strThreadResponse = "Successfully requested batcher thread " + theThreadId + " execution cycle";
                    } else {
                        strThreadResponse = "Skipping scheduled execution of batcher thread " + theThreadId + " as previous job is still in progress";
                        Util_Logger.info(logger, strThreadResponse);
                    }
                } else {
                    strThreadResponse = "Invalid thread ID [" + theThreadId + "] specified in API execution request";
                }
            } else {
                throw new Exception("Unknown action parameter");
            }
        } else {
            throw new Exception("Missing post data");
        }

        return strThreadResponse;
    }
}
