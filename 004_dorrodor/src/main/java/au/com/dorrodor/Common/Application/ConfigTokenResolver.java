package au.com.dorrodor.Common.Application;

import au.com.dorrodor.Common.CSV.Csv;
import au.com.dorrodor.Common.DataVault.ApplicationDataVaultManager;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Java.TimeManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlExpression;
import org.apache.commons.jexl3.MapContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for resolving configuration strings with tokens to produce configuration strings.
 *
 */
public class ConfigTokenResolver {
	private static Logger logger = LoggerFactory.getLogger(ConfigTokenResolver.class);

	/**
	 * strict(false) treats undefined variables as null instead of errors, and silent(false) makes
	 * evaluation failures throw.
	 */
	private final static JexlEngine JEXL_ENGINE = new JexlBuilder().cache(512).strict(false).silent(false).create();

	/**
	 * Matches the bare token, "token:..." or "~token:..." without regard to case, so "date",
	 * "DATE:x" and "~date:x" all match "date".
	 */
	private static boolean startsWithToken(String theStr, String theToken) {
        boolean aResult = false;
    	if (theStr.toLowerCase().startsWith(theToken + ":"))
    		aResult = true;
    	else if (theStr.equalsIgnoreCase(theToken))
    		aResult = true;
    	else if (theStr.toLowerCase().startsWith("~" + theToken + ":"))
        	aResult = true;
        return aResult;
    }

	public static String process(String theText, fsFileInfo theFile) throws Exception {
		return process(new ConfigTokenResolverParams(theText).addFile(theFile));
	}
	
	public static String process(String theText) throws Exception {
		return process(new ConfigTokenResolverParams(theText));
	}
	
	/**
	 * Split a token parameter using the ':' delimiter.
	 *  
	 * @param theToken
	 * @return array of tokens
	 */
	private static String[] splitToken(String theToken) {
		// Token arguments are split on ':' using Csv parsing rather than String.split.
		return new Csv(':').parse(theToken);		
	}
	
