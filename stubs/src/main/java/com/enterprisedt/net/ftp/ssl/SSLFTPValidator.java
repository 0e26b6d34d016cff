package com.enterprisedt.net.ftp.ssl;

import java.util.Vector;

/**
 * Stand-in for the server certificate validator of the commercial EnterpriseDT library (not served
 * by any registry). SSLFTPClient asks it about every certificate chain the server presents; its
 * answer is final. This base accepts what the certificate verification accepted.
 */
public class SSLFTPValidator
{
    /**
     * @param certOK whether the chain was verified against the root certificates
     * @param certificates the chain as SSLFTPCertificate objects, root first, server certificate
     *        last
     * @param remoteHost the host name the client connected to
     * @return true to accept the server
     * @throws SSLFTPException if the chain cannot be judged
     */
    public boolean validateServerCertificate(boolean certOK, Vector certificates, String remoteHost)
        throws SSLFTPException
    {
        return certOK;
    }
}
