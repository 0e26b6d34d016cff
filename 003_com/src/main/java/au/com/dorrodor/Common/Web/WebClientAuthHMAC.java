/*
 * Signs each request with WebHelper.signRequest over the API key, the connection's URL, the body
 * and a millisecond timestamp. The signature goes in the Authorization header and the same
 * timestamp in X-TIMESTAMP.
 */
package au.com.dorrodor.Common.Web;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

public class WebClientAuthHMAC implements WebClientAuthInt
{
	private String itsAPIKey;
	
	public WebClientAuthHMAC setAPIKey(String theAPIKey)
	{
		itsAPIKey = theAPIKey;
	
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
		// One timestamp value feeds both the signature and the header, so the header matches what
		// was signed.
		long aTimestamp = new Date().getTime();
		
		huc.setRequestProperty("AUTHORIZATION", "HMAC " + 
							    WebHelper.signRequest(itsAPIKey, huc.getURL(), theBody, aTimestamp));
			    
		huc.setRequestProperty("X-TIMESTAMP", Long.toString(aTimestamp));
	}
}