	public static String process(String theText, Map<String, String> theParameterList) throws Exception {				
		return process(new ConfigTokenResolverParams(theText).addParameters(theParameterList));
	}
		
	
	/**
	 * Returns null for blank input. Each token in the text is replaced by its resolved value. On
	 * any failure the error is logged and then thrown to the caller.
	 */
	public static String process(ConfigTokenResolverParams theParams) throws Exception {
		String result = null;
		if (!Util.isBlank(theParams.getText())) {
			StringBuilder buf = new StringBuilder();
			boolean containsConfidentialValue = theParams.getMaskOutput();
			try {
				Util_Logger.debug(logger, "Resolving parameterised string " + theParams.getText());
				// A case-insensitive copy means "FileName" and "filename" name the same parameter.
				Map<String, String> paramList = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);			
				if (theParams.getParameterList()!=null) {
					for (Map.Entry<String, String> aParam : theParams.getParameterList().entrySet())
						paramList.put(aParam.getKey(), aParam.getValue());					
				}
	
				if (logger.isDebugEnabled()) {
					for (Map.Entry<String, String> aParam : paramList.entrySet())
						Util_Logger.debug(logger, "Token resolver variable [" + aParam.getKey() + "] = [" + aParam.getValue() + "]");					
				}
								
				MatchVariable aVarMatch = new MatchVariable();
				int aStartFrom = 0;			
				while(aVarMatch.getNextMatch(theParams.getText(), aStartFrom)) {
					String aVar = aVarMatch.VarText;
					String aValue = null;
					boolean confidentialValue = false;
											
					Util_Logger.debug(logger, "Resolving parameterised token [" + aVar + "]");
									
					if (startsWithToken(aVar, "date")) {
						// resolve time
						
						String[] aParams = splitToken(aVar);
						Date aDate = TimeManager.getCurrDate();
						String aDateFormat = null;
						
						// With three or more parts, the second part is an integer offset when
						// numeric, otherwise the name of a parameter holding an ISO date.
						if (aParams.length > 2) {
							// This is a date:{offset}:{format} variable, compute a date
							if (!Util.isInteger(aParams[1])) {
								// This is a date:{param name}:{format} variable, compute a date from a passed parameter
								String aDateStr = paramList.get(aParams[1]);
								if (aDateStr == null)
									throw new Exception("Missing filename token parameter [" + aParams[1] + "]");
								
								// Parse the parameter value to a date
								aDate = Util.strToDate(aDateStr, "yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
							}
							else {
								// The offset is applied with Util.dateOffset using unit code 5,
								// the same code used for the second offset below.
								aDate = Util.dateOffset(aDate, Integer.parseInt(aParams[1]), Calendar.DATE);
							}
							// Can have date:{param}:{offset}:{format} or date:{param}:{offset} or
							// date:{offset}:{format} or date:{offset}
							if (aParams.length == 4)
								aDate = Util.dateOffset(aDate, Integer.parseInt(aParams[2]), Calendar.DATE);
							// The last part is always taken as the format, so in the three-part
							// form the text after the offset is the format.
							aDateFormat = aParams[aParams.length - 1];
						}
						else if (aParams.length == 2) {
							// This is a date:{format} variable
							aDateFormat = aParams[aParams.length - 1];
						}

						// A bare "date" token or an empty format falls back to ISO 8601 with
						// milliseconds and zone.
						if (Util.isBlank(aDateFormat))
							aDateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
						
						aValue = Util.dateToStr(aDate, aDateFormat);					
					}
					else if (startsWithToken(aVar, "split")) {
						// Split a variable using a delimiter and expected number of different fields
						// or take the last field
						
						String[] aParams = splitToken(aVar);
						if (aParams.length != 4)							
							throw new Exception("Invalid split operation, expected split:{param}:{delim}:{position}");
						
						// Get the variable for splitting
						String aParamName = aParams[1];
						// A missing parameter yields null here and is passed straight to
						// getColumns.
						String aParamValue = paramList.get(aParamName);
						// Assume 1 character
						char aDelim = aParams[2].charAt(0);
						
						// Split the variable with the delimiter
						String[] aParts = Util.getColumns(aParamValue, aDelim);
						int aPartIndex = -1;
						if (Util.isInteger(aParams[3]))
							aPartIndex = Integer.parseInt(aParams[3]);
						else if (aParams[3].equalsIgnoreCase("last"))
							aPartIndex = aParts.length - 1;
						// Neither a non-numeric index other than "last" nor an out-of-range index
						// is accepted; both throw.
						if (aPartIndex < 0 || aPartIndex >= aParts.length)
							throw new Exception("Invalid split index [" + aParams[3] + "] for value [" + aParamValue + "] with delimiter [" + aDelim + "]");
						aValue = aParts[aPartIndex];
					}
					else if (startsWithToken(aVar, "if")) {
						// This is an if condition variable
						String[] aParams = splitToken(aVar);
						if (aParams.length!=4)
							throw new Exception("Invalid if operation, expected if:{test variable/condition}:{value if true}:{value if false}");
						
						String aTestParam;
						// indexOf > 0 requires a name before '=', so "=x" is treated as a boolean
						// parameter name instead.
						if (aParams[1].indexOf('=')>0) {
							// This is a if condition which is compared to a string.
							// Extract the match parameter and test string
							String[] aSplt = Util.getColumns(aParams[1], '=');
							if (aSplt.length!=2)
								throw new Exception("Invalid if operation, expected if:{test variable}={test value}:{value if true}:{value if false}");
							String aMatchParam = aSplt[0];
							// A missing match parameter compares as an empty string, so
							// "if:x=:a:b" is true when x is absent.
							String aMatchValue = Util.noNull(paramList.get(aMatchParam));
							aTestParam = aSplt[1].trim();

							// Exact string match test, note all parameters are strings 
							Boolean aResult = aMatchValue.equalsIgnoreCase(aTestParam);
							
							String aOutputParam=null;
							if (aResult)
								aOutputParam = aParams[2];
							else
								aOutputParam = aParams[3];
			
							// The True and False parameters can be either fixed parameters or other token parameter values
							aValue = aOutputParam;
							// When the chosen output names a known parameter its value is used,
							// otherwise the text itself is output.
							if (paramList.containsKey(aOutputParam))
								aValue = paramList.get(aOutputParam);
						}
						else {
							// This is a simple boolean parameter test
							aTestParam = aParams[1];
							String aTestParamStr = paramList.get(aTestParam);
							// A missing or non-boolean parameter throws rather than defaulting to
							// false.
							Boolean aResult = Util.strToBoolean(aTestParamStr);
							if (aResult==null)
								throw new Exception("Invalid boolean value [" + aTestParamStr + "] in variable if expression [" + aVar + "]");
							
							String aOutputParam=null;
							if (aResult)
								aOutputParam = aParams[2];
							else
								aOutputParam = aParams[3];
			
							
							// The True and False parameters can be either fixed parameters or other token parameter values
							aValue = aOutputParam;
							if (paramList.containsKey(aOutputParam))
								aValue = paramList.get(aOutputParam);
						}
					}
					else if (startsWithToken(aVar, "jexl")) {
						// Everything after the "jexl:" prefix is the expression
						String anExpression = aVar.substring(5);

						JexlExpression e = JEXL_ENGINE.createExpression(anExpression);
						
						// Explicitly check for an invalid expression
						if (e==null)
							throw new Exception("Invalid JEXL expression [" + anExpression + "]");
							
						// Create the context with contents of paramList so that
						// the JEXL expression can access the parameter values
						JexlContext jexlContext = new MapContext();
						for (Map.Entry<String, String> aParam : paramList.entrySet()) {
							Boolean aBooleanVal = Util.strToBoolean(aParam.getValue());
							// Hyphens become underscores because JEXL identifiers cannot hold '-';
							// "run-date" is referenced as run_date.
							String aParamKey = aParam.getKey().replaceAll("-", "_");
							// Values are typed in order boolean, long, double, string, so "1"
							// becomes a Long and "1.5" a Double.
							if (aBooleanVal!=null)
								jexlContext.set(aParamKey, aBooleanVal);
							else if (Util.isLong(aParam.getValue()))
								jexlContext.set(aParamKey, Long.parseLong(aParam.getValue()));
							else if (Util.isDouble(aParam.getValue()))
								jexlContext.set(aParamKey, Double.parseDouble(aParam.getValue()));
							else
								jexlContext.set(aParamKey, aParam.getValue());
							Util_Logger.debug(logger, "Adding JEXL context variable [" + aParamKey +"] with value [" + aParam.getValue() + "]");
						}

						// Now evaluate the expression, getting the result
						Object o = e.evaluate(jexlContext);
						// A null JEXL result leaves aValue null, which then fails as an unresolved
						// token.
						aValue = (o!=null)?o.toString():null;
					}
					else if (startsWithToken(aVar, "uppercase")) {
						// Convert a value to uppercase, format uppercase:{value}
						String[] aParams = splitToken(aVar);
						if (aParams.length!=2)
							throw new Exception("Invalid uppercase operation, expected uppercase:{value}");
							
						// Could be a fixed value or a variable reference

						String anFixedValue = aParams[1];
						if (paramList.containsKey(anFixedValue))
							anFixedValue = paramList.get(anFixedValue);
						
						aValue = anFixedValue.toUpperCase();
					}
					else if (startsWithToken(aVar, "lowercase")) {
						// Convert a value to lowercase, format lowercase:{value}
						String[] aParams = splitToken(aVar);
						if (aParams.length!=2)
							throw new Exception("Invalid lowercase operation, expected lowercase:{value}");
							
						// Could be a fixed value or a variable reference

						String anFixedValue = aParams[1];
						if (paramList.containsKey(anFixedValue))
							anFixedValue = paramList.get(anFixedValue);
						
						aValue = anFixedValue.toLowerCase();
					}
					else if (startsWithToken(aVar, "first")) {
						// Return the first non-null and non-blank parameter
						String[] aParams = splitToken(aVar);

						// Arguments are tried left to right; if all are blank, aValue ends blank
						// or null, and null throws as unresolved.
						for (int iParams = 1; iParams < aParams.length; iParams++) {
							String aParam = aParams[iParams];
							if (aParam != null) {
								aValue = paramList.get(aParam);
								if (!Util.isBlank(aValue))
									break;
							}
						}							
					}
					else if (startsWithToken(aVar, "vault")) {
						// Retrieve a value from the data vault using the path after the "vault:" prefix
						confidentialValue = true;
						// substring(6) assumes the "vault:" prefix. Vault values are always masked
						// in debug output.
						String aVaultPath = aVar.substring(6);
						aValue = ApplicationDataVaultManager.getInstance().getValue(aVaultPath);
					}
					else {
						// This is a normal variable
						aValue = paramList.get(aVar);
					}
					
					// Append characters up to the variable to output and then the resolved variable value 
					buf.append(theParams.getText().substring(aStartFrom, aVarMatch.StartIndex - 1));
					if (aValue==null) {
						buf.append(aVarMatch.VarText);
						// The unresolved token text is appended to the partial result before
						// throwing.
						throw new Exception("Unable to resolve token [" + aVarMatch.VarText + "] in [" + theParams.getText() + "]");
					}
					else
						buf.append(aValue);
					
					boolean resolvedToConfidentialValue = (confidentialValue || theParams.getMaskOutput());
					if (resolvedToConfidentialValue)
						containsConfidentialValue = true;
					// Every character is replaced with '*', so the masked log keeps only the
					// value's length.
					String aResolvedValue = (resolvedToConfidentialValue)?aValue.replaceAll(".", "*") : aValue;
					Util_Logger.debug(logger, "Resolved parameterised token [" + aVar + "] to [" + aResolvedValue + "]");
									
					// Scanning resumes after EndIndex, one past the token, so a resolved value is
					// never itself re-scanned for tokens.
					aStartFrom = aVarMatch.EndIndex + 1;
				}
				
				// Append remaining characters
				buf.append(theParams.getText().substring(aStartFrom, theParams.getText().length()));			
			} catch (Exception e) {
				Util_Logger.error(logger, e, "Error resolving filename: " + e.getMessage());
			}
			// Once any masked value is included, the whole resolved string is kept out of the
			// debug log.
			if (containsConfidentialValue)
				Util_Logger.debug(logger, "Resolved parameterised string containing confidential values");
			else
				Util_Logger.debug(logger, "Resolved parameterised string: " + buf.toString());		
			result = buf.toString();
		}
		return result;
	}
	
}
