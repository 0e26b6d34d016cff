package au.com.dorrodor.Common.Web;

import java.util.List;

/**
 * A validator that converts a raw request value into the Java type of a handler method parameter.
 */
public interface WebParamValidatorTypeInt {
	/**
	 * @return the Java type names this validator serves
	 */
	List<String> getTypes();

	/**
	 * Validate and convert a raw value.
	 * @throws WebParamException the value is not valid
	 */
	Object validate(String theValue, WebParamValidationConfig theConfig) throws WebParamException;
}
