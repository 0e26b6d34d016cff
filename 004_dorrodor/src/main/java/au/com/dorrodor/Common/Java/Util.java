package au.com.dorrodor.Common.Java;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import au.com.dorrodor.Common.Application.ConfigurationManager;

/**
 * Static helpers shared by every part: blank and number tests, splitting, dates, sizes and
 * conversions.
 */
public final class Util {

	/**
	 * Entry i is the unit for 1024^i bytes; formatBytes stops at the last entry, so larger values
	 * stay in PB.
	 */
	private static final String[] SIZE_UNITS = { "B", "KB", "MB", "GB", "TB", "PB" };

	private static final String INJECTION_RISK_CHARACTERS = ";&|`$<>\"'\\()\r\n";

	private Util() {
	}

	// ---------------------------------------------------------------- tests

	/** True when the text is null, empty or only white space. */
	public static boolean isBlank(String theValue) {
		// trim() strips only characters up to U+0020, so a non-breaking space counts as content.
		return theValue == null || theValue.trim().isEmpty();
	}

	/** The text itself, or the default when the text is blank. */
	public static String isBlank(String theValue, String theDefault) {
		return isBlank(theValue) ? theDefault : theValue;
	}

	public static boolean isNotBlank(String theValue) {
		return !isBlank(theValue);
	}

