/*
 * Runs the Monitor's command-line programs and its web service end to end against one database.
 * @Order fixes the order, and a single test instance shares the MonitorRun, the Batcher it starts
 * and the two session tokens. A subclass chooses the database by name, which picks the SQL script
 * folder and the syntax used for concatenation and intervals. prepare drops the tables, loads the
 * user tables with two users whose passwords are hashed, and starts a Batcher with one input file.
 * Later tests rely on what earlier ones stored: the admin password from order 3, the systems from
 * order 4 and source id 1 from order 5.
 */
package au.com.dorrodor.Pdr.Monitor;

import static au.com.dorrodor.Pdr.Monitor.MonitorRun.BASE;
import static au.com.dorrodor.Pdr.Monitor.MonitorRun.get;
import static au.com.dorrodor.Pdr.Monitor.MonitorRun.login;
import static au.com.dorrodor.Pdr.Monitor.MonitorRun.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The Monitor programs, started the README way against one test database (PostgreSQL or MariaDB,
 * src/test/resources/db/start-db-servers.sh), in the order an installation uses them: the tables,
 * the connection test, the password reset, the registration of a system and of a running Batcher,
 * then the service: collection from the Batcher, log-in and system grants, the report, configuration,
 * certificate, archive and proxy endpoints, and the key cycling.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
abstract class MonitorJobsTest
{
	/**
	 * Each Monitor table is dropped before the run and checked empty once the upgrade script has
	 * created it. The user tables are not listed here because prepare loads them from their own
	 * script.
	 */
	static final String[] TABLES = { "PDR_MONITOR_SYSTEM", "PDR_MONITOR_SYSTEM_GRANTS", "PDR_MONITOR_SOURCE", "PDR_MONITOR_PERFORMANCE_CONFIG",
			"PDR_MONITOR_LATEST_DATA_CNF", "PDR_MONITOR_PERFORMANCE_FILES", "PDR_MONITOR_LOOKUPS", "PDR_MONITOR_LOG_MESSAGES", "PDR_MONITOR_PERFORMANCE" };
	/**
	 * Must be the key the started Batcher reads, since registering and saving the source both send
	 * it. Order 14 checks that cycling replaces it with a key of the same length.
	 */
	static final String KEY = "5f2c8e1a9b7d4c3e6a1f0b9c8d7e6f5a";	// hmac of pdr_key.properties
	/**
	 * Path prefix for the reports of SYS1's Batcher BATCHER1; BATCHER1 is the instance id that
	 * registration reads back from the running Batcher.
	 */
	static final String S = "/api/system/SYS1/pdrBatcher/BATCHER1";

	/**
	 * Also names the SQL script folder. The value mariadb selects concat_ws and the unquoted
	 * interval; any other value gets || and the quoted interval.
	 */
	final String db;
	/**
	 * The MonitorRun and the two session tokens are shared across tests. The tokens stay null
	 * until login in order 6, so the HTTP tests from order 7 on cannot run on their own.
	 */
	MonitorRun m;
	String admin;
	String viewer;

	MonitorJobsTest(String theDb)
	{
		db = theDb;
	}

