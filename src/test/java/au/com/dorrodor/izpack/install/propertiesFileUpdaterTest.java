/*
 * Runs propertiesFileUpdater as a process panel job, with the file path followed by name/value
 * pairs, and checks the rewritten file line by line. Key names match regardless of case and are
 * written back as given, with no spaces around '='. An empty value turns the line into a comment,
 * and a later pair for the same key does not bring it back. A missing file makes run return false
 * and log an error line rather than throw.
 */
package au.com.dorrodor.izpack.install;

import com.izforge.izpack.panels.process.AbstractUIProcessHandler;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class propertiesFileUpdaterTest {
	/** The process-panel handler that IzPack hands in; here it records what the job logs. */
	static AbstractUIProcessHandler handler(List<String> log) {
		// A dynamic proxy stands in for the handler; it keeps the text of each logOutput call,
		// answers false to methods returning boolean and null to every other method, which serves
		// void methods.
		return (AbstractUIProcessHandler) Proxy.newProxyInstance(propertiesFileUpdaterTest.class.getClassLoader(),
				new Class<?>[] { AbstractUIProcessHandler.class }, (p, m, a) -> {
					if (m.getName().equals("logOutput")) log.add((String) a[0]);
					return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
				});
	}

	@Test
	void updatesNamedPropertiesAndCommentsOutEmptyOnes(@TempDir Path dir) throws Exception {
		Path props = dir.resolve("app.properties");
		Files.writeString(props, "# settings\nweb_server_port = 8080\nroot_dir=C:/old\nkeep=1\n");
		List<String> log = new ArrayList<>();

		boolean ok = new propertiesFileUpdater().run(handler(log),
				new String[] { props.toString(), "WEB_SERVER_PORT", "9090", "root_dir", "", "root_dir", "C:\\new" });

		assertTrue(ok, String.join("\n", log));
		// The comment line and the untouched key pass through, and "root_dir" stays commented out
		// despite the later "C:\new" pair.
		assertEquals(List.of("# settings", "WEB_SERVER_PORT=9090", "# root_dir", "keep=1"), Files.readAllLines(props));
	}

	@Test
	void missingFileIsReportedNotThrown(@TempDir Path dir) {
		List<String> log = new ArrayList<>();
		assertFalse(new propertiesFileUpdater().run(handler(log),
				new String[] { dir.resolve("none.properties").toString(), "a", "b" }));
		assertTrue(log.stream().anyMatch(l -> l.startsWith("Error processing updates to")), String.join("\n", log));
	}
}
