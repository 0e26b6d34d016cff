package au.com.dorrodor.Common.DataVault;

/**
 * Body of the AWS Secrets Manager GetSecretValue request. Field names match the JSON keys.
 */
class AWSSecretRequest {
    /**
     * Renaming a field changes the JSON key sent.
     */
    public String SecretId;
    public String VersionStage;
}
