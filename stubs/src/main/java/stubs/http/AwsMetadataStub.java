package stubs.http;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the AWS instance metadata service, IMDSv2 (169.254.169.254; the AWS IAM token
 * provider): PUT /latest/api/token with header X-aws-ec2-metadata-token-ttl-seconds issues a
 * session token; with header X-aws-ec2-metadata-token set to it, GET
 * /latest/meta-data/placement/region answers the region and GET
 * /latest/meta-data/iam/security-credentials/{role} the temporary credentials of an attached role
 * (401 without a valid session token, 404 for a role that is not attached).
 */
public class AwsMetadataStub extends StubHttpServer
{
	private static final String CREDENTIALS = "/latest/meta-data/iam/security-credentials/";

	private final String itsRegion;
	private final Map<String, String[]> itsRoles = new ConcurrentHashMap<>();
	private final Set<String> itsTokens = ConcurrentHashMap.newKeySet();

	public AwsMetadataStub(String theRegion) throws IOException
	{
		itsRegion = theRegion;
	}

	/** Attaches a role whose credentials are the access key id, secret access key and session token. */
	public AwsMetadataStub putRole(String theRole, String theAccessKeyId, String theSecretKey, String theSessionToken)
	{
		itsRoles.put(theRole, new String[] { theAccessKeyId, theSecretKey, theSessionToken });
		return this;
	}

	@Override
	protected void handle(HttpExchange ex) throws Exception
	{
		String path = ex.getRequestURI().getPath();
		if (ex.getRequestMethod().equals("PUT") && path.equals("/latest/api/token"))
		{
			if (ex.getRequestHeaders().getFirst("X-aws-ec2-metadata-token-ttl-seconds") == null)
			{
				reply(ex, 400, "text/plain", "Bad Request");
				return;
			}
			// The TTL value is never checked and tokens never expire here, unlike IMDSv2, which
			// rejects a TTL outside 1 to 21600 seconds and drops the token after it.
			String token = UUID.randomUUID().toString();
			itsTokens.add(token);
			reply(ex, 200, "text/plain", token);
			return;
		}
		if (!ex.getRequestMethod().equals("GET") || !itsTokens.contains(String.valueOf(ex.getRequestHeaders().getFirst("X-aws-ec2-metadata-token"))))
		{
			reply(ex, 401, "text/plain", "Unauthorized");
			return;
		}
		String[] role = path.startsWith(CREDENTIALS) ? itsRoles.get(path.substring(CREDENTIALS.length())) : null;
		if (path.equals("/latest/meta-data/placement/region"))
			reply(ex, 200, "text/plain", itsRegion);
		else if (role == null)
			reply(ex, 404, "text/plain", "Not Found");
		else
		{
			Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
			reply(ex, 200, "text/plain", "{\"Code\":\"Success\",\"LastUpdated\":\"" + now + "\",\"Type\":\"AWS-HMAC\",\"AccessKeyId\":\"" + role[0]
					+ "\",\"SecretAccessKey\":\"" + role[1] + "\",\"Token\":\"" + role[2] + "\",\"Expiration\":\"" + now.plus(6, ChronoUnit.HOURS) + "\"}");
		}
	}
}
