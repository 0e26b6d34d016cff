package au.com.dorrodor.Common.Web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Applied to method parameters to indicate their source, e.g. URL path
 * parameter or request parameter, and optionally their validation.
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface WebParam
{
  /**
   * Optional source of the parameter, defaulting to blank.
   *
   * The source is looked up among the request parameters, such as foo in
   * /api/test/sub?foo=123, or among the URL path parameters defined in the
   * form ${xxx} in the @WebPOST Path property, which are resolved by their
   * position in the URL path.
   *
   * @return The source of the parameter. Typically used if the request
   *         parameter name is not the same as the method parameter name.
   */
  String source() default "";

  /**
   * Optional validation applied to the parameter, defaulting to no validation
   *
   * @return Validation required for the parameter, defaulting to no validation
   */
  WebParamValidationEnum validator() default WebParamValidationEnum.NONE;

  /**
   * Optional property indicating whether a parameter is mandatory or not
   *
   * @return Mandatory status, true if the parameter must be supplied, else false
   */
  boolean mandatory() default false;

  /**
   * Default value to be used for the parameter if not supplied in the request.
   * May be blank which means no default value is to be used.
   *
   * @return Default value for the parameter, may be blank meaning no default
   */
  String defaultValue() default "";

  /**
   * Custom regex to use for validation of the parameter where this is typically
   * used as part of String parameters, e.g. "^[a-zA-Z0-9_\-.]*$"
   *
   * @return Regex used to validate properties, may be blank meaning not
   *         applicable, e.g. if another validation is used
   */
  String regex() default "";
}
