package au.com.dorrodor.Common.Database;

import static au.com.dorrodor.Common.Database.DbTestServers.MY;
import static au.com.dorrodor.Common.Database.DbTestServers.PG;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.com.dorrodor.Common.Application.ApplicationException;

import java.sql.Connection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * AppDatabaseUpgrade.processUpgrade as the Loader and Monitor upgrade programs call it, after the
 * application has started the database: each step runs once, guarded by its table, column or
 * select check.
 */
class AppDatabaseUpgradeTest {

	@AfterAll
	static void closePool() {
		DbManager.closeDbPool();
	}

	@ParameterizedTest
	@ValueSource(strings = { PG, MY })
	void upgradeStepsRunOnceUnderTheirChecks(String server) throws Exception {
		DbHandler h = DbTestServers.use(server);
		DbTestServers.execute("drop table if exists UPG_T");
		String create = DbTestServers.path("upgrade-create.sql");

		// With -d and a table check, the script runs only when the table is missing, and true
		// means it ran. The second call finds the table and returns false.
		assertTrue(AppDatabaseUpgrade.processUpgrade(new String[] { "-d", "-n", "UPG_T", "-s", create }));
		assertFalse(AppDatabaseUpgrade.processUpgrade(new String[] { "-d", "-n", "UPG_T", "-s", create }));
		assertEquals(1, DbTestServers.count("UPG_T"));

		// a check alone reports whether the table is missing
		assertFalse(AppDatabaseUpgrade.processUpgrade(new String[] { "-d", "-n", "UPG_T" }));
		assertTrue(AppDatabaseUpgrade.processUpgrade(new String[] { "-d", "-n", "NO_SUCH_TABLE" }));
		// a table of another database or schema (here information_schema's own) is missing in this one
		assertTrue(AppDatabaseUpgrade.processUpgrade(new String[] { "-d", "-n", "TABLES" }));

		String addColumn = DbTestServers.path("upgrade-add-column.sql");
		// TABLE.COLUMN checks for a column instead of a table.
		assertTrue(AppDatabaseUpgrade.processUpgrade(new String[] { "-d", "-n", "UPG_T.NOTE", "-s", addColumn }));
		assertFalse(AppDatabaseUpgrade.processUpgrade(new String[] { "-d", "-n", "UPG_T.NOTE", "-s", addColumn }));
		Connection c = DbManager.getDbConnection();
		try {
			assertTrue(h.checkColumnExists(c, null, "UPG_T", "NOTE"));
		} finally {
			DbManager.freeDbConnection(c);
		}

		// DML runs only when its select check, with the variables filled in, returns a row
		String insert = DbTestServers.path("upgrade-insert.sql");
		String vars = DbTestServers.path("upgrade.vars");
		// ${UPG_TABLE} is filled in from the -v file before the check runs. ID 99 returns no row,
		// so nothing is inserted.
		assertFalse(AppDatabaseUpgrade.processUpgrade(new String[] { "-m", "-n", "select 1 from ${UPG_TABLE} where ID = 99", "-v", vars, "-s", insert }));
		assertEquals(1, DbTestServers.count("UPG_T"));
		assertTrue(AppDatabaseUpgrade.processUpgrade(new String[] { "-m", "-n", "select 1 from ${UPG_TABLE} where ID = 1", "-v", vars, "-s", insert }));
		// The insert script adds ID 2 with NOTE set to dml.
		assertEquals("dml", DbTestServers.query("select NOTE from UPG_T where ID = 2"));

		// DDL needs a check, and a failing script is an error
		assertThrows(ApplicationException.class, () -> AppDatabaseUpgrade.processUpgrade(new String[] { "-d", "-s", create }));
		// Run without a check, the insert fails, and the count below shows it added nothing.
		assertThrows(ApplicationException.class, () -> AppDatabaseUpgrade.processUpgrade(new String[] { "-m", "-s", insert }));
		assertEquals(2, DbTestServers.count("UPG_T"));
	}
}
