/*
 * Provides the single factory that turns AWS data source configs into fsConnectionAWS instances.
 * start walks every config and registers an IAM token provider with the shared
 * BasicAccessTokenManager for each one without an API access key. getConnection later builds a
 * connection for an id, passing that config's timeouts and proxy.
 */
package au.com.dorrodor.Common.FileSystem.AWS;

import au.com.dorrodor.Common.Authentication.BasicAccessTokenManager;
import au.com.dorrodor.Common.Authentication.BasicAccessTokenProviderAWSIAM;
import au.com.dorrodor.Common.FileSystem.DataSourceConfigBase;
import au.com.dorrodor.Common.FileSystem.fsConnectionFactoryBase;
import au.com.dorrodor.Common.FileSystem.fsConnectionInt;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AWS xStream file system
 */
public class fsConnectionFactoryAWS extends fsConnectionFactoryBase
{
    /**
     * Logger
     */
    private static Logger logger = LoggerFactory.getLogger(fsConnectionFactoryAWS.class);

    /**
     * Lazy init singleton
     */
    private static class SingletonHolder
    {
        /**
         * The holder class is initialised only on the first getInstance call, which the JVM does
         * once and thread-safely.
         */
        private static fsConnectionFactoryAWS instance = new fsConnectionFactoryAWS();
    }
    
    public static fsConnectionFactoryAWS getInstance()
    {
        return SingletonHolder.instance;
    }

    /**
     * Constructor
     */
    private fsConnectionFactoryAWS()
    {
        super("AWS");
    }
    
    /**
     * Listener methods
     */
    @Override
    public void start()
    {
        try {
            // All AWS configs share a single Token manager
            BasicAccessTokenManager tkm = BasicAccessTokenManager.getInstance();
            // A config that is not a DataSourceAWSConfig makes the cast throw, which skips
            // setIsRunning below.
            for (DataSourceConfigBase cfg1 : getConfig()) {
                DataSourceAWSConfig cfg = (DataSourceAWSConfig)cfg1;
                // Configs without an access key rely on IAM credentials, registered under the
                // config's Name; configs with a key need no provider.
                if (Util.isBlank(cfg.getAPIAccessKey())) {
                    tkm.registerProvider(cfg.Name, new BasicAccessTokenProviderAWSIAM());
                    Util_Logger.info(logger, "Registering AWS IAM token provider for data source [%s]", getName());
                } else {
                    Util_Logger.debug(logger, "AWS is using access key credentials for data source [%s]", getName());
                }
            }
            setIsRunning(true);
        } catch (Exception e) {
            Util_Logger.errorNoRaise(logger,  e,  "Error establishing Token manager for AWS: " + e.getMessage());
        }
    }
    
    /**
     * Factory interface
     */
    @Override
    public fsConnectionInt getConnection(String theId, String theScope) throws Exception
    {
        // The Integer timeouts are unboxed for the constructor; setDefaultValues, run on
        // properties load and in readResolve, fills them when they are missing.
        DataSourceAWSConfig cfg = (DataSourceAWSConfig)getConfig(theId);

        return new fsConnectionAWS(theId,
                                   cfg,
                                   cfg.TimeoutConnectionSecs,
                                   cfg.TimeoutTransferSecs,
                                   cfg.getProxy(),
                                   theScope);
    }
}
