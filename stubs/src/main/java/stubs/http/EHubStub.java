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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a message hub's XML API (EHUB data source): an API key header is checked on every
 * call; POST to a queue path adds the body as a message with a new MessageContextID (an aseXML message
 * is answered with its aseXML acknowledgement), GET of the
 * path answers the queue report (HubQueueReport) together with the oldest message and its id in
 * the docId header (the report's metadata is read from each message's header), GET of path/{id}
 * answers that message alone, and GET of path/acknowledgeMessage/{id} takes it off the queue.
 * Hub management: GET of /hubManagement/msatsLimits/{participant} counts the participant's messages
 * still queued (posted with its participantId header), GET of /hubManagement/flowControl/{participant}
 * lists the participants that are stopped (set with setStopped).
 */
public class EHubStub extends StubHttpServer
{
	private record Message(String id, String participant, String body, Date received) {}

	private final Map<String, Map<String, Message>> itsQueues = new ConcurrentHashMap<>();
	private final AtomicInteger itsSequence = new AtomicInteger();
	private final String itsKeyName;
	private final String itsKeyValue;
	private final Map<String, Date> itsStopped = new ConcurrentSkipListMap<>();

	public EHubStub(String theKeyName, String theKeyValue) throws IOException
	{
		itsKeyName = theKeyName;
		itsKeyValue = theKeyValue;
	}

	public int pending(String thePath)
	{
		return itsQueues.getOrDefault(thePath, Map.of()).size();
	}

	/** Stops (or lets through again) messages to a participant. */
	public void setStopped(String theParticipant, boolean isStopped)
	{
		if (isStopped)
			itsStopped.putIfAbsent(theParticipant, new Date());
		else
			itsStopped.remove(theParticipant);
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
			Message m = new Message(String.format("CTX-%04d", itsSequence.incrementAndGet()), ex.getRequestHeaders().getFirst("participantId"), new String(body(ex), StandardCharsets.UTF_8), new Date());
			itsQueues.computeIfAbsent(path, k -> new ConcurrentSkipListMap<>()).put(m.id(), m);
			Matcher ns = Pattern.compile("xmlns:ase=\"([^\"]*)\"").matcher(m.body());
			if (!ns.find())
				reply(ex, 200, "application/xml", "<HubResponse><MessageContextID>" + m.id() + "</MessageContextID></HubResponse>");
			else // an aseXML message is answered with its acknowledgement
				reply(ex, 200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ase:aseXML xmlns:ase=\"" + ns.group(1) + "\"><Header><From>" + header(m, "To", "")
						+ "</From><To>" + header(m, "From", "") + "</To><MessageID>" + m.id() + "</MessageID><MessageDate>" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(m.received())
						+ "</MessageDate><TransactionGroup>" + header(m, "TransactionGroup", "") + "</TransactionGroup><Priority>" + header(m, "Priority", "")
						+ "</Priority></Header><Acknowledgements><MessageAcknowledgement initiatingMessageID=\"" + header(m, "MessageID", "") + "\" receiptID=\"" + m.id()
						+ "\" status=\"Accept\"/></Acknowledgements></ase:aseXML>\n");
			return;
		}
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S z");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		if (path.startsWith("/hubManagement/msatsLimits/"))
		{
			String participant = path.substring(path.lastIndexOf('/') + 1);
			long count = itsQueues.values().stream().flatMap(q -> q.values().stream()).filter(m -> participant.equals(m.participant())).count();
			reply(ex, 200, "application/xml", "<HubResponse><MsatsLimits><OutboxFile><ParticipantActual>" + count + "</ParticipantActual></OutboxFile></MsatsLimits></HubResponse>");
			return;
		}
		if (path.startsWith("/hubManagement/flowControl/"))
		{
			StringBuilder xml = new StringBuilder("<HubResponse><HubFlowControlReport><ResultCount>" + itsStopped.size() + "</ResultCount><FlowControlStandingData>");
			itsStopped.forEach((p, since) -> xml.append("<FlowControlAlert><AlertType>Stop</AlertType><ParticipantID>").append(p)
					.append("</ParticipantID><StopDateTime>").append(f.format(since)).append("</StopDateTime></FlowControlAlert>"));
			reply(ex, 200, "application/xml", xml.append("</FlowControlStandingData></HubFlowControlReport></HubResponse>").toString());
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
		Map<String, Message> parent = path.lastIndexOf('/') > 0 ? itsQueues.get(path.substring(0, path.lastIndexOf('/'))) : null;
		if (parent != null && !itsQueues.containsKey(path))
		{
			Message m = parent.get(path.substring(path.lastIndexOf('/') + 1));
			if (m == null)
				reply(ex, 404, "application/xml", "<HubResponse><Error>No such message</Error></HubResponse>");
			else
			{
				ex.getResponseHeaders().set("docId", m.id());
				reply(ex, 200, "application/xml; charset=utf-8", m.body());
			}
			return;
		}
		Map<String, Message> q = itsQueues.getOrDefault(path, Map.of());
		StringBuilder xml = new StringBuilder("<HubResponse><HubQueueReport><ResultCount>" + q.size() + "</ResultCount><MessageDetails>");
		for (Message m : q.values())
			xml.append("<MessageMetaData><TransactionGroup>").append(header(m, "TransactionGroup", "MTRD")).append("</TransactionGroup><Priority>")
					.append(header(m, "Priority", "Medium")).append("</Priority><FromParticipantID>").append(header(m, "From", "HUB"))
					.append("</FromParticipantID><MessageID>").append(header(m, "MessageID", m.id())).append("</MessageID><MessageType>Transaction</MessageType><MessageContextID>").append(m.id())
					.append("</MessageContextID><ReceivedDateTime>").append(f.format(m.received())).append("</ReceivedDateTime></MessageMetaData>");
		xml.append("</MessageDetails></HubQueueReport>");
		if (!q.isEmpty())
		{
			Message head = q.values().iterator().next();
			ex.getResponseHeaders().set("docId", head.id());
			xml.append("<Message>").append(head.body().replaceFirst("^\\s*<\\?xml[^>]*\\?>", "")).append("</Message>");
		}
		xml.append("</HubResponse>");
		reply(ex, 200, "application/xml; charset=utf-8", xml.toString());
	}

	/** A value of the message's aseXML header, or the default when it has none. */
	private static String header(Message theMessage, String theTag, String theDefault)
	{
		Matcher v = Pattern.compile("<" + theTag + ">([^<]*)</" + theTag + ">").matcher(theMessage.body());
		return v.find() ? v.group(1) : theDefault;
	}
}
