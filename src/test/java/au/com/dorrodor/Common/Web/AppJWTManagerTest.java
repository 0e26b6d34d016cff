/*
 * The jwtManager helper launches AppJWTManager with the running JVM's java binary and class path,
 * merges its error output into standard output and waits for it to end. The test takes the token
 * from the line after the Signed Token heading, feeds it back with -v, and judges each run by its
 * exit code and printed text.
 */
package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Authentication.AppJWTManager;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** AppJWTManager (its own JVM, it exits) creates a signed JWT from web/jwt.properties and validates it; a changed token is refused. */
class AppJWTManagerTest {
	/**
	 * Exit code plus all printed output of one run.
	 */
	record Run(int code, String out) {}

	static Run jwtManager(String... theArgs) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), AppJWTManager.class.getName(), "-dp", "web/jwt.properties"));
		cmd.addAll(List.of(theArgs));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// Output is read to the end before waitFor, so the child cannot stall on a full pipe.
		String out = new String(p.getInputStream().readAllBytes());
		return new Run(p.waitFor(), out);
	}

	@Test
	void createsAndValidatesAToken() throws Exception {
		Run created = jwtManager("-c", "-s", "alice", "-r", "VIEWER,PDR_ADMIN", "-e", "01/01/2099 10:30:00");
		assertEquals(0, created.code(), created.out());
		String[] lines = created.out().split("\\R");
		int i = List.of(lines).indexOf("Signed Token");
		assertTrue(i >= 0, created.out());
		String jwt = lines[i + 1].trim();
		// A compact JWT is header, payload and signature joined by dots.
		assertEquals(3, jwt.split("\\.").length, jwt);

		Run valid = jwtManager("-v", jwt);
		assertEquals(0, valid.code(), valid.out());
		assertTrue(valid.out().contains("alice") && valid.out().contains("PDR_ADMIN"), valid.out());
		// the expiry keeps its time of day
		long exp = new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse("01/01/2099 10:30:00").getTime() / 1000;
		assertTrue(valid.out().contains("\"exp\":" + exp), valid.out());

		// a token whose signature was changed is refused
		String forged = jwt.substring(0, jwt.lastIndexOf('.') + 1) + "AAAA" + jwt.substring(jwt.lastIndexOf('.') + 5);
		assertEquals(1, jwtManager("-v", forged).code());
	}
}
