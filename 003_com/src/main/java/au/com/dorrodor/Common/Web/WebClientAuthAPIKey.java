/*
 * Authenticates by adding the key name and value to the request URL as a query parameter and adds
 * no headers; setAPIKey returns this for chaining.
 */
package au.com.dorrodor.Common.Web;

import java.net.HttpURLConnection;
import java.net.URL;

public class WebClientAuthAPIKey implements WebClientAuthInt
{
	private String itsAPIKeyName;
	private String itsAPIKeyValue;	
	
	public WebClientAuthAPIKey setAPIKey(String theAPIKeyName, String theAPIKeyValue)
	{
		itsAPIKeyName = theAPIKeyName;
		itsAPIKeyValue = theAPIKeyValue;
	
		return this;
	}
	
	@Override
	public URL updateURL(String theURL) throws Exception
	{
		String aURL = theURL;
		
		// A URL that already has a query gets &, so /p?a=1 with key k and value v becomes
		// /p?a=1&k=v.
		if(aURL.contains("?"))
			aURL = aURL + "&" + itsAPIKeyName + "=" + itsAPIKeyValue;
		else
			aURL = aURL + "?" + itsAPIKeyName + "=" + itsAPIKeyValue;
		
		return new URL(aURL);
	}

	@Override
	public void addAuthentication(HttpURLConnection huc, String theBody) throws Exception
	{		
		// Do nothing
	}
}
