/*
 * Package-level settings of a schema configuration: type, data model, description and prerequisite
 * checks. The Prerequisites list starts empty, so callers can add checks to it without a null
 * check.
 */
package au.com.dorrodor.Pdr.Database.Config;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;

@SuppressFBWarnings(value = "UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD", justification = "Fields are populated by XML serialisation")
public class Package {

  // Properties
  public String Type;

  public String Data_Model;

  public String Description;

  // Objects
  public List<Check> Prerequisites = new ArrayList<Check>();

  // Constructor
  public Package() {
  }

}
