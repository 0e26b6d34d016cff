/*
 * Checks the DbHandler of each server by building SQL fragments with the handler and running them
 * through DbTestServers, so each assertion compares what the server evaluated rather than the SQL
 * text. Every test starts with DbTestServers.use, which returns the handler, and most then rerun
 * the server's -testload.sql script so that tables start from the same state. Connections are
 * borrowed from DbManager's pool and handed back in finally blocks; the insert test counts rows
 * after that return to see what survived. Two tests build a second handler by reflection from
 * edited properties, to check URL parsing and the configurable key-violation code.
 */
package au.com.dorrodor.Common.Database;

import static au.com.dorrodor.Common.Database.DbTestServers.H2;
import static au.com.dorrodor.Common.Database.DbTestServers.MY;
import static au.com.dorrodor.Common.Database.DbTestServers.PG;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Java.Util;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The DbHandler and DbManager jobs against real servers: the SQL the handlers build (date formats,
 * date arithmetic, row limits), table metadata and sequences, the insert modes and upsert through
 * DbManager's pool, and primary key violation codes.
 */
class DbHandlerServerTest {

	@AfterAll
	static void closePool() {
		DbManager.closeDbPool();
	}

	private static String select(DbHandler h, String expression) {
		// Wraps an expression in a one-row select; getNoTable is appended as the dialect's tail
		// for a select that has no table of its own.
		return "select " + expression + " " + h.getNoTable();
	}

	private static Date date(DbHandler h, String s) throws Exception {
		// Parses with the handler's Java date format, the same text layout that is passed to
		// getSqlDate below, so the expected values and the SQL literals agree.
		return Util.strToDate(s, h.getJavaDateFormat());
	}

	@ParameterizedTest
	@ValueSource(strings = { PG, MY, H2 })
	void sqlBuildingRules(String server) throws Exception {
		DbHandler h = DbTestServers.use(server);
		Properties p = DbTestServers.props(server);

		// Allows 120000 ms, two minutes, of drift between the server clock and the JVM clock.
		assertTrue(Math.abs(DbTestServers.queryTime(select(h, h.getCurrentDateTime())) - System.currentTimeMillis()) < 120_000);
		// Compared by case-insensitive prefix, since the returned value may carry more than the
		// bare user name.
		assertTrue(DbTestServers.query(select(h, h.getCurrentUser())).toString().toLowerCase().startsWith(p.getProperty("db_user").toLowerCase()));
		assertEquals(DbTestServers.schema(server), DbTestServers.query(select(h, h.getCurrentSchema())));

		// a date goes out in the Java date format and comes back the same
		Date d = date(h, "2025/03/03 01:32:02");
		assertEquals(d.getTime(), DbTestServers.queryTime(select(h, h.getSqlDate(d))));

		String t1 = h.getSqlDate("2025/03/03 01:32:02");
		// From 01:32:02 to 01:42:02 is 600 seconds. To 15:42:07 the next day it is 86400 + 14×3600
		// + 10×60 + 5 = 137405, so the result is end minus start.
		assertEquals(600, ((Number) DbTestServers.query(select(h, h.getSqlDateDiffInSecs(t1, h.getSqlDate("2025/03/03 01:42:02"))))).intValue());
		assertEquals(137405, ((Number) DbTestServers.query(select(h, h.getSqlDateDiffInSecs(t1, h.getSqlDate("2025/03/04 15:42:07"))))).intValue());

		// round up to the next boundary; a time on the boundary stays
		assertEquals(date(h, "2025/03/03 01:35:00").getTime(), DbTestServers.queryTime(select(h, h.getSqlDateRoundUp(t1, 5))));
		assertEquals(date(h, "2025/03/03 01:35:00").getTime(), DbTestServers.queryTime(select(h, h.getSqlDateRoundUp(h.getSqlDate("2025/03/03 01:35:00"), 5))));
		// With a step of 60 the boundary is the whole hour, so 01:34:59 goes to 02:00:00.
		assertEquals(date(h, "2025/03/03 02:00:00").getTime(), DbTestServers.queryTime(select(h, h.getSqlDateRoundUp(h.getSqlDate("2025/03/03 01:34:59"), 60))));

		// 124 seconds after 01:32:02 gives 01:34:06. The amount is passed as SQL text, so the -4
		// hours that follow cross back into the previous day.
		assertEquals(date(h, "2025/03/03 01:34:06").getTime(), DbTestServers.queryTime(select(h, h.getSqlDateAdd(t1, "124", Calendar.SECOND))));
		assertEquals(date(h, "2025/03/02 21:32:02").getTime(), DbTestServers.queryTime(select(h, h.getSqlDateAdd(t1, "-4", Calendar.HOUR_OF_DAY))));
		assertEquals(date(h, "2025/03/05 01:32:02").getTime(), DbTestServers.queryTime(select(h, h.getSqlDateAdd(t1, "2", Calendar.DATE))));
		// YEAR is not among the units the handler accepts, and it is rejected while the SQL is
		// built, since the lambda runs no query.
		assertThrows(Exception.class, () -> h.getSqlDateAdd(t1, "1", Calendar.YEAR));

		// The inner union yields 2 and then 1; ordering by T.COL1 and keeping one row must give 1,
		// not the first-listed 2.
		assertEquals(1, ((Number) DbTestServers.query(h.getSqlRowLimited("T.COL1 from (select 2 as COL1 " + h.getNoTable()
				+ " UNION ALL select 1 as COL1 " + h.getNoTable() + ") T ", "T.COL1", 1))).intValue());
		assertEquals("TEST", DbTestServers.query(select(h, h.ifNull("NULL", "'TEST'"))));
		assertEquals("XXX", DbTestServers.query(select(h, h.ifNull("'XXX'", "'TEST'"))));
		assertEquals("ABC123", DbTestServers.query(select(h, h.concatStr("'ABC'", "'123'"))));
		// 2 (binary 010) and 7 (binary 111) give 2, which only a bitwise AND produces here.
		assertEquals(2, ((Number) DbTestServers.query(select(h, h.getBitOperator("2", "7")))).intValue());

		// a database name keeps its underscores when the URL is split
		p.setProperty("db_url", p.getProperty("db_url").replace("pdrtest", "pdr_test"));
		DatabaseConfig config = DbManager.loadConfigFromProperties(p);
		// Creates a handler of the configured class through its (DatabaseConfig, String, String)
		// constructor, so the edited URL is parsed on its own.
		DbHandler other = (DbHandler) Class.forName(config.DbHandler).getConstructor(DatabaseConfig.class, String.class, String.class)
				.newInstance(config, "DbTest", "1");
		assertEquals("pdr_test", other.getDatabaseConnParams().DbName);
	}

