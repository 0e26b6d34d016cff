/*
 * XML element DM_Check naming a table and an optional column.
 */
package au.com.dorrodor.Pdr.Database.Engine;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("DM_Check")
class DataModelCheck {
  public String TableName;

  public String ColumnName;
}
