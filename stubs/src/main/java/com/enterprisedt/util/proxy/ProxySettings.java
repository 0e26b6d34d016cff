package com.enterprisedt.util.proxy;

import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * Stand-in for the proxy settings a client of the commercial EnterpriseDT library hands out from
 * getProxySettings() (the library is not served by any registry). With no address set, sockets
 * connect directly.
 */
public class ProxySettings
{
    private String proxyAddress;

    private int proxyPort;

    private ProxyType proxyType = ProxyType.HTTP;

    public void setProxyAddress(String proxyAddress)
    {
        this.proxyAddress = proxyAddress;
    }

    public void setProxyPort(int proxyPort)
    {
        this.proxyPort = proxyPort;
    }

    public void setProxyType(ProxyType proxyType)
    {
        this.proxyType = proxyType;
    }

    public String getProxyAddress()
    {
        return proxyAddress;
    }

    public int getProxyPort()
    {
        return proxyPort;
    }

    /**
     * @return the JDK proxy for these settings, or Proxy.NO_PROXY when no proxy address is set
     */
    Proxy toProxy()
    {
        if (proxyAddress == null || proxyAddress.trim().isEmpty())
        {
            return Proxy.NO_PROXY;
        }
        // HTTP is the only kind the callers use
        return new Proxy(proxyType == ProxyType.HTTP ? Proxy.Type.HTTP : Proxy.Type.DIRECT,
                new InetSocketAddress(proxyAddress, proxyPort));
    }
}
