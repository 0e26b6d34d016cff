/*
 * Row filter that accepts every row and narrows by SQL instead: PREDISPATCHSEQNO less than one
 * placeholder.
 */
package au.com.dorrodor.Pdr.Loader.RowFilters;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Pdr.Loader.pdrLoaderTask;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;

public class pdrRowFilterPredispatchSeqNo extends pdrRowFilterInt {
    public pdrRowFilterPredispatchSeqNo(){
    }
    /**
     * Throws from registerRowSqlCriteriaIndexes when PREDISPATCHSEQNO is not among the mapped
     * column names; on success the criteria index array holds exactly one entry.
     */
    @SuppressFBWarnings(value = "DM_STRING_CTOR",  justification = "Avoid holding object reference")
    public void registerColumns(Connection dbCon, String[] theCsvFileColumns, String[] theCsvFileMappedColumns) throws Exception {
        // Record the column index used by the SQL criteria
        registerRowSqlCriteriaIndexes(dbCon, theCsvFileMappedColumns, new String[]{new String("PREDISPATCHSEQNO")});
    }
    public boolean getRowValid(String[] theColumns, Connection dbCon, DbHandler theDb, pdrLoaderTask theTask, boolean thefinality) throws ApplicationException {
        return true;
    }
    public String getRowSqlCriteria(){
        // The single ? matches the one index registered above.
        return "PREDISPATCHSEQNO < ?";
    }
}
