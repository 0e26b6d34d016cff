package au.com.dorrodor.Common.Authentication;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The identity store loaded by an identity provider: users keyed by their trimmed, upper-case id,
 * and the roles.
 */
public class AuthIdentityConfig {
	/**
	 * LinkedHashMap keeps users in load order; lookups must use the trimmed, upper-case id.
	 */
	public Map<String, IdentityPrincipal> Users = new LinkedHashMap<String, IdentityPrincipal>();
	public List<IdentityRole> Roles = new ArrayList<IdentityRole>();
}
