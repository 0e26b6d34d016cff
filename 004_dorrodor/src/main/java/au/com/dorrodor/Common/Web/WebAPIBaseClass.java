/*
 * Abstract base that holds a web API request's parameters, URL, UUID and session key. The fields
 * have no setters here; the suppression annotation states they are written by reflection. getParam
 * hands a named parameter to WebParameterHelper for validation and conversion, and the other
 * methods rebuild the query string or list the parameter names.
 */
package au.com.dorrodor.Common.Web;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

//*****************************************************************************
@SuppressFBWarnings(value="UWF_UNWRITTEN_FIELD", justification="Class properties are written by java reflection")

public abstract class WebAPIBaseClass {

   /**
    * Parameters keyed by name; the query-string and list methods treat null as no parameters.
    */
   private Map<String, String> Params;
   private String              URL;
   private String              UUID;
   private String              SessionKey;

   //*****************************************************************************
   public <T> T getParam(WebParamValidationConfig vc, Class<T> typeClass) throws WebParamException {
      // Lookup, validation and conversion to typeClass are all done by WebParameterHelper using
      // vc.
      return WebParameterHelper.getParam(Params, vc, typeClass);
   }
   //*****************************************************************************
   public  String getURL()            { return URL; }
   public  String getUUID()           { return UUID; }
   public  String getSessionKey()     { return SessionKey; }
   
   public String getURLParameters() {
     StringBuilder asb = new StringBuilder(); 
     
     
     
     // Builds "?a=1&b=2" for two parameters, in map iteration order, appending names and values as
     // stored without encoding; null Params gives an empty string.
     if (Params != null) {
        String aDelim = "?";
         for (Map.Entry<String, String> entry : Params.entrySet()) {
          asb.append(aDelim);
          asb.append(entry.getKey());
          asb.append("=");
          asb.append(entry.getValue());
          aDelim = "&";
        }
      }
      
      return asb.toString();
    }

   public List<String> getParameterList()
   {
      // Always returns a new list, empty when there are no parameters.
      if (Params != null) {
         return new ArrayList<String>(Params.keySet());
      } else {
         return new ArrayList<String>();
      }

   }

   
//*****************************************************************************
}  // class WebAPIBaseClass
