/*
 * Builds IDX polling event sources from a single, lazily created instance registered under
 * IDX_POLL. createInstance pairs an event source config with the IDX data source it names: it
 * finds the IDX data source factory through FilesystemManager and fetches that data source's
 * config by DataSourceId. It then builds the auth provider from the data source's base URL and the
 * event source's scope. A missing factory or data source throws, and a config of the wrong class
 * fails at the cast.
 */
package au.com.dorrodor.Common.FileSystem.IDX;

import au.com.dorrodor.Common.FileSystem.EventSourceConfigBase;
import au.com.dorrodor.Common.FileSystem.FilesystemManager;
import au.com.dorrodor.Common.FileSystem.fsConnectionFactoryInt;
import au.com.dorrodor.Common.FileSystem.fsEventNotificationFactoryBase;
import au.com.dorrodor.Common.FileSystem.fsEventNotificationInt;
import au.com.dorrodor.Common.Web.WebClientAuthInt;

public class fsEventNotificationFactoryIDXPoll extends fsEventNotificationFactoryBase
{
    private fsEventNotificationFactoryIDXPoll()
    {
        super("IDX_POLL");
    }

    
    /**
     * Holder class, so the instance is created on the first getInstance call; JVM class
     * initialisation makes that creation happen once across threads.
     */
    private static class SingletonHolder
    {
        private static fsEventNotificationFactoryIDXPoll instance = new fsEventNotificationFactoryIDXPoll();
    }

    
    public static fsEventNotificationFactoryIDXPoll getInstance()
    {
        return SingletonHolder.instance;
    }
    
    
    @Override
    public fsEventNotificationInt createInstance(EventSourceConfigBase theEventSource) throws Exception
    {
        
        EventSourceIDXConfig config = (EventSourceIDXConfig) theEventSource;
        
        fsConnectionFactoryInt dataSourceFactory = FilesystemManager.getInstance().getDataSourceFactoryForProtocol("IDX");
        
        if(dataSourceFactory == null)
        {
            throw new Exception("Internal error, unable to find IDX protocol data source factory");
        }
        
        DataSourceIDXConfig dataSourceConfig = (DataSourceIDXConfig) dataSourceFactory.getConfig(config.DataSourceId);
        
        if(dataSourceConfig == null)
        {
            throw new Exception("Unable to find IDX data source [" + config.DataSourceId + "] associated with IDX event source [" + config.Name + "]");
        }
    
        // Credentials and base URL come from the data source, but the scope comes from the event
        // source config.
        WebClientAuthInt authProvider = getWebAuthProvider(dataSourceConfig, dataSourceConfig.BaseURL, config.EventSourceScope);
            
        return new fsEventNotificationIDXPoll(config, dataSourceConfig, authProvider);
    }
}
