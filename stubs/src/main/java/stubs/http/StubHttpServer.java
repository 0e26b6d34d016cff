package stubs.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in support (test hosts only): a JDK HttpServer on a free port of 127.0.0.1 that the local
 * replacements of the remote HTTP services the file-system connectors call are built on.
 */
public abstract class StubHttpServer
{
	private final HttpServer itsServer;

	protected StubHttpServer() throws IOException
	{
		itsServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		itsServer.createContext("/", ex -> {
			try (ex)
			{
				handle(ex);
			}
			catch (Exception e)
			{
				reply(ex, 500, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
			}
		});
		itsServer.start();
	}

	/** Serves one request; throwing answers 500. */
	protected abstract void handle(HttpExchange theExchange) throws Exception;

	public int getPort()
	{
		return itsServer.getAddress().getPort();
	}

	/** The base URL, ending without a slash. */
	public String getUrl()
	{
		return "http://127.0.0.1:" + getPort();
	}

	public void stop()
	{
		itsServer.stop(0);
	}

	protected static byte[] body(HttpExchange theExchange) throws IOException
	{
		try (InputStream in = theExchange.getRequestBody())
		{
			return in.readAllBytes();
		}
	}

	protected static Map<String, String> query(HttpExchange theExchange)
	{
		Map<String, String> q = new LinkedHashMap<>();
		String raw = theExchange.getRequestURI().getRawQuery();
		if (raw != null)
			for (String pair : raw.split("&"))
			{
				int eq = pair.indexOf('=');
				String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
				q.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return q;
	}

	protected static void reply(HttpExchange theExchange, int theCode, String theType, byte[] theBody)
	{
		try
		{
			if (theType != null)
				theExchange.getResponseHeaders().set("Content-Type", theType);
			if (theBody == null || theBody.length == 0)
				theExchange.sendResponseHeaders(theCode, -1);
			else
			{
				theExchange.sendResponseHeaders(theCode, theBody.length);
				try (OutputStream out = theExchange.getResponseBody())
				{
					out.write(theBody);
				}
			}
		}
		catch (IOException e)
		{
			// the client has gone
		}
	}

	protected static void reply(HttpExchange theExchange, int theCode, String theType, String theBody)
	{
		reply(theExchange, theCode, theType, theBody == null ? null : theBody.getBytes(StandardCharsets.UTF_8));
	}
}
