/*
 * Runs the same request checks against two Jetty-based configurations, each test starting its own
 * application with its own properties file and port. The application is shut down after each test
 * so the next init starts clean. startAndServe holds the start-up and the checks both tests share.
 * The HTTP/2 test then sends one more request that asks for HTTP/2 and asserts that HTTP/2 was
 * used.
 */
package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Authentication.KeyManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Jetty providers named by web_server_provider, started by ApplicationManager.init: an HMAC-signed
 * API call, a static document and the host deny list (applied by the Jetty API handler) go through Jetty.
 */
class WebServerJettyTest {

	@AfterEach
	void stop() {
		// Runs after every test, because each test calls init with a different configuration.
		ApplicationManager.getInstance().shutdown();
	}

	static void startAndServe(String theConfig, String theBase) throws Exception {
		ApplicationManager am = ApplicationManager.getInstance();
		am.init(theConfig, "WebTest", "1.2.3", "webtest", WebServerJettyTest.class, am.buildStartOptions().startWebServer());
		// No application object is registered, yet the about response must still carry the name
		// WebTest given to init.
		am.register(null);
		String key = KeyManager.getInstance().getHMACKey();

		WebHttpResponse about = new WebClient().setAuthProvider(new WebClientAuthHMAC().setAPIKey(key)).send(theBase + "/api/app/about", WebClientRequest.builder().GET());
		assertEquals(200, about.ReturnCode, about.Body);
		assertTrue(about.Body.contains("\"Name\":\"WebTest\""), about.Body);
		// Replacing the key's first two characters with 00 gives a different key, unless the key
		// already began with 00, so the signature fails with 401.
		assertEquals(401, new WebClient().setAuthProvider(new WebClientAuthHMAC().setAPIKey("00" + key.substring(2))).send(theBase + "/api/app/about", WebClientRequest.builder().GET()).ReturnCode);

		WebHttpResponse page = new WebClient().setAuthProvider(new WebClientAuthNone()).send(theBase + "/index.html", WebClientRequest.builder().GET());
		assertEquals(200, page.ReturnCode);
		assertTrue(page.Body.contains("web test page"), page.Body);

		HttpClient from2 = HttpClient.newBuilder().localAddress(InetAddress.getByName("127.0.0.2")).build();
		assertEquals(403, from2.send(HttpRequest.newBuilder(URI.create(theBase + "/api/server/status")).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
		assertEquals("OK", HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(theBase + "/api/server/status")).build(), HttpResponse.BodyHandlers.ofString()).body());
	}

	@Test
	void jettyServes() throws Exception {
		startAndServe("web/web-jetty.properties", "http://127.0.0.1:18482");
	}

	@Test
	void jettyHttp2ServesHttp2() throws Exception {
		startAndServe("web/web-http2.properties", "http://127.0.0.1:18483");
		// Over plain http the JDK client asks to upgrade to HTTP/2; the version check proves the
		// server accepted the upgrade and did not stay on HTTP/1.1.
		HttpResponse<String> r = HttpClient.newBuilder().version(HttpClient.Version.HTTP_2).build()
				.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:18483/index.html")).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, r.statusCode());
		assertEquals(HttpClient.Version.HTTP_2, r.version());
	}
}
