/*
 * Issues tokens for a signed service-account JWT and serves bucket objects from memory;
 * differences from Google are noted below.
 */
package stubs.http;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;

/**
 * Stand-in for Google Cloud Storage's JSON API and Google's OAuth token endpoint (GOOGLE data
 * source with a service account): POST {url}/token takes a JWT bearer assertion, checks its RS256
 * signature against the service account's public key, its issuer and audience, and issues an
 * access token; the storage calls under {url}/storage/v1 and {url}/upload/storage/v1 need that
 * token and list (prefix, delimiter), upload (uploadType=media), download (alt=media), inspect
 * and delete the objects of a bucket.
 */
public class GcsStub extends StubHttpServer
{
	private final Map<String, byte[]> itsObjects = new ConcurrentSkipListMap<>();
	private final Map<String, Long> itsUpdated = new ConcurrentHashMap<>();
	private final Set<String> itsTokens = ConcurrentHashMap.newKeySet();
	private final String itsClientEmail;
	private final PublicKey itsPublicKey;

	public GcsStub(String theClientEmail, PublicKey thePublicKey) throws IOException
	{
		itsClientEmail = theClientEmail;
		itsPublicKey = thePublicKey;
	}

	public Map<String, byte[]> getObjects()
	{
		return itsObjects;
	}

	private void token(HttpExchange ex) throws Exception
	{
		String assertion = null;
		// Only the assertion field is read, so grant_type is ignored here, while Google's token
		// endpoint requires the JWT bearer grant type.
		for (String pair : new String(body(ex), StandardCharsets.UTF_8).split("&"))
			if (pair.startsWith("assertion="))
				assertion = pair.substring(10);
		try
		{
			JwtConsumer consumer = new JwtConsumerBuilder().setRequireExpirationTime().setExpectedIssuer(itsClientEmail)
					.setExpectedAudience(getUrl() + "/token").setVerificationKey(itsPublicKey)
					.setJwsAlgorithmConstraints(AlgorithmConstraints.ConstraintType.PERMIT, AlgorithmIdentifiers.RSA_USING_SHA256).build();
			JwtClaims claims = consumer.processToClaims(assertion);
			// Tokens never expire here, despite the expires_in of 3600 in the reply.
			String token = "ya29." + UUID.randomUUID();
			itsTokens.add(token);
			reply(ex, 200, "application/json; charset=utf-8",
					"{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":3600,\"scope\":\"" + claims.getClaimValue("scope") + "\"}");
		}
		catch (Exception e)
		{
			reply(ex, 400, "application/json", "{\"error\":\"invalid_grant\",\"error_description\":\"" + String.valueOf(e.getMessage()).replace('"', '\'') + "\"}");
		}
	}

	@Override
	protected void handle(HttpExchange ex) throws Exception
	{
		String path = ex.getRequestURI().getPath();
		if (path.equals("/token"))
		{
			token(ex);
			return;
		}
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Bearer ") || !itsTokens.contains(auth.substring(7)))
		{
			reply(ex, 401, "application/json", "{\"error\":{\"code\":401,\"message\":\"Invalid Credentials\"}}");
			return;
		}
		Map<String, String> q = query(ex);
		boolean upload = path.startsWith("/upload");
		String rest = path.substring(path.indexOf("/storage/v1/b/") + 14);
		String bucket = rest.substring(0, rest.indexOf('/'));
		String name = rest.contains("/o/") ? rest.substring(rest.indexOf("/o/") + 3) : null;
		if (upload)
		{
			String key = bucket + "/" + q.get("name");
			itsObjects.put(key, body(ex));
			itsUpdated.put(key, System.currentTimeMillis());
			reply(ex, 200, "application/json", describe(key));
		}
		else if (name == null)
			list(ex, bucket, q.getOrDefault("prefix", ""), q.get("delimiter"));
		else if (!itsObjects.containsKey(bucket + "/" + name))
			reply(ex, 404, "application/json", "{\"error\":{\"code\":404,\"message\":\"No such object\"}}");
		else if (ex.getRequestMethod().equals("DELETE"))
		{
			itsObjects.remove(bucket + "/" + name);
			reply(ex, 204, null, (byte[]) null);
		}
		else if ("media".equals(q.get("alt")))
			reply(ex, 200, "application/octet-stream", itsObjects.get(bucket + "/" + name));
		else
			reply(ex, 200, "application/json", describe(bucket + "/" + name));
	}

	private String describe(String theKey)
	{
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
		return "{\"kind\":\"storage#object\",\"name\":\"" + theKey.substring(theKey.indexOf('/') + 1) + "\",\"bucket\":\"" + theKey.substring(0, theKey.indexOf('/'))
				+ "\",\"size\":\"" + itsObjects.get(theKey).length + "\",\"updated\":\"" + iso.format(new Date(itsUpdated.get(theKey))) + "\"}";
	}

	private void list(HttpExchange ex, String theBucket, String thePrefix, String theDelimiter)
	{
		StringBuilder items = new StringBuilder();
		TreeSet<String> prefixes = new TreeSet<>();
		for (String key : itsObjects.keySet())
		{
			if (!key.startsWith(theBucket + "/" + thePrefix))
				continue;
			String rest = key.substring(theBucket.length() + 1 + thePrefix.length());
			if (theDelimiter != null && rest.contains(theDelimiter))
				prefixes.add("\"" + thePrefix + rest.substring(0, rest.indexOf(theDelimiter) + 1) + "\"");
			else
				items.append(items.length() == 0 ? "" : ",").append(describe(key));
		}
		// Everything goes into one reply with no nextPageToken, whereas Google pages object
		// listings.
		reply(ex, 200, "application/json; charset=UTF-8",
				"{\"kind\":\"storage#objects\",\"items\":[" + items + "],\"prefixes\":[" + String.join(",", prefixes) + "]}");
	}
}
