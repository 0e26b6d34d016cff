/*
 * XML-mapped table definition. Order, name, primary key constraint name and tablespaces are
 * written as attributes; the comment and column list are child content, and the column list starts
 * empty.
 */
package au.com.dorrodor.Pdr.Database.Config;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("Table")
public class Table {

  // Attributes
  @XStreamAsAttribute
  public int Order;

  @XStreamAsAttribute
  public String Name;

  /**
   * EnginePackaging.prepareTable leaves NamePK and TablespacePK null when the source table has no
   * primary key.
   */
  @XStreamAsAttribute
  public String NamePK;

  @XStreamAsAttribute
  public String Tablespace;

  @XStreamAsAttribute
  public String TablespacePK;

  // Strings
  public String Comment;

  // Objects
  public List<Column> Columns = new ArrayList<Column>();

  // Constructor
  public Table() {
  }

}
