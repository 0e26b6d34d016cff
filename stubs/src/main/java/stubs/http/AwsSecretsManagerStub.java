/*
 * Answers GetSecretValue calls from in-memory maps after checking each request's Signature Version
 * 4 with the S3Stub hashing helpers.
 */
package stubs.http;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for AWS Secrets Manager (secretsmanager.{region}.amazonaws.com; the AWS_SECRETS_MANAGER
 * data vault provider): POST / with header X-Amz-Target: secretsmanager.GetSecretValue and body
 * {"SecretId":..,"VersionStage":"AWSCURRENT"} answers the stored secret (SecretString, CreatedDate).
 * Each request must carry a valid AWS Signature Version 4 (service secretsmanager, this region) of
 * a known access key, and that key's session token in X-Amz-Security-Token; otherwise, as for an
 * unknown secret, it answers 400 with an AWS JSON error.
 */
public class AwsSecretsManagerStub extends StubHttpServer
{
	private final String itsRegion;
	private final Map<String, String[]> itsKeys = new ConcurrentHashMap<>();
	private final Map<String, String> itsSecrets = new ConcurrentHashMap<>();
	private final Map<String, Long> itsCreated = new ConcurrentHashMap<>();

	public AwsSecretsManagerStub(String theRegion) throws IOException
	{
		itsRegion = theRegion;
	}

	/** Accepts requests signed with this access key; the session token may be null. */
	public AwsSecretsManagerStub addCredentials(String theAccessKeyId, String theSecretKey, String theSessionToken)
	{
		itsKeys.put(theAccessKeyId, new String[] { theSecretKey, theSessionToken });
		return this;
	}

	public AwsSecretsManagerStub putSecret(String theSecretId, String theSecretString)
	{
		itsSecrets.put(theSecretId, theSecretString);
		itsCreated.put(theSecretId, System.currentTimeMillis());
		return this;
	}

	private static void error(HttpExchange ex, String theType, String theMessage)
	{
		reply(ex, 400, "application/x-amz-json-1.1", "{\"__type\":\"" + theType + "\",\"message\":\"" + theMessage + "\"}");
	}

	/** Checks the Signature Version 4 of the request; returns null when valid, else the error type. */
	private String checkSignature(HttpExchange ex, byte[] body) throws Exception
	{
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("AWS4-HMAC-SHA256 "))
			return "MissingAuthenticationTokenException";
		Map<String, String> parts = new TreeMap<>();
		for (String p : auth.substring(17).split(","))
			parts.put(p.substring(0, p.indexOf('=')).trim(), p.substring(p.indexOf('=') + 1).trim());
		String[] scope = String.valueOf(parts.get("Credential")).split("/");
		String[] key = itsKeys.get(scope[0]);
		if (key == null || scope.length != 5 || key[1] != null && !key[1].equals(ex.getRequestHeaders().getFirst("X-Amz-Security-Token")))
			return "UnrecognizedClientException";
		String amzDate = String.valueOf(ex.getRequestHeaders().getFirst("X-Amz-Date"));
		// Only the date in the scope is matched against X-Amz-Date; unlike AWS, which refuses
		// requests whose time is more than a few minutes off, no clock skew is checked.
		if (!scope[2].equals(itsRegion) || !scope[3].equals("secretsmanager") || !amzDate.startsWith(scope[1]))
			return "InvalidSignatureException";
		StringBuilder headers = new StringBuilder();
		for (String h : parts.get("SignedHeaders").split(";"))
			headers.append(h).append(':').append(String.valueOf(ex.getRequestHeaders().getFirst(h)).trim()).append('\n');
		String canonical = ex.getRequestMethod() + "\n" + ex.getRequestURI().getRawPath() + "\n\n" + headers + "\n" + parts.get("SignedHeaders") + "\n"
				+ S3Stub.sha256(body);
		String toSign = "AWS4-HMAC-SHA256\n" + amzDate + "\n" + scope[1] + "/" + scope[2] + "/" + scope[3] + "/" + scope[4] + "\n"
				+ S3Stub.sha256(canonical.getBytes(StandardCharsets.UTF_8));
		byte[] k = S3Stub.hmac(("AWS4" + key[0]).getBytes(StandardCharsets.UTF_8), scope[1]);
		k = S3Stub.hmac(S3Stub.hmac(S3Stub.hmac(k, scope[2]), scope[3]), scope[4]);
		return S3Stub.hex(S3Stub.hmac(k, toSign)).equals(parts.get("Signature")) ? null : "InvalidSignatureException";
	}

	@Override
	protected void handle(HttpExchange ex) throws Exception
	{
		byte[] body = body(ex);
		if (!ex.getRequestMethod().equals("POST") || !"secretsmanager.GetSecretValue".equals(ex.getRequestHeaders().getFirst("X-Amz-Target")))
		{
			error(ex, "UnknownOperationException", "Unknown operation");
			return;
		}
		String bad = checkSignature(ex, body);
		if (bad != null)
		{
			error(ex, bad, "The request signature or credentials are not valid");
			return;
		}
		JsonObject request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
		String id = request.has("SecretId") ? request.get("SecretId").getAsString() : "";
		String stage = request.has("VersionStage") ? request.get("VersionStage").getAsString() : "AWSCURRENT";
		// Only the stage AWSCURRENT and an exact secret name are found here, whereas AWS also
		// takes an ARN as SecretId and other stages such as AWSPREVIOUS.
		if (!itsSecrets.containsKey(id) || !stage.equals("AWSCURRENT"))
		{
			error(ex, "ResourceNotFoundException", "Secrets Manager can't find the specified secret.");
			return;
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("ARN", "arn:aws:secretsmanager:" + itsRegion + ":000000000000:secret:" + id);
		answer.addProperty("Name", id);
		answer.addProperty("SecretString", itsSecrets.get(id));
		answer.addProperty("CreatedDate", itsCreated.get(id) / 1000.0);
		reply(ex, 200, "application/x-amz-json-1.1", answer.toString());
	}
}
