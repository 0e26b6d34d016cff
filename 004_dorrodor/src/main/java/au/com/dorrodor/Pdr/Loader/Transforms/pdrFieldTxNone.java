/*
 * Copies the source column value unchanged, with no setup and no checks.
 */
package au.com.dorrodor.Pdr.Loader.Transforms;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Pdr.Loader.Config.pdrReportRecordMapping;
import au.com.dorrodor.Pdr.Loader.pdrLoaderTask;

import java.sql.Connection;
import java.util.List;

public class pdrFieldTxNone extends pdrFieldTxInt
{

  public pdrFieldTxNone()
  {
  }
  
  @Override
  public void registerColumns(Connection theConnection, List<pdrReportRecordMapping> theRecords, String[] thePdrReportColumns, pdrLoaderTask theForTask)
  {
  }

  @Override
  public String getTransform(int theColumnIdx, String[] theColumns, String theDestColumnName, Connection theConnection, DbHandler theDb, pdrLoaderTask theTask) throws ApplicationException
  {
    // An index outside the array throws to the caller, while the default-value transforms return
    // null for negative indices.
    return theColumns[theColumnIdx];
  }
}
