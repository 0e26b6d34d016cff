/*
 * Runs one shared Batcher against a temporary home folder and checks each configured job through
 * the files it moves and the HTTP answers it gives. start creates the holding, error and perf
 * folders and seeds every remote and local input before the Batcher starts, so each test finds its
 * input already in place; stop shuts the Batcher down after the last test. The tests share one
 * running Batcher and one folder and may run in any order, so each one waits through
 * BatcherRun.waitFor for the state it needs instead of relying on another test. The restart test
 * uses its own Batcher in a separate folder.
 */
package au.com.dorrodor.Pdr.Batcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * AppPdrBatcher started once with batcher/local.properties (local and memory data sources, one
 * thread per job): the thread modes, the schedule modes, the handler rules and the web API.
 */
class AppPdrBatcherLocalTest
{
	/**
	 * Being static, JUnit creates this folder once for the whole class, before start runs, and
	 * every test sees the same one.
	 */
	@TempDir
	static Path home;

	/**
	 * The single Batcher started in start and stopped in stop; the tests read its folder and call
	 * its web API.
	 */
	static BatcherRun b;

	@BeforeAll
	static void start() throws Exception
	{
		b = new BatcherRun(home);
		// These folders exist before start is called; the restart test repeats the same setup in
		// its own folder.
		for (String d : new String[] {"holding", "error", "perf"})
			Files.createDirectories(home.resolve(d));
		// The trailing line break is dropped in the output, which the consumer test expects to be
		// exactly "x,new".
		b.write("remote/consumer/a.csv", "x,old\n");
		b.write("remote/consumer/skip1.csv", "x,old\n");
		b.write("remote/consumer/c.txt", "abc\n");
		// The sizes are chosen around the limits: tiny.csv has 3 bytes, exact.csv 100 and big.csv
		// 101, so exact.csv is the only one of these three the consumer should take.
		b.write("remote/consumer/tiny.csv", "abc");
		b.write("remote/consumer/exact.csv", "y".repeat(100));
		b.write("remote/consumer/big.csv", "y".repeat(101));
		b.write("remote/cache/c1.txt", "c1");
		b.write("remote/ro/r1.txt", "r1");
		b.write("remote/sync/s1.txt", "s1");
		b.write("remote/sync/s2.txt", "s2");
		// gone.txt exists only on the local side, so synchronising has to delete it.
		b.write("local/sync/gone.txt", "g");
		// old.txt is backdated two hours while new.txt keeps the current time, so the purge test
		// passes only if the retention falls between the two.
		old(b.write("local/purge/old.txt", "p"));
		b.write("local/purge/new.txt", "p");
		b.write("remote/cron/cr.txt", "cr");
		// ap.txt differs between remote and local, so the API test can see the local copy being
		// overwritten.
		b.write("remote/api/ap.txt", "new");
		b.write("local/api/ap.txt", "old");
		b.write("remote/report/rep.txt", "REPORT");
		// Started only after every seed is written, so the first cycle of each job already finds
		// its input.
		b.start("batcher/local.properties");
	}

	@AfterAll
	static void stop() throws Exception
	{
		b.stop();
	}

	static void old(Path f) throws Exception
	{
		// 2 × 3,600,000 ms = 7,200,000 ms, which backdates the file by two hours.
		Files.setLastModifiedTime(f, FileTime.fromMillis(System.currentTimeMillis() - 2 * 3600_000L));
	}

	static boolean exists(String theRelPath)
	{
		return Files.exists(home.resolve(theRelPath));
	}

	static String read(String theRelPath) throws Exception
	{
		return Files.readString(home.resolve(theRelPath));
	}

	static void waitFor(String theRelPath) throws Exception
	{
		// The path also serves as the label passed to BatcherRun.waitFor.
		BatcherRun.waitFor(theRelPath, () -> exists(theRelPath));
	}

	@Test
	void consumerTranslatesDeliversAndRemovesSource() throws Exception
	{
		waitFor("local/consumer/out_a.csv");
		// REPLACE rewrites the lines joined by line breaks
		assertEquals("x,new", read("local/consumer/out_a.csv"));
		BatcherRun.waitFor("source removed", () -> !exists("remote/consumer/a.csv"));
		// the heartbeat of an activity-monitored thread
		assertTrue(exists("heartbeat"));
	}

	@Test
	void fileMasksAndSizeLimitsSelectTheFiles() throws Exception
	{
		// max size is inclusive (100 bytes taken), min size exclusive (3 bytes left)
		waitFor("local/consumer/out_exact.csv");
		waitFor("local/consumer/out_a.csv");
		// The pause leaves the Batcher further cycles in which a wrong pick-up of the other files
		// would show.
		Thread.sleep(2000);
		for (String left : new String[] {"skip1.csv", "c.txt", "tiny.csv", "big.csv"})
			assertTrue(exists("remote/consumer/" + left), left);
		// Exactly two outputs are expected, out_a.csv and out_exact.csv.
		assertEquals(2, Files.list(home.resolve("local/consumer")).count());
	}

