package stubs.http;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Google Secret Manager API (https://secretmanager.googleapis.com/v1; the
 * GOOGLE_SECRETS_MANAGER data vault provider): GET
 * /v1/projects/{project}/secrets/{secret}/versions/{latest|n}:access with header Authorization:
 * Bearer {token}, a token that the given metadata stand-in issued, answers the version's payload
 * in Base64 (401 for a missing or foreign token, 400 when a key parameter is given that is not a
 * known API key, 404 for an unknown secret or version).
 */
public class GoogleSecretManagerStub extends StubHttpServer
{
	private static final Pattern ACCESS = Pattern.compile("/v1/projects/([^/]+)/secrets/([^/]+)/versions/([^/:]+):access");

	private final GoogleMetadataStub itsIdentity;
	private final String itsApiKey;
	private final Map<String, List<String>> itsSecrets = new ConcurrentHashMap<>();

	public GoogleSecretManagerStub(GoogleMetadataStub theIdentity, String theApiKey) throws IOException
	{
		itsIdentity = theIdentity;
		itsApiKey = theApiKey;
	}

	/** Adds a new version to the secret. */
	public GoogleSecretManagerStub putSecret(String theProject, String theSecret, String theValue)
	{
		itsSecrets.computeIfAbsent(theProject + "/" + theSecret, k -> new ArrayList<>()).add(theValue);
		return this;
	}

	private static void error(HttpExchange ex, int theCode, String theStatus, String theMessage)
	{
		reply(ex, theCode, "application/json", "{\"error\":{\"code\":" + theCode + ",\"message\":\"" + theMessage + "\",\"status\":\"" + theStatus + "\"}}");
	}

	@Override
	protected void handle(HttpExchange ex) throws Exception
	{
		String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
		String key = query(ex).get("key");
		Matcher m = ACCESS.matcher(ex.getRequestURI().getPath());
		List<String> versions = m.matches() ? itsSecrets.get(m.group(1) + "/" + m.group(2)) : null;
		// Versions count from 1 in putSecret order and "latest" is the last one added; unlike the
		// real service, no version here can be disabled or destroyed.
		int version = versions == null ? 0 : m.group(3).equals("latest") ? versions.size() : m.group(3).matches("[1-9][0-9]{0,8}") ? Integer.parseInt(m.group(3)) : 0;
		if (key != null && !key.equals(itsApiKey))
			error(ex, 400, "INVALID_ARGUMENT", "API key not valid. Please pass a valid API key.");
		else if (!itsIdentity.isValid(auth.startsWith("Bearer ") ? auth.substring(7) : null))
			error(ex, 401, "UNAUTHENTICATED", "Request had invalid authentication credentials.");
		else if (version < 1 || version > versions.size())
			error(ex, 404, "NOT_FOUND", "Secret or version not found.");
		else
			reply(ex, 200, "application/json", "{\"name\":\"projects/" + m.group(1) + "/secrets/" + m.group(2) + "/versions/" + version + "\",\"payload\":{\"data\":\""
					+ Base64.getEncoder().encodeToString(versions.get(version - 1).getBytes(StandardCharsets.UTF_8)) + "\"}}");
	}
}
