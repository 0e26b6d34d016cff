/*
 * Handles .pdf files without reading them: processFile does nothing and returns 0,
 * getNoDatabaseRowsLoaded still reports one row, and the pause status is not checked.
 */
package au.com.dorrodor.Pdr.Loader.Processor;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Pdr.Loader.pdrLoaderTask;
import au.com.dorrodor.Pdr.Loader.pdrLoaderThreadStatusInt;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

public class pdrLoaderFilePdf extends pdrLoaderFileBase {

    @Override
    public List<String> getFileType() {
        return Arrays.asList(".pdf");
    }

    @Override
    public boolean loadsData() { return true; }

    @Override
    public boolean checkForPauseStatus() { return false; }
    
    @Override
    public int processFile(Connection conn, pdrLoaderTask theTask,
                pdrLoaderThreadStatusInt theThreadStatus) throws ApplicationException {
        return 0;
    }
    
    /**
     * Fixed at 1 whatever the file holds.
     */
    @Override
    public int getNoDatabaseRowsLoaded() { return 1; }

    @Override
    public void close() {}
}