	@BeforeAll
	void prepare() throws Exception
	{
		// Each run works in a fresh temporary home, which stop deletes, so batcher and archive
		// folders from an earlier run are never seen.
		m = new MonitorRun(db, Files.createTempDirectory("pdrMonitorTest"));
		// Dropping first lets the upgrade in order 1 create every table from nothing, and if
		// exists keeps a first run on an empty database from failing.
		for (String t : TABLES)
			m.sql("drop table if exists " + t);
		// the identity provider's tables (shipped by the Common part) and the test users
		String ddl;
		try (InputStream in = ClassLoader.getSystemResourceAsStream("sql/" + db + "/pdr_monitor_users.sql"))
		{
			ddl = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// The script is split at every semicolon after whole-line -- comments are removed, so it
		// must use semicolons only to end statements. Blank pieces, such as the text after the
		// last semicolon, are skipped.
		for (String stmt : ddl.replaceAll("(?m)^--.*$", "").split(";"))
			if (!stmt.isBlank())
				m.sql(stmt);
		// Deleting before inserting makes the setup repeatable when the user tables survive an
		// earlier run, and grants are deleted before the users and roles they name. Passwords are
		// stored as SHA-256 hex, which the reset in order 3 replaces for mon_admin.
		m.sql("delete from PDR_MONITOR_USER_GRANTS where USER_ID in ('mon_admin', 'mon_viewer')",
				"delete from PDR_MONITOR_USERS where USER_ID in ('mon_admin', 'mon_viewer')",
				"delete from PDR_MONITOR_ROLES where ROLE_ID in ('PDR_ADMIN', 'MON_VIEWER')",
				"insert into PDR_MONITOR_USERS (USER_ID, PASSWORD, IS_ACTIVE) values ('mon_admin', '" + DigestUtils.sha256Hex("Initial#1") + "', 1)",
				"insert into PDR_MONITOR_USERS (USER_ID, PASSWORD, IS_ACTIVE) values ('mon_viewer', '" + DigestUtils.sha256Hex("Viewer#1") + "', 1)",
				"insert into PDR_MONITOR_ROLES (ROLE_ID, IS_ACTIVE) values ('PDR_ADMIN', 1)",
				"insert into PDR_MONITOR_ROLES (ROLE_ID, IS_ACTIVE) values ('MON_VIEWER', 1)",
				"insert into PDR_MONITOR_USER_GRANTS (USER_ID, ROLE_ID, IS_ACTIVE) values ('mon_admin', 'PDR_ADMIN', 1)",
				"insert into PDR_MONITOR_USER_GRANTS (USER_ID, ROLE_ID, IS_ACTIVE) values ('mon_viewer', 'MON_VIEWER', 1)");
		// The Batcher's one input file. Its name gives FILE_ID MON_202401010930, FILE_NAME
		// PUBLIC_MON_202401010930 and extension csv, and its four bytes a,b\n give JOB_SIZE 4, all
		// checked in order 6.
		Files.writeString(Files.createDirectories(m.home.resolve("batcher/in")).resolve("PUBLIC_MON_202401010930.csv"), "a,b\n");
		m.startBatcher();
	}

	@AfterAll
	void stop() throws Exception
	{
		m.stopAll();
		FileUtils.deleteQuietly(m.home.toFile());
	}

	@Test
	@Order(1)
	void databaseUpgradeCreatesTheTables() throws Exception
	{
		// The script path is relative to the working directory of the test run.
		String script = "005_dorrodor/src/main/resources/sql/monitor/" + db + "/pdr_monitor_tables.sql";
		// -n names the table whose presence decides whether the script runs. On the second call
		// the table exists, and the output reports the skip.
		MonitorRun.Result r = m.run(AppPdrMonitorDatabaseUpgrade.class, "-s", script, "-d", "-n", "PDR_MONITOR_SOURCE");
		assertEquals(0, r.code(), r.output());
		for (String t : TABLES)
			assertEquals("0", m.value("select count(*) from " + t), t);
		// run again: the check finds the table and the script is skipped
		r = m.run(AppPdrMonitorDatabaseUpgrade.class, "-s", script, "-d", "-n", "PDR_MONITOR_SOURCE");
		assertTrue(r.output().contains("did not pass, skipping"), r.output());
	}

	@Test
	@Order(2)
	void databaseConnectionTestConnects() throws Exception
	{
		MonitorRun.Result r = m.run(AppPdrMonitorDatabaseConnectionTest.class);
		assertEquals(0, r.code(), r.output());
		assertTrue(r.output().contains("Successfully connected to database"), r.output());
	}

	@Test
	@Order(3)
	void passwordResetStoresTheNewPassword() throws Exception
	{
		String before = m.value("select PASSWORD from PDR_MONITOR_USERS where USER_ID = 'mon_admin'");
		// Compares the stored value before and after the reset, so the reset must write a
		// different hash for the new password.
		MonitorRun.Result r = m.run(AppPdrMonitorPasswordReset.class, "mon_admin", "Monitor#1");
		assertEquals(0, r.code(), r.output());
		assertNotEquals(before, m.value("select PASSWORD from PDR_MONITOR_USERS where USER_ID = 'mon_admin'"));
		// the new password logs in (below, in the service)
	}

	@Test
	@Order(3)
	void passwordResetOfAnUnknownUserFails() throws Exception
	{
		// Tests that share an @Order value run in no fixed order relative to each other, and
		// neither order-3 test depends on the other.
		MonitorRun.Result r = m.run(AppPdrMonitorPasswordReset.class, "no_such_user", "Monitor#1");
		assertNotEquals(0, r.code(), r.output());
	}

	@Test
	@Order(4)
	void registerSystemAddsTheSystemAndTheAdminGrant() throws Exception
	{
		// -a true registers the system as active, read back as IS_ACTIVE 1. Registration also
		// gives PDR_ADMIN both view and configure, built here as 1|1 in each database's own
		// syntax.
		MonitorRun.Result r = m.run(AppPdrMonitorRegisterSystem.class, "-s", "SYS1", "-a", "true");
		assertEquals(0, r.code(), r.output());
		assertEquals("1", m.value("select IS_ACTIVE from PDR_MONITOR_SYSTEM where SYSTEM_ID = 'SYS1'"));
		assertEquals("1|1", m.value("select " + (db.equals("mariadb") ? "concat(CAN_VIEW, '|', CAN_CONFIGURE)" : "CAN_VIEW || '|' || CAN_CONFIGURE")
				+ " from PDR_MONITOR_SYSTEM_GRANTS where SYSTEM_ID = 'SYS1' and ROLE_ID = 'PDR_ADMIN'"));
		// a second system the viewer has no grant on, and the viewer's view-only grant on SYS1
		assertEquals(0, m.run(AppPdrMonitorRegisterSystem.class, "-s", "SYS2", "-a", "true").code());
		// MON_VIEWER may view SYS1 but not configure it, and has no row at all for SYS2. Order 7
		// relies on both.
		m.sql("insert into PDR_MONITOR_SYSTEM_GRANTS (SYSTEM_ID, ROLE_ID, CAN_VIEW, CAN_CONFIGURE) values ('SYS1', 'MON_VIEWER', 1, 0)");
	}

	@Test
	@Order(5)
	void registerSourceReadsTheRunningBatcher() throws Exception
	{
		// a new source needs its key
		assertEquals(1, m.run(AppPdrMonitorRegisterSource.class, "-h", "localhost", "-p", "" + m.batcherPort, "-s", "SYS1").code());
		// With the key, registration asks the running Batcher for its name, version and instance
		// id and stores them. As the first source it gets PDR_MONITOR_ID 1, which insertPerf and
		// the later queries assume.
		MonitorRun.Result r = m.run(AppPdrMonitorRegisterSource.class, "-h", "localhost", "-p", "" + m.batcherPort, "-k", KEY, "-s", "SYS1", "-a", "true");
		assertEquals(0, r.code(), r.output());
		assertEquals("1|pdrBatcher|8.0.2|BATCHER1|1", m.value("select " + concat("PDR_MONITOR_ID", "APP_NAME", "APP_VERSION", "INSTANCE_ID", "IS_ACTIVE")
				+ " from PDR_MONITOR_SOURCE where PORT = " + m.batcherPort));
	}

	@Test
	@Order(6)
	void monitorCollectsTheBatcherRecordsAndAcknowledgesThem() throws Exception
	{
		// rows past the retention days (30) are purged at start
		LocalDateTime old = LocalDateTime.now(ZoneId.of("Australia/Brisbane")).minusDays(31);
		// Both old rows are written before startMonitor, because the purge runs at start. Rows
		// inserted after it would stay.
		insertPerf("OLD1", "OLD", "UPLOAD", "old", old, null, null, null);
		try (Connection c = m.jdbc(); PreparedStatement p = c.prepareStatement("insert into PDR_MONITOR_LOG_MESSAGES (PDR_MONITOR_ID, EVENT_DATE, LOG_LEVEL, LOG_MESSAGE) values (1, ?, 'ERROR', 'old')"))
		{
			p.setTimestamp(1, Timestamp.valueOf(old));
			p.executeUpdate();
		}
		m.startMonitor();
		// The purge is checked first, then the two rows the Batcher's one file produces: one on
		// leg 0, read below, and one on leg 1, copied in order 10.
		MonitorRun.waitFor("the purge", () -> "0".equals(m.value("select count(*) from PDR_MONITOR_PERFORMANCE where FILE_ID = 'OLD'"))
				&& "0".equals(m.value("select count(*) from PDR_MONITOR_LOG_MESSAGES where LOG_MESSAGE = 'old'")));
		MonitorRun.waitFor("the Batcher's performance records", () -> "2".equals(m.value("select count(*) from PDR_MONITOR_PERFORMANCE where PDR_MONITOR_ID = 1")));
		// The leg-0 row stores the file id without PUBLIC_ and without the extension, with the 4
		// bytes of the input file as its size.
		assertEquals("MON_202401010930|PUBLIC_MON_202401010930|csv|4|PUBLIC", m.value("select " + concat("FILE_ID", "FILE_NAME", "FILE_EXTENSION", "JOB_SIZE", "CONFIDENTIALITY")
				+ " from PDR_MONITOR_PERFORMANCE where GATEWAY_TRANSACTION_LEG = 0"));
		// The % in the like pattern matches any text between the version and the end of the start
		// message.
		MonitorRun.waitFor("the Batcher's start message", () -> m.value("select count(*) from PDR_MONITOR_LOG_MESSAGES where PDR_MONITOR_ID = 1 and LOG_MESSAGE like 'pdrBatcher v8.0.2%initialisation complete'").equals("1"));
		assertTrue(m.value("select LAST_ACTIVE from PDR_MONITOR_SOURCE where PDR_MONITOR_ID = 1") != null);
		// the receipts delete the Batcher's transaction files
		MonitorRun.waitFor("the receipts", () -> m.home.resolve("batcher/perf").toFile().list().length == 0);
		// Logging in waits until the service is running. The admin uses the password set in order
		// 3, and the viewer keeps the one inserted in prepare.
		admin = login("mon_admin", "Monitor#1");
		viewer = login("mon_viewer", "Viewer#1");
	}

	@Test
	@Order(7)
	void systemGrantsSeparateViewFromConfigure() throws Exception
	{
		// The viewer's context shows only its SYS1 grant, with view 1 and configure 0, and never
		// mentions SYS2.
		String context = get("/api/authorisation", viewer);
		assertTrue(context.contains("\"IsAdministrator\":false") && context.contains("\"System_Id\":\"SYS1\",\"Can_View\":1,\"Can_Configure\":0")
				&& !context.contains("SYS2"), context);
		assertContains(get("/api/authorisation", admin), "\"IsAdministrator\":true");
		// the sources are listed to the viewer without their keys
		String sources = get("/api/sources", viewer);
		assertTrue(sources.contains("\"Instance_Id\":\"BATCHER1\"") && !sources.contains("API_Key"), sources);
		// view: reports of SYS1 only
		get(S + "/logger", viewer);
		// With no grant on SYS2 the viewer gets 403, and a request with no session gets 401
		// further down.
		assertEquals(403, request("GET", BASE + "/api/system/SYS2/pdrBatcher/BATCHER1/logger", null, viewer).code());
		// configure: the write through the proxy, the admin-only configuration
		assertEquals(403, request("POST", BASE + S + "/monitor/receipt", "20200101_000000_000_perf", viewer).code());
		assertEquals(403, request("POST", BASE + "/api/system/config", "{\"System_Id\":\"SYS3\",\"Is_Active\":1}", viewer).code());
		assertEquals(401, request("GET", BASE + S + "/logger", null, null).code());
	}

	@Test
	@Order(8)
	void reportsReturnTheStoredRows() throws Exception
	{
		LocalDateTime now = LocalDateTime.now(ZoneId.of("Australia/Brisbane"));
		// Two more leg-0 rows: a heartbeat two minutes old, and a flow-control row with hub data
		// source hub and marks 5 and 8, which the flowcontrol report returns.
		insertPerf("HB1", "HEARTBEAT", "UPLOAD", "hb", now.minusMinutes(2), null, null, null);
		insertPerf("FC1", "FLOW", "UPLOAD", "flow", now.minusMinutes(3), "hub", 5, 8);
		// The reports take dates as dd/MM/yyyy.
		String day = now.toLocalDate().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));

