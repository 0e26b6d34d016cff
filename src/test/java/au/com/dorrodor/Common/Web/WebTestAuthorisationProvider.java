package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Authentication.AuthorisationProviderInt;

import java.util.ArrayList;
import java.util.List;

/** The authorisation provider an application hands in (web_server_auth_provider): no resource roles besides the admin role. */
public class WebTestAuthorisationProvider implements AuthorisationProviderInt {
	/**
	 * No role is asked for any context or action, so only the admin role guards anything.
	 */
	public List<String> resolveRole(String theContext, AuthorisationActionEnum theAction) { return new ArrayList<>(); }
	/**
	 * The context of a session is the user id itself.
	 */
	public String resolveRolesToContext(String theSessionKey, String theUserId, String theAdminRole, List<String> theRoles) { return theUserId; }
	public List<String> getRoleList() { return new ArrayList<>(); }
}
