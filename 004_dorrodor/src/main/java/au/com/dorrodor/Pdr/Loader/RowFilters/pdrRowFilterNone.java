/*
 * Row filter that imposes nothing: every row is valid, no columns are registered and no SQL
 * criteria is given.
 */
package au.com.dorrodor.Pdr.Loader.RowFilters;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Pdr.Loader.pdrLoaderTask;

import java.sql.Connection;

public class pdrRowFilterNone extends pdrRowFilterInt {
    public pdrRowFilterNone(){
    }
    public void registerColumns(Connection dbCon, String[] theCsvFileColumns, String[] theCsvFileMappedColumns)
    {
    }
    public boolean getRowValid(String[] theColumns, Connection dbCon, DbHandler theDb, pdrLoaderTask theTask, boolean theFinality) throws ApplicationException
    {
        return true;
    }
    public String getRowSqlCriteria(){
        // Because registerRowSqlCriteriaIndexes is never called here, getRowSqlCriteriaColumns
        // also returns null.
        return null;
    }
}
