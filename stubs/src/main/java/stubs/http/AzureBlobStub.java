/*
 * Serves blob storage calls from in-memory maps after a SharedKey check; where it parts from Azure
 * is noted below.
 */
package stubs.http;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the Azure Blob storage REST service (AZURE data source) of one storage account,
 * addressed as {url}/{container}/{blob}: every request must carry a valid SharedKey signature made
 * with the account key; PUT stores a block blob (or a block, and a block list that commits the
 * blocks), GET reads a blob, lists a container (restype=container&amp;comp=list with prefix and
 * delimiter) or reads metadata, and DELETE removes a blob.
 */
public class AzureBlobStub extends StubHttpServer
{
	private final Map<String, byte[]> itsBlobs = new ConcurrentSkipListMap<>();
	private final Map<String, Long> itsModified = new ConcurrentSkipListMap<>();
	private final Map<String, byte[]> itsBlocks = new ConcurrentHashMap<>();
	private final String itsAccount;
	private final byte[] itsKey;

	/** theKey is the account key, base64 as the service hands it out. */
	public AzureBlobStub(String theAccount, String theKey) throws IOException
	{
		itsAccount = theAccount;
		itsKey = Base64.getDecoder().decode(theKey);
	}

	public Map<String, byte[]> getBlobs()
	{
		return itsBlobs;
	}

	private boolean signatureValid(HttpExchange ex) throws Exception
	{
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("SharedKey " + itsAccount + ":"))
			return false;
		String length = ex.getRequestHeaders().getFirst("Content-Length");
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		// Only Content-Length and Content-Type are signed here. Azure also signs Content-MD5,
		// Date, If-Match and the other standard headers a request carries, so a request that sets
		// them verifies differently.
		StringBuilder s = new StringBuilder(ex.getRequestMethod()).append("\n\n\n")
				.append(length == null || length.equals("0") && ex.getRequestMethod().equals("GET") ? "" : length).append("\n\n")
				.append(type == null ? "" : type).append("\n\n\n\n\n\n\n");
		TreeMap<String, String> ms = new TreeMap<>();
		ex.getRequestHeaders().forEach((k, v) -> { if (k.toLowerCase().startsWith("x-ms-")) ms.put(k.toLowerCase(), v.get(0).trim()); });
		ms.forEach((k, v) -> s.append(k).append(':').append(v).append('\n'));
		s.append('/').append(itsAccount).append(ex.getRequestURI().getRawPath());
		new TreeMap<>(query(ex)).forEach((k, v) -> s.append('\n').append(k.toLowerCase()).append(':').append(v));
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(itsKey, "HmacSHA256"));
		String sig = Base64.getEncoder().encodeToString(mac.doFinal(s.toString().getBytes(StandardCharsets.UTF_8)));
		return auth.equals("SharedKey " + itsAccount + ":" + sig);
	}

	@Override
	protected void handle(HttpExchange ex) throws Exception
	{
		byte[] body = body(ex);
		if (!signatureValid(ex))
		{
			reply(ex, 403, "application/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><Error><Code>AuthenticationFailed</Code></Error>");
			return;
		}
		Map<String, String> q = query(ex);
		String path = ex.getRequestURI().getPath().substring(1);
		switch (ex.getRequestMethod())
		{
		case "PUT" -> {
			if ("block".equals(q.get("comp")))
				itsBlocks.put(path + "#" + q.get("blockid"), body);
			else if ("blocklist".equals(q.get("comp")))
			{
				ByteArrayOutputStream all = new ByteArrayOutputStream();
				// Only <Latest> entries are read, while Azure also accepts <Committed> and
				// <Uncommitted> entries in a block list.
				for (String id : new String(body, StandardCharsets.UTF_8).split("<Latest>"))
					if (id.contains("</Latest>"))
						all.write(itsBlocks.remove(path + "#" + id.substring(0, id.indexOf("</Latest>"))));
				store(path, all.toByteArray());
			}
			else
				store(path, body);
			reply(ex, 201, null, (byte[]) null);
		}
		case "DELETE" -> reply(ex, itsBlobs.remove(path) != null ? 202 : 404, null, (byte[]) null);
		default -> {
			if ("list".equals(q.get("comp")))
				list(ex, path, q.getOrDefault("prefix", ""), q.get("delimiter"));
			else if ("metadata".equals(q.get("comp")))
				{
				// For a name that is only a prefix of other blobs, Azure answers 404, but this
				// stub answers 200.
				if (itsBlobs.containsKey(path) || itsBlobs.keySet().stream().anyMatch(k -> k.startsWith(path + "/")))
					reply(ex, 200, null, (byte[]) null);
				else
					reply(ex, 404, "application/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><Error><Code>BlobNotFound</Code></Error>");
			}
			else if (itsBlobs.containsKey(path))
				reply(ex, 200, "application/octet-stream", itsBlobs.get(path));
			else
				reply(ex, 404, "application/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><Error><Code>BlobNotFound</Code></Error>");
		}
		}
	}

	private void store(String thePath, byte[] theData)
	{
		itsBlobs.put(thePath, theData);
		itsModified.put(thePath, System.currentTimeMillis());
	}

	private void list(HttpExchange ex, String theContainer, String thePrefix, String theDelimiter)
	{
		SimpleDateFormat rfc = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
		rfc.setTimeZone(TimeZone.getTimeZone("GMT"));
		// All matches go into one reply with no NextMarker, whereas Azure pages its listings.
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><EnumerationResults ContainerName=\"" + theContainer + "\"><Blobs>");
		TreeSet<String> prefixes = new TreeSet<>();
		for (Map.Entry<String, byte[]> e : itsBlobs.entrySet())
		{
			if (!e.getKey().startsWith(theContainer + "/" + thePrefix))
				continue;
			String name = e.getKey().substring(theContainer.length() + 1);
			String rest = name.substring(thePrefix.length());
			if (theDelimiter != null && rest.contains(theDelimiter))
				prefixes.add(thePrefix + rest.substring(0, rest.indexOf(theDelimiter) + 1));
			else
				xml.append("<Blob><Name>").append(name).append("</Name><Properties><Last-Modified>")
						.append(rfc.format(new Date(itsModified.get(e.getKey())))).append(" GMT</Last-Modified><Content-Length>")
						.append(e.getValue().length).append("</Content-Length><Content-Type>application/octet-stream</Content-Type></Properties></Blob>");
		}
		for (String p : prefixes)
			xml.append("<BlobPrefix><Name>").append(p).append("</Name></BlobPrefix>");
		xml.append("</Blobs></EnumerationResults>");
		reply(ex, 200, "application/xml", xml.toString());
	}
}
