/*
 * Row filter that decides by the task's file name, not by row content: every row of a file is kept
 * unless the name starts with PUBLIC_.
 */
package au.com.dorrodor.Pdr.Loader.RowFilters;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Pdr.Loader.pdrLoaderTask;

import java.sql.Connection;

public class pdrRowFilterPrivateData extends pdrRowFilterInt {
    public pdrRowFilterPrivateData(){
    }
    public void registerColumns(Connection dbCon, String[] theCsvFileColumns, String[] theCsvFileMappedColumns)
    {
    }
    public boolean getRowValid(String[] theColumns, Connection dbCon, DbHandler theDb, pdrLoaderTask theTask, boolean thefinality) throws ApplicationException
    {
        // Upper-casing makes the test case-insensitive: "public_x.csv" becomes "PUBLIC_X.CSV", so
        // its rows are rejected.
        return !Util.noNull(theTask.getFilename()).toUpperCase().startsWith("PUBLIC_");
    }
    public String getRowSqlCriteria(){
        return null;
    }
}
