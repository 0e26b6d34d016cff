/*
 * Fetches temporary AWS credentials from the instance or container metadata endpoints and returns
 * them as a BasicAccessToken tagged with a region. getToken picks its path once, from whether
 * AWS_CONTAINER_CREDENTIALS_RELATIVE_URI is set. When it is unset, it PUTs for a session token,
 * reads the region, then reads the named role's credentials. When it is set, it reads the task
 * metadata for the availability zone, then reads credentials from the relative URI. Any failure is
 * logged and the method returns null, and calls on one instance run one at a time.
 */
package au.com.dorrodor.Common.Authentication;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.DataVault.ApplicationDataVaultManager;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebClient;
import au.com.dorrodor.Common.Web.WebClientRequest;
import au.com.dorrodor.Common.Web.WebHttpResponse;

import java.net.HttpURLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BasicAccessTokenProviderAWSIAM implements BasicAccessTokenProviderInt {	
	
	private static Logger logger = LoggerFactory.getLogger(BasicAccessTokenProviderAWSIAM.class);

	/**
	 * JsonUtilities.fromJson fills these fields from the credentials response; only AccessKeyId,
	 * SecretAccessKey, Token and Expiration are read afterwards.
	 */
	class AWSKeyResponse {
		public String Code;
		public Date 	LastUpdated;
		public String Type;
		public String AccessKeyId;
		public String SecretAccessKey;
		public String Token;
		public Date 	Expiration;
	}
	/**
	 * Only the availability zone is taken from the task metadata response; the region is derived
	 * from it.
	 */
	class AWSContainerMeta {
		public String AvailabilityZone;
	}
	@Override
	public synchronized BasicAccessToken getToken(String theRoleName) throws ApplicationException {

		BasicAccessToken tk = null;

		try {

			String asmToken = null;
			// The instance metadata service, 169.254.169.254 unless the setting points elsewhere
			String metadataUrl = ConfigurationManager.getInstance().getProperty("instance_metadata_url", "http://169.254.169.254");

			// Null selects the instance path for every later step; any value selects the container
			// path.
			String AWSFargateUri = System.getenv("AWS_CONTAINER_CREDENTIALS_RELATIVE_URI");

			if( null == AWSFargateUri) {

				// request WEBAPI Token
				WebClient wc  = ApplicationDataVaultManager.getWebClient();
				Map<String, String> requestHeaderParams = new HashMap<> ();
				// Asks for a session token lifetime of 21600 seconds, which is six hours.
				requestHeaderParams.put("X-aws-ec2-metadata-token-ttl-seconds", "21600");
				String endPoint = metadataUrl + "/latest/api/token";
				// The PUT has no body; a non-200 reply throws, and the catch below turns that into
				// a null result.
				WebHttpResponse wr = wc.send(endPoint, WebClientRequest.builder().addHeaderParams(requestHeaderParams).PUT(), (byte [])null);
				if( HttpURLConnection.HTTP_OK != wr.ReturnCode )
					throw new Exception("URL " + endPoint + " HTTP Response code " + wr.ReturnCode);
				asmToken = wr.Body;
			}

			// now call metadata service to get REGION
			WebClient wc  = ApplicationDataVaultManager.getWebClient();
			Map<String, String> requestHeaderParams = new HashMap<> ();
			// The same header map is reused for both later GETs; on the container path asmToken
			// stays null.
			requestHeaderParams.put("X-aws-ec2-metadata-token", asmToken);
			String endPoint =null;
			if(null == AWSFargateUri)	{
				endPoint = metadataUrl + "/latest/meta-data/placement/region";
			} else {
				endPoint = System.getenv("ECS_CONTAINER_METADATA_URI_V4") + "/task";
			}
			WebHttpResponse wr = wc.send(endPoint, WebClientRequest.builder().addHeaderParams(requestHeaderParams).addIsSensitive().GET());
			Util_Logger.info(logger, "response: "  + wr.Body);
			if( HttpURLConnection.HTTP_OK != wr.ReturnCode )
				throw new Exception("URL " + endPoint + " HTTP Response code " + wr.ReturnCode);
			String aws_region = null;
			if(null == AWSFargateUri)	{
				aws_region =wr.Body;
			} else {
				AWSContainerMeta awsmeta = JsonUtilities.fromJson(wr.Body, AWSContainerMeta.class);
				if( null != awsmeta.AvailabilityZone ) {
					// Drops the zone's last letter to get the region, so "ap-southeast-2a" gives
					// "ap-southeast-2"; with no zone the region stays null, and an empty zone
					// makes substring throw into the catch.
					aws_region = awsmeta.AvailabilityZone.substring(0, awsmeta.AvailabilityZone.length() - 1);
				}
			}

			// now call metadata service to get IAM token
			if(null == AWSFargateUri) {
				endPoint = metadataUrl + "/latest/meta-data/iam/security-credentials/" + theRoleName;
			} else {
				// The base URL is configurable and the relative URI comes from the environment.
				endPoint = ConfigurationManager.getInstance().getProperty("aws_container_credentials_url", "http://169.254.170.2") + AWSFargateUri;
			}
			wr = wc.send(endPoint, WebClientRequest.builder().addHeaderParams(requestHeaderParams).addIsSensitive().GET());
			if( HttpURLConnection.HTTP_OK != wr.ReturnCode )
				throw new Exception("URL " + endPoint + " HTTP Response code " + wr.ReturnCode);
			AWSKeyResponse aws_key = JsonUtilities.fromJson(wr.Body,AWSKeyResponse.class);

			// The token value joins the three credential parts with colons, as
			// "KEYID:SECRET:SESSIONTOKEN", and expires when the credentials do.
			tk = new BasicAccessToken(aws_key.AccessKeyId + ":" + aws_key.SecretAccessKey + ":" + aws_key.Token, aws_key.Expiration);
			tk.setRegion(aws_region);


		} catch (Exception e) {
			// Every failure, including the HTTP status checks above, ends here and leaves tk null;
			// nothing is rethrown.
			Util_Logger.error(logger, e, "Error extracting managed identity token from AWS IAM : " + e.getMessage());
		}

		return tk;
	}
	
}
