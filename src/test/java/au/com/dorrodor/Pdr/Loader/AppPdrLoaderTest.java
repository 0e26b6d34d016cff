/*
 * Drives the Loader service and its command-line tools as child JVMs against two local database
 * servers. Results are checked through direct JDBC queries, folder listings, the child log files
 * and the service's HTTP API. Each test must call setUpDatabase first: it drops the PDR and sample
 * tables, creates the pdrLoader folders, writes cfg/pdrLoader.properties for the chosen database
 * and builds the tables with AppPdrLoaderDatabaseUpgrade. The service is started with start and
 * destroyed in a finally block, while tools go through run, which waits for their exit code. Slow
 * effects are awaited by polling count or log inside waitFor.
 */
package au.com.dorrodor.Pdr.Loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The Loader and its tools started as the README says (their main classes, the sample
 * pdrLoader.properties from the class path, the PDR_* tables made by AppPdrLoaderDatabaseUpgrade
 * from the shipped scripts), each in its own JVM, against the local PostgreSQL and MariaDB pdrtest
 * servers (src/test/resources/db/start-db-servers.sh).
 */
class AppPdrLoaderTest {

	/**
	 * Resolved against user.dir, so the tests must run from the folder that contains 004_dorrodor;
	 * each database name is a subfolder holding its own scripts.
	 */
	private static final String SQL_DIR = "004_dorrodor/src/main/resources/sql/loader/";

	@TempDir
	Path dir;

	// ---------------------------------------------------------------- the Loader service

	@ParameterizedTest
	@ValueSource(strings = {"postgresql", "mariadb"})
	void loaderLoadsEachFormatReconcilesManifestsAndServesTheApi(String db) throws Exception {
		setUpDatabase(db);
		Process loader = start(db, "AppPdrLoader");
		try {
			// Until the log file exists, log returns "" and polling goes on.
			waitFor("loader start", 90, () -> log("AppPdrLoader").contains("initialisation complete"));
			Path reports = dir.resolve("pdrLoader/reports");
			drop("PUBLIC_SAMPLE_PRICE_1.CSV", reports);
			// The first price file is dropped alone and awaited, so the other price files reach
			// the loader only after it has finished. Any status other than PROCESSING counts,
			// whether the file succeeded or failed.
			waitFor("first price file", 60, () -> count(db, "select count(1) from PDR_REPORT_AUDIT where FILE_PROCESS_STATUS <> 'PROCESSING'") == 1);
			for (String f : new String[] {"PUBLIC_SAMPLE_PRICE_2.CSV", "PUBLIC_BAD_SOURCE.CSV", "SAMPLE_DATA~READINGS~DATA~1.datacsv",
					"SAMPLE_FLAT~READINGS~FLAT~1.flatcsv", "SAMPLE_FLAT~READINGS~FLAT~1~BADDATE.flatcsv", "SAMPLE_GAS_INT901_V1_1~20240101100000.gascsv",
					"PUBLIC_SAMPLE_JSON_V1_20240101100000.json", "SAMPLE_MKT.market.json", "SAMPLE_XML~READINGS~XML~1.xml", "NEM12_SAMPLE.mdff"}) {
				drop(f, reports);
			}
			byte[] archived = resource("PUBLIC_SAMPLE_PRICE_ARCHIVED.CSV");
			// The zip is written directly into reports and holds a single CSV entry.
			try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(reports.resolve("PUBLIC_SAMPLE_PRICE.zip")))) {
				zip.putNextEntry(new ZipEntry("PUBLIC_SAMPLE_PRICE_ZIP.CSV"));
				zip.write(archived);
			}
			try (SevenZOutputFile sz = new SevenZOutputFile(dir.resolve("PUBLIC_SAMPLE_PRICE.7z").toFile())) {
				SevenZArchiveEntry e = sz.createArchiveEntry(new File("x"), "PUBLIC_SAMPLE_PRICE_7Z.CSV");
				sz.putArchiveEntry(e);
				// The rows match the zip entry except that ",1003" becomes ",1004" and QLD1
				// becomes SA1, so the 7z entry carries values of its own.
				sz.write(new String(archived, StandardCharsets.US_ASCII).replace(",1003", ",1004").replace("QLD1", "SA1").getBytes(StandardCharsets.US_ASCII));
				sz.closeArchiveEntry();
			}
			// The 7z is built outside reports and moved in whole, so the loader never sees a
			// half-written archive.
			Files.move(dir.resolve("PUBLIC_SAMPLE_PRICE.7z"), reports.resolve("PUBLIC_SAMPLE_PRICE.7z"));

