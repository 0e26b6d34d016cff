/*
 * Checks a String request parameter against the pattern chosen by its config's validator and
 * returns the value unchanged when it passes. Each built-in pattern is anchored with ^ and $, and
 * all but STR_HEX_KEY use *, so an empty string passes those while STR_HEX_KEY needs at least one
 * hex digit. A value that fails raises WebParamException. A blank STR_CUSTOM regex, or DATE or
 * DATETIME, raises IllegalArgumentException. theValue is never null here, because validateParam
 * returns or throws before calling a validator with null.
 */
package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Java.Util;

import java.util.Arrays;
import java.util.List;

/**
 * WebParamValidatorTypeInt implementation for handling String values
 */
public class WebParamValidatorTypeString implements WebParamValidatorTypeInt
{
  /**
   * Default constructor
   */
  public WebParamValidatorTypeString()
  {
  }

  @Override
  public List<String> getTypes()
  {
    // This is what String.class.getName() returns, which is the key validateParam passes to the
    // factory.
    return Arrays.asList("java.lang.String");
  }

  /**
   * String.matches must match the whole value, so even an unanchored custom regex such as "[0-9]+"
   * rejects "12a". setRegex switches the validator to STR_CUSTOM whenever a non-blank regex is
   * set.
   */
  @Override
  public Object validate(final String theValue, final WebParamValidationConfig vc) throws WebParamException, IllegalArgumentException
  {
    final Object o = null;
    // Inside the character class, \\- is a literal hyphen. So "log_*" passes as a file mask, but
    // "a.txt" fails because dot is not allowed. In the filename branch dot is allowed, so "a.txt"
    // passes, while "../x" fails on the slash.
    if (vc.getValidator() == WebParamValidationEnum.STR_FILEMASK)
    {
      // File mask
      if (!theValue.matches("^[a-zA-Z0-9_\\-*]*$"))
      {
        // Invalid
        throw new WebParamException("Invalid filemask parameter [" + vc.getSource() + "] with value [" + theValue + "], aborting request");
      }

      // Valid
      return theValue;
    }
    else if (vc.getValidator() == WebParamValidationEnum.STR_FILENAME)
    {
      // File name
      if (!theValue.matches("^[a-zA-Z0-9_\\-.]*$"))
      {
        // Invalid
        throw new WebParamException("Invalid filemask parameter [" + vc.getSource() + "] with value [" + theValue + "], aborting request");
      }

      // Valid
      return theValue;
    }
    else if (vc.getValidator() == WebParamValidationEnum.STR_COMMA_DELIMITED_LIST)
    {
      // Comma delimited list
      if (!theValue.matches("^[a-zA-Z0-9_\\-,]*$"))
      {
        // Invalid
        throw new WebParamException("Invalid parameter [" + vc.getSource() + "] with value [" + theValue + "], aborting request");
      }

      // Valid
      return theValue;
    }
    else if (vc.getValidator() == WebParamValidationEnum.STR_OBJECT_ID)
    {
      // Object identifier
      if (!theValue.matches("^[a-zA-Z0-9_\\-]*$"))
      {
        // Invalid
        throw new WebParamException("Invalid parameter [" + vc.getSource() + "] with value [" + theValue + "], aborting request");
      }

      // Valid
      return theValue;
    }
    else if (vc.getValidator() == WebParamValidationEnum.STR_HEX_KEY)
    {
      // Hex key, non empty and each character must belong to the class [0-9a-fA-F]
      if (!theValue.matches("^[0-9a-fA-F]+$"))
      {
        // Invalid
        throw new WebParamException("Invalid hex key parameter [" + vc.getSource() + "] with value [" + theValue + "], aborting request");
      }

      // Valid
      return theValue;
    }
    else if (vc.getValidator() == WebParamValidationEnum.STR_CUSTOM)
    {
      // Custom validation
      if (Util.isBlank(vc.getRegex()))
      {
        // No regex defined, error
        throw new IllegalArgumentException("Missing regex specification for parameter [" + vc.getSource() + "], aborting request");
      }
      else if (!theValue.matches(vc.getRegex()))
      {
        // Invalid
        throw new WebParamException("Invalid parameter [" + vc.getSource() + "] with value [" + theValue + "], aborting request");
      }

      // Valid
      return theValue;
    }
    else if (vc.getValidator() == WebParamValidationEnum.NONE)
    {
      // No validation, ok
      return theValue;
    }
    else
    {
      // Unsupported String validator
      throw new IllegalArgumentException(
          "Unsupported validator [" + vc.getValidator().name() + "] for String parameter [" + theValue + "] with value [" + theValue + "], aborting request");
    }
  }
}
