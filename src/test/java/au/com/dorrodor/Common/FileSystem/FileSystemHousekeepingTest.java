/*
 * Covers housekeeping and helpers of the filesystem package: purging old files, failover to a
 * backup source when a primary stops sending, free-space logging by FilesystemMonitor, and the
 * comparators and validators. Files are made in a per-test temp directory with modification times
 * set back from a fixed NOW, so age-based results are predictable. Each configuring test hands its
 * own properties to the shared manager or monitor.
 */
package au.com.dorrodor.Common.FileSystem;

import static au.com.dorrodor.Common.FileSystem.FsTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import au.com.dorrodor.Common.FileSystem.Comparator.fsFileComparatorManager;
import au.com.dorrodor.Common.FileSystem.Validator.FileValidatorFactory;
import au.com.dorrodor.Common.Files.FilesystemMonitor;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

/**
 * File purging (file_purge_configurations), the inactivity failover to a backup data source,
 * FilesystemMonitor's free-space warnings, and the file comparators and validators.
 */
class FileSystemHousekeepingTest
{
	@TempDir
	Path tmp;
	/**
	 * Rounded down to a whole second so set modification times don't lose their milliseconds on
	 * file systems that store only seconds.
	 */
	private static final long NOW = System.currentTimeMillis() / 1000 * 1000;

	/**
	 * Sets the modification time ageMins before NOW; ageMins 30 gives NOW minus 1,800,000 ms. A
	 * false from setLastModified fails the test at once.
	 */
	private static File file(Path dir, String name, String content, long ageMins) throws Exception
	{
		Files.createDirectories(dir);
		File f = Files.writeString(dir.resolve(name), content).toFile();
		assertTrue(f.setLastModified(NOW - ageMins * 60000));
		return f;
	}

	@Test
	void purgeKeepsOnlyTheNewestMatchingFiles() throws Exception
	{
		Path dir = tmp.resolve("archive");
		file(dir, "old.txt", "1", 30);
		file(dir, "mid.txt", "2", 20);
		file(dir, "new.txt", "3", 10);
		file(dir, "other.log", "4", 40);
		// keep1 keeps at most one *.txt file; other.log doesn't match, so new.txt, the newest at
		// 10 minutes, and other.log should remain.
		start(props("file_purge_configurations", "keep1",
				"file_purge_keep1_directory", dir.toString(),
				"file_purge_keep1_max_no_files", "1",
				"file_purge_keep1_inc", "*.txt"));

		long until = System.currentTimeMillis() + 15000;
		// The purge runs in the background, so poll until two entries remain or 15 s pass.
		while (dir.toFile().list().length > 2 && System.currentTimeMillis() < until)
			Thread.sleep(100);
		assertEquals(List.of("new.txt", "other.log"), List.of(dir.toFile().list()).stream().sorted().toList());
	}

	@Test
	void sendInactivityActivatesAndThenReleasesTheBackupSource() throws Exception
	{
		FilesystemManager fm = start(props(
				PREFIX + "_data_sources", "primary,backup",
				PREFIX + "_primary_dir", tmp.toString(),
				PREFIX + "_primary_send_inactivity_timeout", "1",
				PREFIX + "_primary_send_inactivity_failover_secs", "1",
				PREFIX + "_primary_send_inactivity_failover_data_source", "backup",
				PREFIX + "_backup_dir", tmp.toString()));
		List<String> calls = new ArrayList<>();
		fm.registerInactvityListener(new fsInactivityEventListenerInt() {
			public void activateBackupDataSource(String theId) { calls.add("on " + theId); }
			public void deactivateBackupDataSource(String theId) { calls.add("off " + theId); }
		});

		fm.updateSendActivity("primary", 1, 1.0);
		fm.performInactivityCheck();
		assertEquals(List.of(), calls);
		// 1.5 s without a send passes the 1 second settings, so the next check activates backup; a
		// new send then releases it.
		Thread.sleep(1500);
		fm.performInactivityCheck();
		assertEquals(List.of("on backup"), calls);
		fm.updateSendActivity("primary", 1, 1.0);
		fm.performInactivityCheck();
		assertEquals(List.of("on backup", "off backup"), calls);
	}

