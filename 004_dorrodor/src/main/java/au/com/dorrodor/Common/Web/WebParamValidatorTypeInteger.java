package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Java.Util;

import java.util.Arrays;
import java.util.List;

/**
 * A parameter validator type for Integer types.
 * 
 * The parameter is validated according to the validationParam and the Integer
 * instance is returned to the calling method.
 * 
 *
 */
public class WebParamValidatorTypeInteger extends WebParamValidatorTypeBase {


	/**
	 * Return the supported types.
	 * 
	 * @return
	 */
	@Override
	public List<String> getTypes() {
		return Arrays.asList("int", "java.lang.Integer");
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
	public Object validate(String theValue, WebParamValidationConfig theValidator) throws WebParamException {

		// The base class handles the mandatory check and returns the raw string; this class only
		// adds the numeric rules.
		String result = (String)super.validate(theValue, theValidator);
		
		Integer iResult = null;
		
		// Validate Parameter		
		if (!Util.isBlank(result)) {
			// Blank input skips every check and yields null, so optional parameters come back as
			// null rather than zero.
			if (!Util.isInteger(result)) {
				throw new WebParamException("Invalid parameter ["+theValidator.getName()+"] with value ["+ result +"], aborting request");
			} else {
				iResult = Integer.valueOf(result);
				// Only POSITIVE and ZERO_OR_GREATER are accepted here; any other validator setting
				// is a configuration error, not a bad request.
				if (theValidator.getValidatorParam() == WebParamValidationEnum.POSITIVE) {
					// Ensure that number is greater than zero
					if (iResult <= 0) {
						throw new WebParamException("Invalid parameter ["+theValidator.getName()+"] with value ["+ result +"] must be > 0, aborting request");
					}
				} else {
					// Ensure that number is not negative
					if (theValidator.getValidatorParam() == WebParamValidationEnum.ZERO_OR_GREATER) {
						if (iResult < 0) {
							throw new WebParamException("Invalid parameter ["+theValidator.getName()+"] with value ["+ result +"] must be >= 0, aborting request");
						}						
					} else {
						// Thrown as IllegalArgumentException rather than WebParamException because
						// the annotation is wrong, not the caller's value.
						throw new IllegalArgumentException("Unsupported validator ["+ theValidator.getValidatorParam().name() + "] for integer parameter ["+result+"], aborting request");
					}
				}
			}
		}
		return iResult;
	}

	
	/**
	 * Return true if it's a custom type that requires special instantiation during processing.
	 * 
	 * @return false
	 */
	public boolean returnsCustomType() {
		return false;
	}
	
}
