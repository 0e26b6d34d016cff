package au.com.dorrodor.Common.DataVault;

/**
 * The members of a Google Secret Manager access response that are read. Field names match the
 * JSON keys; payload.data is Base64.
 */
class GoogleSecretResponse {
    public Payload payload;

    static class Payload {
        /**
         * Must be Base64 decoded to give the secret text.
         */
        public String data;
    }
}