		assertContains(get(S + "/logger", admin), "initialisation complete");
		String summary = get(S + "/logger_summary", admin);
		assertTrue(summary.contains("\"ErrorCount\"") && summary.contains("\"Data\":["), summary);
		String perf = get(S + "/performance?reportingInterval=1440", admin);
		// With one interval of 1440, the Batcher's file shows as one DOWNLOAD job with a peak size
		// of 4.
		assertTrue(perf.contains("\"DOWNLOAD\":{\"NoActiveJobs\":1,\"PeakJobSize\":4,"), perf);
		String detail = get(S + "/performancedetail?jobType=UPLOAD&fileIDList=MON_202401010930", admin);
		assertEquals(1, count(detail, "\"FileId\":\"MON_202401010930\""), detail);
		// Ids in fileIDList match whole ids only, so the prefix MON_2 finds nothing.
		assertContains(get(S + "/performancedetail?fileIDList=OTHER," + "MON_2", admin), "\"perfData\":[]");
		String stats = get(S + "/performancestats?groupByList=JOB_TYPE,FILE_ID", admin);
		// Grouping1 and Grouping2 follow the order of groupByList.
		assertTrue(stats.contains("{\"Grouping1\":\"DOWNLOAD\",\"Grouping2\":\"MON_202401010930\",\"NoJobs\":1,\"TotalJobSize\":4}"), stats);
		MonitorRun.Response refused = request("GET", BASE + S + "/performancestats?groupByList=JOB_SIZE", null, admin);
		// The helper's refusal of a column outside its allowed set reaches the client as a 500
		// whose body names that column.
		assertEquals(500, refused.code());
		assertTrue(refused.body().contains("Invalid groupByList column [JOB_SIZE]"), refused.body());
		assertContains(get(S + "/throughput", admin), "\"CumulativeJobSize\":10.0");
		assertContains(get(S + "/congestion?AsAtDate=" + day, admin), "\"FileID\":\"MON_202401010930\",\"TotalCount\":1");
		assertContains(get(S + "/lookups?dataSource=local&lookupId=FILE_ID", admin), "MON_202401010930");
		// local is the DATA_SOURCE that insertPerf writes.
		assertEquals("{\"list\":[\"internal\",\"local\"]}", get(S + "/sources", admin));
		String flow = get("/api/monitor/SYS1/pdrBatcher/BATCHER1/flowcontrol?startDate=" + day + "&endDate=" + day + "&hubDataSource=hub&participantId=enterprise&folder=in", admin);
		assertTrue(flow.contains("\"flowControlLowMark\":5,\"flowControlHighMark\":8"), flow);
		String heartbeats = get("/api/system/SYS1/marketnet/performance?pdrBatcher=BATCHER1", admin);
		// The heartbeat is two minutes old, recent enough to report OK with no ALERT.
		assertTrue(heartbeats.contains("\"FileId\":\"HEARTBEAT\"") && heartbeats.contains("\"Status\":\"OK\"") && !heartbeats.contains("ALERT"), heartbeats);
		assertContains(get("/api/data_interchange/performance/files?system=SYS1&application=pdrBatcher&instance=BATCHER1", admin), "\"FileId\":\"MON_202401010930\"");
		// The collector thread is named after source id 1.
		assertContains(get("/api/app/threads", admin), "COLLECTOR_SOURCE_1");
		assertContains(get("/api/app/threads/1/status", admin), "\"Performance Rows\"");
	}

	@Test
	@Order(9)
	void configurationEndpointsSaveSourcesSystemsAndSLA() throws Exception
	{
		// a source where nothing listens is refused; a posted source is read from its running app
		assertEquals("Failed to save source: Unable to connect to host/port", request("POST", BASE + "/api/sources", "{\"Hostname\":\"localhost\",\"Port\":1,\"System_Id\":\"SYS1\",\"API_Key\":\"00\"}", admin).body());
		// a loader source (not polled; cached by the next save) and the SLA of the Batcher's file
		m.sql("insert into PDR_MONITOR_SOURCE (PDR_MONITOR_ID, HOSTNAME, PORT, SYSTEM_ID, INSTANCE_ID, APP_NAME, API_KEY) values (2, 'localhost', 1, 'SYS1', 'LOADER1', 'pdrLoader', '00')");
		// Posting pdr_monitor_id 1 updates the registered source instead of adding one, and the
		// save reads the app name, version and instance id again from the running Batcher.
		MonitorRun.Response r = request("POST", BASE + "/api/sources", "{\"pdr_monitor_id\":1,\"Hostname\":\"localhost\",\"Port\":" + m.batcherPort + ",\"System_Id\":\"SYS1\",\"API_Key\":\"" + KEY + "\",\"IsActive\":1}", admin);
		assertEquals("Successfully saved source [localhost:" + m.batcherPort + ", app=pdrBatcher]", r.body());
		assertEquals("pdrBatcher|8.0.2|BATCHER1", m.value("select " + concat("APP_NAME", "APP_VERSION", "INSTANCE_ID") + " from PDR_MONITOR_SOURCE where PDR_MONITOR_ID = 1"));
		get("/api/authorisation", viewer);
		// The loader row inserted above, which has no IS_ACTIVE value, is not listed under the
		// Active filter.
		assertTrue(get("/api/sources?filter=Active", admin).contains("BATCHER1") && !get("/api/sources?filter=Active", admin).contains("LOADER1"));
		r = request("POST", BASE + "/api/datasla", "{\"FileId\":\"MON_202401010930\",\"IntervalItemInFilename\":2,\"BusinessCycleMins\":0,\"EndToEndSLA\":1}", admin);
		assertEquals(200, r.code(), r.body());
		assertContains(get("/api/datasla", admin), "\"FileId\":\"MON_202401010930\",\"IntervalItemInFilename\":2");
		assertContains(get("/api/data_interchange/performance/sla_config", admin), "MON_202401010930");
		// SYS3 is new and inactive, and its grant gives MON_VIEWER configure 1. The config
		// endpoint lists it, while /api/system leaves it out.
		r = request("POST", BASE + "/api/system/config", "{\"System_Id\":\"SYS3\",\"Is_Active\":0,\"Grants\":[{\"Role_Id\":\"MON_VIEWER\",\"Can_View\":1,\"Can_Configure\":1}]}", admin);
		assertEquals(200, r.code(), r.body());
		assertEquals("1", m.value("select CAN_CONFIGURE from PDR_MONITOR_SYSTEM_GRANTS where SYSTEM_ID = 'SYS3' and ROLE_ID = 'MON_VIEWER'"));
		assertContains(get("/api/system/config", admin), "SYS3");
		assertFalse(get("/api/system", admin).contains("SYS3"), "inactive");
		// No latest-data configuration was saved, so the list is empty.
		assertEquals("{\"list\":[]}", get("/api/latestdataconfig", admin));
	}

	@Test
	@Order(10)
	void dataInterchangeJoinsLoaderToBatcherRows() throws Exception
	{
		// the loader's record of the Batcher's file: loaded 2 to 3 seconds after the Batcher's upload
		try (Connection c = m.jdbc(); PreparedStatement p = c.prepareStatement("insert into PDR_MONITOR_PERFORMANCE (PDR_MONITOR_ID, GATEWAY_TRANSACTION_LEG, FILE_ID, FILE_NAME, FILE_EXTENSION,"
				+ " CONFIDENTIALITY, DATA_SOURCE, JOB_TYPE, JOB_SIZE, CONTENT_CREATION_DATE, INTERVAL_END_DATE, START_DATE, END_DATE) select 2, 0, FILE_ID, FILE_NAME, FILE_EXTENSION,"
				+ " CONFIDENTIALITY, 'db', 'LOAD', JOB_SIZE, CONTENT_CREATION_DATE, START_DATE, END_DATE, END_DATE from PDR_MONITOR_PERFORMANCE where PDR_MONITOR_ID = 1 and GATEWAY_TRANSACTION_LEG = 1"))
		{
			p.executeUpdate();
		}
		// Adding 3 seconds to END_DATE makes the loader finish 3 seconds after the Batcher, which
		// is the LoaderEndSeconds checked below.
		m.sql("update PDR_MONITOR_PERFORMANCE set END_DATE = " + (db.equals("mariadb") ? "END_DATE + interval 3 second" : "END_DATE + interval '3 second'") + " where PDR_MONITOR_ID = 2");
		String di = "/api/system/SYS1/data_interchange/";
		String raw = get(di + "performance?pdrBatcher=BATCHER1&pdrLoader=LOADER1&deltaData=true", admin);
		assertEquals(1, count(raw, "\"Filename\":\"PUBLIC_MON_202401010930\""), raw);
		Matcher e2e = Pattern.compile("\"LoaderEndSeconds\":([0-9.]+)").matcher(raw);
		// Allows 0.01 seconds for timestamp rounding.
		assertTrue(e2e.find() && Math.abs(Double.parseDouble(e2e.group(1)) - 3) < 0.01, raw);
		assertContains(get(di + "performance?pdrBatcher=BATCHER1&pdrLoader=LOADER1&aggregatedData=true&fileIDList=MON_202401010930", admin), "\"NoRecords\":1");
		assertContains(get(di + "performance?pdrBatcher=BATCHER1&pdrLoader=LOADER1&filename=OTHER", admin), "\"list\":[]");
		assertContains(get(di + "performanceSummary?pdrLoader=LOADER1", admin), "\"ReplicationMax\":");
		String sla = get(di + "sla?pdrBatcher=BATCHER1&pdrLoader=LOADER1&fileIDList=MON_202401010930", admin);
		assertEquals(1, count(sla, "\"Filename\":\"PUBLIC_MON_202401010930\""), sla);
		// With a threshold of 1000 no file exceeds its SLA, so the list that held the file above
		// is now empty.
		assertContains(get(di + "sla?pdrBatcher=BATCHER1&pdrLoader=LOADER1&fileIDList=MON_202401010930&SLAThreshold=1000", admin), "\"list\":[]");
	}

	@Test
	@Order(11)
	void sourceCheckReadsTheSourceAndTrustsItsCertificates() throws Exception
	{
		// The empty Certificates list shows that the port answered without presenting any
		// certificate.
		assertEquals("{\"PortIsActive\":true,\"Certificates\":[]}", get("/api/SourceCheck/Protocol?Hostname=localhost&Port=" + m.batcherPort, admin));
		assertEquals("{\"App\":{\"Name\":\"pdrBatcher\",\"Version\":\"8.0.2\",\"InstanceId\":\"BATCHER1\"}}",
				get("/api/SourceCheck/Version?Hostname=localhost&Port=" + m.batcherPort + "&API_Key=" + KEY + "&Encrypted=false", admin));
		MonitorRun.Response r = request("POST", BASE + "/api/SourceCheck/Certificate", "{\"Hostname\":\"localhost\",\"Port\":" + m.batcherPort + ",\"Certificates\":[{\"SerialNumber\":\"1\",\"CommonName\":\"x\"}]}", admin);
		assertEquals("Successfully trusted 0 new certificates", r.body());
		assertEquals(403, request("GET", BASE + "/api/SourceCheck/Protocol?Hostname=localhost&Port=1", null, viewer).code());
		// a plain HTTP source that answers the TLS hello at once is still a source with no certificates
		try (ServerSocket plain = new ServerSocket(0))
		{
			Thread.ofVirtual().start(() -> {
				while (true)
					try (Socket s = plain.accept())
					{
						s.getOutputStream().write("HTTP/1.1 400 Bad Request\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
					}
					catch (IOException e)
					{
						if (plain.isClosed())
							return;
					}
			});
			assertEquals("{\"PortIsActive\":true,\"Certificates\":[]}", get("/api/SourceCheck/Protocol?Hostname=localhost&Port=" + plain.getLocalPort(), admin));
		}
	}

	@Test
	@Order(12)
	void archiveIsPreparedAndDownloaded() throws Exception
	{
		// The file sits in archive/2024 under the home, matching TRANSACTION_ARCHIVE_DIR 2024 and
		// extension txt set below, so FILE_NAME arch gives the name arch.txt.
		Files.writeString(Files.createDirectories(m.home.resolve("archive/2024")).resolve("arch.txt"), "ARCHIVED");
		insertPerf("AR1", "ARCH", "UPLOAD", "arch", LocalDateTime.now(ZoneId.of("Australia/Brisbane")), null, null, null);
		m.sql("update PDR_MONITOR_PERFORMANCE set TRANSACTION_ARCHIVE_DIR = '2024', FILE_EXTENSION = 'txt' where GATEWAY_TRANSACTION_ID = 'AR1'");
		// The token returned with the filename is all the download needs; the download request
		// below sends no session.
		String prepared = get(S + "/archive?installationId=1&gatewayTransactionId=AR1&gatewayTransactionLeg=0&jobType=UPLOAD", admin);
		Matcher token = Pattern.compile("\"token\":\"([^\"]+)\",\"filename\":\"arch.txt\"").matcher(prepared);
		assertTrue(token.find(), prepared);
		assertEquals("ARCHIVED", request("GET", BASE + "/api/archive/download?archivetoken=" + token.group(1), null, null).body());
		// A transaction id with no stored row gives 400 instead of a token.
		assertEquals(400, request("GET", BASE + S + "/archive?installationId=1&gatewayTransactionId=NONE&gatewayTransactionLeg=0&jobType=UPLOAD", null, admin).code());
	}

	@Test
	@Order(13)
	void proxyForwardsToTheApplicationApi() throws Exception
	{
		assertContains(get(S + "/app/about", admin), "\"Name\":\"pdrBatcher\"");
		assertContains(get(S + "/app/configuration", viewer), "\"instance_identifier\"");
		// The admin holds configure on SYS1, so the receipt is forwarded, and the Batcher's reply
		// names the receipt.
		MonitorRun.Response r = request("POST", BASE + S + "/monitor/receipt", "20200101_000000_000_perf", admin);
		assertEquals(200, r.code(), r.body());
		assertTrue(r.body().contains("20200101_000000_000_perf"), r.body());
	}

	@Test
	@Order(14)
	void sourceCycleKeyGivesTheSourceANewKey() throws Exception
	{
		// -s 1 is the PDR_MONITOR_ID of the registered Batcher source.
		MonitorRun.Result r = m.run(AppPdrMonitorSourceCycleKey.class, "-s", "1");
		assertEquals(0, r.code(), r.output());
		String newKey = m.value("select API_KEY from PDR_MONITOR_SOURCE where PDR_MONITOR_ID = 1");
		assertNotEquals(KEY, newKey);
		assertEquals(KEY.length(), newKey.length());
		// The new key is written both to the Monitor's table and to the Batcher's key file, so
		// both sides agree.
		assertTrue(Files.readString(m.home.resolve("batcher/keys/pdr_key.properties")).contains(newKey));
		// the Monitor reaches the Batcher with the new key
		assertContains(get(S + "/app/about", admin), "\"Name\":\"pdrBatcher\"");
	}

	/** Adds a performance record of the registered Batcher (PDR_MONITOR_ID 1), leg 0 */
	void insertPerf(String theTxId, String theFileId, String theJobType, String theFilename, LocalDateTime theStart, String theHub, Integer theLow, Integer theHigh) throws Exception
	{
		// JOB_SIZE 1 in BYTES and DATA_SOURCE local are fixed. END_DATE is one second after
		// START_DATE, and CONTENT_CREATION_DATE equals START_DATE.
		try (Connection c = m.jdbc(); PreparedStatement p = c.prepareStatement("insert into PDR_MONITOR_PERFORMANCE (PDR_MONITOR_ID, GATEWAY_TRANSACTION_ID, GATEWAY_TRANSACTION_LEG,"
				+ " FILE_ID, FILE_NAME, JOB_TYPE, JOB_SIZE, JOB_SIZE_UNITS, DATA_SOURCE, HUB_DATA_SOURCE, START_DATE, END_DATE, CONTENT_CREATION_DATE, FLOW_CONTROL_LOW_MARK, FLOW_CONTROL_HIGH_MARK,"
				+ " FLOW_CONTROL_FILE_COUNT) values (1, ?, 0, ?, ?, ?, 1, 'BYTES', 'local', ?, ?, ?, ?, ?, ?, ?)"))
		{
			p.setString(1, theTxId);
			p.setString(2, theFileId);
			p.setString(3, theFilename);
			p.setString(4, theJobType);
			p.setString(5, theHub);
			p.setTimestamp(6, Timestamp.valueOf(theStart));
			p.setTimestamp(7, Timestamp.valueOf(theStart.plusSeconds(1)));
			p.setTimestamp(8, Timestamp.valueOf(theStart));
			// setObject with null writes NULL, so without a low mark all three flow-control
			// columns are NULL, and with one the file count is 3.
			p.setObject(9, theLow);
			p.setObject(10, theHigh);
			p.setObject(11, theLow == null ? null : 3);
			p.executeUpdate();
		}
	}

	static void assertContains(String theText, String thePart)
	{
		assertTrue(theText.contains(thePart), theText);
	}

	String concat(String... theColumns)
	{
		// For columns A and B, mariadb gives concat_ws('|', A, B) and any other database gives A
		// || '|' || B; both yield A|B.
		return db.equals("mariadb") ? "concat_ws('|', " + String.join(", ", theColumns) + ")" : String.join(" || '|' || ", theColumns);
	}

	static int count(String theText, String thePart)
	{
		// Pattern.quote makes quotes and brackets literal, and the limit -1 keeps trailing empty
		// pieces, so a match at the end is counted. For example, "xAx" split at x gives three
		// pieces, a count of 2.
		return theText.split(Pattern.quote(thePart), -1).length - 1;
	}
}
