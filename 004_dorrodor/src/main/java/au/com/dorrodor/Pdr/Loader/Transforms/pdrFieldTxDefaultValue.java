/*
 * Passes a column value through, substituting the configured first parameter when the value is
 * blank.
 */
package au.com.dorrodor.Pdr.Loader.Transforms;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Pdr.Loader.Config.pdrReportRecordMapping;
import au.com.dorrodor.Pdr.Loader.pdrLoaderTask;

import java.sql.Connection;
import java.util.List;

public class pdrFieldTxDefaultValue extends pdrFieldTxInt
{
  public pdrFieldTxDefaultValue()
  {
  }
  
  @Override
  public void registerColumns(Connection theConnection, List<pdrReportRecordMapping> theRecords, String[] thePdrReportColumns, pdrLoaderTask theForTask) throws ApplicationException
  {
  }
  
  @Override
  public String getTransform(int theColumnIdx, String[] theColumns, String theDestColumnName, Connection theConnection, DbHandler theDb, pdrLoaderTask theTask) throws ApplicationException
  {
    String      aReturnValue = null;

    // A negative index returns null without reading the array, even when a default is set.
    if (theColumnIdx >= 0)
    {
      aReturnValue = theColumns[theColumnIdx];
      // Blankness is judged by Util.isBlank, and getParam1 is itself null if no parameter was set.
      if (Util.isBlank(aReturnValue))
        aReturnValue = getParam1();
    }
    return aReturnValue;
  }
  
}
