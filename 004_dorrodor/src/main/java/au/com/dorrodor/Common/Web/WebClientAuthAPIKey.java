/*
 * Authenticates requests with an API key set through setAPIKey, sent either as a request header or
 * as a query parameter, depending on the flag. getAuthenticationHeaders returns the header form
 * and updateURL appends the query form, and each does nothing when the other form is chosen.
 */
package au.com.dorrodor.Common.Web;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

//*****************************************************************************

public class WebClientAuthAPIKey extends WebClientAuthBase {

   private String itsAPIKeyName;
   private String itsAPIKeyValue;
   private boolean itsAPIKeyInURL;
   //*****************************************************************************

   public WebClientAuthAPIKey setAPIKey(String theAPIKeyName, String theAPIKeyValue, boolean theAPIKeyInURL) {
      itsAPIKeyName = theAPIKeyName;
      itsAPIKeyValue = theAPIKeyValue;
      itsAPIKeyInURL = theAPIKeyInURL;
      return this;
   }

   //*****************************************************************************
   @Override
   public Map<String, String> getAuthenticationHeaders(URL theURL, byte[] theBody) throws Exception {
      Map<String, String> aRetn = new HashMap<>();

      // The key name is used as the header name, and the map is empty when the key goes in the
      // URL.
      if (! itsAPIKeyInURL) {
        aRetn.put(itsAPIKeyName, itsAPIKeyValue);
      }

      return aRetn;
   }

   //*****************************************************************************
   @Override
   public URL updateURL(String theURL) throws Exception {
      String aURL = theURL;

      if (itsAPIKeyInURL) {
        if (aURL.contains("?")) {
          aURL += "&" + itsAPIKeyName + "=" + itsAPIKeyValue;
        } else {
          aURL += "?" + itsAPIKeyName + "=" + itsAPIKeyValue;
        }
        
      }

      // A malformed result throws MalformedURLException here.
      return new URL(aURL);
   }

//*****************************************************************************
}
