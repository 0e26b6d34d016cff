/*
 * Obtains access tokens through the OAuth client-credentials grant, using only settings from an
 * OAuthProviderConfig. validateConfig checks that the client id, secret, request URL and media
 * type are present, logging and returning false rather than throwing. createToken fills the
 * caller's request object with the credentials and grant type and encodes it as JSON or form data
 * according to the media type. It POSTs the request marked as sensitive and parses a 200 reply
 * into an OAuthAccessToken. The token's refresh and expiry dates are left for the caller to
 * derive.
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
import au.com.dorrodor.Common.Web.WebHelper;
import au.com.dorrodor.Common.Web.WebHttpResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuthProviderDefault implements OAuthProviderInt{

	private static Logger				logger			= LoggerFactory.getLogger(OAuthProviderDefault.class);
	
	@Override
	public String getId() {
		return "DEFAULT";
	}

	@Override
	public boolean validateConfig(OAuthProviderConfig c) {
		// Starts false, so any failed check, including a client id or secret that fails to
		// resolve, ends in a false result.
		boolean vIsValid = false;
		
		try {
			
			if ( Util.isBlank( c.getClientId() ) )
				throw new Exception( "Missing client_id parameter" );
			
			if ( Util.isBlank( c.getClientSecret() ) )
				throw new Exception( "Missing client_secret parameter" );
			
			if ( Util.isBlank( c.getRequestURL() ) )
				throw new Exception( "Missing request_url parameter" );
			
			if ( c.getMediaType() == null )
				throw new Exception( "Missing or invalid media_type parameter" );
			
			vIsValid = true;
			
		} catch (Exception ex)
		{
			Util_Logger.errorNoRaise(LogMarker.SECURITY, logger, ex, "Unable to initialise Default OAuth provider [" + c.getId() + "]: " + ex.getMessage());
		}
		
		return vIsValid;
	}

	@Override
	public OAuthAccessToken createToken(OAuthProviderConfig c, OAuthTokenRequest theRequestParams)
			throws ApplicationException {

		OAuthAccessToken vToken = null;
		
		try
		{
			// Fixed 10-second connect and transfer timeouts; no HTTP-level client authentication,
			// since the credentials travel in the request body.
			WebClient vWebClient = new WebClient()
				.setTimeoutConnectionSecs(10)
				.setTimeoutTransferSecs(10)
				.setUseDefaultSSLContext( c.getUseDefaultSslContext() )
				.setAuthProvider( new WebClientAuthNone() );
			// Proxy applies only when a host is configured; the port is taken as stored.
			if ( Util.isBlank( c.getProxyHost() ) == false)
				vWebClient.setProxy( c.getProxyHost(), c.getProxyPort() );
			
			
			// These writes change the caller's OAuthTokenRequest, which afterwards carries the
			// resolved client secret.
			theRequestParams.client_id = c.getClientId();
			theRequestParams.client_secret = c.getClientSecret();
			theRequestParams.grant_type = "client_credentials";

			String vRequestBody = null;
			// Only JSON and form encoding are supported; any other media type goes to the catch
			// below.
			if ( c.getMediaType() == WebContent.MediaType.APPLICATION_JSON )
			{
				vRequestBody = JsonUtilities.toJson( theRequestParams );
			}
			else if ( c.getMediaType() == WebContent.MediaType.APPLICATION_X_WWW_FORM_URL_ENCODED )
			{
				vRequestBody = WebHelper.objectToQueryString( theRequestParams );
			}
			else
				throw new Exception( "Unsupported media type [" + c.getMediaType().label + "]" );
			WebClientRequest vRequestParams = WebClientRequest
					.builder()
					.addContentType( c.getMediaType() )
					.addIsSensitive()
					.POST();
			WebHttpResponse vWebHttpResponse = vWebClient.send(c.getRequestURL(), vRequestParams, vRequestBody);
			// Only status 200 counts as success; any other status turns the response body into the
			// exception message.
			if ( vWebHttpResponse.ReturnCode == 200 )
			{
				vToken = JsonUtilities.fromJson( vWebHttpResponse.Body, OAuthAccessToken.class );
			}
			else
				throw new Exception( vWebHttpResponse.Body );
		} catch (Exception ex)
		{
			Util_Logger.error(LogMarker.SECURITY, logger, ex, "Error requesting OAuth token from provider [" + c.getRequestURL() + "] : " + ex.getMessage());
		}
		
		return vToken;
	}

}
