package au.com.dorrodor.Common.Authentication;

/**
 * The members of a Google service account key file that the JWT bearer grant needs. Field names
 * match the JSON keys they are mapped from.
 */
class GoogleServiceAccountKeyParameters {
	/**
	 * Renaming a field breaks its mapping from the key file's JSON.
	 */
	public String client_email;
	public String private_key;
	public String private_key_id;
}
