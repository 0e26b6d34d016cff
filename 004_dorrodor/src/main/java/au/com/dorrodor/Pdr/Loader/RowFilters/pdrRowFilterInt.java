/*
 * Base class for the loader's row filters. A filter holds two free-form string parameters and maps
 * the column names it needs to positions in a row. It judges each row through getRowValid and can
 * supply an SQL condition through getRowSqlCriteria, with column positions available from
 * getRowSqlCriteriaColumns. The hooks registerReportRecord, preIncrementalCommit,
 * completedDataBlock and close do nothing here, so subclasses override only the ones they use.
 */
package au.com.dorrodor.Pdr.Loader.RowFilters;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Pdr.Loader.Config.pdrReportRecord;
import au.com.dorrodor.Pdr.Loader.pdrLoaderTask;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;

public abstract class pdrRowFilterInt implements AutoCloseable {
    /**
     * Positions, in the database column array, of the columns named in the SQL criteria, in the
     * same order as the list given to registerRowSqlCriteriaIndexes; null until that method runs.
     */
    private int[] itsColumnIndex;

    private      String itsParam1;

    private      String itsParam2;

    public String getParam1(){
        return itsParam1;
    }

    public void setParam1(String theParam1){
        itsParam1 = theParam1;
    }

    public String getParam2(){
        return itsParam2;
    }

    public void setParam2(String theParam2){
        itsParam2 = theParam2;
    }

    public void registerReportRecord(Connection dbCon, pdrReportRecord theReportRecord) throws Exception {
        // Code in descendant to over-ride this empty method
    }

    abstract public void registerColumns(Connection dbCon, String[] theCsvFileColumns, String[] theCsvFileMappedColumns)  throws Exception;

    /**
     * Case-insensitive search that keeps scanning after a match, so the last match wins: for
     * {"A","b","B"} and "b" it returns 2, and a null array or no match gives -1.
     */
    public int findColumn(String theColumn, String[] thePdrColumns){
        int result = -1;
        if(thePdrColumns != null){
            for(int i = 0;i < thePdrColumns.length;i++){
                if(thePdrColumns[i].equalsIgnoreCase(theColumn)){
                    result = i;
                }
            }
        }
        return result;
    }

    /**
     * Builds one entry per requested name and throws on the first name not found, so a filter
     * whose column is absent fails at registration rather than when the criteria is used.
     */
    protected void registerRowSqlCriteriaIndexes(Connection dbCon, String[] theDatabaseColumns, String[] colList)  throws Exception {
        itsColumnIndex = new int[colList.length];
        for(int i = 0;i < colList.length;i++){
            itsColumnIndex[i] = findColumn(colList[i],theDatabaseColumns);
            if(itsColumnIndex[i] < 0){
                throw new Exception("Error registering criteria column " + colList[i] + " in row filter, not found in database and CSV file");
            }
        }
    }

    abstract public boolean getRowValid(String[] theColumns, Connection dbCon, DbHandler theDb, pdrLoaderTask theTask, boolean theFinality) throws ApplicationException;

    abstract public String getRowSqlCriteria();

    @SuppressFBWarnings(value = "EI_EXPOSE_REP",  justification = "Method is consumed by trusted code and this is required for row filter functionality")
    public int[] getRowSqlCriteriaColumns(){
        return itsColumnIndex;
    }

    public void preIncrementalCommit(Connection dbCon) throws ApplicationException {
        // Code in descendant to over-ride this empty method
    }

    public void completedDataBlock(Connection dbCon) throws ApplicationException{
        // Code in descendant to over-ride this empty method
    }

    public String getTimestampColumn(){
        return null;
    }

    @Override
    public void close() {
    }
}
