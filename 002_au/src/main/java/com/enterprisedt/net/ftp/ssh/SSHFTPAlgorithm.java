/*
 * Keeps a fixed registry of SSH algorithm descriptors, each pairing a protocol name string with
 * one of five integer categories (cipher, compression, key exchange, key pair, MAC). The public
 * constants are built when the class loads, and the static block then registers each one in a
 * Hashtable keyed by its name. The three lookup methods read only that table: one returns every
 * entry, one filters by category, and one finds a single entry by exact name. The constants and
 * the table field must stay declared above the static block, because Java runs static initializers
 * in textual order.
 */
package com.enterprisedt.net.ftp.ssh;

import com.enterprisedt.net.j2ssh.transport.kex.DhGroup14Sha1;
import com.enterprisedt.net.j2ssh.transport.kex.DhGroup14Sha256;
import com.enterprisedt.net.j2ssh.transport.kex.DhGroup16Sha512;
import com.enterprisedt.net.j2ssh.transport.kex.DhGroup18Sha512;
import com.enterprisedt.net.j2ssh.transport.kex.DhGroup1Sha1;
import com.enterprisedt.net.j2ssh.transport.kex.DhGroupExchangeSha1;
import com.enterprisedt.net.j2ssh.transport.kex.DhGroupExchangeSha256;
import com.enterprisedt.net.j2ssh.transport.kex.ECDHSha2Nistp256;
import com.enterprisedt.net.j2ssh.transport.kex.ECDHSha2Nistp384;
import com.enterprisedt.net.j2ssh.transport.kex.ECDHSha2Nistp521;
import com.enterprisedt.net.j2ssh.transport.publickey.SshKeyPairFactory;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Enumerates the algorithm types supported either during the SSH transport
 * protocol or for user authentication.
 *
 */
public class SSHFTPAlgorithm {
    /** Algorithm type */
    public static final int CIPHER = 0;

    /** Algorithm type */
    public static final int COMPRESSION = 1;

    /** Algorithm type */
    public static final int KEY_EXCHANGE = 2;

    /** Algorithm type */
    public static final int KEY_PAIR = 3;

    /** Algorithm type */
    public static final int MAC = 4;

    /**
     * Cipher entries; each code is the exact name string used as the lookup key in getAlgorithm.
     */
    public static final SSHFTPAlgorithm CIPHER_3DES_CBC = new SSHFTPAlgorithm(
            "3des-cbc", SSHFTPAlgorithm.CIPHER);

    public static final SSHFTPAlgorithm CIPHER_BLOWFISH_CBC = new SSHFTPAlgorithm(
            "blowfish-cbc", SSHFTPAlgorithm.CIPHER);

    public static final SSHFTPAlgorithm CIPHER_AES128_GCM = new SSHFTPAlgorithm("aes128-gcm@openssh.com",
            SSHFTPAlgorithm.CIPHER);

    public static final SSHFTPAlgorithm CIPHER_AES256_GCM = new SSHFTPAlgorithm("aes256-gcm@openssh.com",
            SSHFTPAlgorithm.CIPHER);

    public static final SSHFTPAlgorithm CIPHER_AES128_CBC = new SSHFTPAlgorithm(
            "aes128-cbc", SSHFTPAlgorithm.CIPHER);

    public static final SSHFTPAlgorithm CIPHER_AES192_CBC = new SSHFTPAlgorithm(
            "aes192-cbc", SSHFTPAlgorithm.CIPHER);

    public static final SSHFTPAlgorithm CIPHER_AES256_CBC = new SSHFTPAlgorithm(
            "aes256-cbc", SSHFTPAlgorithm.CIPHER);

    public static final SSHFTPAlgorithm CIPHER_AES128_CTR = new SSHFTPAlgorithm(
            "aes128-ctr", SSHFTPAlgorithm.CIPHER);

