package au.com.dorrodor.Pdr.Batcher.Processor;

import au.com.dorrodor.Common.FileSystem.fsEventData;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to store list of events to process as changes detected within watched folders
 */
public class pdrBatcherWorkQueue 
{
    /**
     * Queue of filesystem events, shared between the thread that adds events and the thread that
     * consumes them; all access to EventList holds its lock.
     */
    private static  Logger logger = LoggerFactory.getLogger (pdrBatcherWorkQueue.class);
    private List<fsEventData> EventList = new ArrayList<fsEventData> ();
    /**
     * This starts as false, so isEmpty reports non-empty until the first getEvents call.
     */
    private volatile boolean isEmpty = false;

    /**
     * Add new event to work queue (thread safe)
     * @param theNewEvent 事件
     */
    protected void addEvent (fsEventData theNewEvent)
    {
        synchronized (EventList) {
            Util_Logger.debug (logger, "Accepting event [%s] into work queue", theNewEvent.getEventId ());
            EventList.add (theNewEvent);
            // Set inside the lock so it cannot race with the recomputation in getEvents.
            isEmpty = false;
        }
    }
    
    public boolean  isEmpty ()
    {
        return isEmpty;
    }
    
    /**
	 * Method returns a list of event data, removing any records that
	 * have been sent for processing
	 * @return 未完成的事件清单
	 */
    public List<fsEventData> getEvents ()
    {
        // Events are not removed when they are handed out. They stay queued and are returned again
        // on each call until they report completion.
        List<fsEventData> eventsToProcess = new ArrayList<fsEventData> ();
        List<fsEventData> eventsToRemove = new ArrayList<fsEventData> ();
        
        List<fsEventData> localEventList = null;
        synchronized (EventList) {   //take copy of work queue within synchronized block
            // A snapshot is taken so isCompleted can be called without holding the lock while new
            // events keep arriving.
            localEventList = new ArrayList<fsEventData> (EventList);
        }
        
        //检查是否有已经完成的事件
        for (fsEventData eventData : localEventList) {
            if (!eventData.isCompleted ()) {
                eventsToProcess.add (eventData);
            } else {
                Util_Logger.debug (logger, "Detected completed event [%s] in work queue", eventData.getEventId ());
                eventsToRemove.add (eventData);
            }
        }
        
        //复制出未完成的事件清单, 并删除完成的事件
        synchronized (EventList) {   //删除给完成的事件
            // Only completed events are removed, so events added after the snapshot survive.
            EventList.removeAll (eventsToRemove);
            isEmpty = EventList.isEmpty ();
        }
        
        return eventsToProcess;
    }
}
