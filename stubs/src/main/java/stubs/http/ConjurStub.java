/*
 * Serves Conjur-style logins and variable reads from memory.
 */
package stubs.http;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a Conjur-style secrets vault's REST API (CONJUR data vault provider): POST
 * {url}/authn/{account}/{login}/authenticate with the login's API key as body answers an access
 * token, and GET {url}/secrets/{account}/variable/{id} with header Authorization: Token
 * token="{base64 token}" answers the variable's value (401 without a valid token, 404 for an
 * unknown variable).
 */
public class ConjurStub extends StubHttpServer
{
	private final String itsAccount;
	private final String itsLogin;
	private final String itsApiKey;
	private final Map<String, String> itsSecrets = new ConcurrentHashMap<>();
	private final Set<String> itsTokens = ConcurrentHashMap.newKeySet();

	public ConjurStub(String theAccount, String theLogin, String theApiKey) throws IOException
	{
		itsAccount = theAccount;
		itsLogin = theLogin;
		itsApiKey = theApiKey;
	}

	public ConjurStub putSecret(String theId, String theValue)
	{
		itsSecrets.put(theId, theValue);
		return this;
	}

	@Override
	protected void handle(HttpExchange ex) throws Exception
	{
		String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), StandardCharsets.UTF_8);
		if (ex.getRequestMethod().equals("POST") && path.equals("/authn/" + itsAccount + "/" + itsLogin + "/authenticate"))
		{
			if (!itsApiKey.equals(new String(body(ex), StandardCharsets.UTF_8).trim()))
			{
				reply(ex, 401, "text/plain", "Unauthorized");
				return;
			}
			// The token is unsigned JSON that stays valid as long as the stub runs, unlike
			// Conjur's signed tokens, which expire after minutes.
			String token = "{\"protected\":\"" + UUID.randomUUID() + "\",\"payload\":\"" + itsLogin + "\"}";
			itsTokens.add(token);
			reply(ex, 200, "application/json", token);
			return;
		}
		String prefix = "/secrets/" + itsAccount + "/variable/";
		if (!path.startsWith(prefix))
		{
			reply(ex, 404, "text/plain", "Not Found");
			return;
		}
		String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
		String token = auth.startsWith("Token token=\"") && auth.endsWith("\"")
				? new String(Base64.getDecoder().decode(auth.substring(13, auth.length() - 1)), StandardCharsets.UTF_8) : null;
		if (token == null || !itsTokens.contains(token))
			reply(ex, 401, "text/plain", "Unauthorized");
		else if (!itsSecrets.containsKey(path.substring(prefix.length())))
			reply(ex, 404, "text/plain", "Variable not found");
		else
			reply(ex, 200, "text/plain", itsSecrets.get(path.substring(prefix.length())));
	}
}
