package com.enterprisedt.net.puretls;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.EncryptionScheme;
import org.bouncycastle.asn1.pkcs.KeyDerivationFunc;
import org.bouncycastle.asn1.pkcs.PBES2Parameters;
import org.bouncycastle.asn1.pkcs.PBKDF2Params;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.RC2Engine;
import org.bouncycastle.crypto.generators.OpenSSLPBEParametersGenerator;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.util.DigestFactory;
import org.bouncycastle.util.encoders.Hex;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility class for decrypting PEM-encoded encrypted keys.
 *
 * PURPOSE: Support for encrypted PEM keys:
 * - Traditional PEM: RSA PRIVATE KEY (encrypted with CBC cipher)
 * - PKCS#8: ENCRYPTED PRIVATE KEY (PBES2 with PBKDF2)
 *
 * STRATEGY: Use existing BouncyCastle APIs where possible.
 *
 * Traditional PEM encryption uses OpenSSL's PBE (Password-Based Encryption)
 * with MD5 KDF.
 *
 * PKCS#8 encryption uses:
 * - PBKDF2 with SHA-1/SHA-256/SHA-384/SHA-512
 * - AES-128/192/256-CBC or 3DES-EDE3-CBC
 *
 */
public class PEMEncryptionUtil {

    /**
     * Cipher information: algorithm name, key length, IV length, and BlockCipher instance
     */
    private static class CipherInfo {
        final String algorithmName;
        final int keyLength;
        final int ivLength;
        final BlockCipher cipher;

        CipherInfo(String algorithmName, int keyLength, int ivLength, BlockCipher cipher) {
            this.algorithmName = algorithmName;
            this.keyLength = keyLength;
            this.ivLength = ivLength;
            this.cipher = cipher;
        }
    }

    /**
     * Map of cipher algorithm names to CipherInfo
     */
    private static final Map ciphersByName = new HashMap();

    static {
        // DES-CBC (single DES)
        ciphersByName.put("DES-CBC", new CipherInfo("DES-CBC", 64, 64, new DESEngine()));
        // DES-EDE3-CBC (triple DES)
        ciphersByName.put("DES-EDE3-CBC", new CipherInfo("DES-EDE3-CBC", 192, 64, new DESedeEngine()));
        // AES-128-CBC
        ciphersByName.put("AES-128-CBC", new CipherInfo("AES-128-CBC", 128, 128, new AESEngine()));
        // AES-192-CBC
        ciphersByName.put("AES-192-CBC", new CipherInfo("AES-192-CBC", 192, 128, new AESEngine()));
        // AES-256-CBC
        ciphersByName.put("AES-256-CBC", new CipherInfo("AES-256-CBC", 256, 128, new AESEngine()));
        // RC2-CBC (128-bit effective key)
        ciphersByName.put("RC2-CBC", new CipherInfo("RC2-CBC", 128, 64, new RC2Engine()));
        // RC2-64-CBC (64-bit key)
        ciphersByName.put("RC2-64-CBC", new CipherInfo("RC2-64-CBC", 64, 64, new RC2Engine()));
    }

    /**
     * Decrypt traditional PEM encrypted data
     *
     * @param encrypted Encrypted data (DER format after base64 decode)
     * @param cipherName Cipher algorithm name (e.g., "DES-EDE3-CBC", "AES-128-CBC")
     * @param iv IV from the DEK-Info header
     * @param password Password
     * @return Decrypted data
     * @throws IOException if decryption fails
     */
    public static byte[] decryptTraditionalPEM(byte[] encrypted, String cipherName, byte[] iv, char[] password)
            throws IOException {

        // Looks up the exact DEK-Info cipher name, case-sensitive; a name not in the table is
        // reported as unsupported before any key derivation runs.
        CipherInfo cipherInfo = (CipherInfo)ciphersByName.get(cipherName);
        if (cipherInfo == null) {
            throw new IOException("Unsupported encryption algorithm: " + cipherName);
        }

        // Derive key using BouncyCastle OpenSSL PBE with MD5; the salt is the first 8 bytes of the IV
        OpenSSLPBEParametersGenerator gen = new OpenSSLPBEParametersGenerator();
        // The password is converted as PKCS#5 bytes and is never cleared from memory here.
        byte[] passwordBytes = PBEParametersGenerator.PKCS5PasswordToBytes(password);
        byte[] salt = iv;
        // For the AES entries the IV is 16 bytes, but the OpenSSL scheme salts with only its first
        // 8. For the DES and RC2 entries the whole 8-byte IV already is the salt. A null IV passes
        // through unchanged.
        if (iv != null && iv.length > 8) {
            salt = new byte[8];
            System.arraycopy(iv, 0, salt, 0, 8);
        }
        gen.init(passwordBytes, salt);

        // The key length is in bits, as in the table: 192 asks for 24 bytes of MD5-derived key
        // material.
        KeyParameter key = (KeyParameter)gen.generateDerivedParameters(cipherInfo.keyLength);
        // The full IV, not the truncated salt, seeds CBC, so its length must match the cipher
        // block size (8 for DES and RC2, 16 for AES).
        CipherParameters params = new ParametersWithIV(key, iv);

        // Decrypt using CBC mode with PKCS#7 padding
        BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(
            new CBCBlockCipher(cipherInfo.cipher));

        // The BlockCipher held in the shared static table is wrapped and re-initialised on each
        // call. Concurrent calls with the same cipher name therefore share one engine instance.
        cipher.init(false, params);  // false = decrypt

        try {
            // getOutputSize gives an upper bound that still includes the padding bytes. The true
            // plaintext length is known only after doFinal strips the padding.
            byte[] buffer = new byte[cipher.getOutputSize(encrypted.length)];
            int bytesProcessed = cipher.processBytes(encrypted, 0, encrypted.length, buffer, 0);
            // doFinal checks and removes the PKCS#7 padding. A wrong password usually shows up
            // here as a bad-padding error, which is rethrown as IOException.
            bytesProcessed += cipher.doFinal(buffer, bytesProcessed);

            // Copy result to exact-sized array
            byte[] result = new byte[bytesProcessed];
            System.arraycopy(buffer, 0, result, 0, bytesProcessed);
            return result;
        } catch (InvalidCipherTextException e) {
            throw new IOException("Decryption failed: " + e.getMessage(), e);
        }
    }

