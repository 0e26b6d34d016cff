package com.enterprisedt.net.ftp.ssl;

import com.enterprisedt.net.ftp.FTPDataSocket;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPMessageListener;
import com.enterprisedt.net.ftp.pro.ProFTPControlSocket;
import com.enterprisedt.net.puretls.EdtTlsClient;
import com.enterprisedt.net.puretls.EdtTlsClientProtocol;
import com.enterprisedt.net.puretls.SSLContext;
import com.enterprisedt.net.puretls.SSLException;
import com.enterprisedt.net.puretls.SSLSocket;
import com.enterprisedt.net.puretls.cert.CertificateVerifyException;
import com.enterprisedt.util.proxy.ProxySettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Vector;

import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;

/**
 * Stand-in for the FTPS control channel of the commercial EnterpriseDT library (not served by any
 * registry), as the in-tree SSLFTPClient drives it. The channel runs over the in-tree puretls
 * SSLSocket, whose TLS is BouncyCastle's; it switches to TLS on AUTH (or is already in TLS for
 * implicit FTPS), and once PROT P is accepted it runs each data connection through TLS too,
 * resuming the control channel's session.
 */
public class SSLFTPControlSocket extends ProFTPControlSocket
{
    private final SSLContext sslContext;

    private final SSLSocket ssl;

    private final int configFlags;

    private boolean dataProtected = false;

    private Vector certificateChain = new Vector();

    /**
     * Takes over the connected socket and reads the server's welcome reply (in TLS already when
     * the handshake was made for implicit FTPS).
     */
    SSLFTPControlSocket(ProxySettings proxySettings, SSLContext sslContext, SSLSocket ssl, InetAddress remoteAddr,
            int remotePort, int timeout, boolean implicitFtps, int configFlags, SSLFTPValidator validator,
            String encoding, FTPMessageListener listener) throws IOException, FTPException
    {
        super(proxySettings, remoteAddr, ssl, timeout, encoding, listener);
        this.sslContext = sslContext;
        this.ssl = ssl;
        this.configFlags = configFlags;
        if (ssl.isSecureMode())
        {
            certificateChain = EdtTlsClientProtocol.getLastPeerCertificates();
        }
    }

    public boolean isSecureMode()
    {
        return ssl.isSecureMode();
    }

    /**
     * @return true once the control channel runs in TLS
     */
    boolean isSSLInitialized()
    {
        return ssl.isSecureMode();
    }

    /**
     * Switch the control channel to TLS (after the server accepted AUTH).
     *
     * @throws SSLFTPCertificateException if the server's certificate is refused
     */
    void enterSecureMode() throws IOException, FTPException
    {
        try
        {
            ssl.handshake();
        }
        catch (SSLException ex)
        {
            // a refused certificate is reported with the chain the server presented
            for (Throwable t = ex; t != null; t = t instanceof SSLException ? ((SSLException)t).getInnerThrowable() : null)
            {
                if (t instanceof CertificateVerifyException)
                {
                    throw new SSLFTPCertificateException(t.getMessage(), ((CertificateVerifyException)t).getCertificates());
                }
            }
            throw ex;
        }
        certificateChain = EdtTlsClientProtocol.getLastPeerCertificates();
        initStreams();
    }

    /**
     * Return the control channel to clear text (after the server accepted CCC).
     */
    void shutdownSSL() throws IOException
    {
        ssl.shutdownTLS();
        initStreams();
    }

    /**
     * @param dataProtected true to run the following data connections through TLS
     */
    void setDataProtected(boolean dataProtected)
    {
        this.dataProtected = dataProtected;
    }

    /**
     * @return the server's certificates (org.bouncycastle.asn1.x509.Certificate), root first, as
     *         presented in the control channel's handshake; empty before it
     */
    Vector getCertificateChain()
    {
        return certificateChain;
    }

    public void logout() throws IOException
    {
        if (ssl.isSecureMode() && (configFlags & SSLFTPClient.ConfigFlags.DISABLE_CONTROL_SSL_CLOSURE) == 0)
        {
            ssl.sendCloseNotify();
        }
        super.logout();
    }

    protected FTPDataSocket newPassiveDataSocket(String ipAddress, int port) throws IOException
    {
        FTPDataSocket sock = super.newPassiveDataSocket(ipAddress, port);
        return dataProtected ? new ProtectedDataSocket(sock) : sock;
    }

    protected FTPDataSocket newActiveDataSocket(int port) throws IOException
    {
        FTPDataSocket sock = super.newActiveDataSocket(port);
        return dataProtected ? new ProtectedDataSocket(sock) : sock;
    }

    /**
     * A data connection run through TLS; the handshake is made when the transfer first reads or
     * writes (for active mode that is after the server has connected).
     */
    private class ProtectedDataSocket implements FTPDataSocket
    {
        private final FTPDataSocket plain;

        private EdtTlsClientProtocol tls;

        ProtectedDataSocket(FTPDataSocket plain)
        {
            this.plain = plain;
        }

        private EdtTlsClientProtocol secure() throws IOException
        {
            if (tls == null)
            {
                tls = new EdtTlsClientProtocol(plain.getInputStream(), plain.getOutputStream());
                tls.connect(new EdtTlsClient(sslContext, new BcTlsCrypto()));
            }
            return tls;
        }

        public void setTimeout(int millis) throws IOException
        {
            plain.setTimeout(millis);
        }

        public int getLocalPort()
        {
            return plain.getLocalPort();
        }

        public OutputStream getOutputStream() throws IOException
        {
            return secure().getOutputStream();
        }

        public InputStream getInputStream() throws IOException
        {
            return secure().getInputStream();
        }

        public void close() throws IOException
        {
            try
            {
                if (tls != null && (configFlags & SSLFTPClient.ConfigFlags.DISABLE_DATA_SSL_CLOSURE) == 0)
                {
                    tls.sendCloseNotify();
                }
            }
            finally
            {
                plain.close();
            }
        }
    }
}
