package au.com.dorrodor.Common.DataVault;

import static org.junit.jupiter.api.Assertions.*;

import au.com.dorrodor.Common.Application.XProperties;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import stubs.http.ConjurStub;

/** ${vault:...} values resolved through the CONJUR provider against a local stand-in vault. */
class ConjurVaultTest
{
	@Test
	void vaultTokensResolveThroughConjurAndAWrongKeyIsRefused() throws Exception
	{
		// The account, login and API key given here must match the vault settings below.
		ConjurStub conjur = new ConjurStub("acme", "host/loader", "api-key-1").putSecret("prod/db/password", "s3cret");
		ApplicationDataVaultManager vm = ApplicationDataVaultManager.getInstance();
		try
		{
			XProperties p = new XProperties();
			// Token names are variable paths within the account.
			p.load(new ByteArrayInputStream(("data_vault_configurations=cj\ndata_vault_cj_provider=CONJUR\n"
					+ "data_vault_cj_reference=" + conjur.getUrl() + "\ndata_vault_cj_service_context=acme\n"
					+ "data_vault_cj_auth_login=host/loader\ndata_vault_cj_api_key=api-key-1\ndata_vault_cj_expiry_seconds=300\n"
					+ "db_password=${vault:prod/db/password}\nother=${vault:prod/db/missing}\n").getBytes(StandardCharsets.UTF_8)));
			vm.configure(ApplicationDataVaultManager.loadConfigFromProperties(p));
			assertEquals("s3cret", p.getProperty("db_password"));
			assertEquals("${vault:prod/db/missing}", p.getProperty("other"));

			XProperties bad = new XProperties();
			// Only the API key differs from the good settings, and no tokens are needed for
			// configure to fail.
			bad.load(new ByteArrayInputStream(("data_vault_configurations=cj\ndata_vault_cj_provider=CONJUR\n"
					+ "data_vault_cj_reference=" + conjur.getUrl() + "\ndata_vault_cj_service_context=acme\n"
					+ "data_vault_cj_auth_login=host/loader\ndata_vault_cj_api_key=guess\ndata_vault_cj_expiry_seconds=300\n").getBytes(StandardCharsets.UTF_8)));
			// A wrong key fails configure itself, unlike a missing secret, which only leaves its
			// token.
			assertThrows(Exception.class, () -> vm.configure(ApplicationDataVaultManager.loadConfigFromProperties(bad)));
		}
		finally
		{
			// The vault is cleared before the stub stops, and the shared manager is left disabled
			// for later tests.
			vm.configure(null);
			conjur.stop();
		}
	}
}
