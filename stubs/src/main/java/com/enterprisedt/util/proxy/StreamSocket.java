package com.enterprisedt.util.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * Stand-in for the socket abstraction of the commercial EnterpriseDT library (not served by any
 * registry): a connected stream socket, plain (PlainSocket) or layered (the in-tree
 * puretls.SSLSocket). Members are those the in-tree classes call.
 */
public interface StreamSocket
{
    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;

    boolean isConnected();

    void close() throws IOException;

    InetAddress getInetAddress();

    InetAddress getLocalAddress();

    int getLocalPort();

    int getReceiveBufferSize() throws SocketException;

    int getSendBufferSize() throws SocketException;

    int getSoTimeout() throws SocketException;

    void setReceiveBufferSize(int size) throws SocketException;

    void setSendBufferSize(int size) throws SocketException;

    void setSoTimeout(int timeout) throws SocketException;

    String getRemoteHost();

    void setRemoteHost(String remoteHost);

    String getDetail();
}
