/*
 * Reads the latest version of a secret from Google Secret Manager with an OAuth token from the
 * compute metadata server. initialise stores the config, fetches a token, and throws when none is
 * returned. getToken requests the token for the configured service account. getValue refreshes it
 * when it is missing or expired, calls the versions/latest:access endpoint under Reference, and
 * Base64-decodes the payload. Failures in getValue are logged and give null.
 */
package au.com.dorrodor.Common.DataVault;

import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.Authentication.BasicAccessToken;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebClient;
import au.com.dorrodor.Common.Web.WebClientRequest;
import au.com.dorrodor.Common.Web.WebHttpResponse;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationDataVaultProviderGoogleSecretsManager implements ApplicationDataVaultProviderInt
{
    private static Logger logger=LoggerFactory.getLogger(ApplicationDataVaultProviderGoogleSecretsManager.class);

    private static final String ID="GOOGLE_SECRETS_MANAGER";
    /**
     * This is matched as a prefix of the upper-cased AuthMethod, not as the whole value.
     */
    private static final String AUTH_METHOD_VMMI="VMMI";

    private DataVault        Config;
    private BasicAccessToken Token;

    public String getId() { return ID; }

    /**
     * Constructs and configures the provider
     *
     * @throws Exception if error is encountered that precludes the provider from being used
     */
    public void initialise(DataVault theConfig) throws Exception
    {
        // check configuration
        if (Util.isBlank(theConfig.Reference)) { Util_Logger.error(logger,"URL reference is not defined for Google Key Vault ["+theConfig.Name+"]"); }
        if (Util.isBlank(theConfig.AuthMethod)){ Util_Logger.error(logger,"Auth Method is not defined for Google Key Vault ["+theConfig.Name+"]"); }

        Config=theConfig;

        // attempt to obtain authorisation token
        Token=getToken();

        // abort if auth method is not supported
        if (Token==null)
        { throw new Exception("Failed to intialise Google Key Vault ["+Config.Name+"]"); }
    }

    /**
     * Fetch a new authorisation token
     *
     * @return <code>null</code> if auth method is not supported
     */
    private BasicAccessToken getToken()
    {
        BasicAccessToken theToken=null;

        // Because of the prefix test, both "vmmi" and "VMMI_anything" select this path.
        if (Config.AuthMethod.toUpperCase().startsWith(AUTH_METHOD_VMMI))
        {
            // A blank ServiceContext falls back to the service account named "default".
            String serviceAccount=Util.isBlank(Config.ServiceContext,"default");

            try
            {
                WebClient webClient=ApplicationDataVaultManager.getWebClient();
                Map<String,String>     headers=new HashMap<>();
                headers.put("Metadata-Flavor","Google");
                // The metadata host comes from google_metadata_url, with metadata.google.internal
                // as default. The Metadata-Flavor: Google header is required by that server.
                WebHttpResponse httpResponse=webClient.send(ConfigurationManager.getInstance().getProperty("google_metadata_url","http://metadata.google.internal")+"/computeMetadata/v1/instance/service-accounts/"+serviceAccount+"/token",WebClientRequest.builder().addHeaderParams(headers).addIsSensitive().GET());

                if (httpResponse.ReturnCode!=200){ throw new Exception("HTTP Response code "+httpResponse.ReturnCode); }
                GoogleTokenResponse tokenResponse=JsonUtilities.fromJson(httpResponse.Body,GoogleTokenResponse.class);
                // expires_in is relative seconds, so 3599 gives an expiry 3599 seconds after the
                // current time.
                theToken=new BasicAccessToken(tokenResponse.access_token,Util.dateOffset(new Date(),tokenResponse.expires_in,Calendar.SECOND));               
            }
            catch (Exception e)
            {
                Util_Logger.errorNoRaise(logger,e,"Error extracting managed identity token for Google Key Vault: "+e.getMessage());
            }
        }
        else
        {
            Util_Logger.errorNoRaise(logger,"Detected unsupported Auth_Method ["+Config.AuthMethod+"] in Google Key Vault ["+Config.Name+"] configuration");
        }

        return theToken;
    }

    /**
     * Returns a named value from a vault
     *
     * @param theKey the sought key
     * @param reloadFromSource true if a reload, from source, is to be attempted
     * @return <code>null</code> if the value cannot be extracted
     */
    @SuppressFBWarnings(value="NP_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD",justification="Objects populated by JSON serialisation")
    public String getValue(String theKey,boolean reloadFromSource)
    {
        String secret=null;

        // refresh the token if required
        if      (Token==null)   { Token=getToken(); }
        else if (Token.isExpired()){ Token=getToken(); }

        if (Token==null)
        {
            Util_Logger.errorNoRaise(logger,"Unable to extract Google Key Vault secret ["+theKey+"] as authorisation token is unavailable");
        }
        else
        {
            try
            {
                WebClient webClient=ApplicationDataVaultManager.getWebClient();
                Map<String,String>     headers=new HashMap<>();
                headers.put("Accept"       ,"application/json");
                headers.put("Authorization","Bearer "+Token.getToken());
                // A blank API_Key sends the literal DEFAULT_API_KEY as the key query parameter.
                String apiKey=Util.isBlank(Config.API_Key,"DEFAULT_API_KEY");
                // Reference and theKey are joined directly, so Reference must already end with the
                // path up to and including the final slash.
                WebHttpResponse httpResponse=webClient.send(Config.Reference+theKey+"/versions/latest:access?key="+apiKey,WebClientRequest.builder().addHeaderParams(headers).addIsSensitive().GET());

                if (httpResponse.ReturnCode!=200){ throw new Exception("HTTP Response code "+httpResponse.ReturnCode); }
                GoogleSecretResponse secretResponse=JsonUtilities.fromJson(httpResponse.Body,GoogleSecretResponse.class);
                // payload.data is Base64 text. The decoded bytes become a String in the platform
                // default charset.
                secret=new String(Base64.getDecoder().decode(secretResponse.payload.data));

                Util_Logger.info(logger,"Successfully extracted secret ["+theKey+"] from Google Key Vault ["+Config.Name+"])");
            }
            catch (Exception e)
            {
                // The exception is logged and swallowed, leaving secret null.
                Util_Logger.errorNoRaise(logger,e,"Unable to extract Google Key Vault secret ["+theKey+"]: "+e.getMessage());
            }
        }

        return secret;
    }
}
