package au.com.dorrodor.Common.Web;

import java.util.ArrayList;
import java.util.List;

/**
 * A parameter validator type that will cause an error.
 * 
 *
 */
public class WebParamValidatorTypeNone extends WebParamValidatorTypeBase {

	/**
	 * Return the supported types.  Type does not include primatives (eg String, not string), so that
	 * we have type visibility to all types of objects.
	 * 
	 * @return
	 */
	@Override
	public List<String> getTypes() {
		// An empty list, so the factory can never pick this validator by type name.
		return new ArrayList<>();
	}

	/**
	 * Always fails, as no validator was specified for the parameter.
	 */
	@Override
	public Object validate(String theValue, WebParamValidationConfig theValidator) throws IllegalArgumentException {
		// Reaching this means the parameter had no usable validator configured, so it is a setup
		// error rather than a request error.
		throw new IllegalArgumentException("Missing validator specification in WebParam annotation for arguement ["+theValidator.getName()+"]");
	}

}