    public static final SSHFTPAlgorithm CIPHER_AES192_CTR = new SSHFTPAlgorithm(
            "aes192-ctr", SSHFTPAlgorithm.CIPHER);

    public static final SSHFTPAlgorithm CIPHER_AES256_CTR = new SSHFTPAlgorithm(
            "aes256-ctr", SSHFTPAlgorithm.CIPHER);

    public static final SSHFTPAlgorithm CIPHER_ARCFOUR = new SSHFTPAlgorithm(
            "arcfour", SSHFTPAlgorithm.CIPHER);

    /**
     * The "none" compression entry is an ordinary registered algorithm, so getAlgorithm("none")
     * returns this object rather than null.
     */
    public static final SSHFTPAlgorithm COMPRESSION_NONE = new SSHFTPAlgorithm(
            "none", SSHFTPAlgorithm.COMPRESSION);

    public static final SSHFTPAlgorithm COMPRESSION_ZLIB = new SSHFTPAlgorithm(
            "zlib", SSHFTPAlgorithm.COMPRESSION);

    public static final SSHFTPAlgorithm COMPRESSION_ZLIB_DELAYED = new SSHFTPAlgorithm(
            "zlib@openssh.com", SSHFTPAlgorithm.COMPRESSION);

    /**
     * Key-exchange names are taken from the KEY_EXCHANGE_NAME constants of the matching kex
     * classes, so the registry key always equals whatever string those classes define.
     */
    public static final SSHFTPAlgorithm KEY_EXCHANGE_ECDH_SHA2_NISTP256 = new SSHFTPAlgorithm(
            ECDHSha2Nistp256.KEY_EXCHANGE_NAME, SSHFTPAlgorithm.KEY_EXCHANGE);

    public static final SSHFTPAlgorithm KEY_EXCHANGE_ECDH_SHA2_NISTP384 = new SSHFTPAlgorithm(
            ECDHSha2Nistp384.KEY_EXCHANGE_NAME, SSHFTPAlgorithm.KEY_EXCHANGE);

    public static final SSHFTPAlgorithm KEY_EXCHANGE_ECDH_SHA2_NISTP521 = new SSHFTPAlgorithm(
            ECDHSha2Nistp521.KEY_EXCHANGE_NAME, SSHFTPAlgorithm.KEY_EXCHANGE);

    public static final SSHFTPAlgorithm KEY_EXCHANGE_CURVE25519_SHA256 = new SSHFTPAlgorithm("curve25519-sha256",
            SSHFTPAlgorithm.KEY_EXCHANGE);

    public static final SSHFTPAlgorithm KEY_EXCHANGE_CURVE25519_SHA256_LIBSSH = new SSHFTPAlgorithm("curve25519-sha256@libssh.org",
            SSHFTPAlgorithm.KEY_EXCHANGE);

    public static final SSHFTPAlgorithm KEY_EXCHANGE_DIFFIE_HELLMAN_GROUP1_SHA1 = new SSHFTPAlgorithm(
            DhGroup1Sha1.KEY_EXCHANGE_NAME, SSHFTPAlgorithm.KEY_EXCHANGE);

    public static final SSHFTPAlgorithm KEY_EXCHANGE_DIFFIE_HELLMAN_GROUP14_SHA1 = new SSHFTPAlgorithm(
            DhGroup14Sha1.KEY_EXCHANGE_NAME, SSHFTPAlgorithm.KEY_EXCHANGE);

    public static final SSHFTPAlgorithm KEY_EXCHANGE_DIFFIE_HELLMAN_GROUP14_SHA256 = new SSHFTPAlgorithm(
            DhGroup14Sha256.KEY_EXCHANGE_NAME, SSHFTPAlgorithm.KEY_EXCHANGE);

    public static final SSHFTPAlgorithm KEY_EXCHANGE_DIFFIE_HELLMAN_GROUP_EXCHANGE_SHA1 = new SSHFTPAlgorithm(
            DhGroupExchangeSha1.KEY_EXCHANGE_NAME, SSHFTPAlgorithm.KEY_EXCHANGE);

