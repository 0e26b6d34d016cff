package stubs.http;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plain stand-in for a remote GraphQL endpoint (GRAPHQL data source; a GraphQL engine is not
 * rebuilt): it holds a few list fields of the Query type, each of an object type with scalar
 * fields, and answers the introspection requests the connector sends (__schema queryType,
 * __schema types, __type by name) from them; any other query answers the rows of the Query field
 * it selects first, each row cut down to the fields the query names.
 */
public class GraphQlStub extends StubHttpServer
{
	private final Map<String, String> itsFieldTypes = new LinkedHashMap<>();
	private final Map<String, List<String>> itsTypeFields = new LinkedHashMap<>();
	private final Map<String, List<Map<String, String>>> itsRows = new LinkedHashMap<>();

	public GraphQlStub() throws IOException
	{
	}

	/** Adds a Query field theField of type [theType] whose rows hold the given scalar fields. */
	public GraphQlStub addList(String theField, String theType, List<Map<String, String>> theRows)
	{
		itsFieldTypes.put(theField, theType);
		itsTypeFields.put(theType, new ArrayList<>(theRows.get(0).keySet()));
		itsRows.put(theField, theRows);
		return this;
	}

	private static String q(String s)
	{
		return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private String typeFields(String theType)
	{
		List<String> f = new ArrayList<>();
		for (String n : itsTypeFields.get(theType))
			f.add("{\"name\":" + q(n) + ",\"type\":{\"kind\":\"SCALAR\",\"name\":\"String\",\"ofType\":null}}");
		return "[" + String.join(",", f) + "]";
	}

	@Override
	protected void handle(HttpExchange ex) throws Exception
	{
		String request = new String(body(ex), StandardCharsets.UTF_8);
		String query = request.replace("\\n", " ");
		String json;
		Matcher typeName = Pattern.compile("__type\\(name:\\s*\\\\\"(\\w+)\\\\\"").matcher(query);
		if (typeName.find())
			json = itsTypeFields.containsKey(typeName.group(1))
					? "{\"data\":{\"__type\":{\"name\":" + q(typeName.group(1)) + ",\"fields\":" + typeFields(typeName.group(1)) + "}}}"
					: "{\"data\":{\"__type\":null}}";
		else if (query.contains("__schema") && query.contains("queryType"))
		{
			List<String> f = new ArrayList<>();
			itsFieldTypes.forEach((n, t) -> f.add("{\"name\":" + q(n) + ",\"type\":{\"kind\":\"LIST\",\"name\":null,\"ofType\":{\"name\":" + q(t) + "}}}"));
			json = "{\"data\":{\"__schema\":{\"queryType\":{\"fields\":[" + String.join(",", f) + "]}}}}";
		}
		else if (query.contains("__schema"))
		{
			List<String> t = new ArrayList<>();
			for (String type : itsTypeFields.keySet())
				t.add("{\"name\":" + q(type) + ",\"fields\":" + typeFields(type) + "}");
			json = "{\"data\":{\"__schema\":{\"types\":[" + String.join(",", t) + "]}}}";
		}
		else
		{
			// Only the first root field is answered and its arguments are ignored, where a GraphQL
			// server resolves every selected field and applies its arguments.
			Matcher root = Pattern.compile("\\{\\s*(\\w+)[^{]*\\{([^}]*)\\}").matcher(query.substring(query.indexOf("\"query\"")));
			if (!root.find() || !itsRows.containsKey(root.group(1)))
			{
				reply(ex, 400, "application/json", "{\"errors\":[{\"message\":\"Cannot query this field\"}]}");
				return;
			}
			List<String> wanted = List.of(root.group(2).trim().split("\\s+"));
			List<String> rows = new ArrayList<>();
			for (Map<String, String> r : itsRows.get(root.group(1)))
			{
				List<String> cols = new ArrayList<>();
				r.forEach((k, v) -> { if (wanted.contains(k)) cols.add(q(k) + ":" + q(v)); });
				rows.add("{" + String.join(",", cols) + "}");
			}
			json = "{\"data\":{" + q(root.group(1)) + ":[" + String.join(",", rows) + "]}}";
		}
		reply(ex, 200, "application/json", json);
	}
}
