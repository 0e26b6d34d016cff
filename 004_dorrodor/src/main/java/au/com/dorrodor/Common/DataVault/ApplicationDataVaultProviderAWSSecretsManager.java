/*
 * Fetches one member of a JSON secret from AWS Secrets Manager by posting a GetSecretValue request
 * signed with AWS Signature Version 4. initialise checks the vault settings and registers an AWS
 * IAM token provider with the shared BasicAccessTokenManager under an id built from the vault
 * name. It then asks that manager for a token once. getValue asks the manager for the token again
 * on each call, splits the credentials out of it, signs and sends the request, and reads theKey
 * out of the returned secret string. Errors in getValue are logged and not rethrown, so callers
 * get null instead of an exception.
 */
package au.com.dorrodor.Common.DataVault;

import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.Authentication.BasicAccessToken;
import au.com.dorrodor.Common.Authentication.BasicAccessTokenManager;
import au.com.dorrodor.Common.Authentication.BasicAccessTokenProviderAWSIAM;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebClient;
import au.com.dorrodor.Common.Web.WebClientRequest;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebHttpResponse;

import java.net.URL;
import java.nio.charset.Charset;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.lucasweb.aws.v4.signer.HttpRequest;
import uk.co.lucasweb.aws.v4.signer.Signer;
import uk.co.lucasweb.aws.v4.signer.credentials.AwsCredentials;
import uk.co.lucasweb.aws.v4.signer.hash.Sha256;

public class ApplicationDataVaultProviderAWSSecretsManager implements ApplicationDataVaultProviderInt
{
    private static Logger logger=LoggerFactory.getLogger(ApplicationDataVaultProviderAWSSecretsManager.class);

    private static final String ID="AWS_SECRETS_MANAGER";
    /**
     * This is the only authorisation method handled. It is compared case-insensitively, so "vmmi"
     * also takes the IAM path.
     */
    private static final String AUTH_METHOD_VMMI="VMMI";

    private DataVault          Config;
    /**
     * Id under which this instance's token provider is registered: "DV:" followed by the vault
     * name. It is set only on the VMMI path of initialise, and getValue uses it to look the same
     * token up.
     */
    private String             TokenProviderId;

    public String getId() { return ID; }

    /**
     * Constructs and configures the provider
     *
     * @throws Exception if error is encountered that precludes the provider from being used
     */
    public void initialise(DataVault theConfig) throws Exception
    {
        // check configuration
        if (Util.isBlank(theConfig.Reference))     { Util_Logger.error(logger,"URL reference is not defined for AWS Secrets Manager ["+theConfig.Name+"]"); }
        if (Util.isBlank(theConfig.AuthMethod))    { Util_Logger.error(logger,"Auth Method is not defined for AWS Secrets Manager ["+theConfig.Name+"]"); }
        if (Util.isBlank(theConfig.ServiceContext)){ Util_Logger.error(logger,"Service context is not defined for AWS Secrets Manager ["+theConfig.Name+"]"); }

        // Config must be stored before the auth branch, which reads it. getValue later reads
        // Reference, AuthMethod, ServiceContext and Name from it.
        Config=theConfig;

        // attempt to obtain authorisation token
        if (Config.AuthMethod.equalsIgnoreCase(AUTH_METHOD_VMMI))
        {
            // Building the id from the vault name gives each configured AWS vault its own provider
            // entry in the shared manager.
            TokenProviderId="DV:"+theConfig.Name;
            BasicAccessTokenManager mgr=BasicAccessTokenManager.getInstance();
            // The provider must be registered before getToken is called, because the manager looks
            // tokens up by this id.
            mgr.registerProvider(TokenProviderId,new BasicAccessTokenProviderAWSIAM());
            // The returned token is not kept here; getValue asks the manager again by the same id.
            mgr.getToken(TokenProviderId,Config.ServiceContext);
        }
        else
        {
            Util_Logger.error(logger,"Unsupported Authorisation method [%s] for AWS Secrets Manager",Config.AuthMethod);
        }
    }