    public static final SSHFTPAlgorithm KEY_EXCHANGE_DIFFIE_HELLMAN_GROUP_EXCHANGE_SHA256 = new SSHFTPAlgorithm(
            DhGroupExchangeSha256.KEY_EXCHANGE_NAME, SSHFTPAlgorithm.KEY_EXCHANGE);

    public static final SSHFTPAlgorithm KEY_EXCHANGE_DIFFIE_HELLMAN_GROUP16_SHA512 = new SSHFTPAlgorithm(
            DhGroup16Sha512.KEY_EXCHANGE_NAME, SSHFTPAlgorithm.KEY_EXCHANGE);

    public static final SSHFTPAlgorithm KEY_EXCHANGE_DIFFIE_HELLMAN_GROUP18_SHA512 = new SSHFTPAlgorithm(
            DhGroup18Sha512.KEY_EXCHANGE_NAME, SSHFTPAlgorithm.KEY_EXCHANGE);

    /**
     * Key-pair names come from SshKeyPairFactory constants, so this registry uses exactly the
     * names that factory defines.
     */
    public static final SSHFTPAlgorithm KEY_RSA = new SSHFTPAlgorithm(
            SshKeyPairFactory.RSA, SSHFTPAlgorithm.KEY_PAIR);

    public static final SSHFTPAlgorithm KEY_RSA_SHA2_256 = new SSHFTPAlgorithm(
            SshKeyPairFactory.RSA_256, SSHFTPAlgorithm.KEY_PAIR);

    public static final SSHFTPAlgorithm KEY_RSA_SHA2_512 = new SSHFTPAlgorithm(
            SshKeyPairFactory.RSA_512, SSHFTPAlgorithm.KEY_PAIR);

    public static final SSHFTPAlgorithm KEY_DSA = new SSHFTPAlgorithm(
            SshKeyPairFactory.DSA, SSHFTPAlgorithm.KEY_PAIR);

    public static final SSHFTPAlgorithm KEY_ECDSA_SHA2_NISTP256 = new SSHFTPAlgorithm(
            SshKeyPairFactory.ECDSA_SHA2_NISTP256, SSHFTPAlgorithm.KEY_PAIR);

    public static final SSHFTPAlgorithm KEY_ECDSA_SHA2_NISTP384 = new SSHFTPAlgorithm(
            SshKeyPairFactory.ECDSA_SHA2_NISTP384, SSHFTPAlgorithm.KEY_PAIR);

    public static final SSHFTPAlgorithm KEY_ECDSA_SHA2_NISTP521 = new SSHFTPAlgorithm(
            SshKeyPairFactory.ECDSA_SHA2_NISTP521, SSHFTPAlgorithm.KEY_PAIR);

    public static final SSHFTPAlgorithm KEY_ED_25519 = new SSHFTPAlgorithm(
            SshKeyPairFactory.ED_25519, SSHFTPAlgorithm.KEY_PAIR);

    public static final SSHFTPAlgorithm MAC_MD5_96 = new SSHFTPAlgorithm("hmac-md5-96", SSHFTPAlgorithm.MAC);

    public static final SSHFTPAlgorithm MAC_MD5 = new SSHFTPAlgorithm("hmac-md5",
            SSHFTPAlgorithm.MAC);

    public static final SSHFTPAlgorithm MAC_SHA1_96 = new SSHFTPAlgorithm(
            "hmac-sha1-96", SSHFTPAlgorithm.MAC);

    public static final SSHFTPAlgorithm MAC_SHA1 = new SSHFTPAlgorithm("hmac-sha1", SSHFTPAlgorithm.MAC);

    public static final SSHFTPAlgorithm MAC_SHA2_256 = new SSHFTPAlgorithm("hmac-sha2-256", SSHFTPAlgorithm.MAC);

