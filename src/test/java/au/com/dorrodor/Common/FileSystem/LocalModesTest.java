/*
 * Checks the four file-system data sources that FsTestSupport starts from one property set: a
 * local directory with file locking, a local one without, an in-memory store and a null sink. The
 * @BeforeAll step configures them once, so all tests share the same manager state and temporary
 * tree. Each test opens its own connection by source name and checks put, list, get, rename,
 * delete, exists and locking for that mode.
 */
package au.com.dorrodor.Common.FileSystem;

import static au.com.dorrodor.Common.FileSystem.FsTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import au.com.dorrodor.Common.FileSystem.Locking.fsFileLockInt;
import au.com.dorrodor.Common.FileSystem.Locking.fsFileLockLocal;
import au.com.dorrodor.Common.FileSystem.Locking.fsFileLockNone;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** LOCAL (with and without locking), MEMORY and NULL data sources, configured from properties. */
class LocalModesTest
{
	@TempDir
	static Path tmp;

	@BeforeAll
	static void configure() throws Exception
	{
		// Each source named in the list reads its settings from keys of the form
		// PREFIX_<name>_<setting>; loc sets no mode key and still behaves as a local source in the
		// tests below.
		start(props(
				PREFIX + "_data_sources", "loc,unlocked,mem,nul",
				PREFIX + "_loc_dir", tmp.resolve("loc").toString(),
				PREFIX + "_loc_enable_locking", "true",
				PREFIX + "_unlocked_mode", "local",
				PREFIX + "_unlocked_dir", tmp.resolve("unlocked").toString(),
				PREFIX + "_unlocked_enable_locking", "false",
				PREFIX + "_mem_mode", "MEMORY",
				PREFIX + "_nul_mode", "NULL"));
		// Created here so the first test lists and writes into an existing directory.
		Files.createDirectories(tmp.resolve("loc"));
	}

	@Test
	void localPutListGetRenameDeleteAndLock() throws Exception
	{
		// Only the locking source is checked, under the same prefix the sources were configured
		// with.
		assertTrue(FilesystemManager.getInstance().checkDataSourceConnections("props", PREFIX, List.of("loc")));
		String dir = tmp.resolve("loc").toString();
		fsConnectionInt c = connect("loc");
		// The map is keyed by file name; the later lookups of a.txt and the final listing of b.txt
		// rely on putListGet having written those two files.
		Map<String, fsFileInfo> listed = putListGet(c, dir, tmp.resolve("w1"));

		// a second connection cannot lock a file that the first one holds
		fsFileInfo a = listed.get("a.txt");
		fsFileLockInt lock = c.lockFile(a);
		assertTrue(lock instanceof fsFileLockLocal && lock.isValid());
		// A copy of the file info, so the second connection's attempt runs on a separate object
		// from the one holding the first lock.
		fsFileInfo other = new fsFileInfo(a);
		assertFalse(connect("loc").lockFile(other).isValid());
		// the locked file is still read through its lock
		assertEquals("alpha", new String(c.readData(a)));
		c.releaseFileLock(a);
		// Once released, a fresh connection can take the lock; it is given back at once so no lock
		// outlives the test.
		assertTrue(connect("loc").lockFile(other).isValid());
		other.releaseLock();

		c.renameFile(dir, "a.txt", dir, "c.txt");
		assertTrue(c.exists(dir, "c.txt"));
		assertFalse(c.exists(dir, "a.txt"));
		c.deleteFile(dir, "c.txt");
		// After the rename and delete, b.txt is the one written file left.
		assertEquals(List.of("b.txt"), List.copyOf(c.listFiles(dir, new fsConnectionFileFilter(), null).keySet()));
		free("loc", c);
	}

	@Test
	void localWithoutLockingHandsOutNoLocks() throws Exception
	{
		fsConnectionInt c = connect("unlocked");
		fsFileInfo f = localFile(tmp.resolve("unlocked"), "x.txt", "x");
		// With locking off the connection still returns a lock object, but the no-op kind instead
		// of a local lock.
		assertTrue(c.lockFile(f) instanceof fsFileLockNone);
	}

	@Test
	void localMissingDirectoryListsNothingAndMissingFileDoesNotExist() throws Exception
	{
		fsConnectionInt c = connect("loc");
		// A missing local directory lists as an empty map, not null, unlike the memory source
		// below.
		assertTrue(c.listFiles(tmp.resolve("nowhere").toString(), new fsConnectionFileFilter(), null).isEmpty());
		assertFalse(c.exists(tmp.resolve("loc").toString(), "missing.txt"));
	}

	@Test
	void memoryPutListGetRenameDelete() throws Exception
	{
		fsConnectionInt c = connect("mem");
		putListGet(c, "inbox", tmp.resolve("w2"));
		c.renameFile("inbox", "a.txt", "done", "a1.txt");
		assertFalse(c.exists("inbox", "a.txt"));
		assertTrue(c.exists("done", "a1.txt"));
		c.deleteFile("inbox", "b.txt");
		assertTrue(c.listFiles("inbox", null, null).isEmpty());
		// The memory store tells a folder emptied by rename and delete (empty map) from one never
		// written (null).
		assertNull(c.listFiles("never-written", null, null));
	}

	@Test
	void nullSinkAcceptsAndHoldsNothing() throws Exception
	{
		fsConnectionInt c = connect("nul");
		fsFileInfo f = localFile(tmp.resolve("w3"), "a.txt", "alpha");
		// The null sink reports success for any put, yet nothing can be listed, found or fetched
		// afterwards.
		assertEquals(fsProcessStatusEnum.SUCCESS, c.putFile(f, "any", false, null).getProcessStatus());
		assertTrue(c.listFiles("any", null, null).isEmpty());
		assertFalse(c.exists(f));
		assertNull(c.getFile(f, tmp.toString()));
	}
}
