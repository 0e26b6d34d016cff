package com.enterprisedt.util.proxy;

import java.net.Proxy;
import java.net.Socket;

/**
 * Stand-in for the plain TCP socket of the commercial EnterpriseDT library (not served by any
 * registry): a java.net.Socket that also remembers the host name it was asked to reach.
 */
public class PlainSocket extends Socket implements StreamSocket
{
    private String remoteHost;

    /**
     * An unconnected socket.
     */
    public PlainSocket()
    {
    }

    /**
     * An unconnected socket that will connect through the given proxy.
     *
     * @param proxy the proxy
     */
    PlainSocket(Proxy proxy)
    {
        super(proxy);
    }

    public String getRemoteHost()
    {
        return remoteHost;
    }

    public void setRemoteHost(String remoteHost)
    {
        this.remoteHost = remoteHost;
    }

    public String getDetail()
    {
        return toString();
    }
}
