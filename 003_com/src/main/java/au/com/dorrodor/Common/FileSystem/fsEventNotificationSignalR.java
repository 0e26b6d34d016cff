package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.JSON.JsonTransformManager;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Logging.Util_Logger;

import com.google.gson.JsonObject;
import com.microsoft.signalr.HubConnection;
import com.microsoft.signalr.HubConnectionBuilder;
import com.microsoft.signalr.TransportEnum;
import com.microsoft.signalr.TypeReference;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that implements the file system monitoring service for SignalR web services.
 *
 */
public class fsEventNotificationSignalR extends fsEventNotificationBase
{    
    
    /**
     * Configuration transform id
     */
    public static final String JSON_EVENT_TRANSFORM_ID = "signalr_event_transform";

    /**
     * Instance logger
     */
    private static Logger logger = LoggerFactory.getLogger(fsEventNotificationSignalR.class);

    
    /**
     * SignalR hub URL
     */
    private String itsSignalRNotificationURL;
  
    /**
     * Names of the SignalR events to subscribe to
     */
    private List<String> itsSubscribedEvents;
    
    /**
     * Active SignalR hub connection
     */
    private HubConnection hubConnection;
    
    private volatile boolean itsStopped;
    
    
    /**
     * Constructor
     * 
     * @param theEventSourceId
     * @param theSignalRNotificationURL
     * @param theSubscribedEvents
     */
    @SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "Class is consumed by trusted code")
    public fsEventNotificationSignalR(String theEventSourceId, 
                                String theSignalRNotificationURL,
                                List<String> theSubscribedEvents)
    {
        super(theEventSourceId);
        itsSignalRNotificationURL = theSignalRNotificationURL;
        itsSubscribedEvents = theSubscribedEvents;
    }
    
    @Override
    public void start()
    {
        Util_Logger.info(logger, "Starting SignalR event notification on URL [" + itsSignalRNotificationURL + "]");
        
        itsStopped = false;
        
        // The hub uses long polling only; the connection is rebuilt on each call to start(), so
        // the close handler below always refers to the current one.
        hubConnection = HubConnectionBuilder.create(itsSignalRNotificationURL)
                .withTransport(TransportEnum.LONG_POLLING)
                .build();
        
        // Restart the connection whenever it is closed
        hubConnection.onClosed((Exception theError) ->  
        {
            // A connection closed by stop() is not restarted
            if (itsStopped)
            {
                return;
            }
            
            // On a close without error, theError is null
            Util_Logger.errorNoRaise(logger, "Detected SignalR service disconnection for data source [" + getDataSourceId() + "]: " + (theError == null ? "" : theError.getMessage()), theError);
            
            // A failed start raises no close event, so the restart is awaited and tried again
            // after the same delay until it succeeds or stop() is called
            while (!itsStopped)
            {
                // Short delay before restarting the connection
                try
                {
                    Thread.sleep(5000L);
                }
                catch (Exception e)
                {
                    // Ignored, the restart proceeds regardless
                }
                
                Util_Logger.info(logger, "Restarting SignalR service connection for data source [" + getDataSourceId() + "]");
                // The restart is skipped if stop() was called meanwhile.
                if (!itsStopped)
                {
                    try
                    {
                        hubConnection.start().blockingAwait();
                        return;
                    }
                    catch (Exception e)
                    {
                        Util_Logger.errorNoRaise(logger, "Unable to restart SignalR service connection for data source [" + getDataSourceId() + "]: " + e.getMessage(), e);
                    }
                }
            }
        });
      
        // Subscribe to configured events
        Type type = new TypeReference<Map<String, String>>(){}.getType();

        try
        {
            // All handlers are registered before the connection starts, so no event can arrive
            // unhandled; a failure here stops the remaining subscriptions but the connection still
            // starts.
            for (String theEvent : itsSubscribedEvents)
            {
                Util_Logger.info(logger, "Subscribing to SignalR event [" + theEvent + "] for event source [" + this.getDataSourceId() + "]");
                
                hubConnection.on(theEvent, (arg) ->
                {
                    // The payload is deserialised by the SignalR client using the map type given
                    // as the last argument of on().
                    Map<String, String> theEventArgs = (Map<String, String>)arg;

                    try
                    {
                        // The transform is looked up per event, so a configuration change applies
                        // to the next event without a restart.
                        JsonObject jsonTransform = JsonTransformManager.getInstance().getTransform(this.getDataSourceId(), JSON_EVENT_TRANSFORM_ID);
                        
                        // Transform incoming signalR data using configured JSON Transform
                        if (jsonTransform != null)
                        {                            
                            // The map is round-tripped through JSON text because the transform
                            // works on a JsonObject, and its output is read back into a string
                            // map.
                            JsonObject jsonIndata = JsonUtilities.getJsonObjectFromString(JsonUtilities.toJson(theEventArgs));
                            
                            JsonUtilities jsonUtilities = new JsonUtilities(); 
                            String jsonOutData = jsonUtilities.transformJson(jsonIndata, jsonTransform, null);
                            
                            theEventArgs = (Map<String, String>)JsonUtilities.fromJson(jsonOutData, type);
                        }    
                        
                        Util_Logger.info(logger, "Received new event [" + theEvent + "] solution type with " + theEventArgs.size() + " parameters");
                    
                        for (Map.Entry<String, String> eventParam : theEventArgs.entrySet())
                        {
                            Util_Logger.info(logger, "     Param " + eventParam.getKey() + " : " + eventParam.getValue());
                        }
                        
                        // Each event becomes a new fsEventData tagged with the event name and this
                        // data source, and every argument becomes an event parameter.
                        fsEventData eventData = new fsEventData();
                        eventData.setEventId(theEvent);
                        eventData.setDataSourceId(this.getDataSourceId());
                        
                        // Copy the event arguments into the event parameters
                        for (Map.Entry<String, String> eventParam : theEventArgs.entrySet())
                        {
                            eventData.addEventParameter(eventParam.getKey(), eventParam.getValue()); 
                        }
                        
                        // Notify the watch service so file event can be processed
                        addNewFileEvent(eventData);
                    }
                    catch (Exception e)
                    {
                        // Errors are logged and swallowed so that one bad event does not break the
                        // handler for later events.
                        Util_Logger.errorNoRaise(logger, "Error processing new signalR event: " + e.getMessage(), e);    
                    }
                }, type);
            }
        }
        catch (Exception e)
        {
            Util_Logger.errorNoRaise(logger, "Unable to extract SignalR event subscriptions for data source [" + this.getDataSourceId() + "]" + e.getMessage(), e);    
        }
        
        // Blocks until the first connection succeeds; a failure here is thrown to the caller of
        // start().
        hubConnection.start().blockingAwait();
    }

    @Override
    public void stop()
    {
        itsStopped = true;
        
        if (hubConnection != null)
        {
            try
            {
                // The stop is not awaited; the close handler above sees the flag and does not
                // start the connection again.
                hubConnection.stop();
            }
            catch (Exception e)
            {
                Util_Logger.errorNoRaise(logger, "Error stopping SignalR HubConnection for data source [" + this.getDataSourceId() + "]: " + e.getMessage(), e);   
            }
        }
    }
    
}
