package au.com.dorrodor.Common.Web;

/**
 * Enum defines various verification and validations that can occur on
 * parameters.
 *
 */
public enum WebParamValidationEnum
{
  /**
   * No validation
   */
  NONE,

  /**
   * File mask string validation, e.g. "^[a-zA-Z0-9_\-*]*$" meaning it
   * disallows . and /, allowing use of * for file masks
   */
  STR_FILEMASK,

  /**
   * File name string validation, e.g. "^[a-zA-Z0-9_\-.]*$" meaning it disallows
   * / and allows . for use for having file extensions
   */
  STR_FILENAME,

  /**
   * Date validation, dd/MM/yyyy
   */
  DATE,

  /**
   * Date time validation, dd/MM/yyyy HH:mm:ss
   */
  DATETIME,

  /**
   * Comma delimited list: "^[a-zA-Z0-9_\-,]*$"
   */
  STR_COMMA_DELIMITED_LIST,

  /**
   * Object identifier, e.g. "^[a-zA-Z0-9_\-]*$"
   */
  STR_OBJECT_ID,

  /**
   * Hex value, e.g. "^[0-9a-fA-F]+$"
   */
  STR_HEX_KEY,

  /**
   * Custom String validation, where the validator used is the regex stored in
   * the regex property of the param annotation.
   */
  STR_CUSTOM;
}
