/*
 * Lazily created singleton mapping type names to validators, so a parameter's Java type name can
 * pick its validator. The constructor registers the built-in validators under every name their
 * getTypes returns, upper-cased. getValidator then looks a name up ignoring case and returns a new
 * instance of the matching class, not the registered object.
 */
package au.com.dorrodor.Common.Web;

import java.util.HashMap;
import java.util.Map;

public class WebParamValidatorTypeFactory {
	private Map<String, WebParamValidatorTypeInt> itsValidators = new HashMap<>();
	
	private WebParamValidatorTypeFactory() {
		registorValidator(new WebParamValidatorTypeInteger());
		registorValidator(new WebParamValidatorTypeDecimal());
		registorValidator(new WebParamValidatorTypeDate());
		registorValidator(new WebParamValidatorTypeBoolean());
		registorValidator(new WebParamValidatorTypeString());
		registorValidator(new WebParamValidatorTypeNone());
	}

	/**
	 * The holder class is initialised on the first getInstance call, which the JVM performs
	 * exactly once even with concurrent callers.
	 */
	private static class SingletonHolder { 
		private static WebParamValidatorTypeFactory instance = new WebParamValidatorTypeFactory();
	}

	public static WebParamValidatorTypeFactory getInstance() {
	    return SingletonHolder.instance;
	}
		
	public void registorValidator(WebParamValidatorTypeInt theValidator) {
		for (String type : theValidator.getTypes()) {
			// A later registration under the same name replaces the earlier validator.
			itsValidators.put(type.toUpperCase(), theValidator);
		}
	}
	
	protected Class<? extends WebParamValidatorTypeInt> getValidatorClass(String theType) {
		WebParamValidatorTypeInt validator = this.itsValidators.get(theType.toUpperCase());
			
		return validator != null ? validator.getClass() : null;
	}

	public WebParamValidatorTypeInt getValidator(String theType) throws Exception {
		Class<? extends WebParamValidatorTypeInt> validatorClass = getValidatorClass(theType);
		
		if (validatorClass != null) {
			// A new instance per lookup means callers never share a validator object.
			return validatorClass.getDeclaredConstructor().newInstance();
		}
		
		return null;
	}

}
