package com.enterprisedt.util.proxy;

/**
 * Stand-in for the proxy kinds of the commercial EnterpriseDT library (not served by any
 * registry). The connectors only ask for an HTTP (CONNECT) proxy.
 */
public enum ProxyType
{
    /** an HTTP proxy that tunnels the connection with CONNECT */
    HTTP
}
