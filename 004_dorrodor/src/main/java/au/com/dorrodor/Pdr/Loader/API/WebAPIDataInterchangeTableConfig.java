/*
 * Builds a JSON description of one data interchange table for a read-only endpoint, gathering
 * three parts into a tableConfig: the report types whose audit summaries load into the table, the
 * report record definitions named after the table, and the table's live columns read from database
 * metadata. Table names are matched ignoring case throughout. The schema for the metadata lookup
 * comes from the highest-versioned matching record definition, so the record scan must finish
 * before the database is queried. A pooled connection is held only for the metadata read and is
 * released in a finally block.
 */
package au.com.dorrodor.Pdr.Loader.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Database.DbHandlerField;
import au.com.dorrodor.Common.Database.DbHandlerMetadata;
import au.com.dorrodor.Common.Database.DbHandlerMetadataManager;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Pdr.Loader.Config.pdrConfig;
import au.com.dorrodor.Pdr.Loader.Config.pdrConfigManager;
import au.com.dorrodor.Pdr.Loader.Config.pdrReportAuditSummary;
import au.com.dorrodor.Pdr.Loader.Config.pdrReportRecord;
import au.com.dorrodor.Pdr.Loader.Config.pdrReportTypeConfig;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Web API to retrieve configuration of target data interchange table
 * 
 */
@WebPath("/api/data_interchange/tables/${table}/config")
public class WebAPIDataInterchangeTableConfig
{

   /**
    * Retrieve configuration of data interchange table
    *
    * @param theTable - Table to retrieve configuration for (mandatory)
    **/
   @WebGET(Action = AuthorisationActionEnum.READ)
   @WebContent(WebContent.MediaType.APPLICATION_JSON)
   @SuppressFBWarnings(value="WMI_WRONG_MAP_ITERATOR", justification="Efficiency gain is immaterial")
   public String getDataInterchangeTableConfig(
         @WebParam(source="table",validatorParam=WebParamValidationEnum.STR_OBJECT_ID) String theTable) throws Exception
    {
        tableConfig Config = new tableConfig();

        pdrConfig AppConfig = pdrConfigManager.getInstance().getConfig();
        List<pdrReportTypeConfig> ReportTypes = new ArrayList<pdrReportTypeConfig>();
        
        // Get reports associated with target table
        
        for (pdrReportAuditSummary Summary : AppConfig.getReportAuditSummary().values())
        {
           // Audit summaries are matched on destination table ignoring case, so "Sales" and
           // "SALES" select the same reports.
           if (Summary.destination_table.equalsIgnoreCase(theTable))
           {
               pdrReportTypeConfig ReportTypeConfig =  AppConfig.getReportTypeConfig().get(Summary.report_type);
           
               // A summary whose report type has no entry in the report type configuration is
               // skipped rather than adding a null.
               if (ReportTypeConfig != null)
                  ReportTypes.add(ReportTypeConfig);
           }
        }
        
        Config.Reports = DataInterchangeHelper.populateReportStatus(ReportTypes);
        
        // We need to work out which schema this table belongs to.
        // We do this by finding the 'most recent' record type for this table and using it's schema.
        
        String Schema = null;
        // Starting at -1 lets the first matching record win even when its version is 0. Later
        // matches replace it only with a strictly higher version, so for versions 2, 5, 5 the
        // schema of the first version-5 record seen is used.
        int MaxVersion = -1;

        List<pdrReportRecord> TableRecords = new ArrayList<pdrReportRecord>();
            
        Map<String,Map<String,pdrReportRecord>> ReportRecordsConfig = AppConfig.getReportRecordConfig();

        // Every record type is scanned, and each record name matching the table under any type is
        // collected, so one table can contribute several records.
        for (String ReportRecordType : ReportRecordsConfig.keySet())
        {
           Map<String,pdrReportRecord> ReportRecords = ReportRecordsConfig.get(ReportRecordType);

           for(String RecordName : ReportRecords.keySet())
            {
                if (RecordName.equalsIgnoreCase(theTable))
                {
                    pdrReportRecord ReportRecord = ReportRecords.get(RecordName);
                    TableRecords.add(ReportRecord);
                    
                    //If this record is of a higher version than what we've seen so far then update Schema
                    if  (ReportRecord.getVersion() > MaxVersion)
                    {
                        Schema = ReportRecord.getDestinationSchema();
                        MaxVersion = ReportRecord.getVersion();
                    }
                }
            }
        }
        
        Config.Records = DataInterchangeHelper.populateRecordStatus(TableRecords);
        
        DbHandlerMetadataManager mgr = DbHandlerMetadataManager.getInstance();

        Connection dbConn = null;
        
        try
        {
           dbConn = DbManager.getDbConnection();
           
           // The column list is read for the schema chosen above together with the requested table
           // name.
           DbHandlerMetadata metadata = mgr.getMetadata(dbConn, DbManager.getDbHandler(), Schema, theTable);
           
           List<DbHandlerField> columns = new ArrayList<DbHandlerField>(metadata.getColumnList().values());
           
           // Columns are ordered by column number, so the JSON lists them in table order
           // regardless of how the metadata map iterates.
           columns.sort((DbHandlerField e1, DbHandlerField e2) -> 
           {
              return Integer.compare(e1.getColumnNumber(), e2.getColumnNumber());
           });
     
           for (DbHandlerField column : columns)
           {
              columnConfig Column = new columnConfig();
              Column.Name = column.getFieldName();
              Column.Type = column.getFieldType();
              Column.IsPrimaryKey = column.getIsPrimaryKey();
              Column.Length = column.getDataLength();
              Column.Scale = column.getDataScale();
              
              Config.Columns.add(Column);
           }
        }
        finally
        {
           // This runs whether or not the metadata read throws, so the connection is handed back
           // to DbManager on every path.
           DbManager.freeDbConnection(dbConn);   
        }
        return JsonUtilities.toJson(Config);
   }
   
}
