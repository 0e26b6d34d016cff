package au.com.dorrodor.Pdr.Monitor;

/** The Monitor programs against the MariaDB test server */
class MonitorMariaDBTest extends MonitorJobsTest
{
	MonitorMariaDBTest()
	{
		// Selects the MariaDB test server for the inherited Monitor tests.
		super("mariadb");
	}
}