	@Test
	void freeSpaceCheckLogsWarningAndAlertLevels() throws Exception
	{
		// The cast to the Logback logger allows a capturing appender, removed in finally so it
		// doesn't outlive this test.
		Logger log = (Logger) LoggerFactory.getLogger(FilesystemMonitor.class);
		ListAppender<ILoggingEvent> seen = new ListAppender<>();
		seen.start();
		log.addAppender(seen);
		try
		{
			// Thresholds of 0 for warn and alert and 100 for calm should log WARN, ERROR and INFO
			// in turn; gone, a missing path, should give no log line or status entry.
			Properties p = props("filesystem_monitor_configurations", "warn,alert,calm,gone",
					"filesystem_monitor_warn_path", tmp.toString(),
					"filesystem_monitor_warn_warning_pct", "0",
					"filesystem_monitor_alert_path", tmp.toString(),
					"filesystem_monitor_alert_warning_pct", "0",
					"filesystem_monitor_alert_alert_pct", "0",
					"filesystem_monitor_calm_path", tmp.toString(),
					"filesystem_monitor_calm_warning_pct", "100",
					"filesystem_monitor_gone_path", tmp.resolve("missing").toString());
			FilesystemMonitor.getInstance().configure(FilesystemMonitor.loadConfigFromProperties(p));
			FilesystemMonitor.getInstance().doFreeSpaceCheck();
			List<Level> levels = seen.list.stream().filter(e -> e.getFormattedMessage().startsWith("Filesystem [")).map(ILoggingEvent::getLevel).toList();
			assertEquals(List.of(Level.WARN, Level.ERROR, Level.INFO), levels);
			assertEquals(3, FilesystemMonitor.getInstance().getStatus().size());
		}
		finally
		{
			log.detachAppender(seen);
		}
	}

	@Test
	void comparatorsOrderByNameFilterThenNameAndByDate() throws Exception
	{
		List<fsFileInfo> files = new ArrayList<>();
		String[] names = {"c1.txt", "a2.txt", "b1.txt", "a1.txt", "b2.txt"};
		// Ages in minutes by name: c1 1, a2 4, b1 2, a1 2, b2 3.
		int[] ages = {1, 4, 2, 2, 3};
		for (int i = 0; i < names.length; i++)
			files.add(new fsFileInfo(file(tmp, names[i], names[i], ages[i])));
		// b* names first, then a*, then the rest, each group in name order: b1, b2, a1, a2, c1.
		files.sort(fsFileComparatorManager.getInstance().getComparator("NAME_FILTER:b*,a*|NAME"));
		assertEquals(List.of("b1.txt", "b2.txt", "a1.txt", "a2.txt", "c1.txt"), files.stream().map(fsFileInfo::getFilename).toList());
		// Newest first: c1 at 1 minute, then b1 and a1 tied at 2 with reversed name putting b1
		// first, then b2 at 3 and a2 at 4.
		files.sort(fsFileComparatorManager.getInstance().getComparator("NEWEST|NAME_REVERSE"));
		assertEquals(List.of("c1.txt", "b1.txt", "a1.txt", "b2.txt", "a2.txt"), files.stream().map(fsFileInfo::getFilename).toList());
		files.sort(fsFileComparatorManager.getInstance().getComparator(null));
		assertEquals(List.of("a1.txt", "a2.txt", "b1.txt", "b2.txt", "c1.txt"), files.stream().map(fsFileInfo::getFilename).toList());
	}

	@Test
	void priorityComparatorSortsANameWithoutPriorityLetter() throws Exception
	{
		List<fsFileInfo> files = new ArrayList<>();
		for (String n : new String[] {"XL_a.txt", "XH_b.txt", "_c.txt"})
			files.add(new fsFileInfo(file(tmp.resolve("prio"), n, n, 0)));
		files.sort(fsFileComparatorManager.getInstance().getComparator("PRIORITY"));
		// All three are 0 minutes old, so only names decide: _c.txt, with no priority letter,
		// first, then XH before XL.
		assertEquals(List.of("_c.txt", "XH_b.txt", "XL_a.txt"), files.stream().map(fsFileInfo::getFilename).toList());
	}

	@Test
	void validatorsCheckZippedJsonAndXml() throws Exception
	{
		FileValidatorFactory vf = FileValidatorFactory.getInstance();
		File good = zip("good.zip", "{\"a\":1}");
		File bad = zip("bad.zip", "{\"a\":");
		// ZIP|JSON should pass an archive of complete JSON and fail one cut off mid-object; a null
		// config should pass well-formed XML and fail <a><b></a>, where b is never closed.
		assertTrue(vf.processValidation(good, vf.resolveConfig("ZIP|JSON")));
		assertFalse(vf.processValidation(bad, vf.resolveConfig("ZIP|JSON")));
		assertTrue(vf.processValidation(file(tmp, "ok.xml", "<a><b/></a>", 0), vf.resolveConfig(null)));
		assertFalse(vf.processValidation(file(tmp, "broken.xml", "<a><b></a>", 0), vf.resolveConfig(null)));
	}

	private File zip(String theName, String theJson) throws Exception
	{
		File z = tmp.resolve(theName).toFile();
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(z.toPath())))
		{
			out.putNextEntry(new ZipEntry("data.json"));
			out.write(theJson.getBytes());
			out.closeEntry();
		}
		return z;
	}
}
