package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//Shared abstract base class for all file event notification sources
public abstract class fsEventNotificationBase implements fsEventNotificationInt
{
	//Logger to capture logging information
	private static Logger logger = LoggerFactory.getLogger(fsEventNotificationBase.class);

	//Attribute holding the factory providing the connections for this event notification
	private fsConnectionFactoryInt itsListener;
	
	//Private attribute to store the data source id
	private String itsDataSourceId;
	
	//   List of subscribing listeners	
	private List<fsEventListenerInt> itsListeners;
	
	//Array of queued up events
	private volatile Map<String, List<fsEventData>> itsEventNewFiles = new HashMap<String, List<fsEventData>>();
	
	//Standard constructor
	public fsEventNotificationBase(String theDataSourceId)
	{
		//Set attributes
		itsDataSourceId = theDataSourceId;
		itsListeners = new ArrayList<fsEventListenerInt>();
	}
	
	//Overriden method to return the data source id
	public String getDataSourceId() 
	{
		return itsDataSourceId;
	}

	//Overriden method to register a listener for event notification
	public synchronized void registerListener(fsEventListenerInt theListener)
	{
		Util_Logger.info(logger, "Registering listener [" + theListener.getEventConsumerId() + "] to event notification source [" + itsDataSourceId + "]");
		itsListeners.add(theListener);
	}
	
	//Overriden method to return listener count
	public int getListenerCount()
	{
		// Not synchronized, so the count may miss a registration that is happening at the same
		// moment.
		return itsListeners.size();
	}
	
	//Method to queue a new event for each listener and notify them
	public synchronized void addNewFileEvent(fsEventData theEvent)
	{
		//Lock array
		synchronized (itsEventNewFiles)
		{
				//Now add this evvent to each queue
				for (fsEventListenerInt feli : itsListeners)
				{
					//Retrieve array
					List<fsEventData> eventQueue = itsEventNewFiles.get(feli.getEventConsumerId());
					
					//Add array if required
					if (eventQueue == null)
					{
						// Listeners with the same consumer id share one queue, and each event is
						// added to it once for every such listener.
						eventQueue = new ArrayList<>();
						itsEventNewFiles.put(feli.getEventConsumerId(), eventQueue);
					}
	
					//Add new event to consumer specific queue
					eventQueue.add(theEvent);
					
					//Finally, check if any events in this array have been completed and remove them.
					Util_Logger.debug(logger, "Added event [" + theEvent.getEventId() + "] to consumer [" + feli.getEventConsumerId() + "], total events in queue is " + eventQueue.size());
					// Completed events are removed only when a new event arrives or
					// processedNewFileEvent is called, so finished events can stay queued until
					// then.
					List<fsEventData> clearQueue = new ArrayList<>();
					for (fsEventData entry : eventQueue)
					{
						if (entry.isCompleted() == true)
							clearQueue.add(entry);
					}
					eventQueue.removeAll(clearQueue);
				}
		}
		
		//Now notify registered listeners that a new event is in queue
		boolean eventHandled = false;
		// Notification happens after the queue updates, so a listener that reacts will already
		// find the event in its queue.
		for (fsEventListenerInt feli : itsListeners)
		{
			Util_Logger.debug(logger, "Notifying consumer [" + feli.getEventConsumerId() + "] of new event [" + theEvent.getEventId() + "]");
			feli.notifyNewFileEvent();
			eventHandled = true;
		}
		
		//Check if event handled
		if (eventHandled == false)
		{
			Util_Logger.warning(logger, "No consumers registered for notifications from event source ["  + theEvent.getDataSourceId() + "]");
		}
	}

	//All method for implementors to query list of new file events
	public List<fsEventData> getNewFileEvents(String theConsumerId)
	{
		//Build result array
		List<fsEventData> result = new ArrayList<>();
		
		//Return event for this consumer
		if (Util.isBlank(theConsumerId) == false)
		{
			// Reads and iterates the live list while holding the map lock, so it does not overlap
			// with addNewFileEvent or processedNewFileEvent running on another thread.
			synchronized (itsEventNewFiles)
			{
				List<fsEventData> events = itsEventNewFiles.get(theConsumerId);
				if (events != null)
				{
					for (fsEventData eventData : events)
					{
						//Add if not yet completed
						if (eventData.isCompleted() == false)
							result.add(eventData);
					}
				}
			}
		}

		//Return result
		return result;
	}
	
	//All method for implementors to notify that a new file has been processed.
	public synchronized void processedNewFileEvent(String theConsumerId, List<fsEventData> theEvents)
	{
		//Check if any events passed
		if ((theEvents != null) && (theEvents.size() > 0))
		{
			//Lock array if required
			synchronized (itsEventNewFiles)
			{
				//Remove this event from the array
				List<fsEventData> events = itsEventNewFiles.get(theConsumerId);
				if (events != null)
				{
					// Removes by equals. fsEventData does not override equals, so only the same
					// instances are removed.
					events.removeAll(theEvents);
				}
			}
		}
	}
}
