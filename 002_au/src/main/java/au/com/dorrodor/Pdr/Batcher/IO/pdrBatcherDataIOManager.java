package au.com.dorrodor.Pdr.Batcher.IO;

import au.com.dorrodor.Common.FileSystem.FilesystemManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * This class manages the IO for the batcher
 *
 */
public class pdrBatcherDataIOManager {

    // Static Initialize Logger
    private static Logger                                   logger           = LoggerFactory.getLogger(pdrBatcherDataIOManager.class);

    // the protocols
    private Map<String, pdrBatcherDataIOInt>                itsProviders     = new HashMap<>();
    /**
     * Must match the protocol string returned by pdrBatcherDataIODefault.
     */
    public static final String                              PROVIDER_DEFAULT = "DEFAULT";

    /**
     * Null until configure runs; getProvider() returns null before that.
     */
    private pdrBatcherDataIOInt                             itsDataIO;

    /**
     * The default provider is always registered, so lookups of "DEFAULT" resolve to this shared
     * instance.
     */
    private pdrBatcherDataIOManager() {
        // register the default functions
        registerProvider(new pdrBatcherDataIODefault());
    }

    /**
     * Method to implement singleton design pattern for this class.
     */
    private static class SingletonHolder {
        /**
         * The holder class is initialised on first access to getInstance, which gives lazy,
         * thread-safe creation.
         */
        private static pdrBatcherDataIOManager instance = new pdrBatcherDataIOManager();
    }

    /**
     * Return singleton instance of this class.
     * 
     * @return Singleton instance of pdrBatcherDataIOManager.
     */
    public static pdrBatcherDataIOManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Register a provider under its protocol
     * 
     * @param theProvider
     */
    public void registerProvider(pdrBatcherDataIOInt theProvider) {
        // register the provider keyed by its upper case protocol
        itsProviders.put(theProvider.getProtocol().toUpperCase(), theProvider);
    }

    /**
     * Get the provider registered for a protocol, falling back to the default provider
     * 
     * @param theProtocol
     */
    private pdrBatcherDataIOInt getProvider(String theProtocol) throws Exception {

        // init
        pdrBatcherDataIOInt aProvider = null;

        // A blank protocol is rejected. An unknown protocol instead falls back to the default
        // provider below.
        if (Util.isBlank(theProtocol)) {
            throw new Exception("Missing parameter theProtocol in pdrBatcherDataIOManager");
        }

        // perform a lookup of registered Protocols
        aProvider = itsProviders.get(theProtocol.toUpperCase());

        // provide default if not specified
        if (aProvider == null) {

            // The fallback is a new, unregistered instance, so it does not share the cached
            // cache-file reference of the registered default.
            aProvider = new pdrBatcherDataIODefault();
        }

        return aProvider;
    }

    /**
     * Get the data io provider
     */
    public pdrBatcherDataIOInt getProvider() {
        // Returns null until configure has run.
        return itsDataIO;
    }

    /**
     * Select and configure the data io provider for the internal filesystem protocol.
     * 
     * @param theConfig
     * @throws Exception
     */
    public void configure(Properties theConfig) throws Exception {
        // use filesystem default
        itsDataIO = getProvider(FilesystemManager.getInstance().getInternalProtocol());

        // configure
        itsDataIO.configure(theConfig);

    }

    /**
     * Stop all connections
     *
     */
    public void stop() {
        // Does nothing if configure never ran.
        if (itsDataIO != null) {
            //log
            Util_Logger.info(logger, "Stopping batcher IO services");

            itsDataIO.stop();
        }
    }

}
