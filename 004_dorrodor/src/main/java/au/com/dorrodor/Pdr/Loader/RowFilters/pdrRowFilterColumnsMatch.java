/*
 * Keeps only rows whose two configured columns hold the same value, the inverse of
 * pdrRowFilterColumnsDoNotMatch. Column positions are looked up once in registerColumns from
 * param1 and param2, then reused by getRowValid on each row, so the lookup must happen first. For
 * example the cells " x" and "X" trim and compare equal, so that row is kept.
 */
package au.com.dorrodor.Pdr.Loader.RowFilters;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Pdr.Loader.pdrLoaderTask;

import java.sql.Connection;

public class pdrRowFilterColumnsMatch extends pdrRowFilterInt
    {
    private int itsCol1Index;
    private int itsCol2Index;


    /**
     * A blank param, or a column name absent from the header, raises IllegalArgumentException.
     * Header matching ignores case, and a repeated header name resolves to its last position.
     */
    @Override
      public void registerColumns(Connection conn, String[] theCsvFileColumns, String[] theCsvFileMappedColumns) throws Exception
        {
      if (Util.isBlank(this.getParam1())) {throw new IllegalArgumentException("Missing parameter row_filter_param1 for "
          + "COLUMNS_MATCH row filter");}
      if (Util.isBlank(this.getParam2())) {throw new IllegalArgumentException("Missing parameter row_filter_param2 for "
          + "COLUMNS_MATCH row filter");}
      itsCol1Index = -1;
      itsCol2Index = -2;
      for (int i = 0; i < theCsvFileColumns.length; i++)
        {
        if (theCsvFileColumns[i].equalsIgnoreCase(this.getParam1()))
          {
          itsCol1Index = i;
          }
        if (theCsvFileColumns[i].equalsIgnoreCase(this.getParam2()))
          {
          itsCol2Index = i;
          }
        }
      if (itsCol1Index < 0) {throw new IllegalArgumentException("Unable to find column [" + this.getParam1()
          + "] for COLUMNS_MATCH row filter");}
      if (itsCol2Index < 0) {throw new IllegalArgumentException("Unable to find column [" + this.getParam2()
          + "] for COLUMNS_MATCH row filter");}
      }


    /**
     * noNull is applied before trim, so a null cell compares as blank.
     */
    @Override
      public boolean getRowValid(String[] theColumns, Connection conn, DbHandler theDb, pdrLoaderTask theTask, boolean finalRow)
          throws ApplicationException {return Util.noNull(theColumns[itsCol1Index]).trim()
              .equalsIgnoreCase(Util.noNull(theColumns[itsCol2Index]).trim());}


    @Override
      public String getRowSqlCriteria() {return null;}
    }
