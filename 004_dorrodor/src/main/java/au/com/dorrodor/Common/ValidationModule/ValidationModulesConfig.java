/*
 * Holds the validation module settings that XStream reads from the ValidationModule element: the
 * library configurations, a rule cache refresh interval and a template folder. After XStream
 * builds an instance it calls readResolve, which fills in defaults, so a config without a refresh
 * interval gets 300 seconds. getLibrary finds a library configuration by its id.
 */
package au.com.dorrodor.Common.ValidationModule;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

@XStreamAlias("ValidationModule")
public class ValidationModulesConfig {

   /**
    * Library entries sit directly under the ValidationModule element, with no wrapping list
    * element.
    */
   @XStreamImplicit
   public List<ValidationLibraryConfig> ValidationLibraries = new ArrayList<>();
   public Integer RulesCacheRefreshSecs;
   public String TemplateFolder;   // Folder containing validation templates

   //*****************************************************************************
   public ValidationLibraryConfig getLibrary(String theId) {
      // Ids match case-insensitively and the first match wins; the result is null when no id
      // matches, and theId must be non-null because equalsIgnoreCase is called on it.
      ValidationLibraryConfig aRetn = null;
      if (ValidationLibraries != null) {
         for (ValidationLibraryConfig aLibrary : ValidationLibraries) {
            if (theId.equalsIgnoreCase(aLibrary.getId())) {
               aRetn = aLibrary;
               break;
            }
         }
      }
      
      return aRetn;
   }
   //*****************************************************************************
   public void setDefaultValues() {
      // 5 * 60 gives 300 seconds; a value that was already configured is kept.
      if (RulesCacheRefreshSecs == null) RulesCacheRefreshSecs = 5 * 60;   // Refresh the ValidationModule rule cache every 5 mins
   }
   //-----------------------------------------------------------------------------
   protected Object readResolve() throws ObjectStreamException {
      // Called by deserialization once the fields are read, so defaults apply to every loaded
      // config.
      setDefaultValues();

      return this;
   }
//*****************************************************************************************
}
