/*
 * Registry of request handler classes keyed by lower-cased request type, held in a lazily built
 * singleton. getHandler creates a fresh handler on each call, so column state set on one handler
 * is not shared with another. It returns null when the type is unknown or construction fails.
 */
package au.com.dorrodor.Pdr.Loader.Processor;

import au.com.dorrodor.Common.Logging.Util_Logger;

import java.util.Hashtable;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrLoaderRequestFactory 
{
  private static Logger logger = LoggerFactory.getLogger(pdrLoaderRequestFactory.class);

  /**
   * Hashtable is synchronized and rejects null keys and values.
   */
  private Map<String, Class<? extends pdrLoaderRequestInt>> itsRequestTypeHandlers = new Hashtable<String, Class<? extends pdrLoaderRequestInt>>();

  private pdrLoaderRequestFactory() {
    // These instances are only used to read their type and class; getHandler builds new ones.
    addHandler(new pdrLoaderRequestConfigDump());
    addHandler(new pdrLoaderRequestReconciliation());
  }

  private static class SingletonHolder { 
    private static pdrLoaderRequestFactory instance = new pdrLoaderRequestFactory();
  }

  public static pdrLoaderRequestFactory getInstance() {
    return SingletonHolder.instance;
  }

  public void addHandler(pdrLoaderRequestInt theHandler) 
  { itsRequestTypeHandlers.put(theHandler.getRequestType().toLowerCase(), theHandler.getClass()); }

  public pdrLoaderRequestInt getHandler(String theRequestType) {
    pdrLoaderRequestInt aProcessor = null;
    try {
      // A null request type throws here; the catch logs it and null is returned.
      Class<?> aClass = itsRequestTypeHandlers.get(theRequestType.toLowerCase());
      if(aClass != null) {
        // Needs a no-argument constructor on the handler class.
        aProcessor = (pdrLoaderRequestInt)aClass.getDeclaredConstructor().newInstance();
      }
    }
    catch(Exception e) {
      Util_Logger.errorNoRaise(logger, e, "Error getting instance of request handler for " + theRequestType + ": " +e.getMessage());
    }

    return aProcessor;
  }

}
