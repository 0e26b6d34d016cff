/*
 * Reads variables from a CyberArk Conjur server over its REST API. initialise copies the account,
 * URL, login, API key and token lifetime out of the vault config. It then authenticates once and
 * throws if no token comes back. getToken POSTs the API key to the authn endpoint and keeps the
 * response body as the token, with an expiry computed locally from ExpirySeconds. getValue
 * refreshes the token when it is missing or expired, sends it Base64-encoded in a Token header,
 * and returns the response body as the secret. Errors there are logged and give null.
 */
package au.com.dorrodor.Common.DataVault;

import au.com.dorrodor.Common.Authentication.BasicAccessToken;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebClient;
import au.com.dorrodor.Common.Web.WebClientAuthNone;
import au.com.dorrodor.Common.Web.WebClientRequest;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebHelper;
import au.com.dorrodor.Common.Web.WebHttpResponse;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CyberArk Conjur compatible Vault provider
 */
public class ApplicationDataVaultProviderConjur implements ApplicationDataVaultProviderInt
{
    private static Logger logger=LoggerFactory.getLogger(ApplicationDataVaultProviderConjur.class);

    private static final String ID="CONJUR";

    private DataVault                   Config;
    private BasicAccessToken            Token;
    /**
     * These copies of the config values are what getToken and getValue read; Config itself is only
     * used for its Name in messages.
     */
    private String                      itsAccount;
    private String                      itsURL;
    private String                      itsAuthLogin;
    private String                      itsAuthAPIKey;
    /**
     * Number of seconds a fetched token is treated as valid, counted from when it was fetched.
     */
    private Integer                     itsExpirySeconds;

    public String getId() { return ID; }

    /**
     * Constructs and configures the provider
     *
     * @throws Exception if error is encountered that precludes the provider from being used
     */
    public void initialise(DataVault theConfig) throws Exception
    {
        // check configuration
        if (Util.isBlank(theConfig.ServiceContext)){ Util_Logger.error(logger,"ServiceContext (Account) is not defined for Conjur Key Vault ["+theConfig.Name+"]"); }
        if (Util.isBlank(theConfig.Reference))     { Util_Logger.error(logger,"URL reference is not defined for Conjur Key Vault ["+theConfig.Name+"]"); }
        if (Util.isBlank(theConfig.AuthLogin))     { Util_Logger.error(logger,"AuthLogin is not defined for Conjur Key Vault ["+theConfig.Name+"]"); }
        if (Util.isBlank(theConfig.API_Key))     { Util_Logger.error(logger,"API_Key is not defined for Conjur Key Vault ["+theConfig.Name+"]"); }
        if (theConfig.ExpirySeconds==null)         {  Util_Logger.error(logger,"ExpirySeconds is not defined for Conjur Key Vault ["+theConfig.Name+"]"); }

        // Every field must be set before getToken, which reads itsURL, itsAccount, itsAuthLogin,
        // itsAuthAPIKey and itsExpirySeconds.
        Config=theConfig;
        itsAccount       =theConfig.ServiceContext;
        itsURL           =theConfig.Reference;
        itsAuthLogin     =theConfig.AuthLogin;
        itsAuthAPIKey    =theConfig.API_Key;
        itsExpirySeconds =theConfig.ExpirySeconds;

        // attempt to obtain authorisation token
        Token=getToken();

        // abort if auth method is not supported
        if (Token==null)
        { throw new Exception("Failed to intialise Conjur Key Vault ["+Config.Name+"]"); }
    }

    /**
     * Fetch a new authorisation token
     *
     * @return <code>null</code> if auth method is not supported
     */
    private BasicAccessToken getToken()
    {
        BasicAccessToken theToken=null;

        try
        {
            String authUrl;
            // Only the login is passed through WebHelper.encode. The account and URL are inserted
            // as configured.
            authUrl = itsURL+"/authn/"+itsAccount+"/"+WebHelper.encode(itsAuthLogin)+"/authenticate";
            Util_Logger.debug(logger, "Conjur authentication URL is : "+ authUrl);
            WebHttpResponse httpResponse=ApplicationDataVaultManager.getWebClient()
                           .setUseDefaultSSLContext(false)
                           .setAuthProvider(new WebClientAuthNone())
                           .send(authUrl, WebClientRequest.builder().addContentType(WebContent.MediaType.TEXT_PLAIN).addIsSensitive().POST(), itsAuthAPIKey);
            // On failure the server's response body becomes the exception message that gets
            // logged.
            if (httpResponse.ReturnCode!=200){ throw new Exception(httpResponse.Body); }
            // Expiry is local: with ExpirySeconds 480, the token counts as expired 480 seconds
            // after this line runs.
            theToken=new BasicAccessToken(httpResponse.Body,Util.dateOffset(new Date(),itsExpirySeconds,Calendar.SECOND));
            Util_Logger.info(logger,"Successfully retrieved Conjur access token");
        }
        catch (Exception e)
        {
            Util_Logger.errorNoRaise(logger,e,"Error requesting access token for Conjur: "+e.getMessage());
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
            Util_Logger.errorNoRaise(logger,"Unable to extract Conjur secret ["+theKey+"] as authorisation token is unavailable");
        }
        else
        {
            try
            {
                // theKey passes through WebHelper.encode before it becomes the last path segment,
                // as the login does for authentication.
                String secretUrl= itsURL+"/secrets/"+itsAccount+"/variable/"+WebHelper.encode(theKey);

                Util_Logger.debug(logger, "Conjur authentication URL is : "+ secretUrl);

                // The same SSL and no-auth settings as getToken are applied to the client from
                // getWebClient.
                WebClient webClient = ApplicationDataVaultManager.getWebClient()
                                                                 .setUseDefaultSSLContext(false)
                                                                 .setAuthProvider(new WebClientAuthNone());

                Map<String,String>     headers=new HashMap<>();
                headers.put("Content-Type", "application/json");
                // The token is Base64-encoded from its bytes in the platform default charset and
                // wrapped as Token token="...".
                headers.put("Authorization", "Token token=\""+Base64.getEncoder().encodeToString(Token.getToken().getBytes())+"\"");

                WebHttpResponse httpResponse = webClient.send(secretUrl,WebClientRequest.builder().addHeaderParams(headers).addIsSensitive().GET());
                if (httpResponse.ReturnCode!=200){ throw new Exception(httpResponse.Body);  }
                // The body is returned as is, with no JSON parsing, so the secret is exactly the
                // response text.
                secret = httpResponse.Body;
            }
            catch (Exception e)
            {
                Util_Logger.errorNoRaise(logger,e,"Unable to extract Conjur secret ["+theKey+"]: "+e.getMessage());
            }
        }

        // This trace line runs on success and on failure alike.
        Util_Logger.trace(logger,"Resolved Conjur secret ["+theKey+"]");

        return secret;
    }
}
