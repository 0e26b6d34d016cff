/*
 * Plain data holder of four public string fields, with no behaviour.
 */
package au.com.dorrodor.Common.Authentication;

class encryptedParameter {
	public String value;
	public String valuePlainText;
	public String original;
	public String replacement;
}
