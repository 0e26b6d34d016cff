/*
 * The contract for issuing and checking user authentication tokens. configure runs once;
 * createToken then issues a token for a principal, and validateToken checks an incoming JWT
 * string. The session lookup and teardown operations may be left unsupported by an implementation.
 */
package au.com.dorrodor.Common.Authentication;

import java.util.List;

import javax.naming.AuthenticationException;

public interface TokenProviderInt {

	String getProviderId();
	
	void configure(AuthenticationConfig theConfig) throws Exception;

	AuthenticationTokenInt createToken(IdentityPrincipal theUser) throws Exception;
	
	AuthenticationTokenInt validateToken(String theJWT) throws AuthenticationException;
	
	AuthenticationTokenInt getTokenDetail(final String theSessionKey) throws Exception;
	
	List<AuthenticationToken> getSessions() throws Exception;
	
	String getUserId(final String theSessionKey) throws Exception;
	
	void destroyTokensForUser(String theUserId);
	
	void destroyTokenForSession(String theSessionKey);
}
