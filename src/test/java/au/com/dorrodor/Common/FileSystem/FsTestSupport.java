/*
 * Shared helpers for the filesystem tests: build Properties from key and value pairs, configure
 * and start the singleton manager with them, and borrow and return connections by data source
 * name. They also run a put, list and get round trip of two files with content checks. The helpers
 * keep no state of their own; every call goes through FilesystemManager.getInstance().
 */
package au.com.dorrodor.Common.FileSystem;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

/**
 * Configures FilesystemManager from properties as the programs do (loadConfigFromProperties,
 * configure, start) and moves two files through a data source.
 */
final class FsTestSupport
{
	/**
	 * Prefix passed to loadConfigFromProperties; data source keys in the tests start with it.
	 */
	static final String PREFIX = "fstest";

	private FsTestSupport() {}

	/**
	 * Arguments alternate key and value; an odd count throws on the last key.
	 */
	static Properties props(String... keyValues)
	{
		Properties p = new Properties();
		for (int i = 0; i < keyValues.length; i += 2)
			p.setProperty(keyValues[i], keyValues[i + 1]);
		return p;
	}

	static FilesystemManager start(Properties p) throws Exception
	{
		FilesystemManager fm = FilesystemManager.getInstance();
		fm.configure("fstest", "1.0", FilesystemManager.loadConfigFromProperties(p, PREFIX));
		fm.start();
		return fm;
	}

	static fsConnectionInt connect(String theDataSource) throws Exception
	{
		return FilesystemManager.getInstance().getDataSourceFactoryForSource(theDataSource).getConnection(theDataSource);
	}

	static void free(String theDataSource, fsConnectionInt c) throws Exception
	{
		// Hands c back to the factory of the source it was borrowed for.
		FilesystemManager.getInstance().getDataSourceFactoryForSource(theDataSource).freeConnection(c);
	}

	/** Writes a local file and returns it as a file info. */
	static fsFileInfo localFile(Path theDir, String theName, String theContent) throws Exception
	{
		Files.createDirectories(theDir);
		Path f = theDir.resolve(theName);
		Files.writeString(f, theContent);
		return new fsFileInfo(f.toFile());
	}

	/**
	 * Puts a.txt and b.txt to theDir, lists theDir and gets both back into a local folder;
	 * returns the listing.
	 */
	static Map<String, fsFileInfo> putListGet(fsConnectionInt c, String theDir, Path theWork) throws Exception
	{
		Path src = theWork.resolve("src");
		Path out = theWork.resolve("out");
		Files.createDirectories(out);
		assertEquals(fsProcessStatusEnum.SUCCESS, c.putFile(localFile(src, "a.txt", "alpha"), theDir, false, null).getProcessStatus());
		assertEquals(fsProcessStatusEnum.SUCCESS, c.putFile(localFile(src, "b.txt", "bravo"), theDir, false, null).getProcessStatus());

		Map<String, fsFileInfo> listed = c.listFiles(theDir, new fsConnectionFileFilter(), null);
		// Only requires both names, so other files already in theDir don't fail the check.
		assertTrue(listed.containsKey("a.txt") && listed.containsKey("b.txt"), "listing " + listed.keySet());

		for (String name : new String[] {"a.txt", "b.txt"})
		{
			fsFileInfo got = c.getFile(listed.get(name), out.toString());
			// Reads from the location the returned file info reports, comparing UTF-8 bytes.
			assertArrayEquals((name.equals("a.txt") ? "alpha" : "bravo").getBytes(StandardCharsets.UTF_8),
					Files.readAllBytes(Path.of(got.getDirectory(), got.getFilename())), name);
		}
		return listed;
	}
}
