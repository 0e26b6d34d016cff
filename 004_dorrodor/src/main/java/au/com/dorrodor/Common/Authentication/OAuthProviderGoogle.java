/*
 * Gets an OAuth access token by the JWT-bearer grant, using a service account key that is either
 * given inline or read from a file by validateConfig. The key supplies an RSA private key and a
 * client email, which sign an assertion that createToken POSTs as a form to the configured request
 * URL. When only a file path is configured, validateConfig must run before createToken, because it
 * copies the file's text into the key contents that createToken reads. A successful JSON reply
 * fills in the access token, its type and its lifetime; any failure is logged and createToken
 * returns null instead of throwing.
 */
package au.com.dorrodor.Common.Authentication;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.LogMarker;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebClient;
import au.com.dorrodor.Common.Web.WebClientAuthNone;
import au.com.dorrodor.Common.Web.WebClientRequest;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebHttpResponse;

import java.io.BufferedReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.NumericDate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuthProviderGoogle implements OAuthProviderInt {
	
	private static Logger logger = LoggerFactory.getLogger(OAuthProviderGoogle.class);

	@Override
	public String getId() {
		// The id under which OAuthTokenManager registers this provider; the manager's maps compare
		// ids without regard to case.
		return "GOOGLE";
	}
	
	@Override
	public boolean validateConfig(OAuthProviderConfig theConfig) {
		
		boolean isOK = false;
		try {
			// Inline key contents take precedence, and the file is read only when they are blank;
			// its bytes are decoded with the platform default charset.
			if (Util.isBlank(theConfig.getServiceAccountKeyContents())) {
				if (Util.isBlank(theConfig.getServiceAccountKeyFile()))
					throw new Exception("Missing service account key file parameter");
				if (!Files.exists(Paths.get(theConfig.getServiceAccountKeyFile())))
					throw new Exception("Unable to find service account key file " + theConfig.getServiceAccountKeyFile());
				theConfig.setServiceAccountKeyContents(new String(Files.readAllBytes(Paths.get(theConfig.getServiceAccountKeyFile()))));
			}
			isOK = true;
			if (Util.isBlank(theConfig.getServiceAccountKeyContents()))
				throw new Exception("Unable to find service account key contents");
			if (Util.isBlank(theConfig.getRequestURL()))
				throw new Exception("Missing request_url parameter");
		} catch (Exception e) {
			// The exception is handed to Util_Logger.errorNoRaise and not rethrown, so the caller
			// sees only the boolean result.
			Util_Logger.errorNoRaise(LogMarker.SECURITY, logger, e, "Unable to initialise Google OAuth provider [" + theConfig.getId() + "]: " + e.getMessage());
		}
		return isOK;
	}
	
	@Override
	public OAuthAccessToken createToken(OAuthProviderConfig theConfig, OAuthTokenRequest theRequestParams) throws ApplicationException {
		
		/* the audience is fixed as the token request URL */
		theRequestParams.audience = theConfig.getRequestURL();

		OAuthAccessToken theNewToken = new OAuthAccessToken();
		// Derives creation and expiry dates first because the JWT issued-at and expiry claims are
		// taken from them; the assertion may live for up to an hour.
		theNewToken.setExpiresIn(3600);
		theNewToken.deriveTokenAttributes(theConfig);
		try {
			/* load the Google service account key contents from the config */
			String json = theConfig.getServiceAccountKeyContents();
			if (Util.isBlank(json))
				throw new Exception("Unable to find Google service account key contents");
			
			/* load it into a parameter object */
			GoogleServiceAccountKeyParameters theKey = JsonUtilities.fromJson(json, GoogleServiceAccountKeyParameters.class);
			
			/* generate the private key */
			StringBuilder pkcs8Lines = new StringBuilder();
			// The key is PEM-style text: dropping each line that starts with a dash strips the
			// BEGIN/END armour lines, and the remaining lines are joined with no separators.
			BufferedReader rdr = new BufferedReader(new StringReader(theKey.private_key));
			String line;
			while ((line = rdr.readLine()) != null) {
				if (!line.startsWith("-"))
					pkcs8Lines.append(line);
			}

			// The basic Base64 decoder rejects newlines and other characters outside its alphabet,
			// so it relies on the join above producing one unbroken string.
			byte[] pkcs8EncodedBytes = Base64.getDecoder().decode(pkcs8Lines.toString());

			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(pkcs8EncodedBytes);

			// The decoded bytes must be an unencrypted PKCS#8 RSA key; any other form makes
			// generatePrivate throw, and the outer catch turns that into a null token.
			KeyFactory kf = KeyFactory.getInstance("RSA");
			PrivateKey privKey = kf.generatePrivate(keySpec);

			/* setup the JWT claims */
		    JwtClaims claims = new JwtClaims();
		    // The service account email is both the issuer and the subject of the assertion, and
		    // the requested scope travels as a custom string claim.
		    claims.setSubject(theKey.client_email);
		    claims.setIssuer(theKey.client_email);
		    claims.setIssuedAt(NumericDate.fromMilliseconds(theNewToken.getCreationDate().getTime()));
		    claims.setExpirationTime(NumericDate.fromMilliseconds(theNewToken.getExpiryDate().getTime()));
		    claims.setClaim("scope", theRequestParams.scope);
		    claims.setAudience(theRequestParams.audience);
		    
		    /* generate the JWT signature */
		    JsonWebSignature jws = new JsonWebSignature();
		    jws.setPayload(claims.toJson());
		    jws.setKey(privKey);
		    jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
		    jws.setHeader("typ", "JWT");
		    // kid carries the key id from the key file, so the receiver can select the matching
		    // public key.
		    jws.setHeader("kid", theKey.private_key_id);
		    jws.sign();
		    
		    /* build the form-encoded token request body */
			byte[] outbuf = ("grant_type=urn:ietf:params:oauth:grant-type:jwt-bearer&assertion=" + jws.getCompactSerialization()).getBytes(); 
			
			/* init a HTTP client to retrieve the token, without any client authentication */
			WebClient client = new WebClient()
							.setTimeoutConnectionSecs(10)
							.setTimeoutTransferSecs(10)
							.setUseDefaultSSLContext(true)
							.setAuthProvider(new WebClientAuthNone());
			// A proxy is set only when a host is configured; the port is used as stored in the
			// config.
			if (!Util.isBlank(theConfig.getProxyHost()))
				client.setProxy(theConfig.getProxyHost(), theConfig.getProxyPort());
			Map<String,String> requestHeaders = new HashMap<>();
			requestHeaders.put("Content-Type", "application/x-www-form-urlencoded");
			requestHeaders.put("Content-Length", Integer.toString(outbuf.length));
			WebClientRequest request = WebClientRequest.builder().addContentType(WebContent.MediaType.APPLICATION_X_WWW_FORM_URL_ENCODED).addHeaderParams(requestHeaders).POST();
			/* POST the token request */
			WebHttpResponse correlationTokenResponse = client.send(theConfig.getRequestURL(), request, outbuf);
			// Only status 200 counts as success; the response body is put into the error text so
			// that the endpoint's reason shows up in the log.
			if (correlationTokenResponse.ReturnCode != 200)
				throw new Exception("Detected error in Google oAuth token request, return code = " + correlationTokenResponse.ReturnCode + ", Message=" + correlationTokenResponse.Body);
			// A case-insensitive prefix test, so a value such as application/json; charset=utf-8
			// still passes.
			if (!correlationTokenResponse.ContentType.toLowerCase().startsWith("application/json"))
				throw new Exception("Unexpected content type " + correlationTokenResponse.ContentType + " from Google oAuth token request");
			try {
				final GoogleAuthResponse t = JsonUtilities.fromJson(correlationTokenResponse.Body, GoogleAuthResponse.class);
				theNewToken.setAccessToken(t.access_token);
				theNewToken.setTokenType(t.token_type);
				// The lifetime from the response replaces the 3600 seconds that were used for the
				// assertion.
				theNewToken.setExpiresIn(t.expires_in);
			} catch (Exception e) {
				// A parse failure is rethrown as a plain Exception, so the outer handler logs it
				// and sets the token to null.
				throw new Exception("Error parsing Google oAuth token request response: " + e.getMessage());
			}
		} catch (Exception e) {
			/* on failure no token is returned */
			theNewToken = null;
			Util_Logger.error(LogMarker.SECURITY, logger, e, "Error requesting OAuth token from provider [" + theConfig.getRequestURL() + "] : " + e.getMessage());
		}
		return theNewToken;
	}
}
