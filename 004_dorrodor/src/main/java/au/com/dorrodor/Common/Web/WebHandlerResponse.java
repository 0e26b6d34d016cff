/*
 * Reply from a web handler: status code and body are fixed at construction, while content type,
 * headers and one cookie are set through chaining methods that return this. The code can be given
 * as a raw int or as a WebResponseCodeEnum value.
 */
package au.com.dorrodor.Common.Web;

import java.net.HttpCookie;
import java.util.HashMap;
import java.util.Map;

public class WebHandlerResponse {
	private final int code;
	private final String body;
	private String contentType;
	/**
	 * A header added under an existing name replaces its value; getHeaders returns this same map,
	 * so callers can change it.
	 */
	private Map<String,String> headers = new HashMap<>();
	private HttpCookie cookie;

	public WebHandlerResponse(int theCode, String theBody) {
		code = theCode;
		body = theBody;
	}

	public WebHandlerResponse(WebResponseCodeEnum theCode, String theBody) {
		code = theCode.getValue();
		body = theBody;
	}

	public WebHandlerResponse addHeader(String theName, String theValue) {
		headers.put(theName, theValue);
		return this;
	}

	public WebHandlerResponse addContentType(String theContentType) {
		contentType = theContentType;
		return this;
	}

	public WebHandlerResponse addContentType(WebContent.MediaType theContentType) {
		contentType = theContentType.label;
		return this;
	}

	public WebHandlerResponse addCookie(HttpCookie theCookie) {
		// Only one cookie is held; a second call replaces the first.
		cookie = theCookie;
		return this;
	}

	public int getCode() {
		return code;
	}

	public String getContentType() {
		return contentType;
	}

	public String getBody() {
		return body;
	}

	public Map<String,String> getHeaders() {
		return headers;
	}

	public HttpCookie getCookie() {
		return cookie;
	}

}