	@ParameterizedTest
	@ValueSource(strings = { PG, MY, H2 })
	void tableColumnKeyAndSequence(String server) throws Exception {
		DbHandler h = DbTestServers.use(server);
		DbTestServers.runScript(server + "-testload.sql");
		String schema = DbTestServers.schema(server);

		// Borrowed from the pool and handed back through freeDbConnection in the finally block,
		// even when an assertion fails.
		Connection c = DbManager.getDbConnection();
		try {
			assertTrue(h.isValid(c));
			assertTrue(h.checkTableExists(c, null, "TESTLOAD"));
			// Both null and the explicit schema find the table, so null resolves to the connected
			// schema.
			assertTrue(h.checkTableExists(c, schema, "TESTLOAD"));
			assertFalse(h.checkTableExists(c, null, "NO_SUCH_TABLE"));
			assertTrue(h.checkColumnExists(c, schema, "TESTLOAD", "COL_TIMESTAMP"));
			assertFalse(h.checkColumnExists(c, schema, "TESTLOAD", "NO_SUCH_COLUMN"));

			Map<String, DbHandlerField> cols = h.getColumnList(c, schema, "TESTLOAD");
			// The keys come in table column order, so the returned map keeps insertion order.
			assertEquals(List.of("COL_INTEGER", "COL_DECIMAL", "COL_STRING", "COL_DATE", "COL_DATETIME", "COL_TIMESTAMP"), new ArrayList<>(cols.keySet()));
			// Column numbers start at zero: COL_STRING is the third column and reports 2.
			assertEquals(2, cols.get("COL_STRING").getColumnNumber());
			assertEquals(20, cols.get("COL_STRING").getDataLength());
			assertEquals(2, cols.get("COL_DECIMAL").getDataScale());
			assertTrue(h.isDateField(cols.get("COL_TIMESTAMP")));
			assertFalse(h.isDateField(cols.get("COL_STRING")));
			assertEquals(List.of("COL_INTEGER"), h.getPkList(c, schema, "TESTLOAD"));
			// with no schema only the connected one is read, not information_schema's own TABLES
			assertTrue(h.getColumnList(c, null, "TABLES").isEmpty());

			// Two calls must return consecutive values, so each call advances the sequence by 1.
			long s1 = h.getSequence(c, null, "test_seq");
			assertTrue(s1 > 0);
			assertEquals(s1 + 1, h.getSequence(c, null, "test_seq"));
		} finally {
			DbManager.freeDbConnection(c);
		}
	}

