package com.enterprisedt.net.puretls;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import com.enterprisedt.net.puretls.sslg.SSLContextInt;
import com.enterprisedt.util.debug.Logger;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.util.Hashtable;
import java.util.Vector;

public class SSLContext extends SSLContextInt  {

	private static Logger logger = Logger.getLogger("SSLContext");

	private Hashtable<String, SSLSessionData> sessions = new Hashtable<>();

	Vector rootCertificates = new Vector();

	// Client certificate and private key (DER-encoded)
	Vector certificateChain = null;
	byte[] privateKeyDer = null;

	// Public key in DER format
	byte[] publicKeyDer = null;

	// Remote IP Address
	private String remoteIpAddress ;

	private SSLPeerCertVerifier verifier = null;

	public SSLContext() {
		// Providers are registered before any context is used.
		com.enterprisedt.net.puretls.LoadProviders.init();
	}

  	public void setPrivateKey(PrivateKey pk) {
    	if (pk != null) {
      		// getEncoded may return null for keys that have no encoding, which leaves
      		// privateKeyDer null.
      		privateKeyDer = pk.getEncoded();
    	} else {
      		privateKeyDer = null;
    	}
  	}

  	public void setPublicKey(PublicKey pk) {
    	if (pk != null) publicKeyDer = pk.getEncoded();
    	else publicKeyDer = null;
  	}

	public void setPublicKeyFromCert(byte[] certificate) throws IOException {
	
		try {
			Certificate cert = Certificate.getInstance(certificate);
			// Stores the SubjectPublicKeyInfo DER, the same form PublicKey.getEncoded produces for
			// standard keys.
			publicKeyDer = cert.getSubjectPublicKeyInfo().getEncoded();
		} catch (Exception e) {
			throw new IOException("Failed to extract public key from certificate: " + e.getMessage());
		}
	}

	/**
	* Set certificate chain.
	*
	* Accepts Vector of byte[] (DER-encoded certificates) or java.security.cert.Certificate objects.
	* When java.security.cert.Certificate objects are passed, they are automatically converted to DER.
	*
	* @param chain Vector of byte[] (DER) or java.security.cert.Certificate objects
	* @throws IOException if chain contains unsupported types or encoding fails
	*/
	public void setCertificateChain(Vector chain) throws IOException {
	
		if (chain == null) {
			certificateChain = null;
			return;
		}
	
		// Always builds a new Vector, so later changes to the caller's chain do not affect this
		// context; the byte arrays themselves are shared, not copied.
		certificateChain = new Vector<>();
	
		for (int i = 0; i < chain.size(); i++) {
	
			Object cert = chain.elementAt(i);
	
			if (cert instanceof byte[]) {
	
				certificateChain.addElement(cert);
	
			} else if (cert instanceof java.security.cert.Certificate) {
	
				try {
					java.security.cert.Certificate javaCert = (java.security.cert.Certificate)
					cert;
					certificateChain.addElement(javaCert.getEncoded());
				} catch (CertificateException e) {
					throw new IOException("Failed to encode certificate: " + e.getMessage());
				}
	
			} else {
	
				// An unsupported element aborts part-way, leaving certificateChain holding only
				// the elements converted so far.
				throw new IOException("Unsupported certificate type in chain: " +
				cert.getClass().getName());
	
			}
		}
	}

	@Override
	public void loadPKCS12File(String filename, String password) {
		throw new InternalError("Not implemented");
	}

	@Override
	public void loadEAYKeyFile(String filename, String password) throws FileNotFoundException, IOException {
		throw new IOException("loadEAYKeyFile is deprecated. Use loadPEMCertificate() instead.");
	}

	@Override
	public void loadEAYKeyFile(InputStream inputStream, String password) throws IOException {
		throw new IOException("loadEAYKeyFile is deprecated. Use loadPEMCertificate() instead.");
	}

	/**
	 * Load certificate and private key from PEM file.
	 *
	 * This is the recommended method for loading PEM certificates.
	 *
	 * @param filename Path to PEM file
	 * @param password Password for encrypted PEM files (null for unencrypted)
	 * @throws FileNotFoundException if file not found
	 * @throws IOException if parsing or decryption fails
	 */
	public void loadPEMCertificate(String filename, String password) throws FileNotFoundException, IOException {
		FileInputStream inputStream = new FileInputStream(filename);
		try {
			loadPEMCertificate(inputStream, password);
		} finally {
			inputStream.close();
		}
	}

	/**
	 * Load certificate and private key from PEM InputStream.
	 *
	 * This is the recommended method for loading PEM certificates.
	 *
	 * @param inputStream InputStream containing PEM data
	 * @param password Password for encrypted PEM files (null for unencrypted)
	 * @throws IOException if parsing or decryption fails
	 */
	public void loadPEMCertificate(InputStream inputStream, String password) throws IOException {
		// The key, public key and chain are all replaced together from the loader result.
		PEMCertificateLoader.PEMKeyMaterial keyMaterial = PEMCertificateLoader.loadPEMKeyAndCertificates(inputStream, password);

		// Store DER-encoded private key
		privateKeyDer = keyMaterial.privateKeyDER;

		// Store DER-encoded public key
		publicKeyDer = keyMaterial.publicKeyDER;

		// Store DER-encoded certificate chain
		certificateChain = keyMaterial.certificatesDER;

		// Throws NullPointerException if the loader produced a null chain.
		logger.debug("Loaded PEM certificate with " + certificateChain.size() + " certificate(s)");
	}

