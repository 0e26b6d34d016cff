package au.com.dorrodor.Common.FileSystem.SignalR;

import au.com.dorrodor.Common.FileSystem.EventSourceConfigBase;
import au.com.dorrodor.Common.FileSystem.fsEventData;
import au.com.dorrodor.Common.FileSystem.fsEventNotificationBase;
import au.com.dorrodor.Common.JSON.JsonTransformManager;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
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

public class fsEventNotificationSignalR extends fsEventNotificationBase {

	public static final String JSON_EVENT_TRANSFORM_ID = "signalr_event_transform";

	private static Logger logger = LoggerFactory.getLogger(fsEventNotificationSignalR.class);

	private String itsSignalRNotificationURL;

	private List<String> itsSubscribedEvents;

	private HubConnection hubConnection;

	private volatile boolean itsStopped;

	@SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "Class is consumed by trusted code")
	public fsEventNotificationSignalR(EventSourceConfigBase cb) {

		super(cb);

		EventSourceSignalRConfig config = (EventSourceSignalRConfig) cb;

		itsSignalRNotificationURL = config.NotificationURL;

		// Comma-separated event names; blank entries are skipped when subscribing.
		itsSubscribedEvents = Util.getList(config.SubscribedEvents, ',');
	}

	@Override
	public void start() {

		Util_Logger.info(logger,
				"Starting SignalR event notification on URL [" + itsSignalRNotificationURL + "]");

		itsStopped = false;

		// The URL is only read in start, so a null or malformed URL fails there, not at
		// construction.
		hubConnection = HubConnectionBuilder.create(itsSignalRNotificationURL)
				.withTransport(TransportEnum.LONG_POLLING)
				.build();

		// Add a handler to detect the connection closing
		hubConnection.onClosed(e1 -> {

			// A connection closed by stop() is not restarted
			if (itsStopped) {
				return;
			}

			// Log the failure
			if (e1 == null) {
				Util_Logger.info(logger,
						"Detected SignalR service disconnection for data source [" + getEventSourceId() + "]");
			} else {
				Util_Logger.errorNoRaise(logger, e1,
						"Detected SignalR service disconnection for data source [" + getEventSourceId() + "]: "
								+ e1.getMessage());
			}

			// A failed start raises no close event, so the restart is awaited and tried again
			// after the same pause until it succeeds or stop() is called
			while (!itsStopped) {
				// Wait a few seconds
				try {
					// Fixed five second pause before reconnecting; it runs on the thread that delivers
					// the close callback.
					Thread.sleep(5 * 1000);
				} catch (Exception e) {
					// just ignore
				}

				// Now log that we are attempting a reconnect to the service
				Util_Logger.info(logger,
						"Restarting SignalR service connection for data source [" + getEventSourceId() + "]");

				// Restart unless stop() was called meanwhile
				if (!itsStopped) {
					try {
						hubConnection.start().blockingAwait();
						return;
					} catch (Exception e) {
						Util_Logger.errorNoRaise(logger, e,
								"Unable to restart SignalR service connection for data source [" + getEventSourceId() + "]: "
										+ e.getMessage());
					}
				}
			}
		});

		// The server returns parameter arguments as a Map<String, String>
		Type type = new TypeReference<Map<String, String>>() {
		}.getType();

		// Gather the required list of events that we are subscribing to
		try {

			// Process all event subscriptions
			for (String anEvent : itsSubscribedEvents) {

				if (!Util.isBlank(anEvent)) {

					// Subscribe specified event on this hub
					Util_Logger.info(logger,
							"Subscribing to SignalR event [" + anEvent + "] for event source ["
									+ getEventSourceId() + "]");

					// The handler must be registered before start so no event arrives without a
					// handler.
					hubConnection.on(anEvent, (params) -> {

						// The server returns parameter arguments as a Map<String, String>
						Map<String, String> paramList = (Map<String, String>) params;

						try {

							// If we have specific transforms to apply on the incoming json then apply them
							// here
							JsonTransformManager jm = JsonTransformManager.getInstance();

							// The transform is looked up on every event, so transform changes
							// apply without a restart.
							// getTransform throws when no transform is configured for this source.
							JsonObject jtf = null;
							try {
								jtf = jm.getTransform(getEventSourceId(), JSON_EVENT_TRANSFORM_ID);
							} catch (Exception noTransform) {
								// events pass through untransformed
							}

							// Apply changes if specified
							if (jtf != null) {

								// Get json representation
								JsonObject jo = JsonUtilities.getJsonObjectFromString(JsonUtilities.toJson(paramList));

								// Now do the transform
								JsonUtilities ju = new JsonUtilities();

								String xjs = ju.transformJson(jo, jtf, null).toString();

								// Convert back to a map
								paramList = (Map<String, String>) JsonUtilities.fromJson(xjs, type);
							}

							Util_Logger.info(logger, "Received new event [" + anEvent + "] solution type with "
									+ paramList.size() + " parameters");

							for (Map.Entry<String, String> en : paramList.entrySet()) {
								Util_Logger.info(logger, "     Param " + en.getKey() + " : " + en.getValue());
							}

							// Now build the event record to enqueue
							fsEventData fse = new fsEventData();

							// Register the event id and data source were it occurred
							fse.setEventId(anEvent);
							fse.setEventSourceId(getEventSourceId());

							for (Map.Entry<String, String> en : paramList.entrySet()) {
								fse.addEventParameter(en.getKey(), en.getValue());
							}

							// Now enqueue the event
							addNewFileEvent(fse);

						} catch (Exception e) {
							Util_Logger.errorNoRaise(logger, e,
									"Error processing new signalR event: " + e.getMessage());
						}

					}, type);

				}
			}

		} catch (Exception e) {
			Util_Logger.errorNoRaise(logger, e,
					"Unable to extract SignalR event subscriptions for data source ["
							+ getEventSourceId() + "]"
							+ e.getMessage());
		}

		// Start the connection and wait until it is established
		hubConnection.start().blockingAwait();
	}

	@Override
	public void stop() {

		itsStopped = true;

		// stop may be called before start, when there is no connection.
		if (hubConnection != null) {
			try {
				hubConnection.stop();
			} catch (Exception e) {
				Util_Logger.errorNoRaise(logger, e,
						"Error stopping SignalR HubConnection for data source ["
								+ getEventSourceId() + "]: " + e.getMessage());
			}
		}
	}
}
