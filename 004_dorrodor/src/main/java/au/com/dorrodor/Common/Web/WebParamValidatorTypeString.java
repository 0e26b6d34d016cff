package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Java.Util;

import java.util.Arrays;
import java.util.List;

/**
 * A parameter validator type that will validates string types.
 * 
 * The parameter is validated according to the validationParam.
 * 
 *
 */
public class WebParamValidatorTypeString extends WebParamValidatorTypeBase {


	/**
	 * Return the supported types.  Type does not include primatves (eg String, not string), so that
	 * we have type visibility to all types of objects.
	 * 
	 * @return
	 */
	@Override
	public List<String> getTypes() {
		return Arrays.asList("java.lang.String");
	}

	
	/**
	 * Validate the parameter.
	 * 
	 * @param theValue the object to pass.
	 * @param theValidator the configuration for the validator
	 * @return the object. if null, the object is not mandatory and you should check before calling the getter.
	 * @throws WebParamException
	 */
	@Override
	public Object validate(String theValue, WebParamValidationConfig theValidator) throws WebParamException, IllegalArgumentException {

		String iResult = null;
		// The base call runs first so the mandatory rule applies before any pattern check; blank
		// values skip all patterns and return null.
		String result = (String)super.validate(theValue, theValidator);
		
		// Validate Parameter		
		if (!Util.isBlank(result)) {
			if (theValidator.getValidatorParam() == WebParamValidationEnum.STR_FILEMASK) {
				// Filemask allows the wildcard "*" but not ".", the reverse of the filename rule
				// below.
				if (!result.matches("^[a-zA-Z0-9_#~\\-*]*$")) {
					throw new WebParamException("Invalid filemask parameter ["+theValidator.getSource()+"] with value ["+ result +"], aborting request");
				} else {
					iResult = result;
				}
			} else {
				if (theValidator.getValidatorParam() == WebParamValidationEnum.STR_FILENAME) {
					// Filename allows "." but not "/" or "\\", so a value cannot name a path in
					// another directory.
					if (!result.matches("^[a-zA-Z0-9_#~\\-.]*$")) {
						throw new WebParamException("Invalid filename parameter ["+theValidator.getSource()+"] with value ["+ result +"], aborting request");
					} else {
						iResult = result;
					}
				} else {
					if (theValidator.getValidatorParam() == WebParamValidationEnum.STR_COMMA_DELIMITED_LIST) {
						if (!result.matches("^[a-zA-Z0-9_\\-,]*$")) {
							throw new WebParamException("Invalid parameter ["+theValidator.getSource()+"] with value ["+ result +"], aborting request");
						} else {
							iResult = result;
						}
					} else {
						if (theValidator.getValidatorParam() == WebParamValidationEnum.STR_OBJECT_ID) {
							if (!result.matches("^[a-zA-Z0-9_\\-]*$")) {
								throw new WebParamException("Invalid parameter ["+theValidator.getSource()+"] with value ["+ result +"], aborting request");
							} else {
								iResult = result;
							}
						} else {
							if (theValidator.getValidatorParam() == WebParamValidationEnum.STR_HEX_KEY) {
								// Unlike the other patterns this uses "+", though blank input
								// never reaches it anyway.
								if (!result.matches("^[0-9a-fA-F]+$")) {
									throw new WebParamException("Invalid hex key parameter ["+theValidator.getSource()+"] with value ["+ result +"], aborting request");
								} else {
									iResult = result;
								}
							} else {
								if (theValidator.getValidatorParam() == WebParamValidationEnum.STR_CUSTOM) {
									// A custom validator with no regex is a configuration error,
									// so it throws IllegalArgumentException instead of rejecting
									// the value.
									if (Util.isBlank(theValidator.getRegex())) {
										throw new IllegalArgumentException("Missing regex specification for parameter ["+theValidator.getSource()+"], aborting request");
									}
									// String.matches must match the whole value, so the configured
									// regex needs no anchors.
									if (!result.matches(theValidator.getRegex())) {
										throw new WebParamException("Invalid parameter ["+theValidator.getSource()+"] with value ["+ result +"], aborting request");
									} else {
										iResult = result;
									}
								} else {
									if (theValidator.getValidatorParam() == WebParamValidationEnum.PASSTHROUGH) {
										// Don't take further action
										iResult = result;
									} else {
										if (theValidator.getValidatorParam() == WebParamValidationEnum.STR_HOSTNAME) {
											// Allow only hostname characters
											if (!result.matches("^[a-zA-Z0-9_\\-\\.]*$")) {
												throw new WebParamException("Invalid parameter ["+theValidator.getSource()+"] with value ["+ result +"], aborting request");
											} else {
												iResult = result;
											}
										} else {
											// Any validator not handled above is refused rather
											// than passed through.
											throw new IllegalArgumentException("Unsupported validator ["+ theValidator.getValidatorParam().name() + "] for String parameter ["+result+"] with value ["+ result +"], aborting request");
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return iResult;
	}

	


}
