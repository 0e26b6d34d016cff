package com.enterprisedt.net.ftp.ssl;

import com.enterprisedt.net.puretls.SSLException;
import com.enterprisedt.net.puretls.sslg.SSLPolicyInt;

/**
 * Stand-in for the cipher-suite handle of the commercial EnterpriseDT library (not served by any
 * registry): a TLS cipher-suite code, named by the TLS registry names that BouncyCastle lists.
 */
public class SSLFTPCipherSuite
{
    private final int code;

    private SSLFTPCipherSuite(int code)
    {
        this.code = code;
    }

    /**
     * @param code the TLS cipher-suite code
     * @return the suite with that code
     */
    public static SSLFTPCipherSuite getCipherSuite(int code)
    {
        return new SSLFTPCipherSuite(code);
    }

    public int getCode()
    {
        return code;
    }

    /**
     * @return the registry name of the suite
     * @throws SSLException if the code is not a known suite
     */
    public String getName() throws SSLException
    {
        String name = SSLPolicyInt.getCipherSuiteName(code);
        if (name == null)
        {
            throw new SSLException("Unknown cipher suite 0x" + Integer.toHexString(code));
        }
        return name;
    }

    public String toString()
    {
        return "0x" + Integer.toHexString(code);
    }
}
