/*
 * Runs AppCertificateManager as a separate Java process whose working folder is a temporary
 * install folder, also placed first on the class path, then checks the files and output it leaves.
 * One test creates a PKCS12 server keystore, lists and exports its certificate, and copies the
 * keystore to the path the web configurations name. It then builds an HttpClient that trusts only
 * that store and starts the web server once per provider configuration. The other test creates a
 * client store and checks where the XML configuration records it.
 */
package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Authentication.KeyManager;
import au.com.dorrodor.Common.Certificate.AppCertificateManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import static org.junit.jupiter.api.Assertions.*;

/**
 * AppCertificateManager, run as installed (working folder = configuration folder on the class path),
 * creates a self-signed server keystore, lists and exports its certificate; the web server (JDK and
 * Jetty providers) then serves HTTPS with that keystore, and /api/web/certificates lists the store.
 */
class WebHttpsTest {
	@TempDir Path install;

	/** Runs AppCertificateManager for the server store of https-create.properties. */
	String certificateManager(String... theArgs) throws Exception {
		// The leading options are the same for every call; callers append only the action flags.
		List<String> args = new ArrayList<>(List.of("-s", "-ap", "webtest", "-d", "https-create.properties", "-al", "webtest"));
		args.addAll(List.of(theArgs));
		return runCertificateManager(args);
	}

	/** Runs AppCertificateManager in its own JVM with the install folder as working folder and on the class path. */
	String runCertificateManager(List<String> theArgs) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", install + File.pathSeparator + System.getProperty("java.class.path"), AppCertificateManager.class.getName()));
		cmd.addAll(theArgs);
		// Standard error is merged into the returned text, which the tests use as their assertion
		// messages.
		Process p = new ProcessBuilder(cmd).directory(install.toFile()).redirectErrorStream(true).start();
		// The output is read to its end before waitFor, so a full pipe cannot stall the child
		// process.
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}

	static HttpResponse<String> signedGet(HttpClient theClient, String theUrl) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(theUrl));
		// HMAC headers are computed with KeyManager's key for the full URL and then copied onto
		// the request.
		Map<String, String> h = new WebClientAuthHMAC().setAPIKey(KeyManager.getInstance().getHMACKey()).getAuthenticationHeaders(new URL(theUrl), null);
		h.forEach(b::header);
		return theClient.send(b.build(), HttpResponse.BodyHandlers.ofString());
	}

	static void serveHttps(String theConfig, String theBase, HttpClient theClient) throws Exception {
		ApplicationManager am = ApplicationManager.getInstance();
		// Starts the web server through the start options; register and shutdown bracket the one
		// signed request.
		am.init(theConfig, "WebTest", "1.2.3", "webtest", WebHttpsTest.class, am.buildStartOptions().startWebServer());
		am.register(null);
		try {
			HttpResponse<String> r = signedGet(theClient, theBase + "/api/web/certificates");
			// A 200 whose body names the webtest alias shows that HTTPS came up with the keystore
			// and the endpoint read it.
			assertEquals(200, r.statusCode(), r.body());
			assertTrue(r.body().contains("webtest"), r.body());
		} finally {
			am.shutdown();
		}
	}

	@Test
	void createdKeystoreServesHttps() throws Exception {
		Files.copy(ClassLoader.getSystemResourceAsStream("web/https-create.properties"), install.resolve("https-create.properties"));
		// Creates the keystore with -v 30 and writes its file name back into the copied
		// properties.
		String out = certificateManager("-cr", "-v", "30", "-k", "server.pkcs12");
		assertTrue(Files.exists(install.resolve("server.pkcs12")), out);
		assertTrue(Files.readString(install.resolve("https-create.properties")).contains("web_server_https_keystore_file=server.pkcs12"), out);
		out = certificateManager("-l");
		assertTrue(out.contains("webtest"), out);

		// the servers use the created keystore (web_server_https_keystore_file=target/web-test/server.pkcs12)
		Path keystore = Path.of("target/web-test/server.pkcs12");
		Files.createDirectories(keystore.getParent());
		Files.copy(install.resolve("server.pkcs12"), keystore, StandardCopyOption.REPLACE_EXISTING);
		// Reloads the key configuration so that the keystore password read next is the current
		// one.
		KeyManager.getInstance().loadKeyConfiguration();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream is = Files.newInputStream(keystore)) {
			ks.load(is, KeyManager.getInstance().getKeyStorePassword().toCharArray());
		}
		// Trusting only the created keystore lets the client accept the self-signed certificate
		// without the default trust anchors.
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, tmf.getTrustManagers(), null);
		HttpClient client = HttpClient.newBuilder().sslContext(ssl).build();

		serveHttps("web/web-https.properties", "https://localhost:18486", client);
		serveHttps("web/web-https-jetty.properties", "https://localhost:18487", client);

		// Export writes PEM text into the working folder.
		out = certificateManager("-e", "webtest.pem");
		assertTrue(Files.exists(install.resolve("webtest.pem")) && Files.readString(install.resolve("webtest.pem")).contains("BEGIN CERTIFICATE"), out);
	}

	@Test
	void clientCreateWritesCertificateStore() throws Exception {
		// An XML configuration holding only a web server port is enough for the client store to be
		// added to it.
		Files.writeString(install.resolve("client.xml"), "<Config><WebServer><Port>18488</Port></WebServer></Config>");
		String out = runCertificateManager(List.of("-c", "-ap", "webtest", "-d", "client.xml", "-cr", "-v", "30", "-k", "client.pkcs12"));
		// the generated client store is recorded as the client CertificateStore, not as the web server's HTTPS store
		String xml = Files.readString(install.resolve("client.xml"));
		assertTrue(xml.matches("(?s).*<CertificateStore>\\s*<KeyStoreFile>client.pkcs12</KeyStoreFile>.*") && !xml.contains("<HTTPS>"), out + xml);
	}
}
