/*
 * Starts the application from an XML configuration with web server, database and authentication
 * manager, where passwords are checked by a directory server over LDAP while users and roles come
 * from database tables. prepareDirectory recreates the test entry in the directory; the database
 * is rebuilt through WebAuthenticationTest.prepareDatabase and then given a user row and a grant
 * for that entry. The test then logs in over HTTP with wrong, unknown and right credentials and
 * uses the token on an admin resource.
 */
package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Application.AppConfiguration;
import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Database.DbHandlerMetadataManager;
import au.com.dorrodor.Common.Database.DbManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The XML-configured directory login (IdentityProviderAD, ActiveDirectory over JNDI LDAP) against the
 * local slapd (domain webtest.org, admin cn=admin,dc=webtest,dc=org / ldapadmin): the password is checked
 * by the directory, the user and its roles come from the local store.
 */
class WebAuthenticationADTest {
	/**
	 * Where the tests reach the web server started from the configuration.
	 */
	static final String BASE = "http://127.0.0.1:18488";
	/**
	 * The full distinguished name is both the directory entry and the USER_ID in the local tables,
	 * so it is also the login name.
	 */
	static final String ALICE = "uid=alice,dc=webtest,dc=org";

	/**
	 * Shuts the singleton application down, closes the pool and clears cached metadata so another
	 * test can initialise again.
	 */
	@AfterEach
	void stop() {
		ApplicationManager.getInstance().shutdown();
		DbManager.closeDbPool();
		DbHandlerMetadataManager.getInstance().clearCache();
	}

	/**
	 * Binds as the directory admin; the URL and admin password can be overridden by system
	 * properties.
	 */
	static void prepareDirectory() throws Exception {
		Hashtable<String, Object> env = new Hashtable<>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, System.getProperty("ldap.url", "ldap://127.0.0.1:389"));
		env.put(Context.SECURITY_PRINCIPAL, "cn=admin,dc=webtest,dc=org");
		env.put(Context.SECURITY_CREDENTIALS, System.getProperty("ldap.admin.password", "ldapadmin"));
		DirContext ctx = new InitialDirContext(env);
		try {
			// Removing any entry left by an earlier run lets createSubcontext below succeed.
			ctx.destroySubcontext(ALICE);
		} catch (NameNotFoundException e) {
			// first run
		}
		// Attribute names are case-insensitive, as LDAP treats them.
		BasicAttributes a = new BasicAttributes(true);
		BasicAttribute oc = new BasicAttribute("objectClass");
		oc.add("inetOrgPerson");
		a.put(oc);
		a.put("cn", "Alice");
		a.put("sn", "Example");
		// The password the directory checks on bind.
		a.put("userPassword", "Alice#1");
		// The returned context is closed at once; only the entry's creation matters.
		ctx.createSubcontext(ALICE, a).close();
		ctx.close();
	}

	@Test
	void directoryUserLogsIn() throws Exception {
		prepareDirectory();
		Properties db = new Properties();
		db.setProperty("db_url", "jdbc:postgresql://127.0.0.1:5432/pdrtest");
		db.setProperty("db_user", "pdrtest");
		db.setProperty("db_password", "pdrtest");
		// Reuses the other test's table setup, with its admin and viewer, before adding the
		// directory user.
		WebAuthenticationTest.prepareDatabase("postgresql", db);
		try (Connection c = DriverManager.getConnection(db.getProperty("db_url"), "pdrtest", "pdrtest"); Statement s = c.createStatement()) {
			// the local store holds the directory user (no password: the directory checks it) and its roles
			s.execute("insert into PDR_MONITOR_USERS (USER_ID, IS_ACTIVE) values ('" + ALICE + "', 1)");
			s.execute("insert into PDR_MONITOR_USER_GRANTS (USER_ID, ROLE_ID, IS_ACTIVE) values ('" + ALICE + "', 'PDR_ADMIN', 1)");
		}
		ApplicationManager am = ApplicationManager.getInstance();
		am.init("WebTest", "1.2.3", WebAuthenticationADTest.class, "web/web-ad.xml", AppConfiguration.class, null,
				am.buildStartOptions().startWebServer().startDatabase().startAuthenticationManager());
		am.register(null);

		assertNull(WebAuthenticationTest.login(BASE, ALICE, "wrong"), "directory refuses the bind");
		assertNull(WebAuthenticationTest.login(BASE, "uid=nobody,dc=webtest,dc=org", "Alice#1"), "unknown to the directory");
		String alice = WebAuthenticationTest.login(BASE, ALICE, "Alice#1");
		assertNotNull(alice);
		// A 200 on the users resource shows the PDR_ADMIN grant from the local table applied to
		// the directory login.
		HttpResponse<String> r = WebAuthenticationTest.send("GET", BASE + "/api/authentication/users", null, "Authorization", "Bearer " + alice);
		assertEquals(200, r.statusCode(), r.body());
	}
}
