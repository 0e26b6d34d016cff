package com.enterprisedt.net.puretls.sslg;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the base of the in-tree puretls SSLContext, from the commercial EnterpriseDT
 * library (not served by any registry): holds the context's TLS policy and declares the key and
 * certificate loaders that SSLContext implements.
 */
public abstract class SSLContextInt
{
    private final SSLPolicyInt policy = new SSLPolicyInt();

    /**
     * @return the policy (versions, cipher suites, certificate checks) of this context
     */
    public SSLPolicyInt getPolicy()
    {
        return policy;
    }

    public abstract void loadPKCS12File(String filename, String password) throws IOException;

    public abstract void loadEAYKeyFile(String filename, String password) throws FileNotFoundException, IOException;

    public abstract void loadEAYKeyFile(InputStream inputStream, String password) throws IOException;

    public abstract void loadRootCertificates(String filename) throws FileNotFoundException, IOException;

    public abstract void loadRootCertificates(InputStream inputStream) throws IOException;
}
