/*
 * Contract for getting a BasicAccessToken for a named role.
 */
package au.com.dorrodor.Common.Authentication;

import au.com.dorrodor.Common.Application.ApplicationException;

public interface BasicAccessTokenProviderInt {
	public BasicAccessToken getToken(String theRoleName) throws ApplicationException;
}
