package com.enterprisedt.net.puretls;

import java.util.Vector;

/**
 * Stand-in for the certificate decision hook of the commercial EnterpriseDT library (not served by
 * any registry): set on an SSLContext, it has the last word on the server's certificate chain.
 */
public interface SSLPeerCertVerifier
{
    /**
     * @param certChain the server's chain (org.bouncycastle.asn1.x509.Certificate), root first
     * @param certOK whether the chain was verified against the root certificates
     * @return true to accept the server
     */
    boolean acceptPeerCertificate(Vector certChain, boolean certOK);
}
