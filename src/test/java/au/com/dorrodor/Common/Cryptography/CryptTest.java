/*
 * Exercises Crypt with the key from the key file on the class path. It covers a round trip of
 * non-ASCII text, the decryption of ${encrypted:...} tokens while ConfigurationManager loads a
 * properties file, and the refusal of a wrong key or of damaged and malformed input. It also
 * switches the CryptProviderFactory algorithm between AES and DES. That last test restores the
 * default configuration in finally, because the factory is a singleton shared with the other
 * tests.
 */
package au.com.dorrodor.Common.Cryptography;

import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.Authentication.KeyManager;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Encrypted configuration values, keyed by the sample pdr_key.properties on the class path.
 */
class CryptTest {

	/**
	 * A key that differs from the class path key, so ciphertext made under one key must not
	 * decrypt under the other.
	 */
	static final String OTHER_KEY = "00112233445566778899AABBCCDDEEFF00112233445566778899AABBCCDDEEFF";

	@Test
	void encryptsAValueAndDecryptsItBack() throws Exception {
		Crypt crypt = Crypt.getInstance();
		String encrypted = crypt.encrypt("pässwörd with spaces");

		assertFalse(encrypted.contains("pässwörd"));
		// The ciphertext is expected to use only Base64 characters.
		assertTrue(encrypted.matches("[A-Za-z0-9+/=]+"), encrypted);
		assertEquals("pässwörd with spaces", crypt.decrypt(encrypted));
	}

	@Test
	void encryptedTokenInAPropertiesFileIsReadBackInPlainText() throws Exception {
		KeyManager.getInstance().loadKeyConfiguration();
		ConfigurationManager cm = ConfigurationManager.getInstance();
		cm.configure("encryptedValues.properties");

		assertEquals("s3cret", cm.getProperty("db_password"));
		// A token is expected to be decrypted both when it is the whole value and when it sits
		// inside a longer value, such as this JDBC URL.
		assertEquals("jdbc:postgresql://localhost:5432/pdr?user=pdr&password=s3cret", cm.getProperty("db_url"));
		// a token that does not decrypt is left as written
		assertEquals("${encrypted:aAjMf/UdUaztqcgmJZS3bdhjNTq90nw/20cIYLCo5blysQ==}", cm.getProperty("wrong_key_password"));
		assertEquals("${encrypted:not*base64}", cm.getProperty("malformed_password"));
	}

	@Test
	void wrongKeyOrDamagedValueIsRefused() throws Exception {
		String encrypted = Crypt.getInstance().encrypt("s3cret");
		Crypt other = CryptProviderFactory.getInstance().getProvider(OTHER_KEY);

		assertThrows(Exception.class, () -> other.decrypt(encrypted));
		char[] damaged = encrypted.toCharArray();
		// Swaps character 20 between 'A' and 'B' so it always changes, whatever it was; decryption
		// must then fail.
		damaged[20] = damaged[20] == 'A' ? 'B' : 'A';
		assertThrows(Exception.class, () -> Crypt.getInstance().decrypt(new String(damaged)));
		assertThrows(Exception.class, () -> Crypt.getInstance().decrypt("not*base64"));
		// "AAAA" is valid Base64 but must still be refused.
		assertThrows(Exception.class, () -> Crypt.getInstance().decrypt("AAAA"));
		// A key that is not hex makes encrypt throw.
		assertThrows(Exception.class, () -> CryptProviderFactory.getInstance().getProvider("not hex").encrypt("s3cret"));
	}

	@Test
	void desIsTheOtherAlgorithmAndOthersAreRejected() throws Exception {
		CryptProviderFactory factory = CryptProviderFactory.getInstance();
		String aesEncrypted = factory.getProvider(OTHER_KEY).encrypt("s3cret");
		CryptographyConfig des = new CryptographyConfig();
		// The name is given in lower case, yet getAlgorithm later reports "DES", so the name is
		// matched without regard to case.
		des.Algorithm = "des";
		try {
			factory.configure(des);
			Crypt crypt = factory.getProvider(OTHER_KEY);
			String encrypted = crypt.encrypt("s3cret");

			assertEquals("s3cret", crypt.decrypt(encrypted));
			// DES takes the first 64 bits of the key
			assertEquals("s3cret", factory.getProvider(OTHER_KEY.substring(0, 16)).decrypt(encrypted));
			// A DES provider cannot read text that was encrypted with AES.
			assertThrows(Exception.class, () -> crypt.decrypt(aesEncrypted));

			CryptographyConfig rc4 = new CryptographyConfig();
			rc4.Algorithm = "RC4";
			// An unsupported algorithm throws and leaves DES configured.
			assertThrows(Exception.class, () -> factory.configure(rc4));
			assertEquals("DES", factory.getAlgorithm());
		} finally {
			// A default CryptographyConfig brings the factory back to AES, which is checked after
			// the finally block.
			factory.configure(new CryptographyConfig());
		}
		assertEquals("AES", factory.getAlgorithm());
	}
}
