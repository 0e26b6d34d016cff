/*
 * Runs AppEncryptionKeyCycle end to end on temporary files. It writes a key file and a properties
 * file whose values are encrypted under a known key, runs the tool's main in a child JVM, then
 * reads both files back. The hash key must change while hmac keeps its value. Each
 * ${encrypted:...} token must decrypt under the new key to its original text and fail under the
 * old key. Plain values must stay unchanged, and backups of both original files must remain beside
 * them.
 */
package au.com.dorrodor.Common.Authentication;

import au.com.dorrodor.Common.Cryptography.Crypt;
import au.com.dorrodor.Common.Cryptography.CryptProviderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Runs AppEncryptionKeyCycle's main in its own JVM (it ends with System.exit) on a temporary
 * config file, with a temporary key file first on its class path.
 */
class AppEncryptionKeyCycleTest {

	/**
	 * Fixed hex key written as the hash entry of the temporary key file and used to produce the
	 * starting ciphertexts.
	 */
	static final String OLD_KEY = "00112233445566778899AABBCCDDEEFF00112233445566778899AABBCCDDEEFF";

	@Test
	void reEncryptsTheConfigValuesUnderANewKey(@TempDir Path dir) throws Exception {
		Path keyDir = Files.createDirectories(dir.resolve("keys"));
		Path keyFile = keyDir.resolve(KeyManager.PROPERTY_KEY_FILE);
		// The key file has hash, hmac and kspwd entries; afterwards the test expects hash to
		// differ and hmac to be unchanged.
		Files.writeString(keyFile, "hash=" + OLD_KEY + "\nhmac=0011223344556677\nkspwd=8899AABBCCDDEEFF\n");
		Crypt oldCrypt = CryptProviderFactory.getInstance().getProvider(OLD_KEY);
		String user = oldCrypt.encrypt("pdr_user");
		String pwd = oldCrypt.encrypt("s3cret");
		Path config = dir.resolve("app.properties");
		// db_password_copy reuses the exact ciphertext of db_password, so the tool must rewrite a
		// repeated token as well; three tokens are expected afterwards.
		String original = "db_user=${encrypted:" + user + "}\ndb_password=${encrypted:" + pwd + "}\n"
				+ "db_password_copy=${encrypted:" + pwd + "}\nweb_server_port=8080\n";
		Files.writeString(config, original);

		// keyDir is placed first on the child's class path so its key file is found before any
		// other copy on the path. Output and errors are merged into out.log so the log can be
		// shown if the exit code check fails.
		Process p = new ProcessBuilder(javaBin(), "-cp", keyDir + File.pathSeparator + classPath(),
				AppEncryptionKeyCycle.class.getName(), "-c", config.toString(), "-a", "AES")
				.redirectErrorStream(true).redirectOutput(dir.resolve("out.log").toFile()).start();
		// waitFor returns false on timeout, which fails the test after 120 seconds instead of
		// blocking forever.
		assertTrue(p.waitFor(120, TimeUnit.SECONDS));
		String log = Files.readString(dir.resolve("out.log"));
		assertEquals(0, p.exitValue(), log);

		Properties keys = new Properties();
		try (InputStream in = new FileInputStream(keyFile.toFile())) {
			keys.load(in);
		}
		String newKey = keys.getProperty("hash");
		assertNotEquals(OLD_KEY, newKey);
		assertEquals(OLD_KEY.length(), newKey.length());
		assertEquals("0011223344556677", keys.getProperty("hmac"));

		String updated = Files.readString(config);
		assertTrue(updated.endsWith("web_server_port=8080\n"), updated);
		Crypt newCrypt = CryptProviderFactory.getInstance().getProvider(newKey);
		List<String> values = new ArrayList<>();
		// The non-greedy \S+? stops at the first closing brace, so each token's ciphertext is
		// captured separately and in file order.
		Matcher m = Pattern.compile("\\$\\{encrypted:(\\S+?)\\}").matcher(updated);
		while (m.find())
			values.add(m.group(1));
		assertEquals(3, values.size(), updated);
		assertFalse(values.contains(user) || values.contains(pwd), updated);
		// Order follows the file: db_user, db_password, then db_password_copy.
		assertEquals(List.of("pdr_user", "s3cret", "s3cret"),
				List.of(newCrypt.decrypt(values.get(0)), newCrypt.decrypt(values.get(1)), newCrypt.decrypt(values.get(2))));
		assertThrows(Exception.class, () -> oldCrypt.decrypt(values.get(1)));

		// the old config and key file are kept beside them
		try (var files = Files.list(dir)) {
			// A backup whose name starts with "app.properties." must hold the original text
			// exactly.
			assertTrue(files.anyMatch(f -> f.getFileName().toString().startsWith("app.properties.") && read(f).equals(original)));
		}
		try (var files = Files.list(keyDir)) {
			assertTrue(files.anyMatch(f -> f.getFileName().toString().startsWith(KeyManager.PROPERTY_KEY_FILE + ".") && read(f).contains(OLD_KEY)));
		}
	}

	/**
	 * Turns the checked IOException into a RuntimeException so read can be called inside the
	 * anyMatch lambdas.
	 */
	static String read(Path f) {
		try {
			return Files.readString(f);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Goes through the URI so escaped characters in a class path URL, such as %20, become a plain
	 * file system path.
	 */
	static String toPath(URL u) {
		try {
			return Path.of(u.toURI()).toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static String javaBin() {
		return Path.of(System.getProperty("java.home"), "bin", "java").toString();
	}

	/** The test's class path, whether the runner put it on the system class path or in its own loader. */
	static String classPath() {
		List<String> entries = new ArrayList<>();
		// Collects the URLs of each URLClassLoader from the context loader up through its parents,
		// then adds java.class.path, so the child JVM gets every entry however the runner loaded
		// the tests.
		for (ClassLoader cl = Thread.currentThread().getContextClassLoader(); cl != null; cl = cl.getParent())
			if (cl instanceof URLClassLoader ucl)
				for (URL u : ucl.getURLs())
					entries.add(toPath(u));
		entries.add(System.getProperty("java.class.path"));
		return String.join(File.pathSeparator, entries);
	}
}
