/*
 * Request authentication contract: updateURL builds the URL, then addAuthentication sets
 * credentials on the connection before sending.
 */
package au.com.dorrodor.Common.Web;

import java.net.HttpURLConnection;
import java.net.URL;

public interface WebClientAuthInt
{
	URL updateURL(String theURL) throws Exception;
	void addAuthentication(HttpURLConnection huc, String theBody) throws Exception;
}
