/*
 * XML element "Schema" holding a list of Table entries; the list starts empty so tables can be
 * appended directly.
 */
package au.com.dorrodor.Pdr.Database.Config;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("Schema")
public class Schema {

  // Objects
  public List<Table> Tables = new ArrayList<Table>();

  // Constructor
  public Schema() {
  }

}
