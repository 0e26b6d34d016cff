package com.enterprisedt.util.proxy;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * Stand-in for the socket factory of the commercial EnterpriseDT library (not served by any
 * registry): opens a TCP connection, directly or through the HTTP proxy of the given settings.
 */
public class StreamSocketFactory
{
    /**
     * Open a connected socket.
     *
     * @param host host name or address
     * @param port port
     * @param timeout connect and read timeout in milliseconds (0 waits without limit)
     * @param proxySettings proxy to tunnel through, or null to connect directly
     * @return the connected socket
     * @throws IOException if the connection fails
     */
    public static StreamSocket getConnectedSocket(String host, int port, int timeout, ProxySettings proxySettings)
        throws IOException
    {
        Proxy proxy = proxySettings == null ? Proxy.NO_PROXY : proxySettings.toProxy();
        PlainSocket sock = proxy == Proxy.NO_PROXY ? new PlainSocket() : new PlainSocket(proxy);
        try
        {
            // the proxy resolves the target itself, so the name is passed on unresolved
            InetSocketAddress target = proxy == Proxy.NO_PROXY
                    ? new InetSocketAddress(host, port) : InetSocketAddress.createUnresolved(host, port);
            sock.connect(target, timeout);
            sock.setSoTimeout(timeout);
        }
        catch (IOException ex)
        {
            sock.close();
            throw ex;
        }
        sock.setRemoteHost(host);
        return sock;
    }
}