    /**
     * Decrypt PKCS#8 encrypted private key (PBES2)
     *
     * @param encryptedPrivateKeyInfo ASN.1 EncryptedPrivateKeyInfo
     * @param password Password
     * @return Decrypted PrivateKeyInfo in DER format
     * @throws IOException if decryption fails
     */
    public static byte[] decryptPKCS8(EncryptedPrivateKeyInfo encryptedPrivateKeyInfo, char[] password)
            throws IOException {

        // Only PBES2 is accepted. PBES1 and PKCS#12 PBE algorithm identifiers end in the
        // unsupported-algorithm IOException.
        AlgorithmIdentifier encryptionAlgorithm = encryptedPrivateKeyInfo.getEncryptionAlgorithm();

        byte[] encryptedData = encryptedPrivateKeyInfo.getEncryptedData();

        // Determine PBE algorithm and extract parameters
        if (encryptionAlgorithm.getAlgorithm().equals(PKCSObjectIdentifiers.id_PBES2)) {
            // PBES2: PBKDF2 + AES/3DES
            return decryptPBES2(encryptedData, encryptionAlgorithm, password);
        } else {
            throw new IOException("Unsupported PKCS#8 encryption algorithm: " +
                                encryptionAlgorithm.getAlgorithm());
        }
    }

