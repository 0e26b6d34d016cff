package au.com.dorrodor.Common.FileSystem;

import java.util.List;

//Interface to allow pluggable event notification sources
public interface fsEventNotificationInt
{
	//All method to return data source id for this notification event
	String getDataSourceId();
	
	//All method to register an event listener
	void registerListener(fsEventListenerInt theListener);
	
	//All method to return listneer count
	int getListenerCount();
	
	//All method that provides an opportunity for notification sources to do any startup
	//work, e.g. connect to notification endpoint
	void start();

	//All method that provides an opportunity for notification sources to do any teardown
	void stop();

	//All method for implementors to notify a new file event
	void addNewFileEvent(fsEventData theEvent);
	
	//All method for implementors to query list of new file events
	List<fsEventData> getNewFileEvents(String theConsumerId);

	//All method for implementors to notify that a new file has been processed.
	void processedNewFileEvent(String theConsumerId, List<fsEventData> theEvents);
}
