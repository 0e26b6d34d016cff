/*
 * The contract OAuthTokenManager uses to validate each provider config once and then create access
 * tokens from it.
 */
package au.com.dorrodor.Common.Authentication;

import au.com.dorrodor.Common.Application.ApplicationException;

public interface OAuthProviderInt {

	String getId();
	
	boolean validateConfig(OAuthProviderConfig theProviderConfig);
	
	OAuthAccessToken createToken(OAuthProviderConfig theConfig, OAuthTokenRequest theTokenRequest) throws ApplicationException;
}
