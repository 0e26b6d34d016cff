package au.com.dorrodor.Common.FileSystem;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//Factory to create instances for SignalR Event notification sources
public class fsEventNotificationFactorySignalR extends fsEventNotificationFactoryBase
{
	//Logger to capture logging information
	private static Logger logger = LoggerFactory.getLogger(fsEventNotificationFactorySignalR.class);

	//Standard constructor
	public fsEventNotificationFactorySignalR()
	{
		// Upper-case because getFactory upper-cases the id before lookup.
		super("SIGNALR");
	}

	//Method overriden to create an event notification instance
	public fsEventNotificationInt createInstance(String theId, String theEventEndpoint, List<String> theSusbcribedEventsList) throws Exception
	{
		//Return new object
		return new fsEventNotificationSignalR(theId, theEventEndpoint, theSusbcribedEventsList);
	}
}
