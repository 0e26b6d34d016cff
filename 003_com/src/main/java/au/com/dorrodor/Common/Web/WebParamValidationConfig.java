package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Java.Util;

/**
 * Class which stores configuration on a method parameter, including source,
 * type and validation configuration.
 *
 */
public class WebParamValidationConfig
{
  /**
   * Name of the parameter
   */
  private String                   ParamName;

  /**
   * Type of the parameter
   */
  private Class                    ParamType;

  /**
   * Source of the parameter, can be a request or URL path parameter. By
   * default this is just the parameter name.
   */
  private String                   source;

  /**
   * Validation type required for the parameter, excluding type validation.
   * Defaults to NONE, meaning just type validation such as String, Integer is
   * performed.
   */
  private WebParamValidationEnum   validator;

  /**
   * By default, the parameter is not mandatory
   */
  private boolean                  mandatory;

  /**
   * Default value for the parameter
   */
  private String                   defaultValue;

  /**
   * Regex used for custom validation according to the WebParamValidationEnum
   * STR_CUSTOM type.
   */
  private String                   regex;

  /**
   * Constructor, populates member data with defaults
   *
   * @param theName
   *          Name to assign to the parameter
   */
  public WebParamValidationConfig(final String theName)
  {
    // The type starts as null and is set later by getParam. validateParam calls
    // getType().getName(), so the type must be set first.
    this(theName, null);
  }

  /**
   * Constructor, populates member data with defaults
   *
   * @param theName
   *          Name to assign to the parameter
   * @param theType
   *          Type to assign to the parameter
   */
  public WebParamValidationConfig(final String theName, final Class theType)
  {
    // Store parameter name and defaults
    ParamName = theName;
    // The source defaults to the parameter name, so lookups work without a separate source.
    source = theName;
    ParamType = theType;
    validator = WebParamValidationEnum.NONE;
    mandatory = false;
  }

  /**
   * @return the Name
   */
  public String getName()
  {
    return ParamName;
  }

  /**
   * @return the Type
   */
  public Class getType()
  {
    return ParamType;
  }

  /**
   * @param theType
   *          the Type to set
   */
  public void setType(final Class theType)
  {
    this.ParamType = theType;
  }

  /**
   * @return the source
   */
  public String getSource()
  {
    return source;
  }

  /**
   * @param theSource
   *          the source to set
   */
  public WebParamValidationConfig setSource(final String theSource)
  {
    this.source = theSource;
    return this;
  }

  /**
   * @return the validator
   */
  public WebParamValidationEnum getValidator()
  {
    return validator;
  }

  /**
   * @param theValidator
   *          the validator to set
   */
  public WebParamValidationConfig setValidator(final WebParamValidationEnum theValidator)
  {
    this.validator = theValidator;
    return this;
  }

  /**
   * @return the mandatory
   */
  public boolean isMandatory()
  {
    return mandatory;
  }

  /**
   * @param isMandatory
   *          the mandatory to set
   */
  public WebParamValidationConfig setMandatory(final boolean isMandatory)
  {
    this.mandatory = isMandatory;
    return this;
  }

  /**
   * @return the defaultValue
   */
  public String getDefaultValue()
  {
    return defaultValue;
  }

  /**
   * @param theDefaultValue
   *          the defaultValue to set
   */
  public WebParamValidationConfig setDefaultValue(final String theDefaultValue)
  {
    this.defaultValue = theDefaultValue;
    return this;
  }

  /**
   * @return the regex
   */
  public String getRegex()
  {
    return regex;
  }

  /**
   * Sets the regex, switching the validator to STR_CUSTOM if not blank
   *
   * @param theRegex
   *          the regex to set
   */
  public WebParamValidationConfig setRegex(final String theRegex)
  {
    this.regex = theRegex;
    if (!Util.isBlank(theRegex))
    {
      // A non-blank regex always switches the validator to STR_CUSTOM, overriding any earlier
      // setValidator. A blank regex leaves the validator unchanged.
      this.validator = WebParamValidationEnum.STR_CUSTOM;
    }
    return this;
  }
}
