package au.com.dorrodor.Common.Files;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.FileSystem.fsEventData;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.FileSystem.fsTransactionMetaData;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Expands {token} references in file names from file metadata, event data and operations such as
 * date:, split:, if:, uppercase: and lowercase:.
 */
public class FileNameTokenResolver {

	private static Logger logger = LoggerFactory.getLogger(FileNameTokenResolver.class);

	/**
	 * Processes the filename by replacing all references to tokens specified as {token name} with their values
	 * 
	 * @param filenamestring Filename including tokens 
	 * @param theFile File containing metadata to resolve the tokens 
	 * @return Transformed message with all known tokens resolved
	 * @throws ApplicationException Declared for callers; processing errors are logged and the partial result is returned
	 */
	public static String process (String filenamestring, fsFileInfo theFile) throws ApplicationException {
		// Create consolidated list of available file related parameters for other operations to use
		Map<String, String> params = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		// Later putAll calls overwrite earlier entries, so event parameters take precedence over
		// API headers and transaction metadata over both.
		if (!Util.isBlank(theFile.getName())) { params.put("name", theFile.getName()); }
		if (!Util.isBlank(theFile.getExtension())) { params.put("ext", theFile.getExtension()); }

		fsEventData eventData = theFile.getEventData();
		if (eventData != null) {
			if (eventData.getAPIHeaderValues() != null) {
				for (Map.Entry<String, String> e : eventData.getAPIHeaderValues().entrySet()) {
					// Header values holding a brace are skipped; the output is never rescanned,
					// but the matcher's lazy pattern would pair braces badly if these values were
					// ever used as templates.
					if ((e.getValue().contains("{")) || (e.getValue().contains("}"))) { continue; } // Skip values that contain token braces
					params.put(e.getKey(), e.getValue());
				}
			}
			if (eventData.getEventParameters() != null) {
				params.putAll(eventData.getEventParameters());
			}
		}
		fsTransactionMetaData transactionMetaData = theFile.getTransactionMetaData();
		if (transactionMetaData != null) {
			params.putAll(transactionMetaData.getTransactionMetaData());
		}		
		
		return process (filenamestring, params);
	}

	/**
	 * Processes the filename by replacing all references to tokens specified as {token name} with their values.
	 * <br>This version resolves tokens without any provided parameter values
	 * 
	 * @param filenamestring Filename including tokens 
	 * @return Transformed message with all known tokens resolved
	 * @throws ApplicationException Declared for callers; processing errors are logged and the partial result is returned
	 */
	public static String process (String filenamestring) throws ApplicationException {		
		return process (filenamestring, new HashMap<String,String>());
	}
	
