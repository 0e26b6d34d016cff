package au.com.dorrodor.Common.FileSystem.AMQP;

import au.com.dorrodor.Common.FileSystem.EventSourceConfigBase;
import au.com.dorrodor.Common.FileSystem.fsEventNotificationFactoryBase;
import au.com.dorrodor.Common.FileSystem.fsEventNotificationInt;

import java.util.ArrayList;
import java.util.List;

/**
 * This factory implements a singleton that can be used to create File System
 * event notifications for AMQP.
 *
 */
public class fsEventNotificationFactoryAMQP extends fsEventNotificationFactoryBase
{
    /**
     * Every notification created is kept here so stop() can reach it; entries are never removed,
     * and the list is not synchronized.
     */
    private List<fsEventNotificationAMQP> notifications = new ArrayList<>();
    // ///////////////////////////////////////////////////////////////////////////
    // //// SINGLETON STUFF //////////////////////////////////////////////////
    // ///////////////////////////////////////////////////////////////////////////
    private fsEventNotificationFactoryAMQP()
    {
        super("AMQP");
    }

    /**
     * SingletonHolder is loaded on the first execution of Singleton.getInstance()
     * or the first access to SingletonHolder.instance, not before.
     *
     * This solution is thread-safe without requiring special language constructs
     * (i.e. volatile or synchronized).
     */
    private static class SingletonHolder
    {
        /**
         * Initialised once by the JVM when the holder class is first loaded, so every caller gets
         * the same factory.
         */
        private static fsEventNotificationFactoryAMQP instance = new fsEventNotificationFactoryAMQP();
    }

    /**
     * Returns the singleton instance of this class.
     */
    public static fsEventNotificationFactoryAMQP getInstance()
    {
        return SingletonHolder.instance;
    }

    // ///////////////////////////////////////////////////////////////////////////
    // //// METHODS ///////////////////////////////////////////////////////
    // ///////////////////////////////////////////////////////////////////////////
    @Override
    public fsEventNotificationInt createInstance(EventSourceConfigBase cb) throws Exception
    {
        fsEventNotificationAMQP r = new fsEventNotificationAMQP(cb);
        // Registering here is what lets the factory-wide stop() shut this notification down later.
        notifications.add(r);
        return r;
    }

    
    @Override
    public void stop(){
        // Stops each notification in creation order; an exception from one stops the loop for the
        // rest.
        for(fsEventNotificationAMQP f: notifications){
            f.stop();
        }
    }

}
