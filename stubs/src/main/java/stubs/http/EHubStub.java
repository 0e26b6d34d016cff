package stubs.http;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for a message hub's XML API (EHUB data source): an API key header is checked on every
 * call; POST to a queue path adds the body as a message with a new MessageContextID, GET of the
 * path answers the queue report (HubQueueReport) together with the oldest message and its id in
 * the docId header, and GET of path/acknowledgeMessage/{id} takes that message off the queue.
 */
public class EHubStub extends StubHttpServer
{
	private record Message(String id, String body, Date received) {}

	private final Map<String, Map<String, Message>> itsQueues = new ConcurrentHashMap<>();
	private final AtomicInteger itsSequence = new AtomicInteger();
	private final String itsKeyName;
	private final String itsKeyValue;

	public EHubStub(String theKeyName, String theKeyValue) throws IOException
	{
		itsKeyName = theKeyName;
		itsKeyValue = theKeyValue;
	}

	public int pending(String thePath)
	{
		return itsQueues.getOrDefault(thePath, Map.of()).size();
	}

	@Override
	protected void handle(HttpExchange ex) throws Exception
	{
		if (!itsKeyValue.equals(ex.getRequestHeaders().getFirst(itsKeyName)))
		{
			reply(ex, 401, "application/xml", "<HubResponse><Error>Unauthorized</Error></HubResponse>");
			return;
		}
		String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
		if (ex.getRequestMethod().equals("POST"))
		{
			Message m = new Message(String.format("CTX-%04d", itsSequence.incrementAndGet()), new String(body(ex), StandardCharsets.UTF_8), new Date());
			itsQueues.computeIfAbsent(path, k -> new ConcurrentSkipListMap<>()).put(m.id(), m);
			reply(ex, 200, "application/xml", "<HubResponse><MessageContextID>" + m.id() + "</MessageContextID></HubResponse>");
			return;
		}
		int ack = path.indexOf("/acknowledgeMessage/");
		if (ack > 0)
		{
			Map<String, Message> q = itsQueues.get(path.substring(0, ack));
			if (q != null && q.remove(path.substring(ack + 20)) != null)
				reply(ex, 200, "application/xml", "<HubResponse><Acknowledged>" + path.substring(ack + 20) + "</Acknowledged></HubResponse>");
			else
				reply(ex, 404, "application/xml", "<HubResponse><Error>No such message</Error></HubResponse>");
			return;
		}
		Map<String, Message> q = itsQueues.getOrDefault(path, Map.of());
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S z");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		StringBuilder xml = new StringBuilder("<HubResponse><HubQueueReport><ResultCount>" + q.size() + "</ResultCount><MessageDetails>");
		for (Message m : q.values())
			xml.append("<MessageMetaData><TransactionGroup>MTRD</TransactionGroup><Priority>Medium</Priority><FromParticipantID>HUB</FromParticipantID><MessageID>")
					.append(m.id()).append("</MessageID><MessageType>Transaction</MessageType><MessageContextID>").append(m.id())
					.append("</MessageContextID><ReceivedDateTime>").append(f.format(m.received())).append("</ReceivedDateTime></MessageMetaData>");
		xml.append("</MessageDetails></HubQueueReport>");
		if (!q.isEmpty())
		{
			Message head = q.values().iterator().next();
			ex.getResponseHeaders().set("docId", head.id());
			xml.append("<Message>").append(head.body()).append("</Message>");
		}
		xml.append("</HubResponse>");
		reply(ex, 200, "application/xml; charset=utf-8", xml.toString());
	}
}
