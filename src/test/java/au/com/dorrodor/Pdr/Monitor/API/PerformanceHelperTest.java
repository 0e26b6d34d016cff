/*
 * Builds the two report query helpers from a fake request and checks their public fields and their
 * static predicate builders. The constructors parse, default and validate the query parameters.
 * buildSQLPredicate appends placeholder SQL and queues its values in state shared by both helper
 * classes. setParameters binds that queue to a PreparedStatement in build order and empties it.
 * Building a new helper also empties the queue, so the order of calls inside the last test
 * matters.
 */
package au.com.dorrodor.Pdr.Monitor.API;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Web.WebAPIBaseClass;
import au.com.dorrodor.Common.Web.WebParamException;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The rules of the report query helpers: the query parameters they read, their defaults, the values
 * they refuse, and predicates whose values are bound to the statement instead of written into the SQL.
 */
class PerformanceHelperTest
{
	/**
	 * Takes its parameters as alternating name and value arguments, so an odd count throws
	 * ArrayIndexOutOfBoundsException when the last name has no value.
	 */
	static class Request extends WebAPIBaseClass
	{
		Request(String... theNameValues) throws Exception
		{
			Map<String, String> params = new HashMap<>();
			for (int i = 0; i < theNameValues.length; i += 2)
				params.put(theNameValues[i], theNameValues[i + 1]);
			// Params is written by reflection, so no servlet request is needed. If that field is
			// renamed, getDeclaredField throws NoSuchFieldException and every test fails while
			// building its request.
			Field f = WebAPIBaseClass.class.getDeclaredField("Params");
			f.setAccessible(true);
			f.set(this, params);
		}
	}

	@Test
	void readsTheQueryParameters() throws Exception
	{
		// Dates are accepted as dd/MM/yyyy HH:mm:ss or as dd/MM/yyyy, as the asserts below show.
		// The comma lists are split, and group-by names are upper-cased, so job_type becomes
		// JOB_TYPE.
		PerformanceHelperApplication h = new PerformanceHelperApplication(new Request("startDate", "01/02/2024 10:30:00", "endDate", "02/02/2024",
				"clickDate", "01/02/2024 11:00:00", "reportingInterval", "15", "aggregatedData", "true", "fileIDList", "A,B", "groupByList", "job_type,FILE_ID",
				"filename", "PUBLIC_X.csv", "jobType", "UPLOAD", "participantIdFrom", "P1", "market", "NEM"));
		assertEquals(Util.strToDate("01/02/2024 10:30:00", "dd/MM/yyyy HH:mm:ss"), h.startDateTime);
		assertEquals(Util.strToDate("02/02/2024", "dd/MM/yyyy"), h.endDateTime);
		assertEquals(Util.strToDate("01/02/2024 11:00:00", "dd/MM/yyyy HH:mm:ss"), h.clickDateTime);
		assertEquals(15, h.reportingInterval);
		assertTrue(h.aggregatedData);
		assertEquals(List.of("A", "B"), h.fileIDList);
		assertEquals(List.of("JOB_TYPE", "FILE_ID"), h.groupByList);
		assertEquals("PUBLIC_X.csv", h.filename);
		assertEquals("UPLOAD", h.jobType);
		assertEquals("P1", h.participantIdFrom);
		assertEquals("NEM", h.market);

		// Installation ids parse to integers, and an absent one stays null. aggregatedData stays
		// false when only deltaData is given. SLAThreshold parses as a double, and
		// reportingInterval 1440 is a whole day in the same units as the hourly default of 60.
		PerformanceHelperDataInterchange d = new PerformanceHelperDataInterchange(new Request("pdrBatcher", "B1", "pdrLoader", "L1",
				"pdrLoaderInstallationId", "3", "deltaData", "true", "fileIDList", "F1", "confidentiality", "PUBLIC", "SLAThreshold", "1.5", "reportingInterval", "1440"));
		assertEquals("B1", d.pdrBatcherInstance);
		assertEquals("L1", d.pdrLoaderInstance);
		assertEquals(null, d.pdrBatcherInstallationId);
		assertEquals(3, d.pdrLoaderInstallationId);
		assertTrue(d.deltaData);
		assertFalse(d.aggregatedData);
		assertEquals(1.5, d.SLAThreshold);
		assertEquals(1440, d.reportingInterval);
		assertEquals("PUBLIC", d.confidentiality);
		// the data interchange queries add the _LEGACY twin of a single file id to the list
		d.fileIDList.add("F1_LEGACY");
		// The add succeeds, so fileIDList is a mutable list that keeps its order: F1, then
		// F1_LEGACY.
		assertEquals(List.of("F1", "F1_LEGACY"), d.fileIDList);
	}

