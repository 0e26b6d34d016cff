package au.com.dorrodor.Common.API;

/**
 * The JSON body of a password update request.
 */
public class PasswordCredentials {
	/**
	 * NewPassword replaces OldPassword for the account named by Username.
	 */
	public String Username;
	public String OldPassword;
	public String NewPassword;
}