	@Test
	void consumerCacheDeliversOnceAndKeepsSource() throws Exception
	{
		waitFor("local/cache/c1.txt");
		// Deleting the delivered copy and then waiting for c2 proves a later cycle ran; c1 not
		// coming back shows the cache remembered it.
		Files.delete(home.resolve("local/cache/c1.txt"));
		b.write("remote/cache/c2.txt", "c2");
		waitFor("local/cache/c2.txt");
		assertTrue(exists("remote/cache/c1.txt") && exists("remote/cache/c2.txt"));
		assertFalse(exists("local/cache/c1.txt"), "delivered twice");
	}

	@Test
	void consumerReadOnlyTakesOnlyNewerFiles() throws Exception
	{
		waitFor("local/ro/r1.txt");
		// r0 is new to the folder but backdated two hours, older than r1 already taken, so
		// read-only mode has to skip it.
		old(b.write("remote/ro/r0.txt", "r0"));
		b.write("remote/ro/r2.txt", "r2");
		waitFor("local/ro/r2.txt");
		Thread.sleep(2000);
		assertFalse(exists("local/ro/r0.txt"));
		assertTrue(exists("remote/ro/r1.txt") && exists("remote/ro/r2.txt"));
	}

	@Test
	void purgeRemovesFilesPastRetention() throws Exception
	{
		BatcherRun.waitFor("old file purged", () -> !exists("local/purge/old.txt"));
		assertTrue(exists("local/purge/new.txt"));
	}

	@Test
	void synchroniseCreatesUpdatesAndDeletes() throws Exception
	{
		waitFor("local/sync/s1.txt");
		waitFor("local/sync/s2.txt");
		BatcherRun.waitFor("delete of gone.txt", () -> !exists("local/sync/gone.txt"));
		Path s1 = b.write("remote/sync/s1.txt", "s1 changed");
		// Setting the time a minute ahead makes the changed remote copy plainly newer than the
		// local one.
		Files.setLastModifiedTime(s1, FileTime.fromMillis(System.currentTimeMillis() + 60_000));
		Files.delete(home.resolve("remote/sync/s2.txt"));
		BatcherRun.waitFor("update of s1", () -> read("local/sync/s1.txt").equals("s1 changed"));
		BatcherRun.waitFor("delete of s2", () -> !exists("local/sync/s2.txt"));
	}

	@Test
	void cronThreadRunsOnSchedule() throws Exception
	{
		waitFor("local/cron/cr.txt");
		BatcherRun.waitFor("cr.txt removed", () -> !exists("remote/cron/cr.txt"));
	}

	@Test
	void lockedSourceFileWaitsForItsLock() throws Exception
	{
		// locked by the test (another process than the Batcher) before it is put in place
		Path f = b.write("lk.txt", "lk");
		// The lock is held across the move and the five-second wait, during which the file must
		// stay where it is.
		try (RandomAccessFile raf = new RandomAccessFile(f.toFile(), "rw"); FileLock lock = raf.getChannel().lock())
		{
			Files.move(f, home.resolve("remote/cron/lk.txt"));
			Thread.sleep(5000);
			assertFalse(exists("local/cron/lk.txt"));
			assertTrue(exists("remote/cron/lk.txt"));
		}
		// Leaving the try block releases the lock, after which the file is expected to move.
		waitFor("local/cron/lk.txt");
		BatcherRun.waitFor("lk.txt removed", () -> !exists("remote/cron/lk.txt"));
		assertEquals("lk", read("local/cron/lk.txt"));
	}

	@Test
	void cacheAndReadOnlyStateOutlivesARestart(@TempDir Path theHome) throws Exception
	{
		// the state files keep their default names, in the folder the Batcher starts in
		BatcherRun r = new BatcherRun(theHome);
		for (String d : new String[] {"holding", "error", "perf"})
			Files.createDirectories(theHome.resolve(d));
		// Two runs on one folder: in the second run c2 and r2 prove the new Batcher worked, while
		// c1 and r1, deleted locally after the first run, must not be delivered again.
		for (String n : new String[] {"1", "2"})
		{
			r.write("remote/cache/c" + n + ".txt", "c");
			r.write("remote/ro/r" + n + ".txt", "r");
			r.start("batcher/local.properties");
			try
			{
				BatcherRun.waitFor("c" + n, () -> Files.exists(theHome.resolve("local/cache/c" + n + ".txt")));
				BatcherRun.waitFor("r" + n, () -> Files.exists(theHome.resolve("local/ro/r" + n + ".txt")));
				// Gives the second run time to redeliver c1 and r1 before it stops, if its state
				// had been lost.
				Thread.sleep(2000);
			}
			finally
			{
				r.stop();
			}
			Files.delete(theHome.resolve("local/cache/c" + n + ".txt"));
			Files.delete(theHome.resolve("local/ro/r" + n + ".txt"));
		}
		assertFalse(Files.exists(theHome.resolve("local/cache/c1.txt")), "c1 delivered again");
		assertFalse(Files.exists(theHome.resolve("local/ro/r1.txt")), "r1 delivered again");
	}

