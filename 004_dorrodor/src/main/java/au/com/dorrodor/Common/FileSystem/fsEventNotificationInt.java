/*
 * Contract for an event source that registers listeners, runs between start and stop, and fans
 * each new event out to them.
 */
package au.com.dorrodor.Common.FileSystem;

public interface fsEventNotificationInt
{
	public String getEventSourceId();
	public String getEventSourceScope();
	public void registerListener(fsEventListenerInt theListener) throws Exception;
	public int getListenerCount();
	public void start();
	public void stop();
	public void addNewFileEvent(fsEventData theEvent);
}
