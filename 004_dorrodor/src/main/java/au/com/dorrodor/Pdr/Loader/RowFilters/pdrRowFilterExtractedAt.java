package au.com.dorrodor.Pdr.Loader.RowFilters;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Pdr.Loader.pdrLoaderTask;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;

/**
 * Last Changed Row Filter keyed on the EXTRACTED_AT column, filling blank EXTRACTED_AT values
 * with the value from the first row.
 */
public class pdrRowFilterExtractedAt extends pdrRowFilterLastChanged
  {
  /**
   * Negative when EXTRACTED_AT is absent, which turns off the blank filling.
   */
  private int itsExtractedAtIndex;

  private String itsFirstRowValue;
  
  
  @Override
  public String getTimestampColumn() {return "EXTRACTED_AT";}
 
  
  @Override
  @SuppressFBWarnings(value = "DM_STRING_CTOR", justification = "Avoid holding object reference")
  public void registerColumns(Connection conn,String[] theCsvFileColumns,String[] theCsvFileMappedColumns) throws Exception
    {
    itsExtractedAtIndex = findColumn(getTimestampColumn(),theCsvFileColumns);
    // The column name is also registered as the criteria column used by the inherited last-changed
    // logic.
    registerRowSqlCriteriaIndexes(conn,theCsvFileMappedColumns,new String[] {new String(getTimestampColumn())});
    }

  
  @Override
  public boolean getRowValid(String[] theColumns,Connection conn,DbHandler theDb,pdrLoaderTask theTask,boolean finalRow) throws ApplicationException
    {
    // The first non-blank value seen is kept; blanks before it stay blank, and later blanks take
    // that value.
    if (itsExtractedAtIndex >= 0)
      {
      // Pass EXTRACTED_AT timestamp from the first row to any remaining rows where it is blank
      if (Util.isBlank(itsFirstRowValue))
        {
        itsFirstRowValue = theColumns[itsExtractedAtIndex];
        }
      else if (Util.isBlank(theColumns[itsExtractedAtIndex]))
        {
        theColumns[itsExtractedAtIndex] = itsFirstRowValue;
        }
      } 
    
    return true;
    }
  }
