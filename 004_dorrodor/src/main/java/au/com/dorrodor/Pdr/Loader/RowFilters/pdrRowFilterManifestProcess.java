/*
 * Processes manifest response rows. A row passes only when its INSTANCE value matches the
 * configured instance identifier. Each passing row updates the latest delivery datetime seen, plus
 * the request id and market last seen. registerColumns must run first; getRowValid then runs per
 * row, and completedDataBlock writes the gathered values to the manifest log, request log and
 * manifest request tables.
 */
package au.com.dorrodor.Pdr.Loader.RowFilters;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.TimeManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Loader.Config.pdrConfigManager;
import au.com.dorrodor.Pdr.Loader.pdrLoaderTask;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrRowFilterManifestProcess extends pdrRowFilterInt {
    private static Logger logger = LoggerFactory.getLogger(pdrRowFilterManifestProcess.class);
    private String  itsInstanceIdentifier;
    /**
     * Each column position below is -1 when the CSV header lacks that column, which switches off
     * the matching check or capture.
     */
    private int     itsInstanceIndex;
    private int     itsDeliveryDateIndex;
    private int     itsRequestIndex;
    private String  itsRequestId;
    /**
     * Latest delivery datetime across the valid rows seen by this object; null until one parses.
     */
    private Date    itsMaxDate;
    private int     itsMarketIndex;
    private String  itsMarket;

    public pdrRowFilterManifestProcess(){
    }

    public void registerColumns(Connection dbCon, String[] theCsvFileColumns, String[] theCsvFileMappedColumns){
        // Positions come from the raw CSV header names, not the mapped names, and no criteria
        // indexes are registered.
        itsInstanceIndex     = findColumn("INSTANCE",theCsvFileColumns);
        itsDeliveryDateIndex = findColumn("PARTICIPANT_EVENT_DATETIME",theCsvFileColumns);
        itsRequestIndex      = findColumn("MANIFEST_REQUEST_ID",theCsvFileColumns);
        itsMarketIndex       = findColumn("MARKET",theCsvFileColumns);

        // Defaults to an empty string, so with no identifier configured only rows with an empty
        // INSTANCE value pass.
        itsInstanceIdentifier = ConfigurationManager.getInstance().getProperty("instance_identifier","");
    }

    public boolean getRowValid(String[] theColumns, Connection dbCon, DbHandler theDb, pdrLoaderTask theTask, boolean theFinality) throws ApplicationException
    {
        boolean          valid = true;
        if(itsInstanceIndex >= 0){
            valid = theColumns[itsInstanceIndex].equalsIgnoreCase(itsInstanceIdentifier);
        }

        if(valid){
            if(itsDeliveryDateIndex >= 0){
                try {
                    DbHandler dbHandler = DbManager.getDbHandler();
                    Date      date      = Util.strToDate(theColumns[itsDeliveryDateIndex], dbHandler.getJavaDateFormat());

                    // Keeps the maximum: rows dated 10:00, 09:00 and 11:00 leave 11:00.
                    if(itsMaxDate == null){
                        itsMaxDate = date;
                    } else if(itsMaxDate.before(date)){
                        itsMaxDate = date;
                    }
                } catch(Exception e){
                    // A date that fails to parse is logged and skipped; the row still counts as
                    // valid.
                    Util_Logger.error(logger, e, "Error extracting delivery date from data " + theColumns[itsDeliveryDateIndex] + ": " + e.getMessage());
                }
            }

            if(itsRequestIndex >= 0){
                // Overwritten on each valid row, so the request id and market written later come
                // from the last valid row.
                itsRequestId = theColumns[itsRequestIndex];
            }
            if(itsMarketIndex >= 0){
                itsMarket = theColumns[itsMarketIndex];
            }
        }

        return valid;
    }

    public String getRowSqlCriteria(){

        // A fixed status exclusion with no placeholders, so no column indexes go with it.
        return "STATUS not in ('ABANDONED','MISSING','SUCCESS','REQUESTED')";
    }

    public void completedDataBlock(Connection dbCon) throws ApplicationException {
        // Does nothing unless the request column exists and at least one delivery date parsed.
        if((itsRequestIndex >= 0) && (itsMaxDate != null)){
            pdrConfigManager schemaManager = pdrConfigManager.getInstance();
            DbHandler        dbHandler     = DbManager.getDbHandler();

            try {
                Date currDate = TimeManager.getCurrDate();
                try(PreparedStatement slStmt = dbCon.prepareStatement("update "  + dbHandler.getTableReference(schemaManager.getDefaultManagementSchema(),"PDR_MANIFEST_LOG") +
                            " set STATUS = 'RECONCILE'" +
                            " ,STATUS_DATE = " + dbHandler.getSqlDate(currDate) +
                            " where MANIFEST_REQUEST_ID = ?")){
                    slStmt.setString(1, itsRequestId);
                    slStmt.executeUpdate();
                }
                try(PreparedStatement slStmt = dbCon.prepareStatement("update "  + dbHandler.getTableReference(schemaManager.getDefaultManagementSchema(),"PDR_REQUEST_LOG") +
                            " set STATUS = 'SUCCESS'" +
                            " ,STATUS_DATE = " + dbHandler.getSqlDate(currDate) +
                            " where PDR_REQUEST_ID = ?")){
                    slStmt.setString(1, itsRequestId);
                    slStmt.executeUpdate();
                }
                // The end datetime is written only when a market was captured, matching rows on
                // both request id and market.
                if(!Util.isBlank(itsMarket)){
                    try(PreparedStatement slStmt = dbCon.prepareStatement("update "  + dbHandler.getTableReference(schemaManager.getDefaultManagementSchema(),"PDR_MANIFEST_REQUEST") +
                                " set MANIFEST_END_DATETIME = " + dbHandler.getSqlDate(itsMaxDate) +
                                " ,STATUS = 'SUCCESS'" +
                                " ,STATUS_DATE = " + dbHandler.getSqlDate(currDate) +
                                " where PDR_REQUEST_ID = ? and MARKET = ?")){
                        slStmt.setString(1, itsRequestId);
                        slStmt.setString(2, itsMarket);
                        slStmt.executeUpdate();
                    }
                }
            } catch(Exception e){
                // Any failure is logged, not rethrown, and updates already executed in this method
                // are not undone here.
                Util_Logger.error(logger, e, "Error updating manifest_end_datetime for request ID " +  itsRequestId + ": " + e.getMessage());
            }
        }
    }
}
