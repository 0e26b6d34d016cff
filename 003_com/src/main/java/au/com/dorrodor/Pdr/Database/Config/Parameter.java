/*
 * Plain data holder for a parameter name and whether it has a default.
 */
package au.com.dorrodor.Pdr.Database.Config;

public class Parameter {

  // Properties
  public String Name;

  public boolean HasDefault;

  // Constructor
  public Parameter() {
  }

}