    /**
     * Returns a named value from a vault
     *
     * @param theKey the sought key
     * @param reloadFromSource true if a reload, from source, is to be attempted
     * @return <code>null</code> if the value cannot be extracted
     */
    public String getValue(String theKey,boolean reloadFromSource)
    {
        String           secret=null;
        BasicAccessToken token =null;

        // get the token
        if (Config.AuthMethod.equalsIgnoreCase(AUTH_METHOD_VMMI))
        {
            // The token is not cached on this object; each call asks the manager for it by
            // TokenProviderId.
            token=BasicAccessTokenManager.getInstance().getToken(TokenProviderId,Config.ServiceContext);
        }
        else
        {
            Util_Logger.errorNoRaise(logger,"Unsupported Authorisation method [%s] for AWS Secrets Manager",Config.AuthMethod);
        }

        if (token==null)
        {
            Util_Logger.errorNoRaise(logger,"Unable to extract AWS Secrets Manager secret ["+theKey+"] as authorisation token is unavailable");
        }
        else
        {
            try
            {
                OffsetDateTime time=OffsetDateTime.now(ZoneOffset.UTC);
                // X-Amz-Date must use this compact UTC form. The same string is both signed and
                // sent, so it is computed once per request.
                String         date=DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").format(time);

                // compose the request
                AWSSecretRequest request=new AWSSecretRequest();
                request.SecretId     =Config.Reference;
                // AWSCURRENT asks for the version stage marked as current, so other staged
                // versions are not read.
                request.VersionStage ="AWSCURRENT";
                String body=JsonUtilities.toJson(request);
                // The SHA-256 of this exact body string is the payload hash inside the signature.
                // The body passed to send must be the same string, or the signature will not
                // verify.
                String hash=Sha256.get(body,Charset.forName("UTF-8"));
                String iid =token.getToken();

                // compose the signature
                String[]    idTokens   =Util.getColumns(iid,':');
                // The token string must hold the access key id, secret key and session token, in
                // that order, separated by colons. With fewer than three fields the indexing
                // throws, and the catch below logs the error.
                String      accessKeyId=idTokens[0];
                String      secretKey  =idTokens[1];
                String      sessionToken=idTokens[2];
                // The host is built from the token's region, so the endpoint and the signing
                // region always match; the setting aws_secrets_manager_url replaces the endpoint and
                // the signed host is then the one the request goes to.
                String      host       ="secretsmanager."+token.getRegion()+".amazonaws.com";
                URL         url        =new URL(ConfigurationManager.getInstance().getProperty("aws_secrets_manager_url","https://"+host));
                host                   =url.getAuthority();
                HttpRequest httpRequest=new HttpRequest("POST",url.toURI());
                // The signature covers Host, X-Amz-Target, Content-Type and X-Amz-Date, plus the
                // region, the service name "secretsmanager" and the body hash. Changing any of
                // these headers below without changing them here breaks verification.
                String      signature  =Signer.builder()
                                          .awsCredentials(new AwsCredentials(accessKeyId,secretKey))
                                          .header("Host"           ,host)
                                          .header("X-Amz-Target"   ,"secretsmanager.GetSecretValue")
                                          .header("Content-Type"   ,"application/x-amz-json-1.1")
                                          .header("X-Amz-Date"     ,date)
                                          .region(token.getRegion())
                                          .build(httpRequest,"secretsmanager",hash)
                                          .getSignature();

                // make signed request
                WebClient            webClient  =ApplicationDataVaultManager.getWebClient();
                Map<String,String>   headers    =new HashMap<>();
                headers.put("X-Amz-Target"       ,"secretsmanager.GetSecretValue");
                headers.put("Content-Type"       ,"application/x-amz-json-1.1");
                headers.put("X-Amz-Date"         ,date);
                // The session token travels as a header but is not in the signed header set built
                // above.
                headers.put("x-amz-security-token",sessionToken);
                // getSignature's result is sent unchanged as the whole Authorization header value.
                headers.put("Authorization"      ,signature);
                headers.put("Content-Length"     ,Integer.toString(body.length()));

                WebClientRequest     wcRequest =WebClientRequest.builder()
                                                   .addHeaderParams(headers)
                                                   .addContentType(WebContent.MediaType.APPLICATION_X_AMZ_JSON_1dot1)
                                                   .addIsSensitive()
                                                   .POST();
                WebHttpResponse      httpResponse=webClient.send(url.toString(),wcRequest,body);

                // Any status other than 200 becomes an exception, so the catch logs it along with
                // the code.
                if (httpResponse.ReturnCode!=200){ throw new Exception("HTTP Response code "+httpResponse.ReturnCode); }
                AWSSecretResponse secretResponse=JsonUtilities.fromJson(httpResponse.Body,AWSSecretResponse.class);
                // SecretString is parsed as a JSON object and theKey selects one member, so one
                // secret can hold several named values.
                secret=JsonUtilities.getJsonMember(secretResponse.SecretString,theKey);

                // A blank member is treated like a missing key and goes to the error log instead
                // of the success log.
                if (Util.isBlank(secret))
                { throw new Exception("Key not found"); }
                else
                {
                    // CreatedDate is epoch seconds and may have a fraction. For example,
                    // 1700000000.25 × 1000.0 becomes 1700000000250 ms for the Date.
                    Util_Logger.info(logger,"Successfully extracted secret ["+theKey+"] from AWS Secrets Manager ["+Config.Name+"], value last updated "+Util.dateToStr(new java.util.Date(Double.valueOf(secretResponse.CreatedDate*1000.0).longValue()),"dd/MM/yyyy HH:mm:ss"));
                }
            }
            catch (Exception e)
            {
                // The exception is logged and swallowed, so getValue never throws.
                Util_Logger.errorNoRaise(logger,e,"Unable to extract AWS Secrets Manager secret ["+theKey+"]: "+e.getMessage());
            }
        }

        return secret;
    }
}
