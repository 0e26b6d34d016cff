/*
 * Connects to a configured WebSocket endpoint, turns incoming JSON event messages into fsEventData
 * entries posted through addNewFileEvent, and sends each one back an acknowledgement. The
 * constructor parses restart close codes and header values from the config. start() opens the
 * connection with this object as listener, and onOpen starts one shared ping schedule. onText
 * parses, posts and acknowledges messages. Errors, and closes with a listed status code, go to
 * restartService, which waits and calls start() again unless stop() has cleared isActive. The lock
 * object serialises pings from the scheduler thread against acknowledgements sent from listener
 * callbacks.
 */
package au.com.dorrodor.Common.FileSystem.WebSocket;

import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.FileSystem.EventSourceConfigBase;
import au.com.dorrodor.Common.FileSystem.fsEventData;
import au.com.dorrodor.Common.FileSystem.fsEventNotificationBase;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebClient;
import au.com.dorrodor.Common.Web.WebClientAuthInt;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.net.http.WebSocket;
import java.net.http.WebSocket.Listener;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class fsEventNotificationWebSocket extends fsEventNotificationBase implements Listener {

    private static Logger logger = LoggerFactory.getLogger(fsEventNotificationWebSocket.class);

    private final static String ping = "PING";

    /**
     * Value put in the type field of every outgoing acknowledgement.
     */
    private final static String acknowledgementType = "ack";
    
    /**
     * Message type, compared ignoring case, for a status notice that is only logged: it is neither
     * posted as an event nor acknowledged.
     */
    private final static String connectionStatus = "connectionStatus";
    
    /**
     * Held around every send, so the ping thread and the message callbacks never write frames on
     * the connection at the same time.
     */
    private final Object lock = new Object();
    
    private String itsWebSocketURL;
    
    /**
     * Case-insensitive extra request headers, null when none are configured; they are also copied
     * into every posted event as parameters.
     */
    private Map<String, String> itsHeaderValues;
    
    private WebClient wsClient;
    
    /**
     * Connection from the latest start(); each reconnect replaces it, and the ping task always
     * uses the current one.
     */
    private WebSocket wsConnection;
    
    private int waitBeforeReconnectSecs;
    
    /**
     * Cleared by stop(). restartService checks it only before spawning its thread, so a restart
     * already waiting still calls start().
     */
    private volatile boolean isActive;
    
    /**
     * Close status codes that trigger a reconnect; empty, never null, when none are configured.
     */
    private List<Integer> restartOnCloseCodes;

    private int pingFrequencySeconds;

    /**
     * Set once the executor exists, so the onOpen call that follows each reconnect does not add a
     * second ping schedule.
     */
    private volatile boolean pingScheduled = false;

    @SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "Class is consumed by trusted code")
    public fsEventNotificationWebSocket(EventSourceConfigBase cb, WebClientAuthInt auth) throws Exception{
        super(cb);
        
        // Any config type other than EventSourceWebSocketConfig fails here with a
        // ClassCastException.
        EventSourceWebSocketConfig esb = (EventSourceWebSocketConfig)cb;
        
        itsWebSocketURL = esb.NotificationURL;
        waitBeforeReconnectSecs = esb.FailWaitSeconds;
        pingFrequencySeconds = esb.pingFrequencySeconds;
        restartOnCloseCodes = new ArrayList<Integer>();
        // Entries that are not integers are skipped silently, e.g. "1001,abc,1011" gives [1001,
        // 1011].
        if (!Util.isBlank(esb.RestartCloseCodes)) {
            for (String s : Util.getList(esb.RestartCloseCodes, ',')) {
                if (Util.isInteger(s)) {
                    restartOnCloseCodes.add(Integer.valueOf(s));    
                }                
            }
        }
        if (!Util.isBlank(esb.HeaderValues)) {
            itsHeaderValues = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            
            // Each entry is split at its first colon, so "X-Key:a:b" gives key "X-Key" and value
            // "a:b"; blank entries are skipped, while an entry with no colon or a leading colon
            // aborts construction.
            for (String s : Util.getList(esb.HeaderValues, ',')) {
                if (Util.isBlank(s)) { continue; }
                int pos = s.indexOf(":"); 
                if (pos > 0) {
                    String headKey = s.substring(0, pos);
                    String headValue = s.substring(pos + 1);
                    Util_Logger.debug(logger, "Detected WebSocket API header value [" + headKey +"] to [" + headValue + "]");
                    itsHeaderValues.put(headKey, headValue);
                } else {
                    throw new Exception("Detected invalid API header value specification [" + s + "] for WebSocket event source [" + esb.Name + "]");
                }
            }
        }
        
        wsClient = new WebClient()
                .setUseDefaultSSLContext(esb.UseDefaultSslContext)
                .setAuthProvider(auth)
                .setProxy(esb.getProxy());
        
        isActive = true;
    }
    
    /**
     * Reconnects asynchronously: a new thread sleeps waitBeforeReconnectSecs (e.g. 30 gives 30000
     * ms), then calls start(). A failed start calls back here, so attempts repeat at that interval
     * while isActive holds; an interrupted sleep still goes on to start().
     */
    private void restartService() {
        if (isActive) {
            // Restart connection in a new thread after the configured wait time (seconds)
            new Thread(() -> {
                try {
                    Util_Logger.debug(logger, "Waiting " + waitBeforeReconnectSecs + " seconds before attempting restart of WebSocket on event source [" + getEventSourceId() + "]");
                    Thread.sleep(waitBeforeReconnectSecs * 1000);        
                }
                catch (Exception ex) {}
                start();
            }).start();
        }
    }

    /**
     * Passes the headers, which may be null, and this listener; any exception is logged and handed
     * to restartService instead of being thrown.
     */
    @Override
    public void start() {
        try {
            Util_Logger.info(logger,"Starting WebSocket event notification on URL [" + itsWebSocketURL + "]");
            wsConnection = wsClient.connectToWebSocket(itsWebSocketURL, itsHeaderValues, this);
        }
        catch (Exception e) {
            Util_Logger.errorNoRaise(logger, e, "Unable to start WebSocket services to [" + itsWebSocketURL + "]: " + e.getMessage());
            restartService();
        }      
    }

    @Override
    public void stop() {
        // Cleared before the close is sent, so the onClose or onError that the shutdown causes
        // does not schedule a reconnect.
        isActive = false;
        if (wsConnection != null) {
            try {
                Util_Logger.info(logger,"Sending close signal to webSocket on event source [" + getEventSourceId() + "]");
                wsConnection.sendClose(WebSocket.NORMAL_CLOSURE, "Application shutdown");
            }
            catch (Exception e) {
                Util_Logger.errorNoRaise(logger, e, "Error stopping WebSocket for data source [" + getEventSourceId() + "]: " + e.getMessage());
            }
        };
    }
    
    @Override
    public void onOpen(WebSocket webSocket) {
      Util_Logger.info(logger,"WebSocket connected using subprotocol " + webSocket.getSubprotocol());

      //Once onOpen is invoked, start the ping schedule
      schedulePing();
      
      // The inherited onOpen requests the first message; without it no onText calls arrive.
      Listener.super.onOpen(webSocket);
    }

    /**
     * Synchronized, so concurrent onOpen calls create at most one executor. The task runs at once
     * and then pingFrequencySeconds after each run ends, sending "PING-<appName>-<appVersion>" on
     * whichever connection wsConnection holds at that moment.
     */
    private synchronized void schedulePing() {
        if( !pingScheduled) {
            final String pingMessage = "PING-" + ApplicationManager.getInstance().getAppName()
                    + "-" + ApplicationManager.getInstance().getAppVersion();
            Executors.newSingleThreadScheduledExecutor().scheduleWithFixedDelay( 
            ()-> {
                // Output is closed between a close and the next successful reconnect, so pings are
                // skipped then.
                if (!wsConnection.isOutputClosed()) {
                    synchronized (lock) {
                        Util_Logger.info(logger,  "sending ping with message [%s]", pingMessage);
                        wsConnection.sendPing(ByteBuffer.wrap( pingMessage.getBytes()));
                    }
                }
                else {
                    Util_Logger.warning(logger,"websocket output is closed and cannot send ping");
                }
            }
            , 0, pingFrequencySeconds, TimeUnit.SECONDS);

            pingScheduled = true;
        }
    }

    @SuppressFBWarnings(value = "NP_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD", justification = "Objects are populated by JSON serialisation")
    @Override
    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
        if (data != null) {
            Util_Logger.info(logger,  "WebSocket received message " + data);
            try {        
                if (JsonUtilities.validateJson(new StringReader(data.toString()))) {                	 
                    EventMessage m = JsonUtilities.fromJson(data.toString(), EventMessage.class);
                    if(m.messageDetails != null) {
                        if(m.messageDetails.type == null) {
                            Util_Logger.errorNoRaise(logger, "Received invalid message, missing type property");
                        }
                        else {
                            if(m.messageDetails.type.equalsIgnoreCase(connectionStatus)) {
                                // The notice text is taken from the payload's detail field.
                                Util_Logger.errorNoRaise(logger, "Received message as [%s]", m.messageDetails.payload.detail);
                            }
                            else {
                                fsEventData thisEvent = new fsEventData();
    
                                // Post to event queue
                                thisEvent.setEventId(m.messageDetails.eventId);
                                // The event date comes from eventDateTime, not messageDateTime. A
                                // missing payload throws here and is caught below.
                                thisEvent.setEventDate(m.messageDetails.payload.eventDateTime);
                                thisEvent.setEventSourceId(getEventSourceId());
                                thisEvent.setNotificationId(m.messageDetails.payload.messageContextId);
                                // Every non-null field of the payload is added as a parameter
                                // by name.
                                for (Field f : Arrays.asList(MessagePayload.class.getDeclaredFields())) {
                                    // Date fields are added via toString; null fields add no
                                    // parameter.
                                    if(f.get(m.messageDetails.payload) != null){
                                        thisEvent.addEventParameter(f.getName(), f.get(m.messageDetails.payload).toString());
                                    }
                                }
                                // The message type is added after the payload fields.
                                thisEvent.addEventParameter("type",m.messageDetails.type);

                                // Append details of all header values used as parameters for this event
                                if (itsHeaderValues != null) {
                                    // Header parameters are added after "type", so a header
                                    // sharing a name with a payload field or "type" adds that name
                                    // again with the header's value.
                                    for (Map.Entry<String,String> e : itsHeaderValues.entrySet()) {
                                        thisEvent.addEventParameter(e.getKey(),e.getValue());
                                    }
                                }                                
                                
                                // The event is queued before the acknowledgement is built, so a
                                // failed acknowledgement still leaves the event posted.
                                addNewFileEvent(thisEvent);
                                
                                // Send acknowledgement to the WebSocket server if we have a valid event message to process
                                EventAcknowledgementMessage ackMessage = new EventAcknowledgementMessage();
                                AcknowledgementMessage a = new AcknowledgementMessage();
                                a.type = acknowledgementType;
                                // The acknowledgement gets its own random id and points back to
                                // the received event through initiatingEventId.
                                a.eventId = UUID.randomUUID().toString();
                                AcknowledgementPayload ap = new AcknowledgementPayload();
                                ap.initiatingEventId = m.messageDetails.eventId;
                                a.payload = ap;
                                ackMessage.ackMessage = a;
                                // Serialised from the nesting ackMessage, then type, eventId and
                                // payload.initiatingEventId.
                                String ackText = JsonUtilities.toJson(ackMessage);
                                
                                Util_Logger.debug(logger, "Sending acknowledgment for WebSocket event [%s] with message event [%s] ", ap.initiatingEventId, a.eventId);
                                synchronized (lock) {
                                    webSocket.sendText(ackText, true);
                                }
                            }        
                        } 
                    }
                    else {
                        Util_Logger.warning(logger, "Received empty message on Websocket");        
                    }
                }
                else {
                    Util_Logger.warning(logger, "Received invalid message on Websocket");    
                }
                
            } catch (Exception e) {
                Util_Logger.errorNoRaise(logger, e, "Error processing WebSocket message: " + e.getMessage());
            }
        }
        return Listener.super.onText(webSocket, data, last);
    }
    
    @Override
    public CompletionStage<?> onPong(WebSocket webSocket, ByteBuffer message){
        Util_Logger.info(logger, "Received pong and ignored.");
        webSocket.request(1L);
        return null;
    }
    
    @Override
    public void onError(WebSocket webSocket, Throwable error) {
        // The throwable is wrapped only so the logger receives an Exception; a reconnect follows
        // if the source is still active.
        Util_Logger.errorNoRaise(logger,  new Exception(error), "Detected error on WebSocket: " + error.getMessage());
        restartService();
        Listener.super.onError(webSocket, error);
    }

    @Override
    public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
        Util_Logger.info(logger, "WebSocket closed with status [" + statusCode + "] and reason [" + reason + "]");
        boolean refresh = false;
        if (restartOnCloseCodes !=  null) {
            // Will restart if we have a match to one of the restart codes
            for (Integer i : restartOnCloseCodes) {
                if (statusCode == i) {
                    refresh = true;
                    break;
                }
            }
                
        }
        if (refresh) {
            restartService();
        }
        return Listener.super.onClose(webSocket, statusCode, reason);
    }

    /**
     * JSON binding classes. Field names must match the JSON property names, and the fields of
     * MessagePayload also become event parameter names.
     */
    class EventMessage {
        /**
         * When absent, the message is logged as empty and is not acknowledged.
         */
        public MessageDetails messageDetails;

    }
        class MessageDetails {
            public String type;
            public String eventId; 
            public MessagePayload payload;
            
        }
            class MessagePayload {

                /**
                 * Becomes the event's notification id as well as a parameter.
                 */
                public String messageContextId;
                public String priority;
                public String initiatingParticipantId;
                public Date messageDateTime;
                public String schemaVersion;
                public String businessFunctionId;
                public String businessFunctionResourceId;
                public String market;
                public String messageId;
                public String channel;
                public String eventType;
                public Date eventDateTime;
                /**
                 * Also the text logged for connectionStatus messages.
                 */
                public String detail;
                
            }
            
    /**
     * Outgoing acknowledgement, built and serialised in onText for each posted event.
     */
    class EventAcknowledgementMessage {
        public AcknowledgementMessage ackMessage;

    }
        class AcknowledgementMessage {
            public String type;
            public String eventId;
            public AcknowledgementPayload payload;
        }
            class AcknowledgementPayload {
                public String initiatingEventId;
            }
}
