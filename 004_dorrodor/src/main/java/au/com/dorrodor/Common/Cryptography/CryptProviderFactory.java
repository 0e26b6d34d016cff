package au.com.dorrodor.Common.Cryptography;

import au.com.dorrodor.Common.Application.ConfigurationManager;

import java.util.Properties;

/**
 * Holds the configured algorithm for encrypted configuration values and hands out Crypt
 * providers for it: the shared one (Crypt.getInstance, keyed from KeyManager) or one for a given
 * key.
 */
public class CryptProviderFactory {

	/**
	 * Starts as AES, so getProvider works before configure is called.
	 */
	private CryptographyConfig itsConfig = new CryptographyConfig();

	private CryptProviderFactory() {}

	private static class SingletonHolder {
		/**
		 * Built on first getInstance; JVM class initialisation makes this thread safe without
		 * locking.
		 */
		private static final CryptProviderFactory instance = new CryptProviderFactory();
	}

	public static CryptProviderFactory getInstance() {
		return SingletonHolder.instance;
	}

	public static CryptographyConfig loadConfigFromProperties(Properties theProperties) {
		CryptographyConfig c = new CryptographyConfig();
		// Falls back to AES when the property is absent; the value is not checked here, only in
		// configure.
		c.Algorithm = ConfigurationManager.getProperty(theProperties, "cryptography_algorithm", CryptographyConfig.ALGORITHM_AES);
		c.setDefaultValues();
		return c;
	}

	public synchronized void configure(CryptographyConfig theConfig) throws Exception {
		// A null config means the default, AES.
		CryptographyConfig c = (theConfig == null) ? new CryptographyConfig() : theConfig;
		c.setDefaultValues();
		// Compared ignoring case, then stored upper case, so getAlgorithm always returns "AES" or
		// "DES".
		if (!c.Algorithm.equalsIgnoreCase(CryptographyConfig.ALGORITHM_AES) && !c.Algorithm.equalsIgnoreCase(CryptographyConfig.ALGORITHM_DES))
			throw new Exception("Invalid cryptography algorithm [" + c.Algorithm + "], expecting AES or DES");
		c.Algorithm = c.Algorithm.toUpperCase();
		// Assigned only after validation, so a refused algorithm leaves the earlier setting in
		// force.
		itsConfig = c;
	}

	public String getAlgorithm() {
		return itsConfig.Algorithm;
	}

	/**
	 * A provider for the configured algorithm that encrypts with the given key.
	 *
	 * @param theKey the key as hexadecimal digits
	 */
	public Crypt getProvider(String theKey) {
		// A new Crypt for each call.
		return new Crypt(itsConfig.Algorithm, theKey);
	}
}
