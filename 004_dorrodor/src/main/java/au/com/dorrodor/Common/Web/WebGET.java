package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.net.HttpURLConnection;

/**
 * The Web Method: Read
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface WebGET {
	
	/** The minimum authentication required for this action */
	public WebSecurityAuthenticationEnum Authentication() default WebSecurityAuthenticationEnum.AUTHENTICATED;
	
	/** The access rights required for this action */
	public AuthorisationActionEnum Action();
	
	/** The context in which the authorisation is made */
	public String AuthContext() default "";

	/** If true, the user requires edit access to the access control management web API */
	public boolean AdminAccessOnly() default false;

	/** The path under the data set's event id, ignored at the method top level */
	public String Path() default "";

	/** Return code to return when successful */
	public int returnCode() default HttpURLConnection.HTTP_OK;

} // WebGET