	@Test
	void defaultsToTodayInHourlyIntervals() throws Exception
	{
		// With no parameters the range runs from today's midnight to tomorrow's midnight, and the
		// lists come back empty rather than null, so callers can iterate them without a null
		// check.
		PerformanceHelperApplication h = new PerformanceHelperApplication(new Request());
		Date today = Util.dateTruncateTime(new Date());
		assertEquals(today, h.startDateTime);
		assertEquals(Util.dateOffset(today, 1, Calendar.DATE), h.endDateTime);
		assertEquals(null, h.clickDateTime);
		assertEquals(60, h.reportingInterval);
		assertFalse(h.aggregatedData);
		assertTrue(h.fileIDList.isEmpty() && h.groupByList.isEmpty());
		assertEquals(null, h.filename);

		// The data interchange helper shares the same start-date default and adds its own
		// SLAThreshold default of 1.0.
		PerformanceHelperDataInterchange d = new PerformanceHelperDataInterchange(new Request());
		assertEquals(today, d.startDateTime);
		assertEquals(1.0, d.SLAThreshold);
		assertFalse(d.deltaData);
	}

	@Test
	void refusesValuesThatWouldReachTheSql()
	{
		// group-by columns are written into the SQL, so only known columns pass
		assertThrows(WebParamException.class, () -> new PerformanceHelperApplication(new Request("groupByList", "JOB_SIZE")));
		// Also refused are a quote inside a file id, a parent-folder step in a filename, a date
		// written as yyyy-MM-dd, and an SLAThreshold of zero.
		assertThrows(WebParamException.class, () -> new PerformanceHelperApplication(new Request("fileIDList", "A','B")));
		assertThrows(WebParamException.class, () -> new PerformanceHelperApplication(new Request("filename", "../x")));
		assertThrows(WebParamException.class, () -> new PerformanceHelperApplication(new Request("startDate", "2024-02-01")));
		assertThrows(WebParamException.class, () -> new PerformanceHelperDataInterchange(new Request("SLAThreshold", "0")));
	}

	@Test
	void predicatesBindTheirValuesInOrder() throws Exception
	{
		// Building a helper first empties any values queued by earlier tests, because
		// buildSQLPredicate and setParameters are static and share one queue.
		new PerformanceHelperApplication(new Request());
		StringBuilder sql = new StringBuilder("select * from T where 1=1");
		// A list gives an in clause with one ? per element. The quote in B'x is harmless here
		// because the value is bound, not written into the SQL.
		sql.append(PerformanceHelperApplication.buildSQLPredicate("FILE_ID", List.of("A", "B'x")));
		sql.append(PerformanceHelperApplication.buildSQLPredicate("FILE_NAME", "f"));
		// An empty string, a null and an empty list each add no SQL and queue no value, as the
		// expected text shows. A one-element list gives = instead of in.
		sql.append(PerformanceHelperApplication.buildSQLPredicate("JOB_TYPE", ""));
		sql.append(PerformanceHelperApplication.buildSQLPredicate("MARKET", (String) null));
		sql.append(PerformanceHelperDataInterchange.buildSQLPredicate("l.FILE_ID", new ArrayList<String>()));
		sql.append(PerformanceHelperDataInterchange.buildSQLPredicate("l.FILE_ID", List.of("C")));
		assertEquals("select * from T where 1=1 and FILE_ID in (?,?) and FILE_NAME = ? and l.FILE_ID = ?", sql.toString());

		List<String> bound = new ArrayList<>();
		// A dynamic proxy stands in for the statement. It records each setString call as
		// index=value and fails on any other method, so no database is needed.
		PreparedStatement stmt = (PreparedStatement) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { PreparedStatement.class },
				(proxy, method, args) -> {
					assertEquals("setString", method.getName());
					bound.add(args[0] + "=" + args[1]);
					return null;
				});
		PerformanceHelperDataInterchange.setParameters(stmt);
		// The indexes run from 1 to 4 across both helpers' predicates, in the order the predicates
		// were built.
		assertEquals(List.of("1=A", "2=B'x", "3=f", "4=C"), bound);
		// bound once: the next query starts with no values
		PerformanceHelperApplication.setParameters(stmt);
		assertEquals(4, bound.size());

		// values of a query built but never run are dropped by the next request
		PerformanceHelperApplication.buildSQLPredicate("FILE_ID", "stale");
		new PerformanceHelperDataInterchange(new Request());
		PerformanceHelperApplication.setParameters(stmt);
		assertEquals(4, bound.size());
	}
}
