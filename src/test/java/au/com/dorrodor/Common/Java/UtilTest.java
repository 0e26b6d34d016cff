package au.com.dorrodor.Common.Java;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The Util rules that configuration loading, file masks and date handling rest on. */
class UtilTest {

	@Test
	void datesParseStrictlyAndFormatBack() throws Exception {
		// Parsing is strict: fields out of range are refused, not rolled over.
		Date d = Util.strToDate("31/01/2024 23:30:00", "dd/MM/yyyy HH:mm:ss");
		assertEquals("31/01/2024 23:30:00", Util.dateToStr(d, "dd/MM/yyyy HH:mm:ss"));
		// one day on crosses the month end; truncation keeps the day only
		assertEquals("01/02/2024 00:00:00", Util.dateToStr(Util.dateTruncateTime(Util.dateOffset(d, 1, Calendar.DATE)), "dd/MM/yyyy HH:mm:ss"));
		// A negative offset moves back: 30 seconds before 23:30:00 is 23:29:30.
		assertEquals("31/01/2024 23:29:30", Util.dateToStr(Util.dateOffset(d, -30, Calendar.SECOND), "dd/MM/yyyy HH:mm:ss"));
		// out of range fields are refused, not rolled over; a missing part of the pattern fails
		assertThrows(ParseException.class, () -> Util.strToDate("30/02/2024", "dd/MM/yyyy"));
		assertThrows(ParseException.class, () -> Util.strToDate("2020/01/31 10:00:00", "yyyy/MM/dd HH:mm:ss.SSS"));
		// A blank date string gives null rather than an exception.
		assertNull(Util.strToDate(" ", "dd/MM/yyyy"));
		assertNull(Util.dateToStr(null, "dd/MM/yyyy"));
	}

	@Test
	void listsKeepEmptyValuesAndBlankFallsBackToDefault() {
		// Empty values are kept at the start, the middle and the end: ",a,,b," gives five columns.
		assertArrayEquals(new String[] { "", "a", "", "b", "" }, Util.getColumns(",a,,b,", ','));
		// An empty string is one empty column; only null gives null.
		assertArrayEquals(new String[] { "" }, Util.getColumns("", ','));
		assertNull(Util.getColumns(null, ','));
		// quoted values hold the delimiter and doubled quotes, as translator parameters and CSV data do
		assertArrayEquals(new String[] { "OS", "-l", "touch \"x\" y", "" }, Util.getColumns("OS -l \"touch \"\"x\"\" y\" ", ' '));
		// A quote inside an unquoted value is kept as an ordinary character.
		assertArrayEquals(new String[] { "D", "2024/01/01 00:05:00", "a\"b" }, Util.getColumns("D,\"2024/01/01 00:05:00\",a\"b", ','));
		List<String> scopes = Util.getList("read write", ' ');
		assertEquals(List.of("read", "write"), scopes);
		// Null gives an empty list that the caller can still add to.
		List<String> none = Util.getList(null, ',');
		assertTrue(none.isEmpty());
		none.add("x"); // callers add to the list they get
		// A value of only whitespace counts as blank and gives the default.
		assertEquals("dflt", Util.isBlank("  ", "dflt"));
		assertEquals("v", Util.isBlank("v", "dflt"));
		assertEquals("", Util.noNull(null));
	}

	@Test
	void wildCardMatchesWholeNameWithStarAndQuestionMark() {
		assertTrue(Util.wildCardMatch("*.csv", "report.csv"));
		assertFalse(Util.wildCardMatch("*.csv", "report.csv.bak"));
		// * also matches no characters at all.
		assertTrue(Util.wildCardMatch("PDR_*", "PDR_"));
		assertTrue(Util.wildCardMatch("NEM?_*_2024*.zip", "NEM1_A_B_20240101.zip"));
		// ? stands for exactly one character, so NEM12_ does not match NEM?_.
		assertFalse(Util.wildCardMatch("NEM?_*", "NEM12_A"));
		// Matching is case-sensitive, unlike FileMaskSpecification.
		assertFalse(Util.wildCardMatch("*.CSV", "report.csv"));
		assertFalse(Util.wildCardMatch(null, "a"));
		// literal text, not a regular expression
		assertFalse(Util.wildCardMatch("a.c", "abc"));
		// Both target and replacement are literal: "$" becomes the three characters \\$, with no
		// regex or group handling.
		assertEquals("x\\\\$y", Util.replaceAll("x$y", "$", "\\\\$"));
	}

	@Test
	void humanReadableSizesConvertToBytes() {
		// Units are powers of 1024: 10 MB is 10 x 1024 x 1024 = 10485760 bytes.
		assertEquals(10L * 1024 * 1024, Util.convertHumanReadableToBytes("10 MB"));
		// A sign, a lower-case unit and no space are all accepted.
		assertEquals(-1024L, Util.convertHumanReadableToBytes("-1kB"));
		assertEquals(2048L, Util.convertHumanReadableToBytes("2048"));
		// Fractions are allowed: 1.5GB is 1.5 x 1024^3 = 1610612736 bytes.
		assertEquals(1536L * 1024 * 1024, Util.convertHumanReadableToBytes("1.5GB"));
		assertThrows(IllegalArgumentException.class, () -> Util.convertHumanReadableToBytes("10 XB"));
		// Formatting goes the other way: 1536 bytes is 1.5 KB.
		assertEquals("1.5 KB", Util.formatBytes(1536));
	}
}
