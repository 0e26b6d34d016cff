/*
 * Singleton factory for "WEBSOCKET" event notifications. createInstance casts the given config to
 * its WebSocket type and builds an auth provider for the notification URL and event source scope.
 * It then passes the config and provider to a new fsEventNotificationWebSocket, so each call
 * yields a separate notification object.
 */
package au.com.dorrodor.Common.FileSystem.WebSocket;

import au.com.dorrodor.Common.FileSystem.EventSourceConfigBase;
import au.com.dorrodor.Common.FileSystem.fsEventNotificationFactoryBase;
import au.com.dorrodor.Common.FileSystem.fsEventNotificationInt;
import au.com.dorrodor.Common.Web.WebClientAuthInt;

public class fsEventNotificationFactoryWebSocket extends fsEventNotificationFactoryBase
{
    private fsEventNotificationFactoryWebSocket()
    {
        super("WEBSOCKET");
    }

    private static class SingletonHolder
    {
        private static fsEventNotificationFactoryWebSocket instance = new fsEventNotificationFactoryWebSocket();
    }

    public static fsEventNotificationFactoryWebSocket getInstance()
    {
        // The holder class is initialised on first use, and JVM class initialisation yields one
        // shared instance without explicit locking.
        return SingletonHolder.instance;
    }

    @Override
    public fsEventNotificationInt createInstance(EventSourceConfigBase cb) throws Exception
    {
        // The cast throws ClassCastException if a config of another type is passed in.
        EventSourceWebSocketConfig config = (EventSourceWebSocketConfig) cb;
        WebClientAuthInt webAuthProvider = getWebAuthProvider(config, config.NotificationURL, config.EventSourceScope);
        // The original cb is passed on, which is the same object as the cast config.
        fsEventNotificationInt theNotification = new fsEventNotificationWebSocket(cb, webAuthProvider);
        return theNotification;
    }
}
