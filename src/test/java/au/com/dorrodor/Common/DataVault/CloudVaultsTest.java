package au.com.dorrodor.Common.DataVault;

import static org.junit.jupiter.api.Assertions.*;

import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.Application.XProperties;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import stubs.http.AwsMetadataStub;
import stubs.http.AwsSecretsManagerStub;
import stubs.http.AzureKeyVaultStub;
import stubs.http.AzureMetadataStub;
import stubs.http.GoogleMetadataStub;
import stubs.http.GoogleSecretManagerStub;

/**
 * ${vault:...} values of the application settings resolved through the AWS Secrets Manager, Azure
 * Key Vault and Google Secret Manager providers, each with its instance identity, against local
 * stand-ins that the settings point at.
 */
class CloudVaultsTest
{
	/**
	 * A shared singleton, cleared after each test.
	 */
	private final ConfigurationManager cm = ConfigurationManager.getInstance();

	/** Loads the settings as the application's configuration and configures their data vaults. */
	private void configure(String theSettings) throws Exception
	{
		XProperties p = new XProperties();
		p.load(new ByteArrayInputStream(theSettings.getBytes(StandardCharsets.UTF_8)));
		// The stub URLs are read from the application's configuration, so the settings must be
		// configured before the vaults.
		cm.configure(p);
		ApplicationDataVaultManager.getInstance().configure(ApplicationDataVaultManager.loadConfigFromProperties(p));
	}

	@AfterEach
	void reset() throws Exception
	{
		// Both singletons are cleared, so the next test starts with no vault and no settings.
		ApplicationDataVaultManager.getInstance().configure(null);
		cm.configure((XProperties) null);
	}

	@Test
	void awsSecretsManagerSignsWithTheRoleCredentialsAndAForeignKeyIsRefused() throws Exception
	{
		// The metadata service hands "stranger" the secret not-the-secret, but the secrets manager
		// expects stranger-secret. Requests signed with those credentials are therefore refused.
		AwsMetadataStub imds = new AwsMetadataStub("ap-southeast-2").putRole("vault-reader", "AKIDREADER", "reader-secret", "reader-session")
				.putRole("stranger", "AKIDSTRANGER", "not-the-secret", "stranger-session");
		AwsSecretsManagerStub sm = new AwsSecretsManagerStub("ap-southeast-2").addCredentials("AKIDREADER", "reader-secret", "reader-session")
				.addCredentials("AKIDSTRANGER", "stranger-secret", "stranger-session").putSecret("prod/db", "{\"password\":\"s3cret\"}");
		// %1$s is the vault name and %2$s is the role named as the service context.
		String settings = "instance_metadata_url=" + imds.getUrl() + "\naws_secrets_manager_url=" + sm.getUrl() + "\ndata_vault_configurations=%1$s\n"
				+ "data_vault_%1$s_provider=AWS_SECRETS_MANAGER\ndata_vault_%1$s_reference=prod/db\ndata_vault_%1$s_auth_method=VMMI\n"
				+ "data_vault_%1$s_service_context=%2$s\ndb_password=${vault:password}\nother=${vault:missing}\n";
		try
		{
			configure(String.format(settings, "aws", "vault-reader"));
			assertEquals("s3cret", cm.getProperty("db_password"));
			assertEquals("${vault:missing}", cm.getProperty("other"));

			// A refused signature does not fail configure. It only leaves the token unresolved.
			configure(String.format(settings, "aws2", "stranger"));
			assertEquals("${vault:password}", cm.getProperty("db_password"));
		}
		finally
		{
			// The stubs are stopped in finally so their ports are released even when an assertion
			// fails.
			imds.stop();
			sm.stop();
		}
	}

	@Test
	void azureKeyVaultTakesTheManagedIdentityTokenAndLeavesAMissingSecret() throws Exception
	{
		AzureMetadataStub imds = new AzureMetadataStub();
		AzureKeyVaultStub kv = new AzureKeyVaultStub(imds).putSecret("db-password", "s3cret");
		try
		{
			configure("instance_metadata_url=" + imds.getUrl() + "\ndata_vault_configurations=kv\ndata_vault_kv_provider=AZURE_KEY_VAULT\n"
					+ "data_vault_kv_reference=" + kv.getUrl() + "\ndata_vault_kv_auth_method=VMMI\n"
					+ "db_password=${vault:db-password}\nother=${vault:missing}\n");
			assertEquals("s3cret", cm.getProperty("db_password"));
			assertEquals("${vault:missing}", cm.getProperty("other"));
		}
		finally
		{
			imds.stop();
			kv.stop();
		}
	}

	@Test
	void googleSecretManagerTakesTheServiceAccountTokenAndApiKeyAndLeavesAMissingSecret() throws Exception
	{
		GoogleMetadataStub md = new GoogleMetadataStub("default");
		// Two versions of db-password are stored, and the later one, s3cret, must be returned.
		GoogleSecretManagerStub gsm = new GoogleSecretManagerStub(md, "api-key-1").putSecret("proj1", "db-password", "old")
				.putSecret("proj1", "db-password", "s3cret");
		try
		{
			// Google's metadata address comes from google_metadata_url, not instance_metadata_url.
			configure("google_metadata_url=" + md.getUrl() + "\ndata_vault_configurations=gsm\ndata_vault_gsm_provider=GOOGLE_SECRETS_MANAGER\n"
					+ "data_vault_gsm_reference=" + gsm.getUrl() + "/v1/projects/proj1/secrets/\ndata_vault_gsm_auth_method=VMMI\n"
					+ "data_vault_gsm_api_key=api-key-1\ndb_password=${vault:db-password}\nother=${vault:missing}\n");
			assertEquals("s3cret", cm.getProperty("db_password"));
			assertEquals("${vault:missing}", cm.getProperty("other"));
		}
		finally
		{
			md.stop();
			gsm.stop();
		}
	}
}