	/**
	 * Set client certificate chain and private key from JCE objects.
	 *
	 * Converts the certificates and key to DER format internally.
	 *
	 * @param chain Certificate chain (the client certificate is the last element)
	 * @param privateKey JCE PrivateKey (from KeyFactory or KeyStore)
	 * @throws CertificateException if conversion fails
	 */
	public void setClientCertPrivKey(java.security.cert.Certificate[] chain,
									 PrivateKey privateKey)
		throws CertificateException {

		try {
			// Convert certificate chain to DER format
			certificateChain = new Vector();
			for (int i = 0; i < chain.length; i++) {
				// The chain is stored in the given order without validation.
				certificateChain.addElement(chain[i].getEncoded());
			}

			// Extract public key from the last certificate (client cert)
			publicKeyDer = chain[chain.length - 1].getPublicKey().getEncoded();

			// Convert private key to DER format
			privateKeyDer = privateKey.getEncoded();

			logger.debug("Set client certificate and private key (converted to DER format)");

		} catch (Exception e) {
			throw new CertificateException(
				"Failed to convert keys/certificates to DER: " + e.getMessage());
		}
	}

	@Override
	public void loadRootCertificates(String filename) throws FileNotFoundException, IOException {
		FileInputStream fIS = new FileInputStream(filename);
		loadRootCertificates(fIS);
		// Not in a finally block, so the stream stays open if loading throws.
		fIS.close();
	}

	@Override
	public void loadRootCertificates(InputStream byteArrayInputStream) throws IOException {
		// Uses the platform default charset, which is enough for ASCII PEM text.
		BufferedReader reader = new BufferedReader(new InputStreamReader(byteArrayInputStream));

		// Reads every CERTIFICATE block until none remain; other PEM types are skipped, and
		// certificates are appended to any loaded before.
		while (true) {
	
			byte[] buffer = PEMUtil.loadObject(reader, "CERTIFICATE");
	
			if (buffer == null) return;
	
			SSLDebug.debug(16, "Loading root", buffer);
	
			rootCertificates.addElement(buffer);
		}
	}
	
	public void setRootCertificates( Vector vector ) {
		// Replaces the list by reference, so later changes by the caller show through.
		this.rootCertificates = vector;
	}

	Vector getRootCertificates() {
		return rootCertificates;
	}

	/**
	 * Get certificate chain (DER-encoded).
	 *
	 * @return Vector of byte[] DER-encoded certificates, or null if not set
	 */
	Vector getCertificateChain() {
		return certificateChain;
	}

	/**
	 * Get private key parameters.
	 *
	 * Converts the DER-encoded private key to key parameters using BouncyCastle.
	 *
	 * @return Private key parameters, or null if not set or not convertible
	 */
	AsymmetricKeyParameter getPrivateKeyParameters() {
		if (privateKeyDer == null) return null;

		try {
			// Parse PKCS#8 PrivateKeyInfo and convert to key parameters
			return PrivateKeyFactory.createKey(PrivateKeyInfo.getInstance(privateKeyDer));
		} catch (Exception e) {
			logger.error("Failed to convert private key from DER: " + e.getMessage());
			return null;
		}
	}

	public void setRemoteIPAddress(String remoteHome) {
		this.remoteIpAddress = remoteHome ;
	}

	public String getRemoteIPAddress() {
		return this.remoteIpAddress;
	}

	synchronized void storeSession(SSLSessionData sessionData) {
		logger.debug("Storing session under IP address " + sessionData.getIPAddress());
		// Sessions are keyed only by IP address, so a newer session for the same address replaces
		// the older one.
		this.sessions.put(sessionData.getIPAddress(), sessionData);
	}

	synchronized SSLSessionData loadSession(String ipAddr) {
		SSLSessionData sessionData = this.sessions.get(ipAddr);

		if (sessionData != null) {
	
			// An expired entry is removed on lookup and treated as a miss.
			if (!sessionData.isExpired())
	
			return sessionData;
	
			else expireSession(sessionData.getIPAddress());
		}
	
		return null;
	}

	synchronized void expireSession(String ipAddress) {
		logger.debug("Expiring session" + ipAddress);
		this.sessions.remove(ipAddress);
	}

	/**
	 * @return Returns the verifier.
	 */
	public SSLPeerCertVerifier getVerifier() {
		return verifier;
	}
	/**
	 * @param verifier The verifier to set.
	 */
	public void setVerifier(SSLPeerCertVerifier verifier) {
		this.verifier = verifier;
	}
}
