/*
 * Builds the headers that sign an outgoing HTTP request with an AWS Signature Version 4 signature
 * for S3. The constructor takes the key pair and region from the configuration, or, when no access
 * key is configured, from a token fetched by configuration name and service role. Each call to
 * getAuthenticationHeaders computes a timestamp and a SHA-256 hash of the body and signs them with
 * the host and any session token. It returns them alongside the Authorization value. The request
 * stored by addRequestParams supplies the method, content type and length, so it must be set
 * before headers are requested.
 */
package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Authentication.BasicAccessToken;
import au.com.dorrodor.Common.Authentication.BasicAccessTokenManager;
import au.com.dorrodor.Common.FileSystem.fsConfigBase;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.lucasweb.aws.v4.signer.HttpRequest;
import uk.co.lucasweb.aws.v4.signer.Signer;
import uk.co.lucasweb.aws.v4.signer.credentials.AwsCredentials;

/**
 * Authentication using AWS signatures
 *
 */
public class WebClientAuthAWS extends WebClientAuthBase {

	/**
	 * Logger
	 */
	private static Logger logger = LoggerFactory.getLogger(WebClientAuthAWS.class);

	/** AWS date format */
	private static String AWS_DATE_FOMAT = "yyyyMMdd'T'HHmmss'Z'";
	
	/** AWS date formatter */
	private SimpleDateFormat DateFormatter;
	
	/** Configuration */
	private fsConfigBase Config;
	
	/** API key */
	private String itsAPIAccessKey;
	
	/** API secret */
	private String itsAPISecretKey;

	/** API access token */
	private String itsAPIAccessToken;

	/** Region */
	private String itsRegion;

	/**
	 * Constructor
	 * 
	 * @param theConfig	Configuration
	 */
	public WebClientAuthAWS(fsConfigBase theConfig) throws Exception {
		this.Config = theConfig;
		// The formatter is pinned to GMT and a US locale so the timestamp always has the fixed
		// yyyyMMdd'T'HHmmss'Z' form.
		this.DateFormatter = new SimpleDateFormat(AWS_DATE_FOMAT, Locale.US);
		this.DateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		this.itsAPIAccessKey = theConfig.getAPIAccessKey();
		this.itsAPISecretKey = theConfig.getAPISecretKey();
		this.itsRegion = theConfig.Region;
		
		// A blank configured access key switches to the token route. Its token is split on ':' and
		// must hold at least three parts, read in order as access key, secret key and session
		// token, and the token's region then replaces the configured one.
		if(Util.isBlank(itsAPIAccessKey)) {
			Util_Logger.debug(logger, "Extracting AWS credentials from IAM");
			BasicAccessToken bat = BasicAccessTokenManager.getInstance().getToken(this.Config.Name, this.Config.ServiceRole);
			List<String> l = Util.getList(bat.getToken(),':');
			
			this.itsAPIAccessKey = l.get(0);
			this.itsAPISecretKey = l.get(1);
			this.itsAPIAccessToken = l.get(2);
			this.itsRegion = bat.getRegion();
		}
	} // WebClientAuthAWS
	
	@Override
	public Map<String, String> getAuthenticationHeaders(URL theURL, byte[] theBodyEntity) throws Exception {
		// Uses the request stored by addRequestParams; with none stored, the content type lookup
		// in getWebHeaderValues fails, so that call must come first.
		return this.getWebHeaderValues(theURL.toString(), theBodyEntity, this.getRequestParams());
	} // getAuthenticationHeaders
	
	//-----------------------------------------------------------------------------
	/**
	 * Convert a byte array to a hex string
	 * 
	 * @param theBytes			byte array
	 * 
	 * @return		hex string
	 */
	private String toHex(byte[] theBytes) {
		  StringBuilder hexString = new StringBuilder(2 * theBytes.length);
		  for (int i = 0; i < theBytes.length; i++) {
			  // Integer.toHexString sign-extends the byte, so each case is trimmed to exactly two
			  // digits: 0x0a gives "a", padded to "0a", while -85 gives "ffffffab", cut to its
			  // last two characters "ab".
			  String hex = Integer.toHexString(theBytes[i]);
			  if (hex.length() == 1) {
				  hexString.append('0');
			  } else if (hex.length() == 8){
				  hex = hex.substring(6);
			  }
			  hexString.append(hex);
		  }
		  return hexString.toString().toLowerCase(Locale.getDefault());
	} // toHex
	
	/**
	 * Get the header values for the authentication method
	 * 
	 * @param theURL				URL
	 * @param theBodyEntity			body entity
	 * @param theParams				input parameters
	 * 
	 * @return		calculated header values
	 */
	@SuppressWarnings("deprecation")
	private Map<String, String> getWebHeaderValues(String theURL, byte[] theBodyEntity, WebClientRequest theParams) throws Exception {
		// Set up header values
		Map<String, String> Result = new HashMap<String, String>();
		Result.put("Accept", "*/*");
		
		String Host = new URL(theURL).getHost();
		Result.put("host", Host);
		// The same host, timestamp and hash values are handed to the signer below, because the
		// headers sent must match the ones that were signed.
		String AWSDate = DateFormatter.format(Calendar.getInstance().getTime());
		Result.put("x-amz-date", AWSDate);
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		// A null body is hashed as zero bytes, so the header carries the hash of an empty payload.
		if(theBodyEntity == null) {
		 md.update("".getBytes()); 
		} else {
			md.update(theBodyEntity); 
		}
		String Hash = toHex(md.digest());
		Result.put("x-amz-content-sha256", Hash);

		// The session token is set only on the token route taken in the constructor.
		if(!Util.isBlank(this.itsAPIAccessToken)) {
			Result.put("x-amz-security-token", this.itsAPIAccessToken);
		}

		if(!Util.isBlank(theParams.getContentType())) {
			Result.put("Content-Type", theParams.getContentType());
		}
		
		if(theParams.getContentLength() != null) {
			Result.put("Content-Length", Integer.toString(theParams.getContentLength()));
		}

		// URL can contain encoded characters, need to decode before building HTTP request
		theURL = URLDecoder.decode(theURL, "UTF-8");
		HttpRequest req = new HttpRequest(theParams.getMethod(), new URI(theURL));
		Signer.Builder builder = Signer.builder()
				.awsCredentials(new AwsCredentials(itsAPIAccessKey, itsAPISecretKey))
				.header("host", Host)
				.header("x-amz-date", AWSDate)
				.header("x-amz-content-sha256", Hash)
				.region(itsRegion);
		// The session token is signed as well as sent, so this check mirrors the one that adds it
		// to the result.
		if(!Util.isBlank(this.itsAPIAccessToken)) {
			builder = builder.header("x-amz-security-token", this.itsAPIAccessToken);
		}

		// The body hash computed above is passed in as the payload hash rather than the body
		// itself.
		Signer signer = builder.buildS3(req, Hash);		

		String Signature = signer.getSignature();
		Result.put("Authorization", Signature);
		return Result;
	} // getWebHeaderValues
	
} // WebClientAuthAWS
