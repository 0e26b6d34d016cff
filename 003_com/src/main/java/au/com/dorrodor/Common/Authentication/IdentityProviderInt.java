package au.com.dorrodor.Common.Authentication;

import java.util.List;

/**
 * Authentication interface
 */
public interface IdentityProviderInt 
{
    /**
     * Return the provider identifier 
     */
    String getId();
    
    /**
     * Authenticate a user
     * @param Username
     * @param Password
     * @return
     */
	IdentityPrincipal authenticateUser (String Username, String Password);

	/**
	 * Update password for a user
	 * @param Username
	 * @param Password
	 * @throws Exception
	 */
	void updatePassword (String Username, String Password) throws Exception;

	/**
	 * Configure authentication interface
	 * @param ac
	 * @throws Exception 
	 */
	void configure (AuthenticationConfig ac) throws Exception;

	/**
	 * Get a list of all roles
	 * @return
	 */
	List<IdentityRole> getRoles();

	/**
	 * Create a list of roles
	 * @param theRoles
	 * @throws Exception
	 */
	int[] updateRoles (List<IdentityRole> theRoles) throws Exception;

    /**
     * Return list of all users
     * @return
     */
	List<IdentityPrincipal> getUsers();
	
	/**
	 * Create a new user
	 * @param ip
	 * @throws Exception
	 */
	void createUser (IdentityPrincipal ip) throws Exception;
}
