package com.enterprisedt.net.puretls;

import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;
import com.enterprisedt.util.debug.Logger;
import com.enterprisedt.util.proxy.PlainSocket;
import com.enterprisedt.util.proxy.StreamSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;

/** 
 * Implementation of SSL.
 */
public class SSLSocket implements StreamSocket
{
	/** logger instance */
	private static Logger log = Logger.getLogger("SSLSocket");
	
	/** SSL state data */
    private SSLContext sslContext;

    /** the lower layer socket. */
    private StreamSocket socket;

    /** TLS protocol handler */
    private EdtTlsClientProtocol protocol = null;

    /**
     * Creates an SSLSocket using provided sslContext on top of the existing
     * non-SSL socket. 
     *
     * @param sock base non-security socket
     * @param sslContext SSL provider
     */
	public SSLSocket(SSLContext sslContext, StreamSocket sock) {
		this.sslContext = sslContext;
		socket = sock;
	}
	
    /**
     * Creates an SSLSocket using provided sslContext on top of a new
     * non-SSL socket. 
     * @param sslContext  SSL provider
     */
	public SSLSocket(SSLContext sslContext) {
		this.sslContext = sslContext;
        socket = new PlainSocket();
	}

	/**
	 * Default constructor, using a new SSLContext.
	 */
	public SSLSocket() {
		socket = new PlainSocket();
        sslContext = new SSLContext();
	}
    /**
     * Turn on TLS, performing handshake. Once handshake is complete, we
     * then have an encrypted channel for transporting data. 
     * 
     * @throws IOException on I/O error
     */
    public void handshake() throws IOException 
    {
        // set remote IP address from underlying socket
        sslContext.setRemoteIPAddress(socket.getInetAddress().getHostAddress());
        
        // do handshake on top of provided socket
        protocol = new EdtTlsClientProtocol(socket.getInputStream(), socket.getOutputStream());
        // Blocks until the handshake completes or fails; the protocol field is set before this
        // call, so the streams come from the TLS layer even while the handshake is running or
        // after it failed.
        protocol.connect(new EdtTlsClient(sslContext, new BcTlsCrypto()));
    }
    
    /**
     * Get the I/O stream for reading from the socket. Note that this will be
     * encrypted unless you haven't done the handshake yet. 
     * 
     * @return I/O stream for socket
     * @exception IOException on I/O error
     * @see java.net.Socket#getInputStream()
     */
    public InputStream getInputStream() throws IOException
    {
        // Get the input stream from the appropriate source

        // protocol has precedence -- we might be half-way through tls handshake
        if(protocol != null)
        {
            return protocol.getInputStream();
        }
        else
            return socket.getInputStream();
    }

    /**
     * Get the I/O stream for writing to the socket. Note that this will be
     * encrypted unless you haven't done the handshake yet. 
     * 
     * @return I/O stream for socket
     * @exception IOException on I/O error
     * @see java.net.Socket#getOutputStream()
     */
    public OutputStream getOutputStream() throws IOException
    {
        // Get the output stream from the appropriate source

        // protocol has precedence -- we might be half-way through tls handshake
        if(protocol != null)
            return protocol.getOutputStream();
        else
            return socket.getOutputStream();
    }
    
	/**
	 * @return the underlying socket
	 */
	public StreamSocket getSocket() {
		return socket;
	}

	public boolean isConnected() {
		// Reports the plain socket's state; TLS may be off even when this is true.
		return socket == null ? false : socket.isConnected();
	}

    public void close() throws IOException 
	{
        // Closes the plain socket directly without sending close_notify; call sendCloseNotify
        // first for an orderly TLS shutdown.
        socket.close();
    }
	
    /**
     * Shutdown TLS protocol but leave plain socket open. We implement
     * basic shutdown, that is just shutting down the protocol (which simply
     * sets it to null, with a view to garbage collection).
     * 
     * @throws IOException on I/O error
     */
    public void shutdownTLS() throws IOException {
    	log.debug("Shutting down TLS");
        // No close_notify is sent and no pending data is flushed, so any later I/O uses the plain
        // streams directly.
        protocol = null;
    }

    /**
     * Send a <code>close_notify</code> alert to the peer.
     */
    public void sendCloseNotify() {
        // Has no effect when TLS was never started or has been shut down.
        if (protocol != null) {
            protocol.sendCloseNotify();
        }
    }

    public InetAddress getInetAddress() {
		return socket.getInetAddress();
	}

	public InetAddress getLocalAddress() {
		return socket.getLocalAddress();
	}
	
	public int getLocalPort() {
		return socket.getLocalPort();
	}

	public int getReceiveBufferSize() throws SocketException {
		return socket.getReceiveBufferSize();
	}

	public int getSendBufferSize() throws SocketException {
		return socket.getSendBufferSize();
	}

	public int getSoTimeout() throws SocketException {
		return socket.getSoTimeout();
	}

	public void setReceiveBufferSize(int size) throws SocketException {
		socket.setReceiveBufferSize(size);
	}

	public void setSendBufferSize(int size) throws SocketException {
		socket.setSendBufferSize(size);
	}

	public void setSoTimeout(int timeout) throws SocketException {
		socket.setSoTimeout(timeout);
	}

	public String getRemoteHost() {
		return socket.getRemoteHost();
	}

	public void setRemoteHost(String remoteHost) {
		socket.setRemoteHost(remoteHost);
	}

	public boolean isSecureMode() {
		// True from the start of handshake until shutdownTLS, even if the handshake failed.
		return protocol != null;
	}

	public String getDetail() {
		return socket.getDetail();
	}
}
