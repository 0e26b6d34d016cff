/*
 * Singleton factory that builds connections for the "WEBHOOK" protocol. getConnection looks up the
 * config for a source id and creates an fsConnectionWebhook from its URL, proxy and timeouts. It
 * then attaches an auth provider made for that same URL and scope before returning the connection.
 */
package au.com.dorrodor.Common.FileSystem.WebHook;

import au.com.dorrodor.Common.FileSystem.fsConnectionFactoryBase;
import au.com.dorrodor.Common.FileSystem.fsConnectionInt;

public class fsConnectionFactoryWebhook extends fsConnectionFactoryBase
{
    private fsConnectionFactoryWebhook()
    {
        super("WEBHOOK");
    }

    /**
     * The holder class is initialised on the first getInstance call, and JVM class initialisation
     * makes exactly one instance without explicit locking.
     */
    private static class SingletonHolder
    {
        private static fsConnectionFactoryWebhook instance = new fsConnectionFactoryWebhook();
    }

    public static fsConnectionFactoryWebhook getInstance()
    {
        return fsConnectionFactoryWebhook.SingletonHolder.instance;
    }

    @Override
    public fsConnectionInt getConnection(String theId, String theScope) throws Exception
    {
        // The cast throws ClassCastException if the id is registered with a config of another
        // type.
        DataSourceWebHookConfig config = (DataSourceWebHookConfig) this.getConfig(theId);

        fsConnectionWebhook connection =
            new fsConnectionWebhook(theId, config.BaseURL, config.getProxy(),
                                    config.TimeoutConnectionSecs, config.TimeoutTransferSecs, theScope);
        // The constructor takes no auth provider, so it must be set here before the connection is
        // used.
        connection.setAuthProvider(getWebAuthProvider(config, config.BaseURL, theScope));
        return connection;
    }
}
