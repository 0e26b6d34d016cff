package au.com.dorrodor.Common.Authentication;

/**
 * A row of the user grants table: the role (Role_Id, Is_Active) granted to one user.
 */
public class IdentityGrants extends IdentityRole {
	/**
	 * The user to whom the inherited role grant belongs.
	 */
	public String User_Id;
}
