package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Authentication.OAuthAccessToken;
import au.com.dorrodor.Common.Authentication.OAuthTokenManager;
import au.com.dorrodor.Common.Authentication.OAuthTokenRequest;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Authentication using OAuth
 *
 */
public class WebClientAuthOAuth extends WebClientAuthBase {

	/** Data source */
	private String itsDataSource;
	
	/** OAuth configuration */
	private String itsOAuthConfig;
	
	/** Request parameters */
	private OAuthTokenRequest itsRequestParams;

	/**
	 * Chaining method to set the authentication parameters after construction
	 * 
	 * @param theDataSource			data source
	 * @param theOAuthConfig		OAuth configuration
	 * @param theRequestParams		request parameters
	 * 
	 * @return		updated object
	 */
	public WebClientAuthOAuth setParams(String theDataSource, String theOAuthConfig, OAuthTokenRequest theRequestParams) {
		this.itsDataSource = theDataSource;
		this.itsOAuthConfig = theOAuthConfig;
		this.itsRequestParams = theRequestParams;
		return this;
	} // setParams
	
	@Override
	public Map<String, String> getAuthenticationHeaders(URL theURL, byte[] theBodyEntity) throws Exception {
		// Set up header values
		OAuthAccessToken token = OAuthTokenManager.getInstance().getToken(this.itsDataSource, this.itsOAuthConfig, this.itsRequestParams);
		
		Map<String, String> Result = new HashMap<String, String>();
		// The header is the token type, a space, then the token, such as "Bearer abc".
		Result.put("AUTHORIZATION", token.getTokenType() + " " + token.getAccessToken());
		return Result;
	} // getAuthenticationHeaders
	
} // WebClientAuthOAuth
