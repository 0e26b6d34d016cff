package au.com.dorrodor.Pdr.Loader.Transforms;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbHandlerField;
import au.com.dorrodor.Common.Database.DbPreparedStatementParam;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Pdr.Loader.Config.pdrReportRecordMapping;
import au.com.dorrodor.Pdr.Loader.pdrLoaderTask;

import java.sql.Connection;
import java.util.List;

/**
 * Base for column transforms. registerColumns runs once before rows are processed, then
 * getTransform runs for each row's value and returns the string to store, or null.
 */
public abstract class pdrFieldTxInt
{
  private String              itsSourceColumn;
  private String              itsParam1;
  private String              itsParam2;

  public pdrFieldTxInt()
  {
  }
  
  /**
   * This is where column indexes or one-time values are resolved from the report header and
   * mappings.
   */
  public abstract void registerColumns(Connection                  theConnection, 
                                       List<pdrReportRecordMapping> theRecords, 
                                       String[]                     thePdrReportColumns, 
                                       pdrLoaderTask                theForTask ) throws ApplicationException;
  
  public abstract String getTransform(int                    theColumnIdx, 
                                      String[]               theColumns, 
                                      String                 theDestColumnName,
                                      Connection             theConnection,
                                      DbHandler              theDb,
                                      pdrLoaderTask          theTask)         throws ApplicationException;

  /**
   * Called to get the formatting that should be applied to the PreparedStatement "?" when doing an SQL insert
   * @param theDb   The DatabaseHandler
   * @param theDestField The destination field definition
   * @return The Prepared Statement format
   */
  public DbPreparedStatementParam getSqlPreparedStatementInsertFormat(DbHandler theDb, DbHandlerField theDestField)
  {
    return theDb.getSqlPreparedStatementFormat(theDestField);
  }
  
  /**
   * Called to get the formatting that should be applied to the PreparedStatement "?" when doing an SQL update
   * @param theDb        The DatabaseHandler
   * @param theDestField The destination field definition
   * @return The Prepared Statement format
   */
  public DbPreparedStatementParam getSqlPreparedStatementUpdateFormat(DbHandler theDb, DbHandlerField theDestField)
  {
    return theDb.getSqlPreparedStatementFormat(theDestField);
  }


  public String getParam1()
  {
    return itsParam1;
  }
  
  public String getParam1(String theDefaultValue)
  {
    // Returns the default when param1 is blank.
    return Util.isBlank(itsParam1, theDefaultValue);
  }

  public void setParam1(String itsParam1)
  {
    this.itsParam1 = itsParam1;
  }
  
  public String getParam2()
  {
    return itsParam2;
  }
  
  public String getParam2(String theDefaultValue)
  {
    // Returns the default when param2 is blank.
    return Util.isBlank(itsParam2, theDefaultValue);
  }

  public void setParam2(String itsParam2)
  {
    this.itsParam2 = itsParam2;
  }
  
  /**
   * Indicates whether this transform computes a value.
   * @return TRUE if this transform generates data; FALSE otherwise
   */
  public boolean isComputed()
  {
    return false;
  }
  /**
   * @return the itsSourceColumn
   */
  public String getSourceColumn()
  {
    return itsSourceColumn;
  }

  /**
   * @param itsSourceColumn the itsSourceColumn to set
   */
  public void setSourceColumn(String itsSourceColumn)
  {
    this.itsSourceColumn = itsSourceColumn;
  }

}
