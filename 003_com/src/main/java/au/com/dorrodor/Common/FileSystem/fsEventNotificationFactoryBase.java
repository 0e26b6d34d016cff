package au.com.dorrodor.Common.FileSystem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//Shared base class for factories creating event notification sources
public abstract class fsEventNotificationFactoryBase implements fsEventNotificationFactoryInt
{
	//Logger to capture logging information
	private static Logger logger = LoggerFactory.getLogger(fsEventNotificationFactoryBase.class);

	//Protocol to support
	private String itsProtocol;

	//Standard constructor
	public fsEventNotificationFactoryBase(String theProtocol)
	{
		// The protocol doubles as the registry key, so two factories with the same protocol
		// replace each other.
		itsProtocol = theProtocol;
	}

	//Overriden method to generate unqiue name for this provider
	public String getName()
	{
		return itsProtocol;
	}
}
