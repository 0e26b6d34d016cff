package au.com.dorrodor.Common.DataVault;

/**
 * The members of a Google metadata server token response that are read. Field names match the
 * JSON keys; expires_in is in seconds.
 */
class GoogleTokenResponse {
    public String access_token;
    /**
     * Relative to when the response was received, not an epoch time.
     */
    public int expires_in;
}
