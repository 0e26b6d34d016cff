/*
 * Keeps rows whose DUID appears in a list that is loaded from the database at column registration;
 * each row is then judged in memory, with no SQL criteria.
 */
package au.com.dorrodor.Pdr.Loader.RowFilters;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Loader.pdrLoaderTask;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps only rows whose DUID is listed in OTHER_DUID_OWNERS with COPY_DATA_FLAG = 'Y'
 */
public class pdrRowFilterOtherDuidOwners extends pdrRowFilterInt {
    private static Logger logger = LoggerFactory.getLogger(pdrRowFilterOtherDuidOwners.class);
    private int         itsDuidIndex;
    /**
     * Every registerColumns call appends to this list and nothing clears it, so repeated
     * registration adds duplicates, which contains still handles.
     */
    private List<String> itsDuidList;

    public pdrRowFilterOtherDuidOwners(){
        itsDuidList  = new ArrayList<>();
    }
    public void registerColumns(Connection dbCon, String[] theCsvFileColumns, String[] theCsvFileMappedColumns){

        itsDuidIndex = -1;
        // If the header repeats DUID, the last occurrence wins; the index is -1 when the column is
        // absent.
        for(int i = 0;i < theCsvFileColumns.length;i++){
            if(theCsvFileColumns[i].equalsIgnoreCase("DUID")){
                itsDuidIndex = i;
            }
        }

        try(Statement slStmt = dbCon.createStatement();
            ResultSet   lrsData = slStmt.executeQuery("Select DUID from OTHER_DUID_OWNERS where COPY_DATA_FLAG = 'Y'");){

            while(lrsData.next()){
                itsDuidList.add(lrsData.getString("DUID"));
            }
        } catch(Exception e){
            // A failed query is only logged, leaving the list as loaded so far; with an empty list
            // and a DUID column present, every row is rejected.
            Util_Logger.warning(logger, e, "Detected error in row filter " + this.getClass().getName() + ": " + e.getMessage());
        }
    }
    public boolean getRowValid(String[] theColumns, Connection dbCon, DbHandler theDb, pdrLoaderTask theTask, boolean thefinality) throws ApplicationException
    {
        boolean          valid = true;
        // Without a DUID column every row passes.
        if(itsDuidIndex >= 0){
            valid = itsDuidList.contains(theColumns[itsDuidIndex]);
        }
        return valid;
    }
    public String getRowSqlCriteria(){
        return null;
    }
}
