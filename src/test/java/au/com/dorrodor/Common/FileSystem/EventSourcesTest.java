/*
 * Checks event sources that push notifications rather than being polled, using a WebSocket hub and
 * a SignalR hub run in the test JVM. The singleton manager gets three event sources against them,
 * and one listener per source collects the events it is handed. One WebSocket source presents the
 * key the hub accepts and binds events by a payload field, the other presents a different key. The
 * SignalR source subscribes to one event name, and tests publish through the hubs and poll until
 * events or acknowledgements arrive.
 */
package au.com.dorrodor.Common.FileSystem;

import static au.com.dorrodor.Common.FileSystem.FsTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.http.SignalRHubStub;
import stubs.http.WebSocketHubStub;

/** WEBSOCKET and SIGNALR event sources against local stand-ins of the notification services. */
class EventSourcesTest
{
	static WebSocketHubStub ws;
	static SignalRHubStub hub;
	/**
	 * Copy-on-write because listeners add from provider threads while the test thread reads.
	 */
	static final List<fsEventData> WS_EVENTS = new CopyOnWriteArrayList<>();
	static final List<fsEventData> HUB_EVENTS = new CopyOnWriteArrayList<>();

	/**
	 * Listener for one source and binding expression; its data source and consumer ids are both
	 * <source>-consumer, and it appends every event it is given.
	 */
	static fsEventListenerInt listener(String theSource, String theBinding, List<fsEventData> theEvents)
	{
		return new fsEventListenerInt() {
			public String getDataSourceId() { return theSource + "-consumer"; }
			public void notifyNewEvent() {}
			public void newEvent(fsEventData theEvent) { theEvents.add(theEvent); }
			public String getEventConsumerId() { return theSource + "-consumer"; }
			public boolean getDataSourceIsEventBased() { return true; }
			public String getEventDataSource() { return theSource; }
			public String getEventDataSourceBinding() { return theBinding; }
		};
	}

	/**
	 * Polls every 100 ms for up to 15 s and returns either way; a timeout shows up in the
	 * assertions that follow.
	 */
	static void await(BooleanSupplier theCondition) throws InterruptedException
	{
		long until = System.currentTimeMillis() + 15000;
		while (!theCondition.getAsBoolean() && System.currentTimeMillis() < until)
			Thread.sleep(100);
	}

	@BeforeAll
	static void configure() throws Exception
	{
		ws = new WebSocketHubStub("x-api-key", "ws-key");
		hub = new SignalRHubStub("/hubs/notify");
		// wsev sends the key value the hub was built with and wsbad another; wsbad's 600 second
		// fail wait lets the test expect exactly one refusal.
		FilesystemManager fm = start(props(PREFIX + "_event_sources", "wsev,wsbad,sigr",
				PREFIX + "_wsev_provider", "websocket",
				PREFIX + "_wsev_notification_url", ws.getUrl(),
				PREFIX + "_wsev_header_values", "participantId:P1",
				PREFIX + "_wsev_auth_provider", "APIKEY",
				PREFIX + "_wsev_api_key_name", "x-api-key",
				PREFIX + "_wsev_api_key_value", "ws-key",
				PREFIX + "_wsev_api_key_url", "false",
				PREFIX + "_wsbad_provider", "websocket",
				PREFIX + "_wsbad_notification_url", ws.getUrl(),
				PREFIX + "_wsbad_fail_wait_seconds", "600",
				PREFIX + "_wsbad_auth_provider", "APIKEY",
				PREFIX + "_wsbad_api_key_name", "x-api-key",
				PREFIX + "_wsbad_api_key_value", "stolen",
				PREFIX + "_wsbad_api_key_url", "false",
				PREFIX + "_sigr_provider", "SIGNALR",
				PREFIX + "_sigr_notification_url", hub.getHubUrl(),
				PREFIX + "_sigr_susbcribed_events", "NewFile"));
		// Only payloads with businessFunctionId bf1 should reach WS_EVENTS; the other two
		// listeners have no binding.
		fm.registerListener(listener("wsev", "businessFunctionId == 'bf1'", WS_EVENTS));
		fm.registerListener(listener("wsbad", null, new CopyOnWriteArrayList<>()));
		fm.registerListener(listener("sigr", null, HUB_EVENTS));
		fm.startEventNotificationProviders();
	}

	@AfterAll
	static void stop() throws Exception
	{
		ws.stop();
		hub.stop();
	}

	@Test
	void webSocketEventsAreBoundByPayloadFieldsAndAcknowledged() throws Exception
	{
		await(() -> ws.getClientCount() == 1 && ws.getRefusedCount() == 1);
		assertEquals(1, ws.getRefusedCount());
		// Publishes a bf1 and a bf2 message; both are expected to be acknowledged, the first ack
		// naming E-bf1, though only bf1 passes the binding.
		for (String bf : new String[] {"bf1", "bf2"})
			ws.publish("{\"messageDetails\":{\"type\":\"newMessage\",\"eventId\":\"E-" + bf + "\",\"payload\":{\"messageContextId\":\"MC-" + bf
					+ "\",\"businessFunctionId\":\"" + bf + "\",\"eventDateTime\":\"2026-01-02T03:04:05.000Z\"}}}");
		await(() -> ws.getReceived().size() == 2);
		assertEquals(1, WS_EVENTS.size());
		fsEventData e = WS_EVENTS.get(0);
		// The notification id comes from the payload's messageContextId, while participantId comes
		// from the configured header values.
		assertEquals("MC-bf1", e.getNotificationId());
		assertEquals("MC-bf1", e.getEventParameters().get("messageContextId"));
		assertEquals("P1", e.getEventParameters().get("participantId"));
		assertEquals(2, ws.getReceived().size());
		assertTrue(ws.getReceived().get(0).contains("\"initiatingEventId\":\"E-bf1\""));
	}

	@Test
	void signalRInvocationsOfSubscribedEventsBecomeEvents() throws Exception
	{
		await(() -> hub.getClientCount() == 1);
		Thread.sleep(500);
		// Other is not a subscribed event, so only the two NewFile calls become events, named
		// after the invocation and carrying its JSON fields.
		hub.publish("Other", "{\"filename\":\"x.txt\"}");
		hub.publish("NewFile", "{\"filename\":\"a.txt\",\"participant\":\"P1\"}");
		hub.publish("NewFile", "{\"filename\":\"b.txt\",\"participant\":\"P1\"}");
		await(() -> HUB_EVENTS.size() == 2);
		assertEquals(List.of("a.txt", "b.txt"), HUB_EVENTS.stream().map(ev -> ev.getEventParameters().get("filename")).toList());
		assertEquals("NewFile", HUB_EVENTS.get(0).getEventId());
	}
}
