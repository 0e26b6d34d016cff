package au.com.dorrodor.Pdr.Loader.IO;

import au.com.dorrodor.Common.FileSystem.FilesystemManager;
import au.com.dorrodor.Common.FileSystem.fsEventListenerInt;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrLoaderDataIOManager {


  private static Logger logger = LoggerFactory.getLogger(pdrLoaderDataIOManager.class);

  private Map<String, pdrLoaderDataIOInt> itsProviders;
  private pdrLoaderDataIOInt itsDataIO;
  
  private pdrLoaderDataIOManager() {
    
    itsProviders = new HashMap<String, pdrLoaderDataIOInt>();
    
    // Register default providers (order not important)
    registerProvider(new pdrLoaderDataIOFiles());
    registerProvider(new pdrLoaderDataIOAzure());
    registerProvider(new pdrLoaderDataIOAWS());
    registerProvider(new pdrLoaderDataIOGoogle());
    registerProvider(new pdrLoaderDataIOAMQP());
  }

  // Holder class ensures the instance gets created only when requested
  private static class SingletonHolder {
    /**
     * Built once by the JVM's class initialisation on first getInstance call, which makes the lazy
     * creation thread-safe without locking.
     */
    private static pdrLoaderDataIOManager instance = new pdrLoaderDataIOManager();
  }

   /*
    * Return instance of object
    */
  public static pdrLoaderDataIOManager getInstance() {
    return SingletonHolder.instance;
  }

  /** 
   * Register the specified provider to be used to return data 
   * to loader
   * @param theProvider
   */
  
  public void registerProvider(pdrLoaderDataIOInt theProvider) {
    // Keys are upper-cased so that protocol lookup is case-insensitive; registering a second
    // provider with the same protocol replaces the first.
    itsProviders.put(theProvider.getProtocol().toUpperCase(), theProvider);	  
  }
  
  /**
   * Return IO provider based on protocol type 
   * @param theProtocol
   * @return
   * @throws Exception
   */
  
  private pdrLoaderDataIOInt getProvider(String theProtocol) throws Exception {
	  pdrLoaderDataIOInt dataIO = null;
	  if(Util.isBlank(theProtocol)) 
		  throw new Exception("Missing parameter theProtocol in pdrLoaderDataIOManager");
	  
	  dataIO = itsProviders.get(theProtocol.toUpperCase());
	  // An unknown protocol is logged and null is returned; configure then fails with a
	  // NullPointerException when it calls configure on the result.
	  if(dataIO == null) {
		  Util_Logger.error(logger, "Unsupported IO provider protocol [" + theProtocol + "]");
		  return dataIO;
	  }

	  return dataIO;
  }
  
  public @SuppressFBWarnings(value="EI_EXPOSE_REP", justification="Intended to be a factory class") pdrLoaderDataIOInt getProvider() {
	  return itsDataIO;
  }

  /**
   * Configure the appropriate IO provider module to the load the pdr loader configuration
   * 
   * @param theConfig
   * @throws Exception
   */

   public void configure(Properties theConfig)
     throws Exception
    {
	  itsDataIO = getProvider(FilesystemManager.getInstance().getInternalProtocol());
	  itsDataIO.configure(theConfig);
	  
	  // Set listener if provider supports it
      if(itsDataIO.getDataSourceIsEventBased() && (itsDataIO instanceof fsEventListenerInt)) {
        FilesystemManager.getInstance().registerListener((fsEventListenerInt) itsDataIO);
      }
    }

   /**
    * Invoke stop on configured object
    */
   
   public void stop() {
     // Calling stop before configure, or after configure failed before a provider was set, is a
     // no-op.
     if (itsDataIO != null) {
        Util_Logger.info(logger, "Stopping loader IO services");
     	itsDataIO.stop();
     }
   }
}
