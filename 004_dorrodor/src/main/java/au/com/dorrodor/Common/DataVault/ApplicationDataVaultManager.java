package au.com.dorrodor.Common.DataVault;

import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebClient;
import au.com.dorrodor.Common.Web.WebClientAuthNone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves ${vault:key} values from the configured data vaults. Each vault names its provider by
 * ID (PROPERTIES_FILE, AWS_SECRETS_MANAGER, AZURE_KEY_VAULT, GOOGLE_SECRETS_MANAGER, CONJUR); a key
 * is looked up in the vaults in their configured order and a found value is cached for the
 * vault's CacheExpiryMins, after which it is reloaded from source.
 * <p>
 * Properties form: <code>data_vault_configurations=a,b</code> and per vault
 * <code>data_vault_&lt;id&gt;_{provider, reference, auth_method, service_context, api_key,
 * auth_login, expiry_seconds, cache_expiry_mins}</code>.
 */
public class ApplicationDataVaultManager {

    /**
     * One logger shared by all instances.
     */
    private static Logger logger = LoggerFactory.getLogger(ApplicationDataVaultManager.class);

    private static final List<Class<? extends ApplicationDataVaultProviderInt>> PROVIDERS = List.of(
            ApplicationDataVaultProviderPropertiesFile.class,
            ApplicationDataVaultProviderAWSSecretsManager.class,
            ApplicationDataVaultProviderAzureKeyVault.class,
            ApplicationDataVaultProviderGoogleSecretsManager.class,
            ApplicationDataVaultProviderConjur.class);

    private List<ApplicationDataVaultProviderInt> itsProviders = new ArrayList<>();
    private List<DataVault> itsVaults = new ArrayList<>();
    private Map<String, CachedValue> itsCache = new HashMap<>();

    /**
     * Cache entry for one key; ExpiryMillis is the lifetime, counted from LoadedMillis.
     */
    private static class CachedValue {
        String Value;
        long LoadedMillis;
        long ExpiryMillis;
    }

    private ApplicationDataVaultManager() {}

    private static class SingletonHolder {
        /**
         * Built on first getInstance; JVM class initialisation makes this thread safe without
         * locking.
         */
        private static final ApplicationDataVaultManager instance = new ApplicationDataVaultManager();
    }

    public static ApplicationDataVaultManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * A new web client for each call, since callers set their own options on it; it sends no
     * authentication of its own (the providers add their tokens as headers).
     */
    public static WebClient getWebClient() {
        return new WebClient().setAuthProvider(new WebClientAuthNone());
    }

    public static DataVaultConfig loadConfigFromProperties(Properties theProperties) {
        String vaultList = ConfigurationManager.getProperty(theProperties, "data_vault_configurations", null);
        // An absent or blank list returns null, and configure(null) leaves no vaults, so isEnabled
        // is false.
        if (Util.isBlank(vaultList))
            return null;

        DataVaultConfig config = new DataVaultConfig();
        for (String id : Util.getColumns(vaultList, ',')) {
            // Empty entries such as in "a,,b" are skipped.
            if (Util.isBlank(id))
                continue;
            // Trimmed, so "a, b" reads the data_vault_b_* settings.
            id = id.trim();
            String prefix = "data_vault_" + id + "_";
            DataVault dv = new DataVault();
            dv.Name = id;
            dv.Provider = ConfigurationManager.getProperty(theProperties, prefix + "provider", null);
            dv.Reference = ConfigurationManager.getProperty(theProperties, prefix + "reference", null);
            dv.AuthMethod = ConfigurationManager.getProperty(theProperties, prefix + "auth_method", null);
            dv.ServiceContext = ConfigurationManager.getProperty(theProperties, prefix + "service_context", null);
            dv.API_Key = ConfigurationManager.getProperty(theProperties, prefix + "api_key", null);
            dv.AuthLogin = ConfigurationManager.getProperty(theProperties, prefix + "auth_login", null);
            dv.ExpirySeconds = ConfigurationManager.getPropertyInt(theProperties, prefix + "expiry_seconds", null);
            dv.CacheExpiryMins = ConfigurationManager.getPropertyInt(theProperties, prefix + "cache_expiry_mins", null);
            dv.setDefaultValues();
            config.DataVaults.add(dv);
        }
        return config;
    }

    /**
     * Creates and initialises a provider for each vault; a vault whose provider is unknown or fails
     * to initialise stops the configuration.
     */
    public synchronized void configure(DataVaultConfig theConfig) throws Exception {
        // Built in local lists and swapped in only at the end, so an unknown provider or a failed
        // initialise leaves the earlier configuration in force.
        List<ApplicationDataVaultProviderInt> providers = new ArrayList<>();
        List<DataVault> vaults = new ArrayList<>();

        if (theConfig != null && theConfig.DataVaults != null) {
            for (DataVault dv : theConfig.DataVaults) {
                dv.setDefaultValues();
                ApplicationDataVaultProviderInt provider = null;
                for (Class<? extends ApplicationDataVaultProviderInt> c : PROVIDERS) {
                    // Each vault gets its own new provider instance, even when two vaults share a
                    // provider ID.
                    ApplicationDataVaultProviderInt p = c.getDeclaredConstructor().newInstance();
                    // The provider ID is matched ignoring case and surrounding spaces.
                    if (p.getId().equalsIgnoreCase(Util.noNull(dv.Provider).trim())) {
                        provider = p;
                        break;
                    }
                }
                if (provider == null)
                    throw new Exception("Unknown data vault provider [" + dv.Provider + "] for data vault [" + dv.Name + "]");

                provider.initialise(dv);
                providers.add(provider);
                // Providers and vaults are added together, so index i of one belongs to index i of
                // the other; getValue relies on this.
                vaults.add(dv);
                Util_Logger.info(logger, "Configured data vault [%s] with provider [%s]", dv.Name, provider.getId());
            }
        }

        itsProviders = providers;
        itsVaults = vaults;
        // Cleared so values loaded from the earlier vaults are not served.
        itsCache = new HashMap<>();
    }

    public synchronized boolean isEnabled() {
        return !itsProviders.isEmpty();
    }

    /**
     * @return the value of the key from the first vault that holds it, or <code>null</code>
     */
    public synchronized String getValue(String theKey) {
        if (Util.isBlank(theKey) || itsProviders.isEmpty())
            return null;

        long now = System.currentTimeMillis();
        CachedValue cached = itsCache.get(theKey);
        // A CacheExpiryMins of 0 makes every entry stale at once, so each call goes back to the
        // source.
        if (cached != null && now - cached.LoadedMillis < cached.ExpiryMillis)
            return cached.Value;

        for (int i = 0; i < itsProviders.size(); i++) {
            // The second argument is true only when an expired entry exists for this key.
            String value = itsProviders.get(i).getValue(theKey, cached != null);
            if (value != null) {
                CachedValue cv = new CachedValue();
                cv.Value = value;
                cv.LoadedMillis = now;
                // The expiry of the vault that held the value, e.g. 5 minutes gives 300000 ms.
                cv.ExpiryMillis = itsVaults.get(i).CacheExpiryMins * 60000L;
                // Cached under the key alone, not per vault.
                itsCache.put(theKey, cv);
                return value;
            }
        }

        // Misses are not cached, so every lookup of a missing key queries all vaults again and
        // logs this warning.
        Util_Logger.warning(logger, "Unable to find [%s] in any data vault", theKey);
        return null;
    }
}
