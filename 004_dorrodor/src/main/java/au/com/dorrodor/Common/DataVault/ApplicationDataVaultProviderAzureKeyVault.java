/*
 * Reads secrets from Azure Key Vault with a bearer token from an Azure managed identity.
 * initialise checks the settings, reads the MSI environment variables when AuthMethod is CMI,
 * fetches a first token, and throws if none can be obtained. getToken chooses the token source:
 * VMMI uses the instance metadata service and CMI uses the MSI endpoint. getValue reuses the
 * cached Token, fetches a new one when it is missing or expired, then GETs the named secret under
 * the vault URL in Reference. Failures in getValue are logged, and the value comes back as null.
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

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationDataVaultProviderAzureKeyVault implements ApplicationDataVaultProviderInt
{
    private static Logger logger=LoggerFactory.getLogger(ApplicationDataVaultProviderAzureKeyVault.class);

    private static final String ID="AZURE_KEY_VAULT";
    private static final String AUTH_METHOD_VMMI="VMMI";
    /**
     * CMI takes its token endpoint and identity secret from environment variables instead of the
     * fixed metadata address that VMMI uses.
     */
    private static final String AUTH_METHOD_CMI="CMI";
    private static final String CMI_ENV_MSI_ENDPOINT="MSI_ENDPOINT";
    private static final String CMI_ENV_MSI_SECRET="MSI_SECRET";

    private DataVault        Config;
    /**
     * Token is cached across getValue calls and replaced only when it is null or isExpired reports
     * true.
     */
    private BasicAccessToken Token;
    /**
     * msiEndpoint and msiSecret are only filled when AuthMethod is CMI; on the VMMI path they stay
     * null.
     */
    private String           msiEndpoint;
    private String           msiSecret;

    public String getId() { return ID; }

    /**
     * Constructs and configures the provider
     *
     * @throws Exception if error is encountered that precludes the provider from being used
     */
    public void initialise(DataVault theConfig) throws Exception
    {
        // check configuration
        if (Util.isBlank(theConfig.Reference)) { Util_Logger.error(logger,"URL reference is not defined for Azure Key Vault ["+theConfig.Name+"]"); }
        if (Util.isBlank(theConfig.AuthMethod)){ Util_Logger.error(logger,"Auth Method is not defined for Azure Key Vault ["+theConfig.Name+"]"); }

        // get the environment variables if specified
        if (theConfig.AuthMethod.equalsIgnoreCase(AUTH_METHOD_CMI))
        {
            msiEndpoint=System.getenv(CMI_ENV_MSI_ENDPOINT);
            msiSecret  =System.getenv(CMI_ENV_MSI_SECRET);

            if (Util.isBlank(msiEndpoint)){ Util_Logger.error(logger,"Unable to extract envionment variable ["+CMI_ENV_MSI_ENDPOINT+"] for Azure Key Vault ["+theConfig.Name+"]"); }
            if (Util.isBlank(msiSecret)  ){ Util_Logger.error(logger,"Unable to extract envionment variable ["+CMI_ENV_MSI_SECRET  +"] for Azure Key Vault ["+theConfig.Name+"]"); }
        }

        // Config must be stored before getToken, which reads AuthMethod, Name and Reference from
        // it.
        Config=theConfig;

        // attempt to obtain authorisation token
        Token=getToken();

        // abort if auth method is not supported
        if (Token==null)
        { throw new Exception("Failed to intialise Azure Key Vault ["+Config.Name+"]"); }
    }

    /**
     * Fetch a new authorisation token
     *
     * @return <code>null</code> if auth method is not supported
     */
    private BasicAccessToken getToken()
    {
        BasicAccessToken theToken=null;

        if (Config.AuthMethod.equalsIgnoreCase(AUTH_METHOD_VMMI))
        {
            try
            {
                WebClient webClient=ApplicationDataVaultManager.getWebClient();
                Map<String,String>     headers=new HashMap<>();
                headers.put("Metadata","true");
                // The base address comes from instance_metadata_url, with the well-known metadata
                // IP as default. The resource parameter asks for a token scoped to
                // vault.azure.net, and the Metadata: true header is required by that service.
                WebHttpResponse httpResponse=webClient.send(ConfigurationManager.getInstance().getProperty("instance_metadata_url","http://169.254.169.254")+"/metadata/identity/oauth2/token?api-version=2018-02-01&resource=https%3A%2F%2Fvault.azure.net",WebClientRequest.builder().addHeaderParams(headers).addIsSensitive().GET());

                if (httpResponse.ReturnCode!=200){ throw new Exception("HTTP Response code "+httpResponse.ReturnCode); }
                AzureTokenResponse tokenResponse=JsonUtilities.fromJson(httpResponse.Body,AzureTokenResponse.class);
                // expires_on is absolute epoch seconds; for example, 1700000000 × 1000L gives
                // 1700000000000 ms as the expiry Date.
                theToken=new BasicAccessToken(tokenResponse.access_token,new Date(tokenResponse.expires_on*1000L));               
            }
            catch (Exception e)
            {
                Util_Logger.errorNoRaise(logger,e,"Error extracting managed identity token for Azure Key Vault: "+e.getMessage());
            }
        }
        else if (Config.AuthMethod.equalsIgnoreCase(AUTH_METHOD_CMI))
        {
            try
            {
                WebClient webClient=ApplicationDataVaultManager.getWebClient();
                Map<String,String>     headers=new HashMap<>();
                // The identity secret from MSI_SECRET is sent in X-IDENTITY-HEADER; the query asks
                // for the same vault.azure.net resource as the VMMI path.
                headers.put("X-IDENTITY-HEADER",msiSecret);
                WebHttpResponse httpResponse=webClient.send(msiEndpoint+"?api-version=2019-08-01&resource=https%3A%2F%2Fvault.azure.net",WebClientRequest.builder().addHeaderParams(headers).addIsSensitive().GET());

                if (httpResponse.ReturnCode!=200){ throw new Exception("HTTP Response code "+httpResponse.ReturnCode); }
                AzureTokenResponse tokenResponse=JsonUtilities.fromJson(httpResponse.Body,AzureTokenResponse.class);
                theToken=new BasicAccessToken(tokenResponse.access_token,new Date(tokenResponse.expires_on*1000L));               
            }
            catch (Exception e)
            {
                Util_Logger.errorNoRaise(logger,e,"Error extracting managed identity token for Azure Key Vault: "+e.getMessage());
            }
        }
        else
        {
            // An unrecognised method is logged and null is returned, so initialise then throws.
            Util_Logger.errorNoRaise(logger,"Detected unsupported Auth_Method ["+Config.AuthMethod+"] in Azure Key Vault ["+Config.Name+"] configuration");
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
            Util_Logger.errorNoRaise(logger,"Unable to extract Azure Key Vault secret ["+theKey+"] as authorisation token is unavailable");
        }
        else
        {
            try
            {
                WebClient webClient=ApplicationDataVaultManager.getWebClient();
                Map<String,String>     headers=new HashMap<>();
                headers.put("Authorization","Bearer "+Token.getToken());
                // theKey is appended to the path without encoding, so it must already be valid as
                // a URL path segment.
                WebHttpResponse httpResponse=webClient.send(Config.Reference+"/secrets/"+theKey+"?api-version=2016-10-01",WebClientRequest.builder().addHeaderParams(headers).addIsSensitive().GET());

                if (httpResponse.ReturnCode!=200){ throw new Exception("HTTP Response code "+httpResponse.ReturnCode); }
                AzureSecretResponse secretResponse=JsonUtilities.fromJson(httpResponse.Body,AzureSecretResponse.class);
                // The secret text is the value field of the JSON response.
                secret=secretResponse.value;
    
                // attributes.updated is epoch seconds, multiplied by 1000L to build the Date.
                Util_Logger.info(logger,"Successfully extracted secret ["+theKey+"] from Azure Key Vault ["+Config.Name+"], value last updated "+Util.dateToStr(new java.util.Date(secretResponse.attributes.updated*1000L),"dd/MM/yyyy HH:mm:ss"));
            }
            catch (Exception e)
            {
                Util_Logger.errorNoRaise(logger,e,"Unable to extract Azure Key Vault secret ["+theKey+"]: "+e.getMessage());
            }
        }

        return secret;
    }
}
