package au.com.dorrodor.Common.JSON;

import au.com.dorrodor.Common.Java.Util;

import java.util.Date;
import java.util.Map;

/**
 * The "via" conversion of a transform field, e.g.
 * {"from": "readDate", "to": "ReadDate", "via": {"type": "date", "sourceFormat": "yyyyMMdd"}}.
 *
 * Type "date" reads the value with the date pattern sourceFormat and writes it in the JSON date
 * format of JsonUtilities, e.g. "20240301" gives "2024-03-01T00:00:00+10:00".
 */
public class JsonTransformSpecVia
{
	public static final String TYPE_DATE = "date";

	public String type;
	public String sourceFormat;

	/**
	 * @param theValue the source value; null stays null
	 * @param theVariables the transform variables (date, and those the caller supplied)
	 * @return the converted value
	 * @throws Exception when the value does not fit sourceFormat or the type is unknown
	 */
	public String transformSourceValue(String theValue, Map<String, Object> theVariables) throws Exception
	{
		// Null returns before the type is checked, so an unknown type is not reported for null
		// values.
		if (theValue == null)
		{
			return null;
		}

		// Compared ignoring case, so "DATE" also works.
		if (TYPE_DATE.equalsIgnoreCase(type))
		{
			if (Util.isBlank(sourceFormat))
			{
				throw new IllegalArgumentException("Missing sourceFormat for date conversion");
			}
			Date date = Util.strToDate(theValue, sourceFormat);
			// A null from strToDate is taken to mean the value does not fit sourceFormat.
			if (date == null)
			{
				throw new IllegalArgumentException("Value does not match date format [" + sourceFormat + "]");
			}
			return JsonUtilities.dateToStr(date);
		}

		throw new IllegalArgumentException("Unsupported conversion type [" + type + "]");
	}
}
