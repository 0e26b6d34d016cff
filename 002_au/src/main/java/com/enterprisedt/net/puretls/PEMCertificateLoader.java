package com.enterprisedt.net.puretls;

import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.x509.Certificate;
import com.enterprisedt.util.debug.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Utility class for loading certificates and private keys from PEM files.
 * Handles encrypted (PKCS#8, traditional) and unencrypted PEM formats.
 */
public class PEMCertificateLoader 
{
    /**
     * Shared by all callers; only used for debug output.
     */
    private static Logger logger = Logger.getLogger(PEMCertificateLoader.class.getSimpleName());

    /**
     * PEM key and certificate material
     */
    public static class PEMKeyMaterial 
    {
        /**
         * DER of the decrypted private key in whichever encoding the PEM held: PKCS#8 or the
         * traditional RSA, EC or DSA format.
         */
        public final byte[] privateKeyDER;
        public final byte[] publicKeyDER;
        /**
         * DER byte arrays in file order; the first entry supplies the public key.
         */
        public final Vector certificatesDER;

        public PEMKeyMaterial(byte[] privateKeyDER, byte[] publicKeyDER, Vector certificatesDER) 
        {
            this.privateKeyDER = privateKeyDER;
            this.publicKeyDER = publicKeyDER;
            this.certificatesDER = certificatesDER;
        }
    }

    /**
     * Load the private key and certificate chain from a PEM file.
     * 
     * @param in PEM stream to read from
     * @param password password to use to decrypt encrypted contents (may be null)
     * @return PEMKeyMaterial containing private key, public key, and certificates
     * @throws IOException if an error occurs during loading or parsing
     */
    public static PEMKeyMaterial loadPEMKeyAndCertificates(InputStream in, String password) 
            throws IOException 
    {
        // An empty password is treated as no password, so encrypted keys then fail with "Password
        // required".
        char[] passwordChars = (password != null && !password.isEmpty()) ? password.toCharArray() : null;
        byte[] privateKeyDER = null;
        
        // Read entire file into string for multiple passes
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        StringBuilder fileContent = new StringBuilder();
        String line;
        // readLine drops line endings, so each line is joined back with a newline so the text can
        // be re-parsed.
        while ((line = br.readLine()) != null) 
        {
            fileContent.append(line).append("\n");
        }
        
        // Try to load encrypted PKCS#8 first
        ByteArrayInputStream bais = new ByteArrayInputStream(fileContent.toString().getBytes());
        br = new BufferedReader(new InputStreamReader(bais));
        
        // Key formats are tried in a fixed order and the first found wins: encrypted PKCS#8, plain
        // PKCS#8, then traditional RSA, EC, DSA.
        byte[] data = PEMUtil.loadObject(br, "ENCRYPTED PRIVATE KEY");
        if (data != null) 
        {
            if (passwordChars == null) 
            {
                throw new IOException("Password required for encrypted PKCS#8 private key");
            }
            EncryptedPrivateKeyInfo encPrivKeyInfo = EncryptedPrivateKeyInfo.getInstance(data);
            privateKeyDER = PEMEncryptionUtil.decryptPKCS8(encPrivKeyInfo, passwordChars);
            logger.debug("Decrypted PKCS#8 encrypted private key (" + privateKeyDER.length + " bytes DER)");
        }
        
        // Try to load unencrypted PKCS#8
        if (privateKeyDER == null) 
        {
            bais = new ByteArrayInputStream(fileContent.toString().getBytes());
            br = new BufferedReader(new InputStreamReader(bais));
            data = PEMUtil.loadObject(br, "PRIVATE KEY");
            if (data != null) 
            {
                privateKeyDER = data;
                logger.debug("Loaded unencrypted PKCS#8 private key (" + privateKeyDER.length + " bytes DER)");
            }
        }
        
        // Try traditional RSA format
        if (privateKeyDER == null) 
        {
            privateKeyDER = loadTraditionalKey(fileContent.toString(), "RSA PRIVATE KEY", passwordChars);
        }
        
        // Try traditional EC format
        if (privateKeyDER == null) 
        {
            privateKeyDER = loadTraditionalKey(fileContent.toString(), "EC PRIVATE KEY", passwordChars);
        }
        
        // Try traditional DSA format
        if (privateKeyDER == null) 
        {
            privateKeyDER = loadTraditionalKey(fileContent.toString(), "DSA PRIVATE KEY", passwordChars);
        }
        
        if (privateKeyDER == null) 
        {
            throw new IOException("No private key found in PEM file");
        }

        // Load certificates
        bais = new ByteArrayInputStream(fileContent.toString().getBytes());
        br = new BufferedReader(new InputStreamReader(bais));
        
        Vector certificatesDER = new Vector();
        byte[] certBytes;
        // Collects every CERTIFICATE block until none remain.
        while ((certBytes = PEMUtil.loadObject(br, "CERTIFICATE")) != null) 
        {
            certificatesDER.addElement(certBytes);
            logger.debug("Loaded certificate (" + certBytes.length + " bytes DER)");
        }
        
        // A key without any certificate is rejected even when the key itself was loaded.
        if (certificatesDER.isEmpty()) 
        {
            throw new IOException("No certificates found in PEM file");
        }

        // Extract public key from first certificate
        byte[] publicKeyDER = null;
        try 
        {
            byte[] firstCert = (byte[]) certificatesDER.elementAt(0);
            Certificate cert = Certificate.getInstance(firstCert);
            // Assumes the first certificate matches the private key; this is not checked.
            publicKeyDER = cert.getSubjectPublicKeyInfo().getEncoded();
            logger.debug("Extracted public key from certificate (" + publicKeyDER.length + " bytes DER)");
        }
        catch (Exception e) 
        {
            throw new IOException("Failed to extract public key from certificate: " + e.getMessage());
        }

        return new PEMKeyMaterial(privateKeyDER, publicKeyDER, certificatesDER);
    }

    /**
     * Load a traditional (non-PKCS#8) private key from PEM.
     * 
     * @param pemContent the full PEM file content
     * @param keyType the "RSA PRIVATE KEY", "EC PRIVATE KEY", or "DSA PRIVATE KEY" tag
     * @param password password for decryption (may be null)
     * @return the decrypted DER-encoded private key, or null if not found
     * @throws IOException if decryption fails
     */
    private static byte[] loadTraditionalKey(String pemContent, String keyType, char[] password) 
            throws IOException 
    {
        // Parses the text again from the start, independent of any earlier pass.
        ByteArrayInputStream bais = new ByteArrayInputStream(pemContent.getBytes());
        BufferedReader br = new BufferedReader(new InputStreamReader(bais));
        
        PEMUtil.PEMData pemData = PEMUtil.loadObjectWithHeaders(br, keyType);
        if (pemData == null) 
        {
            return null;
        }
        
        byte[] keyDER = pemData.data;
        
        // Check if encrypted
        if (pemData.isEncrypted()) 
        {
            if (password == null) 
            {
                throw new IOException("Password required for encrypted " + keyType);
            }
            
            String dekInfo = pemData.getHeader("DEK-Info");
            if (dekInfo == null) 
            {
                throw new IOException("Encrypted key missing DEK-Info header");
            }
            
            // Parse DEK-Info: "algorithm,iv_hex"
            int commaIndex = dekInfo.indexOf(',');
            if (commaIndex == -1) 
            {
                throw new IOException("Invalid DEK-Info format: " + dekInfo);
            }
            
            String algorithm = dekInfo.substring(0, commaIndex).trim();
            String ivHex = dekInfo.substring(commaIndex + 1).trim();
            byte[] iv = PEMEncryptionUtil.parseIV(ivHex);
            
            keyDER = PEMEncryptionUtil.decryptTraditionalPEM(keyDER, algorithm, iv, password);
            logger.debug("Decrypted traditional " + keyType + " (" + keyDER.length + " bytes)");
        }
        else 
        {
            logger.debug("Loaded unencrypted traditional " + keyType + " (" + keyDER.length + " bytes)");
        }
        
        return keyDER;
    }
}
