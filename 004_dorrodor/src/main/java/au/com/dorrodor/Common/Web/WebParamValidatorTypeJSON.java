package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A parameter validator that deserialises JSON into the requested type.
 * 
 * The parameter is validated according to the validationParam and the instance is returned to
 * the calling method.
 * 
 *
 */
public class WebParamValidatorTypeJSON extends WebParamValidatorTypeBase {

	private static Logger logger = LoggerFactory.getLogger(WebParamValidatorTypeJSON.class);

	/**
	 * Return the supported types.  Type does not include primatives (eg String, not string), so that
	 * we have type visibility to all types of objects.
	 * 
	 * @return
	 */
	@Override
	public List<String> getTypes() {
		// This is a custom type
		return null;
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

		// The base class call enforces the mandatory rule before any JSON parsing is attempted.
		String rawValue = (String)super.validate(theValue, theValidator);
		Object result = null;
		
		// Validate Parameter	
		if (!Util.isBlank(rawValue)) {
			try {
				if (logger.isDebugEnabled()) Util_Logger.debug(logger, "Deserialising JSON from: " + rawValue);
				// The target class comes from the config type, which getParam sets from the
				// caller's requested class.
				result = (Object)JsonUtilities.fromJson(rawValue, theValidator.getType());
			} catch (Exception ex) {
				// Any parse failure, whatever its cause, is reported as the same request error and
				// the original exception is dropped.
				throw new WebParamException("Invalid JSON POST with value ["+ rawValue +"], aborting request");
			}
		}
		// Null when the raw value was blank.
		return result;

	}



}
