/*
 * Caches access tokens per registered provider and role name in one process-wide singleton.
 * Providers are registered under an id. getToken looks up the cached token for that id and role,
 * and asks the provider for a new one when none is cached or the cached one has expired, storing
 * the result for later calls.
 */
package au.com.dorrodor.Common.Authentication;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BasicAccessTokenManager 
{
  
  private static Logger           logger    = LoggerFactory.getLogger(BasicAccessTokenManager.class);

  private volatile Map<String, BasicAccessToken> tokens;
  private volatile Map<String, BasicAccessTokenProviderInt> providers;
  
  private BasicAccessTokenManager()
  {
    tokens = new ConcurrentHashMap();
    providers = new ConcurrentHashMap();
  }  

  /*
   * Lazy initialisation holder for the singleton instance
   */
  private static class SingletonHolder {
    private static BasicAccessTokenManager instance = new BasicAccessTokenManager();
  }

  public static BasicAccessTokenManager getInstance()
  {
    return SingletonHolder.instance;
  }
  
  /**
   * A second registration under the same id replaces the first; tokens already cached under that
   * id are kept.
   */
  public void registerProvider(String theId, BasicAccessTokenProviderInt theProvider)
  {
    providers.put(theId, theProvider);
  }
  
  /**
   * Joins id and role with a colon, so svc and reader give the key svc:reader.
   */
  private String getTokenLookup(String theId, String theRoleName)
  {
    return theId + ":" + theRoleName;
  }
  
  /**
   * An unregistered id is logged and gives null, with nothing cached. A null token from the
   * provider makes the ConcurrentHashMap put throw, and getToken turns that into null.
   */
  private BasicAccessToken createToken(String theId, String theRoleName) throws ApplicationException
  {
    BasicAccessToken bat = null;
    BasicAccessTokenProviderInt batpi = providers.get(theId);
    
    if (batpi == null)
    {
      Util_Logger.error(logger, "Detected request for token provider [%s] which is not registered", theId);
    }
    else
    {
      bat = batpi.getToken(theRoleName);      
      tokens.put(getTokenLookup(theId, theRoleName), bat);
    }
    
    return bat;
  }
  
  /**
   * Never throws: any failure is logged and null is returned instead.
   */
  public BasicAccessToken getToken(String theId, String theRoleName)
  {
    BasicAccessToken bat = null;
    
    try
    {
      bat = tokens.get(getTokenLookup(theId, theRoleName));
      
      if (bat == null)
      {
        bat = createToken(theId, theRoleName);
      }
      else if (bat.isExpired())
      {
        bat = createToken(theId, theRoleName);
      }
    }
    catch (Exception e)
    {
      Util_Logger.errorNoRaise(logger, e, "Failed to get token for provider [%s] with role [%s]", theId, theRoleName);
      bat = null;
    }
    
    return bat;
  }

}