    /**
     * Decrypt PBES2 encrypted data (PKCS#8 standard)
     *
     * @param encrypted Encrypted data
     * @param pbes2Params PBES2 parameters (AlgorithmIdentifier)
     * @param password Password
     * @return Decrypted data
     * @throws IOException if decryption fails
     */
    private static byte[] decryptPBES2(byte[] encrypted, AlgorithmIdentifier pbes2Params, char[] password)
            throws IOException {

        // Fails inside the ASN.1 library if the parameters are not a PBES2 sequence; that failure
        // is not wrapped as IOException.
        PBES2Parameters pbes2 = PBES2Parameters.getInstance(pbes2Params.getParameters());

        // Extract PBKDF2 parameters
        KeyDerivationFunc kdf = pbes2.getKeyDerivationFunc();
        if (!kdf.getAlgorithm().equals(PKCSObjectIdentifiers.id_PBKDF2)) {
            throw new IOException("Unsupported KDF algorithm: " + kdf.getAlgorithm());
        }

        PBKDF2Params pbkdf2Params = PBKDF2Params.getInstance(kdf.getParameters());
        byte[] salt = pbkdf2Params.getSalt();
        // intValue silently truncates an iteration count larger than an int can hold.
        int iterations = pbkdf2Params.getIterationCount().intValue();

        // Select the PRF digest by OID
        Digest digest;
        AlgorithmIdentifier digestAlgId = pbkdf2Params.getPrf();
        String digestOID = digestAlgId.getAlgorithm().getId();
        // The first comparison uses the OID string, while the second compares the whole
        // AlgorithmIdentifier with an OID object. A PRF not listed below falls back to HMAC-SHA1
        // instead of failing, so an unknown PRF yields a wrong key and a padding error, not an
        // unsupported-algorithm message.
        if (digestOID.equals("1.2.840.113549.2.7") || digestAlgId.equals(PKCSObjectIdentifiers.id_hmacWithSHA1)) {
            // SHA-1
            digest = DigestFactory.createSHA1();
        } else if (digestOID.equals("1.2.840.113549.2.9")) {
            // SHA-256
            digest = DigestFactory.createSHA256();
        } else if (digestOID.equals("1.2.840.113549.2.10")) {
            // SHA-384
            digest = DigestFactory.createSHA384();
        } else if (digestOID.equals("1.2.840.113549.2.11")) {
            // SHA-512
            digest = DigestFactory.createSHA512();
        } else {
            // Unknown digest algorithm - fall back to SHA-1
            digest = DigestFactory.createSHA1();
        }

        // Extract encryption scheme parameters
        EncryptionScheme encryptionScheme = pbes2.getEncryptionScheme();
        // The cipher OID decides both the engine and the derived key length. The IV is read from
        // the scheme parameters as an OCTET STRING, so parameter forms other than an octet string
        // are not accepted.
        String cipherOID = encryptionScheme.getAlgorithm().getId();

        // Map cipher OID to cipher and key length
        byte[] iv;
        int keyLengthBits;
        BlockCipher blockCipher;

        if (cipherOID.equals(PKCSObjectIdentifiers.des_EDE3_CBC.getId())) {
            // 3DES-CBC
            blockCipher = new DESedeEngine();
            // 192 bits means 24 bytes of PBKDF2 output, covering three DES keys.
            keyLengthBits = 192;
            ASN1OctetString ivOctets = ASN1OctetString.getInstance(encryptionScheme.getParameters());
            iv = ivOctets.getOctets();

        } else if (cipherOID.equals("2.16.840.1.101.3.4.1.2")) {
            // AES-128-CBC
            blockCipher = new AESEngine();
            keyLengthBits = 128;
            ASN1OctetString ivOctets = ASN1OctetString.getInstance(encryptionScheme.getParameters());
            iv = ivOctets.getOctets();

        } else if (cipherOID.equals("2.16.840.1.101.3.4.1.22")) {
            // AES-192-CBC
            blockCipher = new AESEngine();
            keyLengthBits = 192;
            ASN1OctetString ivOctets = ASN1OctetString.getInstance(encryptionScheme.getParameters());
            iv = ivOctets.getOctets();

        } else if (cipherOID.equals("2.16.840.1.101.3.4.1.42")) {
            // AES-256-CBC
            blockCipher = new AESEngine();
            keyLengthBits = 256;
            ASN1OctetString ivOctets = ASN1OctetString.getInstance(encryptionScheme.getParameters());
            iv = ivOctets.getOctets();

        } else {
            // DES-CBC, RC2 and every other scheme end here, even though the traditional-PEM table
            // accepts DES-CBC and RC2.
            throw new IOException("Unsupported encryption scheme: " + cipherOID);
        }

        // Derive key using PBKDF2
        PKCS5S2ParametersGenerator pbkdf2Gen = new PKCS5S2ParametersGenerator(digest);
        byte[] passwordBytes = PBEParametersGenerator.PKCS5PasswordToBytes(password);
        pbkdf2Gen.init(passwordBytes, salt, iterations);

        // PBKDF2 output length follows the cipher; for example, 256 bits with SHA-256 takes one
        // block, and with SHA-1 it takes two 20-byte blocks truncated to 32 bytes.
        KeyParameter keyParam = (KeyParameter)pbkdf2Gen.generateDerivedParameters(keyLengthBits);

        // Decrypt using CBC mode with PKCS#7 padding
        BufferedBlockCipher cipher = new PaddedBufferedBlockCipher(
            new CBCBlockCipher(blockCipher));

        // The IV length must equal the block size, which is 8 for 3DES and 16 for AES, or init
        // rejects it.
        cipher.init(false, new ParametersWithIV(keyParam, iv));

        try {
            byte[] buffer = new byte[cipher.getOutputSize(encrypted.length)];
            int bytesProcessed = cipher.processBytes(encrypted, 0, encrypted.length, buffer, 0);
            bytesProcessed += cipher.doFinal(buffer, bytesProcessed);

            // Copy to exact-sized array
            byte[] result = new byte[bytesProcessed];
            System.arraycopy(buffer, 0, result, 0, bytesProcessed);
            return result;
        } catch (InvalidCipherTextException e) {
            throw new IOException("PKCS#8 decryption failed: " + e.getMessage(), e);
        }
    }

    /**
     * Parse hex-encoded IV from PEM header
     *
     * @param ivHex Hex-encoded IV (e.g., "0123456789ABCDEF")
     * @return IV bytes
     */
    public static byte[] parseIV(String ivHex) {
        // Hex text from the DEK-Info value, such as 16 hex digits giving an 8-byte IV.
        return Hex.decode(ivHex);
    }
}
