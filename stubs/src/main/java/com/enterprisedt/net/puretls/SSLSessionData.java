package com.enterprisedt.net.puretls;

import org.bouncycastle.tls.TlsSession;

/**
 * Stand-in for the cached TLS session of the commercial EnterpriseDT library (not served by any
 * registry): a session kept under the server's IP address so later connections can resume it.
 */
public class SSLSessionData
{
    private final TlsSession session;

    private final String ipAddress;

    public SSLSessionData(TlsSession session, String ipAddress)
    {
        this.session = session;
        this.ipAddress = ipAddress;
    }

    public TlsSession getSession()
    {
        return session;
    }

    public String getIPAddress()
    {
        return ipAddress;
    }

    /**
     * @return true once the session can no longer be resumed
     */
    public boolean isExpired()
    {
        return session == null || !session.isResumable();
    }
}
