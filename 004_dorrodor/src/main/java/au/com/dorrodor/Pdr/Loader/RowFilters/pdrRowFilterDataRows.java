/*
 * Keeps a row when at least one condition of a named filter group holds for it. registerColumns
 * reads the group name from param1 and loads that group's conditions from PDR_DATA_FILTER_CONFIG
 * in the management schema. It keeps only conditions whose column is in the header and records
 * each column position. getRowValid tests the kept conditions in order and stops at the first that
 * passes. With no usable conditions every row is accepted.
 */
package au.com.dorrodor.Pdr.Loader.RowFilters;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Loader.Config.pdrConfigManager;
import au.com.dorrodor.Pdr.Loader.pdrLoaderTask;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrRowFilterDataRows extends pdrRowFilterInt
  {
  private static Logger logger = LoggerFactory.getLogger(pdrRowFilterDataRows.class);

  private String itsFilterGroupName;
  /**
   * Holds only conditions whose column was found in the header; getRowValid reads ColumnIdx from
   * these.
   */
  private List<pdrRowFilterDataRowElement> itsFilterList;


  public pdrRowFilterDataRows()
    {
    itsFilterList = new ArrayList<pdrRowFilterDataRowElement>();
    }

  
  @Override
  public void registerColumns(Connection conn, String[] theCsvFileColumns, String[] theCsvFileMappedColumns) throws Exception
    {
    itsFilterGroupName = Util.noNull(getParam1());
    if (Util.isBlank(itsFilterGroupName))
      {
      Util_Logger.warning(logger,"Detected missing ROW_FILTER_PARAM1 specification for DATA_FILTER"
          + " row filter, ignoring data row filter");
      }
    else
      {
      List elements = new ArrayList();
      // A failed query is logged as a warning and leaves elements empty, which then falls into the
      // not-found warning below.
      try
        {
        elements = DbManager.selectObjects(conn, pdrRowFilterDataRowElement.class,
          pdrConfigManager.getInstance().getDefaultManagementSchema(), "PDR_DATA_FILTER_CONFIG",
          "Select * from PDR_DATA_FILTER_CONFIG where FILTER_GROUP_NAME = ?",statement->statement.setString(1,itsFilterGroupName));
        }
      catch (Exception e)
        {
        Util_Logger.warning(logger,e,"Detected error in row filter " + this.getClass().getName() + ": " + e.getMessage());
        }

      if (elements.size() == 0)
        {
        Util_Logger.warning(logger,"Unable to find FILTER_GROUP_NAME"
            + " of [" + itsFilterGroupName + "] in  PDR_DATA_FILTER_CONFIG"
            + ", ignoring data row filter");
        }
      else
        {
        // Matching ignores case, and a header name that occurs twice adds the same element twice,
        // both holding the last position. Elements with no matching header are dropped after a
        // warning.
        for (pdrRowFilterDataRowElement element : (List<pdrRowFilterDataRowElement>)elements)
          {
          element.ColumnIdx = -1;
          for (int i = 0; i < theCsvFileColumns.length; i++)
            {
            if (theCsvFileColumns[i].equalsIgnoreCase(element.ColumnName))
              {
              element.ColumnIdx = i;
              itsFilterList.add(element);
              }
            }
          if (element.ColumnIdx < 0)
            {
            Util_Logger.warning(logger,"Detected error in data row filter group " + itsFilterGroupName + ": Column " 
                + element.ColumnName + " not found in source data, ignoring this filter");
            }
          }
        }
      }
    }

  
  /**
   * Any text Double.parseDouble accepts counts as numeric; only NumberFormatException is treated
   * as not numeric.
   */
  private boolean isDouble(String text)
    {
    try 
      { 
      Double.parseDouble(text); 
    	return true; 
      } 
    catch (NumberFormatException e) { return false; }
    }
  
  @Override
  @SuppressFBWarnings(value = "NP_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD", justification = "Filer configuration is initalised by database serialisation")
  public boolean getRowValid(String[] theColumns,Connection conn,DbHandler theDb,pdrLoaderTask theTask,boolean finalRow) throws ApplicationException
    {
    // Conditions are OR-ed: valid starts false for a non-empty list and becomes true at the first
    // passing condition, which ends the loop.
    boolean valid = true;
    
    if (itsFilterList.size() > 0)
      {
      valid = false;
      boolean definitionsValid = true;
      for (pdrRowFilterDataRowElement element : itsFilterList)
        {
        // Null cells become "" and surrounding blanks are removed before every comparison.
        String dataValue = Util.noNull(theColumns[element.ColumnIdx]).trim();
        // Operators are lower-cased, so "LIKE" and "like" behave alike. "=" and "!=" ignore case,
        // while "matches" is a regular expression that must match the whole trimmed value.
        switch (element.Operator.toLowerCase())
          {
          case "=" : valid = element.FilterValue.equalsIgnoreCase(dataValue); break;
          case "!=": valid = !element.FilterValue.equalsIgnoreCase(dataValue); break;
          case "matches": valid = dataValue.matches(element.FilterValue); break;
          case "exists": valid = !Util.isBlank(dataValue); break;
          case "!exists": valid = Util.isBlank(dataValue); break;
          case "like": valid = Util.wildCardMatch(element.FilterValue,dataValue); break;
          case "not like": valid = !Util.wildCardMatch(element.FilterValue,dataValue); break;
          // Both sides must parse as numbers; for example filter "10" with data "12.5" passes.
          // Data "abc" logs a warning and the condition counts as not passing.
          case ">" : 
        	  if (isDouble(element.FilterValue) && isDouble(dataValue))
        	    {
        	    double parseDouble = Double.parseDouble(element.FilterValue);
        	    valid = Double.parseDouble(dataValue) > parseDouble; break;
        	    }
        	  else
        		{
        		definitionsValid = false;
        		Util_Logger.warning(logger,"Detected invalid numeric comparison in data filter " + itsFilterGroupName + ": (" + dataValue + " > " + element.FilterValue + ")");
        		}
        	  break;
          // Works like ">" with the comparison reversed: data "7" against filter "10" passes.
          case "<" : 
        	if (isDouble(element.FilterValue) && isDouble(dataValue))
        	  {
        	  double parseDouble = Double.parseDouble(element.FilterValue);
        	  valid = Double.parseDouble(dataValue) < parseDouble; break;
        	  }
        	else
        	  {
        	  definitionsValid = false;
        	  Util_Logger.warning(logger,"Detected invalid numeric comparison in data filter " + itsFilterGroupName + ": (" + dataValue + " < " + element.FilterValue + ")");
        	  }
            break;
          // An unknown operator also counts as not passing and marks the group's definitions
          // invalid.
          default : 
            definitionsValid = false;
            Util_Logger.warning(logger,"Detected unsupported data filter operator " + element.Operator + " in data filter " + itsFilterGroupName);
            break;
          }
        // The guard avoids building the message string when debug output is off.
        if (logger.isDebugEnabled()) {Util_Logger.debug(logger,"Data filter [" + itsFilterGroupName + "] operator [" + element.Operator + "] with filter value of [" + element.FilterValue + "] returns " + valid +" on data string [" + dataValue + "]");}        
        if (valid) {break;}
        }
      
      // Logged once per row, and only when a bad condition was reached before any condition
      // passed.
      if (!definitionsValid)
        {
        Util_Logger.error(logger,"Detected one or more invalid definitions in data filter " + itsFilterGroupName);
        }
      }
    
    return valid;
    }

  
  @Override
  public String getRowSqlCriteria()
    {
    return null;
    }
  }
