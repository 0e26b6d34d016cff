/*
 * A script variable with an optional literal default and an optional SQL default. The copy
 * constructor duplicates each string field. hasDefault reports whether either default is
 * non-blank, and mergeDefaults fills only the blank defaults from another variable, so defaults
 * can be layered without overwriting values already set.
 */
package au.com.dorrodor.Pdr.Database.Config;

import au.com.dorrodor.Common.Java.Util;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;

@XStreamAlias("Variable")
@SuppressFBWarnings(value = "PA_PUBLIC_PRIMITIVE_ATTRIBUTE", justification = "Encapsulation of public properties is not required")
public class Variable implements Serializable {

  // Attributes
  @XStreamAsAttribute
  public String Script;

  @XStreamAsAttribute
  public String Param;

  @XStreamAsAttribute
  public String Default;

  // Strings
  public String DefaultSQL;

  // Constructor
  public Variable(Variable oldVar) {
    // Clone the existing object
    this.Script = copyString(oldVar.Script);
    this.Param = copyString(oldVar.Param);
    this.Default = copyString(oldVar.Default);
    this.DefaultSQL = copyString(oldVar.DefaultSQL);
  }

  /**
   * Null stays null; any other value becomes a new String with the same characters, so the copy
   * shares no String instance with oldVar.
   */
  @SuppressFBWarnings(value = "DM_STRING_CTOR", justification = "Avoids holding object references")
  private String copyString(String theString) {
    if (theString != null)
      return new String(theString);
    else
      return null;
  }

  // Functions
  public boolean hasDefault() {
    boolean result = false;
    // Either default being non-blank is enough: Default blank with DefaultSQL set still returns
    // true.
    if (!Util.isBlank(this.Default))
      result = true;
    if (!Util.isBlank(this.DefaultSQL))
      result = true;

    return result;
  }

  /**
   * Existing non-blank values win, and each blank one takes copyV's value, which may itself be
   * blank or null. A null copyV leaves this variable unchanged.
   */
  public void mergeDefaults(Variable copyV) {
    if (copyV != null) {
      if (Util.isBlank(this.Default))
        this.Default = copyV.Default;
      if (Util.isBlank(this.DefaultSQL))
        this.DefaultSQL = copyV.DefaultSQL;
    }
  }
}
