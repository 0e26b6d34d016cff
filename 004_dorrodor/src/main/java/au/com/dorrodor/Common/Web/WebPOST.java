/*
 * Runtime-visible method annotation for a POST handler, giving its authentication mode
 * (authenticated by default), the required authorisation action, which has no default, an optional
 * auth context, an admin-only flag, an optional path and the success code, 200 by default.
 */
package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.net.HttpURLConnection;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface WebPOST {
	public WebSecurityAuthenticationEnum Authentication() default WebSecurityAuthenticationEnum.AUTHENTICATED;
	public AuthorisationActionEnum Action();
	public String AuthContext() default "";
	public boolean AdminAccessOnly() default false;
	public String Path() default "";
	public int returnCode() default HttpURLConnection.HTTP_OK;
}
