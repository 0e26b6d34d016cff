package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A parameter validator that will accept a query string and convert to HashMap.
 * 
 *
 */
public class WebParamValidatorTypeMap extends WebParamValidatorTypeBase {

	private static Logger logger = LoggerFactory.getLogger(WebParamValidatorTypeMap.class);

	/**
	 * Return the supported types.  Type does not include primatives (eg String, not string), so that
	 * we have type visibility to all types of objects.
	 * 
	 * @return
	 */
	@Override
	public List<String> getTypes() {
		return Arrays.asList("java.util.Map");
	}

	
	/**
	 * Validate the parameter.
	 * 
	 * @param theValue the object to pass
	 * @param theValidator the configuration for the validator
	 * @return the object. if null, the object is not mandatory and you should check before calling the getter.
	 * @throws WebParamException
	 */
	@Override
	public Object validate(String theValue, WebParamValidationConfig theValidator) throws WebParamException, IllegalArgumentException {

		String rawValue = (String)super.validate(theValue, theValidator);
		Map<String,String> result = null;
		
		// Validate Parameter	
		if (!Util.isBlank(rawValue)) {
			try {
				if (logger.isDebugEnabled()) Util_Logger.debug(logger, "Deserialising JSON from: " + rawValue);
				// The value is parsed as a query string, not JSON, despite the log and error
				// wording.
				result = WebHelper.queryStringToMap(rawValue);
			} catch (Exception ex) {
				// Every conversion failure becomes a request error; the cause is not kept.
				throw new WebParamException("Invalid JSON POST with value ["+ rawValue +"], aborting request");
			}
		}
		return result;

	}



}
