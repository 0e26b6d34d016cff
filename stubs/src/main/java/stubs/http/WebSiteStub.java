package stubs.http;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Stand-in for a remote web site and webhook receiver (WEB and WEBHOOK data sources): GET of a
 * folder answers an HTML listing of its files, GET of a file answers its bytes with Last-Modified,
 * and POST to a folder (Basic auth checked when credentials are set) stores the body there as the
 * next numbered file and answers a JSON acknowledgement.
 */
public class WebSiteStub extends StubHttpServer
{
	private final Map<String, byte[]> itsFiles = new ConcurrentSkipListMap<>();
	private final Map<String, Long> itsModified = new ConcurrentSkipListMap<>();
	private final String itsAuthorization;

	/** theUser and thePassword may be null for a receiver without authentication. */
	public WebSiteStub(String theUser, String thePassword) throws IOException
	{
		itsAuthorization = theUser == null ? null
				: "Basic " + Base64.getEncoder().encodeToString((theUser + ":" + thePassword).getBytes(StandardCharsets.UTF_8));
	}

	public Map<String, byte[]> getFiles()
	{
		return itsFiles;
	}

	public void putFile(String thePath, byte[] theData)
	{
		itsFiles.put(trim(thePath), theData);
		itsModified.put(trim(thePath), System.currentTimeMillis() / 1000 * 1000);
	}

	private static String trim(String thePath)
	{
		String p = thePath.replaceAll("/+", "/");
		if (p.startsWith("/"))
			p = p.substring(1);
		return p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
	}

	@Override
	protected void handle(HttpExchange ex) throws Exception
	{
		String path = trim(ex.getRequestURI().getPath());
		if (ex.getRequestMethod().equals("POST"))
		{
			if (itsAuthorization != null && !itsAuthorization.equals(ex.getRequestHeaders().getFirst("Authorization")))
			{
				reply(ex, 401, "text/plain", "unauthorised");
				return;
			}
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			String ext = type.contains("json") ? "json" : type.contains("xml") ? "xml" : type.contains("csv") ? "csv" : "txt";
			String name;
			synchronized (itsFiles)
			{
				long n = itsFiles.keySet().stream().filter(k -> k.startsWith(path + "/")).count() + 1;
				name = path + "/" + n + "." + ext;
				putFile(name, body(ex));
			}
			reply(ex, 200, "application/json", "{\"stored\":\"" + name + "\"}");
			return;
		}
		byte[] data = itsFiles.get(path);
		if (data != null)
		{
			ex.getResponseHeaders().set("Last-Modified", java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME
					.format(java.time.Instant.ofEpochMilli(itsModified.get(path)).atZone(java.time.ZoneOffset.UTC)));
			reply(ex, 200, "application/octet-stream", data);
			return;
		}
		Map<String, byte[]> children = new TreeMap<>();
		for (Map.Entry<String, byte[]> e : itsFiles.entrySet())
		{
			String rest = e.getKey().startsWith(path + "/") ? e.getKey().substring(path.length() + 1) : null;
			if (rest != null && !rest.contains("/"))
				children.put(rest, e.getValue());
		}
		if (children.isEmpty())
		{
			reply(ex, 404, "text/plain", "not found");
			return;
		}
		StringBuilder html = new StringBuilder("<html><body><h1>Index of /" + path + "</h1>\n");
		for (String name : children.keySet())
			html.append("<a href=\"").append(name).append("\">").append(name).append("</a><br>\n");
		html.append("</body></html>\n");
		reply(ex, 200, "text/html; charset=UTF-8", html.toString());
	}
}
