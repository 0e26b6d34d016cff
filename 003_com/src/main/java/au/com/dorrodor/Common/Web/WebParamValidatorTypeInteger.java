package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Java.Util;

import java.util.Arrays;
import java.util.List;

/**
 * WebParamValidatorTypeInt implementation for handling integer values
 */
public class WebParamValidatorTypeInteger implements WebParamValidatorTypeInt
{
  /**
   * Default constructor
   */
  public WebParamValidatorTypeInteger()
  {
  }

  @Override
  public List<String> getTypes()
  {
    // Supported types that this validator can handle
    return Arrays.asList("int", "java.lang.Integer");
  }

  @Override
  public Object validate(final String theValue, final WebParamValidationConfig vc) throws WebParamException
  {
    final Object o = null;
    // Util.isInteger is checked first, so Integer.valueOf is only reached for values that check
    // accepts.
    if (Util.isInteger(theValue))
    {
      // Valid integer, parse and return
      return Integer.valueOf(theValue);
    }
    else
    {
      // Invalid
      throw new WebParamException("Invalid parameter [" + vc.getName() + "] with value [" + theValue + "], aborting request");
    }
  }
}
