/*
 * Turns a form URL-encoded body into a case-insensitive map of decoded values through
 * WebHelper.queryStringToMap, after the base default and mandatory handling. It declares no type
 * names for lookup and reports true from returnsCustomType.
 */
package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Logging.Util_Logger;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebParamValidatorTypeFormURLEncoded extends WebParamValidatorTypeBase {
	private static Logger logger = LoggerFactory.getLogger(WebParamValidatorTypeFormURLEncoded.class);
	
	public List<String> getTypes() {
		return null;
	}
	
	public boolean returnsCustomType() {
		return true;
	}
	
	public Object validate(String theInValue, WebParamValidationConfig vc) throws WebParamException, IllegalArgumentException {
		Map<String, String> result = null;
		String value = (String)super.validate(theInValue, vc);
		
		try {
			if (logger.isDebugEnabled()) {
				Util_Logger.debug(logger, "Deserialising FormURLEncoded from: "+ value);
			}
			// Blank input gives an empty map, since queryStringToMap skips blank strings; a
			// decoding failure becomes WebParamException carrying the raw value.
			result = WebHelper.queryStringToMap(value);
		} catch (Exception e) {
			throw new WebParamException("Invalid form URL encoded POST with value [" + value + "], aborting request");
		}
		
		return result;
	}

}