    public static final SSHFTPAlgorithm MAC_SHA_256 = new SSHFTPAlgorithm("hmac-sha256", SSHFTPAlgorithm.MAC);

    public static final SSHFTPAlgorithm MAC_SHA2_512 = new SSHFTPAlgorithm("hmac-sha2-512", SSHFTPAlgorithm.MAC);

    public static final SSHFTPAlgorithm MAC_SHA_512 = new SSHFTPAlgorithm("hmac-sha512", SSHFTPAlgorithm.MAC);

    public static final SSHFTPAlgorithm MAC_SHA2_256_ETM = new SSHFTPAlgorithm("hmac-sha2-256-etm@openssh.com", SSHFTPAlgorithm.MAC);

    public static final SSHFTPAlgorithm MAC_SHA2_512_ETM = new SSHFTPAlgorithm("hmac-sha2-512-etm@openssh.com", SSHFTPAlgorithm.MAC);

    /**
     * Maps each algorithm's code to its descriptor; it is filled only by the static block below
     * and only read afterwards.
     */
    private static Hashtable algorithmsByCode = new Hashtable();

    static {
        // Each put keys the entry by its own getCode(), so key and value always agree; if two
        // constants ever shared a code, the later put would replace the earlier one and the table
        // would hold one fewer entry.
        algorithmsByCode.put(CIPHER_3DES_CBC.getCode(), CIPHER_3DES_CBC);
        algorithmsByCode.put(CIPHER_BLOWFISH_CBC.getCode(), CIPHER_BLOWFISH_CBC);
        algorithmsByCode.put(CIPHER_AES128_GCM.getCode(), CIPHER_AES128_GCM);
        algorithmsByCode.put(CIPHER_AES256_GCM.getCode(), CIPHER_AES256_GCM);
        algorithmsByCode.put(CIPHER_AES128_CBC.getCode(), CIPHER_AES128_CBC);
        algorithmsByCode.put(CIPHER_AES192_CBC.getCode(), CIPHER_AES192_CBC);
        algorithmsByCode.put(CIPHER_AES256_CBC.getCode(), CIPHER_AES256_CBC);
        algorithmsByCode.put(CIPHER_AES128_CTR.getCode(), CIPHER_AES128_CTR);
        algorithmsByCode.put(CIPHER_AES192_CTR.getCode(), CIPHER_AES192_CTR);
        algorithmsByCode.put(CIPHER_AES256_CTR.getCode(), CIPHER_AES256_CTR);
        algorithmsByCode.put(CIPHER_ARCFOUR.getCode(), CIPHER_ARCFOUR);
        algorithmsByCode.put(COMPRESSION_NONE.getCode(), COMPRESSION_NONE);
        algorithmsByCode.put(COMPRESSION_ZLIB.getCode(), COMPRESSION_ZLIB);
        algorithmsByCode.put(COMPRESSION_ZLIB_DELAYED.getCode(),
                COMPRESSION_ZLIB_DELAYED);
        algorithmsByCode.put(KEY_EXCHANGE_ECDH_SHA2_NISTP256.getCode(),
                KEY_EXCHANGE_ECDH_SHA2_NISTP256);
        algorithmsByCode.put(KEY_EXCHANGE_ECDH_SHA2_NISTP384.getCode(),
                KEY_EXCHANGE_ECDH_SHA2_NISTP384);
        algorithmsByCode.put(KEY_EXCHANGE_ECDH_SHA2_NISTP521.getCode(),
                KEY_EXCHANGE_ECDH_SHA2_NISTP521);
        algorithmsByCode.put(KEY_EXCHANGE_CURVE25519_SHA256.getCode(),
                KEY_EXCHANGE_CURVE25519_SHA256);
        algorithmsByCode.put(KEY_EXCHANGE_CURVE25519_SHA256_LIBSSH.getCode(),
                KEY_EXCHANGE_CURVE25519_SHA256_LIBSSH);
        algorithmsByCode.put(KEY_EXCHANGE_DIFFIE_HELLMAN_GROUP1_SHA1.getCode(),
                KEY_EXCHANGE_DIFFIE_HELLMAN_GROUP1_SHA1);
        algorithmsByCode.put(KEY_EXCHANGE_DIFFIE_HELLMAN_GROUP14_SHA1.getCode(),
                KEY_EXCHANGE_DIFFIE_HELLMAN_GROUP14_SHA1);
        algorithmsByCode.put(KEY_EXCHANGE_DIFFIE_HELLMAN_GROUP14_SHA256.getCode(),
                KEY_EXCHANGE_DIFFIE_HELLMAN_GROUP14_SHA256);
        algorithmsByCode.put(KEY_EXCHANGE_DIFFIE_HELLMAN_GROUP_EXCHANGE_SHA1.getCode(),
                KEY_EXCHANGE_DIFFIE_HELLMAN_GROUP_EXCHANGE_SHA1);
        algorithmsByCode.put(KEY_EXCHANGE_DIFFIE_HELLMAN_GROUP_EXCHANGE_SHA256.getCode(),
                KEY_EXCHANGE_DIFFIE_HELLMAN_GROUP_EXCHANGE_SHA256);
        algorithmsByCode.put(KEY_EXCHANGE_DIFFIE_HELLMAN_GROUP16_SHA512.getCode(),
                KEY_EXCHANGE_DIFFIE_HELLMAN_GROUP16_SHA512);
        algorithmsByCode.put(KEY_EXCHANGE_DIFFIE_HELLMAN_GROUP18_SHA512.getCode(),
                KEY_EXCHANGE_DIFFIE_HELLMAN_GROUP18_SHA512);
        algorithmsByCode.put(KEY_RSA.getCode(), KEY_RSA);
        algorithmsByCode.put(KEY_RSA_SHA2_256.getCode(), KEY_RSA_SHA2_256);
        algorithmsByCode.put(KEY_RSA_SHA2_512.getCode(), KEY_RSA_SHA2_512);
        algorithmsByCode.put(KEY_DSA.getCode(), KEY_DSA);
        algorithmsByCode.put(KEY_ECDSA_SHA2_NISTP256.getCode(),
                KEY_ECDSA_SHA2_NISTP256);
        algorithmsByCode.put(KEY_ECDSA_SHA2_NISTP384.getCode(),
                KEY_ECDSA_SHA2_NISTP384);
        algorithmsByCode.put(KEY_ECDSA_SHA2_NISTP521.getCode(),
                KEY_ECDSA_SHA2_NISTP521);
        algorithmsByCode.put(KEY_ED_25519.getCode(), KEY_ED_25519);
        algorithmsByCode.put(MAC_MD5_96.getCode(), MAC_MD5_96);
        algorithmsByCode.put(MAC_MD5.getCode(), MAC_MD5);
        algorithmsByCode.put(MAC_SHA1_96.getCode(), MAC_SHA1_96);
        algorithmsByCode.put(MAC_SHA1.getCode(), MAC_SHA1);
        algorithmsByCode.put(MAC_SHA2_256.getCode(), MAC_SHA2_256);
        algorithmsByCode.put(MAC_SHA_256.getCode(), MAC_SHA_256);
        algorithmsByCode.put(MAC_SHA2_512.getCode(), MAC_SHA2_512);
        algorithmsByCode.put(MAC_SHA_512.getCode(), MAC_SHA_512);
        algorithmsByCode.put(MAC_SHA2_256_ETM.getCode(), MAC_SHA2_256_ETM);
        algorithmsByCode.put(MAC_SHA2_512_ETM.getCode(), MAC_SHA2_512_ETM);
    }

