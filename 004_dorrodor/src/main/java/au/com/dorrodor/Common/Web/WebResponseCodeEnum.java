/*
 * Maps named HTTP status responses to numeric codes, each constant storing its code for getValue
 * to return.
 */
package au.com.dorrodor.Common.Web;

public enum WebResponseCodeEnum {

	OK_200(200),
	BAD_REQUEST_400(400),
	UNAUTHORISED_401(401),
	FORBIDDEN_403(403),
	NOT_FOUND_404(404),
	METHOD_NOT_ALLOWED_405(405),
	REQUEST_TIMEOUT_408(408),
	TOO_MANY_REQUESTS(429),
	INTERNAL_SERVER_ERROR_500(500),
	NOT_IMPLEMENTED_501(501);
	
	private int value;
	
	private WebResponseCodeEnum(int theValue) {
		value = theValue;
	}
	
	/**
	 * For example, NOT_FOUND_404 returns 404.
	 */
	public int getValue() {
      return value;
   }
}
