package com.enterprisedt.net.puretls;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.tls.SecurityParameters;
import org.bouncycastle.tls.TlsClientProtocol;
import org.bouncycastle.tls.crypto.TlsCertificate;

/**
 * Stand-in for the TLS protocol handler of the commercial EnterpriseDT library (not served by any
 * registry): BouncyCastle's TlsClientProtocol, driven by the in-tree EdtTlsClient. A failed
 * handshake is reported as an SSLException holding the cause (for example the in-tree
 * CertificateVerifyException), which is how SSLFTPClient looks for certificate failures.
 */
public class EdtTlsClientProtocol extends TlsClientProtocol
{
    /** the server certificates of the last handshake made on each thread */
    private static final ThreadLocal<Vector> LAST_PEER_CERTIFICATES = ThreadLocal.withInitial(Vector::new);

    /**
     * @param in stream from the server
     * @param out stream to the server
     */
    public EdtTlsClientProtocol(InputStream in, OutputStream out)
    {
        super(in, out);
    }

    /**
     * Make the TLS handshake; blocks until it completes.
     *
     * @param client the client side of the handshake
     * @throws SSLException if the handshake fails
     */
    public void connect(EdtTlsClient client) throws IOException
    {
        LAST_PEER_CERTIFICATES.set(new Vector());
        try
        {
            super.connect(client);
        }
        catch (SSLException ex)
        {
            throw ex;
        }
        catch (IOException ex)
        {
            throw new SSLException("TLS handshake failed: " + ex.getMessage(), ex);
        }
        LAST_PEER_CERTIFICATES.set(peerCertificates());
    }

    /**
     * @return the certificates (org.bouncycastle.asn1.x509.Certificate) the server presented in
     *         the last handshake made on the calling thread, root first
     */
    public static Vector getLastPeerCertificates()
    {
        return LAST_PEER_CERTIFICATES.get();
    }

    /**
     * Send close_notify to the server and close the connection; errors are ignored, as the
     * connection is being given up.
     */
    public void sendCloseNotify()
    {
        try
        {
            close();
        }
        catch (IOException ex)
        {
            SSLDebug.debug(16, "close_notify not sent: " + ex.getMessage());
        }
    }

    private Vector peerCertificates()
    {
        Vector chain = new Vector();
        SecurityParameters params = getContext().getSecurityParametersConnection();
        if (params != null && params.getPeerCertificate() != null)
        {
            TlsCertificate[] certs = params.getPeerCertificate().getCertificateList();
            for (int i = 0; i < certs.length; i++)
            {
                try
                {
                    // the server sends its own certificate first; the chain is kept root first
                    chain.add(0, Certificate.getInstance(certs[i].getEncoded()));
                }
                catch (IOException ex)
                {
                    SSLDebug.debug(16, "Unreadable server certificate: " + ex.getMessage());
                }
            }
        }
        return chain;
    }
}
