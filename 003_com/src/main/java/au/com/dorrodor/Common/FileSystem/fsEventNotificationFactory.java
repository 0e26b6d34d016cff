package au.com.dorrodor.Common.FileSystem;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry of event notification factories, keyed by protocol name.
 */
public class fsEventNotificationFactory
{
	//Logger to capture logging information
	private static Logger logger = LoggerFactory.getLogger(fsEventNotificationFactory.class);

	//Map with name of provider and instance of provider factory itself
	private Map<String, fsEventNotificationFactoryInt> itsProviders;

	//Standard constructor
	private fsEventNotificationFactory()
	{
		//Initialize maps
		itsProviders = new HashMap<String, fsEventNotificationFactoryInt>();
	
		//Register standard providers
		registerFactory(new fsEventNotificationFactorySignalR());

		//Register standard providers
		registerFactory(new fsEventNotificationFactoryAMQP());
	}

	private static class SingletonHolder 
    {
        /**
         * Holder idiom: the JVM creates the instance lazily and thread-safely on the first
         * getInstance call.
         */
        private static fsEventNotificationFactory instance = new fsEventNotificationFactory();
    }  
   
    public static fsEventNotificationFactory getInstance() 
    {
        return SingletonHolder.instance;
    }
	
	//Method to register a provider factory
	public void registerFactory(fsEventNotificationFactoryInt theProducer)
	{
		//Register provider
		itsProviders.put(theProducer.getName(), theProducer);
	}

	//Method to retrieve a provider factory
	public fsEventNotificationFactoryInt getFactory(String theId)
	{
		// The name is upper-cased before lookup, so factories must register with upper-case names
		// such as "AMQP" and "SIGNALR". A null id throws NullPointerException.
		return itsProviders.get(theId.toUpperCase());
	}
}
