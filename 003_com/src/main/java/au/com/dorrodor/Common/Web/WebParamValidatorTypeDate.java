package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Java.Util;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * WebParamValidatorTypeInt implementation for handling Date and DateTime
 * validation where the format used is dd/MM/yyyy and dd/MM/yyyy HH:mm:ss,
 * respectively.
 */
public class WebParamValidatorTypeDate implements WebParamValidatorTypeInt
{
  /**
   * Default constructor
   */
  public WebParamValidatorTypeDate()
  {
  }

  @Override
  public List<String> getTypes()
  {
    return Arrays.asList("java.util.Date");
  }

  @Override
  public Object validate(final String theValue, final WebParamValidationConfig vc) throws WebParamException, IllegalArgumentException
  {
    // Initialise
    final Object o = null;
    try
    {
      final Date date;
      // Only DATE and DATETIME are accepted. Any other validator on a Date parameter throws
      // IllegalArgumentException instead of WebParamException.
      if (vc.getValidator() == WebParamValidationEnum.DATE)
      {
        // Validate date
        date = Util.strToDate(theValue, "dd/MM/yyyy");
      }
      else if (vc.getValidator() == WebParamValidationEnum.DATETIME)
      {
        // Validate date time
        date = Util.strToDate(theValue, "dd/MM/yyyy HH:mm:ss");
      }
      else
      {
        // Unsupported date validator
        throw new IllegalArgumentException(
            "Unsupported validator [" + vc.getValidator().name() + "] for date parameter [" + theValue + "], aborting request");
      }
      return date;
    }
    catch (final ParseException e)
    {
      // Invalid date
      throw new WebParamException("Invalid date parameter [" + vc.getSource() + "] with value [" + theValue + "], aborting request");
    }
  }
}
