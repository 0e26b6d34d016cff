/*
 * Loads report configuration rows and prepares the management tables for each row as it passes.
 * Placeholder "<NEW>" destination rows for the same report, sub type and version are deleted. The
 * row's IS_ACTIVE cell is then set from an existing record for that version or, failing that, the
 * previous version. registerColumns resolves the column positions used by getRowValid, and
 * completedDataBlock expires the config and metadata caches after each block. Every row is
 * accepted; errors are logged rather than thrown.
 */
package au.com.dorrodor.Pdr.Loader.RowFilters;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbHandlerMetadataManager;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Loader.Config.pdrConfigManager;
import au.com.dorrodor.Pdr.Loader.Config.pdrReportRecord;
import au.com.dorrodor.Pdr.Loader.pdrLoaderTask;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrRowFilterConfigUpdate extends pdrRowFilterInt
  {
  private static Logger logger = LoggerFactory.getLogger(pdrRowFilterConfigUpdate.class);

  /**
   * Column positions come from findColumn, and getRowValid treats a negative value as an absent
   * column.
   */
  private int itsReportNameIndex;
  private int itsReportSubTypeIndex;
  private int itsVersionIndex;
  private int itsDestTableIndex;
  private int itsIsActiveIndex;


  @Override
  public void registerColumns(Connection conn,String[] theCsvFileColumns,String[] theCsvFileMappedColumns)
    {
    itsReportNameIndex = findColumn("REPORT_NAME",theCsvFileColumns);
    itsReportSubTypeIndex = findColumn("REPORT_SUB_TYPE",theCsvFileColumns);
    itsVersionIndex = findColumn("VERSION",theCsvFileColumns);
    itsDestTableIndex = findColumn("DESTINATION_TABLE",theCsvFileColumns);
    itsIsActiveIndex = findColumn("IS_ACTIVE", theCsvFileColumns);
    }


  @Override
  public boolean getRowValid(String[] theColumns,Connection conn,DbHandler theDb,pdrLoaderTask theTask,boolean finalRow) throws ApplicationException
    {
    // Work is done only when all four key columns exist; IS_ACTIVE is optional and only gates the
    // status step below.
    if ((itsReportNameIndex >= 0) && (itsReportSubTypeIndex >= 0) && (itsVersionIndex >= 0) && (itsDestTableIndex >= 0))
      {
      // Any failure here, such as a non-numeric VERSION making Integer.parseInt throw, is logged
      // by the catch below and the row is still accepted. Steps that already ran before the
      // failure are not undone here.
      try 
        {
        String reportName = theColumns[itsReportNameIndex];
        String reportSubType = Util.isBlank(theColumns[itsReportSubTypeIndex],"NULL");
        int version = Integer.parseInt(theColumns[itsVersionIndex]);
        String destTable = theColumns[itsDestTableIndex];
       
        pdrConfigManager configManager = pdrConfigManager.getInstance();
        // dbHandler only builds the qualified table names; the deletes run on the caller's
        // connection conn.
        DbHandler dbHandler = DbManager.getDbHandler();

        /*
         * Remove any placeholder <NEW> destination table records for this report/version.
         */
        String defaultManagementSchema = configManager.getDefaultManagementSchema();
        // Both deletes use the same four bind values and differ only in the table.
        try (PreparedStatement statement = conn.prepareStatement("delete from " + dbHandler.getTableReference(defaultManagementSchema, "PDR_REPORT_AUDIT_SUMMARY") + 
          " where REPORT_NAME = ? and REPORT_SUB_TYPE = ? and VERSION = ? and DESTINATION_TABLE = ?"))
          {
    	  statement.setString(1, reportName);
    	  statement.setString(2, reportSubType);
    	  statement.setInt(3, version);
    	  statement.setString(4, "<NEW>");
          statement.executeUpdate();
          }
        try (PreparedStatement statement = conn.prepareStatement("delete from " + dbHandler.getTableReference(defaultManagementSchema, "PDR_REPORT_RECORDS") + 
          " where REPORT_NAME = ? and REPORT_SUB_TYPE = ? and VERSION = ? and DESTINATION_TABLE = ?"))
          {
    	  statement.setString(1, reportName);
    	  statement.setString(2, reportSubType);
    	  statement.setInt(3, version);
    	  statement.setString(4, "<NEW>");
          statement.executeUpdate();
          }
        
        /*
         * Attempt to preserve current or roll forward previous is_active status setting for matching table
         */
        if (itsIsActiveIndex >= 0)
          {
          // A record for this exact version and destination table wins; otherwise the record for
          // version - 1 is used; if neither exists the IS_ACTIVE cell keeps its loaded value. For
          // example, loading version 5 of a table that has no version 5 record but does have a
          // version 4 record copies version 4's flag into the row.
          pdrReportRecord existingRecord = null;
          Map reportRecords = configManager.getReportRecord(reportSubType,reportName,reportSubType,version,"",false);
          if (reportRecords != null) {existingRecord = (pdrReportRecord)reportRecords.get(destTable);}
          if (existingRecord == null)
            {
            reportRecords = configManager.getReportRecord(reportSubType,reportName,reportSubType,version-1,"",false);
            if (reportRecords != null)
              {
              pdrReportRecord previousRecord = (pdrReportRecord)reportRecords.get(destTable);
              if (previousRecord != null)
                {
                // The cell is overwritten in the row array itself, so the change is seen by
                // whatever reads theColumns after this filter.
                theColumns[itsIsActiveIndex] = "" + Util.booleanToInt(previousRecord.getIsActive());
                Util_Logger.debug(logger,"Rolling forward previous IS_ACTIVE status of " + previousRecord.getIsActive() + " for report_name = " + reportName + ", report_sub_type = " + reportSubType + ", report_version = " + version);
                }
              }
            }
          else
            {
            theColumns[itsIsActiveIndex] = "" + Util.booleanToInt(existingRecord.getIsActive());
            Util_Logger.debug(logger,"Preserving IS_ACTIVE status of " + existingRecord.getIsActive() + " for report_name = " + reportName + ", report_sub_type = " + reportSubType + ", report_version = " + version);
            }
          }
        }
      catch (Exception e)
        {
        Util_Logger.error(logger,e,"Detected error in row filter " + this.getClass().getName() + ": " + e.getMessage());
        }
      }
    
    return true;
    }
    
      
  @Override
  public String getRowSqlCriteria()
    {
    return null;
    }

  
  /**
   * Runs after each data block, because this block deleted rows from the report configuration
   * tables that the cached config may reflect.
   */
  @Override
  public void completedDataBlock(Connection conn) throws ApplicationException
    {
    pdrConfigManager.getInstance().setCacheExpired(true);
    DbHandlerMetadataManager.getInstance().clearCache();
    }
  }
