package au.com.dorrodor.Common.DataVault;

/**
 * The members of the AWS Secrets Manager GetSecretValue response that are read. Field names match
 * the JSON keys; CreatedDate is in epoch seconds.
 */
class AWSSecretResponse {
    public String SecretString;
    /**
     * A double, since the value may carry fractions of a second; multiply by 1000 for
     * milliseconds.
     */
    public double CreatedDate;
}
