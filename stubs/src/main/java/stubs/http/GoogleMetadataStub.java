package stubs.http;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Google Compute Engine metadata server (metadata.google.internal; the
 * GOOGLE_SECRETS_MANAGER data vault provider): GET
 * /computeMetadata/v1/instance/service-accounts/{account}/token with header Metadata-Flavor:
 * Google issues an access token of an attached service account, valid for one hour (403 without
 * the header, 404 for an account that is not attached); the stand-in services ask
 * {@link #isValid} whether a bearer token is theirs.
 */
public class GoogleMetadataStub extends StubHttpServer
{
	private static final String PREFIX = "/computeMetadata/v1/instance/service-accounts/";

	private final Set<String> itsAccounts;
	private final Map<String, Long> itsTokens = new ConcurrentHashMap<>();

	/** The attached service accounts, e.g. "default". */
	public GoogleMetadataStub(String... theAccounts) throws IOException
	{
		itsAccounts = Set.of(theAccounts);
	}

	public boolean isValid(String theToken)
	{
		Long expiry = theToken == null ? null : itsTokens.get(theToken);
		return expiry != null && expiry > System.currentTimeMillis();
	}

	@Override
	protected void handle(HttpExchange ex) throws Exception
	{
		String path = ex.getRequestURI().getPath();
		String account = path.startsWith(PREFIX) && path.endsWith("/token") ? path.substring(PREFIX.length(), path.length() - 6) : "";
		if (!"Google".equals(ex.getRequestHeaders().getFirst("Metadata-Flavor")))
			reply(ex, 403, "text/html", "Missing Metadata-Flavor:Google header.");
		else if (!itsAccounts.contains(account))
			reply(ex, 404, "text/html", "Not Found");
		else
		{
			// Each call mints a new token with a fixed expires_in, while the real metadata server
			// returns its cached token and the seconds it has left.
			String token = "ya29." + UUID.randomUUID();
			itsTokens.put(token, System.currentTimeMillis() + 3600_000L);
			reply(ex, 200, "application/json", "{\"access_token\":\"" + token + "\",\"expires_in\":3599,\"token_type\":\"Bearer\"}");
		}
	}
}
