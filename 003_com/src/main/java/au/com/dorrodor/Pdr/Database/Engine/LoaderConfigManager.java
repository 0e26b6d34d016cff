/*
 * Builds LoaderConfig objects that hold four lists of loader configuration rows. It fills them
 * either by selecting every row of four management tables over a JDBC connection, or by reading
 * four record kinds from one CSV change package. assessDifferences keeps the release rows that the
 * base does not contain. appendDeltaUpdates merges a base and a delta into a new LoaderConfig.
 * Both configs must be loaded before they are compared or merged, because each method reads all
 * four lists of its arguments.
 */
package au.com.dorrodor.Pdr.Database.Engine;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.CSV.CsvSerialisation;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Database.Config.DatabaseSchemaConfig;
import au.com.dorrodor.Pdr.Database.Config.LoaderConfig;
import au.com.dorrodor.Pdr.Database.Config.LoaderConfigReportAuditSummary;
import au.com.dorrodor.Pdr.Database.Config.LoaderConfigReportRecordMapping;
import au.com.dorrodor.Pdr.Database.Config.LoaderConfigReportRecords;
import au.com.dorrodor.Pdr.Database.Config.LoaderConfigReportTypeConfig;

import java.sql.Connection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoaderConfigManager {
  
  // Map the table type to a Physical DB table
  protected final static String PDR_REPORT_TYPE_CONFIG = "PDR_REPORT_TYPE_CONFIG";
  protected final static String PDR_REPORT_RECORDS = "PDR_REPORT_RECORDS";
  protected final static String PDR_REPORT_RECORD_MAPPING = "PDR_REPORT_RECORD_MAPPING";
  protected final static String PDR_REPORT_AUDIT_SUMMARY = "PDR_REPORT_AUDIT_SUMMARY";
  protected final static String NEW_TABLE = "<NEW>";
  
  private static Logger logger = LoggerFactory.getLogger(LoaderConfigManager.class);
  
  /**
   * Reads each of the four tables with SELECT * against the schema-qualified reference from
   * dbHandler, and maps its rows to the matching class through DbManager.selectObjects. Any
   * exception is logged and swallowed, so the result is never null. After a failure, the lists
   * assigned before it are filled and the rest keep whatever the LoaderConfig constructor gave
   * them.
   */
  public LoaderConfig loadFromDatabase(Connection Conn,DatabaseSchemaConfig config,DbHandler dbHandler) throws ApplicationException {
    
    LoaderConfig loaderConfig = new LoaderConfig();
    
    try {
    
      Util_Logger.info(logger,"Loading pdrLoader configuration from database");
      
      // The same table constant builds the reference and is passed to selectObjects, so both calls
      // must name the same table when a query is changed.
      String sql = "Select * from " + dbHandler.getTableReference(config.SchemaManagementTables, PDR_REPORT_TYPE_CONFIG);
      loaderConfig.itsReportTypes = DbManager.selectObjects(Conn,LoaderConfigReportTypeConfig.class,config.SchemaManagementTables,PDR_REPORT_TYPE_CONFIG,sql);
      
      sql = "Select * from " + dbHandler.getTableReference(config.SchemaManagementTables, PDR_REPORT_RECORDS);
      loaderConfig.itsReportRecords = DbManager.selectObjects(Conn,LoaderConfigReportRecords.class,config.SchemaManagementTables,PDR_REPORT_RECORDS,sql);
      
      sql = "Select * from " + dbHandler.getTableReference(config.SchemaManagementTables, PDR_REPORT_RECORD_MAPPING);
      loaderConfig.itsReportRecordMapping = DbManager.selectObjects(Conn,LoaderConfigReportRecordMapping.class,config.SchemaManagementTables,PDR_REPORT_RECORD_MAPPING,sql);
      
      sql = "Select * from " + dbHandler.getTableReference(config.SchemaManagementTables, PDR_REPORT_AUDIT_SUMMARY);
      loaderConfig.itsReportAuditSummary = DbManager.selectObjects(Conn,LoaderConfigReportAuditSummary.class,config.SchemaManagementTables,PDR_REPORT_AUDIT_SUMMARY,sql);
      
      Util_Logger.info(logger,"Loaded pdrLoader configuration from database");
      
    } catch (Exception e) {
      Util_Logger.error(logger,"Error loading pdrLoader configuration:" + e.getMessage(),e);
    }
    
    return loaderConfig;
    
  }
  
  /**
   * Unlike loadFromDatabase, this returns null on any failure, because result is assigned only
   * after all four reads succeed. Callers must check for null before passing the result to
   * assessDifferences, which reads its lists directly.
   */
  public LoaderConfig loadFromFile(String thePath) throws ApplicationException {

    LoaderConfig result = null;
    
    try {
    
      Util_Logger.info(logger,"Loading pdrLoader configuration release updates from change package");
      
      LoaderConfig loaderConfig = new LoaderConfig ();
      
      // All four reads use the same file at thePath and differ only in the second key of the
      // filter: FILE goes to report types, TABLE to records, COLUMN to mappings and MAPPING to
      // audit summaries.
      loaderConfig.itsReportTypes = CsvSerialisation.readObjects(thePath,List.of("PDR_REPORT","FILE","*"), LoaderConfigReportTypeConfig.class);
      loaderConfig.itsReportRecords = CsvSerialisation.readObjects(thePath,List.of("PDR_REPORT","TABLE","*"), LoaderConfigReportRecords.class);
      loaderConfig.itsReportRecordMapping = CsvSerialisation.readObjects(thePath,List.of("PDR_REPORT","COLUMN","*"), LoaderConfigReportRecordMapping.class);
      loaderConfig.itsReportAuditSummary = CsvSerialisation.readObjects(thePath,List.of("PDR_REPORT","MAPPING","*"), LoaderConfigReportAuditSummary.class);
      
      Util_Logger.info(logger,"Loaded pdrLoader configuration release updates from change package");
      result = loaderConfig;
      
    } catch (Exception e) {
      Util_Logger.error(logger,"Error loading pdrLoader configuration from file [" + thePath + "]:" + e.getMessage(),e);
    }
    
    return result;
    
  }
  
  /**
   * For each of the four lists, keeps every release row for which baseConfig.containsConfig is
   * false, in release order. The comparison runs one way, so rows found only in the base are never
   * reported. For example, base types [A, B] and release types [B, C] give differences [C] and log
   * "Detected [1] new configurations". Both arguments must be non-null.
   */
  public LoaderConfig assessDifferences(LoaderConfig baseConfig, LoaderConfig releaseUpdates) {
    
    LoaderConfig differences = new LoaderConfig();
    
    for (LoaderConfigReportTypeConfig reportType: releaseUpdates.itsReportTypes) {
      if (!baseConfig.containsConfig(reportType)) {
        differences.itsReportTypes.add(reportType);
      }
    }
    // The count is logged only when it is above zero, so an unchanged list writes nothing.
    if (differences.itsReportTypes.size() > 0) Util_Logger.info(logger,"Detected [" + differences.itsReportTypes.size() + "] new configurations for " + PDR_REPORT_TYPE_CONFIG);
    
    for (LoaderConfigReportRecords records: releaseUpdates.itsReportRecords) {
      if (!baseConfig.containsConfig(records)) {
        differences.itsReportRecords.add(records);
      }
    }
    if (differences.itsReportRecords.size() > 0) Util_Logger.info(logger,"Detected [" + differences.itsReportRecords.size() + "] new configurations for " + PDR_REPORT_RECORDS);
    
    for (LoaderConfigReportRecordMapping mapping: releaseUpdates.itsReportRecordMapping) {
      if (!baseConfig.containsConfig(mapping)) {
        differences.itsReportRecordMapping.add(mapping);
      }
    }
    if (differences.itsReportRecordMapping.size() > 0) Util_Logger.info(logger,"Detected [" + differences.itsReportRecordMapping.size() + "] new configurations for " + PDR_REPORT_RECORD_MAPPING);
    
    for (LoaderConfigReportAuditSummary summary: releaseUpdates.itsReportAuditSummary) {
      if (!baseConfig.containsConfig(summary)) {
        differences.itsReportAuditSummary.add(summary);
      }
    }
    if (differences.itsReportAuditSummary.size() > 0) Util_Logger.info(logger,"Detected [" + differences.itsReportAuditSummary.size() + "] new configurations for " + PDR_REPORT_AUDIT_SUMMARY);
    
    return differences;
    
  }
  
  /**
   * Returns a new config whose lists hold the base rows first, followed by the delta rows. Neither
   * argument's lists are altered, but the row objects are shared by reference. Nothing is
   * de-duplicated: base with 3 mappings and delta with 2 gives 5. A delta from assessDifferences
   * avoids repeating rows the base already contains.
   */
  public LoaderConfig appendDeltaUpdates(LoaderConfig baseConfig, LoaderConfig deltaUpdates) {
    
    LoaderConfig config = new LoaderConfig();
    
    config.itsReportTypes.addAll(baseConfig.itsReportTypes);
    config.itsReportRecords.addAll(baseConfig.itsReportRecords);
    config.itsReportRecordMapping.addAll(baseConfig.itsReportRecordMapping);
    config.itsReportAuditSummary.addAll(baseConfig.itsReportAuditSummary);
    
    config.itsReportTypes.addAll(deltaUpdates.itsReportTypes);
    config.itsReportRecords.addAll(deltaUpdates.itsReportRecords);
    config.itsReportRecordMapping.addAll(deltaUpdates.itsReportRecordMapping);
    config.itsReportAuditSummary.addAll(deltaUpdates.itsReportAuditSummary);
    
    return config;
    
  }
}
