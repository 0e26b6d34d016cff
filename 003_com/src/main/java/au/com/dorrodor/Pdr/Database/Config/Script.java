/*
 * One script entry of an XML configuration. Order, Name and Database are read as attributes, while
 * the parameter names and the map of variables are child content and start empty. isRelevant
 * decides whether the script should run against a given database provider.
 */
package au.com.dorrodor.Pdr.Database.Config;

import au.com.dorrodor.Pdr.Database.Providers.DbProviderInt;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@XStreamAlias("Script")
@SuppressFBWarnings(value = "URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD", justification = "Fields are accessed by XML serialisation")
public class Script {

  // Attributes
  @XStreamAsAttribute
  public int Order;

  @XStreamAsAttribute
  public String Name;

  @XStreamAsAttribute
  public DatabaseType Database;

  // Objects
  public List<String> Params = new ArrayList<String>();

  public Map<String, Variable> Variables = new HashMap<String, Variable>();

  // Constructor
  public Script() {
  }

  // Functions
  public boolean isRelevant(DbProviderInt theDatabaseProvider) {
    // A null Database makes the script apply to every provider; otherwise it matches only when the
    // provider's getId() is the same value by ==.
    boolean relevant = false;
    if (this.Database == null)
      relevant = true;
    else if (this.Database == theDatabaseProvider.getId())
      relevant = true;
    return relevant;
  }

}
