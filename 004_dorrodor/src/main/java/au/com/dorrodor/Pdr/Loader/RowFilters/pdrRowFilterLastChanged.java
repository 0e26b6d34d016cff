/*
 * Row filter that lets every row through and restricts by SQL instead, comparing a timestamp
 * column, LASTCHANGED unless param 1 names another, against one placeholder.
 */
package au.com.dorrodor.Pdr.Loader.RowFilters;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Pdr.Loader.pdrLoaderTask;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;

public class pdrRowFilterLastChanged extends pdrRowFilterInt {
    public pdrRowFilterLastChanged(){
    }

    public String getTimestampColumn(){
        String param1 = getParam1();

        // A blank param 1 falls back to LASTCHANGED; overriding this method changes both the
        // registered column and the criteria text.
        if(Util.isBlank(param1)){
            param1 = "LASTCHANGED";
        }
        return param1;
    }
    @SuppressFBWarnings(value = "DM_STRING_CTOR",  justification = "Avoid holding object reference")
    public void registerColumns(Connection dbCon, String[] theCsvFileColumns, String[] theCsvFileMappedColumns) throws Exception  {
        // Record the column index used by the SQL criteria
        registerRowSqlCriteriaIndexes(dbCon, theCsvFileMappedColumns, new String[]{new String(getTimestampColumn())});
    }
    public boolean getRowValid(String[] theColumns, Connection dbCon, DbHandler theDb, pdrLoaderTask theTask, boolean theFinality) throws ApplicationException  {
        return true;
    }
    public String getRowSqlCriteria(){
        // The operator is whatever Util.isBlank returns for param 2 with "<" supplied; the result
        // reads column, operator, "?", for example "LASTCHANGED < ?" when that call yields "<".
        String blank = Util.isBlank(getParam2(), "<");

        return getTimestampColumn() + " " + blank + " ?";
    }
}