    /**
     * Get all the supported algorithms.
     *
     * @return the array of algorithms
     */
    public static SSHFTPAlgorithm[] getAlgorithms() {
        // The array is sized from the table, so values().toArray fills it in place instead of
        // allocating another. Each call hands out a new array, so callers may reorder or clear it
        // without touching the registry, though the elements are the shared constant instances.
        // The order follows Hashtable iteration, not declaration order.
        SSHFTPAlgorithm[] algs = new SSHFTPAlgorithm[algorithmsByCode.size()];
        algorithmsByCode.values().toArray(algs);

        return algs;
    }

    /**
     * Get all the supported algorithms of a specific type.
     *
     * @param algorithmType
     *                the algorithm type
     * @return the array of algorithms
     * @throws SSHFTPException
     */
    public static SSHFTPAlgorithm[] getAlgorithms(int algorithmType)
            throws SSHFTPException {
        // Rejects codes outside CIPHER..MAC; for example -1 or 5 throws SSHFTPException, while 2
        // passes and selects the key-exchange entries.
        if ((algorithmType < SSHFTPAlgorithm.CIPHER)
                || (algorithmType > SSHFTPAlgorithm.MAC)) {
            throw new SSHFTPException("No such algorithm type "
                    + algorithmType);
        }

        // Only return those of the type specified
        List algs = new ArrayList();

        // A linear scan over every registered value, filtered by an exact type match; the result
        // order follows Hashtable iteration, not declaration order.
        for (Iterator it = algorithmsByCode.values().iterator(); it.hasNext();) {
            SSHFTPAlgorithm algorithm = (SSHFTPAlgorithm) it.next();

            if (algorithm.getType() == algorithmType) {
                algs.add(algorithm);
            }
        }

        // A valid type with no matching entries would yield an empty array, not null.
        SSHFTPAlgorithm[] rtn = new SSHFTPAlgorithm[algs.size()];
        algs.toArray(rtn);

        return rtn;
    }

