package au.com.dorrodor.Pdr.Batcher;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Starts the Batcher programs the README way, each in a JVM of its own (the programs end with
 * System.exit and keep their state in singletons): java -cp <class path> -Dconfig=<file> <main>.
 * The configuration files are read from the test class path (src/test/resources/batcher); they
 * take their folders and port from -Dbatcher.home and -Dbatcher.port, the shipped schemas from
 * -Dbatcher.resources and the test data from -Dbatcher.data.
 */
final class BatcherRun
{
	final Path home;
	final int port;
	/** Further -D settings of the program's JVM (e.g. the URL of a stand-in started by the test). */
	final List<String> settings = new ArrayList<>();
	private Process process;

	BatcherRun(Path theHome) throws IOException
	{
		home = theHome;
		// Port 0 makes the system pick a free port. The socket closes before the Batcher binds the
		// port, so it is only known to be free at this moment.
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
	}

	/**
	 * Uses the given port as it is, without checking that it is free.
	 */
	BatcherRun(Path theHome, int thePort)
	{
		home = theHome;
		port = thePort;
	}

	private List<String> command(String theConfig, String theMain, String... theArgs)
	{
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "-Dbatcher.home=" + home, "-Dbatcher.port=" + port,
				"-Dbatcher.resources=" + folderOf("pdrBatcher.properties"), "-Dbatcher.data=" + folderOf("batcher/local.properties")));
		// The extra settings must come before the main class, since anything after it reaches the
		// program as an argument rather than as a JVM setting.
		cmd.addAll(settings);
		if (theConfig != null)
			cmd.add("-Dconfig=" + theConfig);
		cmd.add(theMain);
		cmd.addAll(List.of(theArgs));
		return cmd;
	}

	/** The folder of a class path resource (main and test resources are folders in both builds). */
	static Path folderOf(String theResource)
	{
		try
		{
			// getSystemResource gives null for a missing resource. The NullPointerException is
			// then rethrown naming the resource. Path.of works here only because the resource is a
			// file in a folder.
			return Path.of(ClassLoader.getSystemResource(theResource).toURI()).getParent();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(theResource, e);
		}
	}

	/** Runs a program to its end in the home folder; returns the exit code, the output is in out.log. */
	int run(String theConfig, String theMain, String... theArgs) throws Exception
	{
		Process p = new ProcessBuilder(command(theConfig, theMain, theArgs)).directory(home.toFile())
				.redirectErrorStream(true).redirectOutput(home.resolve("out.log").toFile()).start();
		// On timeout the process is killed and fail throws, so exitValue is only read for a
		// process that has ended.
		if (!p.waitFor(120, TimeUnit.SECONDS))
		{
			p.destroyForcibly();
			fail(theMain + " did not end");
		}
		return p.exitValue();
	}

	String output() throws IOException
	{
		return Files.readString(home.resolve("out.log"));
	}

	/** Starts AppPdrBatcher with the configuration and waits for its web API. */
	void start(String theConfig) throws Exception
	{
		process = new ProcessBuilder(command(theConfig, AppPdrBatcher.class.getName())).directory(home.toFile())
				.redirectErrorStream(true).redirectOutput(home.resolve("batcher.log").toFile()).start();
		waitFor("the Batcher web API", () -> {
			// Fails at once with the program's log if it has died, rather than polling out the
			// full 60 seconds.
			if (!process.isAlive())
				fail("Batcher ended: " + Files.readString(home.resolve("batcher.log")));
			try
			{
				return status("GET", "/api/app/threads", null) == 200;
			}
			catch (IOException e)
			{
				// Connection refused while the server starts counts as not ready yet.
				return false;
			}
		});
	}

	/** Stops the Batcher as a service manager does (SIGTERM, shutdown hook). */
	void stop() throws Exception
	{
		if (process != null)
		{
			// destroy asks the process to end so its shutdown hook runs. It is killed only if it
			// is still running after 60 seconds.
			process.destroy();
			if (!process.waitFor(60, TimeUnit.SECONDS))
				process.destroyForcibly();
		}
	}

	String log() throws IOException
	{
		return Files.readString(home.resolve("batcher.log"));
	}

	static void waitFor(String theWhat, Callable<Boolean> theCheck) throws Exception
	{
		// Polls every 200 ms for at most 60 seconds.
		long end = System.currentTimeMillis() + 60_000;
		while (!theCheck.call())
		{
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + theWhat);
			Thread.sleep(200);
		}
	}

	int status(String theMethod, String thePath, String theBody) throws IOException
	{
		return request(theMethod, thePath, theBody).code;
	}

	String get(String thePath) throws IOException
	{
		Response r = request("GET", thePath, null);
		assertTrue(r.code == 200, thePath + " gave " + r.code + ": " + r.body);
		return r.body;
	}

	record Response(int code, String body) {}

	Response request(String theMethod, String thePath, String theBody) throws IOException
	{
		HttpURLConnection con = (HttpURLConnection) URI.create("http://localhost:" + port + thePath).toURL().openConnection();
		con.setRequestMethod(theMethod);
		con.setConnectTimeout(2000);
		con.setReadTimeout(60000);
		if (theBody != null)
		{
			// setDoOutput must come before getOutputStream, and only a request with a body sets
			// it.
			con.setDoOutput(true);
			con.getOutputStream().write(theBody.getBytes(StandardCharsets.UTF_8));
		}
		try
		{
			int code = con.getResponseCode();
			// getInputStream throws for codes of 400 and above, so their body is read from the
			// error stream. That stream is null when there is no body, which gives "".
			var in = code < 400 ? con.getInputStream() : con.getErrorStream();
			return new Response(code, in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		finally
		{
			con.disconnect();
		}
	}

	/** Writes a file (making its folder) and returns its path. */
	Path write(String theRelPath, String theContent) throws IOException
	{
		Path f = home.resolve(theRelPath);
		Files.createDirectories(f.getParent());
		Files.writeString(f, theContent);
		return f;
	}
}
