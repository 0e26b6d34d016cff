/*
 * Shared first step of every validator: a blank input takes the configured default when that is
 * non-blank, otherwise becomes null, and a mandatory parameter still blank raises
 * WebParamException. Subclasses call this first, then convert the returned string.
 */
package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Java.Util;

public abstract class WebParamValidatorTypeBase implements WebParamValidatorTypeInt {
	@Override
	public Object validate(String theValue, WebParamValidationConfig vc) throws WebParamException {
		String value = theValue;
		
		if (Util.isBlank(value)) {
			if (!Util.isBlank(vc.getDefaultValue())) {
				value = vc.getDefaultValue();
			}
			else {
				value = null;
			}
		}
		
		if (vc.isMandatory() && Util.isBlank(value)) {
			throw new WebParamException("Missing mandatory parameter [" + vc.getSource() + "], aborting request");
		}
		
		return value;
	}

}
