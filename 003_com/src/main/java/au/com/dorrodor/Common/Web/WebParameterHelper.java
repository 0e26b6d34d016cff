package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class which provides helper methods for dealing with web parameters.
 *
 */
public class WebParameterHelper
{
  /**
   * Logger
   */
  private static Logger logger = LoggerFactory.getLogger(WebParameterHelper.class);

  /**
   * Retrieves the parameter according to the validation configuration object
   * passed in, where the parameter value is extracted from the passed in map of
   * parameters. The parameter is returned as the type specified by typeClass.
   *
   * @param Params
   *          Map of parameters, keyed by parameter name
   * @param vc
   *          Validation configuration to use for parameter retrieval and
   *          verification. A blank parameter value is replaced by the default
   *          value if one is defined, else treated as null.
   * @param typeClass
   *          Type of the parameter, stored in the validation configuration
   *
   * @return Value extracted and validated, cast to its type, returned as
   *         <T>
   * @throws WebParamException
   *           Thrown if an error occurs and the request should be aborted
   */
  public static <T> T getParam(final Map<String, String> Params, final WebParamValidationConfig vc, final Class<T> typeClass) throws WebParamException
  {
    // Set parameter type according to supplied type
    vc.setType(typeClass);

    // Get parameter, may be null
    String value = Params.get(vc.getName());

    // Both null and blank values reach this branch. An empty string is therefore treated as not
    // supplied, and mandatory checks fail on it unless a default is defined.
    if (Util.isBlank(value))
    {
      // Parameter value is blank, set to null if no default
      if (!Util.isBlank(vc.getDefaultValue()))
      {
        // Default value defined, use
        value = vc.getDefaultValue();
      }
      else
      {
        // No value set, set value as null
        value = null;
      }
    }

    // Validate parameter, return validated value
    return (T) validateParam(value, vc);
  }

  /**
   * Static method which validates a String parameter with the specified
   * validation configuration, using the validator registered for the
   * configured parameter type.
   *
   * @param theValue
   *          String value to validate. May be null, in which case if mandatory
   *          is true, an exception is thrown. If not mandatory, null is returned
   *          irrespective of any defined validation configuration specified in
   *          the vc parameter, such as the validation type or regexes, as there's
   *          nothing to validate.
   * @param vc
   *          Validation configuration to use for verifying the parameter with
   *          theValue, where this cannot be null and must have valid property
   *          values.
   *
   * @return If theValue is null and the configuration defines the parameter as
   *         being not mandatory, null is returned, thus allowing the caller to
   *         specify their own default value in their code. If theValue is not
   *         null and valid, the value returned by the type validator is
   *         returned.
   * @throws WebParamException
   *           Thrown if an error occurs
   */
  public static Object validateParam(final String theValue, final WebParamValidationConfig vc) throws WebParamException
  {
    // Initialise return value
    Object result = null;

    // The type must already be set. A null type throws NullPointerException here, before any
    // validation runs.
    Util_Logger.debug(logger, "Validating parameter [" + vc.getName() + "] with source [" + vc.getSource() + "], type [" + vc.getType().getName()
        + "], validator [" + vc.getValidator().name() + "], mandatory [" + vc.isMandatory() + "] with value [" + theValue + "]");

    // A null value is never passed to a type validator. Optional parameters return null so the
    // caller can apply its own default.
    if (theValue == null)
    {
      // Is null
      if (vc.isMandatory())
      {
        // Mandatory parameter, error
        throw new WebParamException("Missing mandatory parameter [" + vc.getSource() + "], aborting request");
      }
      // Else no validation is required due to parameter not being mandatory.
      // Keep default return at null to allow caller to process
    }
    else
    {
      // Not null, validate parameter
      // Check factory for validator according to parameter type
      WebParamValidatorTypeFactory factory = WebParamValidatorTypeFactory.getInstance();
      WebParamValidatorTypeInt validator = null;
      try
      {
        // The lookup uses the type's class name, such as "int" or "java.lang.Integer", which must
        // be one of the names returned by a validator's getTypes().
        validator = factory.getValidator(vc.getType().getName());
      }
      catch (final Exception e)
      {
        // Invalid type/parameter
        throw new WebParamException("Unable to extract parameter validator [" + vc.getName() + "], aborting request");
      }

      if (validator != null)
      {
        // Non null validator, validate parameter
        result = validator.validate(theValue, vc);
      }
      else
      {
        // Validator is null, record reason for missing validator
        throw new WebParamException("Parameter validator for type [" + vc.getType().getName() + "] is not supported, aborting request");
      }
    }

    // Return validation value
    return result;
  }
}
