/*
 * Runs the built installer end to end against real services and checks the files, database objects
 * and console text it leaves. A single @BeforeAll loads the PostgreSQL settings, creates the
 * Loader tables when they are absent, starts an in-process FTP server, picks a free web port and
 * builds a previous installation. It then runs one console install and keeps the result in the
 * static console field. Five tests only read that result and the installed folder. The three
 * unattended tests each build their own auto-install file from a template by text substitution and
 * run the installer again into a separate folder.
 */
package au.com.dorrodor.izpack.install;

import static org.junit.jupiter.api.Assertions.*;

import au.com.dorrodor.Common.Cryptography.CryptProviderFactory;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The installer that "mvn package" builds (target/pdr-installer.jar, izpack/install.xml), run as a
 * user would: over a previous installation in a temporary folder, answering its console panels on
 * standard input, against the local PostgreSQL (src/test/resources/db) and an FTP server on this
 * machine's FTP port; then unattended (auto-install.xml): with a wrong database password, and as a fresh install onto an
 * empty database and an upgrade.
 */
class InstallerIT
{
	@TempDir
	static Path tmp;
	static FtpServer ftp;
	/**
	 * PostgreSQL settings from the test resource; install may replace the URL, user and password
	 * with system properties.
	 */
	static Properties db = new Properties();
	static Path install;
	static int webPort;
	static Run console;

	/**
	 * Exit value and the combined console output of one installer run.
	 */
	record Run(int exitCode, String output) {}

	@BeforeAll
	static void install() throws Exception
	{
		try (InputStream in = InstallerIT.class.getResourceAsStream("/db/postgresql.properties")) {
			db.load(in);
		}
		for (String k : new String[] { "url", "user", "password" })   // -Ddb.postgresql.url (user, password), as DbTestServers
			db.setProperty("db_" + k, System.getProperty("db.postgresql." + k, db.getProperty("db_" + k)));
		if (!tableExists(db.getProperty("db_url"), "PDR_REPORT_RECORDS"))   // the Loader's tables, which the database panel checks in the management schema
			assertTrue(new runSQLScript().run(null, new String[] { "InstallerIT", "1", db.getProperty("db_url"), db.getProperty("db_user"),
					db.getProperty("db_password"), db.getProperty("db_driver"), db.getProperty("db_handler"), "004_dorrodor/src/main/resources/sql/loader/postgresql/pdr_loader_tables.sql" }));
		// Started before the console install so the installer's FTP check has a server to connect
		// to.
		ftp = startFtpServer(tmp.resolve("ftp"));
		// A free port for the web port answer; the socket closes at once so the installer can find
		// that port available.
		try (ServerSocket s = new ServerSocket(0)) {
			webPort = s.getLocalPort();
		}
		install = previousInstallation(tmp.resolve("loader"));
		// Each line answers one console prompt in the order the panels ask, and an empty line
		// accepts that prompt's default, so adding or moving a panel shifts every later answer.
		// The trailing newline ends the last answer.
		String answers = String.join("\n", "1", install.toString(), "Y", "1",
				"", packageCopy().toString(), "1",                                                  // Java runtime, database package
				"Y", "Y", "1",                                                                      // packs
				"", "", db.getProperty("db_user"), db.getProperty("db_password"), "", "", "1",      // database
				"127.0.0.1", "installer", "secret", "", String.valueOf(webPort), stagingFolder().toString(), script(), "1",
				"1",                                                                                // review of the settings
				"N") + "\n";                                                                        // no automatic installation script
		// Run once and shared, so the tests that read console do not depend on one another's
		// order.
		console = runInstaller(answers, "-console");
	}

	@AfterAll
	static void stopFtpServer()
	{
		ftp.stop();
	}

	static FtpServer startFtpServer(Path home) throws Exception
	{
		Files.createDirectories(home.resolve("inbox"));
		FtpServerFactory sf = new FtpServerFactory();
		ListenerFactory lf = new ListenerFactory();
		lf.setServerAddress("127.0.0.1");
		// Listens only on the loopback address at the standard FTP port, the host the console
		// answers give.
		lf.setPort(21);
		sf.addListener("default", lf.createListener());
		BaseUser user = new BaseUser();
		// The single account whose name and password the console answers use; its home folder
		// holds inbox.
		user.setName("installer");
		user.setPassword("secret");
		user.setHomeDirectory(home.toString());
		sf.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		sf.getUserManager().save(user);
		FtpServer server = sf.createServer();
		server.start();
		return server;
	}