	/**
	 * Processes the filename by replacing all references to tokens specified as {token name} with their values.
	 * <br>This version allows token values to be provided. For processing a filename with metadata from a temporary local file
	 * 
	 * @param filenamestring Filename including tokens 
	 * @param parameterlist Map of known list of parameters and their values
	 * @return Transformed message with all known tokens resolved
	 * @throws ApplicationException Declared for callers; processing errors are logged and the partial result is returned
	 */
	public static String process (String filenamestring, Map<String, String> parameterlist) throws ApplicationException {	
		// On any error the partial output built so far is returned, so callers can receive a
		// truncated file name with no exception thrown.
		StringBuilder output = new StringBuilder();

		try {
			// Copy the list of parameters to a new list to ensure they are case-insensitive (and won't be changed by other code)
			Map<String, String> params = new HashMap<String, String>();
			for (Map.Entry<String, String> e : parameterlist.entrySet()) {
				// Keys are lowered once here, and every lookup below lowers its token name, so
				// matching ignores case whatever map the caller passed.
				params.put(e.getKey().toLowerCase(), e.getValue());
			}
			if (logger.isDebugEnabled()) {
				for (Map.Entry<String, String> e : params.entrySet()) {
					Util_Logger.debug(logger,"Token resolver variable [" + e.getKey() + "] = [" + e.getValue() + "]");
				}
			}
		
			// The lazy match ends at the first closing brace, so tokens cannot nest; "{a{b}"
			// captures "a{b".
			Pattern pattern = Pattern.compile("\\{(.+?)\\}");
			Matcher matcher = pattern.matcher(filenamestring);

			int nextstart = 0;

			while (matcher.find())	{
				String param = matcher.group(1);

				String value = null;

				if (param.toLowerCase().startsWith("date:")) {
					// Forms accepted: date:fmt, date:N:fmt, date:param:fmt and date:param:N:fmt. A
					// format containing a colon (e.g. HH:mm) is split too, so the format becomes
					// only the last part.
					String[] parts = param.split(":");
					Date now = new Date();
					if (parts.length > 2) {
						String specifieddate = null;
						// A non-integer second part names a parameter holding an ISO-8601
						// timestamp such as 2020-01-31T10:00:00.000+10:00.
						if (!Util.isInteger(parts[1])) {
							specifieddate = params.get(parts[1].toLowerCase());
							if (specifieddate == null) { throw new Exception("Missing filename token parameter [" + parts[1] + "]"); }
							now = Util.strToDate(specifieddate, "yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
						} else {
							// With three parts an integer is a day offset from now, e.g.
							// date:-1:yyyyMMdd gives yesterday.
							int adjustment = Integer.parseInt(parts[1]);
							now = Util.dateOffset(now, adjustment, 5); // Calendar.DATE
						}
						// The four-part form adds a further day offset; it is applied after either
						// base date.
						if (parts.length == 4) {
							int adjustment = Integer.parseInt(parts[2]);
							now = Util.dateOffset(now, adjustment, 5); // Calendar.DATE
						}						
					}
					String dateformat = parts[parts.length - 1];
					value = Util.dateToStr(now, dateformat);
				} else if (param.toLowerCase().startsWith("split:")) {
					String[] parts = param.split(":");
					if (parts.length != 4) { throw new Exception("Invalid split operation, expected split:{param}:{delim}:{position}"); }
					String str = params.get(parts[1].toLowerCase());
					// Only the first character of the delimiter part is used; an empty part throws
					// here and is caught below.
					char delim = parts[2].charAt(0);
					String[] splitresults = Util.getColumns(str, delim);
					int index = -1;
					// Position is zero-based; "last" picks the final column, and any other text
					// leaves -1 and fails the range check.
					if (Util.isInteger(parts[3])) {
						index = Integer.parseInt(parts[3]);
					} else if (parts[3].equalsIgnoreCase("last")) {
						index = splitresults.length - 1;
					}
					if ((index < 0) || (index >= splitresults.length)) {
						throw new Exception("Invalid split index [" + parts[3] + "] for value [" + str + "] with delimiter [" + delim + "]");
					}
					value = splitresults[index];
				} else if (param.toLowerCase().startsWith("if:")) {
					String[] parts = param.split(":");
					if (parts.length != 4) { throw new Exception("Invalid if operation, expected if:{test variable/condition}:{value if true}:{value if false}"); }
					boolean checkresult;
					// An '=' at position 0 is treated as a plain boolean parameter name, not a
					// comparison.
					if (parts[1].indexOf('=') > 0) {
						String[] test = Util.getColumns(parts[1], '=');
						if (test.length != 2) { throw new Exception("Invalid if operation, expected if:{test variable}={test value}:{value if true}:{value if false}"); }
						// A missing test variable compares as an empty string, so "if:x=:a:b" is
						// true when x is unset.
						String exp = Util.noNull(params.get(test[0].toLowerCase()));
						checkresult = exp.equalsIgnoreCase(test[1].trim());
					} else {
						checkresult = Util.strToBoolean(params.get(parts[1].toLowerCase()));
					}
					if (checkresult) {
						String temp = parts[2].toLowerCase(); // May point to a parameter
						// A branch value that matches a parameter name is replaced by that
						// parameter's value, otherwise used literally.
						value = (params.containsKey(temp)) ? params.get(temp) : parts[2];
					} else {
						String temp = parts[3].toLowerCase(); // May point to a parameter
						value = (params.containsKey(temp)) ? params.get(temp) : parts[3];
					}
				} else if (param.toLowerCase().startsWith("uppercase:")) {
					String[] parts = param.split(":");
					if (parts.length != 2) { throw new Exception("Invalid uppercase operation, expected uppercase:{value}"); }
					String temp = parts[1].toLowerCase(); // May point to a parameter
					// A literal that is not a parameter name has already been lowered, so
					// uppercase:Abc gives ABC and lowercase:Abc gives abc either way.
					value = (params.containsKey(temp)) ? params.get(temp) : temp;
					value = value.toUpperCase();
				} else if (param.toLowerCase().startsWith("lowercase:")) {
					String[] parts = param.split(":");
					if (parts.length != 2) { throw new Exception("Invalid lowercase operation, expected lowercase:{value}"); }
					String temp = parts[1].toLowerCase(); // May point to a parameter
					value = (params.containsKey(temp)) ? params.get(temp) : temp;
					value = value.toLowerCase();
				} else {
					value = params.get(param.toLowerCase());
				}

				output.append(filenamestring.substring(nextstart, matcher.start()));
				// Unknown tokens are kept verbatim with their braces so the result shows what
				// failed to resolve.
				if (value == null) {
					output.append(matcher.group(0));
					Util_Logger.warning(logger,"Unable to resolve token [" + matcher.group(0) + "] in [" + filenamestring + "]");
				} else {
					output.append(value);
				}
				nextstart = matcher.end();
			}

			output.append(filenamestring.substring(nextstart, filenamestring.length()));
		} catch(Exception e) {
			Util_Logger.error(logger,"Error resolving filename: " + e.getMessage(), e);
		}
		
		return output.toString();
	}
}
