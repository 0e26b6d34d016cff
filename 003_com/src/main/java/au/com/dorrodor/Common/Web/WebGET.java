/*
 * Annotation kept at run time on methods, so it can be read by reflection. It holds an
 * authentication level that defaults to authenticated, a required authorisation action, and an
 * optional context, admin-only flag and path.
 */
package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.METHOD)
public @interface WebGET
{
	public WebSecurityAuthenticationEnum Authentication() default WebSecurityAuthenticationEnum.AUTHENTICATED;

	public AuthorisationActionEnum Action();

	public String AuthContext() default "";

	public boolean AdminAccessOnly() default false;

	public String Path() default "";
}
