package au.com.dorrodor.Common.Authentication;

import java.util.Date;

/**
 * Token object
 */
class AuthenticationToken 
{
	/**
	 * Unique token identifier
	 */
	public String SessionKey;
	
	/**
	 * The user to whom the token was issued
	 */
	public IdentityPrincipal IssuedTo;
	
	/**
	 * Timestamp when the token was created
	 */
	public Date Created;
	
	/**
	 * Timestamp when the token was last used for authorisation
	 */
	public Date LastAccessed;
}
