/*
 * Authentication that converts the URL string to a URL unchanged and adds nothing to the
 * connection.
 */
package au.com.dorrodor.Common.Web;

import java.net.HttpURLConnection;
import java.net.URL;

public class WebClientAuthNone extends WebClientAuthBase
{	
	@Override
	public URL updateURL(String theURL) throws Exception
	{
		// Do nothing to URL
		return new URL(theURL);
	}
	
	@Override
	public void addAuthentication(HttpURLConnection huc, byte[] theBody) throws Exception
	{	
		// Do nothing
	}
}