			// 12 audited files: zip and 7z are not audited but their entries are, the bad source is refused before
			waitFor("all files", 90, () -> count(db, "select count(1) from PDR_REPORT_AUDIT where FILE_PROCESS_STATUS <> 'PROCESSING'") == 12);
			// rows joins names with "|", so one name here means exactly one audited file did not
			// end in SUCCESS.
			assertEquals("SAMPLE_FLAT~READINGS~FLAT~1~BADDATE.flatcsv", rows(db, "select FILENAME from PDR_REPORT_AUDIT where FILE_PROCESS_STATUS <> 'SUCCESS'"));
			// The first file's audit row must hold 2 records and the header fields read from that
			// file.
			assertEquals(1, count(db, "select count(1) from PDR_REPORT_AUDIT where FILENAME = 'PUBLIC_SAMPLE_PRICE_1.CSV' and FILE_PROCESS_RECORDS = 2"
					+ " and EVENT_QUEUE_ID = 1001 and FILE_ID = 'SAMPLE_PRICE' and CONFIDENTIALITY = 'PUBLIC' and REPORT_SOURCE = 'NEMP.WORLD'"));
			// INSERT-UPDATE updated the repeated key, the INSERT table with the row filter and transform kept it
			assertEquals("NSW1 60.00000 X|QLD1 30.00000 null|SA1 30.00000 null|VIC1 40.50000 H",
					rows(db, "select REGIONID, RRP, PRICE_FLAG from SAMPLE_PRICE order by REGIONID"));
			// Only the NSW1 row reached SAMPLE_PRICE_NSW.
			assertEquals("NSW1 55.25000 NONE", rows(db, "select REGIONID, RRP, PRICE_FLAG from SAMPLE_PRICE_NSW"));
			assertEquals("DATACSV M1 1.50000|DATACSV M2 2.50000|FLATCSV M1 3.50000|GASCSV M1 4.50000|JSON M1 5.50000|MKTJSON M1 6.50000|XML M1 7.50000",
					rows(db, "select SOURCE, METER_ID, READING from SAMPLE_READING order by SOURCE, METER_ID"));
			// All seven readings share one timestamp; date builds the literal in each database's
			// dialect.
			assertEquals(7, count(db, "select count(1) from SAMPLE_READING where READ_DATE = " + date(db, "2024/01/01 10:00:00")));
			assertEquals("NMI0000001 20240101 KWH 1.00000 1.00000", rows(db, "select NMI, INTERVALDATE, UOM, INTERVAL_1, INTERVAL_4 from METER_INTERVAL"));
			// Both rejected files, the refused source and the bad date, end up in the error
			// folder.
			assertEquals("[PUBLIC_BAD_SOURCE.CSV, SAMPLE_FLAT~READINGS~FLAT~1~BADDATE.flatcsv]", list("pdrLoader/error"));
			assertEquals(11, new File(dir.toFile(), "pdrLoader/archive").list().length);
			// Passes only when both folders are empty: an empty queue gives "[]", and an empty
			// reports listing becomes "". A leftover file X in reports would give "[][X]".
			assertEquals("[]", list("pdrLoader/queue") + list("pdrLoader/reports").replace("[]", ""));

			// Web API
			String base = "http://127.0.0.1:" + port(db);
			assertTrue(get(base + "/api/data_interchange/transaction_types").contains("INSERT-UPDATE"));
			assertTrue(get(base + "/api/app/threads").contains("Thread 2"));
			assertTrue(get(base + "/api/data_interchange/markets/config").contains("\"Market\":\"NEM\""));
			assertTrue(get(base + "/api/monitor/logger").contains("<monitor>"));
			// Pausing through the reports endpoint sets IS_PAUSED to 1 for SAMPLE_PRICE; the next
			// call makes that one type ACTIVE again, and the flag returns to 0.
			assertTrue(post(base + "/api/data_interchange/reports", "action=PAUSED").contains("PAUSED"));
			assertEquals(1, count(db, "select IS_PAUSED from PDR_REPORT_TYPE_CONFIG where REPORT_TYPE = 'SAMPLE_PRICE'"));
			post(base + "/api/data_interchange/reports/SAMPLE_PRICE/config", "action=ACTIVE");
			assertEquals(0, count(db, "select IS_PAUSED from PDR_REPORT_TYPE_CONFIG where REPORT_TYPE = 'SAMPLE_PRICE'"));
			assertTrue(get(base + "/api/data_interchange/reports/SAMPLE_PRICE/config").contains("\"Status\":\"ACTIVE\""));