    /**
     * Get a named algorithm from supported algorithm types
     *
     * @param algorithmName
     *                the name of the algorithm
     * @return the algorithm
     */
    public static SSHFTPAlgorithm getAlgorithm(String algorithmName) {
        // The match is exact and case-sensitive on the code string: an unknown name returns null,
        // and a null name makes Hashtable.get throw NullPointerException.
        return (SSHFTPAlgorithm) algorithmsByCode.get(algorithmName);
    }

    /**
     * The protocol name string, which is also this object's key in algorithmsByCode; it is
     * assigned only in the constructor.
     */
    private String code;

    /**
     * One of the five category codes above; it is assigned only in the constructor.
     */
    private int type;

    /**
     * The constructor is private, so the constants declared in this class are the only instances,
     * and that keeps every type within the five cases toString handles.
     */
    private SSHFTPAlgorithm(String code, int type) {
        this.code = code;
        this.type = type;
    }

    /**
     * Get the algorithm code.
     *
     * @return the code
     */
    public String getCode() {
        return code;
    }

    /**
     * Get the algorithm type.
     *
     * @return the type
     */
    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        // The rendered text is the category label, a space, then the code; for example MAC_SHA1
        // renders as "MAC algorithm hmac-sha1".
        String rtn = null;

        switch (type) {
            case CIPHER :
                rtn = "Cipher algorithm";

                break;

            case COMPRESSION :
                rtn = "Compression algorithm";

                break;

            case KEY_EXCHANGE :
                rtn = "Key-exchange algorithm";

                break;

            case KEY_PAIR :
                rtn = "Key-pair algorithm";

                break;

            case MAC :
                rtn = "MAC algorithm";

                break;

            // This branch is reached only if an instance carries a type outside 0 to 4, which the
            // private constructor and the constants declared here never produce.
            default :
                throw new InternalError(
                        "Internal inconsistency - SSHFTPAlgorithm.toString()");
        }

        return rtn + " " + code;
    }
}
