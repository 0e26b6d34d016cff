package au.com.dorrodor.Common.Web;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.http.HttpClient;
import java.util.Map;

/**
 * Common interface for web client authentication
 *
 */
public interface WebClientAuthInt {

	/**
	 * Update the HTTP request parameters, ready for use
	 * 
	 * @param theRequest	The request
	 */
	void addRequestParams(WebClientRequest theRequest);

	/**
	 * Update URL for authentication
	 * 
	 * @param theURL		URL of the request
	 * @return		URL associated with the authentication
	 * 
	 * @throws Exception
	 */
	URL updateURL(String theURL) throws Exception;

	/**
	 * Add authentication values to the connection
	 * 
	 * @param theConnection	connection to add the headers to
	 * @param theBodyEntity	body entity
	 * 
	 * @throws Exception
	 */
	void addAuthentication(HttpURLConnection theConnection, byte[] theBodyEntity) throws Exception;

	/**
	 * Add authentication values to the connection
	 * 
	 * @param theBuilder	build to add the authentication to
	 * @return		updated object
	 */
	java.net.http.HttpClient.Builder addAuthentication(HttpClient.Builder theBuilder);
	
	/**
	 * Get the authentication headers to be added to the request
	 * 
	 * @param theURL		URL of the request
	 * @param theBodyEntity	body entity
	 * @return		authentication headers
	 */
	Map<String, String> getAuthenticationHeaders(URL theURL, byte[] theBodyEntity) throws Exception;

} // WebClientAuthInt
