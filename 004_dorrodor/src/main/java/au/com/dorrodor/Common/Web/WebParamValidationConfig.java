/*
 * Holds one parameter's validation settings, which the validators read inside validate() to apply
 * the default, the mandatory check and the mode switch. Setters other than setType return this so
 * settings can be chained, and setRegex also changes the mode.
 */
package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Java.Util;

public class WebParamValidationConfig {
	private String ParamName;
	private Class<?> ParamType;
	private String source;
	private Class<? extends WebParamValidatorTypeInt> validator;
	private WebParamValidationEnum validatorParam;
	private boolean mandatory;
	private String defaultValue;
	private String regex;
	
	public WebParamValidationConfig(String theName) {
		this(theName, null);
	}

	public WebParamValidationConfig(String theName, Class<?> theType) {
		ParamName = theName;
		// Source starts as the parameter name until setSource changes it; several validator error
		// messages report the source.
		this.source = theName;
		ParamType = theType;
		// The mode starts at NONE, which the Boolean, Date and Decimal validators reject with
		// IllegalArgumentException once a value is present.
		this.validatorParam = WebParamValidationEnum.NONE;
		this.mandatory = false;
	}
	
	public String getName() {
		return ParamName;
	}

	public Class<?> getType() {
		return ParamType;
	}

	public void setType(Class<?> theType) {
		ParamType = theType;
	}

	public String getSource() {
		return this.source;
	}

	public WebParamValidationConfig setSource(String theSource) {
		this.source = theSource;
		return this;
	}

	/**
	 * Builds a new validator on each call through its no-argument constructor; no class set, or
	 * any construction failure, gives null.
	 */
	public WebParamValidatorTypeInt getValidator() {
		WebParamValidatorTypeInt instance = null;

		if (this.validator != null && WebParamValidatorTypeInt.class.isAssignableFrom(this.validator)) {
			try {
				instance = this.validator.getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				// Ignore, return null
			}
		}

		return instance;
	}

	public WebParamValidationConfig setValidator(Class<? extends WebParamValidatorTypeInt> theValidator) {
		this.validator = theValidator;
		return this;
	}

	public WebParamValidationEnum getValidatorParam() {
		return this.validatorParam;
	}

	public WebParamValidationConfig setValidatorParam(WebParamValidationEnum theValidatorParam) {
		this.validatorParam = theValidatorParam;
		return this;
	}

	public boolean isMandatory() {
		return this.mandatory;
	}

	public WebParamValidationConfig setMandatory(boolean isMandatory) {
		this.mandatory = isMandatory;
		return this;
	}

	public String getDefaultValue() {
		return this.defaultValue;
	}

	public WebParamValidationConfig setDefaultValue(String theDefaultValue) {
		this.defaultValue = theDefaultValue;
		return this;
	}

	public String getRegex() {
		return this.regex;
	}

	/**
	 * A non-blank regex switches the mode to STR_CUSTOM, so calling setValidatorParam afterwards
	 * overrides it; a blank regex leaves the mode unchanged.
	 */
	public WebParamValidationConfig setRegex(String theRegex) {
		this.regex = theRegex;

		if (!Util.isBlank(theRegex)) {
			this.validatorParam = WebParamValidationEnum.STR_CUSTOM;
		}

		return this;
	}
}
