package au.com.dorrodor.Common.Authentication;

/**
 * The keys held in the key file; each label is the property name of that key.
 */
public enum KeyTypeEnum {
	HMAC("hmac"),
	HASH("hash"),
	KSPWD("kspwd");

	/**
	 * Changing a label changes which key file property is read.
	 */
	private final String label;

	KeyTypeEnum(String theLabel) {
		label = theLabel;
	}

	public String getLabel() {
		return label;
	}
}
