package au.com.dorrodor.Common.Web;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.http.HttpClient;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

/**
 * Basic authentication
 *
 */
public class WebClientAuthBasic extends WebClientAuthBase {

	/** Username */
	private String itsUsername;
	
	/** Password */
	private String itsPassword;

	/**
	 * Chaining method to set the basic authentication credentials
	 * 
	 * @param theUsername	username
	 * @param thePassword	password
	 * @return		updated object
	 */
	public WebClientAuthBasic setBasicAuthCredentials(String theUsername, String thePassword) {
		this.itsUsername = theUsername;
		this.itsPassword = thePassword;
		return this;
	} // setBasicAuthCredentials
	
	
	/* (non-Javadoc)
	 * @see au.com.dorrodor.Common.Web.WebClientAuthBase#addAuthentication(java.net.http.HttpClient.Builder)
	 */
	@Override
	public java.net.http.HttpClient.Builder addAuthentication(HttpClient.Builder b) {
		// The credentials are copied at call time, so a later setBasicAuthCredentials does not
		// change an authenticator already built.
		final String un = this.itsUsername;	// For use in the authenticator
		final String pw = this.itsPassword;	// For use in the authenticator
		b = b.authenticator(new Authenticator() {
		    @Override
		    protected PasswordAuthentication getPasswordAuthentication() {
		        // A null password throws here, only when the server issues a challenge.
		        return new PasswordAuthentication(
		          un, pw.toCharArray()); 
		    }
		});
		return b;
	} // addAuthentication
	
	@Override
	public Map<String, String> getAuthenticationHeaders(URL theURL, byte[] theBodyEntity) throws Exception {
		// Set up header values
		Map<String, String> Result = new HashMap<String, String>();
		// Username and password are joined with a colon and Base64 encoded, so "u:p" becomes
		// "dTpw". Unset fields appear as the text "null", and getBytes uses the platform default
		// charset.
		String un = this.itsUsername + ':' + this.itsPassword;
		Result.put("AUTHORIZATION", "Basic " + new String(Base64.encodeBase64(un.getBytes())));
		return Result;
	} // getAuthenticationHeaders
	
} // WebClientAuthBasic
