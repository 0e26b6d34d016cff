package au.com.dorrodor.Common.Web;

import java.util.Arrays;
import java.util.List;

/**
 * WebParamValidator implementation for handling boolean values
 */
public class WebParamValidatorTypeBoolean implements WebParamValidatorTypeInt
{
  /**
   * Default constructor
   */
  public WebParamValidatorTypeBoolean()
  {
  }

  @Override
  public List<String> getTypes()
  {
    return Arrays.asList("boolean", "java.lang.Boolean");
  }

  @Override
  public Object validate(final String theValue, final WebParamValidationConfig vc) throws WebParamException
  {
    // If param not supplied/null, default value is false
    if (theValue == null)
    {
      // A missing value gives false. Via validateParam, null never reaches here.
      return (Object) false;
    }

    // Check for Y, True, 1, N, False or 0 as allowed values
    if (theValue.equalsIgnoreCase("Y") || theValue.equalsIgnoreCase("True") || theValue.equalsIgnoreCase("1"))
    {
      // Yes value
      return (Object) true;
    }
    else if (theValue.equalsIgnoreCase("N") || theValue.equalsIgnoreCase("False") || theValue.equalsIgnoreCase("0"))
    {
      // No value
      return (Object) false;
    }
    else
    {
      // Invalid
      throw new WebParamException("Invalid boolean parameter [" + vc.getName() + "] with value [" + theValue + "], aborting request");
    }
  }
}