	/** The folder of an earlier installation: its settings, an old library and a temporary file. */
	static Path previousInstallation(Path dir) throws Exception
	{
		Path source = Paths.get(InstallerIT.class.getResource("/izpack/previous").toURI());
		try (Stream<Path> files = Files.walk(source)) {
			for (Path f : files.filter(Files::isRegularFile).toList()) {
				Path target = dir.resolve(source.relativize(f).toString());
				Files.createDirectories(target.getParent());
				// Each regular file is copied with @DB_URL@ replaced by the test database URL, so
				// the previous settings point at a reachable database.
				Files.writeString(target, Files.readString(f).replace("@DB_URL@", db.getProperty("db_url")));
			}
		}
		Files.createDirectories(dir.resolve("lib"));
		// old.jar and logs/old.tmp are the files the upgrade must remove and notes.txt the one it
		// must keep, as the first test checks.
		Files.writeString(dir.resolve("lib/old.jar"), "old");
		Files.writeString(dir.resolve("lib/notes.txt"), "kept");
		Files.createDirectories(dir.resolve("logs"));
		Files.writeString(dir.resolve("logs/old.tmp"), "temporary");
		return dir;
	}

	static Path packageCopy() throws Exception
	{
		Path source = Paths.get(InstallerIT.class.getResource("/datamodel/package").toURI());
		// A new copy on every call, so no installer run alters the bundled package or another
		// run's copy.
		Path copy = Files.createTempDirectory(tmp, "package");
		try (Stream<Path> files = Files.walk(source)) {
			for (Path f : files.toList()) {
				// The walk visits each folder before its contents, so Files.copy creates a folder
				// before any file lands in it. The root replaces the empty temp folder, which
				// REPLACE_EXISTING allows.
				Files.copy(f, copy.resolve(source.relativize(f).toString()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
		}
		return copy;
	}

	static Path stagingFolder() throws Exception
	{
		// createTempDirectory adds a random suffix to the prefix, so every call yields a new
		// folder whose name starts with stage.
		Path stage = Files.createTempDirectory(tmp, "stage");
		for (String d : List.of("Reports", "Request", "ReportsTrickle"))
			Files.createDirectory(stage.resolve(d));
		return stage;
	}

	static String script() throws Exception
	{
		// The absolute path of the check script, which the console test expects to see named as
		// skipped.
		return Paths.get(InstallerIT.class.getResource("/izpack/install-check.sql").toURI()).toString();
	}

	/** Runs the installer unattended (auto-install.xml, then its text replaced as in pairs of edits) into the folder, with the database, management schema, password and "MMSDM Data Model" pack given. */
	static Run autoInstall(Path target, String url, String schema, String password, boolean dataModel, String... edits) throws Exception
	{
		// Every placeholder is replaced at each occurrence, and each call makes its own package
		// copy and staging folder.
		String auto = new String(InstallerIT.class.getResourceAsStream("/izpack/auto-install.xml").readAllBytes())
				.replace("@INSTALL@", target.toString()).replace("@JRE@", System.getProperty("java.home"))
				.replace("@PACKAGE@", packageCopy().toString()).replace("@DATA_MODEL@", String.valueOf(dataModel))
				.replace("@DB_URL@", url).replace("@SCHEMA@", schema).replace("@DB_USER@", db.getProperty("db_user"))
				.replace("@DB_PASSWORD@", password).replace("@PORT@", String.valueOf(webPort)).replace("@STAGE@", stagingFolder().toString());
		// The edits apply to the already substituted text, so a search string can match a value
		// put in above, such as the web_server_port entry built from webPort.
		for (int i = 0; i < edits.length; i += 2)
			auto = auto.replace(edits[i], edits[i + 1]);
		// Every unattended run overwrites the same tmp/auto-install.xml.
		Path file = tmp.resolve("auto-install.xml");
		Files.writeString(file, auto);
		// No console answers are needed; the installer's only argument is the file's path.
		return runInstaller("", file.toString());
	}

	static boolean tableExists(String url, String table) throws Exception
	{
		try (Connection c = DriverManager.getConnection(url, db.getProperty("db_user"), db.getProperty("db_password"));
				ResultSet rs = c.getMetaData().getTables(null, "public", table.toLowerCase(), null)) {
			return rs.next();
		}
	}

	/** Runs the installer jar in a JVM of its own that has a web proxy set. */
	static Run runInstaller(String stdin, String... args) throws Exception
	{
		// The jar path is made absolute against the test's working folder, because the child's
		// working folder is tmp. The proxy properties give the installer a web proxy to find,
		// which the first test expects install.log to report.
		List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=3128", "-jar", Paths.get("target", "pdr-installer.jar").toAbsolutePath().toString()));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).directory(tmp.toFile()).redirectErrorStream(true).start();
		// Writes all of standard input and closes it before reading, so the installer reaches end
		// of input after its last answer. The output is read to its end before waitFor, so a full
		// pipe cannot stall the child.
		p.getOutputStream().write(stdin.getBytes());
		p.getOutputStream().close();
		String output = new String(p.getInputStream().readAllBytes());
		// Fails the test if the installer has not exited within five minutes after its output
		// ends.
		assertTrue(p.waitFor(5, TimeUnit.MINUTES));
		return new Run(p.exitValue(), output);
	}

	static Properties properties(Path folder, String file) throws Exception
	{
		Properties p = new Properties();
		try (InputStream in = Files.newInputStream(folder.resolve(file))) {
			p.load(in);
		}
		return p;
	}

	/** The Loader's connection test (AppPdrLoaderConnectionTest -s internal) accepts the installed folder's configuration. */
	static void assertLoaderConnectionTestPasses(Path target) throws Exception
	{
		// The installed config folder comes first on the class path, so the connection test finds
		// its settings before any copy on the test class path; it runs from the installed folder.
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				target.resolve("config") + File.pathSeparator + System.getProperty("java.class.path"),
				"au.com.dorrodor.Pdr.Loader.AppPdrLoaderConnectionTest", "-s", "internal").directory(target.toFile()).redirectErrorStream(true).start();
		String output = new String(p.getInputStream().readAllBytes());
		// The connection test must exit 0; its output becomes the failure message.
		assertEquals(0, p.waitFor(), output);
	}

	@Test
	void previousInstallationIsBackedUpAndItsSettingsAndProxyAreFound() throws Exception
	{
		String output = console.output();
		assertEquals(0, console.exitCode(), output);
		Path backup;
		try (Stream<Path> dirs = Files.list(tmp)) {
			// The backup is the first tmp entry whose name starts with loader_; orElseThrow fails
			// the test when there is none.
			backup = dirs.filter(d -> d.getFileName().toString().startsWith("loader_")).findFirst().orElseThrow();
		}
		// The backup keeps the old settings, whose driver value comes from the
		// previous-installation resource.
		assertTrue(Files.readString(backup.resolve("config/pdrLoader.properties")).contains("db_driver=org.old.Driver"));
		assertTrue(Files.exists(backup.resolve("lib/old.jar")));
		// The upgrade removed old.jar and the temporary log file but kept notes.txt.
		assertFalse(Files.exists(install.resolve("lib/old.jar")));
		assertTrue(Files.exists(install.resolve("lib/notes.txt")));
		assertFalse(Files.exists(install.resolve("logs/old.tmp")));
		assertTrue(output.contains("Backup of the previous installation: " + backup), output);

		List<String> log = Files.readAllLines(install.resolve("logs/install.log"));
		assertEquals(List.of(db.getProperty("db_url").replaceFirst("jdbc:postgresql://(.+):(\\d+)/(\\w+).*", "database host $1 port $2 name $3"), "thread check interval 7", "web proxy localhost port 3128",
				"database logins: user true administrator false"), log);
	}

	@Test
	void settingsAreMergedUpdatedAndThePasswordIsEncryptedWithTheNewKey() throws Exception
	{
		Properties settings = properties(install, "config/pdrLoader.properties");
		Properties keys = properties(install, "config/pdr_key.properties");
		assertEquals("LOADER1", settings.getProperty("instance_identifier"));
		assertEquals("org.postgresql.Driver", settings.getProperty("db_driver"));
		assertEquals("2", settings.getProperty("file_load_threads"));
		// db_user, web_server_port and loader_internal_dir carry the console answers; the staging
		// folder check is a prefix match because of the random suffix.
		assertEquals(db.getProperty("db_user"), settings.getProperty("db_user"));
		assertEquals(String.valueOf(webPort), settings.getProperty("web_server_port"));
		assertTrue(settings.getProperty("loader_internal_dir").startsWith(tmp.resolve("stage").toString()));
		assertEquals("NEMP.WORLD,SAMPLE,127.0.0.1", settings.getProperty("instance_data_sources"));

		// Only the format of the new key file is checked: hash and kspwd must be 64 upper-case hex
		// digits, and hmac must be 32.
		assertTrue(keys.getProperty("hash").matches("[0-9A-F]{64}"), keys.toString());
		assertTrue(keys.getProperty("hmac").matches("[0-9A-F]{32}"), keys.toString());
		assertTrue(keys.getProperty("kspwd").matches("[0-9A-F]{64}"), keys.toString());
		String encrypted = settings.getProperty("db_password");
		// The password is stored as ${encrypted:<cipher text>}. substring(12, length - 1) strips
		// the 12-character prefix and the closing brace, and decrypting with the provider for the
		// new hash must give back the database password.
		assertTrue(encrypted.startsWith("${encrypted:") && encrypted.endsWith("}"), encrypted);
		assertEquals(db.getProperty("db_password"),
				CryptProviderFactory.getInstance().getProvider(keys.getProperty("hash")).decrypt(encrypted.substring(12, encrypted.length() - 1)));
	}

	@Test
	void databaseIsCheckedAndTheScriptSkippedWhereTheLoaderTablesExist() throws Exception
	{
		String output = console.output();
		assertTrue(output.contains("Successfully validated database credentials for Data Model schema"), output);
		assertTrue(output.contains("Confirmed database connection"), output);
		// The Loader tables created in setup make the installer skip the check script, yet the
		// Loader tables script is still installed under sql/.
		assertTrue(output.contains("Table PDR_REPORT_RECORDS exists, skipping SQL script " + script()), output);
		assertTrue(Files.exists(install.resolve("sql/pdr_loader_tables.sql")));
	}

	@Test
	void ftpServerAndWebPortAreChecked()
	{
		String output = console.output();
		assertTrue(output.contains("Confirmed FTP connection"), output);
		assertTrue(output.contains("Confirmed web server port " + webPort + " available"), output);
	}

	@Test
	void reviewPanelShowsTheInstalledSettings()
	{
		String output = console.output();
		// The settings line is searched only after the review heading, so a match earlier in the
		// output does not count.
		int review = output.indexOf("Perform External Processes");
		assertTrue(review > 0, output);
		assertTrue(output.indexOf("instance_data_sources=NEMP.WORLD,SAMPLE,127.0.0.1", review) > 0, output);
		assertTrue(output.contains("Console installation done"), output);
	}

	@Test
	void wrongDatabasePasswordStopsTheUnattendedInstall() throws Exception
	{
		// Uses a folder of its own and a password with a prefix added, so the console install's
		// folder and settings are untouched.
		Path target = previousInstallation(tmp.resolve("wrong"));
		Run run = autoInstall(target, db.getProperty("db_url"), "public", "wrong" + db.getProperty("db_password"), true);
		assertEquals(1, run.exitCode(), run.output());
		assertTrue(run.output().contains("[ ERROR: Invalid database credentials for Data Model schema"), run.output());
		assertTrue(run.output().contains("[ Automated installation FAILED! ]"), run.output());
		// The failed run leaves no sql folder in the target.
		assertFalse(Files.exists(target.resolve("sql")));
	}

	/**
	 * Unattended, a fresh install onto an empty database (management schema blank) and an upgrade (on the database that
	 * holds the Loader tables) each run the default Loader tables script and leave a configuration that the Loader's
	 * connection test accepts from the installed folder; the "MMSDM Data Model" pack, where selected, applies the package's tables.
	 * Given no web server port, a fresh install takes the shipped config's (18191), an upgrade the previous installation's.
	 */
	@ParameterizedTest
	@CsvSource({"fresh, false, ''", "upgrade, true, public"})
	void unattendedInstallLeavesAWorkingConfigurationAndAppliesTheSelectedDataModel(String kind, boolean dataModel, String schema) throws Exception
	{
		String url = db.getProperty("db_url");
		try (Connection c = DriverManager.getConnection(url, db.getProperty("db_user"), db.getProperty("db_password"))) {
			// TRADINGPRICE is dropped first so that, afterwards, its presence shows whether the
			// data model pack ran.
			c.createStatement().execute("drop table if exists TRADINGPRICE");
			if (kind.equals("fresh")) {   // an empty database
				c.createStatement().execute("drop database if exists pdr_installer_empty");
				c.createStatement().execute("create database pdr_installer_empty");
				url = url.replaceFirst("/\\w+(?=\\?|$)", "/pdr_installer_empty");
			}
		}
		// The fresh run installs into a new folder; the upgrade gets a previous installation to
		// back up.
		Path target = kind.equals("fresh") ? tmp.resolve(kind) : previousInstallation(tmp.resolve(kind));
		// The edit removes the template's web_server_port entry, so the installer must choose the
		// port itself.
		Run run = autoInstall(target, url, schema, db.getProperty("db_password"), dataModel, "<entry key=\"web_server_port\" value=\"" + webPort + "\"/>", "");
		assertEquals(0, run.exitCode(), run.output());
		// The backup line must appear for the upgrade and only there.
		assertEquals(kind.equals("upgrade"), run.output().contains("Backup of the previous installation"), run.output());
		assertTrue(tableExists(url, "PDR_REPORT_RECORDS"), run.output());
		// TRADINGPRICE must exist exactly when the pack was selected.
		assertEquals(dataModel, tableExists(url, "TRADINGPRICE"), run.output());

		assertLoaderConnectionTestPasses(target);
		assertEquals(url, properties(target, "config/pdrLoader.properties").getProperty("db_url"));
		assertEquals(kind.equals("fresh") ? "18191" : "18000", properties(target, "config/pdrLoader.properties").getProperty("web_server_port"));
	}

	/** Database type MYSQL onto an empty MariaDB database, schemas blank: the MySQL driver, handler, date formats, no tablespaces and Loader tables script. */
	@Test
	void unattendedMySQLInstallLeavesAWorkingMySQLConfiguration() throws Exception
	{
		Properties my = new Properties();
		try (InputStream in = InstallerIT.class.getResourceAsStream("/db/mariadb.properties")) {
			my.load(in);
		}
		// An empty MariaDB database replaces any earlier one of the same name.
		try (Connection c = DriverManager.getConnection(my.getProperty("db_url"), my.getProperty("db_user"), my.getProperty("db_password"))) {
			c.createStatement().execute("drop database if exists pdr_installer_mysql");
			c.createStatement().execute("create database pdr_installer_mysql");
		}
		Path target = tmp.resolve("mysql");
		// The URL switches to the mysql: scheme and to the new database. The edits turn the
		// template's POSTGRESQL into MYSQL and blank every "public" value, matching the blank
		// schema argument.
		Run run = autoInstall(target, my.getProperty("db_url").replace("mariadb:", "mysql:").replace("/pdrtest", "/pdr_installer_mysql"), "",
				my.getProperty("db_password"), false, "POSTGRESQL", "MYSQL", "\"public\"", "\"\"");
		assertEquals(0, run.exitCode(), run.output());
		Properties settings = properties(target, "config/pdrLoader.properties");
		assertEquals("com.mysql.cj.jdbc.Driver", settings.getProperty("db_driver"));
		assertEquals("au.com.dorrodor.Common.Database.DbHandlerMySQL", settings.getProperty("db_handler"));
		assertEquals("%Y/%m/%d %H:%i:%s", settings.getProperty("db_date_format"));
		assertEquals("%Y/%m/%d %H:%i:%s", settings.getProperty("db_timestamp_format"));
		// The default makes an absent property count the same as an empty one.
		assertEquals("", settings.getProperty("db_tablespaces_to_report", ""));
		// The installed Loader tables script must be the MariaDB variant, recognised by its text.
		assertTrue(Files.readString(target.resolve("sql/pdr_loader_tables.sql")).contains("MariaDB"));

		assertLoaderConnectionTestPasses(target);
	}
}
