package au.com.dorrodor.Common.API;

import au.com.dorrodor.Common.Authentication.IdentityRole;

import java.util.List;

/**
 * The JSON body of a role update request.
 */
public class UpdateSet {
	/**
	 * The roles sent for update, one entry per role.
	 */
	public List<IdentityRole> Roles;
}
