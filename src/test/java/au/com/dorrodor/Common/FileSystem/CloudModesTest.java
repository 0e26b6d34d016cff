package au.com.dorrodor.Common.FileSystem;

import static au.com.dorrodor.Common.FileSystem.FsTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import au.com.dorrodor.Common.Authentication.OAuthTokenManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import stubs.http.AzureBlobStub;
import stubs.http.GcsStub;
import stubs.http.S3Stub;

/**
 * AWS (S3, Signature V4), AZURE (Blob, SharedKey, block upload of large files) and GOOGLE (Cloud
 * Storage, OAuth with a service account JWT) data sources against local stand-ins.
 */
class CloudModesTest
{
	@TempDir
	static Path tmp;
	static S3Stub s3;
	static AzureBlobStub azure;
	static GcsStub gcs;

	private static String serviceAccount(KeyPair theKeys, String theEmail)
	{
		String pem = "-----BEGIN PRIVATE KEY-----\\n" + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(theKeys.getPrivate().getEncoded()).replace("\n", "\\n")
				+ "\\n-----END PRIVATE KEY-----\\n";
		return "{\"type\":\"service_account\",\"private_key_id\":\"k1\",\"private_key\":\"" + pem + "\",\"client_email\":\"" + theEmail + "\"}";
	}

	@BeforeAll
	static void configure() throws Exception
	{
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair account = g.generateKeyPair();
		KeyPair stranger = g.generateKeyPair();
		String azureKey = Base64.getEncoder().encodeToString("account-key-0123456789".getBytes());
		s3 = new S3Stub("AKIDFSTEST", "s3-secret", "ap-southeast-2");
		azure = new AzureBlobStub("fsacct", azureKey);
		gcs = new GcsStub("loader@fstest.iam.example", account.getPublic());

		Properties p = props(PREFIX + "_data_sources", "aws,awsbad,azure,azurebad,google,googlebad",
				"oauth_config_list", "gcs,gcsbad",
				"oauth_gcs_provider", "GOOGLE",
				"oauth_gcs_request_url", gcs.getUrl() + "/token",
				"oauth_gcs_service_account_key_contents", serviceAccount(account, "loader@fstest.iam.example"),
				"oauth_gcsbad_provider", "GOOGLE",
				"oauth_gcsbad_request_url", gcs.getUrl() + "/token",
				"oauth_gcsbad_service_account_key_contents", serviceAccount(stranger, "loader@fstest.iam.example"));
		for (String ds : new String[] {"aws", "awsbad"})
		{
			p.setProperty(PREFIX + "_" + ds + "_mode", "AWS");
			p.setProperty(PREFIX + "_" + ds + "_url", s3.getUrl());
			p.setProperty(PREFIX + "_" + ds + "_dir", "bkt/in");
			p.setProperty(PREFIX + "_" + ds + "_region", "ap-southeast-2");
			p.setProperty(PREFIX + "_" + ds + "_API_access_key", "AKIDFSTEST");
			p.setProperty(PREFIX + "_" + ds + "_API_secret_key", ds.equals("aws") ? "s3-secret" : "guess");
		}
		for (String ds : new String[] {"azure", "azurebad"})
		{
			p.setProperty(PREFIX + "_" + ds + "_mode", "AZURE");
			p.setProperty(PREFIX + "_" + ds + "_account", "fsacct");
			p.setProperty(PREFIX + "_" + ds + "_url", azure.getUrl());
			p.setProperty(PREFIX + "_" + ds + "_dir", "cont/in");
			p.setProperty(PREFIX + "_" + ds + "_API_key", ds.equals("azure") ? azureKey : Base64.getEncoder().encodeToString("guess".getBytes()));
			p.setProperty(PREFIX + "_" + ds + "_large_file_threshold", "10");
			p.setProperty(PREFIX + "_" + ds + "_large_file_chunk_size", "4");
		}
		for (String ds : new String[] {"google", "googlebad"})
		{
			p.setProperty(PREFIX + "_" + ds + "_mode", "GOOGLE");
			p.setProperty(PREFIX + "_" + ds + "_url", gcs.getUrl());
			p.setProperty(PREFIX + "_" + ds + "_dir", "bkt/in");
			p.setProperty(PREFIX + "_" + ds + "_auth_provider", "OAUTH2");
			p.setProperty(PREFIX + "_" + ds + "_oauth_config", ds.equals("google") ? "gcs" : "gcsbad");
		}
		OAuthTokenManager.getInstance().configure(OAuthTokenManager.loadFromProperties(p));
		start(p);
	}

	@AfterAll
	static void stop()
	{
		s3.stop();
		azure.stop();
		gcs.stop();
	}

	@ParameterizedTest
	@CsvSource({"aws,awsbad,bkt/in", "azure,azurebad,cont/in", "google,googlebad,bkt/in"})
	void putListGetExistsDeleteAndRefusedCredentials(String ds, String bad, String dir) throws Exception
	{
		fsConnectionInt c = connect(ds);
		Map<String, fsFileInfo> listed = putListGet(c, dir, tmp.resolve(ds));
		assertEquals(2, listed.size());
		assertEquals(17L, putLarge(c, dir).getSize());
		assertTrue(c.exists(dir, "b.txt"));
		c.deleteFile(dir, "b.txt");
		assertFalse(c.exists(dir, "b.txt"));
		assertEquals(List.of("a.txt", "big.txt"), List.copyOf(c.listFiles(dir, null, null).keySet()));

		fsConnectionInt refused = connect(bad);
		assertThrows(Exception.class, () -> refused.listFiles(dir, null, null));
	}

	/** A file over the Azure large-file threshold goes up in blocks; the others take it whole. */
	private static fsFileInfo putLarge(fsConnectionInt c, String dir) throws Exception
	{
		c.putFile(localFile(tmp.resolve("big"), "big.txt", "bravo-bravo-bravo"), dir, false, null);
		Path out = Files.createDirectories(tmp.resolve("bigout"));
		fsFileInfo got = c.getFile(c.listFiles(dir, null, null).get("big.txt"), out.toString());
		assertEquals("bravo-bravo-bravo", Files.readString(out.resolve("big.txt")));
		return got;
	}
}
