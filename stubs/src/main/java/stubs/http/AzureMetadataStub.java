package stubs.http;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Azure instance metadata service's managed identity endpoint (169.254.169.254;
 * the AZURE_KEY_VAULT data vault provider, auth method VMMI): GET
 * /metadata/identity/oauth2/token?api-version=..&amp;resource={audience} with header Metadata: true
 * issues an access token for that audience (400 without the header or the resource), valid for
 * one hour; the stand-in services ask {@link #isValid} whether a bearer token is theirs.
 */
public class AzureMetadataStub extends StubHttpServer
{
	private final Map<String, String> itsTokens = new ConcurrentHashMap<>();
	private final Map<String, Long> itsExpiry = new ConcurrentHashMap<>();

	public AzureMetadataStub() throws IOException
	{
	}

	/** True when the token was issued here for the audience and has not expired. */
	public boolean isValid(String theToken, String theResource)
	{
		return theToken != null && theResource.equals(itsTokens.get(theToken)) && itsExpiry.get(theToken) > System.currentTimeMillis();
	}

	@Override
	protected void handle(HttpExchange ex) throws Exception
	{
		String resource = query(ex).get("resource");
		if (!ex.getRequestURI().getPath().equals("/metadata/identity/oauth2/token"))
			reply(ex, 404, "text/plain", "Not Found");
		else if (!"true".equals(ex.getRequestHeaders().getFirst("Metadata")) || resource == null || query(ex).get("api-version") == null)
			reply(ex, 400, "application/json", "{\"error\":\"invalid_request\",\"error_description\":\"Required metadata header or parameter not specified\"}");
		else
		{
			// The token is a plain UUID, whereas Azure issues a JWT, so a client that decodes the
			// token fails here.
			String token = UUID.randomUUID().toString();
			long expiresOn = System.currentTimeMillis() / 1000 + 3600;
			itsTokens.put(token, resource);
			itsExpiry.put(token, expiresOn * 1000);
			reply(ex, 200, "application/json", "{\"access_token\":\"" + token + "\",\"expires_in\":\"3600\",\"expires_on\":\"" + expiresOn
					+ "\",\"resource\":\"" + resource + "\",\"token_type\":\"Bearer\"}");
		}
	}
}
