/*
 * Tests ${vault:name} resolution. An XProperties loaded with data_vault_* settings returns the
 * token unchanged until ApplicationDataVaultManager is configured from those settings. After that,
 * it returns the secret held in the PROPERTIES_FILE vault. An unknown provider is rejected,
 * configure(null) disables the manager, and a properties file vault still serves a loaded value
 * after its file is deleted.
 */
package au.com.dorrodor.Common.DataVault;

import au.com.dorrodor.Common.Application.XProperties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/**
 * ${vault:...} values in a properties file, resolved from a PROPERTIES_FILE data vault.
 */
class ApplicationDataVaultManagerTest {

	@Test
	void vaultTokenIsResolvedFromTheConfiguredVault(@TempDir Path dir) throws Exception {
		Path secrets = dir.resolve("secrets.properties");
		Files.writeString(secrets, "db_password=s3cret\n");
		XProperties p = new XProperties();
		// Backslashes are changed to forward slashes because the properties format treats a
		// backslash as an escape, which would corrupt a Windows path.
		p.load(new ByteArrayInputStream(("data_vault_configurations=local\ndata_vault_local_provider=PROPERTIES_FILE\n"
				+ "data_vault_local_reference=" + secrets.toString().replace('\\', '/') + "\n"
				+ "db_password=${vault:db_password}\nother=${vault:missing}\n").getBytes(StandardCharsets.UTF_8)));
		ApplicationDataVaultManager vm = ApplicationDataVaultManager.getInstance();
		try {
			// Before the manager is configured, the token reads back exactly as written.
			assertEquals("${vault:db_password}", p.getProperty("db_password"));

			vm.configure(ApplicationDataVaultManager.loadConfigFromProperties(p));

			assertTrue(vm.isEnabled());
			assertEquals("s3cret", p.getProperty("db_password"));
			// A name that is not in the vault leaves its token as written.
			assertEquals("${vault:missing}", p.getProperty("other"));

			DataVault unknown = new DataVault();
			unknown.Name = "x";
			unknown.Provider = "NO_SUCH_VAULT";
			DataVaultConfig bad = new DataVaultConfig();
			bad.DataVaults.add(unknown);
			assertThrows(Exception.class, () -> vm.configure(bad));
		} finally {
			// configure(null) resets the shared manager so other tests do not see this vault.
			vm.configure(null);
		}
		assertFalse(vm.isEnabled());
	}

	@Test
	void failedReloadKeepsTheLoadedSecrets(@TempDir Path dir) throws Exception {
		Path secrets = dir.resolve("secrets.properties");
		Files.writeString(secrets, "db_password=s3cret\n");
		DataVault local = new DataVault();
		local.Reference = secrets.toString();
		ApplicationDataVaultProviderPropertiesFile vault = new ApplicationDataVaultProviderPropertiesFile();
		vault.initialise(local);
		Files.delete(secrets);
		// The value is still returned after the file is deleted, which shows that initialise read
		// the file up front.
		assertEquals("s3cret", vault.getValue("db_password", true));
	}
}
