/*
 * Loads a two-entry file-system monitor configuration from properties, hands it to the
 * FilesystemMonitor singleton and checks the status list and the free-space check it yields. One
 * entry points at the JUnit temporary directory with numeric and non-numeric thresholds; the other
 * points at a path that does not exist, so the test sees both how settings are parsed and how
 * unusable paths are dropped.
 */
package au.com.dorrodor.Common.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Free-space status of the configured file systems, as the thread monitor reports it. */
class FilesystemMonitorTest {

	@Test
	void reportsUsageOfExistingPathsAndChecksThemOnce(@TempDir Path dir) throws Exception {
		Properties p = new Properties();
		// Each listed name reads its settings from filesystem_monitor_<name>_<setting> keys; the
		// second entry sets only a path.
		p.setProperty("filesystem_monitor_configurations", "tmp,gone");
		p.setProperty("filesystem_monitor_tmp_path", dir.toString());
		p.setProperty("filesystem_monitor_tmp_warning_pct", "80");
		// Not a number, so the loader leaves AlertPct null instead of failing.
		p.setProperty("filesystem_monitor_tmp_alert_pct", "x");
		p.setProperty("filesystem_monitor_tmp_check_interval_minutes", "5");
		p.setProperty("filesystem_monitor_gone_path", dir.resolve("missing").toString());

		FilesystemMonitorConfig config = FilesystemMonitor.loadConfigFromProperties(p);
		// Both entries load although the second path is missing; it is dropped only when status is
		// taken.
		assertEquals(2, config.Filesystem.size());
		FilesystemMonitorAlert tmp = config.Filesystem.get(0);
		assertEquals(80, tmp.WarningPct);
		assertNull(tmp.AlertPct);
		assertEquals(5, tmp.CheckIntervalMinutes);

		FilesystemMonitor monitor = FilesystemMonitor.getInstance();
		monitor.configure(config);
		List<FilesystemStatus> status = monitor.getStatus();
		// the missing path is dropped
		assertEquals(1, status.size());
		FilesystemStatus s = status.get(0);
		assertTrue(s.getTotalBytes() > 0);
		assertTrue(s.getUsedBytes() > 0 && s.getUsedBytes() <= s.getTotalBytes());
		// Percent full is a fraction, not a percentage: 40 of 100 bytes used gives 0.4.
		assertEquals((double) s.getUsedBytes() / s.getTotalBytes(), s.getPercentFull(), 1e-9);
		assertTrue(s.getDisplayName().startsWith(dir.toString()));

		// The check stamps LastChecked on the same entry object loaded into the config above.
		monitor.doFreeSpaceCheck();
		assertNotNull(tmp.LastChecked);
	}
}
