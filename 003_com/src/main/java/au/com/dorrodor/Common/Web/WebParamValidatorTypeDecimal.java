/*
 * Converts a request parameter string to a Double when the method parameter is double or Double.
 * Both names are the Class.getName() forms that validateParam uses to find a validator, and any
 * text Util.isDouble rejects aborts the request.
 */
package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Java.Util;

import java.util.Arrays;
import java.util.List;

/**
 * WebParamValidatorTypeInt implementation for handling decimal values
 */
public class WebParamValidatorTypeDecimal implements WebParamValidatorTypeInt
{
  /**
   * Default constructor
   */
  public WebParamValidatorTypeDecimal()
  {
  }

  @Override
  public List<String> getTypes()
  {
    return Arrays.asList("double", "java.lang.Double");
  }

  @Override
  public Object validate(final String theValue, final WebParamValidationConfig vc) throws WebParamException
  {
    // Initialise
    final Object o = null;
    // Checking before parsing means a bad value is reported as a WebParamException naming the
    // parameter's source, not as a parse error.
    if (Util.isDouble(theValue))
    {
      // Valid decimal
      return Double.valueOf(theValue);
    }
    else
    {
      // Invalid
      throw new WebParamException("Invalid parameter [" + vc.getSource() + "] with value [" + theValue + "], aborting request");
    }
  }
}
