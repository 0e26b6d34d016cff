/*
 * Keeps only rows whose DUID appears in the ROWFILTER_CURRENT_DUID_OWNER table. registerColumns
 * finds the DUID column and caches the table's distinct DUIDs in itsDuidList. getRowValid then
 * checks each row against that list.
 */
package au.com.dorrodor.Pdr.Loader.RowFilters;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Loader.pdrLoaderTask;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrRowFilterCurrentDuidOwner extends pdrRowFilterInt
  {
  private static Logger logger = LoggerFactory.getLogger(pdrRowFilterCurrentDuidOwner.class);

  private int itsDuidIndex;
  /**
   * Filled by registerColumns and never cleared, so another call appends the query result again.
   */
  private List<String> itsDuidList;


  public pdrRowFilterCurrentDuidOwner()
    {
    itsDuidList = new ArrayList<String>();
    }

  
  @Override
  public void registerColumns(Connection conn,String[] theCsvFileColumns,String[] theCsvFileMappedColumns) throws Exception
    {
    itsDuidIndex = -1;
    for (int i = 0; i < theCsvFileColumns.length; i++)
      {
      if (theCsvFileColumns[i].equalsIgnoreCase("DUID")) {itsDuidIndex = i;}
      }

    // A failed query only logs a warning. The list then stays empty on a first call, and if a DUID
    // column exists every row is rejected.
    try (Statement statement = conn.createStatement();
         ResultSet resultSet = statement.executeQuery("select distinct DUID from ROWFILTER_CURRENT_DUID_OWNER"))
      {
      while (resultSet.next()) {itsDuidList.add(resultSet.getString("DUID"));}
      }
    catch (Exception e)
      {
      Util_Logger.warning(logger,e,"Detected error in row filter " + this.getClass().getName() + ": " + e.getMessage());
      }
    }

  
  @Override
  public boolean getRowValid(String[] theColumns,Connection conn,DbHandler theDb,pdrLoaderTask theTask,boolean finalRow) throws ApplicationException
    {
    boolean valid = true;
    
    // Without a DUID column every row passes; otherwise the match is an exact, case-sensitive
    // List.contains.
    if (itsDuidIndex >= 0) {valid = itsDuidList.contains(theColumns[itsDuidIndex]);}
    
    return valid;
    }

  
  @Override
  public String getRowSqlCriteria()
    {
    return null;
    }
  }
