package au.com.dorrodor.Common.Authentication;

/**
 * Parameters for one token request; a cached token keeps them so it can be refreshed later.
 */
public class OAuthTokenRequest {

	/* the public client OAuth2 ID (generic providers) */
	public String client_id;
	
	/* the client secret (generic providers) */
	public String client_secret;	
	
	/* nb: this is the IETF spec */
	public String audience;
	
	/* nb: this is the IETF spec */
	public String grant_type;
	
	/* what data does the client need */
	public String scope; 
}
