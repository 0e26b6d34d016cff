/*
 * Runs a command-line check of the configured database's DbHandler. Each dialect-specific SQL
 * helper is turned into a one-row query or a metadata call, run through runTest, and recorded as a
 * testResult with its number, description, SQL, output and pass flag. runQuery puts the first
 * column of the returned row into databaseOutput, and the runQueryExpected overloads compare that
 * value with an expected String, Date or int. main parses the options, starts the application with
 * the database, runs the tests in a fixed order on one connection, prints a results table and
 * exits 1 if any test failed.
 */
package au.com.dorrodor.Pdr.Loader;

import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Database.AppDatabaseUpgrade;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Database.DbSpaceStats;
import au.com.dorrodor.Common.Database.DbTestData;
import au.com.dorrodor.Common.Database.DbHandlerField;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppPdrLoaderDatabaseHandlerTest extends AppDatabaseUpgrade {
	private static Logger logger = LoggerFactory.getLogger(AppPdrLoaderDatabaseHandlerTest.class);

	/**
	 * Wraps one test step. The result starts as failed with its number and description set, and
	 * the step decides the pass flag and the output. An exception from the step is logged and its
	 * message becomes the output, so one broken test never stops the rest of the run. A status the
	 * step set to true before throwing stays true.
	 */
	private static testResult runTest(int testNo, String testDesc, Connection connIn, testExecution testStep) {
		testResult result = new testResult();
		result.testNo = testNo;
		result.testDesc = testDesc;
		result.testStatus = false;
		
		try {
			Util_Logger.info(logger, "Running test [%d] %s", testNo, testDesc);
			testStep.run(connIn, result);
		}
		catch (Exception e) {
			Util_Logger.errorNoRaise(logger, e, "Failed test [%d]: %s", testNo, e.getMessage());
			result.databaseOutput=e.getMessage();
		}
			
		return result;
	}
	
	/**
	 * Runs a query whose first column holds the value under test. The numeric SQL types listed are
	 * read as Integer and the date types as Timestamp, so the typed runQueryExpected overloads can
	 * cast them; any other type is read as a String. If several rows come back, the last row's
	 * value is kept. With no rows the status stays false and an error is logged.
	 */
	public static testResult runQuery(int testNo, String testDesc, Connection connIn, String theSQL) {
		return runTest(testNo, testDesc, connIn, (conn, result) -> {
			result.testSQL=theSQL;

			boolean dataReturned = false;
			try (   Statement s  = conn.createStatement();
					ResultSet rs = s.executeQuery(theSQL)) {
				
				ResultSetMetaData md = rs.getMetaData();
				
				while (rs.next()) {
					Util_Logger.debug(logger, "SQL type of [%s] is [%d] with name [%s]", 
							md.getColumnName(1), md.getColumnType(1), md.getColumnTypeName(1));
					// DATE and TIMESTAMP both yield a Timestamp, which the Date overload of
					// runQueryExpected casts to Date.
					if (md.getColumnType(1)==Types.DATE)
						result.databaseOutput=rs.getTimestamp(1);
					else if (md.getColumnType(1)==Types.TIMESTAMP)
						result.databaseOutput=rs.getTimestamp(1);
					else if (md.getColumnType(1)==Types.INTEGER)
						result.databaseOutput=rs.getInt(1);
					else if (md.getColumnType(1)==Types.TINYINT)
						result.databaseOutput=rs.getInt(1);
					else if (md.getColumnType(1)==Types.SMALLINT)
						result.databaseOutput=rs.getInt(1);
					else if (md.getColumnType(1)==Types.BIGINT)
						result.databaseOutput=rs.getInt(1);
					else if (md.getColumnType(1)==Types.NUMERIC)
						result.databaseOutput=rs.getInt(1);
					else if (md.getColumnType(1)==Types.DOUBLE)
						result.databaseOutput=rs.getInt(1);
					else if (md.getColumnType(1)==Types.DECIMAL)
						result.databaseOutput=rs.getInt(1);
					else
						result.databaseOutput=rs.getString(1);
					
					// Any returned row marks the query as passed, but the expected-value overloads
					// reset this flag before they compare.
					result.testStatus=true;
					dataReturned = true;
				}
			}
			
			if (!dataReturned) {
				Util_Logger.errorNoRaise(logger, "Failed test [%d]: no data returned", testNo);
			}
		});
	}
	
	/**
	 * Passes only when the text of the returned value equals expectedResult, ignoring case; the
	 * status from runQuery is cleared first, so a returned row alone is not enough. For example,
	 * an Integer output of 2 compares as "2". A null output, as after a failed query, leaves the
	 * test failed.
	 */
	public static testResult runQueryExpected(int testNo, String testDesc, Connection conn, String theSQL, String expectedResult) {
		testResult result = runQuery(testNo, testDesc, conn, theSQL);
		result.expectedOutput=expectedResult;
		result.testStatus = false;
		
		try {
			if (result.databaseOutput != null) {
				if (result.databaseOutput.toString().equalsIgnoreCase(expectedResult)) 
					result.testStatus = true;
			}
		}
		catch (Exception e) {
			Util_Logger.errorNoRaise(logger, e, "Failed test [%d]: %s", testNo, e.getMessage());
			result.databaseOutput=e.getMessage();
		}
		
		return result;
	}

	/**
	 * Compares to the millisecond via getTime, so an expected 01:35:00 fails against 01:35:00.001.
	 * The output must be a Date; any other type raises a ClassCastException, which is caught, and
	 * its message replaces the output.
	 */
	public static testResult runQueryExpected(int testNo, String testDesc, Connection conn, String theSQL, Date expectedResult) {
		testResult result = runQuery(testNo, testDesc, conn, theSQL);
		result.expectedOutput=expectedResult.toString();
		result.testStatus = false;
		
		try {
			if (result.databaseOutput != null) {
				if (((Date)result.databaseOutput).getTime() == expectedResult.getTime()) 
					result.testStatus = true;
			}
		}
		catch (Exception e) {
			Util_Logger.errorNoRaise(logger, e, "Failed test [%d]: %s", testNo, e.getMessage());
			result.databaseOutput=e.getMessage();
		}
		
		return result;
	}

	/**
	 * Unboxes the output as Integer, which runQuery produces for the integer and decimal SQL types
	 * it lists; a String output fails through the caught ClassCastException. expectedOutput holds
	 * the number as text for the printed report.
	 */
	public static testResult runQueryExpected(int testNo, String testDesc, Connection conn, String theSQL, int expectedResult) {
		testResult result = runQuery(testNo, testDesc, conn, theSQL);
		result.expectedOutput=Integer.toString(expectedResult);
		result.testStatus = false;
		
		try {
			if (result.databaseOutput != null) {
				if (((Integer)result.databaseOutput)==expectedResult) 
					result.testStatus = true;
			}
		}
		catch (Exception e) {
			Util_Logger.errorNoRaise(logger, e, "Failed test [%d]: %s", testNo, e.getMessage());
			result.databaseOutput=e.getMessage();
		}
		
		return result;
	}

	/**
	 * Round-trips one DbTestData row through TESTLOAD in the given schema: the table is emptied,
	 * one row is inserted and committed, and all rows are read back, so exactly one row is
	 * expected. The test passes when the row read back satisfies DbTestData.matches against the
	 * inserted one. A missing table or a wrong row count fails with a message in the output.
	 */
	public static testResult runTestLoad(int testNo, String testDesc, Connection connIn, String theSchema) {
		return runTest(testNo, testDesc, connIn, (conn, result) -> {
			String tableName="TESTLOAD";
			DbHandler dbHandler = DbManager.getDbHandler();
			
			if (dbHandler.checkTableExists(conn, theSchema, tableName)) {
				try (Statement s = conn.createStatement()) {
					// Emptying the table first is what lets the later select expect a single row.
					s.executeUpdate("delete from "+tableName+" where 1=1");
				}
				
				Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
				calendar.setTime(new Date());

				DbTestData dO = new DbTestData();
				
				dO.col_integer=1;
				dO.col_decimal=1.2;
				dO.col_string="TEST";
				// Each calendar change builds on the previous one: the timestamp keeps
				// milliseconds, the datetime drops them, and the date then also zeroes hours,
				// minutes and seconds. For 10:15:30.250 this gives 10:15:30.250, 10:15:30.000 and
				// 00:00:00.000 on the same day.
				dO.col_timestamp=calendar.getTime();
				calendar.set(Calendar.MILLISECOND, 0);
				dO.col_datetime=calendar.getTime();
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				dO.col_date=calendar.getTime();
				
				@SuppressWarnings("unchecked")
				Class<DbTestData> clazz = (Class<DbTestData>) dO.getClass();
				
				// Insert and select use connIn, which is the same connection runTest hands this
				// step as conn, so the commit below covers the insert.
				DbManager.insertObject(connIn, clazz, theSchema, tableName, dO);
				
				conn.commit();
				
				// Stored as testSQL, so the printed report shows the query the rows came from.
				result.testSQL="select * from "+dbHandler.getTableReference(theSchema, tableName);
				
				List<DbTestData> selectResult=DbManager.selectObjects(connIn, clazz, theSchema, tableName, result.testSQL);
				
				if (selectResult.size()==1) {
					DbTestData selOb=selectResult.get(0);
					
					result.testStatus=dO.matches(selOb);
					
					if (!result.testStatus) {
						result.databaseOutput = "Selected object does not match inserted object";
						Util_Logger.info(logger, "inserted  : %s", dO.toString());
						Util_Logger.info(logger, "retrieved : %s", selOb.toString());
					}
					
					result.databaseOutput=selOb.toString();
				}
				else 
					result.databaseOutput="Test load returned ["+selectResult.size()+"] rows, expected 1";
			}
			else
				result.databaseOutput="Table ["+tableName+"] does not exist";
			
		});
	}
		
	/**
	 * table, column and sequence are required. configuration defaults to
	 * pdrLoader.PROPERTIES_FILE, schema may be absent and then stays null, and testload adds the
	 * TESTLOAD round trip as the last test.
	 */
	public static void main(String[] args) throws Exception {
        Options options = new Options();

        options.addOption("c", "configuration", true, "The properties configuration file");
        options.addRequiredOption("t", "table", true, "A table that exists in the database");
        options.addRequiredOption("col", "column", true, "A column that exists within the test table");
        options.addRequiredOption("s", "sequence", true, "A database sequence to test");
        options.addOption("sc", "schema", true, "The database schema to use");
        // A flag with no value; the columns it names are the DbTestData fields that runTestLoad
        // fills.
        options.addOption("l", "testload", false, "Set to execute test load. Requires a table TESTLOAD with columns: (col_integer, \r\n" + 
        		"col_decimal, \r\n" + 
        		"col_string, \r\n" + 
        		"col_date, \r\n" + 
        		"col_datetime, \r\n" + 
        		"col_timestamp)");
       
        CommandLineParser parser = new DefaultParser();
        
        CommandLine line = null;
        
        try {
        	line = parser.parse(options, args);
        }
        catch (Exception e) {
            System.out.println(e.getMessage());
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp( "AppPdrLoaderDatabaseHandlerTest", options );
            System.exit(1);
        }

        String configurationFile = line.getOptionValue("configuration", pdrLoader.PROPERTIES_FILE);
        String theSchema = line.getOptionValue("schema");
        String tableName = line.getOptionValue("table");
        String colName = line.getOptionValue("column");
        String seqName = line.getOptionValue("sequence");
        boolean testLoad = line.hasOption("testload");
        
		ApplicationManager ac = ApplicationManager.getInstance();

		// Initialises the application with the database start option; DbManager is used only after
		// this call.
		ac.init(configurationFile, "AppPdrLoaderDatabaseHandlerTest", "7.7.2", "loader", 
				AppPdrLoaderDatabaseHandlerTest.class, ac.buildStartOptions().startDatabase());

		// Stays 0 while nothing fails. It is set to the failed-test count, or to 1 on an
		// unexpected error, and any non-zero value becomes exit status 1.
		int resultCode = 0;

		Connection conn=null;

		// Incremented before each test, so tests are numbered 1, 2, 3 in the order they are added,
		// and the optional load test gets the last number.
		int testNo=0;
		List <testResult> testResults = new ArrayList<testResult>();
		
		try {
			conn = DbManager.getDbConnection();

			DbHandler dbHandler = DbManager.getDbHandler();

			// The first three tests only need a row back. getNoTable supplies what the dialect
			// places after a select of a bare expression.
			testNo++;
			testResults.add(runQuery(testNo, "Current time", conn, 
					"select "+dbHandler.getCurrentDateTime()+" "+dbHandler.getNoTable()));
			
			testNo++;
			testResults.add(runQuery(testNo, "Current user", conn, 
					"select "+dbHandler.getCurrentUser()+" "+dbHandler.getNoTable()));

			testNo++;
			testResults.add(runQuery(testNo, "Current schema", conn, 
					"select "+dbHandler.getCurrentSchema()+" "+dbHandler.getNoTable()));
		
			// The same parsed Date is written into SQL by getSqlDate and then compared to the
			// millisecond with the value the database returns.
			Date testDate = Util.strToDate("2025/03/03 01:32:02",dbHandler.getJavaDateFormat());
			
			testNo++;
			testResults.add(runQueryExpected(testNo, "Convert date", conn, 
					"select "+dbHandler.getSqlDate(testDate)+" "+dbHandler.getNoTable(), testDate));

			// ifNull with a NULL first argument should yield the second, 'TEST'. The next test
			// gives a non-null first argument and expects it, 'XXX', unchanged.
			String ifNull1="TEST";
			testNo++;
			testResults.add(runQueryExpected(testNo, "If Null (1)", conn, 
					"select "+dbHandler.ifNull("NULL", "'"+ifNull1+"'")+" "+dbHandler.getNoTable(), ifNull1));
			
			String ifNull2="XXX";
			String ifNull3="TEST";
			testNo++;
			testResults.add(runQueryExpected(testNo, "If Null (2)", conn, 
					"select "+dbHandler.ifNull("'"+ifNull2+"'", "'"+ifNull3+"'")+" "+dbHandler.getNoTable(), ifNull2));
			
			testNo++;
			testResults.add(runQueryExpected(testNo, "Concat", conn, 
					"select "+dbHandler.concatStr("'ABC'","'123'")+" "+dbHandler.getNoTable(), "ABC123"));

			// Expected 2 equals 2 AND 7 in binary: 010 & 111 = 010.
			testNo++;
			testResults.add(runQueryExpected(testNo, "Bit Operator", conn, 
					"select "+dbHandler.getBitOperator("2","7")+" "+dbHandler.getNoTable(), 2));

			// 01:32:02 to 01:42:02 is 10 minutes, or 600 seconds.
			String diff1d1="2025/03/03 01:32:02";
			String diff1d2="2025/03/03 01:42:02";

			testNo++;
			testResults.add(runQueryExpected(testNo, "Date diff (1)", conn, 
					"select "+dbHandler.getSqlDateDiffInSecs(
							dbHandler.getSqlDate(diff1d1),
							dbHandler.getSqlDate(diff1d2))+" "+dbHandler.getNoTable(),600));

			// One day (86400 s) plus 14 h 10 min 5 s (50400 + 600 + 5 = 51005 s) gives 137405
			// seconds.
			String diff2d1="2025/03/03 01:32:02";
			String diff2d2="2025/03/04 15:42:07";
			
			testNo++;
			testResults.add(runQueryExpected(testNo, "Date diff (2)", conn, 
					"select "+dbHandler.getSqlDateDiffInSecs(
							dbHandler.getSqlDate(diff2d1),
							dbHandler.getSqlDate(diff2d2))+" "+dbHandler.getNoTable(),137405));
			
			// Round-up to a 5-minute step takes 01:32:02 to 01:35:00. The next tests check a value
			// already on the step (it stays), one second past 01:30 (goes to 01:35), and one
			// second before 01:35. Then a 60-minute step takes 01:34:59 to 02:00:00, while
			// 02:00:00 stays.
			String dru1d1="2025/03/03 01:32:02";
			Date dru1R = Util.strToDate("2025/03/03 01:35:00",dbHandler.getJavaDateFormat());
			testNo++;
			testResults.add(runQueryExpected(testNo, "Date Round Up (1)", conn, 
					"select "+dbHandler.getSqlDateRoundUp(dbHandler.getSqlDate(dru1d1),5)+" "+dbHandler.getNoTable(), dru1R));

			String dru2d1="2025/03/03 01:35:00";
			Date dru2R = Util.strToDate("2025/03/03 01:35:00",dbHandler.getJavaDateFormat());
			testNo++;
			testResults.add(runQueryExpected(testNo, "Date Round Up (2)", conn, 
					"select "+dbHandler.getSqlDateRoundUp(dbHandler.getSqlDate(dru2d1),5)+" "+dbHandler.getNoTable(), dru2R));

			String dru3d1="2025/03/03 01:30:01";
			Date dru3R = Util.strToDate("2025/03/03 01:35:00",dbHandler.getJavaDateFormat());
			testNo++;
			testResults.add(runQueryExpected(testNo, "Date Round Up (3)", conn, 
					"select "+dbHandler.getSqlDateRoundUp(dbHandler.getSqlDate(dru3d1),5)+" "+dbHandler.getNoTable(), dru3R));
			
			String dru4d1="2025/03/03 01:34:59";
			Date dru4R = Util.strToDate("2025/03/03 01:35:00",dbHandler.getJavaDateFormat());
			testNo++;
			testResults.add(runQueryExpected(testNo, "Date Round Up (4)", conn, 
					"select "+dbHandler.getSqlDateRoundUp(dbHandler.getSqlDate(dru4d1),5)+" "+dbHandler.getNoTable(), dru4R));
			
			String dru5d1="2025/03/03 01:34:59";
			Date dru5R = Util.strToDate("2025/03/03 02:00:00",dbHandler.getJavaDateFormat());
			testNo++;
			testResults.add(runQueryExpected(testNo, "Date Round Up (5)", conn, 
					"select "+dbHandler.getSqlDateRoundUp(dbHandler.getSqlDate(dru5d1),60)+" "+dbHandler.getNoTable(), dru5R));

			String dru6d1="2025/03/03 02:00:00";
			Date dru6R = Util.strToDate("2025/03/03 02:00:00",dbHandler.getJavaDateFormat());
			testNo++;
			testResults.add(runQueryExpected(testNo, "Date Round Up (6)", conn, 
					"select "+dbHandler.getSqlDateRoundUp(dbHandler.getSqlDate(dru6d1),60)+" "+dbHandler.getNoTable(), dru6R));
			
			// 01:34:59 plus 124 seconds (2 min 4 s) is 01:37:03, and plus 1 minute is 01:35:59.
			// Minus 4 hours crosses midnight to 21:34:59 the day before, and plus 2 days lands on
			// the 5th. The amount is passed as SQL text and the unit as a Calendar field constant.
			String da1d1="2025/03/03 01:34:59";
			Date da1R = Util.strToDate("2025/03/03 01:37:03",dbHandler.getJavaDateFormat());
			testNo++;
			testResults.add(runQueryExpected(testNo, "Date Add (1)", conn, 
					"select "+dbHandler.getSqlDateAdd(dbHandler.getSqlDate(da1d1),"124",Calendar.SECOND)+" "+dbHandler.getNoTable(), da1R));
			
			String da2d1="2025/03/03 01:34:59";
			Date da2R = Util.strToDate("2025/03/03 01:35:59",dbHandler.getJavaDateFormat());
			testNo++;
			testResults.add(runQueryExpected(testNo, "Date Add (2)", conn, 
					"select "+dbHandler.getSqlDateAdd(dbHandler.getSqlDate(da2d1),"1",Calendar.MINUTE)+" "+dbHandler.getNoTable(), da2R));

			String da3d1="2025/03/03 01:34:59";
			Date da3R = Util.strToDate("2025/03/02 21:34:59",dbHandler.getJavaDateFormat());
			testNo++;
			testResults.add(runQueryExpected(testNo, "Date Add (3)", conn, 
					"select "+dbHandler.getSqlDateAdd(dbHandler.getSqlDate(da3d1),"-4",Calendar.HOUR_OF_DAY)+" "+dbHandler.getNoTable(), da3R));

			String da4d1="2025/03/03 01:34:59";
			Date da4R = Util.strToDate("2025/03/05 01:34:59",dbHandler.getJavaDateFormat());
			testNo++;
			testResults.add(runQueryExpected(testNo, "Date Add (4)", conn, 
					"select "+dbHandler.getSqlDateAdd(dbHandler.getSqlDate(da4d1),"2",Calendar.DATE)+" "+dbHandler.getNoTable(), da4R));

            // The subquery yields COL1 values 2, then 1. Expecting 1 means the limited query must
            // order by T.COL1 before keeping one row, not just take the first row produced.
            String rowLimit1 = dbHandler.getSqlRowLimited(
            		"T.COL1 from (select 2 as COL1 "+dbHandler.getNoTable()+" UNION ALL  select 1 as COL1 "+dbHandler.getNoTable()+") T ",
            		"T.COL1",
            		1);
			testNo++;
			testResults.add(runQueryExpected(testNo, "Row Limit", conn, 
					rowLimit1, 1));
							
			// Effectively final copies for capture by the lambdas below.
			final String finalTableName=tableName;
			final String finalColName=colName;
			final String finalSchema=theSchema;
			final String finalSequence=seqName;
			
			// From here the tests call DbHandler methods instead of a query of their own, so each
			// lambda sets testSQL to a description of the check.
			testNo++;
			testResults.add(runTest(testNo, "Connection valid", conn, (aConn, testResult) -> {
				boolean valid = dbHandler.isValid(aConn);
				testResult.testStatus=valid;
				testResult.databaseOutput=valid;
				testResult.testSQL="Checking database connection";
			}));

			testNo++;
			testResults.add(runTest(testNo, "Table exists", conn, (aConn, testResult) -> {
				boolean exists = dbHandler.checkTableExists(aConn, finalSchema, finalTableName);
				testResult.testStatus=exists;
				testResult.databaseOutput=exists;
				testResult.testSQL="Checking ["+finalTableName+"] exists";
			}));

			testNo++;
			testResults.add(runTest(testNo, "Column exists", conn, (aConn, testResult) -> {
				boolean exists = dbHandler.checkColumnExists(aConn, finalSchema, finalTableName, finalColName);
				testResult.testStatus=exists;
				testResult.databaseOutput=exists;
				testResult.testSQL="Checking ["+finalTableName+"."+finalColName+"] exists";
			}));

			// Column definitions, PK definition, Sequence operation and Space usage pass whenever
			// the call returns without throwing. Their output shows what was found, such as column
			// names joined by commas, for a person to inspect.
			testNo++;
			testResults.add(runTest(testNo, "Column definitions", conn, (aConn, testResult) -> {
				Map <String, DbHandlerField> columns = dbHandler.getColumnList(aConn, finalSchema, finalTableName);
				testResult.testStatus=true;
				testResult.databaseOutput=String.join(",", columns.keySet());
				testResult.testSQL="Checking ["+finalTableName+"] column definitions";
			}));

			testNo++;
			testResults.add(runTest(testNo, "PK definition", conn, (aConn, testResult) -> {
				List <String> columns = dbHandler.getPkList(aConn, finalSchema, finalTableName);
				testResult.testStatus=true;
				testResult.databaseOutput=String.join(",", columns);
				testResult.testSQL="Checking ["+finalTableName+"] PK definition";
			}));

			testNo++;
			testResults.add(runTest(testNo, "Sequence operation", conn, (aConn, testResult) -> {
				long seq = dbHandler.getSequence(aConn, finalSchema, finalSequence);
				testResult.testStatus=true;
				testResult.databaseOutput=seq;
				testResult.testSQL="Checking ["+finalSequence+"] next value operation";
			}));

			testNo++;
			testResults.add(runTest(testNo, "Space usage", conn, (aConn, testResult) -> {
				List <DbSpaceStats> stats = dbHandler.getSpaceUsage();
				testResult.testStatus=true;
				testResult.databaseOutput=stats
												.stream()
												.map(s -> s.getTablespaceName()+" "+s.getUsedBytes())
												.collect(Collectors.joining(", "));
				testResult.testSQL="Checking space usage operation";
			}));
			
			if (testLoad) {
				testNo++;
				testResults.add(runTestLoad(testNo, "Test Load", conn, theSchema));
			}
			
			// Fixed-width columns; the data format differs only in %d for the test number. Longer
			// values are not cut and push the later columns right.
			String rowPrint="%-10s %-20s %-15s %-30s %-40s%n";
			String rowPrintData="%-10d %-20s %-15s %-30s %-40s%n";
			
			System.out.printf(rowPrint, "Test No", "Test Desc", "Test Status", "Test Output", "Test SQL");
			System.out.println("---------------------------------------------------------------------------------------------------------------------------");
			
			int errorCount=0;
			for(testResult result : testResults) {
				System.out.printf(rowPrintData,  
						result.testNo, 
						result.testDesc,
						result.testStatus?"PASS":"FAILED",
						result.databaseOutput,
						result.testSQL);
				
				// Every result that did not pass is counted, including those whose step threw.
				if (!result.testStatus)
					errorCount++;
			}
			
			if (errorCount > 0) {
				resultCode = errorCount;
				Util_Logger.errorNoRaise(logger, "Detected [%d] failed tests", errorCount);
			}
			else 
				Util_Logger.info(logger, "Passed all tests");
		} catch (Exception e) {
			// Any exception outside a test step, such as failing to get a connection, ends the run
			// with code 1.
			resultCode = 1;
			Util_Logger.errorNoRaise(logger, e, "Error connecting to database: "+e.getMessage());
		}
		finally {
			// Released whether or not the tests ran; conn is still null if getDbConnection threw.
			DbManager.freeDbConnection(conn);
		}

		ac.shutdown();

		System.exit(resultCode==0?0:1);
	}
}
