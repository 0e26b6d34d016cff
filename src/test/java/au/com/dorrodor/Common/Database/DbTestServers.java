package au.com.dorrodor.Common.Database;

import au.com.dorrodor.Common.Application.AppConfiguration;
import au.com.dorrodor.Common.Authentication.KeyManager;
import au.com.dorrodor.Common.Cryptography.Crypt;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Test support: the local PostgreSQL and MariaDB servers (started by
 * src/test/resources/db/start-db-servers.sh) and embedded H2, set up as the programs set up the
 * database, and running a program's main in its own JVM.
 * <p>
 * Settings come from src/test/resources/db/SERVER.properties; db_url, db_user and db_password
 * can be overridden with -Ddb.SERVER.url (user, password) or DB_SERVER_URL (USER, PASSWORD).
 */
final class DbTestServers {
	static final String PG = "postgresql";
	static final String MY = "mariadb";
	static final String H2 = "h2";

	private DbTestServers() {
	}

	static Properties props(String server) throws Exception {
		Properties p = new Properties();
		try (InputStream in = DbTestServers.class.getResourceAsStream("/db/" + server + ".properties")) {
			p.load(in);
		}
		for (String k : new String[] { "url", "user", "password" }) {
			String v = System.getProperty("db." + server + "." + k, System.getenv("DB_" + server.toUpperCase() + "_" + k.toUpperCase()));
			if (v != null)
				p.setProperty("db_" + k, v);
		}
		return p;
	}

	/** Starts DbManager's pool on the server as ApplicationManager.init does with startDatabase. */
	static DbHandler use(String server) throws Exception {
		DbManager.closeDbPool();
		DbHandlerMetadataManager.getInstance().clearCache();
		AppConfiguration c = new AppConfiguration();
		c.AppName = "DbTest";
		c.AppVersion = "1";
		c.Database = DbManager.loadConfigFromProperties(props(server));
		DbManager.initDbPool(c);
		return DbManager.getDbHandler();
	}

	/** The schema the tables are made in: PostgreSQL's public, MariaDB's database, H2's PUBLIC. */
	static String schema(String server) throws Exception {
		if (server.equals(PG))
			return "public";
		if (server.equals(H2))
			return "PUBLIC";
		return DbManager.getDbHandler().getDatabaseConnParams().DbName;
	}

	static String path(String resource) throws Exception {
		return new File(DbTestServers.class.getResource("/db/" + resource).toURI()).getPath();
	}

	/** Runs a set-up script through DbManager.runScript, committing each statement. */
	static void runScript(String resource) throws Exception {
		Connection c = DbManager.getDbConnection();
		try {
			DbManager.runScript(c, path(resource), null, true, false, null, false);
		} finally {
			DbManager.freeDbConnection(c);
		}
	}

	static void execute(String sql) throws Exception {
		Connection c = DbManager.getDbConnection();
		try (Statement s = c.createStatement()) {
			s.execute(sql);
			c.commit();
		} finally {
			DbManager.freeDbConnection(c);
		}
	}

	/** The first column of the first row, or null when there is none. */
	static Object query(String sql) throws Exception {
		Connection c = DbManager.getDbConnection();
		try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
			return rs.next() ? rs.getObject(1) : null;
		} finally {
			DbManager.freeDbConnection(c);
		}
	}

	/** The first column of the first row as a timestamp, in milliseconds. */
	static long queryTime(String sql) throws Exception {
		Connection c = DbManager.getDbConnection();
		try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
			rs.next();
			return rs.getTimestamp(1).getTime();
		} finally {
			DbManager.freeDbConnection(c);
		}
	}

	static long count(String table) throws Exception {
		return ((Number) query("select count(1) from " + table)).longValue();
	}

	/** Encrypts with the shipped sample key (pdr_key.properties), which a program started with run finds on its class path. */
	static String encrypt(String plain) throws Exception {
		KeyManager km = KeyManager.getInstance();
		km.setKeyFile(new File(DbTestServers.class.getResource("/pdr_key.properties").toURI()));
		km.loadKeyConfiguration();
		return Crypt.getInstance().encrypt(plain);
	}

	record Run(int exitCode, String output) {
	}

	/** Runs the class's main in a new JVM on this test's class path. */
	static Run run(Class<?> main, List<String> args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", classPath(), main.getName()));
		cmd.addAll(args);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		p.getOutputStream().close();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (!p.waitFor(120, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			throw new Exception("timed out: " + cmd);
		}
		return new Run(p.exitValue(), out);
	}

	private static String classPath() throws Exception {
		Set<String> cp = new LinkedHashSet<>();
		for (ClassLoader l = DbTestServers.class.getClassLoader(); l != null; l = l.getParent())
			if (l instanceof URLClassLoader u)
				for (URL url : u.getURLs())
					cp.add(new File(url.toURI()).getPath());
		cp.addAll(List.of(System.getProperty("java.class.path").split(File.pathSeparator)));
		return String.join(File.pathSeparator, cp);
	}
}
