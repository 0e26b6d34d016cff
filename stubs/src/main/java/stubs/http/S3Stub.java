/*
 * Keeps objects in memory under bucket/key, checks the Signature Version 4 of each request, and
 * then stores, reads, lists, tests or deletes an object.
 */
package stubs.http;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the Amazon S3 REST service (AWS data source), path-style (/bucket/key): every
 * request must carry a valid AWS Signature Version 4 for the configured access key; PUT stores an
 * object, GET reads it or lists a bucket (list-type=2 with prefix and delimiter), HEAD tells if it
 * exists and DELETE removes it. The signed host is compared without the port, as the client signs
 * the host name alone.
 */
public class S3Stub extends StubHttpServer
{
	private final Map<String, byte[]> itsObjects = new ConcurrentSkipListMap<>();
	private final Map<String, Long> itsModified = new ConcurrentSkipListMap<>();
	private final String itsAccessKey;
	private final String itsSecretKey;
	private final String itsRegion;

	public S3Stub(String theAccessKey, String theSecretKey, String theRegion) throws IOException
	{
		itsAccessKey = theAccessKey;
		itsSecretKey = theSecretKey;
		itsRegion = theRegion;
	}

	public Map<String, byte[]> getObjects()
	{
		return itsObjects;
	}

	static String hex(byte[] b)
	{
		return HexFormat.of().formatHex(b);
	}

	static String sha256(byte[] b) throws Exception
	{
		return hex(MessageDigest.getInstance("SHA-256").digest(b));
	}

	static byte[] hmac(byte[] key, String data) throws Exception
	{
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
	}

	private static String encode(String s, boolean keepSlash)
	{
		String e = URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		return keepSlash ? e.replace("%2F", "/") : e;
	}

	/** Checks the Signature Version 4 of the request; returns null when valid, else the reason. */
	private String checkSignature(HttpExchange ex, byte[] body) throws Exception
	{
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("AWS4-HMAC-SHA256 "))
			return "missing signature";
		Map<String, String> parts = new TreeMap<>();
		for (String p : auth.substring(17).split(","))
		{
			int eq = p.indexOf('=');
			parts.put(p.substring(0, eq).trim(), p.substring(eq + 1).trim());
		}
		String[] scope = parts.get("Credential").split("/");
		if (!scope[0].equals(itsAccessKey) || !scope[2].equals(itsRegion) || !scope[3].equals("s3"))
			return "invalid access key or scope";
		String payloadHash = ex.getRequestHeaders().getFirst("x-amz-content-sha256");
		// Requires the real payload hash, whereas S3 also accepts UNSIGNED-PAYLOAD, which fails
		// here.
		if (!sha256(body).equals(payloadHash))
			return "payload hash mismatch";

		StringBuilder headers = new StringBuilder();
		for (String h : parts.get("SignedHeaders").split(";"))
		{
			String v = h.equals("host") ? ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "") : ex.getRequestHeaders().getFirst(h);
			headers.append(h).append(':').append(v == null ? "" : v.trim()).append('\n');
		}
		TreeMap<String, String> q = new TreeMap<>();
		for (Map.Entry<String, String> e : query(ex).entrySet())
			q.put(encode(e.getKey(), false), encode(e.getValue(), false));
		List<String> qs = new ArrayList<>();
		q.forEach((k, v) -> qs.add(k + "=" + v));
		String canonical = ex.getRequestMethod() + "\n" + encode(ex.getRequestURI().getPath(), true) + "\n" + String.join("&", qs) + "\n"
				+ headers + "\n" + parts.get("SignedHeaders") + "\n" + payloadHash;
		// The date is only signed, never checked for skew, unlike S3, which rejects requests too
		// far from its clock.
		String amzDate = ex.getRequestHeaders().getFirst("x-amz-date");
		String credScope = scope[1] + "/" + scope[2] + "/" + scope[3] + "/" + scope[4];
		String toSign = "AWS4-HMAC-SHA256\n" + amzDate + "\n" + credScope + "\n" + sha256(canonical.getBytes(StandardCharsets.UTF_8));
		byte[] key = hmac(("AWS4" + itsSecretKey).getBytes(StandardCharsets.UTF_8), scope[1]);
		key = hmac(hmac(hmac(key, scope[2]), scope[3]), scope[4]);
		return hex(hmac(key, toSign)).equals(parts.get("Signature")) ? null : "signature does not match";
	}

	private static void error(HttpExchange ex, int code, String theCode, String theMessage)
	{
		reply(ex, code, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + theCode + "</Code><Message>" + theMessage + "</Message></Error>");
	}

	@Override
	protected void handle(HttpExchange ex) throws Exception
	{
		byte[] body = body(ex);
		String bad = checkSignature(ex, body);
		if (bad != null)
		{
			error(ex, 403, "SignatureDoesNotMatch", bad);
			return;
		}
		String path = ex.getRequestURI().getPath().substring(1);
		String method = ex.getRequestMethod();
		if (!path.contains("/") || path.endsWith("/") && path.indexOf('/') == path.length() - 1)
		{
			list(ex, path.replace("/", ""));
			return;
		}
		switch (method)
		{
		case "PUT" -> {
			itsObjects.put(path, body);
			itsModified.put(path, System.currentTimeMillis());
			// Answers without an ETag header, which S3 sends back for each PUT.
			reply(ex, 200, null, (byte[]) null);
		}
		// A missing key answers 404 here, whereas S3 answers 204 either way.
		case "DELETE" -> reply(ex, itsObjects.remove(path) != null ? 204 : 404, null, (byte[]) null);
		case "HEAD" -> reply(ex, itsObjects.containsKey(path) ? 200 : 404, null, (byte[]) null);
		default -> {
			byte[] data = itsObjects.get(path);
			if (data == null)
				error(ex, 404, "NoSuchKey", "The specified key does not exist.");
			else
				reply(ex, 200, "application/octet-stream", data);
		}
		}
	}

	private void list(HttpExchange ex, String theBucket)
	{
		Map<String, String> q = query(ex);
		String prefix = q.getOrDefault("prefix", "");
		String delimiter = q.get("delimiter");
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ListBucketResult><Name>" + theBucket + "</Name><Prefix>" + prefix + "</Prefix>");
		TreeSet<String> folders = new TreeSet<>();
		// Lists every match in one answer, with no page limit or continuation token, unlike S3's
		// pages of at most 1000 keys.
		for (Map.Entry<String, byte[]> e : itsObjects.entrySet())
		{
			if (!e.getKey().startsWith(theBucket + "/" + prefix))
				continue;
			String key = e.getKey().substring(theBucket.length() + 1);
			String rest = key.substring(prefix.length());
			if (delimiter != null && rest.contains(delimiter))
				folders.add(prefix + rest.substring(0, rest.indexOf(delimiter) + 1));
			else
				xml.append("<Contents><Key>").append(key).append("</Key><LastModified>").append(iso.format(new Date(itsModified.get(e.getKey()))))
						.append("</LastModified><Size>").append(e.getValue().length).append("</Size></Contents>");
		}
		for (String f : folders)
			xml.append("<CommonPrefixes><Prefix>").append(f).append("</Prefix></CommonPrefixes>");
		xml.append("</ListBucketResult>");
		reply(ex, 200, "application/xml", xml.toString());
	}
}
