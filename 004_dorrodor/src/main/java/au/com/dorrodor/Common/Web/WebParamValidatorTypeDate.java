/*
 * Parses a parameter into a java.util.Date after the base default handling, with the pattern
 * chosen by the mode.
 */
package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Java.Util;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class WebParamValidatorTypeDate extends WebParamValidatorTypeBase {
	
	public List<String> getTypes() {
		return Arrays.asList(Date.class.getName());
	}
	
	public Object validate(String theInValue, WebParamValidationConfig vc) throws WebParamException, IllegalArgumentException {
		Date result = null;
		String value = (String)super.validate(theInValue, vc);
		
		// A blank optional value returns null before the mode is checked, so an unsupported mode
		// is reported only when a value is present.
		if (!Util.isBlank(value)) {
			try {
				switch (vc.getValidatorParam()) {
					// Both patterns put the day first and use a four-digit year; DATETIME adds
					// 24-hour hours, minutes and seconds. A parse failure becomes
					// WebParamException.
					case DATETIME :	result = Util.strToDate(value, "dd/MM/yyyy HH:mm:ss");
									break;
									
					case DATE :		result = Util.strToDate(value, "dd/MM/yyyy");
									break;
				
					default:		throw new IllegalArgumentException("Unsupported validator [" + vc.getValidatorParam().name() + "] for date parameter [" + value + "], aborting request");
				}
				
			} catch (ParseException e) {
				throw new WebParamException("Invalid date parameter [" + vc.getSource() + "] with value [" + value + "], aborting request");
			}
		}
		
		return result;
	}

}
