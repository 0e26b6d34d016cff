/*
 * Minimal contract for a validation rule: an identifier and a description.
 */
package au.com.dorrodor.Common.ValidationModule;

public interface ValidationRuleInt {

   public String  getId();
   public String  getDescription();

}
