package stubs.http;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for a remote SignalR hub (SIGNALR event source) over the long-polling transport with
 * the JSON hub protocol: POST {hub}/negotiate hands out a connection token, POST {hub}?id= takes
 * the client's messages (the protocol handshake is answered, pings are ignored), GET {hub}?id=
 * long-polls for the messages queued for that connection (the first poll answers at once) and
 * DELETE {hub}?id= closes it; publish() queues an invocation of a hub method for every client.
 */
public class SignalRHubStub extends StubHttpServer
{
	private static final char RS = 0x1e;
	private final Map<String, BlockingQueue<String>> itsConnections = new ConcurrentHashMap<>();
	private final Map<String, Boolean> itsPolled = new ConcurrentHashMap<>();
	private final String itsHubPath;

	public SignalRHubStub(String theHubPath) throws IOException
	{
		itsHubPath = theHubPath;
	}

	public String getHubUrl()
	{
		return getUrl() + itsHubPath;
	}

	public int getClientCount()
	{
		return itsConnections.size();
	}

	/** Invokes theTarget on every connected client with the one argument theArgumentJson. */
	public void publish(String theTarget, String theArgumentJson)
	{
		for (BlockingQueue<String> q : itsConnections.values())
			q.add("{\"type\":1,\"target\":\"" + theTarget + "\",\"arguments\":[" + theArgumentJson + "]}" + RS);
	}

	@Override
	protected void handle(HttpExchange ex) throws Exception
	{
		String path = ex.getRequestURI().getPath();
		if (path.equals(itsHubPath + "/negotiate"))
		{
			String token = UUID.randomUUID().toString();
			itsConnections.put(token, new LinkedBlockingQueue<>());
			// Connection id and token are the same here; a real hub issues distinct ones for
			// negotiateVersion 1.
			reply(ex, 200, "application/json", "{\"connectionId\":\"" + token + "\",\"connectionToken\":\"" + token
					+ "\",\"negotiateVersion\":1,\"availableTransports\":[{\"transport\":\"LongPolling\",\"transferFormats\":[\"Text\",\"Binary\"]}]}");
			return;
		}
		if (!path.equals(itsHubPath))
		{
			reply(ex, 404, "text/plain", "no such hub");
			return;
		}
		String id = query(ex).get("id");
		BlockingQueue<String> q = id == null ? null : itsConnections.get(id);
		if (q == null)
		{
			reply(ex, 404, "text/plain", "no such connection");
			return;
		}
		switch (ex.getRequestMethod())
		{
		case "POST" -> {
			for (String m : new String(body(ex), StandardCharsets.UTF_8).split(String.valueOf(RS)))
				if (m.contains("\"protocol\""))
					q.add("{}" + RS);
			reply(ex, 200, "text/plain", "");
		}
		case "DELETE" -> {
			itsConnections.remove(id);
			reply(ex, 202, "text/plain", "");
		}
		default -> {
			if (itsPolled.putIfAbsent(id, Boolean.TRUE) == null)
			{
				reply(ex, 200, "text/plain", "");
				return;
			}
			StringBuilder out = new StringBuilder();
			// This waits 5 seconds, where ASP.NET Core's long-polling default timeout is 90.
			String m = q.poll(5, TimeUnit.SECONDS);
			while (m != null)
			{
				out.append(m);
				m = q.poll();
			}
			if (!itsConnections.containsKey(id))
				reply(ex, 204, null, (byte[]) null);
			else
				reply(ex, 200, "text/plain", out.toString());
		}
		}
	}
}
