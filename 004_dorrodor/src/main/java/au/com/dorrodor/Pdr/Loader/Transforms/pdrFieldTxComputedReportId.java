/*
 * Fills a computed column with the id of the report being loaded, taken from the loader task. It
 * needs no column setup and ignores the row values.
 */
package au.com.dorrodor.Pdr.Loader.Transforms;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Pdr.Loader.Config.pdrReportRecordMapping;
import au.com.dorrodor.Pdr.Loader.pdrLoaderTask;

import java.sql.Connection;
import java.util.List;

public class pdrFieldTxComputedReportId extends pdrFieldTxInt {
    
    public pdrFieldTxComputedReportId() {
    }
    
    public boolean isComputed() {
        return true;
    }

    public void registerColumns(Connection conn, List<pdrReportRecordMapping> theColumns, String[] thePdrColumns, pdrLoaderTask theTask) {
    }

    public String getTransform(int theColumnIdx, String[] theColumns, String theDestColumnName, Connection conn, DbHandler theDb, pdrLoaderTask theTask) throws ApplicationException {
        // There is no try block here, so an exception from the task reaches the caller instead of
        // becoming null.
        return Long.toString(theTask.getPdrReportId());
    }
}
