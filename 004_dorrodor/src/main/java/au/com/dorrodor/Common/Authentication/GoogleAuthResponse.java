/*
 * Holds the access_token, expires_in and token_type values of a token response.
 */
package au.com.dorrodor.Common.Authentication;

class GoogleAuthResponse {
		public String access_token;
	  public int expires_in;
	  public String token_type;
}
