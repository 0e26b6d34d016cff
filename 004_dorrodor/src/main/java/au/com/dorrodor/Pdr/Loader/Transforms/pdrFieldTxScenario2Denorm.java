package au.com.dorrodor.Pdr.Loader.Transforms;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbHandlerField;
import au.com.dorrodor.Common.Database.DbPreparedStatementParam;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Loader.Config.pdrReportRecordMapping;
import au.com.dorrodor.Pdr.Loader.pdrLoaderTask;

import java.sql.Connection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SCENARIO2DENORM ppProcessor will pull in data from multiple columns in 1 row assuming the
 * values predominantly hold unique column values
 *
 * [column].[table]:[PdrColumn] SCENARIOID
 * [column].[table].SCENARIOID:SCENARIOID SCENARIO2DENORM:RRPEEP
 *
 * Transform will allow the values from the 2nd level scanning too. i.e
 * DeriveEnergy_1 DeriveEnergy_2 DeriveEnergy_3
 * DerivePower_1  DerivePower_2 DerivePower_3
 *
 */
public class pdrFieldTxScenario2Denorm extends pdrFieldTxInt {

  private static Logger logger = LoggerFactory.getLogger(pdrFieldTxScenario2Denorm.class);
  /** The index of the scenario id column */
  private int itsScenarioIdIdx;

  /**
   * Helper function to register the columns
   */
  @Override
  public void registerColumns(
      Connection conn, List<pdrReportRecordMapping> theColumns, String[] thePdrColumns, pdrLoaderTask theTask) {
    // Reset on every registration so a column list without the scenario id column disables the
    // transform instead of keeping an index from an earlier list.
    itsScenarioIdIdx = -1;

    // Look up the column indexes
    for (int i = 0; i < thePdrColumns.length; i++) {
      // If the scenario id name appears more than once, the last matching column wins.
      if (thePdrColumns[i].equalsIgnoreCase(getParam1("SCENARIOID")))
        itsScenarioIdIdx = i;
    }
  }
  
  /**
   * Get the transformation for the given column
   *
   * @param theColumnIdx index of the column of the original record
   * @param theColumns columns in the original record
   * @param theDestColumnName name of the column in the database
   * @param conn connection to the database
   * @param theDb database handler
   * @param theTask pdr load task
   * @return transformed field
   */
  @Override
  public String getTransform(
      final int theColumnIdx,
      final String theColumns[],
      final String theDestColumnName,
      final Connection conn,
      final DbHandler theDb,
      final pdrLoaderTask theTask)
      throws ApplicationException
  {
    String ret = "";
    
    // Get the scenario id corresponding to this column
    if (itsScenarioIdIdx >= 0)
    {
      try
      {
        // The destination column name is the RRPEEP prefix joined to this row's scenario id, e.g.
        // prefix "RRPEEP" and scenario id "3" give "RRPEEP3".
        String rrpEepColName = getParam2("RRPEEP") + theColumns[itsScenarioIdIdx];

        // Only the destination column for this row's scenario receives the value; every other
        // destination column gets an empty string.
        if (rrpEepColName.equalsIgnoreCase(theDestColumnName)) 
        {
          ret = theColumns[theColumnIdx];
        }
      } catch (Exception ex) {
        // A failure is logged and an empty string is returned, so one bad row does not stop the
        // load.
        Util_Logger.error(logger, ex, "Error processing data transform for " + theColumns[theColumnIdx] + ": " + ex.getMessage());
      }
    }
    return ret;
  }

  /**
   * Get the sql format for inserting data into a temporary table during the update process
   * @param theDb database handler   
   */
  @Override
  public DbPreparedStatementParam getSqlPreparedStatementUpdateFormat(
    final DbHandler theDb, 
    DbHandlerField theField) 
  {
    DbPreparedStatementParam defaultPs = theDb.getSqlPreparedStatementFormat(theField);
    // The placeholder is wrapped in the handler's null substitution keyed on the field name, so a
    // null parameter in the update falls back to the field's value.
    return new DbPreparedStatementParam(theDb.ifNull(defaultPs.getSQL(),theField.getFieldName()), defaultPs.getParamType());
  }
}
