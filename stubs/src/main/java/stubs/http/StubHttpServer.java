package stubs.http;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in support: a JDK HttpServer on 127.0.0.1 that the local replacements of the remote HTTP
 * services the file-system connectors and data vaults call are built on; a free port in the tests,
 * or the port given to main, which starts one stand-in for a user.
 */
public abstract class StubHttpServer
{
	/** the port the next stand-in binds (0: a free port); set by main */
	static int itsNextPort;

	private final HttpServer itsServer;

	protected StubHttpServer() throws IOException
	{
		itsServer = HttpServer.create(new InetSocketAddress("127.0.0.1", itsNextPort), 0);
		if (itsNextPort > 0)
			System.out.println(getClass().getSimpleName() + " " + getUrl());
		itsServer.createContext("/", ex -> {
			try (ex)
			{
				handle(ex);
			}
			catch (Exception e)
			{
				reply(ex, 500, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
			}
		});
		itsServer.start();
	}

	/** Serves one request; throwing answers 500. */
	protected abstract void handle(HttpExchange theExchange) throws Exception;

	public int getPort()
	{
		return itsServer.getAddress().getPort();
	}

	/** The base URL, ending without a slash. */
	public String getUrl()
	{
		return "http://127.0.0.1:" + getPort();
	}

	public void stop()
	{
		itsServer.stop(0);
	}

	protected static byte[] body(HttpExchange theExchange) throws IOException
	{
		try (InputStream in = theExchange.getRequestBody())
		{
			return in.readAllBytes();
		}
	}

	protected static Map<String, String> query(HttpExchange theExchange)
	{
		Map<String, String> q = new LinkedHashMap<>();
		String raw = theExchange.getRequestURI().getRawQuery();
		if (raw != null)
			for (String pair : raw.split("&"))
			{
				int eq = pair.indexOf('=');
				String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
				q.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return q;
	}

	protected static void reply(HttpExchange theExchange, int theCode, String theType, byte[] theBody)
	{
		try
		{
			if (theType != null)
				theExchange.getResponseHeaders().set("Content-Type", theType);
			if (theBody == null || theBody.length == 0)
				theExchange.sendResponseHeaders(theCode, -1);
			else
			{
				theExchange.sendResponseHeaders(theCode, theBody.length);
				try (OutputStream out = theExchange.getResponseBody())
				{
					out.write(theBody);
				}
			}
		}
		catch (IOException e)
		{
			// the client has gone
		}
	}

	protected static void reply(HttpExchange theExchange, int theCode, String theType, String theBody)
	{
		reply(theExchange, theCode, theType, theBody == null ? null : theBody.getBytes(StandardCharsets.UTF_8));
	}

	/** The name=value arguments from theFirst on. */
	private static Map<String, String> pairs(String[] a, int theFirst)
	{
		Map<String, String> m = new LinkedHashMap<>();
		for (int i = theFirst; i < a.length; i++)
			m.put(a[i].substring(0, a[i].indexOf('=')), a[i].substring(a[i].indexOf('=') + 1));
		return m;
	}

	/**
	 * Starts one stand-in on 127.0.0.1 until the JVM is stopped and prints its URL (a secret store
	 * and its metadata service take the port and the next one):
	 * StubHttpServer &lt;name&gt; &lt;port&gt; &lt;keys it checks&gt; [secret name=value ...], as the README lists.
	 * The WebSocket and SignalR hubs publish each line of the standard input ("target json" for SignalR).
	 */
	public static void main(String[] a) throws Exception
	{
		itsNextPort = Integer.parseInt(a[1]);
		Object hub = null;
		switch (a[0])
		{
		case "s3" -> new S3Stub(a[2], a[3], a[4]);
		case "azure" -> new AzureBlobStub(a[2], a[3]);
		case "gcs" -> {
			JsonObject sa = JsonParser.parseString(Files.readString(Path.of(a[2]))).getAsJsonObject();
			KeyFactory rsa = KeyFactory.getInstance("RSA");
			RSAPrivateCrtKey k = (RSAPrivateCrtKey) rsa.generatePrivate(new PKCS8EncodedKeySpec(
					Base64.getMimeDecoder().decode(sa.get("private_key").getAsString().replaceAll("-----[A-Z ]+-----", ""))));
			new GcsStub(sa.get("client_email").getAsString(), rsa.generatePublic(new RSAPublicKeySpec(k.getModulus(), k.getPublicExponent())));
		}
		case "web" -> new WebSiteStub(a.length > 2 ? a[2] : null, a.length > 3 ? a[3] : null);
		case "rest" -> new RestApiStub(a[2], a[3]);
		case "graphql" -> new GraphQlStub().addList(a[2], a[3], new Gson().fromJson(Files.readString(Path.of(a[4])), new TypeToken<List<Map<String, String>>>() {}.getType()));
		case "idx" -> new IdxHubStub(a[2], a[3]);
		case "ehub" -> new EHubStub(a[2], a[3]);
		case "websocket" -> hub = new WebSocketHubStub(a[2], a[3]);
		case "signalr" -> {
			hub = new SignalRHubStub(a[2]);
			System.out.println("hub " + ((SignalRHubStub) hub).getHubUrl());
		}
		case "conjur" -> pairs(a, 5).forEach(new ConjurStub(a[2], a[3], a[4])::putSecret);
		case "aws-metadata" -> new AwsMetadataStub(a[2]).putRole(a[3], a[4], a[5], a[6]);
		case "aws-secrets" -> pairs(a, 6).forEach(new AwsSecretsManagerStub(a[2]).addCredentials(a[3], a[4], a[5])::putSecret);
		case "azure-keyvault" -> {
			AzureMetadataStub md = new AzureMetadataStub();
			itsNextPort++;
			pairs(a, 2).forEach(new AzureKeyVaultStub(md)::putSecret);
		}
		case "google-secrets" -> {
			GoogleMetadataStub md = new GoogleMetadataStub(a[2]);
			itsNextPort++;
			GoogleSecretManagerStub gsm = new GoogleSecretManagerStub(md, a[3]);
			pairs(a, 4).forEach((k, v) -> gsm.putSecret(k.substring(0, k.indexOf('/')), k.substring(k.indexOf('/') + 1), v));
		}
		default -> throw new IllegalArgumentException("no stand-in named " + a[0]);
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; hub != null && (line = in.readLine()) != null;)
			if (hub instanceof WebSocketHubStub ws)
				ws.publish(line);
			else
				((SignalRHubStub) hub).publish(line.substring(0, line.indexOf(' ')), line.substring(line.indexOf(' ') + 1));
		Thread.currentThread().join();
	}
}
