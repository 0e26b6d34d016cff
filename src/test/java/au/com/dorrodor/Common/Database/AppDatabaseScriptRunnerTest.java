/*
 * Runs each script program as a separate process through DbTestServers.run, checks its exit code
 * and then reads table contents through DbTestServers queries. Each parameterized test first calls
 * DbTestServers.use for its server, which the later execute, count and query calls rely on. It
 * then drops its table so that the row counts start from zero. The JDBC runner gets a user, an
 * encrypted password, a URL, a script and "/" as terminator. The native runner gets the client
 * type, host, port and database name from the handler's connection parameters.
 */
package au.com.dorrodor.Common.Database;

import static au.com.dorrodor.Common.Database.DbTestServers.MY;
import static au.com.dorrodor.Common.Database.DbTestServers.PG;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The SQL script programs, each started as its own program with an encrypted password:
 * AppDatabaseScriptRunner over JDBC and AppDatabaseScriptRunnerNative through psql and mysql.
 */
class AppDatabaseScriptRunnerTest {

	@AfterAll
	static void closePool() {
		// Static and run after all, so the shared DbManager pool is closed once, after every case
		// of both tests.
		DbManager.closeDbPool();
	}

	/**
	 * Builds the common JDBC argument list in a fixed order: user, password, URL, resolved script
	 * path and "/" as statement terminator. Extra flags such as -v, -i, -n or -a are appended
	 * after these.
	 */
	private static List<String> jdbcArgs(Properties p, String password, String script, String... more) throws Exception {
		List<String> a = new ArrayList<>(List.of("-u", p.getProperty("db_user"), "-p", password, "-c", p.getProperty("db_url"),
				"-s", DbTestServers.path(script), "-t", "/"));
		a.addAll(List.of(more));
		return a;
	}

	private static void assertRun(int exitCode, DbTestServers.Run run) {
		// The child's output is the failure message, so a wrong exit code shows what the program
		// printed.
		assertEquals(exitCode, run.exitCode(), run.output());
	}

	@ParameterizedTest
	@ValueSource(strings = { PG, MY })
	void scriptRunner(String server) throws Exception {
		DbTestServers.use(server);
		DbTestServers.execute("drop table if exists RUNNER_T");
		Properties p = DbTestServers.props(server);
		String password = DbTestServers.encrypt(p.getProperty("db_password"));
		String vars = DbTestServers.path("script-runner.vars");

		// variables, the "/" terminator and a skipped duplicate key
		assertRun(0, DbTestServers.run(AppDatabaseScriptRunner.class, jdbcArgs(p, password, "script-runner.sql", "-v", vars, "-i")));
		assertEquals(2, DbTestServers.count("RUNNER_T"));
		assertEquals("one", DbTestServers.query("select NAME from RUNNER_T where ID = 1"));

		// the check query finds rows, so the script is skipped; one that finds none lets it run (and fail)
		assertRun(0, DbTestServers.run(AppDatabaseScriptRunner.class,
				jdbcArgs(p, password, "script-runner.sql", "-v", vars, "-i", "-n", "select 1 from ${RUNNER_TABLE}")));
		// ${RUNNER_TABLE} in the -n query is filled from the -v file before the check runs, so
		// variables apply there too.
		assertRun(1, DbTestServers.run(AppDatabaseScriptRunner.class,
				jdbcArgs(p, password, "script-runner.sql", "-v", vars, "-i", "-n", "select 1 from ${RUNNER_TABLE} where ID = 99")));

		// a failing script keeps its earlier statements only in autocommit mode
		assertRun(1, DbTestServers.run(AppDatabaseScriptRunner.class, jdbcArgs(p, password, "script-runner-fail.sql", "-a", "false")));
		// With autocommit off the failure undoes the whole script, so the count stays at the two
		// rows from the first run.
		assertEquals(2, DbTestServers.count("RUNNER_T"));
		assertRun(1, DbTestServers.run(AppDatabaseScriptRunner.class, jdbcArgs(p, password, "script-runner-fail.sql", "-a", "true")));
		// With autocommit on, the statement before the failing one stays, taking the count from 2
		// to 3.
		assertEquals(3, DbTestServers.count("RUNNER_T"));

		// the password must be given encrypted
		assertRun(1, DbTestServers.run(AppDatabaseScriptRunner.class, jdbcArgs(p, p.getProperty("db_password"), "script-runner-fail.sql")));
	}

	@ParameterizedTest
	@ValueSource(strings = { PG, MY })
	void nativeScriptRunner(String server, @TempDir Path tmp) throws Exception {
		// The handler returned by use supplies the host, port and database name for the native
		// client.
		DbHandler h = DbTestServers.use(server);
		DbTestServers.execute("drop table if exists NATIVE_T");
		Properties p = DbTestServers.props(server);
		DatabaseConnParams cp = h.getDatabaseConnParams();
		// The -s flag is left last with no value, so each case appends its own script path.
		List<String> args = List.of("-t", server.equals(PG) ? "postgresql" : "mysql", "-h", cp.Host, "-o", cp.Port, "-d", cp.DbName,
				"-u", p.getProperty("db_user"), "-p", DbTestServers.encrypt(p.getProperty("db_password")), "-s");

		List<String> ok = new ArrayList<>(args);
		ok.add(DbTestServers.path("native.sql"));
		assertRun(0, DbTestServers.run(AppDatabaseScriptRunnerNative.class, ok));
		assertEquals(1, DbTestServers.count("NATIVE_T"));

		List<String> fail = new ArrayList<>(args);
		fail.add(DbTestServers.path("native-fail.sql"));
		// The client's failure on this script has to come back as the runner's exit code 1.
		assertRun(1, DbTestServers.run(AppDatabaseScriptRunnerNative.class, fail));

		// a script path with a space reaches the client as one argument
		Path spaced = Files.createDirectories(tmp.resolve("native dir")).resolve("native.sql");
		Files.copy(Path.of(DbTestServers.path("native.sql")), spaced);
		// The table is dropped again, so a count of 1 proves that the copy in the spaced folder
		// was the script that ran.
		DbTestServers.execute("drop table if exists NATIVE_T");
		List<String> space = new ArrayList<>(args);
		space.add(spaced.toString());
		assertRun(0, DbTestServers.run(AppDatabaseScriptRunnerNative.class, space));
		assertEquals(1, DbTestServers.count("NATIVE_T"));
	}
}
