/*
 * Checks the data-model manager end to end against two real database servers. A minor release
 * package is built first and then applied, printed as SQL and checked column by column through
 * JDBC queries on information_schema. Successful runs call main in this JVM. Runs expected to fail
 * go through run, which starts a child JVM and keeps its console text in output for the
 * assertions. Each test first drops the two sample tables, so the result does not depend on what
 * an earlier test left on the server. The array from target is shared by args, exists and
 * dropTables, which read it by position.
 */
package au.com.dorrodor.Pdr.Database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Runs the data-model manager's main (in a JVM of its own where it ends in System.exit) against
 * the local PostgreSQL and MariaDB test servers (src/test/resources/db, started by
 * start-db-servers.sh); MariaDB is reached through the MYSQL provider.
 */
class AppPdrDataModelManagerTest {

	/**
	 * Fresh for each test; holds the built minor package, the copied sample package and one work
	 * folder per dry run or apply.
	 */
	@TempDir
	Path tmp;

	/**
	 * Console text of the last child run, with standard error merged in; set by run and shown as
	 * the message of each failing assertion.
	 */
	String output;

	/** database type, JDBC URL, user, password of a test server. */
	static String[] target(String theServer) throws Exception {
		Properties p = new Properties();
		// Reads /db/<server>.properties from the test class path, so only "postgresql" and
		// "mariadb" have files to load.
		try (InputStream in = AppPdrDataModelManagerTest.class.getResourceAsStream("/db/" + theServer + ".properties")) {
			p.load(in);
		}
		return theServer.equals("postgresql")
				? new String[] { "postgresql", p.getProperty("db_url"), p.getProperty("db_user"), p.getProperty("db_password") }
				: new String[] { "mysql", p.getProperty("db_url").replace("jdbc:mariadb:", "jdbc:mysql:"), p.getProperty("db_user"), p.getProperty("db_password") };
	}

	/**
	 * The child's class path is java.class.path plus the file URLs of every URLClassLoader in the
	 * context loader's parent chain. The child then also sees entries that a test runner put on a
	 * loader rather than in the system property. Repeated entries are harmless, since the JVM
	 * takes the first match.
	 */
	static String classPath() throws Exception {
		List<String> entries = new ArrayList<>(List.of(System.getProperty("java.class.path")));
		for (ClassLoader cl = Thread.currentThread().getContextClassLoader(); cl != null; cl = cl.getParent()) {
			if (cl instanceof URLClassLoader u) {
				for (URL url : u.getURLs()) {
					entries.add(Paths.get(url.toURI()).toString());
				}
			}
		}
		return String.join(File.pathSeparator, entries);
	}

