/*
 * Exercises DATABASE data sources that keep files as rows of a table, on a PostgreSQL and a
 * MariaDB server. Setup recreates the same fs_store table on both servers and configures the
 * singleton FilesystemManager with one source per server. Each source maps table columns to file
 * name, content, creation time, processed time and attempt counts. The parameterised test runs one
 * sequence on each source in turn: put two files, list and fetch them, delete one, then start
 * processing the other until its attempt limit hides it.
 */
package au.com.dorrodor.Common.FileSystem.Database;

import static org.junit.jupiter.api.Assertions.*;

import au.com.dorrodor.Common.FileSystem.FilesystemManager;
import au.com.dorrodor.Common.FileSystem.fsConnectionFactoryInt;
import au.com.dorrodor.Common.FileSystem.fsConnectionInt;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * DATABASE data sources: a table used as a file store on PostgreSQL and MariaDB (servers from
 * src/test/resources/db/start-db-servers.sh).
 */
class DatabaseModeTest
{
	private static final String P = "fstest";
	// the row key is bound as text (setString), which PostgreSQL compares with a bigint key only
	// when string parameters are sent untyped
	private static final String PG_URL = "jdbc:postgresql://127.0.0.1:5432/pdrtest?stringtype=unspecified";
	private static final String MY_URL = "jdbc:mariadb://127.0.0.1:3306/pdrtest";

	@TempDir
	static Path tmp;

	@BeforeAll
	static void createTablesAndConfigure() throws Exception
	{
		try (Connection c = DriverManager.getConnection(PG_URL, "pdrtest", "pdrtest"); Statement s = c.createStatement())
		{
			// Dropping first gives each run an empty table, so the listing sees only the two rows
			// the test inserts.
			s.execute("drop table if exists fs_store");
			// Rows inserted without a max_attempts value get 2, the limit the attempt check in the
			// test relies on.
			s.execute("create table fs_store (id bigserial primary key, filename varchar(255) not null, filedata text,"
					+ " created timestamp with time zone, processed timestamp with time zone, attempts integer, max_attempts integer default 2)");
		}
		try (Connection c = DriverManager.getConnection(MY_URL, "pdrtest", "pdrtest"); Statement s = c.createStatement())
		{
			s.execute("drop table if exists fs_store");
			// Same table in MariaDB types: auto_increment for the key, longtext for content, and
			// datetime(3) so milliseconds survive, as the .SSS timestamp format below expects.
			s.execute("create table fs_store (id bigint auto_increment primary key, filename varchar(255) not null, filedata longtext,"
					+ " created datetime(3), processed datetime(3), attempts integer, max_attempts integer default 2)");
		}

		Properties p = new Properties();
		p.setProperty(P + "_data_sources", "pgdb,mydb");
		// The db date format uses each server's own syntax, to_char style for PostgreSQL and
		// DATE_FORMAT style for MariaDB, both giving the same layout as the Java date format.
		source(p, "pgdb", PG_URL, "au.com.dorrodor.Common.Database.DbHandlerPostgreSQL", "org.postgresql.Driver", "YYYY/MM/DD HH24:MI:SS");
		source(p, "mydb", MY_URL, "au.com.dorrodor.Common.Database.DbHandlerMySQL", "org.mariadb.jdbc.Driver", "%Y/%m/%d %H:%i:%s");
		FilesystemManager fm = FilesystemManager.getInstance();
		fm.configure("fstest", "1.0", FilesystemManager.loadConfigFromProperties(p, P));
		fm.start();
	}

	/**
	 * Writes one source's settings; the _dir value names the table, which is why the test passes
	 * fs_store where other modes pass a directory.
	 */
	private static void source(Properties p, String ds, String url, String handler, String driver, String dbDateFormat)
	{
		String k = P + "_" + ds;
		p.setProperty(k + "_mode", "DATABASE");
		p.setProperty(k + "_db_url", url);
		p.setProperty(k + "_db_user", "pdrtest");
		p.setProperty(k + "_db_password", "pdrtest");
		p.setProperty(k + "_db_handler", handler);
		p.setProperty(k + "_db_driver", driver);
		p.setProperty(k + "_java_date_format", "yyyy/MM/dd HH:mm:ss");
		p.setProperty(k + "_java_timestamp_format", "yyyy/MM/dd HH:mm:ss.SSS");
		p.setProperty(k + "_db_date_format", dbDateFormat);
		p.setProperty(k + "_dir", "fs_store");
		p.setProperty(k + "_db_table_col_filename", "filename");
		p.setProperty(k + "_db_table_col_filedata", "filedata");
		p.setProperty(k + "_db_table_col_update", "processed");
		p.setProperty(k + "_db_table_col_creation_date", "created");
		p.setProperty(k + "_db_table_col_process_attempts", "attempts");
		p.setProperty(k + "_db_table_col_max_process_attempts", "max_attempts");
	}

	@ParameterizedTest
	@ValueSource(strings = {"pgdb", "mydb"})
	void putListGetDeleteAndAttemptLimit(String ds) throws Exception
	{
		FilesystemManager fm = FilesystemManager.getInstance();
		// The connection check must succeed for this one source before its factory is used.
		assertTrue(fm.checkDataSourceConnections("props", P, List.of(ds)));
		fsConnectionFactoryInt f = fm.getDataSourceFactoryForSource(ds);
		fsConnectionInt c = f.getConnection(ds);
		Path src = Files.createDirectories(tmp.resolve(ds + "/src"));
		Path out = Files.createDirectories(tmp.resolve(ds + "/out"));
		Files.writeString(src.resolve("a.txt"), "alpha");
		Files.writeString(src.resolve("b.txt"), "bravo");
		c.putFile(new fsFileInfo(src.resolve("a.txt").toFile()), "fs_store", false, null);
		c.putFile(new fsFileInfo(src.resolve("b.txt").toFile()), "fs_store", false, null);

		Map<String, fsFileInfo> listed = c.listFiles("fs_store", null, null);
		// List.copyOf keeps the map's iteration order, so this checks the order a.txt, b.txt as
		// well as the names.
		assertEquals(List.of("a.txt", "b.txt"), List.copyOf(listed.keySet()));
		for (String name : listed.keySet())
			c.getFile(listed.get(name), out.toString());
		assertEquals("alpha", Files.readString(out.resolve("a.txt")));
		assertEquals("bravo", Files.readString(out.resolve("b.txt")));

		// a delete marks the row as processed, so it is no longer listed or found
		fsFileInfo a = listed.get("a.txt");
		c.deleteFile(a);
		assertFalse(c.exists(a));
		// A file info built from a name only, for a row that was never inserted.
		fsFileInfo missing = new fsFileInfo();
		missing.setFilename("missing.txt");
		assertFalse(c.exists(missing));

		// each started process counts an attempt; at max_attempts (2) the row drops out of the listing
		fsFileInfo b = listed.get("b.txt");
		c.startProcess(b);
		assertTrue(c.listFiles("fs_store", null, null).containsKey("b.txt"));
		c.startProcess(b);
		// The second start reaches max_attempts of 2, and a.txt is already out after its delete,
		// so nothing is listed.
		assertTrue(c.listFiles("fs_store", null, null).isEmpty());
		f.freeConnection(c);
	}
}