	/**
	 * Builds a row whose three date columns differ in precision. col_timestamp keeps milliseconds,
	 * col_datetime drops them, and col_date also drops the time of day in the default time zone.
	 * With 1741000000123 the datetime gets 1741000000000, which is 123 ms less.
	 */
	private static DbTestData row(int id, String s, long millis) {
		DbTestData d = new DbTestData();
		d.col_integer = id;
		d.col_decimal = 1.25;
		d.col_string = s;
		d.col_timestamp = new Date(millis);
		d.col_datetime = new Date(millis - millis % 1000);
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(millis - millis % 1000);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		d.col_date = day.getTime();
		return d;
	}

	@ParameterizedTest
	@ValueSource(strings = { PG, MY, H2 })
	void insertModesAndUpsert(String server) throws Exception {
		DbTestServers.use(server);
		DbTestServers.runScript(server + "-testload.sql");
		String schema = DbTestServers.schema(server);
		DbTestData one = row(1, "TEST", 1741000000123L);

		Connection c = DbManager.getDbConnection();
		try {
			// with a primary key the insert is skipped when the row exists
			DbManager.insertObject(c, DbTestData.class, schema, "TESTLOAD", one);
			DbManager.insertObject(c, DbTestData.class, schema, "TESTLOAD", one);
			c.commit();
			List<DbTestData> read = DbManager.selectObjects(c, DbTestData.class, schema, "TESTLOAD", "select * from TESTLOAD");
			assertEquals(1, read.size());
			// The failure message shows the written object next to the one read back.
			assertTrue(one.matches(read.get(0)), one + " read back as " + read.get(0));

			// upsert updates the existing row and inserts the new one
			one.col_string = "UPDATED";
			DbTestData two = row(2, "NEW", 1741000001456L);
			DbManager.upsertObjects(c, DbTestData.class, schema, "TESTLOAD", new ArrayList<>(List.of(one, two)));
			c.commit();
			// The bound 0 selects every positive key, and the order by puts key 1 first, matching
			// the order of the two assertions.
			read = DbManager.selectObjects(c, DbTestData.class, schema, "TESTLOAD", "select * from TESTLOAD where col_integer > ? order by col_integer",
					ps -> ps.setInt(1, 0));
			assertEquals(2, read.size());
			assertTrue(one.matches(read.get(0)), one + " read back as " + read.get(0));
			assertTrue(two.matches(read.get(1)), two + " read back as " + read.get(1));

			// without a primary key every insert adds a row
			DbManager.insertObject(c, DbTestData.class, schema, "TESTLOAD_NOPK", one);
			DbManager.insertObject(c, DbTestData.class, schema, "TESTLOAD_NOPK", one);
			c.commit();
			// Both rows read UPDATED, since one was changed before these inserts.
			assertEquals(List.of("UPDATED", "UPDATED"), DbManager.selectObjects(c, "select col_string from TESTLOAD_NOPK", rs -> rs.getString(1)));

			// without a primary key there is no row to match, so an upsert is refused and the rows stay
			assertThrows(ApplicationException.class, () -> DbManager.upsertObject(c, DbTestData.class, schema, "TESTLOAD_NOPK", two));
			assertEquals(List.of("UPDATED", "UPDATED"), DbManager.selectObjects(c, "select col_string from TESTLOAD_NOPK", rs -> rs.getString(1)));

			// what a borrower leaves uncommitted is rolled back when the connection goes back to the pool
			DbManager.insertObject(c, DbTestData.class, schema, "TESTLOAD", row(3, "UNCOMMITTED", 1741000002000L));
		} finally {
			DbManager.freeDbConnection(c);
		}
		// Counted after the connection is returned; 2 rather than 3 shows that row 3 did not
		// survive.
		assertEquals(2, DbTestServers.count("TESTLOAD"));
	}

	@ParameterizedTest
	@ValueSource(strings = { PG, H2 })
	void sameTableInAnotherSchema(String server) throws Exception {
		DbHandler h = DbTestServers.use(server);
		DbTestServers.runScript(server + "-testload.sql");
		String schema = DbTestServers.schema(server);
		// PostgreSQL folds unquoted names to lower case and H2 folds them to upper case, so the
		// name is given in the case each server stores.
		String other = server.equals(PG) ? "other" : "OTHER";
		// Dropped first with cascade, so a schema left over from an earlier run cannot make create
		// schema fail.
		DbTestServers.execute("drop schema if exists " + other + " cascade");
		DbTestServers.execute("create schema " + other);
		try {
			// This table's key is col_string, unlike the COL_INTEGER key of the connected schema's
			// table, so reading the wrong table's key would show.
			DbTestServers.execute("create table " + other + ".TESTLOAD (col_integer integer not null, col_decimal numeric(10,2), "
					+ "col_string varchar(20) not null primary key, col_date timestamp(0), col_datetime timestamp(0), col_timestamp timestamp(3))");
			DbTestData one = row(1, "TEST", 1741000000123L);
			Connection c = DbManager.getDbConnection();
			try {
				// the key is that of the named schema's table, and a row already in the connected
				// schema's table does not stop the insert into the named schema's one
				assertEquals(List.of("COL_STRING"), h.getPkList(c, other, "TESTLOAD"));
				DbManager.insertObject(c, DbTestData.class, schema, "TESTLOAD", one);
				DbManager.insertObject(c, DbTestData.class, other, "TESTLOAD", one);
				c.commit();
			} finally {
				DbManager.freeDbConnection(c);
			}
			// One row here proves the second insert was not skipped as a duplicate of the first.
			assertEquals(1, DbTestServers.count(other + ".TESTLOAD"));
		} finally {
			// Dropped in finally, so the extra schema does not outlive the test even when an
			// assertion fails.
			DbTestServers.execute("drop schema " + other + " cascade");
		}
	}

