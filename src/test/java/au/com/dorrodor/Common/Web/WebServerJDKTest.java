/*
 * Starts one web server for the whole class through ApplicationManager, then drives it with signed
 * and unsigned clients and checks response codes and bodies. Start-up copies the sample key file
 * into the JUnit temporary directory and points KeyManager at the copy before init, so the server
 * reads its HMAC key from that copy. KEY is read after start-up, and every signed helper call uses
 * it. All tests share the one server and key, so the key-cycle test puts the original key back
 * before it ends. Teardown shuts the application down and then calls KeyManager init again.
 */
package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Application.ApplicationInt;
import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Authentication.KeyManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The default provider (JDK HttpServer) started by ApplicationManager.init from web/web-jdk.properties:
 * the common API, static documents, HMAC request signing, the host allow/deny list, the HMAC key cycle
 * and the rate filters.
 */
class WebServerJDKTest {
	/**
	 * Fixed loopback address and port that the tests expect web/web-jdk.properties to bind; every
	 * request URL is built from it.
	 */
	static final String BASE = "http://127.0.0.1:18481";
	/**
	 * The server's HMAC key as read after init. hmacKeyIsCycledThroughTheApi replaces it on the
	 * server and restores it before finishing, so tests that run later still authenticate with it.
	 */
	static String KEY;
	@TempDir static Path dir;

	@BeforeAll
	static void start() throws Exception {
		// a private copy of the sample key file, so the key cycle below does not touch the shipped one
		Path keys = dir.resolve("pdr_key.properties");
		// getSystemResource finds the sample file on the test class path; the copy lands in a
		// fresh temporary directory, so the target never already exists.
		Files.copy(Path.of(ClassLoader.getSystemResource("pdr_key.properties").toURI()), keys);
		// Must come before init, so that the key the server loads is the temporary copy and not
		// the shipped file.
		KeyManager.getInstance().setKeyFile(keys.toFile());
		ApplicationManager am = ApplicationManager.getInstance();
		// The start options ask for the web server and the file system manager; the
		// /api/filesystem checks below need the latter.
		am.init("web/web-jdk.properties", "WebTest", "1.2.3", "webtest", WebServerJDKTest.class, am.buildStartOptions().startWebServer().startFileSystemManager());
		// The registered application's name and version match those passed to init, which the
		// about and status checks expect to see; its stop and finaliseShutdown do nothing.
		am.register(new ApplicationInt() {
			public String getAppName() { return "WebTest"; }
			public String getAppVersion() { return "1.2.3"; }
			public void stop() {}
			public void finaliseShutdown() {}
		});
		// Read after init, so it is the key the running server checks signatures against.
		KEY = KeyManager.getInstance().getHMACKey();
	}

	@AfterAll
	static void stop() {
		ApplicationManager.getInstance().shutdown();
		// KeyManager is set up again only after the server has shut down, so it no longer holds
		// the temporary key file for later test classes in the same JVM.
		KeyManager.getInstance().init();
	}

	/**
	 * Signs a GET with the given key through WebClientAuthHMAC and sends it to BASE plus the path;
	 * passing a wrong key is how the tests provoke a 401.
	 */
	static WebHttpResponse get(String path, String key) throws Exception {
		return new WebClient().setAuthProvider(new WebClientAuthHMAC().setAPIKey(key)).send(BASE + path, WebClientRequest.builder().GET());
	}

	@Test
	void servesTheCommonApiAndDocuments() throws Exception {
		// no web_server_provider in the file: the default JDK provider serves
		assertNull(WebServerManager.getInstance().getConfig().Provider);
		WebHttpResponse about = get("/api/app/about", KEY);
		assertEquals(200, about.ReturnCode, about.Body);
		assertTrue(about.Body.contains("\"Name\":\"WebTest\"") && about.Body.contains("\"Version\":\"1.2.3\""), about.Body);

		WebHttpResponse status = get("/api/app/status", KEY);
		assertEquals(200, status.ReturnCode, status.Body);
		assertTrue(status.Body.contains("WebTest v1.2.3"), status.Body);

		WebHttpResponse conf = get("/api/app/configuration", KEY);
		assertEquals(200, conf.ReturnCode, conf.Body);
		assertTrue(conf.Body.contains("instance_identifier") && conf.Body.contains("WEBTEST"), conf.Body);
		// Neither the source_password key nor the marker text may appear anywhere in the
		// configuration report.
		assertFalse(conf.Body.contains("source_password") || conf.Body.contains("not-for-display"), conf.Body);

		WebHttpResponse fs = get("/api/filesystem", KEY);
		assertEquals(200, fs.ReturnCode, fs.Body);
		// mem1 must appear in the list of file systems, and asking for it by name returns its
		// counters.
		assertTrue(fs.Body.contains("mem1"), fs.Body);
		fs = get("/api/filesystem/mem1", KEY);
		assertEquals(200, fs.ReturnCode, fs.Body);
		assertTrue(fs.Body.contains("Total Incoming Files"), fs.Body);

		// The catalogue answers 200 with no authentication at all, yet it still lists the
		// endpoints that need a signature.
		WebHttpResponse catalog = new WebClient().setAuthProvider(new WebClientAuthNone()).send(BASE + "/api/webservices", WebClientRequest.builder().GET());
		assertEquals(200, catalog.ReturnCode, catalog.Body);
		assertTrue(catalog.Body.contains("/api/app/about") && catalog.Body.contains("/api/web/hmackey"), catalog.Body);

		// Static documents need no signature; a missing document gives 404 rather than 401.
		WebHttpResponse page = new WebClient().setAuthProvider(new WebClientAuthNone()).send(BASE + "/index.html", WebClientRequest.builder().GET());
		assertEquals(200, page.ReturnCode);
		assertTrue(page.Body.contains("web test page"), page.Body);
		assertEquals(404, new WebClient().setAuthProvider(new WebClientAuthNone()).send(BASE + "/missing.html", WebClientRequest.builder().GET()).ReturnCode);
	}

