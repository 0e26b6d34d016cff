package au.com.dorrodor.Common.DataVault;

/**
 * Interface for proprietary Data Vaults
 */
public interface ApplicationDataVaultProviderInt
{
    /**
     * Gets the provider identifier
     *
     * @return provider identifier
     */
    public String getId();

    /**
     * Constructs and configures the provider
     *
     * @throws Exception if error is encountered that precludes the provider from being used
     */
    public void initialise(DataVault theConfig) throws Exception;

    /**
     * Returns a named value from a vault
     *
     * @param theKey the sought key
     * @param reloadFromSource true if a reload, from source, is to be attempted
     * @return <code>null</code> if the value cannot be extracted
     */
    public String getValue(String theKey,boolean reloadFromSource);
}
