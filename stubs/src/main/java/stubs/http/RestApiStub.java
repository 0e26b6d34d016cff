package stubs.http;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a remote JSON REST API (API data source): an API key, sent as a header or as a
 * query parameter, is checked on every call; POST to a path adds the JSON body to that path's
 * collection and answers its id; GET of a path answers the collection as a JSON array.
 */
public class RestApiStub extends StubHttpServer
{
	private final Map<String, List<String>> itsCollections = new ConcurrentHashMap<>();
	private final String itsKeyName;
	private final String itsKeyValue;

	public RestApiStub(String theKeyName, String theKeyValue) throws IOException
	{
		itsKeyName = theKeyName;
		itsKeyValue = theKeyValue;
	}

	public Map<String, List<String>> getCollections()
	{
		return itsCollections;
	}

	@Override
	protected void handle(HttpExchange ex) throws Exception
	{
		String key = ex.getRequestHeaders().getFirst(itsKeyName);
		if (key == null)
			key = query(ex).get(itsKeyName);
		if (!itsKeyValue.equals(key))
		{
			reply(ex, 401, "application/json", "{\"error\":\"invalid api key\"}");
			return;
		}
		String path = ex.getRequestURI().getPath();
		if (ex.getRequestMethod().equals("POST"))
		{
			List<String> c = itsCollections.computeIfAbsent(path, k -> new ArrayList<>());
			int id;
			synchronized (c)
			{
				c.add(new String(body(ex), StandardCharsets.UTF_8).trim());
				id = c.size();
			}
			reply(ex, 200, "application/json", "{\"id\":" + id + "}");
			return;
		}
		List<String> c = itsCollections.get(path);
		if (c == null)
		{
			reply(ex, 404, "application/json", "{\"error\":\"not found\"}");
			return;
		}
		synchronized (c)
		{
			reply(ex, 200, "application/json", "[" + String.join(",", c) + "]");
		}
	}
}
