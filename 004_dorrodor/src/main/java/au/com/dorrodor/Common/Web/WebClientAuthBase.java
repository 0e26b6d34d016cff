/*
 * Supplies the default behaviour for the web client authentication schemes: the URL is used
 * unchanged, the HttpClient builder is returned as given, and no headers are added.
 * addAuthentication for an HttpURLConnection asks the subclass's getAuthenticationHeaders for its
 * headers and copies each one onto the connection. The request stored by addRequestParams is kept
 * for subclasses to read.
 */
package au.com.dorrodor.Common.Web;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.http.HttpClient;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class for web client authentication
 *
 */
public abstract class WebClientAuthBase implements WebClientAuthInt {

	/** The request */
	private WebClientRequest requestParams;

	@Override
	public void addRequestParams(WebClientRequest theRequestParams) {
		// Only the latest request is kept; each call replaces the previous one.
		this.requestParams = theRequestParams;
	} // addRequestParams
	
	/**
	 * @return the requestParams
	 */
	protected WebClientRequest getRequestParams() {
		return requestParams;
	}

	@Override
	public URL updateURL(String theURL) throws Exception {
		return new URL(theURL);
	} // updateURL

	@Override
	public void addAuthentication(HttpURLConnection theConnection, byte[] theBodyEntity) throws Exception {
		Map<String, String>Header = this.getAuthenticationHeaders(theConnection.getURL(), theBodyEntity);
		for(Map.Entry<String,String> h: Header.entrySet()) {
			// setRequestProperty replaces any existing value for the same header name, so these
			// headers override earlier ones.
			theConnection.setRequestProperty(h.getKey(), h.getValue());
		}
	} // addAuthentication

	@Override
	public HttpClient.Builder addAuthentication(HttpClient.Builder theBuilder) {
		// Default is unchanged
		return theBuilder;
	} // addAuthentication
	
	@Override
	public Map<String, String> getAuthenticationHeaders(URL theURL, byte[] theBodyEntity) throws Exception {
		// Default is empty
		return new HashMap<String,String>();
	} // getAuthenticationHeaders
	
} // WebClientAuthBase
