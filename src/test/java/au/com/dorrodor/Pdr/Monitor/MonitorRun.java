/*
 * Drives the Monitor programs and the Batcher in separate JVMs and talks to them over JDBC and
 * HTTP. The constructor loads one database's connection settings from db/<name>.properties on the
 * class path and reserves a free port for the Batcher. Those settings feed both the direct SQL
 * helpers and the -Dmonitor.db.* options passed to each child JVM. startBatcher and startMonitor
 * return once each log shows the web server started, and stopAll ends both; run instead waits for
 * a program to exit and returns its exit code and captured output. The static request, login and
 * get helpers reach the Monitor at BASE, carrying the session cookie that login returns.
 */
package au.com.dorrodor.Pdr.Monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Starts the Monitor programs the README way, each in a JVM of its own (they end with System.exit):
 * java -cp <class path> -Dconfig=monitor/pdrMonitorTest.xml -Dmonitor.db.*=<test database> <main>.
 * Also starts the Batcher they watch (monitor/batcher.properties), with its own copy of the key file
 * first on its class path, so that cycling its key leaves the shipped pdr_key.properties alone.
 */
final class MonitorRun
{
	/**
	 * A relative path, so it resolves against the working folder the Monitor JVMs inherit from the
	 * test run, since run and startMonitor set none.
	 */
	static final String CONFIG = "monitor/pdrMonitorTest.xml";
	/**
	 * The HTTP helpers prefix every API path with this base.
	 */
	static final String BASE = "http://localhost:18196";

	final String db;
	/**
	 * Read for db_url, db_user, db_password, db_handler, db_driver, db_date_format and
	 * db_timestamp_format.
	 */
	final Properties dbProps = new Properties();
	/**
	 * Per-run folder that receives each program's log and the Batcher's working tree.
	 */
	final Path home;
	final int batcherPort;
	/**
	 * Held so stopAll can end them; each stays null until its start method runs, and stop
	 * tolerates that.
	 */
	private Process monitor;
	private Process batcher;

	MonitorRun(String theDb, Path theHome) throws IOException
	{
		db = theDb;
		home = theHome;
		// A missing resource gives a null stream, and Properties.load then throws
		// NullPointerException, so construction fails for an unknown database name.
		try (InputStream in = ClassLoader.getSystemResourceAsStream("db/" + theDb + ".properties"))
		{
			dbProps.load(in);
		}
		// Binding port 0 lets the OS pick a free port; the socket closes at once so the Batcher
		// can bind that number later.
		try (ServerSocket s = new ServerSocket(0))
		{
			batcherPort = s.getLocalPort();
		}
	}

	Connection jdbc() throws Exception
	{
		// Opens a new connection on each call; callers own it and close it.
		return DriverManager.getConnection(dbProps.getProperty("db_url"), dbProps.getProperty("db_user"), dbProps.getProperty("db_password"));
	}

	void sql(String... theStatements) throws Exception
	{
		// The statements run in order on one connection; the first failure throws and skips the
		// rest, while earlier ones stay applied under the driver's default auto-commit.
		try (Connection c = jdbc(); Statement s = c.createStatement())
		{
			for (String stmt : theStatements)
				s.execute(stmt);
		}
	}

	/** The first column of the first row of a query, as text (null when no row) */
	String value(String theQuery) throws Exception
	{
		try (Connection c = jdbc(); Statement s = c.createStatement(); ResultSet r = s.executeQuery(theQuery))
		{
			// Only the first row is read; any further rows are ignored.
			return r.next() ? r.getString(1) : null;
		}
	}

	/**
	 * Builds the command for the same java executable as the test JVM. The -D options must come
	 * before the main class, because anything after it becomes a program argument.
	 */
	private List<String> java(String theClassPathPrefix, String theMain, List<String> theProps, String... theArgs)
	{
		// The prefix is joined directly to the class path, so it must be empty or end in its own
		// separator, as startBatcher's key folder plus ':' does.
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", theClassPathPrefix + System.getProperty("java.class.path")));
		cmd.addAll(theProps);
		cmd.add(theMain);
		cmd.addAll(List.of(theArgs));
		return cmd;
	}

	private List<String> monitorProps()
	{
		// Maps the test database's property names onto the Monitor's monitor.db.* options; db_user
		// and db_password are not among them.
		return List.of("-Dconfig=" + CONFIG, "-Dmonitor.home=" + home,
				"-Dmonitor.db.handler=" + dbProps.getProperty("db_handler"), "-Dmonitor.db.driver=" + dbProps.getProperty("db_driver"),
				"-Dmonitor.db.url=" + dbProps.getProperty("db_url"), "-Dmonitor.db.date=" + dbProps.getProperty("db_date_format"),
				"-Dmonitor.db.timestamp=" + dbProps.getProperty("db_timestamp_format"));
	}

	/**
	 * Exit value plus the combined standard output and error of one finished program.
	 */
	record Result(int code, String output) {}

	/** Runs a Monitor program to its end (working folder: the repository, as in the README) */
	Result run(Class<?> theMain, String... theArgs) throws Exception
	{
		// The log is named after the main class, and redirectOutput truncates it, so a second run
		// of the same program in one home replaces the first log.
		Path log = home.resolve(theMain.getSimpleName() + ".log");
		// Standard error is merged into standard output and both go to a file rather than a pipe,
		// so the child cannot block on a full buffer while waitFor runs.
		Process p = new ProcessBuilder(java("", theMain.getName(), monitorProps(), theArgs)).redirectErrorStream(true).redirectOutput(log.toFile()).start();
		// After 120 seconds the process is killed and fail throws, so exitValue is only read from
		// a process that has ended.
		if (!p.waitFor(120, TimeUnit.SECONDS))
		{
			p.destroyForcibly();
			fail(theMain.getSimpleName() + " did not end");
		}
		// The log is read only after exit, when the child has finished writing it.
		return new Result(p.exitValue(), Files.readString(log));
	}

