package au.com.dorrodor.Common.Web;

import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Authentication using HMAC
 *
 */
public class WebClientAuthHMAC extends WebClientAuthBase {

	/** API key */
	private String itsAPIKey;
	

	/**
	 * Chaining method to set the HMAC API key
	 * 
	 * @param theAPIKey		the HMAC API key
	 * @return		updated object
	 */
	public WebClientAuthHMAC setAPIKey(String theAPIKey) {
		this.itsAPIKey = theAPIKey;
		return this;
	} // setAPIKey
	
	
	@Override
	public Map<String, String> getAuthenticationHeaders(URL theURL, byte[] theBodyEntity) throws Exception {
		// Set up header values
		Map<String, String> Result = new HashMap<String, String>();
		// One timestamp, in milliseconds since the epoch, is both signed and sent in X-TIMESTAMP,
		// so the two always agree.
		long Timestamp = new Date().getTime();
		Result.put("AUTHORIZATION", "HMAC " + WebHelper.signRequest(this.itsAPIKey, theURL, theBodyEntity, Timestamp));
		Result.put("X-TIMESTAMP", Long.toString(Timestamp));
		return Result;
	} // getAuthenticationHeaders
	
} // WebClientAuthHMAC
