package au.com.dorrodor.Common.FileSystem;

import java.util.List;

//Interface to allow pluggable event notification sources
public interface fsEventNotificationFactoryInt
{
	//Abstract method to allow concrete implemenations to provide an unique name
	String getName();

	//ABstract method to allow concrete implementations to create instance of event 
	//notification object
	fsEventNotificationInt createInstance(String theId, String theEventEndpoint, List<String> theSusbcribedEventsList) throws Exception;
}
