/*
 * Callback contract for event consumers: their ids, the binding expression that filters events,
 * and the two calls made on acceptance.
 */
package au.com.dorrodor.Common.FileSystem;

public interface fsEventListenerInt 
{
    public String getDataSourceId(); 
    public void notifyNewEvent(); 
    public void newEvent(fsEventData theEvent); 
    public String getEventConsumerId();
    public boolean getDataSourceIsEventBased();
    public String getEventDataSource();
    public String getEventDataSourceBinding();
}