			// Manifest request, manifest loaded and reconciled (every second here), archive re-request
			waitFor("manifest request", 60, () -> count(db, "select count(1) from PDR_REQUEST_LOG where REQUEST_TYPE = 'MANIFEST' and STATUS = 'REQUESTED'") == 1);
			assertTrue(list("pdrLoader/request").contains("_MANIFEST_REPORT_"));
			// count returns the first column of the first row, here the request id rather than a
			// number of rows.
			long requestId = count(db, "select PDR_REQUEST_ID from PDR_REQUEST_LOG where REQUEST_TYPE = 'MANIFEST'");
			// ${REQUEST_ID} in the manifest template is replaced by that id, e.g. 7 if the log row
			// holds 7, so the manifest answers the loader's own request.
			Files.writeString(reports.resolve("MANIFEST.CSV"), new String(resource("MANIFEST.CSV"), StandardCharsets.US_ASCII).replace("${REQUEST_ID}", "" + requestId));
			waitFor("manifest loaded", 60, () -> count(db, "select count(1) from PDR_MANIFEST_LOG where STATUS = 'RECONCILE'") == 2);
			assertEquals("SUCCESS", rows(db, "select STATUS from PDR_REQUEST_LOG where PDR_REQUEST_ID = " + requestId));
			// One manifest entry must move to REQUESTED with REQUEST_COUNT 1, meaning the report
			// was requested again once after reconciliation.
			waitFor("reconciliation", 60, () -> count(db, "select count(1) from PDR_MANIFEST_LOG where STATUS = 'REQUESTED' and REQUEST_COUNT = 1") == 1);
			assertEquals("1005", rows(db, "select EVENT_QUEUE_ID from PDR_MANIFEST_LOG"));
			assertTrue(list("pdrLoader/request").contains("_ARCHIVE_REPORTS_"));
			// RECONCILE.req is dropped like a report and must itself be audited as SUCCESS.
			drop("RECONCILE.req", reports);
			waitFor("request file", 30, () -> count(db, "select count(1) from PDR_REPORT_AUDIT where FILENAME = 'RECONCILE.req' and FILE_PROCESS_STATUS = 'SUCCESS'") == 1);
			assertTrue(log("AppPdrLoader").contains("Updated trigger to perform reconciliation"));
		} finally {
			// destroy asks the JVM to end, and the wait of up to 30 seconds lets it finish before
			// the next test reuses the port, the folders and the tables.
			loader.destroy();
			loader.waitFor(30, TimeUnit.SECONDS);
			}
	}

	@Test
	void sameReportFilesDroppedTogetherAllLoadAfterAPrimaryKeyRetry() throws Exception {
		setUpDatabase("postgresql");
		Process loader = start("postgresql", "AppPdrLoader");
		try {
			waitFor("loader start", 90, () -> log("AppPdrLoader").contains("initialisation complete"));
			// Files are written in stage and then moved into reports, so each one appears there
			// complete and all six arrive close together.
			Path stage = Files.createDirectories(dir.resolve("stage"));
			for (int i = 1; i <= 6; i++) {
				Files.writeString(stage.resolve("PUBLIC_SAMPLE_PRICE_X" + i + ".CSV"),
						new String(resource("PUBLIC_SAMPLE_PRICE_1.CSV"), StandardCharsets.US_ASCII).replace(",1001", ",100" + i));
			}
			for (int i = 1; i <= 6; i++) {
				Files.move(stage.resolve("PUBLIC_SAMPLE_PRICE_X" + i + ".CSV"), dir.resolve("pdrLoader/reports/PUBLIC_SAMPLE_PRICE_X" + i + ".CSV"));
			}
			// Waits for six finished rows of either outcome; the next assertion then requires all
			// six to be SUCCESS with 2 records each.
			waitFor("six files", 90, () -> count("postgresql", "select count(1) from PDR_REPORT_AUDIT where FILE_PROCESS_STATUS in ('SUCCESS', 'FAILED')") >= 6);
			assertEquals(6, count("postgresql", "select count(1) from PDR_REPORT_AUDIT where FILE_PROCESS_STATUS = 'SUCCESS' and FILE_PROCESS_RECORDS = 2"));
			assertEquals("[]", list("pdrLoader/error"));
		} finally {
			loader.destroy();
			loader.waitFor(30, TimeUnit.SECONDS);
		}
	}

	@Test
	void compoundSuffixFilesAndAWiderSecondTableLoad() throws Exception {
		setUpDatabase("postgresql");
		// SAMPLE_READING_WIDE has the columns of SAMPLE_READING plus NOTE.
		exec("postgresql", "create table SAMPLE_READING_WIDE (SOURCE VARCHAR(10) NOT NULL, METER_ID VARCHAR(20) NOT NULL, READ_DATE TIMESTAMP NOT NULL,"
				+ " READING NUMERIC(15,5), NOTE VARCHAR(10), PRIMARY KEY (SOURCE, METER_ID, READ_DATE))");
		// Two active INSERT records for READINGS WIDE version 1, one per table, so a single WIDE
		// file is loaded into both tables.
		for (String t : new String[] {"SAMPLE_READING", "SAMPLE_READING_WIDE"}) {
			exec("postgresql", "insert into PDR_REPORT_RECORDS (REPORT_NAME, REPORT_SUB_TYPE, VERSION, DESTINATION_TABLE, TRANSACTION_TYPE, IS_ACTIVE, IS_NEW)"
					+ " values ('READINGS', 'WIDE', 1, '" + t + "', 'INSERT', 1, 0)");
		}
		Process loader = start("postgresql", "AppPdrLoader");
		try {
			waitFor("loader start", 90, () -> log("AppPdrLoader").contains("initialisation complete"));
			Path reports = dir.resolve("pdrLoader/reports");
			// The three files after this one use suffixes with a second dot, such as .data.csv,
			// instead of the single suffixes used in the first test.
			Files.writeString(reports.resolve("SAMPLE_WIDE~READINGS~WIDE~1.datacsv"), "WIDE,M1,2024/01/01 10:00:00,8.5,N\n");
			Files.write(reports.resolve("SAMPLE_DATA~READINGS~DATA~1.data.csv"), resource("SAMPLE_DATA~READINGS~DATA~1.datacsv"));
			Files.write(reports.resolve("SAMPLE_FLAT~READINGS~FLAT~1.flat.csv"), resource("SAMPLE_FLAT~READINGS~FLAT~1.flatcsv"));
			// The gas file name drops the ~timestamp part of the resource name, yet the audit must
			// still record PUBLIC for it.
			Files.write(reports.resolve("SAMPLE_GAS_INT901_V1_1.gas.csv"), resource("SAMPLE_GAS_INT901_V1_1~20240101100000.gascsv"));
			// Four files, so four finished audit rows.
			waitFor("all files", 90, () -> count("postgresql", "select count(1) from PDR_REPORT_AUDIT where FILE_PROCESS_STATUS <> 'PROCESSING'") == 4);
			// "" means no audit row failed.
			assertEquals("", rows("postgresql", "select FILENAME from PDR_REPORT_AUDIT where FILE_PROCESS_STATUS <> 'SUCCESS'"));
			assertEquals("DATACSV M1 1.50000|DATACSV M2 2.50000|FLATCSV M1 3.50000|GASCSV M1 4.50000|WIDE M1 8.50000",
					rows("postgresql", "select SOURCE, METER_ID, READING from SAMPLE_READING order by SOURCE, METER_ID"));
			assertEquals("WIDE M1 8.50000 N", rows("postgresql", "select SOURCE, METER_ID, READING, NOTE from SAMPLE_READING_WIDE"));
			assertEquals("PUBLIC", rows("postgresql", "select CONFIDENTIALITY from PDR_REPORT_AUDIT where FILENAME = 'SAMPLE_GAS_INT901_V1_1.gas.csv'"));
		} finally {
			loader.destroy();
			loader.waitFor(30, TimeUnit.SECONDS);
		}
	}

	@Test
	void loaderFileFiltersANullCellAndTransformsPredispatchRowsOnUpdate() throws Exception {
		setUpDatabase("postgresql");
		exec("postgresql", "drop table if exists SAMPLE_PD");
		exec("postgresql", "create table SAMPLE_PD (DATETIME TIMESTAMP NOT NULL, PERIODID INTEGER, CASEID VARCHAR(11), RRPEEP1 NUMERIC(15,5), RRPEEP2 NUMERIC(15,5), PRIMARY KEY (DATETIME))");
		// A stored row for 11:00 with RRPEEP1 set to 10, which the file's rows are expected to
		// update.
		exec("postgresql", "insert into SAMPLE_PD (DATETIME, RRPEEP1) values (" + date("postgresql", "2024/01/01 11:00:00") + ", 10)");
		exec("postgresql", "insert into PDR_REPORT_RECORDS (REPORT_NAME, REPORT_SUB_TYPE, VERSION, DESTINATION_TABLE, TRANSACTION_TYPE, IS_ACTIVE, IS_NEW) values ('SAMPLE', 'PD', 1, 'SAMPLE_PD', 'UPDATE-INSERT', 1, 0)");
		// Each string fills three quoted values, SOURCE_COLUMN, DESTINATION_COLUMN and
		// TRANSFORM_TYPE, because its inner "', '" separators close and reopen the statement's
		// quotes. For example, "DATETIME', 'PERIODID', 'DATETIME_TO_PERIOD_PD_SENS" yields
		// DATETIME, PERIODID and DATETIME_TO_PERIOD_PD_SENS.
		for (String m : new String[] {"DATETIME', 'PERIODID', 'DATETIME_TO_PERIOD_PD_SENS", "LASTCHANGED', 'CASEID', 'DATETIME_TO_CASEID",
				"RRPEEP', 'RRPEEP1', 'SCENARIO_TO_DENORM", "RRPEEP', 'RRPEEP2', 'SCENARIO_TO_DENORM"}) {
			exec("postgresql", "insert into PDR_REPORT_RECORD_MAPPING (REPORT_NAME, REPORT_SUB_TYPE, VERSION, DESTINATION_TABLE, SOURCE_COLUMN, DESTINATION_COLUMN, TRANSFORM_TYPE)"
					+ " values ('SAMPLE', 'PD', 1, 'SAMPLE_PD', '" + m + "')");
		}
		// The READINGS NULL record gets a COLUMNS_DO_NOT_MATCH filter on SOURCE and NOTE.
		exec("postgresql", "update PDR_REPORT_RECORDS set ROW_FILTER_TYPE = 'COLUMNS_DO_NOT_MATCH', ROW_FILTER_PARAM1 = 'SOURCE', ROW_FILTER_PARAM2 = 'NOTE' where REPORT_NAME = 'READINGS' and REPORT_SUB_TYPE = 'NULL'");
		Path in = Files.createDirectories(dir.resolve("in"));
		// The JSON sample gets a NOTE of null right after its 5.5 value; the next assertion shows
		// that the row still loads.
		Files.writeString(in.resolve("PUBLIC_SAMPLE_JSON_V1_20240101100000.json"), new String(resource("PUBLIC_SAMPLE_JSON_V1_20240101100000.json"), StandardCharsets.US_ASCII).replace("5.5", "5.5, \"NOTE\": null"));
		// a forecast an hour after its run, two scenarios of one key updating the row already stored
		Files.writeString(in.resolve("PUBLIC_SAMPLE_PD.CSV"), "C,NEMP.WORLD,SAMPLE_PRICE,PARTICIPANT,PUBLIC,2024/01/01,10:00:00,1101\n"
				+ "I,SAMPLE,PD,1,PREDISPATCHSEQNO,DATETIME,LASTCHANGED,SCENARIOID,RRPEEP\n"
				+ "D,SAMPLE,PD,1,2024/01/01 10:00:00,2024/01/01 11:00:00,2024/01/01 10:01:00,1,11\n"
				+ "D,SAMPLE,PD,1,2024/01/01 10:00:00,2024/01/01 11:00:00,2024/01/01 10:01:00,2,21\nC,END OF REPORT,4\n");

		// Exit codes are not checked here, only the rows each run leaves behind.
		run("postgresql", "AppPdrLoaderFile", in.resolve("PUBLIC_SAMPLE_JSON_V1_20240101100000.json").toString());
		assertEquals("JSON M1 5.50000", rows("postgresql", "select SOURCE, METER_ID, READING from SAMPLE_READING"));
		run("postgresql", "AppPdrLoaderFile", in.resolve("PUBLIC_SAMPLE_PD.CSV").toString());
		// RRPEEP1 11 and RRPEEP2 21 come from scenarios 1 and 2, mapped to two columns of the same
		// row, and replace the stored 10.
		assertEquals("3 20240101121 11.00000 21.00000", rows("postgresql", "select PERIODID, CASEID, RRPEEP1, RRPEEP2 from SAMPLE_PD"));
	}

	// ---------------------------------------------------------------- the tools

	@ParameterizedTest
	@ValueSource(strings = {"postgresql", "mariadb"})
	void toolsRunAgainstTheDatabase(String db) throws Exception {
		setUpDatabase(db);
		Path file = dir.resolve("in/SAMPLE_XML~READINGS~XML~1.xml");
		Files.createDirectories(file.getParent());
		Files.write(file, resource("SAMPLE_XML~READINGS~XML~1.xml"));

		// The XML file is loaded from outside pdrLoader and then moved into the archive folder.
		assertEquals(0, run(db, "AppPdrLoaderFile", file.toString()));
		assertEquals("XML M1 7.50000", rows(db, "select SOURCE, METER_ID, READING from SAMPLE_READING"));
		assertEquals("[SAMPLE_XML~READINGS~XML~1.xml]", list("pdrLoader/archive"));

		assertEquals(0, run(db, "AppPdrLoaderConnectionTest", "-s", "internal"));

		assertEquals(0, run(db, "AppPdrLoaderDataCheck"));
		// list(".") lists the temp folder, which is the tools' working directory and the place
		// their reports land.
		assertTrue(list(".").contains("PARTICIPANT_LOADER1_data_report_"), list("."));

		assertEquals(0, run(db, "AppPdrLoaderDataExport", "-t", "SAMPLE_READING", "-d", dir.toString()));
		// The export file is found by its name prefix; orElseThrow fails the test if none was
		// written.
		Path export = Files.list(dir).filter(p -> p.getFileName().toString().startsWith("PARTICIPANT_DATA_EXPORT_SAMPLE_READING_")).findFirst().orElseThrow();
		assertTrue(Files.readString(export).contains("D,"), Files.readString(export));

		assertEquals(0, run(db, "AppPdrLoaderDatabaseHandlerTest", "-t", "PDR_REPORT_AUDIT", "-col", "PDR_REPORT_ID", "-s", "PDR_REPORT_ID_SEQ"));
		assertTrue(log("AppPdrLoaderDatabaseHandlerTest").contains("Sequence operation   PASS"));

		// old audit rows go, the one the audit summary still names stays
		exec(db, "insert into PDR_REPORT_AUDIT (PDR_REPORT_ID, FILENAME, FILE_PROCESS_STATUS) values (999, 'OLD.CSV', 'SUCCESS')");
		// Every audit row, including the XML file's row, is dated 2000, so every row is older than
		// the 30 days given to the purge.
		exec(db, "update PDR_REPORT_AUDIT set FILE_PROCESS_END = " + date(db, "2000/01/01 00:00:00"));
		assertEquals(0, run(db, "AppPdrLoaderDbMgntTablesPurge", "30"));
		assertEquals("SAMPLE_XML~READINGS~XML~1.xml", rows(db, "select FILENAME from PDR_REPORT_AUDIT"));

		exec(db, "insert into PDR_MANIFEST_REQUEST (MARKET, PDR_REQUEST_ID, MANIFEST_END_DATETIME, STATUS) values ('NEM', 1, " + date(db, "2024/02/01 00:00:00") + ", 'SUCCESS')");
		// The arguments are a market and a dd/MM/yyyy time; the row dated 1 February must end up
		// dated 1 January with status ADJUSTED.
		assertEquals(0, run(db, "AppPdrLoaderResetPointInTime", "NEM", "01/01/2024 00:00:00"));
		assertEquals("ADJUSTED", rows(db, "select STATUS from PDR_MANIFEST_REQUEST where " + "MANIFEST_END_DATETIME = " + date(db, "2024/01/01 00:00:00")));

		assertEquals(0, run(db, "AppPdrLoaderSupportDump", "1"));
		assertTrue(list(".").contains("PARTICIPANT_SUPPORT_"), list("."));

		assertEquals(0, run(db, "AppPdrLoaderEncryptionHelper", "secret"));
		assertTrue(log("AppPdrLoaderEncryptionHelper").contains("Decrypting - secret"));

		// without automated recovery the API still takes force_reconciliation
		Files.writeString(dir.resolve("cfg/pdrLoader.properties"), "\nfile_load_automated_recovery=false\n", java.nio.file.StandardOpenOption.APPEND);
		Process loader = start(db, "AppPdrLoader");
		try {
			waitFor("loader start", 90, () -> log("AppPdrLoader").contains("initialisation complete"));
			assertTrue(post("http://127.0.0.1:" + port(db) + "/api/data_interchange/control", "action=force_reconciliation").contains("not enabled"));
		} finally {
			loader.destroy();
			loader.waitFor(30, TimeUnit.SECONDS);
		}
	}

	@Test
	void dataCheckStillReportsWhenATableHasNoPrimaryKey() throws Exception {
		setUpDatabase("postgresql");
		exec("postgresql", "drop table if exists SAMPLE_NOKEY");
		exec("postgresql", "create table SAMPLE_NOKEY (A int)");
		exec("postgresql", "insert into PDR_REPORT_RECORDS (REPORT_NAME, REPORT_SUB_TYPE, VERSION, DESTINATION_TABLE, TRANSACTION_TYPE, IS_ACTIVE, IS_NEW)"
				+ " values ('NOKEY', 'NULL', 1, 'SAMPLE_NOKEY', 'INSERT', 1, 0)");
		assertEquals(0, run("postgresql", "AppPdrLoaderDataCheck"));
		assertTrue(list(".").contains("_data_report_"), list("."));
	}

	// ---------------------------------------------------------------- helpers

	private void setUpDatabase(String db) throws Exception {
		try (Connection c = connect(db); Statement s = c.createStatement()) {
			// Each drop uses "if exists", so a first run on an empty database works too.
			s.execute("drop view if exists PDR_MARKET_CONFIG");
			s.execute("drop table if exists PDR_CONFIG, PDR_REPORT_TYPE_CONFIG, PDR_REPORT_RECORDS, PDR_REPORT_RECORD_MAPPING, PDR_REPORT_TRANSFORMS,"
					+ " PDR_REPORT_ROW_FILTERS, PDR_REPORT_AUDIT, PDR_REPORT_AUDIT_SUMMARY, PDR_MARKET, PDR_DATA_FILTER_CONFIG, PDR_REQUEST_LOG,"
					+ " PDR_MANIFEST_REQUEST, PDR_MANIFEST_LOG, SAMPLE_PRICE, SAMPLE_PRICE_NSW, SAMPLE_READING, SAMPLE_READING_WIDE, METER_INTERVAL");
			for (String seq : new String[] {"PDR_REPORT_ID_SEQ", "PDR_REQUEST_ID_SEQ"}) {
				// On MariaDB a function with the sequence's name is dropped as well as the
				// sequence.
				if (db.equals("mariadb")) {
					s.execute("drop function if exists " + seq);
				}
				s.execute("drop sequence if exists " + seq);
			}
		}
		// The loader folders are created under the temp folder before any program starts.
		for (String folder : new String[] {"reports", "trickle", "queue", "temp", "request", "log", "error", "archive"}) {
			Files.createDirectories(dir.resolve("pdrLoader/" + folder));
		}
		// the sample configuration, pointed at this database
		Path cfg = Files.createDirectories(dir.resolve("cfg"));
		// Read as ISO-8859-1, the charset of Properties files, starting from the sample
		// configuration on the class path.
		StringBuilder sb = new StringBuilder(new String(resource("/pdrLoader.properties"), StandardCharsets.ISO_8859_1));
		// The keys are appended after the sample's own; with Properties.load a later key replaces
		// an earlier one, so these settings apply.
		sb.append("\nweb_server_port=").append(port(db)).append("\nfile_load_automated_recovery_interval=0\n");
		if (db.equals("mariadb")) {
			sb.append("db_handler=au.com.dorrodor.Common.Database.DbHandlerMySQL\ndb_driver=org.mariadb.jdbc.Driver\n")
				.append("db_url=jdbc:mariadb://127.0.0.1:3306/pdrtest?useBulkStmts=false\n")
				.append("db_date_format=%Y/%m/%d %H:%i:%s\ndb_timestamp_format=%Y/%m/%d %H:%i:%s\n");
		}
		Files.writeString(cfg.resolve("pdrLoader.properties"), sb);
		String root = System.getProperty("user.dir");
		// The tables script runs first, then the sample tables script; both must exit with 0.
		assertEquals(0, run(db, "AppPdrLoaderDatabaseUpgrade", "-s", root + "/" + SQL_DIR + db + "/pdr_loader_tables.sql", "-d", "-n", "PDR_REPORT_RECORDS"));
		assertEquals(0, run(db, "AppPdrLoaderDatabaseUpgrade", "-s", root + "/" + SQL_DIR + db + "/pdr_loader_sample.sql", "-d", "-n", "SAMPLE_PRICE"));
	}

	private static int port(String db) {
		// Fixed ports, one per database, so the two parameterised runs do not share a port.
		return db.equals("mariadb") ? 18192 : 18191;
	}

	private Process start(String db, String main, String... args) throws Exception {
		// cfg comes first on the class path, so the written pdrLoader.properties is found before
		// the sample in the test resources.
		List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				dir.resolve("cfg") + File.pathSeparator + System.getProperty("java.class.path"), "au.com.dorrodor.Pdr.Loader." + main));
		cmd.addAll(List.of(args));
		// Output goes to <main>.log in the temp folder and replaces any earlier file, so a second
		// AppPdrLoader start is awaited on a fresh log.
		return new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve(main + ".log").toFile()).start();
	}

	private int run(String db, String main, String... args) throws Exception {
		Process p = start(db, main, args);
		// A tool still running after 180 seconds fails the test.
		assertTrue(p.waitFor(180, TimeUnit.SECONDS), main + " did not end");
		return p.exitValue();
	}

	private String log(String main) {
		try {
			// A missing or unreadable log reads as "".
			return Files.readString(dir.resolve(main + ".log"), StandardCharsets.ISO_8859_1);
		} catch (Exception e) {
			return "";
		}
	}

	private String list(String folder) {
		String[] names = new File(dir.toFile(), folder).list();
		// Sorted so the listing string is stable and can be compared.
		java.util.Arrays.sort(names);
		return java.util.Arrays.toString(names);
	}

	private void drop(String name, Path folder) throws Exception {
		Files.write(folder.resolve(name), resource(name));
	}

	private static byte[] resource(String name) throws Exception {
		// Names starting with "/" are read from the class path root; all others are read under
		// /loader/.
		try (InputStream in = AppPdrLoaderTest.class.getResourceAsStream(name.startsWith("/") ? name : "/loader/" + name)) {
			return in.readAllBytes();
		}
	}

	private static void waitFor(String what, int seconds, BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!done.getAsBoolean()) {
			// Fails only when the condition is still false after the deadline; checks are 500 ms
			// apart.
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
			Thread.sleep(500);
		}
	}

	private static Connection connect(String db) throws Exception {
		return db.equals("mariadb")
				? DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/pdrtest", "pdrtest", "pdrtest")
				: DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/pdrtest", "pdrtest", "pdrtest");
	}

	private static String date(String db, String value) {
		// For example, date("mariadb", "2024/01/01 10:00:00") gives str_to_date('2024/01/01
		// 10:00:00', '%Y/%m/%d %H:%i:%s'); both forms read the same yyyy/MM/dd HH:mm:ss text.
		return db.equals("mariadb") ? "str_to_date('" + value + "', '%Y/%m/%d %H:%i:%s')" : "to_timestamp('" + value + "', 'YYYY/MM/DD HH24:MI:SS')";
	}

	private static void exec(String db, String sql) throws Exception {
		try (Connection c = connect(db); Statement s = c.createStatement()) {
			s.executeUpdate(sql);
		}
	}

	private static long count(String db, String sql) {
		try (Connection c = connect(db); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
			// Returns -1 when there is no row or on any error, such as a table that does not exist
			// yet, so a waiter expecting 1 or 12 simply polls again.
			return rs.next() ? rs.getLong(1) : -1;
		} catch (Exception e) {
			return -1;
		}
	}

	/** Rows as "a b c|a b c" */
	private static String rows(String db, String sql) throws Exception {
		List<String> rows = new ArrayList<>();
		try (Connection c = connect(db); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
			while (rs.next()) {
				List<String> cols = new ArrayList<>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					// String.valueOf turns SQL NULL into "null", as in "QLD1 30.00000 null".
					cols.add(String.valueOf(rs.getString(i)));
				}
				rows.add(String.join(" ", cols));
			}
		}
		// No rows gives "".
		return String.join("|", rows);
	}

	private static String get(String url) throws Exception {
		HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
		// Any status other than 200 fails the test, with the URL and body as the message.
		assertEquals(200, r.statusCode(), url + ": " + r.body());
		return r.body();
	}

	private static String post(String url, String form) throws Exception {
		// The body is sent as a form, e.g. action=PAUSED.
		HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, r.statusCode(), url + ": " + r.body());
		return r.body();
	}
}
