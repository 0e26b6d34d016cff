/*
 * Takes its default for blank column values from the database instead of from a literal parameter.
 * registerColumns evaluates the first parameter once as a select expression and caches the result,
 * and getTransform substitutes that cached value for blank inputs. registerColumns must run first;
 * until then, or after a failed query, the default is null.
 */
package au.com.dorrodor.Pdr.Loader.Transforms;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Loader.Config.pdrReportRecordMapping;
import au.com.dorrodor.Pdr.Loader.pdrLoaderTask;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrFieldTxDefaultValueSQL extends pdrFieldTxDefaultValue
{
  private static Logger logger = LoggerFactory.getLogger(pdrFieldTxDefaultValueSQL.class);
  /**
   * Set by registerColumns and then shared by every row this instance transforms.
   */
  private String itsDefaultValue;

  @Override
  public void registerColumns(Connection theConnection, List<pdrReportRecordMapping> theRecords, String[] thePdrReportColumns, pdrLoaderTask theForTask) throws ApplicationException
  { 
    try (Statement aStmt = theConnection.createStatement())
    {
      DbHandler aDb = DbManager.getDbHandler();
      // The query text is the first parameter after select, followed by the handler's no-table
      // clause.
      try (ResultSet aRslt = aStmt.executeQuery("select " + getParam1() + " " + aDb.getNoTable()))
      {
        // Each row overwrites the value, so the last row wins, and an empty result leaves the
        // value as it was.
        while (aRslt.next())
        {
          itsDefaultValue = aRslt.getString(1);
        }
      }
    }
    catch (Exception e)
    {
      // Failures are only logged, so later blank inputs get whatever itsDefaultValue already held.
      Util_Logger.error(logger, e, "Unable to get default value from database function [" + getParam1() + "] in transform: " + e.getMessage());
    }
  }
  
  @Override
  public String getTransform(int theColumnIdx, String[] theColumns, String theDestColumnName, Connection theConnection, DbHandler theDb, pdrLoaderTask theTask) throws ApplicationException
  {
    String      aReturnValue = null;

    if (theColumnIdx >= 0)
    {
      aReturnValue = theColumns[theColumnIdx];
      if (Util.isBlank(aReturnValue))
        aReturnValue = itsDefaultValue;
    }
    return aReturnValue;
  }
  
}
