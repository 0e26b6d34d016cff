/*
 * Reports data model upgrade history as JSON by reading every row from each configured data model
 * audit table and merging the results. The table list comes from the data_model_audit_tables
 * property as comma-separated names, each optionally schema-qualified. Each accepted name is read
 * by getAuditTableContent, which returns an empty list when the table is missing or the read
 * fails. The merged rows are then labelled Electricity, Gas or Unknown and sorted with the newest
 * installation first.
 */
package au.com.dorrodor.Pdr.Loader.API;

import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPath;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Web API to retrieve information about data model updates
 * 
 */
@WebPath("/api/data_model/updates")
public class WebAPIDataModelUpdates
{
    
    private static Logger logger =  LoggerFactory.getLogger(WebAPIDataModelUpdates.class); 
        
        
    /**
     * Opens and frees its own connection for each table. Any exception is logged as a warning and
     * swallowed, so one unreadable table does not stop the others from being reported.
     */
    private List<DataModelUpdates> getAuditTableContent(String theSchema, String theTableName)
    {
        List<DataModelUpdates> result = new ArrayList<>();
        
        Connection dbConn = null;

        
        try
        {
            DbHandler dbHandler = DbManager.getDbHandler();
            
            dbConn = DbManager.getDbConnection();
            
            // Checking for the table first means a configured table that is absent contributes no
            // rows instead of raising an error.
            if (dbHandler.checkTableExists(dbConn, theSchema, theTableName))
            {
                String query="Select * from "+dbHandler.getTableReference(theSchema, theTableName);
            
                result = DbManager.selectObjects(dbConn, DataModelUpdates.class, theSchema, theTableName,query);
            }
        }
        catch (Exception ex)
        {
            Util_Logger.warning(logger,ex,"Detected exception accessing data model audit table " + (Util.isBlank(theSchema) ? theTableName : theSchema+"."+theTableName) + " : " + ex.getMessage());
        }
        finally
        {
            DbManager.freeDbConnection(dbConn);
        }
        
        return result;
    }
    
   /**
    * Retrieve data model updates
    *
    **/
   @WebGET(Action = AuthorisationActionEnum.READ)
   @WebContent(WebContent.MediaType.APPLICATION_JSON)
   public String getDataModelUpdates() throws Exception
   {
      List<DataModelUpdates> result = new ArrayList<>();

      // List of data model audit tables
      String dm_tables = ConfigurationManager.getInstance().getProperty("data_model_audit_tables", "GAS_DATA_MODEL_AUDIT,MMS_DATA_MODEL_AUDIT");

      // Blank entries from the split, as from "A,,B" or a trailing comma, are skipped by the loop
      // below.
      String[] tables = Util.getColumns(dm_tables, ',');
      if (tables != null)
      {
          for (String target_table : tables)
          {
              if (Util.isBlank(target_table))
                  continue;
              
              // Only names ending in _DATA_MODEL_AUDIT, compared in upper case, are read. Any
              // other name is logged and rejected without being queried.
              if (target_table.toUpperCase().endsWith("_DATA_MODEL_AUDIT"))
              {
                  String table_name;
                  String schema_name = null;
                  
                  // Splitting at the last dot means "dm.GAS_DATA_MODEL_AUDIT" gives schema "dm"
                  // and table "GAS_DATA_MODEL_AUDIT". An unqualified name leaves the schema null.
                  int separartor_pos = target_table.lastIndexOf('.');
                  if (separartor_pos < 0)
                  {
                      table_name = target_table;
                  }
                  else
                  {
                      schema_name = target_table.substring(0, separartor_pos);
                      table_name = target_table.substring(separartor_pos+1);
                  }
                  
                  Util_Logger.debug(logger, "Detected data model audit table "+target_table + ",  table_name="+table_name + "   schema=" +schema_name);
                  
                  result.addAll(getAuditTableContent(schema_name, table_name));
              }
              else
                  Util_Logger.warning(logger, "Rejecting request for data model auto table ["+target_table+"]");
          }
      }
        
      for(DataModelUpdates dm : result)
      {
          // An electricity version takes precedence, so a row carrying both version columns is
          // labelled Electricity. A row with neither gets Unknown in all three display fields.
          if (!Util.isBlank(dm.getMMSDMVersion()))
          {
              dm.DataModelType = "Electricity";
              dm.DataModelVersion = dm.getMMSDMVersion();
              dm.ChangeNotice = dm.getNEMChangeNotice();
          }
          else
          if (!Util.isBlank(dm.getGASDMVersion()))
          {
              dm.DataModelType = "Gas";
              dm.DataModelVersion = dm.getGASDMVersion();
              dm.ChangeNotice = dm.getGasChangeNotice();
          }
          else
          {
              dm.DataModelType = "Unknown";
              dm.DataModelVersion = "Unknown";
              dm.ChangeNotice = "Unknown";
          }
      }
      
      // Comparing e2 to e1 reverses the natural order, so the most recent installation date comes
      // first.
      result.sort((DataModelUpdates e1, DataModelUpdates e2) -> 
      {
         return e2.getInstallationDate().compareTo(e1.getInstallationDate());
      });
      
      return JsonUtilities.listToJson(result);
   }
}
