package com.enterprisedt.net.ftp.pro;

import com.enterprisedt.net.ftp.FTPControlSocket;
import com.enterprisedt.net.ftp.FTPDataSocket;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPMessageListener;
import com.enterprisedt.net.ftp.FTPPassiveDataSocket;
import com.enterprisedt.util.proxy.ProxySettings;
import com.enterprisedt.util.proxy.StreamSocket;
import com.enterprisedt.util.proxy.StreamSocketFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * Part of the ProFTPClient stand-in (the commercial library is not served by any registry): the
 * control channel, which is the free client's FTPControlSocket (edtFTPj 1.5.3) running on a
 * StreamSocket. Passive data connections are opened through the same proxy settings.
 */
public class ProFTPControlSocket extends FTPControlSocket
{
    private final ProxySettings proxySettings;

    private final int timeout;

    /**
     * Takes over a connected socket and reads the server's welcome reply.
     *
     * @param proxySettings proxy for the data connections, or null
     * @param remoteAddr server address
     * @param sock connected socket
     * @param timeout read timeout in milliseconds
     * @param encoding control channel encoding
     * @param listener listener for commands and replies, or null
     */
    public ProFTPControlSocket(ProxySettings proxySettings, InetAddress remoteAddr, StreamSocket sock, int timeout,
            String encoding, FTPMessageListener listener) throws IOException, FTPException
    {
        super(remoteAddr, new SocketView(sock), timeout, encoding, listener);
        this.proxySettings = proxySettings;
        this.timeout = timeout;
    }

    /**
     * @return whether the control channel is encrypted; a plain channel never is
     */
    public boolean isSecureMode()
    {
        return false;
    }

    protected FTPDataSocket newPassiveDataSocket(String ipAddress, int port) throws IOException
    {
        StreamSocket sock = StreamSocketFactory.getConnectedSocket(ipAddress, port, timeout, proxySettings);
        return new FTPPassiveDataSocket(new SocketView(sock)) {};
    }

    /**
     * Presents a StreamSocket as the java.net.Socket that the free client's classes take. Only the
     * calls those classes make are passed on.
     */
    private static class SocketView extends Socket
    {
        private final StreamSocket sock;

        SocketView(StreamSocket sock)
        {
            this.sock = sock;
        }

        public InputStream getInputStream() throws IOException
        {
            return sock.getInputStream();
        }

        public OutputStream getOutputStream() throws IOException
        {
            return sock.getOutputStream();
        }

        public InetAddress getInetAddress()
        {
            return sock.getInetAddress();
        }

        public InetAddress getLocalAddress()
        {
            return sock.getLocalAddress();
        }

        public int getLocalPort()
        {
            return sock.getLocalPort();
        }

        public int getSoTimeout() throws SocketException
        {
            return sock.getSoTimeout();
        }

        public void setSoTimeout(int timeout) throws SocketException
        {
            sock.setSoTimeout(timeout);
        }

        public boolean isConnected()
        {
            return sock.isConnected();
        }

        public void close() throws IOException
        {
            sock.close();
        }
    }
}