	void startBatcher() throws Exception
	{
		Path keys = Files.createDirectories(home.resolve("batcher/keys"));
		try (InputStream in = ClassLoader.getSystemResourceAsStream("pdr_key.properties"))
		{
			// Files.copy without REPLACE_EXISTING throws if a key file is already present, so
			// startBatcher can run only once per home.
			Files.copy(in, keys.resolve("pdr_key.properties"));
		}
		for (String d : new String[] { "holding", "error", "perf", "in" })
			Files.createDirectories(home.resolve("batcher/" + d));
		// The Batcher runs with batcher/ as its working folder, its key folder first on the class
		// path and the port reserved in the constructor.
		batcher = new ProcessBuilder(java(keys + ":", "au.com.dorrodor.Pdr.Batcher.AppPdrBatcher",
				List.of("-Dconfig=monitor/batcher.properties", "-Dbatcher.home=" + home.resolve("batcher"), "-Dbatcher.port=" + batcherPort)))
				.directory(home.resolve("batcher").toFile()).redirectErrorStream(true).redirectOutput(home.resolve("batcher.log").toFile()).start();
		// redirectOutput creates batcher.log when the process starts, so readString finds the file
		// from the first poll.
		waitFor("the Batcher", () -> Files.readString(home.resolve("batcher.log")).contains("Started web server"));
	}

	void startMonitor() throws Exception
	{
		monitor = new ProcessBuilder(java("", AppPdrMonitor.class.getName(), monitorProps())).redirectErrorStream(true)
				.redirectOutput(home.resolve("monitor.log").toFile()).start();
		// Unlike the Batcher wait, this check fails at once with the Monitor's log if its process
		// has already ended, instead of waiting out the full timeout.
		waitFor("the Monitor web API", () -> {
			if (!monitor.isAlive())
				fail("Monitor ended: " + Files.readString(home.resolve("monitor.log")));
			return Files.readString(home.resolve("monitor.log")).contains("Started web server");
		});
	}

	/**
	 * Asks the process to end, then kills it if it is still running after 60 seconds; null means
	 * it was never started.
	 */
	static void stop(Process theProcess) throws Exception
	{
		if (theProcess != null)
		{
			theProcess.destroy();
			if (!theProcess.waitFor(60, TimeUnit.SECONDS))
				theProcess.destroyForcibly();
		}
	}

	void stopAll() throws Exception
	{
		stop(monitor);
		stop(batcher);
	}

	/**
	 * Polls the check every 250 ms until it returns true. An exception from the check propagates,
	 * and passing the 90-second deadline fails the test.
	 */
	static void waitFor(String theWhat, Callable<Boolean> theCheck) throws Exception
	{
		long end = System.currentTimeMillis() + 90_000;
		while (!theCheck.call())
		{
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + theWhat);
			Thread.sleep(250);
		}
	}

	record Response(int code, String body, String cookie) {}

	static Response request(String theMethod, String theUrl, String theBody, String theCookie) throws IOException
	{
		HttpURLConnection con = (HttpURLConnection) URI.create(theUrl).toURL().openConnection();
		con.setRequestMethod(theMethod);
		con.setConnectTimeout(5000);
		con.setReadTimeout(60000);
		// Only the session cookie is sent, as session=<key>.
		if (theCookie != null)
			con.setRequestProperty("Cookie", "session=" + theCookie);
		if (theBody != null)
		{
			con.setDoOutput(true);
			// The body is written as UTF-8 with no Content-Type header set.
			con.getOutputStream().write(theBody.getBytes(StandardCharsets.UTF_8));
		}
		try
		{
			int code = con.getResponseCode();
			// HttpURLConnection throws from getInputStream for status 400 and above, so those
			// bodies come from getErrorStream, which may be null; a null stream becomes an empty
			// body.
			InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
			String cookie = con.getHeaderField("Set-Cookie");
			// Keeps only the value between session= and the first ';', so "session=abc; Path=/"
			// gives "abc". A Set-Cookie header that does not start with session= is returned
			// unchanged.
			if (cookie != null && cookie.startsWith("session="))
				cookie = cookie.substring("session=".length(), cookie.indexOf(';'));
			return new Response(code, in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8), cookie);
		}
		finally
		{
			// Releases the connection on every path, including a failed read of the response.
			con.disconnect();
		}
	}

	/** Logs in to the Monitor and returns the session key */
	static String login(String theUser, String thePassword) throws IOException
	{
		// The JSON is built by concatenation, so the user and password must not contain quotes or
		// backslashes.
		Response r = request("POST", BASE + "/api/authentication/login", "{\"Username\":\"" + theUser + "\",\"Password\":\"" + thePassword + "\"}", null);
		assertEquals(200, r.code(), r.body());
		// Null when the response set no cookie.
		return r.cookie();
	}

	static String get(String thePath, String theSession) throws IOException
	{
		// Any status other than 200 fails the test, with the path and the body as the message.
		Response r = request("GET", BASE + thePath, null, theSession);
		assertEquals(200, r.code(), thePath + ": " + r.body());
		return r.body();
	}
}
