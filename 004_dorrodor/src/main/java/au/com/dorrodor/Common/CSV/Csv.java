package au.com.dorrodor.Common.CSV;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits one CSV line into its fields. A field may be enclosed in double quotes, which lets it
 * hold the separator; a doubled quote inside a quoted field stands for one quote.
 */
public class Csv {
	public static final char DEFAULT_SEPARATOR = ',';

	private char itsSeparator;

	public Csv() {
		this(DEFAULT_SEPARATOR);
	}

	public Csv(char theSeparator) {
		itsSeparator = theSeparator;
	}

	/**
	 * "a,\"b,c\",,\"d\"\"e\"" gives [a] [b,c] [] [d"e]; a null line gives null.
	 */
	public String[] parse(String theLine) {
		if (theLine == null) {
			return null;
		}

		List<String> fields = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean inQuotes = false;

		for (int i = 0; i < theLine.length(); i++) {
			char c = theLine.charAt(i);
			if (inQuotes) {
				if (c == '"') {
					if (i + 1 < theLine.length() && theLine.charAt(i + 1) == '"') {
						field.append('"');
						i++;
					} else {
						inQuotes = false;
					}
				} else {
					field.append(c);
				}
			} else if (c == '"') {
				// A quote opens quoting anywhere in a field, so a"b,c"d yields the single field
				// ab,cd.
				inQuotes = true;
			} else if (c == itsSeparator) {
				fields.add(field.toString());
				field.setLength(0);
			} else {
				field.append(c);
			}
		}
		// The last field is always added, so an empty line gives one empty field and a trailing
		// separator gives an empty last field.
		fields.add(field.toString());

		return fields.toArray(new String[0]);
	}
}
