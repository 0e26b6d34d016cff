package au.com.dorrodor.Common.Web;

/**
 * The minimum authentication a web API method needs: PUBLIC methods skip the request checks,
 * AUTHENTICATED methods need a token, session cookie or HMAC signature.
 */
public enum WebSecurityAuthenticationEnum {
	PUBLIC,
	AUTHENTICATED
}
