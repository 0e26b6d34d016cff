/*
 * Contract the authentication manager uses to map a context and action to the allowed roles, and a
 * user's roles back to a context.
 */
package au.com.dorrodor.Common.Authentication;

import java.util.List;

public interface AuthorisationProviderInt
{

  List<String> resolveRole(String theContext, AuthorisationActionEnum theAction) throws Exception;
  
  String resolveRolesToContext(String theSessionKey, String theUserId, String theAdminRole, List<String> theRoles) throws Exception;  
  
  List<String> getRoleList();
 
}
