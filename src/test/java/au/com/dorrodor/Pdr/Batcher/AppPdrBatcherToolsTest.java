/*
 * Runs each command-line tool of the Batcher in a separate JVM through BatcherRun.run, with a
 * fresh temporary home per test, and checks the exit status and the printed output. The last test
 * starts the Windows service class under its AbstractService host and stops the host from a second
 * thread once a file has been delivered.
 */
package au.com.dorrodor.Pdr.Batcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.com.dranedex.Pdr.Batcher.AppPdrBatcherService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.boris.winrun4j.AbstractService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Batcher's command line tools, each run the README way in a JVM of its own, and the Windows
 * service entry AppPdrBatcherService run by the host of its stand-in base.
 */
class AppPdrBatcherToolsTest
{
	/**
	 * Not static, so each test gets a folder of its own.
	 */
	@TempDir
	Path home;

	@Test
	void connectionTestChecksTheDataSources() throws Exception
	{
		BatcherRun r = new BatcherRun(home);
		// Both folders of the local data sources are created, and the test expects the connection
		// check to succeed once they exist.
		Files.createDirectories(home.resolve("remote"));
		Files.createDirectories(home.resolve("local"));
		String main = AppPdrBatcherConnectionTest.class.getName();
		assertEquals(0, r.run(null, main, "-c", "batcher/local.properties"), r.output());
		assertTrue(r.output().contains("Successfully connected to data source [remote]"));
		// A source list holding a name that is not configured gives exit status 1.
		assertEquals(1, r.run(null, main, "-c", "batcher/local.properties", "-s", "remote,nosuch"));
	}

	@Test
	void encryptionHelperEncryptsAndDecrypts() throws Exception
	{
		BatcherRun r = new BatcherRun(home);
		assertEquals(0, r.run(null, AppPdrBatcherEncryptionHelper.class.getName(), "s3cret"), r.output());
		// The encrypted text is printed after "Returns - " and is only checked to differ from the
		// input.
		Matcher m = Pattern.compile("Returns - (\\S+)").matcher(r.output());
		assertTrue(m.find(), r.output());
		assertNotEquals("s3cret", m.group(1));
		assertTrue(r.output().contains("Decrypting - s3cret"));
		// Without an argument the helper exits with status 1.
		assertEquals(1, r.run(null, AppPdrBatcherEncryptionHelper.class.getName()));
	}

	@Test
	void schemaValidateChecksXmlAndJson() throws Exception
	{
		BatcherRun r = new BatcherRun(home);
		String main = AppPdrBatcherSchemaValidate.class.getName();
		String header = "<?xml version=\"1.0\"?><ase:aseXML xmlns:ase=\"urn:aseXML:r38\"><Header><From>A</From><To>B</To><MessageID>M</MessageID>";
		Path good = r.write("good.xml", header + "<MessageDate>2024-01-01T10:00:00+10:00</MessageDate><TransactionGroup>SORD</TransactionGroup>"
				+ "</Header><Transactions/></ase:aseXML>");
		// bad.xml differs from good.xml only by lacking MessageDate.
		Path bad = r.write("bad.xml", header + "<TransactionGroup>SORD</TransactionGroup></Header><Transactions/></ase:aseXML>");
		assertEquals(0, r.run(null, main, "-c", "batcher/tools.properties", "-i", good.toString(), "-s", "asexml"), r.output());
		assertEquals(1, r.run(null, main, "-c", "batcher/tools.properties", "-i", bad.toString(), "-s", "asexml"));
		Path json = r.write("read.json", "{\"nmi\":\"NMI1234567\",\"read\":1.5}");
		Path badJson = r.write("bad.json", "{\"nmi\":\"short\",\"read\":-1}");
		assertEquals(0, r.run(null, main, "-c", "batcher/tools.properties", "-i", json.toString(), "-s", "TEST", "-r", "Reading"), r.output());
		assertEquals(1, r.run(null, main, "-c", "batcher/tools.properties", "-i", badJson.toString(), "-s", "TEST", "-r", "Reading"));
		// a JSON input needs the resource
		assertEquals(1, r.run(null, main, "-c", "batcher/tools.properties", "-i", json.toString(), "-s", "TEST"));
	}

	@Test
	void serviceRunsTheBatcherUntilTheHostStopsIt() throws Exception
	{
		BatcherRun r = new BatcherRun(home);
		for (String d : new String[] {"holding", "error", "perf"})
			Files.createDirectories(home.resolve(d));
		r.write("remote/consumer/s.csv", "x,old\n");
		// The stopper thread waits for the delivery and checks that the web API answers, then
		// destroys the child processes of this JVM, the service host, in finally so the host is
		// stopped whatever happens.
		Thread stopper = new Thread(() -> {
			try
			{
				BatcherRun.waitFor("delivery", () -> Files.exists(home.resolve("local/consumer/out_s.csv")));
				assertEquals(200, r.status("GET", "/api/app/threads", null));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				// ProcessHandle.destroy asks for normal termination, which on Unix is SIGTERM, so
				// the host exits with 128 + 15 = 143.
				ProcessHandle.current().children().forEach(ProcessHandle::destroy);
			}
		});
		stopper.start();
		// the host stopped by SIGTERM (143) asks the service to stop and waits for serviceMain to return
		assertEquals(143, r.run("batcher/local.properties", AbstractService.class.getName(), AppPdrBatcherService.class.getName()), r.output());
		assertTrue(Files.exists(home.resolve("local/consumer/out_s.csv")));
		assertTrue(r.output().contains("serviceMain returned 0") && r.output().contains("pdrBatcher stopped"), r.output());
	}
}
