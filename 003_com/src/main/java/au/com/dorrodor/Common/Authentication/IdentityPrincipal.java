package au.com.dorrodor.Common.Authentication;

import java.util.ArrayList;
import java.util.List;

/**
 * Identity object
 */
public class IdentityPrincipal 
{
	/**
	 * Unique user identifier 
	 */
	public String User_Id;
	
	/**
	 * User password
	 */
	public String Password;
	
	/**
	 * Whether the user is active
	 */
	public int Is_Active;

	/**
	 * List of user roles
	 */
	public List<IdentityRole> Roles = new ArrayList<IdentityRole>();
}