	@ParameterizedTest
	@ValueSource(strings = { PG, MY, H2 })
	void primaryKeyViolationCodes(String server) throws Exception {
		DbHandler h = DbTestServers.use(server);
		DbTestServers.runScript(server + "-testload.sql");
		// Seeds key 1, so the next insert of key 1 breaks the primary key.
		DbTestServers.execute("insert into TESTLOAD (col_integer, col_string) values (1, 'x')");

		SQLException duplicate = failure("insert into TESTLOAD (col_integer, col_string) values (1, 'y')");
		// A second, different failure from the missing col_string, used as an error that is not a
		// key violation.
		SQLException notNull = failure("insert into TESTLOAD (col_integer) values (2)");
		assertTrue(h.isPrimaryKeyViolation(duplicate));
		assertFalse(h.isPrimaryKeyViolation(notNull));

		// db_primary_key_sql_error_code replaces the server's code
		Properties p = DbTestServers.props(server);
		// MySQL is given its vendor error code and the others their SQLState, the form each
		// handler compares.
		p.setProperty("db_primary_key_sql_error_code", server.equals(MY) ? Integer.toString(notNull.getErrorCode()) : notNull.getSQLState());
		DatabaseConfig config = DbManager.loadConfigFromProperties(p);
		DbHandler other = (DbHandler) Class.forName(config.DbHandler).getConstructor(DatabaseConfig.class, String.class, String.class)
				.newInstance(config, "DbTest", "1");
		// With the code replaced, the not-null error counts as a key violation and the real
		// duplicate no longer does.
		assertTrue(other.isPrimaryKeyViolation(notNull));
		assertFalse(other.isPrimaryKeyViolation(duplicate));

		// a script may skip duplicate keys, or stops at the first one
		Connection c = DbManager.getDbConnection();
		try {
			// The fifth argument true lets the script pass a duplicate key and still return true;
			// key 7 keeps "first", so the duplicate did not overwrite it.
			assertTrue(DbManager.runScript(c, DbTestServers.path("pk-violation.sql"), null, false, true, null, false));
			assertEquals("first", DbTestServers.query("select col_string from TESTLOAD where col_integer = 7"));
			assertEquals(2, DbTestServers.count("TESTLOAD"));
			// Rerun with false, the rows from the first run are already there, so the script
			// throws and the count stays at 2.
			assertThrows(ApplicationException.class, () -> DbManager.runScript(c, DbTestServers.path("pk-violation.sql"), null, false, false, null, false));
			assertEquals(2, DbTestServers.count("TESTLOAD"));
		} finally {
			DbManager.freeDbConnection(c);
		}
	}

	/**
	 * Runs sql on a pooled connection and returns the SQLException it must raise. A success
	 * becomes an AssertionError, which the catch does not take because it is not an SQLException.
	 */
	private static SQLException failure(String sql) throws Exception {
		Connection c = DbManager.getDbConnection();
		try (Statement s = c.createStatement()) {
			s.executeUpdate(sql);
			throw new AssertionError("no error from " + sql);
		} catch (SQLException e) {
			return e;
		} finally {
			DbManager.freeDbConnection(c);
		}
	}

	@ParameterizedTest
	@ValueSource(strings = { PG, MY })
	void spaceUsage(String server) throws Exception {
		DbHandler h = DbTestServers.use(server);
		DbTestServers.runScript(server + "-testload.sql");
		// Expects one entry: PostgreSQL reports its default tablespace and MySQL reports the
		// schema name.
		List<DbSpaceStats> stats = h.getSpaceUsage();
		assertEquals(1, stats.size());
		assertEquals(server.equals(PG) ? "pg_default" : DbTestServers.schema(server), stats.get(0).getTablespaceName());
		assertTrue(stats.get(0).getUsedBytes() > 0);
	}
}
