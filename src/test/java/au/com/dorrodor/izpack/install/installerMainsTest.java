/*
 * Runs the installer classes' static main entry points directly against files under a fresh JUnit
 * temporary directory, then checks the files, variables or printed lines each leaves behind. Each
 * test builds its own input from scratch, so the tests share no files. The password test reads its
 * result from the automatedInstallDataManager singleton rather than from a file. The proxy test
 * changes System.out and two system properties and puts them back in finally blocks, so the rest
 * of the JVM sees them unchanged.
 */
package au.com.dorrodor.izpack.install;

import static org.junit.jupiter.api.Assertions.*;

import au.com.dorrodor.Common.Authentication.KeyManager;
import au.com.dorrodor.Common.Cryptography.CryptProviderFactory;

import com.izforge.izpack.api.data.AutomatedInstallData;
import com.izforge.izpack.api.data.PanelActionConfiguration;
import com.izforge.izpack.core.data.DefaultVariables;
import com.izforge.izpack.util.Platforms;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The installer classes' own main methods, run from the command line outside the installer (no
 * process handler, no install data).
 */
class installerMainsTest
{
	@TempDir
	Path dir;

	@Test
	void folderMainsCreateClearAndCopy() throws Exception
	{
		Path logs = dir.resolve("app/logs");
		// Neither path nor their common parent "app" exists yet, so the assertion shows that main
		// creates each path given, parents included.
		createDirectory.main(new String[] { logs.toString(), dir.resolve("app/lib").toString() });
		assertTrue(Files.isDirectory(logs) && Files.isDirectory(dir.resolve("app/lib")));

		Files.writeString(logs.resolve("run.tmp"), "temporary");
		Files.writeString(logs.resolve("run.log"), "log");
		// Only the file matching the wildcard is asserted gone; run.log is left in place for the
		// backup step below.
		fileRecursiveDelete.main(new String[] { logs.toString(), "*.tmp" });
		assertFalse(Files.exists(logs.resolve("run.tmp")));

		Path copy = Files.createDirectories(dir.resolve("copy/logs"));
		Files.writeString(copy.resolve("run.log"), "kept");
		Files.writeString(logs.resolve("new.log"), "new");
		// The target already holds logs/run.log, so "kept" surviving shows existing files are not
		// overwritten, while new.log and the empty lib folder are still copied across.
		installationDirectoryBackup.main(new String[] { dir.resolve("app").toString(), dir.resolve("copy").toString() });
		assertEquals("kept", Files.readString(copy.resolve("run.log")));
		assertEquals("new", Files.readString(copy.resolve("new.log")));
		assertTrue(Files.isDirectory(dir.resolve("copy/lib")));
	}

	@Test
	void backupWithAFileThatCannotBeCopiedSetsNoBackupDir() throws Exception
	{
		// A symbolic link to a path that does not exist shows up in the folder but cannot be read,
		// which makes the copy of "config" fail.
		Files.createSymbolicLink(Files.createDirectories(dir.resolve("app/config")).resolve("gone.properties"), dir.resolve("missing"));
		AutomatedInstallData data = new AutomatedInstallData(new DefaultVariables(), Platforms.LINUX);
		data.setInstallPath(dir.resolve("app").toString());
		PanelActionConfiguration config = new PanelActionConfiguration(installationDirectoryBackup.class.getName());
		config.addProperty("foldersToBackup", "config");
		installationDirectoryBackup backup = new installationDirectoryBackup();
		backup.initialize(config);
		// Run as a panel action with a null handler; a failed backup must leave BACKUP_DIR unset
		// rather than naming a partial copy.
		backup.executeAction(data, null);
		assertNull(data.getVariable("BACKUP_DIR"));
	}

	@Test
	void propertiesMainsUpdateResetToTheShippedValuesAndJoinLists() throws Exception
	{
		Path file = dir.resolve("pdrLoader.properties");
		Files.writeString(file, "db_driver=org.old.Driver\nfile_load_threads=9\nweb_server_port=1\ninstance_data_sources=X\n");

		propertiesFileUpdater.main(new String[] { file.toString(), "web_server_port", "18300" });
		// the values of the pdrLoader.properties on the class path (the shipped sample)
		propertiesFileMerge.main(new String[] { file.toString(), "pdrLoader.properties", "db_driver", "file_load_threads" });
		// "A,,B" and "C" end up as "A,B,C", so empty items are dropped and all the values are
		// joined with commas.
		propertiesFileUpdateList.main(new String[] { file.toString(), "instance_data_sources", "NONE", "A,,B", "C" });

		// The lines keep their original order, so each main rewrites values in place rather than
		// appending keys.
		assertEquals(List.of("db_driver=org.postgresql.Driver", "file_load_threads=2", "web_server_port=18300", "instance_data_sources=A,B,C"),
				Files.readAllLines(file));
	}

	@Test
	void passwordEncrypterMainEncryptsWithTheGivenKey() throws Exception
	{
		String key = KeyManager.generateKey(128);
		passwordEncrypter.main(new String[] { "pdrtest", key, "db_password" });

		String value = automatedInstallDataManager.getInstance().getVariable("db_password");
		assertTrue(value.startsWith("${encrypted:") && value.endsWith("}"), value);
		// "${encrypted:" is 12 characters, so substring(12, length - 1) leaves only the text
		// between it and the closing brace.
		assertEquals("pdrtest", CryptProviderFactory.getInstance().getProvider(key).decrypt(value.substring(12, value.length() - 1)));
	}

	@Test
	void webMainsDownloadOverHttpAndDetectTheProxy() throws Exception
	{
		// Port 0 lets the system choose a free port, which is read back from getAddress() when the
		// URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/sample.txt", exchange -> {
			byte[] body = "sample".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			Path file = dir.resolve("sample.txt");
			webFileDownload.main(new String[] { "http://127.0.0.1:" + server.getAddress().getPort() + "/sample.txt", file.toString() });
			assertEquals("sample", Files.readString(file));
		} finally {
			server.stop(0);
		}

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "3128");
		try {
			// Autoflush is on so each printed line reaches the buffer before the stream is swapped
			// back.
			System.setOut(new PrintStream(printed, true));
			webBrowserProxyDetect.main(new String[] { "http://pdr-updates/" });
		} finally {
			System.setOut(out);
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
		// The detected host is printed as "localhost" even though the property holds 127.0.0.1.
		assertEquals(List.of("Host: localhost", "Port: 3128"), printed.toString().lines().toList());
	}
}