	public static boolean isInteger(String theValue) {
		// Null throws inside the try and gives false, as does text beyond the int range, e.g.
		// "2147483648".
		try {
			Integer.parseInt(theValue.trim());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isLong(String theValue) {
		try {
			Long.parseLong(theValue.trim());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isDouble(String theValue) {
		try {
			// parseDouble also accepts "NaN", "Infinity" and a trailing d or f, so "1.5f" gives
			// true.
			Double.parseDouble(theValue.trim());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Plain decimal number text: optional sign, digits, optional fraction. */
	public static boolean isNumeric(String theValue) {
		// Unlike isDouble: no exponent, no surrounding space, no bare ".5"; the digits may exceed
		// any numeric range.
		return theValue != null && theValue.matches("[-+]?\\d+(\\.\\d+)?");
	}

	/** Non-empty text of hexadecimal digits only. */
	public static boolean isHex(String theValue) {
		return theValue != null && theValue.matches("[0-9a-fA-F]+");
	}

	/** True when the text holds a character that a shell, script or query would treat as syntax. */
	public static boolean hasInjectionRiskCharacters(String theValue) {
		if (theValue == null)
			return false;
		for (char c : theValue.toCharArray()) {
			if (INJECTION_RISK_CHARACTERS.indexOf(c) >= 0)
				return true;
		}
		return false;
	}

	/**
	 * Matches the whole name against a mask where '*' stands for any run of characters (also none)
	 * and '?' for exactly one character. Case sensitive; a null mask or name never matches.
	 */
	public static boolean wildCardMatch(String thePattern, String theName) {
		if (thePattern == null || theName == null)
			return false;
		// star holds the last '*' seen and mark the name position it was tried from. On a mismatch
		// the star takes one more character and matching resumes after it. Only the latest star
		// needs to backtrack, e.g. "a*c" against "abbc".
		int p = 0, n = 0, star = -1, mark = 0;
		while (n < theName.length()) {
			if (p < thePattern.length() && (thePattern.charAt(p) == '?' || thePattern.charAt(p) == theName.charAt(n))) {
				p++;
				n++;
			} else if (p < thePattern.length() && thePattern.charAt(p) == '*') {
				star = p++;
				mark = n;
			} else if (star >= 0) {
				p = star + 1;
				n = ++mark;
			} else {
				return false;
			}
		}
		// Trailing stars can match nothing, so "ab*" matches "ab".
		while (p < thePattern.length() && thePattern.charAt(p) == '*')
			p++;
		return p == thePattern.length();
	}

	// ---------------------------------------------------------------- splitting

	/**
	 * Splits the text at each delimiter, keeping empty values (also leading and trailing ones), so
	 * "a,,b," gives four values. Values are not trimmed. A value that starts with a double quote
	 * runs to its closing quote, may hold the delimiter, and is given without its quotes (a
	 * doubled quote inside stands for one quote), as in CSV. Null text gives null; empty text
	 * gives one empty value.
	 */
	public static String[] getColumns(String theValue, char theDelimiter) {
		if (theValue == null)
			return null;
		List<String> result = new ArrayList<String>();
		StringBuilder value = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < theValue.length(); i++) {
			char c = theValue.charAt(i);
			if (quoted) {
				// Inside quotes the delimiter is plain text, e.g. "\"a,b\",c" with ',' gives "a,b"
				// and "c".
				if (c != '"')
					value.append(c);
				else if (i + 1 < theValue.length() && theValue.charAt(i + 1) == '"')
					value.append(theValue.charAt(++i));
				else
					quoted = false;
			} else if (c == theDelimiter) {
				result.add(value.toString());
				value.setLength(0);
			} else if (c == '"' && value.length() == 0 && (i == 0 || theValue.charAt(i - 1) == theDelimiter)) {
				quoted = true;
			} else {
				value.append(c);
			}
		}
		// The last value is added after the loop, so a trailing delimiter gives a final empty
		// value and an unclosed quote keeps the rest of the text.
		result.add(value.toString());
		return result.toArray(new String[0]);
	}

	/** As getColumns, as a modifiable list; null text gives an empty list. */
	public static List<String> getList(String theValue, char theDelimiter) {
		if (theValue == null)
			return new ArrayList<String>();
		// Copied into an ArrayList because Arrays.asList is fixed size.
		return new ArrayList<String>(Arrays.asList(getColumns(theValue, theDelimiter)));
	}

	// ---------------------------------------------------------------- dates

	/** Formats the date with a SimpleDateFormat pattern; a null date gives null. */
	public static String dateToStr(Date theDate, String theFormat) {
		if (theDate == null)
			return null;
		// A new formatter per call because SimpleDateFormat is not thread safe; the default locale
		// and time zone apply.
		return new SimpleDateFormat(theFormat).format(theDate);
	}

	/**
	 * Parses the text with a SimpleDateFormat pattern, strictly (no rolling over of out of range
	 * fields). Blank text gives null.
	 */
	public static Date strToDate(String theValue, String theFormat) throws ParseException {
		if (isBlank(theValue))
			return null;
		SimpleDateFormat sdf = new SimpleDateFormat(theFormat);
		// Lenient parsing would roll "31/02" into March. Text after a complete date is still
		// ignored by parse.
		sdf.setLenient(false);
		return sdf.parse(theValue);
	}

	/** Adds the amount (negative to go back) to the Calendar field (e.g. Calendar.DATE) of the date. */
	public static Date dateOffset(Date theDate, int theAmount, int theCalendarField) {
		if (theDate == null)
			return null;
		Calendar c = Calendar.getInstance();
		c.setTime(theDate);
		// add adjusts larger fields and clamps the day, e.g. adding 1 MONTH to 31 January gives
		// the last day of February.
		c.add(theCalendarField, theAmount);
		return c.getTime();
	}

	/** The start (00:00:00.000) of the date's day. */
	public static Date dateTruncateTime(Date theDate) {
		if (theDate == null)
			return null;
		// Uses the default time zone, so the day starts at local midnight.
		Calendar c = Calendar.getInstance();
		c.setTime(theDate);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	public static OffsetDateTime dateToOffsetDateTime(Date theDate) {
		if (theDate == null)
			return null;
		// Takes the system zone's offset at that instant, so dates either side of a daylight
		// saving change get different offsets.
		return OffsetDateTime.ofInstant(theDate.toInstant(), ZoneId.systemDefault());
	}

	// ---------------------------------------------------------------- sizes

	/**
	 * Converts a size such as "10 MB", "1.5GB", "-1kB" or "2048" to bytes (1 KB = 1024 bytes). The
	 * unit is B, K, KB, M, MB, G, GB, T, TB or P, PB in any case; without a unit the number is bytes.
	 */
	public static long convertHumanReadableToBytes(String theValue) {
		if (isBlank(theValue))
			throw new IllegalArgumentException("Missing size value");
		// Whitespace is allowed around the number and before the unit; exponents such as "1e3" do
		// not match.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\s*([-+]?\\d+(?:\\.\\d+)?)\\s*([a-zA-Z]*)\\s*").matcher(theValue);
		if (!m.matches())
			throw new IllegalArgumentException("Invalid size value [" + theValue + "]");
		String unit = m.group(2).toUpperCase(Locale.ENGLISH);
		// "KB" becomes "K" and no unit becomes "B", so each unit is one letter.
		if (unit.isEmpty() || (unit.length() == 2 && unit.charAt(1) == 'B'))
			unit = unit.isEmpty() ? "B" : unit.substring(0, 1);
		// The index is the power of 1024: B 0, K 1, M 2, G 3, T 4, P 5.
		int power = "BKMGTP".indexOf(unit);
		if (unit.length() != 1 || power < 0)
			throw new IllegalArgumentException("Invalid size unit [" + m.group(2) + "] in [" + theValue + "]");
		// BigDecimal keeps fractions exact until the end, e.g. "1.5GB" = 1.5 x 1024^3 =
		// 1610612736. longValue drops any fraction of a byte, and a result beyond the long range
		// keeps only its low 64 bits.
		return new java.math.BigDecimal(m.group(1)).multiply(java.math.BigDecimal.valueOf(1024).pow(power)).longValue();
	}

	/** A byte count as text with one decimal in the largest fitting unit, e.g. "1.5 KB". */
	public static String formatBytes(long theBytes) {
		// Below 1024 in magnitude the exact count is given without decimals, e.g. "512 B".
		if (Math.abs(theBytes) < 1024)
			return theBytes + " B";
		double value = theBytes;
		int unit = 0;
		while (Math.abs(value) >= 1024 && unit < SIZE_UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		// Locale.ENGLISH fixes '.' as the separator; 1536 gives "1.5 KB". Rounding follows the
		// unit choice, so 1048575 gives "1024.0 KB".
		return String.format(Locale.ENGLISH, "%.1f %s", value, SIZE_UNITS[unit]);
	}

	public static String readableFileSize(long theBytes) {
		return formatBytes(theBytes);
	}

	// ---------------------------------------------------------------- conversions

	public static boolean intToBoolean(int theValue) {
		return theValue != 0;
	}

	public static int booleanToInt(Boolean theValue) {
		// Null counts as false.
		return theValue != null && theValue ? 1 : 0;
	}

	/** true/yes/y or false/no/n in any case; anything else (also null) gives null. */
	public static Boolean strToBoolean(String theValue) {
		if (theValue == null)
			return null;
		// The English locale keeps case folding independent of the default locale; " YES " gives
		// true.
		switch (theValue.trim().toLowerCase(Locale.ENGLISH)) {
			case "true":
			case "yes":
			case "y":
				return Boolean.TRUE;
			case "false":
			case "no":
			case "n":
				return Boolean.FALSE;
			default:
				return null;
		}
	}

	/** The text, or "" for null. */
	public static String noNull(String theValue) {
		return theValue == null ? "" : theValue;
	}

	/** Replaces every occurrence of the literal text (not a regular expression). */
	public static String replaceAll(String theValue, String theFind, String theReplacement) {
		if (theValue == null)
			return null;
		// An empty theFind inserts the replacement before each character and at the end; a null
		// theFind or theReplacement throws NullPointerException.
		return theValue.replace(theFind, theReplacement);
	}

	/** Replaces the first occurrence of the literal text (not a regular expression). */
	public static String replaceFirst(String theValue, String theFind, String theReplacement) {
		if (theValue == null)
			return null;
		// An empty theFind is found at 0, so the replacement is put in front.
		int i = theValue.indexOf(theFind);
		return i < 0 ? theValue : theValue.substring(0, i) + theReplacement + theValue.substring(i + theFind.length());
	}

	/** The trimmed property value, or the default when it is missing or blank (as ConfigurationManager). */
	public static String getProperty(Properties theProperties, String thePropName, String theDefault) {
		return ConfigurationManager.getProperty(theProperties, thePropName, theDefault);
	}

	/** The file path with its separators made those of this platform. */
	public static String getFileUrl(String thePath) {
		if (thePath == null)
			return null;
		// Both separators are mapped, so paths written with either form work on each platform.
		return thePath.replace('\\', File.separatorChar).replace('/', File.separatorChar);
	}

	/** The first exception of the given class in the chain of causes (the exception itself first), or null. */
	public static <T extends Throwable> T getException(Throwable theException, Class<T> theClass) {
		Throwable t = theException;
		while (t != null) {
			if (theClass.isInstance(t))
				return theClass.cast(t);
			// Stops a getCause that returns the exception itself from looping forever.
			if (t.getCause() == t)
				break;
			t = t.getCause();
		}
		return null;
	}
}