	int run(String... theArgs) throws Exception {
		// The child runs the manager's main class with no -D settings, so all of its input comes
		// from theArgs.
		List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", classPath(),
				AppPdrDataModelManager.class.getName()));
		cmd.addAll(List.of(theArgs));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// All output is read before waitFor, so the child cannot stall on a full pipe; the bytes
		// are decoded with the platform default charset.
		output = new String(p.getInputStream().readAllBytes());
		// Returns the exit code: the failure test expects 255 for a reported error and 1 for a
		// missing command-line option.
		return p.waitFor();
	}

	static String[] args(String[] theTarget, String... theArgs) {
		// Every call starts with the four connection options taken by position from the target
		// array, followed by the test's own options.
		List<String> args = new ArrayList<>(List.of("-d", theTarget[0], "--url", theTarget[1], "--user", theTarget[2], "-p", theTarget[3]));
		args.addAll(List.of(theArgs));
		return args.toArray(new String[0]);
	}

	static boolean exists(String[] theTarget, String theTable, String theColumn) throws Exception {
		// Upper-cased names are compared, so a table that PostgreSQL keeps in lower case, such as
		// tradingprice, still matches TRADINGPRICE. A match in any schema counts.
		try (Connection c = DriverManager.getConnection(theTarget[1], theTarget[2], theTarget[3]);
				PreparedStatement ps = c.prepareStatement("select count(1) from information_schema.columns where upper(table_name) = ? and upper(column_name) = ?")) {
			ps.setString(1, theTable);
			ps.setString(2, theColumn);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getInt(1) > 0;
			}
		}
	}

	static String generatedSQL(Path thePackageFolder) throws Exception {
		try (Stream<Path> files = Files.walk(thePackageFolder.resolve("output"))) {
			Path script = files.filter(f -> f.toString().endsWith(".sql")).max((a, b) -> a.toString().compareTo(b.toString())).orElseThrow();
			return Files.readString(script);
		}
	}

	void dropTables(String[] theTarget) throws Exception {
		try (Connection c = DriverManager.getConnection(theTarget[1], theTarget[2], theTarget[3]); Statement s = c.createStatement()) {
			// "if exists" lets this run on a server where the tables were never created.
			s.execute("drop table if exists DISPATCHLOAD");
			s.execute("drop table if exists TRADINGPRICE");
		}
	}

	/** The minor release package built from the two sample models. */
	String minorPackage() throws Exception {
		// Runs in this JVM and writes database_update_package_v5.1.zip into tmp;
		// AppPdrReleaseManagerTest checks the same arguments.
		AppPdrReleaseManager.main(new String[] { "-mi", "-b", AppPdrReleaseManagerTest.resource("base.pdm"), "-u", AppPdrReleaseManagerTest.resource("update.pdm"),
				"-o", tmp.toString(), "-v", "5.1", "-d", "Sample minor release", "-cn", "CN-123" });
		return tmp.resolve("database_update_package_v5.1.zip").toString();
	}

	/** A working folder of its own for each run of a zip package. */
	String work(String theName) throws Exception {
		// createDirectory fails if the folder already exists, so each name is used only once per
		// test.
		return Files.createDirectory(tmp.resolve(theName)).toString();
	}

	@ParameterizedTest
	@ValueSource(strings = { "postgresql", "mariadb" })
	void appliesTheSamplePackageThenPrintsAndAppliesTheMinorRelease(String theServer) throws Exception {
		String[] target = target(theServer);
		dropTables(target);
		String minor = minorPackage();

		// the sample package creates the data model with its script for this database
		Path sample = tmp.resolve("sample");
		Path source = Paths.get(AppPdrReleaseManagerTest.resource("package"));
		// Files.walk yields each folder before its contents, so a folder exists before its files
		// are copied into it. The root maps to sample itself, because relativize gives an empty
		// path for it.
		try (Stream<Path> files = Files.walk(source)) {
			for (Path f : files.toList()) {
				Files.copy(f, sample.resolve(source.relativize(f).toString()));
			}
		}
		// Applying the sample package creates TRADINGPRICE, the table the minor release later
		// checks for and alters.
		AppPdrDataModelManager.main(args(target, "-k", sample.toString(), "-a"));
		assertTrue(exists(target, "TRADINGPRICE", "RRP"));

		// without -a the SQL is only written out
		String dryRun = work("dry");
		// The work folder receives the unpacked package; its output subfolder holds the script
		// that is read back next.
		AppPdrDataModelManager.main(args(target, "-k", minor, "-w", dryRun));
		String sql = generatedSQL(Paths.get(dryRun, "database_update_package_v5.1"));
		assertTrue(sql.contains("CREATE TABLE DISPATCHLOAD") && sql.contains("ALTER TABLE TRADINGPRICE ADD"), sql);
		// DISPATCHLOAD must still be absent, which shows the dry run changed nothing in the
		// database.
		assertFalse(exists(target, "DISPATCHLOAD", "DUID"));

		AppPdrDataModelManager.main(args(target, "-k", minor, "-a", "-w", work("apply")));
		assertTrue(exists(target, "DISPATCHLOAD", "TOTALCLEARED"));
		assertTrue(exists(target, "TRADINGPRICE", "RAISEREGRRP"));
	}

	@Test
	void wrongTargetPasswordPackageAndMissingUrlAreReported() throws Exception {
		String[] target = target("postgresql");
		String sample = AppPdrReleaseManagerTest.resource("package");

		// the minor release needs the data model's marker table
		dropTables(target);
		// With the tables dropped, the prerequisite check fails and the run ends with 255.
		assertEquals(255, run(args(target, "-k", minorPackage())), output);
		assertTrue(output.contains("Failed prerequisite checks for Package MMSDM Data Model"), output);

		// none.zip is never written, so this run gets a package path that does not exist.
		assertEquals(255, run(args(target, "-k", tmp.resolve("none.zip").toString())), output);
		assertTrue(output.contains("Detected error: Database config package [" + tmp.resolve("none.zip") + "] does not exist"), output);

		// The same target with a password that cannot match.
		String[] wrongPassword = { target[0], target[1], target[2], "wrong" + target[3] };
		assertEquals(255, run(args(wrongPassword, "-k", sample)), output);
		assertTrue(output.contains("Detected error: Invalid database credentials for Data Model schema"), output);
		assertFalse(output.contains("Exception in thread"), output);

		// --user does not stand in for the required --url
		assertEquals(1, run("-d", target[0], "--user", target[2], "-p", target[3], "-k", sample), output);
		assertTrue(output.contains("Missing required option: u"), output);
	}
}
