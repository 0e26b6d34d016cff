/*
 * Fallback processor for files that no other type handles. Processing loads nothing, logs an error
 * naming the file and reports zero rows, and the pause status is not checked.
 */
package au.com.dorrodor.Pdr.Loader.Processor;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Loader.pdrLoaderTask;
import au.com.dorrodor.Pdr.Loader.pdrLoaderThreadStatusInt;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrLoaderFileNull extends pdrLoaderFileBase {
    private static Logger logger = LoggerFactory.getLogger(pdrLoaderFileNull.class);

    @Override
    public List<String> getFileType() {
        return Arrays.asList("N/A");
    }

    @Override
    public boolean loadsData() { return true; }

    @Override
    public boolean checkForPauseStatus() { return false; }

    @Override
    public int processFile(Connection conn, pdrLoaderTask theTask,
                pdrLoaderThreadStatusInt theThreadStatus) throws ApplicationException {
        // Logged as an error for each such file; no database work is done.
        Util_Logger.error(logger, "Unhandled file type detected for file " + theTask.getFilename());
        return 0;
    }

    @Override
    public void close() {}
}
