package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Logging.Util_Logger;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebParameterHelper {

	private static Logger logger = LoggerFactory.getLogger(WebParameterHelper.class);

	/**
	 * Helper method to validate a parameter.
	 * 
	 * @param theParam the parameter map (ie HTTPContext.Get, HTTPContext.Post, HTTPContext.Path)
	 * @param theValidator the validator configuration
	 * @param theTypeClass the class to convert the string representation to
	 * @return the object or throws a WebParamException
	 * @throws WebParamException
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getParam(Map<String, String> theParam, WebParamValidationConfig theValidator, Class<T> theTypeClass) throws WebParamException {
		// Set the runtime type information (used to validate handler)
		theValidator.setType(theTypeClass);
		// Validate parameter
		return (T)WebParameterHelper.validateParam(theParam.get(theValidator.getName()), theValidator);
	}

	
	/**
	 * Helper method to validate a parameter.
	 * 
	 * @param theValue the parameter value
	 * @param theValidator the validator configuration
	 * @return the object or throws a WebParamException
	 * @throws WebParamException
	 */
	public static Object validateParam(String theValue, WebParamValidationConfig theValidator) throws WebParamException {

		// Validation order: a validator set on the config wins, then the factory lookup by type
		// name.
		Object result = null;

		// Validate if present
		Util_Logger.debug(logger, "Validating parameter ["+theValidator.getName()+"] with source ["+theValidator.getSource()+"], type ["+theValidator.getType().getName()+"], validator ["+theValidator.getValidatorParam().name()+"], mandatory ["+theValidator.isMandatory()+"] with value ["+ theValue +"]");

		// Get validator for type
		WebParamValidatorTypeFactory cm = WebParamValidatorTypeFactory.getInstance();
		WebParamValidatorTypeInt validator = null;
		
		// Validate direct reference takes precedence
		try {

			// Attempt to extract validator
			validator = theValidator.getValidator();
	
			if (validator == null) {
				// Get fallback validator
				validator = cm.getValidator(theValidator.getType().getName());
				
			} 

			// Should exist and be valid
		} catch (Exception ex) {
			// Failures in getting the validator become a request error carrying the parameter
			// name.
			throw new WebParamException("Unable to extract parameter validator ["+theValidator.getName()+"], aborting request");
		}
		
		// Null here means neither a configured validator nor a registered one exists for the type.
		if (validator == null) {
			throw new WebParamException("Parameter validator for type ["+theValidator.getType().getName()+"] is not supported, aborting request");
		}

		
		// Validate parameter
		result = validator.validate(theValue, theValidator);

		return result;
	}
}
