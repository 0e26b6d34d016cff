package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used for defining an API to the web server's API handler.
 *
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface WebPOST
{
  /**
   * Authentication type, defaults to requiring an authenticated user
   *
   * @return Authentication type
   */
  WebSecurityAuthenticationEnum Authentication() default WebSecurityAuthenticationEnum.AUTHENTICATED;

  /**
   * Action being performed
   *
   * @return Action being performed
   */
  AuthorisationActionEnum Action();

  /**
   * Optional authorisation context information, may be blank.
   *
   * May name a URL parameter defined in the path in the form ${xxx}, where xxx
   * is the parameter name, in which case the value of that URL path section is
   * used as the auth context value.
   *
   * @return Authorisation context information
   */
  String AuthContext() default "";

  /**
   * Flag indicating that the API may only be called by an admin user
   *
   * @return Status of whether the API may only be called by an admin user
   */
  boolean AdminAccessOnly() default false;

  /**
   * Optional path associated with the API, defaults to blank.
   *
   * @return Path to use, defaulting to empty string
   */
  String Path() default "";
}
