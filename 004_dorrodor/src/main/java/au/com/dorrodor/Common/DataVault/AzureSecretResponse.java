package au.com.dorrodor.Common.DataVault;

/**
 * The members of an Azure Key Vault secret response that are read. Field names match the JSON
 * keys; attributes.updated is in epoch seconds.
 */
class AzureSecretResponse {
    public String value;
    public Attributes attributes;

    static class Attributes {
        /**
         * Seconds since the epoch; multiply by 1000 for a Date.
         */
        public long updated;
    }
}
