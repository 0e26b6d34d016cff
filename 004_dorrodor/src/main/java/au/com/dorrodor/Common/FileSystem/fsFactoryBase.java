/*
 * Builds the web client authentication provider named by a configuration, for the factories that
 * extend this class.
 */
package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Authentication.OAuthTokenRequest;
import au.com.dorrodor.Common.Web.WebClientAuthAPIKey;
import au.com.dorrodor.Common.Web.WebClientAuthBase;
import au.com.dorrodor.Common.Web.WebClientAuthBasic;
import au.com.dorrodor.Common.Web.WebClientAuthInt;
import au.com.dorrodor.Common.Web.WebClientAuthNone;
import au.com.dorrodor.Common.Web.WebClientAuthOAuth;

public abstract class fsFactoryBase
{
	public WebClientAuthInt getWebAuthProvider(fsConfigBase config, String theBaseURL, String theScope) throws Exception
	{
		WebClientAuthBase authProvider = null; 
	
		// Upper-cased first, so "basic" and "Basic" both match; a null AuthProviderId throws
		// NullPointerException here.
		switch(config.AuthProviderId.toUpperCase())
		{
			case "BASIC" : 
				WebClientAuthBasic basic = new WebClientAuthBasic();
				basic. setBasicAuthCredentials(config.getAuthUsername(), config.getAuthPassword());
				authProvider = basic;
				break;
			case "APIKEY" : 
				WebClientAuthAPIKey apikey = new WebClientAuthAPIKey();
				apikey.setAPIKey(config.getAuthAPIKeyName(), config.getAuthAPIKeyValue(), config.AuthAPIKeyInURL);
				authProvider = apikey;
				break;
			case "OAUTH2" : 
        WebClientAuthOAuth oAuth = new WebClientAuthOAuth();
				OAuthTokenRequest tokenRequest = new OAuthTokenRequest();
				// The token request's audience is the target service's base URL and its scope is
				// the caller's scope.
				tokenRequest.audience = theBaseURL;
				tokenRequest.scope = theScope;
        oAuth.setParams(config.Name, config.OAuthConfig, tokenRequest);
				authProvider = oAuth;
				break;
			case "NONE" : 
				authProvider = new WebClientAuthNone();
				break;	
			// Any other id, including an empty one, fails with the provider id and data source
			// name in the message.
			default: throw new RuntimeException("Unsupported auth provider [" + config.AuthProviderId + "] for data source " + config.Name);
		}
			
		return authProvider; 
	}    
}
