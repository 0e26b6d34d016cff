package au.com.dorrodor.Common.API;

/**
 * The JSON body of a login request.
 */
public class UserCredentials {
	/**
	 * Both fields are taken as sent in the request body.
	 */
	public String Username;
	public String Password;
}