	@Test
	void apiThreadRunsOnControlRequestAndOverwrites() throws Exception
	{
		// The pause comes first so that an API thread running without being asked would already
		// have moved ap.txt.
		Thread.sleep(2000);
		assertTrue(exists("remote/api/ap.txt"), "API thread ran unasked");
		// The test treats thread 6 as the API thread and thread 1 as a POLL thread of
		// batcher/local.properties.
		BatcherRun.Response r = b.request("POST", "/api/app/control", "action=execute&thread_id=6");
		assertEquals(200, r.code(), r.body());
		BatcherRun.waitFor("overwrite of ap.txt", () -> read("local/api/ap.txt").equals("new"));
		// a POLL thread can't be run on request
		assertTrue(b.status("POST", "/api/app/control", "action=execute&thread_id=1") >= 400);

		// the command line tool signs the same request
		b.write("remote/api/ap2.txt", "two");
		// The tool exits with 0 when the thread runs and with 1 when the request is refused.
		assertEquals(0, b.run("batcher/local.properties", AppPdrBatcherAPIExecuteThread.class.getName(), "-t", "6", "-p", "" + b.port), b.output());
		waitFor("local/api/ap2.txt");
		assertEquals(1, b.run("batcher/local.properties", AppPdrBatcherAPIExecuteThread.class.getName(), "-t", "1", "-p", "" + b.port));
	}

	@Test
	void serviceRequestsReturnAndTakeFilesThroughMemory() throws Exception
	{
		// The report service answers with the content of remote/report/rep.txt.
		assertEquals("REPORT", b.get("/api/app/request/report"));
		BatcherRun.Response r = b.request("POST", "/api/app/request/upload", "{\"a\":1}");
		assertEquals(200, r.code(), r.body());
		// The upload file gets a generated name, so the test waits for one file to appear and then
		// checks its prefix and content.
		BatcherRun.waitFor("upload delivered", () -> Files.list(home.resolve("local/upload")).count() == 1);
		Path f = Files.list(home.resolve("local/upload")).findFirst().get();
		assertTrue(f.getFileName().toString().startsWith("API_post_"));
		assertEquals("{\"a\":1}", Files.readString(f));
		assertTrue(b.status("GET", "/api/app/request/nosuch", null) >= 400);
	}

	@Test
	void secondInstanceOnTheSameHoldingFolderIsRefused() throws Exception
	{
		BatcherRun second = new BatcherRun(home);
		// Exit status 255 is expected while b still holds the same holding folder.
		assertEquals(255, second.run("batcher/local.properties", AppPdrBatcher.class.getName()));
		assertTrue(second.output().contains("another instance is already running"), second.output());
	}

	@Test
	void webApiReportsThreadsAndFlows() throws Exception
	{
		String threads = b.get("/api/app/threads");
		// Thread 9 is expected to be listed with CRON mode.
		assertTrue(threads.contains("\"Id\":9") && threads.contains("\"Mode\":\"CRON\""), threads);
		waitFor("local/consumer/out_a.csv");
		assertTrue(b.get("/api/app/threads/1/status").contains("Files processed"));
		String conf = b.get("/api/app/threads/5/configuration");
		assertTrue(conf.contains("SYNCHRONISE") && conf.contains("CREATE,UPDATE,DELETE"), conf);
		// The backslash-n is an escaped line break inside a JSON string, so the label holds two
		// lines.
		assertTrue(b.get("/api/app/threads/1/processflow").contains("Source\\nName : remote"));
		String flow = b.get("/api/app/processflow");
		assertTrue(flow.contains("\"id\":\"remote\"") && flow.contains("\"id\":\"mem\""), flow);
		assertTrue(b.get("/api/app/fileloaderrors").contains("FailedLoads"));
		assertTrue(b.status("GET", "/api/app/threads/99/status", null) >= 400);
	}

	@Test
	void monitorEndpointsHandOverPerformanceRecords() throws Exception
	{
		waitFor("local/consumer/out_a.csv");
		String perf = b.get("/api/monitor/performance");
		assertTrue(perf.contains("<FileId>a</FileId>"), perf);
		// The transaction id is taken from the performance XML and posted back as its receipt.
		Matcher m = Pattern.compile("<TransactionId>([^<]+)</TransactionId>").matcher(perf);
		assertTrue(m.find(), perf);
		BatcherRun.Response r = b.request("POST", "/api/monitor/receipt", m.group(1));
		assertEquals(200, r.code(), r.body());
		assertTrue(r.body().contains("Processed acknowledgement receipt"), r.body());
		assertTrue(b.get("/api/monitor/logger").startsWith("<?xml"));
	}
}
