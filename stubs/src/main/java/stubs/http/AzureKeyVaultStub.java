package stubs.http;

import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for an Azure Key Vault's secrets REST API (https://{vault}.vault.azure.net; the
 * AZURE_KEY_VAULT data vault provider): GET /secrets/{name}?api-version=.. with header
 * Authorization: Bearer {token}, a token that the given metadata stand-in issued for
 * https://vault.azure.net, answers the secret's value and attributes (401 for a missing or foreign
 * token, 404 SecretNotFound for an unknown secret).
 */
public class AzureKeyVaultStub extends StubHttpServer
{
	private final AzureMetadataStub itsIdentity;
	private final Map<String, String> itsSecrets = new ConcurrentHashMap<>();
	private final Map<String, Long> itsUpdated = new ConcurrentHashMap<>();

	public AzureKeyVaultStub(AzureMetadataStub theIdentity) throws IOException
	{
		itsIdentity = theIdentity;
	}

	/**
	 * Secret ids answered here carry no version, unlike Key Vault's, which end in /{version};
	 * created always equals updated.
	 */
	public AzureKeyVaultStub putSecret(String theName, String theValue)
	{
		itsSecrets.put(theName, theValue);
		itsUpdated.put(theName, System.currentTimeMillis() / 1000);
		return this;
	}

	@Override
	protected void handle(HttpExchange ex) throws Exception
	{
		String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
		String path = ex.getRequestURI().getPath();
		String name = path.startsWith("/secrets/") ? path.substring(9) : "";
		if (!itsIdentity.isValid(auth.startsWith("Bearer ") ? auth.substring(7) : null, "https://vault.azure.net"))
			reply(ex, 401, "application/json", "{\"error\":{\"code\":\"Unauthorized\",\"message\":\"AKV10000: Request is missing a valid Bearer token.\"}}");
		else if (query(ex).get("api-version") == null)
			reply(ex, 400, "application/json", "{\"error\":{\"code\":\"BadParameter\",\"message\":\"The api-version query parameter is required\"}}");
		else if (!ex.getRequestMethod().equals("GET") || !itsSecrets.containsKey(name))
			reply(ex, 404, "application/json", "{\"error\":{\"code\":\"SecretNotFound\",\"message\":\"A secret with (name/id) " + name + " was not found in this key vault.\"}}");
		else
			reply(ex, 200, "application/json", "{\"value\":" + new JsonPrimitive(itsSecrets.get(name)) + ",\"id\":\"" + getUrl() + "/secrets/" + name
					+ "\",\"attributes\":{\"enabled\":true,\"created\":" + itsUpdated.get(name) + ",\"updated\":" + itsUpdated.get(name) + "}}");
	}
}
