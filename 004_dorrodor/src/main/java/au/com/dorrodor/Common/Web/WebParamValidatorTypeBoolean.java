/*
 * Converts a parameter to Boolean after the base default and mandatory handling; only the BOOLEAN
 * mode is accepted.
 */
package au.com.dorrodor.Common.Web;

import java.util.Arrays;
import java.util.List;

public class WebParamValidatorTypeBoolean extends WebParamValidatorTypeBase {
	
	public List<String> getTypes() {
		// Both the primitive name and the wrapper class name are returned, so either parameter
		// type finds this validator.
		return Arrays.asList("boolean", Boolean.class.getName());
	}
	
	public Object validate(String theInValue, WebParamValidationConfig vc) throws WebParamException {
		String value = (String)super.validate(theInValue, vc);
		
		switch (vc.getValidatorParam()) {
			// An absent optional value becomes false rather than null.
			case BOOLEAN :	if (value == null) {
								return Boolean.valueOf(false);
							}
							
							// Accepted words in any case: Y, True or 1 give true; N, False or 0
							// give false; anything else, such as 'yes', is rejected.
							if (value.equalsIgnoreCase("Y") || value.equalsIgnoreCase("True") || value.equalsIgnoreCase("1")) {
								return Boolean.valueOf(true);
							}
							else {
								if (value.equalsIgnoreCase("N") || value.equalsIgnoreCase("False") || value.equalsIgnoreCase("0")) {
									return Boolean.valueOf(false);
								}
							}
							
							throw new WebParamException("Invalid boolean parameter [" + vc.getName() + "] with value [" + value + "], aborting request");
			
			default:		throw new IllegalArgumentException("Unsupported validator [" + vc.getValidatorParam().name() + "] for boolean parameter [" + value + "], aborting request");
		}
	}

}
