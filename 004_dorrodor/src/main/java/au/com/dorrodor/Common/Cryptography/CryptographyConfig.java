package au.com.dorrodor.Common.Cryptography;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Selects the cipher used for encrypted configuration values:
 * <pre>
 * 		&lt;Cryptography&gt;
 * 		  &lt;Algorithm&gt;AES&lt;/Algorithm&gt;&lt;---- AES (default) or DES
 * 		&lt;/Cryptography&gt;
 * </pre>
 * In a properties file the key is <code>cryptography_algorithm</code>.
 */
@XStreamAlias("Cryptography")
public class CryptographyConfig {

	public static final String ALGORITHM_AES = "AES";
	public static final String ALGORITHM_DES = "DES";

	public String Algorithm;

	public CryptographyConfig() {
		// A new instance is therefore always AES until changed.
		setDefaultValues();
	}

	public void setDefaultValues() {
		// Only fills in a missing value; it neither validates nor upper-cases.
		if (Algorithm == null || Algorithm.isBlank())
			Algorithm = ALGORITHM_AES;
	}

	/**
	 * XStream bypasses the constructor, so defaults are applied here.
	 */
	protected Object readResolve() {
		setDefaultValues();
		return this;
	}
}
