package stubs.http;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for a message exchange hub's JSON API (IDX data source and IDX_POLL event source): an
 * API key header is checked on every call; POST to a business-function path queues the body as a
 * message with a new messageContextId, GET of the path answers the queue report (204 when empty),
 * GET of path/{messageContextId} answers the message with the hub's type of the kind it was posted
 * with, text/csv or text/xml as application/csv or application/xml (404 with error code IDX.045
 * when there is none) and DELETE of it acknowledges the message (204). GET of /flowControl
 * answers the flow control report: the participants stopped for a business function (set with
 * setStopped) and since when.
 */
public class IdxHubStub extends StubHttpServer
{
	private record Message(String id, String participant, String type, byte[] body, Date received) {}

	private final Map<String, Map<String, Message>> itsQueues = new ConcurrentHashMap<>();
	private final AtomicInteger itsSequence = new AtomicInteger();
	private final String itsKeyName;
	private final String itsKeyValue;
	private final Map<String, Date> itsStopped = new ConcurrentSkipListMap<>();

	public IdxHubStub(String theKeyName, String theKeyValue) throws IOException
	{
		itsKeyName = theKeyName;
		itsKeyValue = theKeyValue;
	}

	public int pending(String thePath)
	{
		return itsQueues.getOrDefault(thePath, Map.of()).size();
	}

	/** Stops (or lets through again) messages to a participant for a business function. */
	public void setStopped(String theParticipant, String theBusinessFunction, boolean isStopped)
	{
		if (isStopped)
			itsStopped.putIfAbsent(theParticipant + "/" + theBusinessFunction, new Date());
		else
			itsStopped.remove(theParticipant + "/" + theBusinessFunction);
	}

	@Override
	protected void handle(HttpExchange ex) throws Exception
	{
		if (!itsKeyValue.equals(ex.getRequestHeaders().getFirst(itsKeyName)))
		{
			reply(ex, 401, "application/json", "{\"status\":401,\"title\":\"Unauthorized\"}");
			return;
		}
		String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
		String participant = String.valueOf(ex.getRequestHeaders().getFirst("participantId"));
		switch (ex.getRequestMethod())
		{
		case "POST" -> {
			Message m = new Message("MC" + itsSequence.incrementAndGet(), participant,
					String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).split(";")[0].replace("text/", "application/"), body(ex), new Date());
			itsQueues.computeIfAbsent(path, k -> new ConcurrentSkipListMap<>()).put(m.id(), m);
			reply(ex, 200, "application/json", "{\"messageContextId\":\"" + m.id() + "\"}");
		}
		case "DELETE" -> {
			Map<String, Message> q = itsQueues.get(path.substring(0, path.lastIndexOf('/')));
			boolean gone = q != null && q.remove(path.substring(path.lastIndexOf('/') + 1)) != null;
			if (gone)
				reply(ex, 204, null, (byte[]) null);
			else
				notFound(ex);
		}
		default -> {
			if (path.equals("/flowControl"))
				flowControl(ex);
			else if (itsQueues.containsKey(path))
				report(ex, path);
			else
			{
				Map<String, Message> q = itsQueues.get(path.substring(0, path.lastIndexOf('/')));
				Message m = q == null ? null : q.get(path.substring(path.lastIndexOf('/') + 1));
				if (q == null)   // a queue that nothing was posted to yet
					reply(ex, 204, null, (byte[]) null);
				else if (m == null)
					notFound(ex);
				else
					reply(ex, 200, m.type() + "; charset=utf-8", m.body());
			}
		}
		}
	}

	private static void notFound(HttpExchange ex)
	{
		reply(ex, 404, "application/json", "{\"status\":404,\"title\":\"Not Found\",\"data\":{\"header\":{}},\"errors\":[{\"code\":\"IDX.045\",\"detail\":\"Message not found\"}]}");
	}

	private static SimpleDateFormat iso()
	{
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
		return iso;
	}

	private void flowControl(HttpExchange ex)
	{
		List<String> items = new ArrayList<>();
		itsStopped.forEach((k, since) -> {
			String bf = k.substring(k.indexOf('/') + 1);
			items.add("{\"participantId\":\"" + k.substring(0, k.indexOf('/')) + "\",\"businessFunctions\":[{\"businessFunctionId\":\"" + bf
					+ "\",\"messageStatus\":\"Stopped\",\"messageBreachedTimestamp\":\"" + iso().format(since) + "\"}]}");
		});
		reply(ex, 200, "application/json", "{\"data\":{\"participants\":[" + String.join(",", items) + "]}}");
	}

	private void report(HttpExchange ex, String thePath)
	{
		SimpleDateFormat iso = iso();
		List<String> items = new ArrayList<>();
		for (Message m : itsQueues.get(thePath).values())
			items.add("{\"messageContextId\":\"" + m.id() + "\",\"businessFunctionId\":\"" + thePath.substring(thePath.lastIndexOf('/') + 1)
					+ "\",\"initiatingParticipantId\":\"" + m.participant() + "\",\"messageId\":\"" + m.id() + "\",\"priority\":\"MEDIUM\",\"messageDateTime\":\""
					+ iso.format(m.received()) + "\",\"messageMetaData\":[{\"name\":\"contentType\",\"value\":\"" + m.type() + "\"}]}");
		if (items.isEmpty())
			reply(ex, 204, null, (byte[]) null);
		else
			reply(ex, 200, "application/json", "{\"itemCount\":" + items.size() + ",\"data\":[" + String.join(",", items) + "]}");
	}
}
