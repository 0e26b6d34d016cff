package com.enterprisedt.net.puretls.sslg;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.tls.CipherSuite;

/**
 * Stand-in for the TLS policy of the commercial EnterpriseDT library (not served by any registry):
 * the settings the in-tree SSLFTPClient, EdtTlsClient and EdtTlsAuthentication read and set.
 * Versions use the wire numbers (0x0303 is TLS 1.2); by default TLS 1.2 to 1.3 with forward-secret
 * AEAD suites first, and server certificates must verify.
 */
public class SSLPolicyInt
{
    private static final int SSL_V3_0 = 0x0300;

    private static final int TLS_V1_0 = 0x0301;

    private static Map<Integer, String> cipherSuiteNames;

    private int[] cipherSuites = {
        CipherSuite.TLS_AES_128_GCM_SHA256,
        CipherSuite.TLS_AES_256_GCM_SHA384,
        CipherSuite.TLS_CHACHA20_POLY1305_SHA256,
        CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
        CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384,
        CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
        CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384,
        CipherSuite.TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256,
        CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256,
        CipherSuite.TLS_DHE_RSA_WITH_AES_256_GCM_SHA384,
        CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256,
        CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384,
        CipherSuite.TLS_RSA_WITH_AES_128_GCM_SHA256,
        CipherSuite.TLS_RSA_WITH_AES_256_GCM_SHA384,
        CipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA256,
        CipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA,
        CipherSuite.TLS_RSA_WITH_AES_256_CBC_SHA,
    };

    private int minSSLVersion = 0x0303;

    private int maxSSLVersion = 0x0304;

    private boolean ssl3Disabled = true;

    private boolean acceptUnverifiable = false;

    private boolean allowCustomDHGroups = false;

    private boolean handshakeOnConnect = false;

    private boolean waitOnClose = false;

    private final CertVerifyPolicyInt certVerifyPolicy = new CertVerifyPolicyInt();

    /**
     * @param code TLS cipher-suite code
     * @return its registry name as BouncyCastle lists it, or null if unknown
     */
    public static synchronized String getCipherSuiteName(int code)
    {
        if (cipherSuiteNames == null)
        {
            cipherSuiteNames = new HashMap<Integer, String>();
            for (Field f : CipherSuite.class.getFields())
            {
                if (f.getType() == int.class && Modifier.isStatic(f.getModifiers()))
                {
                    try
                    {
                        cipherSuiteNames.putIfAbsent(f.getInt(null), f.getName());
                    }
                    catch (IllegalAccessException ex)
                    {
                        // public constants are always readable
                    }
                }
            }
        }
        return cipherSuiteNames.get(code);
    }

    public int[] getCipherSuites()
    {
        return cipherSuites.clone();
    }

    public void setCipherSuites(int[] cipherSuites)
    {
        this.cipherSuites = cipherSuites.clone();
    }

    /**
     * @return the lowest version allowed; never SSL 3.0 while SSL 3.0 is disabled
     */
    public int getMinSSLVersion()
    {
        return ssl3Disabled && minSSLVersion <= SSL_V3_0 ? TLS_V1_0 : minSSLVersion;
    }

    public void setMinSSLVersion(int minSSLVersion)
    {
        this.minSSLVersion = minSSLVersion;
    }

    public int getMaxSSLVersion()
    {
        return maxSSLVersion;
    }

    public void setMaxSSLVersion(int maxSSLVersion)
    {
        this.maxSSLVersion = maxSSLVersion;
    }

    public void disableSSL3(boolean disable)
    {
        ssl3Disabled = disable;
    }

    public boolean isSSL3Disabled()
    {
        return ssl3Disabled;
    }

    /**
     * @param accept true to accept server certificates that cannot be verified
     */
    public void acceptUnverifiableCertificates(boolean accept)
    {
        acceptUnverifiable = accept;
    }

    public boolean acceptUnverifiableCertificatesP()
    {
        return acceptUnverifiable;
    }

    public boolean allowCustomDHGroups()
    {
        return allowCustomDHGroups;
    }

    public void setAllowCustomDHGroups(boolean allowCustomDHGroups)
    {
        this.allowCustomDHGroups = allowCustomDHGroups;
    }

    /**
     * @param handshake true when the handshake is made as soon as the socket connects (implicit
     *        FTPS); the client makes it itself at that point
     */
    public void handshakeOnConnect(boolean handshake)
    {
        handshakeOnConnect = handshake;
    }

    /**
     * @param wait true to wait for the server's close_notify on close; closing never waits here
     */
    public void waitOnClose(boolean wait)
    {
        waitOnClose = wait;
    }

    public CertVerifyPolicyInt getCertVerifyPolicy()
    {
        return certVerifyPolicy;
    }
}
