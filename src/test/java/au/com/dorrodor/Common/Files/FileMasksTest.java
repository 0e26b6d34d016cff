/*
 * Checks how FileMaskSpecification accepts or refuses file names using comma-separated include and
 * exclude wildcard masks under its EXCLUSIVE and INCLUSIVE modes, which single mask it hands out
 * for server-side directory listing, and how FilenameFilterMask limits a recursive delete to
 * matching names.
 */
package au.com.dorrodor.Common.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The include/exclude mask rules of the Batcher and Loader threads, the purge jobs and the installer. */
class FileMasksTest {

	/**
	 * Builds a specification from the three settings; null or blank masks and a null mode go
	 * straight to the setters.
	 */
	private static FileMaskSpecification spec(String inc, String exc, String mode) {
		FileMaskSpecification s = new FileMaskSpecification();
		s.setIncludeFileMask(inc);
		s.setExcludeFileMask(exc);
		s.setFileMaskMode(mode);
		return s;
	}

	@Test
	void exclusiveModeNeedsAnIncludeMatchAndNoExcludeMatch() {
		FileMaskSpecification s = spec("*.csv, NEM12_*.zip", "*_tmp.csv", "EXCLUSIVE");
		// Matching ignores case and the space after a comma: an upper-case .CSV name passes the
		// lower-case *.csv include mask.
		assertTrue(s.checkFileMask("NEM12_123.CSV"));
		assertTrue(s.checkFileMask("nem12_1.zip"));
		assertFalse(s.checkFileMask("report_tmp.csv"));
		assertFalse(s.checkFileMask("report.xml"));
		// one include mask in EXCLUSIVE mode may be listed server side, a list of masks may not
		assertNull(s.getDirectoryListFileMask());
		// A null mode is accepted, and with a single include mask that mask is offered for listing
		// even though an exclude mask is set.
		assertEquals("*.csv", spec("*.csv", "*_tmp.csv", null).getDirectoryListFileMask());
	}

	@Test
	void inclusiveModeLetsTheIncludeMaskWin() {
		// The mode name is matched without regard to case.
		FileMaskSpecification s = spec("KEEP_*", "*.csv", "inclusive");
		// In INCLUSIVE mode a name matching the include mask passes even when the exclude mask
		// also matches it; a name matching neither passes, one matching only the exclude mask
		// fails.
		assertTrue(s.checkFileMask("KEEP_a.csv"));
		assertFalse(s.checkFileMask("other.csv"));
		assertTrue(s.checkFileMask("other.xml"));
		assertNull(s.getDirectoryListFileMask());
	}

	@Test
	void blankMasksAcceptEverythingAndAnUnknownModeIsRefused() {
		// A null include mask and an empty exclude mask accept any name.
		assertTrue(spec(null, "", "EXCLUSIVE").checkFileMask("anything.dat"));
		// the configuration API masks property names with an exclude list only
		FileMaskSpecification props = new FileMaskSpecification();
		props.setExcludeFileMask("*PASSWORD*,config_properties_to_mask");
		assertFalse(props.checkFileMask("db_password"));
		assertFalse(props.checkFileMask("config_properties_to_mask"));
		assertTrue(props.checkFileMask("db_url"));
		// Any mode name other than the two modes is refused when set, with
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> new FileMaskSpecification().setFileMaskMode("INCLUDE"));
	}

	@Test
	void filenameFilterMaskDeletesOnlyMatchingFiles(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("a.log"), "x");
		Files.writeString(dir.resolve("b.txt"), "x");
		// Only the *.log file goes; the other file in the same directory stays.
		assertTrue(FileUtilities.deleteRecursive(dir.toString(), new FilenameFilterMask("*.log")));
		assertFalse(new File(dir.toFile(), "a.log").exists());
		assertTrue(new File(dir.toFile(), "b.txt").exists());
	}
}
