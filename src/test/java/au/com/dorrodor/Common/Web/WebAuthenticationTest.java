/*
 * Boots the application with web server, database and authentication manager against freshly built
 * user tables, then drives the authentication REST API over HTTP as a client would.
 * prepareDatabase drops and recreates the four tables from the shipped script and loads two users
 * with hashed passwords and one role each; send and login are shared helpers also used by the
 * directory login test. The parameterised test runs the full lifecycle once per database kind, the
 * other test checks refusals on one, and @AfterEach shuts down between runs so the singleton can
 * be initialised again.
 */
package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Authentication.KeyManager;
import au.com.dorrodor.Common.Database.DbHandlerMetadataManager;
import au.com.dorrodor.Common.Database.DbManager;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Authentication on (DB identity provider, session tokens) on the PostgreSQL and MariaDB test servers
 * (src/test/resources/db/start-db-servers.sh), tables made from the shipped sql/<db>/pdr_monitor_users.sql:
 * login, token use, admin-only user and role management, password update, logout, and the refusals.
 */
class WebAuthenticationTest {
	/**
	 * One client for all requests of this class and of the other class that calls send.
	 */
	static final HttpClient HTTP = HttpClient.newHttpClient();

	/**
	 * Application first, then the pool it used, then cached table metadata, so the next run, maybe
	 * on the other database kind, reads its tables afresh.
	 */
	@AfterEach
	void stop() {
		ApplicationManager.getInstance().shutdown();
		DbManager.closeDbPool();
		DbHandlerMetadataManager.getInstance().clearCache();
	}

	/** Creates the tables from the shipped script and loads an admin and a viewer. */
	static void prepareDatabase(String theDb, Properties p) throws Exception {
		// The script is read from the class path, one per database kind.
		String ddl;
		try (InputStream is = ClassLoader.getSystemResourceAsStream("sql/" + theDb + "/pdr_monitor_users.sql")) {
			ddl = new String(is.readAllBytes(), StandardCharsets.UTF_8);
		}
		try (Connection c = DriverManager.getConnection(p.getProperty("db_url"), p.getProperty("db_user"), p.getProperty("db_password"));
				Statement s = c.createStatement()) {
			// Grants and events are dropped before roles and users, so tables that may refer to
			// those two go first.
			for (String t : new String[] { "PDR_MONITOR_USER_EVENTS", "PDR_MONITOR_USER_GRANTS", "PDR_MONITOR_ROLES", "PDR_MONITOR_USERS" })
				s.execute("drop table if exists " + t);
			// Line comments are stripped before splitting on semicolons, so a semicolon in a
			// comment cannot split a statement; blank pieces, such as the one after the last
			// semicolon, are skipped.
			for (String stmt : ddl.replaceAll("(?m)^--.*$", "").split(";"))
				if (!stmt.isBlank())
					s.execute(stmt);
			// Passwords are stored as lowercase SHA-256 hex digests, which the login check
			// matches.
			s.execute("insert into PDR_MONITOR_USERS (USER_ID, PASSWORD, IS_ACTIVE) values ('admin', '" + DigestUtils.sha256Hex("Admin#1") + "', 1)");
			s.execute("insert into PDR_MONITOR_USERS (USER_ID, PASSWORD, IS_ACTIVE) values ('bob', '" + DigestUtils.sha256Hex("Bob#1") + "', 1)");
			// Multi-row VALUES, accepted by both database kinds.
			s.execute("insert into PDR_MONITOR_ROLES (ROLE_ID, IS_ACTIVE) values ('PDR_ADMIN', 1), ('VIEWER', 1)");
			s.execute("insert into PDR_MONITOR_USER_GRANTS (USER_ID, ROLE_ID, IS_ACTIVE) values ('admin', 'PDR_ADMIN', 1), ('bob', 'VIEWER', 1)");
		}
	}

