package au.com.dorrodor.Common.Cryptography;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Authentication.KeyListenerInt;
import au.com.dorrodor.Common.Authentication.KeyManager;
import au.com.dorrodor.Common.Authentication.KeyTypeEnum;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts configuration values (the text of ${encrypted:...} tokens).
 * <p>
 * The key is a string of hexadecimal digits: the shared instance takes the KeyManager "hash" key
 * (and follows its updates), a provider from CryptProviderFactory.getProvider has its own. The
 * algorithm is AES (AES/GCM, key of 128, 192 or 256 bits) or DES (DES/CBC/PKCS5Padding, the first
 * 64 bits of the key). The encrypted form is Base64 of a random IV followed by the cipher text.
 */
public class Crypt implements KeyListenerInt {

	/**
	 * 128 bits is the largest GCM tag. Changing the tag or IV sizes makes existing values
	 * impossible to decrypt.
	 */
	private static final int GCM_TAG_BITS = 128;
	private static final int GCM_IV_BYTES = 12;
	private static final int DES_IV_BYTES = 8;

	private static final SecureRandom RANDOM = new SecureRandom();

	/** Null for the shared instance, which uses the algorithm configured in CryptProviderFactory. */
	private final String itsAlgorithm;
	private String itsKey;
	private boolean itsListening;

	/**
	 * The shared instance starts without listening and gets its key from KeyManager on first use.
	 */
	private Crypt() {
		itsAlgorithm = null;
	}

	Crypt(String theAlgorithm, String theKey) {
		itsAlgorithm = theAlgorithm;
		itsKey = theKey;
		// A provider instance never registers with KeyManager, so getKey uses its own key as
		// given.
		itsListening = true;
	}

	private static class SingletonHolder {
		private static final Crypt instance = new Crypt();
	}

	public static Crypt getInstance() {
		return SingletonHolder.instance;
	}

	@Override
	public KeyTypeEnum getKeyType() {
		return KeyTypeEnum.HASH;
	}

	@Override
	public synchronized void updatedKey(String theKeyValue, Date theModifiedDate) throws ApplicationException {
		itsKey = theKeyValue;
	}

	public String encrypt(String thePlainText) throws Exception {
		String algorithm = getAlgorithm();
		boolean aes = algorithm.equals(CryptographyConfig.ALGORITHM_AES);
		// A fresh random IV on every call, so the same text encrypts differently each time.
		byte[] iv = new byte[aes ? GCM_IV_BYTES : DES_IV_BYTES];
		RANDOM.nextBytes(iv);

		Cipher cipher = getCipher(algorithm, Cipher.ENCRYPT_MODE, iv);
		byte[] encrypted = cipher.doFinal(thePlainText.getBytes(StandardCharsets.UTF_8));

		// For example, AES of 5 bytes gives 12 IV + 5 + 16 tag = 33 bytes, which is 44 Base64
		// characters.
		return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
	}

	public String decrypt(String theEncryptedText) throws Exception {
		String algorithm = getAlgorithm();
		boolean aes = algorithm.equals(CryptographyConfig.ALGORITHM_AES);
		int ivLength = aes ? GCM_IV_BYTES : DES_IV_BYTES;

		byte[] data;
		try {
			data = Base64.getDecoder().decode(theEncryptedText.trim());
		} catch (IllegalArgumentException e) {
			throw new Exception("Invalid encrypted value, expecting Base64 text: " + e.getMessage(), e);
		}
		// At least one byte must follow the IV.
		if (data.length <= ivLength)
			throw new Exception("Invalid encrypted value, too short");

		Cipher cipher = getCipher(algorithm, Cipher.DECRYPT_MODE, Arrays.copyOf(data, ivLength));
		try {
			return new String(cipher.doFinal(data, ivLength, data.length - ivLength), StandardCharsets.UTF_8);
		} catch (Exception e) {
			// With GCM, a wrong key or an altered byte fails the tag check here instead of giving
			// wrong text.
			throw new Exception("Unable to decrypt value, wrong key or damaged value", e);
		}
	}

	private String getAlgorithm() {
		return (itsAlgorithm != null) ? itsAlgorithm : CryptProviderFactory.getInstance().getAlgorithm();
	}

	private Cipher getCipher(String theAlgorithm, int theMode, byte[] theIV) throws Exception {
		byte[] key;
		try {
			key = HexFormat.of().parseHex(getKey());
		} catch (IllegalArgumentException e) {
			throw new Exception("Invalid encryption key, expecting hexadecimal digits", e);
		}

		SecretKey secretKey;
		AlgorithmParameterSpec params;
		Cipher cipher;
		if (theAlgorithm.equals(CryptographyConfig.ALGORITHM_AES)) {
			// AES takes 16, 24 or 32 key bytes (32, 48 or 64 hex digits); any other length fails
			// in init.
			secretKey = new SecretKeySpec(key, "AES");
			params = new GCMParameterSpec(GCM_TAG_BITS, theIV);
			cipher = Cipher.getInstance("AES/GCM/NoPadding");
		} else {
			// DESKeySpec uses only the first 8 bytes; fewer than 8 throw InvalidKeyException.
			secretKey = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key));
			params = new IvParameterSpec(theIV);
			cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		}
		cipher.init(theMode, secretKey, params);
		return cipher;
	}

	/**
	 * The shared instance registers with KeyManager on first use (loading the key file if nothing
	 * has loaded it), which hands it the current key and later changes.
	 */
	private synchronized String getKey() throws Exception {
		if (!itsListening) {
			KeyManager km = KeyManager.getInstance();
			if (km.getKeyFileLastModifiedDate() == null)
				km.loadKeyConfiguration();
			try {
				// The result is unused: a NullPointerException here is taken to mean that no keys
				// were loaded.
				km.getEncryptionKey();
			} catch (NullPointerException e) {
				throw new Exception("No keys loaded from " + KeyManager.PROPERTY_KEY_FILE, e);
			}
			// addListener hands over the current key through updatedKey, which re-enters this lock
			// on the same thread.
			km.addListener(this);
			itsListening = true;
		}
		if (itsKey == null || itsKey.isBlank())
			throw new Exception("Missing HASH key");
		return itsKey;
	}
}
