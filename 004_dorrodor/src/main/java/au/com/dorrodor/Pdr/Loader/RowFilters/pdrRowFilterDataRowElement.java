/*
 * One column condition of a data filter group; ColumnIdx is set separately.
 */
package au.com.dorrodor.Pdr.Loader.RowFilters;

public class pdrRowFilterDataRowElement
  {
  public String ColumnName;
  public String Operator;
  public String FilterValue;
  public int ColumnIdx;
  }
