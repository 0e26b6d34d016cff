/*
 * Runs the shared Monitor job tests against the PostgreSQL server, adding one check of the
 * encryption helper program started through the same harness.
 */
package au.com.dorrodor.Pdr.Monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/** The Monitor programs against the PostgreSQL test server */
class MonitorPostgreSQLTest extends MonitorJobsTest
{
	MonitorPostgreSQLTest()
	{
		super("postgresql");
	}

	@Test
	@Order(0)
	void encryptionHelperRoundTrips() throws Exception
	{
		MonitorRun.Result r = m.run(AppPdrMonitorEncryptionHelper.class, "Secret#1");
		assertEquals(0, r.code(), r.output());
		// The helper must exit 0 and print the decrypting line for its argument but never a
		// returns line with it; run with no argument it must exit 1.
		assertTrue(r.output().contains("Decrypting - Secret#1") && !r.output().contains("Returns - Secret#1"), r.output());
		assertEquals(1, m.run(AppPdrMonitorEncryptionHelper.class).code());
	}
}
