/*
 * Adds HTTP Basic authentication: the username and password from the chaining setter are joined
 * with a colon, Base64-encoded and sent in the Authorization header, and the URL is left
 * unchanged.
 */
package au.com.dorrodor.Common.Web;

import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.codec.binary.Base64;

public class WebClientAuthBasic implements WebClientAuthInt
{
	private String itsUsername;
	private String itsPassword;	
	
	public WebClientAuthBasic setBasicAuthCredentials(String theUsername, String thePassword)
	{
		itsUsername = theUsername;
		itsPassword = thePassword;
	
		return this;
	}
	
	@Override
	public URL updateURL(String theURL) throws Exception
	{
		// Do nothing to URL
		return new URL(theURL);
	}
	
	@Override
	public void addAuthentication(HttpURLConnection huc, String theBody) throws Exception
	{
		String aCredentials = itsUsername + ":" + itsPassword;
		// The bytes use the platform default charset, e.g. a:b encodes to YTpi.
		String aBasicCredentials = new String(Base64.encodeBase64(aCredentials.getBytes()));

		huc.setRequestProperty("AUTHORIZATION", "Basic " + aBasicCredentials);
	}
}