	/**
	 * A null body sends none; headers come as alternating name and value strings, and the
	 * builder's headers call is skipped when none are given.
	 */
	static HttpResponse<String> send(String theMethod, String theUrl, String theBody, String... theHeaders) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(theUrl)).method(theMethod,
				theBody == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(theBody));
		if (theHeaders.length > 0)
			b.headers(theHeaders);
		return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
	}

	static String login(String theBase, String theUser, String thePassword) throws Exception {
		// The JSON body is built by concatenation, so names and passwords must hold no quotes or
		// backslashes.
		HttpResponse<String> r = send("POST", theBase + "/api/authentication/login", "{\"Username\":\"" + theUser + "\",\"Password\":\"" + thePassword + "\"}");
		// Any status other than 200 becomes null, which callers treat as a refused login.
		if (r.statusCode() != 200)
			return null;
		// the session key goes out only in the session cookie (IdentitySession.SessionKey is transient)
		Matcher m = Pattern.compile("^session=([^;]+);").matcher(r.headers().firstValue("Set-Cookie").orElse(""));
		assertTrue(m.find(), r.headers().toString());
		assertTrue(r.body().contains("SessionExpiryMins"), r.body());
		return m.group(1);
	}

	@ParameterizedTest
	@ValueSource(strings = { "postgresql", "mariadb" })
	void dbUsersLogInAndAdminManagesUsers(String theDb) throws Exception {
		// postgresql maps to the pg file suffix, mariadb is used as it stands.
		String config = "web/web-auth-" + (theDb.equals("postgresql") ? "pg" : theDb) + ".properties";
		Properties p = new Properties();
		try (InputStream is = ClassLoader.getSystemResourceAsStream(config)) {
			p.load(is);
		}
		prepareDatabase(theDb, p);
		ApplicationManager am = ApplicationManager.getInstance();
		am.init(config, "WebTest", "1.2.3", "webtest", WebAuthenticationTest.class, am.buildStartOptions().startWebServer().startDatabase().startAuthenticationManager());
		am.register(null);
		// The port comes from the same properties file the application reads.
		String base = "http://127.0.0.1:" + p.getProperty("web_server_port");

		assertNull(login(base, "admin", "wrong"), "bad password");
		String admin = login(base, "admin", "Admin#1");
		assertNotNull(admin);
		String bearer = "Bearer " + admin;

		HttpResponse<String> r = send("GET", base + "/api/authentication/users", null, "Authorization", bearer);
		assertEquals(200, r.statusCode(), r.body());
		// The viewer is listed, but its password digest is never exposed.
		assertTrue(r.body().contains("bob") && !r.body().contains(DigestUtils.sha256Hex("Bob#1")), r.body());
		// The session key also works as a cookie in place of the bearer header.
		assertEquals(200, send("GET", base + "/api/authentication/roles", null, "Cookie", "session=" + admin).statusCode(), "session cookie");
		r = send("GET", base + "/api/database/status", null, "Authorization", bearer);
		assertEquals(200, r.statusCode(), r.body());

		// The role is created first so the new user can be granted it in the next call.
		r = send("POST", base + "/api/authentication/roles", "{\"Roles\":[{\"Role_Id\":\"AUDITOR\",\"Is_Active\":1}]}", "Authorization", bearer);
		assertEquals("Successfully updated roles", r.body());
		r = send("POST", base + "/api/authentication/users", "{\"User_Id\":\"carol\",\"Password\":\"Carol#1\",\"Is_Active\":1,\"Roles\":[{\"Role_Id\":\"AUDITOR\",\"Is_Active\":1}]}", "Authorization", bearer);
		assertEquals("Successfully saved user", r.body());
		assertNotNull(login(base, "carol", "Carol#1"));
		try (Connection c = DriverManager.getConnection(p.getProperty("db_url"), p.getProperty("db_user"), p.getProperty("db_password"));
				ResultSet rs = c.createStatement().executeQuery("select count(*) from PDR_MONITOR_USER_EVENTS where USER_ID = 'admin'")) {
			assertTrue(rs.next() && rs.getInt(1) >= 1, "login recorded in the user events");
		}

		// The update needs the old password; afterwards only the new one logs in.
		r = send("POST", base + "/api/authentication/passwordupdate", "{\"Username\":\"admin\",\"OldPassword\":\"Admin#1\",\"NewPassword\":\"Admin#2\"}", "Authorization", bearer);
		assertEquals(200, r.statusCode(), r.body());
		assertTrue(r.body().startsWith("Successfully updated password"), r.body());
		assertNull(login(base, "admin", "Admin#1"));
		assertNotNull(login(base, "admin", "Admin#2"));

		// Logging out by cookie ends the session, so the same key as a bearer token then gets 401.
		r = send("POST", base + "/api/authentication/logout", null, "Cookie", "session=" + admin);
		assertEquals(200, r.statusCode(), r.body());
		assertEquals(401, send("GET", base + "/api/authentication/users", null, "Authorization", bearer).statusCode(), "token after logout");
	}

	@Test
	void refusesWhatItShould() throws Exception {
		Properties p = new Properties();
		try (InputStream is = ClassLoader.getSystemResourceAsStream("web/web-auth-pg.properties")) {
			p.load(is);
		}
		prepareDatabase("postgresql", p);
		ApplicationManager am = ApplicationManager.getInstance();
		am.init("web/web-auth-pg.properties", "WebTest", "1.2.3", "webtest", WebAuthenticationTest.class, am.buildStartOptions().startWebServer().startDatabase().startAuthenticationManager());
		am.register(null);
		String base = "http://127.0.0.1:" + p.getProperty("web_server_port");

		// a user without the admin role is refused the admin-only resources (403), but may use the others
		String bob = login(base, "bob", "Bob#1");
		// A viewer gets 403 on the admin-only users and HMAC key resources but 200 on the about
		// resource.
		assertEquals(403, send("GET", base + "/api/authentication/users", null, "Authorization", "Bearer " + bob).statusCode());
		assertEquals(403, send("POST", base + "/api/web/hmackey", "00", "Authorization", "Bearer " + bob).statusCode());
		assertEquals(200, send("GET", base + "/api/app/about", null, "Authorization", "Bearer " + bob).statusCode());
		// an unknown token, a missing one, or an unknown scheme is unauthorised (401)
		assertEquals(401, send("GET", base + "/api/app/about", null, "Authorization", "Bearer 1234").statusCode());
		assertEquals(401, send("GET", base + "/api/app/about", null).statusCode());
		assertEquals(401, send("GET", base + "/api/app/about", null, "Authorization", "Basic YWRtaW46eA==").statusCode());
		// a password update for another user's name is rejected
		HttpResponse<String> r = send("POST", base + "/api/authentication/passwordupdate", "{\"Username\":\"admin\",\"OldPassword\":\"Admin#1\",\"NewPassword\":\"x\"}", "Authorization", "Bearer " + bob);
		assertTrue(r.body().contains("username does not match session"), r.body());
		// HMAC-signed calls from other applications still pass with authentication on
		WebHttpResponse about = new WebClient().setAuthProvider(new WebClientAuthHMAC().setAPIKey(KeyManager.getInstance().getHMACKey()))
				.send(base + "/api/app/about", WebClientRequest.builder().GET());
		assertEquals(200, about.ReturnCode, about.Body);
	}
}
