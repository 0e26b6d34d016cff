/*
 * Parses a parameter into a Double after the base default handling; POSITIVE is the only mode
 * accepted.
 */
package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Java.Util;

import java.util.Arrays;
import java.util.List;

public class WebParamValidatorTypeDecimal extends WebParamValidatorTypeBase {
		
	public List<String> getTypes() {
		return Arrays.asList("double", Double.class.getName());
	}
	
	public Object validate(String theInValue, WebParamValidationConfig vc) throws WebParamException {
		Double result = null;
		String value = (String)super.validate(theInValue, vc);
		
		// A blank optional value returns null before the mode is checked; a non-numeric value like
		// 'abc' raises WebParamException naming the source.
		if (!Util.isBlank(value)) {
		if (Util.isDouble(value)) {
			result = Double.valueOf(value);
			switch (vc.getValidatorParam()) {
				// Zero and negatives fail, for example '0' or '-1.5', while '0.01' passes.
				case POSITIVE: 	if (result.doubleValue() <= 0) {
									throw new WebParamException("Invalid parameter [" + vc.getName() + "] with value [" + value + "] must be > 0" + ", aborting request");				
								}
								break;
			
				default:		throw new IllegalArgumentException("Unsupported validator [" + vc.getValidatorParam().name() + "] for decimal parameter [" + value + "], aborting request");
			}
		}
		else {
			throw new WebParamException("Invalid parameter [" + vc.getSource() + "] with value [" + value + "], aborting request");
		}
		}


		return result;
	}

}