	@Test
	void hmacSignatureAndTimestampAreChecked() throws Exception {
		// A request with no signature is refused with 401.
		assertEquals(401, new WebClient().setAuthProvider(new WebClientAuthNone()).send(BASE + "/api/app/about", WebClientRequest.builder().GET()).ReturnCode, "no signature");
		// A well-formed but different key produces a signature the server rejects with 401.
		assertEquals(401, get("/api/app/about", "0123456789ABCDEF").ReturnCode, "signed with another key");

		// signed with the right key, but the timestamp is two minutes older than the 60 second tolerance
		long stale = System.currentTimeMillis() - 180_000;
		// Signed by hand so the X-TIMESTAMP header can carry a chosen time; the signature covers
		// that same stale time, so only the age of the request is wrong.
		String sig = WebHelper.signRequest(KEY, new URL(BASE + "/api/app/about"), new byte[0], stale);
		HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(BASE + "/api/app/about"))
				.header("AUTHORIZATION", "HMAC " + sig).header("X-TIMESTAMP", Long.toString(stale)).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(401, r.statusCode());

		// The same hand-built request with the current time passes, which shows the 401 above came
		// from the age alone.
		long now = System.currentTimeMillis();
		sig = WebHelper.signRequest(KEY, new URL(BASE + "/api/app/about"), new byte[0], now);
		r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(BASE + "/api/app/about"))
				.header("AUTHORIZATION", "HMAC " + sig).header("X-TIMESTAMP", Long.toString(now)).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, r.statusCode(), r.body());
	}

	@Test
	void deniedHostIsRefused() throws Exception {
		// web_server_host_allow lets 127.0.0.1 in; web_server_host_deny=127.0.0.2 is the last matching rule for that host
		HttpClient from2 = HttpClient.newBuilder().localAddress(InetAddress.getByName("127.0.0.2")).build();
		HttpResponse<String> r = from2.send(HttpRequest.newBuilder(URI.create(BASE + "/index.html")).build(), HttpResponse.BodyHandlers.ofString());
		// The same public page that answers 200 for other callers is refused with 403 for the
		// denied host.
		assertEquals(403, r.statusCode());
		HttpClient from3 = HttpClient.newBuilder().localAddress(InetAddress.getByName("127.0.0.3")).build();
		assertEquals(200, from3.send(HttpRequest.newBuilder(URI.create(BASE + "/index.html")).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
	}

	@Test
	void rateFilterRefusesPastItsCapacity() throws Exception {
		WebServerRateLimitManager rl = WebServerRateLimitManager.getInstance();
		// The three checks expect two calls within the limit and the third past it, so the api
		// filter must have exactly two units left when this test runs.
		assertTrue(rl.hasFilter("api"));
		assertTrue(rl.checkWithinLimit("api"));
		assertTrue(rl.checkWithinLimit("api"));
		assertFalse(rl.checkWithinLimit("api"));
	}

	@Test
	void hmacKeyIsCycledThroughTheApi() throws Exception {
		// The size passed is four times KEY's length, chosen so the new key comes out at KEY's
		// length (for example, 32 characters gives 128).
		String newKey = KeyManager.generateKey(KEY.length() * 4);
		WebClient wc = new WebClient().setAuthProvider(new WebClientAuthHMAC().setAPIKey(KEY));
		// The new key is posted as plain text, signed with the current key; once this answers 200,
		// the old key is refused immediately.
		WebHttpResponse r = wc.send(BASE + "/api/web/hmackey", WebClientRequest.builder().addContentType(WebContent.MediaType.TEXT_PLAIN).POST(), newKey);
		assertEquals(200, r.ReturnCode, r.Body);
		assertEquals(401, get("/api/app/about", KEY).ReturnCode);
		assertEquals(200, get("/api/app/about", newKey).ReturnCode);
		// a key of another length is refused and the current one kept
		wc = new WebClient().setAuthProvider(new WebClientAuthHMAC().setAPIKey(newKey));
		// Signed with the new key from here on, because the old one is no longer accepted.
		assertNotEquals(200, wc.send(BASE + "/api/web/hmackey", WebClientRequest.builder().addContentType(WebContent.MediaType.TEXT_PLAIN).POST(), "ABCD").ReturnCode);
		// Posting the original KEY restores it, so tests that run after this one still
		// authenticate with KEY.
		assertEquals(200, wc.send(BASE + "/api/web/hmackey", WebClientRequest.builder().addContentType(WebContent.MediaType.TEXT_PLAIN).POST(), KEY).ReturnCode);
		assertEquals(200, get("/api/app/about", KEY).ReturnCode);
	}
}
