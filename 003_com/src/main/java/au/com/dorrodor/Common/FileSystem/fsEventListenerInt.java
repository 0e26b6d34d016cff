package au.com.dorrodor.Common.FileSystem;

import java.util.List;

/**
 * Implemented by consumers that register with an fsEventNotificationInt. The consumer id they
 * return is the key for their own event queue.
 */
public interface fsEventListenerInt
{
	//All method to return the data source handeled by this listener
	String getDataSourceId();
	
	//Abstract method to notify listener of new file event from its data source
	void notifyNewFileEvent();
	
	//All method to return consumer id within data source
	String getEventConsumerId();
	
	//All method to return producer id within data source
	String getEventProducerId();

	//All method to return whether the listener is consuming data from a channel data source 
	boolean getDataSourceIsEventBased();

	//All method to return channel data source
	String getEventDataSource();
	
	//All methods to return details on the channel source endpoint
	String getEventEndpoint();

	//All method to return list of event ids the consumer is subscribed two
	List<String> getSubscribedEventsList();
}
