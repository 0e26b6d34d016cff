package au.com.dorrodor.Pdr.Batcher.Processor;

import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * definition of functions used in SourceFilters
 *
 */
public class SourceFilterFunctions {

    /**
     * Static Initialize Logger
     */
    private static Logger logger = LoggerFactory.getLogger(SourceFilterFunctions.class);

    /**
     * convert byte value in human readable format to equivalent long value
     * 
     * @param theHumanReadableFormat
     * @return
     */
    public static long bytes(String theHumanReadableFormat) {
        // Delegates to the shared utility; unit rules and bad input behaviour are defined there.
        return au.com.dorrodor.Common.Java.Util.convertHumanReadableToBytes(theHumanReadableFormat);
    }

    /**
     * 
     * Calculate a seed value for a file
     * 
     * @param fileName
     * @return
     */
    public static int seed(String fileName) {
        // Sum of character codes, so it is independent of letter order. For example "ab" and "ba"
        // both give 195.
        int seed = 0;
        // A null fileName throws here; in accept that exception is caught, and the file is
        // rejected.
        for (int i = 0; i < fileName.length(); i++) {
            seed += fileName.charAt(i);
        }
        return seed;
    }

    /**
     * Determine if the pdrBatcherHandler is for the filename if for the distributed pool
     *
     * @param theSeedStr - str used to calculate seed
     * @param theThreadId - id of the handler thread
     * @return
     */
    public static boolean accept(String theSeedStr, String theThreadId) {
        // Any failure, including an unknown thread id or missing pool, leads to false, so the file
        // is not taken by this thread.
        boolean aResp = false;

        try {
            // get the worker pool for the thread
            pdrBatcherHandlerManager aHandlerManager = pdrBatcherHandlerManager.getInstance();
            // The thread id arrives as text and must parse as an int.
            int aThreadId = Integer.parseInt(theThreadId);
            // Only handlers that have a worker pool id can use this function.
            String aPoolId = aHandlerManager.getHandler(aThreadId).getConfig().workerPoolId;
            if (Util.isBlank(aPoolId)) {
                throw new Exception("accept function requires definition of worker pool id");
            }
            // Every member of a pool must see the same group list in the same order; otherwise a
            // file may be taken by none or by several members.
            List<Integer> aHandlers = aHandlerManager.getWorkerGroup(aPoolId, aThreadId);

            // accept when the seed maps to this thread within the worker group
            aResp = aHandlers.get(seed(theSeedStr) % aHandlers.size()) == aThreadId;
        } catch (Exception e) {
            Util_Logger.errorNoRaise(logger,e, "Error assessing accept function for [%s] : %s",theSeedStr, e.getMessage());
        }
        return aResp;
    }

}
