package au.com.dorrodor.Common.DataVault;

/**
 * The members of an Azure managed identity token response that are read. Field names match the
 * JSON keys; expires_on is in epoch seconds.
 */
class AzureTokenResponse {
    public String access_token;
    /**
     * An absolute time in epoch seconds, not a duration.
     */
    public long expires_on;
}
