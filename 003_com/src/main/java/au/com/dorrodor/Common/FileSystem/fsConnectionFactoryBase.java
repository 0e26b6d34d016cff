package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Web.WebClientAuthAPIKey;
import au.com.dorrodor.Common.Web.WebClientAuthBasic;
import au.com.dorrodor.Common.Web.WebClientAuthInt;
import au.com.dorrodor.Common.Web.WebClientAuthNone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default behaviour for factories without pools: start and stop only flip the running flag, and
 * the free and reset calls do nothing.
 */
public abstract class fsConnectionFactoryBase implements fsConnectionFactoryInt
{
   private static Logger logger = LoggerFactory.getLogger(fsConnectionFactoryBase.class);
   private String itsMode;
   private boolean isRunning = false;
   private boolean isActive = false;
   
   public boolean getIsRunning() { return isRunning; }
   /**
    * Overriding start methods call this only after setup succeeds, so a failed start leaves the
    * factory not running.
    */
   public void setIsRunning(boolean b) { isRunning = b; }
   public boolean getIsActive() { return isActive; }
   public void setIsActive(boolean b) { isActive = b; }

   public fsConnectionFactoryBase(String theMode) 
   {
      itsMode = theMode; 
   }
   
   public String getName() { return itsMode; }

   /**
    * Subclasses that build pools replace this method and set the flag themselves.
    */
   public void start() { isRunning = true; }
   public void stop() { isRunning = false; }
   public void freeConnection(fsConnectionInt theConnection) {}
   public void resetPool(String theDataSourceId) {}
   public void resetPool() {}
   public boolean getIsEventBased() { return false; }

   // return an auth provider for the web connection, chosen by the data source's configured auth type
   public WebClientAuthInt getWebAuthProvider(String theId)
   {
      FilesystemManager fsm = FilesystemManager.getInstance();
      WebClientAuthInt auth = null;
      
      // Matching ignores case, so "basic" selects BASIC; a missing setting becomes "" and falls to
      // the default case.
      String authProvider =  fsm.getConfig(theId + "_auth_provider", "").toUpperCase();
      
      switch (authProvider)
      {
         case "NONE":
         {
            auth = new WebClientAuthNone();
            break;
         }
         case "BASIC":
         {
            // setup basic auth class with username and password
            WebClientAuthBasic basicAuth = new WebClientAuthBasic();
            String username = fsm.getConfig(theId + "_basic_auth_username", "");
            String password = fsm.getConfig(theId + "_basic_auth_password", "");
            basicAuth.setBasicAuthCredentials(username, password);
            auth = basicAuth;
            break;
         }
         case "APIKEY":
         {
            // setup API Key auth class with key name and value
            WebClientAuthAPIKey apiKeyAuth = new WebClientAuthAPIKey();
            String keyName = fsm.getConfig(theId + "_api_key_name", "");
            String keyValue = fsm.getConfig(theId + "_api_key_value", "");
            apiKeyAuth.setAPIKey(keyName, keyValue);
            auth = apiKeyAuth;
            break;
         }
         
         // An unknown or empty provider is an error, not a silent fallback to no auth.
         default:
         {
            // throw exception as auth provider not recognised
            throw new RuntimeException("Unsupported auth provider [" + authProvider + "] for data source " + theId);
         }
      }
      return auth;
   }

}
