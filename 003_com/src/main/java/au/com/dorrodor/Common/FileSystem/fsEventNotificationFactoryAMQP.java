package au.com.dorrodor.Common.FileSystem;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//Factory to create instances of AMQP Event notification
public class fsEventNotificationFactoryAMQP extends fsEventNotificationFactoryBase
{
	//Logger to capture logging information
	private static Logger logger = LoggerFactory.getLogger(fsEventNotificationFactoryAMQP.class);

	//Standard constructor
	public fsEventNotificationFactoryAMQP()
	{
		// Upper-case to match the upper-cased lookup in fsEventNotificationFactory.
		super("AMQP");
	}

	//Method overriden to create an event notification instance
	public fsEventNotificationInt createInstance(String theId, String theEventEndpoint, List<String> theSusbcribedEventsList) throws Exception
	{
		//Return new object
		return new fsEventNotificationAMQP(theId, theEventEndpoint);
	}
}
