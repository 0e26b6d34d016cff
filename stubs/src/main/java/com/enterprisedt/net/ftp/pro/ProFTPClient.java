package com.enterprisedt.net.ftp.pro;

import com.enterprisedt.net.ftp.BandwidthThrottler;
import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPControlSocket;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPReply;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.enterprisedt.util.license.EDTProduct;
import com.enterprisedt.util.license.LicenseProperties;
import com.enterprisedt.util.proxy.ProxySettings;
import com.enterprisedt.util.proxy.StreamSocket;
import com.enterprisedt.util.proxy.StreamSocketFactory;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the FTP client of the commercial EnterpriseDT library, which no registry serves.
 * It is the free client of edtFTPj 1.5.3 (Maven Central), which does the FTP work, plus the
 * members that this project's connectors and the in-tree SSLFTPClient call: proxy settings, a
 * session id, keep-alive, a file existence test, a bandwidth limit, an immediate quit and the
 * protected state SSLFTPClient works with.
 * <p>
 * The library is licensed: creating a client runs the in-tree licence check (LicenseProperties,
 * which reads the details registered with License and lets LicenseReader judge the key), so no
 * client exists, and none connects, without a valid licence.
 */
public class ProFTPClient extends FTPClient implements ProFTPClientInterface
{
    /** products whose licence allows this client */
    private static final EDTProduct[] LICENSED_PRODUCTS = { EDTProduct.EDTFTPJ_PRO };

    /** the control channel; the same object as the free client's own control field */
    protected ProFTPControlSocket control;

    /** the last reply read from the server */
    protected FTPReply lastReply;

    /** proxy used for the control and passive data connections */
    protected ProxySettings proxySettings = new ProxySettings();

    /** transfer rate limit, or null for none */
    protected BandwidthThrottler throttler;

    /** user of the last login */
    protected String user;

    /** password of the last login */
    protected String password;

    /** the transfer type last set */
    protected FTPTransferType transferType;

    private String id;

    /**
     * Create a client; throws a RuntimeException when the registered licence is not valid.
     */
    public ProFTPClient()
    {
        new LicenseProperties().checkLicence(LICENSED_PRODUCTS);
        transferType = getType();
    }

    /**
     * Connect to the server set with setRemoteHost (login is still required), through the proxy
     * settings if a proxy address is set.
     */
    public void connect() throws IOException, FTPException
    {
        checkConnection(false);
        if (remoteAddr == null)
        {
            throw new FTPException("No host-name has been set.  Please use setRemoteHost()");
        }
        String host = remoteHost != null ? remoteHost : remoteAddr.getHostAddress();
        StreamSocket sock = StreamSocketFactory.getConnectedSocket(host, controlPort, timeout, proxySettings);
        try
        {
            initialize(new ProFTPControlSocket(proxySettings, remoteAddr, sock, timeout, controlEncoding, messageListener));
        }
        catch (IOException | FTPException | RuntimeException ex)
        {
            sock.close();
            throw ex;
        }
    }

    protected void initialize(FTPControlSocket controlSocket) throws IOException
    {
        super.initialize(controlSocket);
        this.control = (ProFTPControlSocket)controlSocket;
    }

    public void login(String user, String password) throws IOException, FTPException
    {
        this.user = user;
        this.password = password;
        super.login(user, password);
    }

    public void login(String user, String password, String accountInfo) throws IOException, FTPException
    {
        this.user = user;
        this.password = password;
        super.login(user, password, accountInfo);
    }

    public void setType(FTPTransferType type) throws IOException, FTPException
    {
        super.setType(type);
        transferType = type;
    }

    /**
     * @return the proxy settings, applied when the client connects
     */
    public ProxySettings getProxySettings()
    {
        return proxySettings;
    }

    public String getId()
    {
        return id;
    }

    /**
     * @param id a name for this session, shown in its description
     */
    public void setId(String id)
    {
        this.id = id;
    }

    /**
     * Send a NOOP, so that a dead control connection shows up as an exception.
     */
    public void keepAlive() throws IOException, FTPException
    {
        noOperation();
    }

    /**
     * Send a raw command; the reply is not checked.
     *
     * @param command the command line
     * @return the reply text
     */
    public String quote(String command) throws IOException, FTPException
    {
        checkConnection(true);
        lastReply = control.sendCommand(command);
        return lastReply.getReplyText();
    }

    /**
     * @param remoteFile file name
     * @return true if the server reports a size for the file, false on reply 550 (no such file)
     */
    public boolean existsFile(String remoteFile) throws IOException, FTPException
    {
        try
        {
            size(remoteFile);
            return true;
        }
        catch (FTPException ex)
        {
            if (ex.getReplyCode() == 550)
            {
                return false;
            }
            throw ex;
        }
    }

    /**
     * @param bytesPerSecond highest transfer rate; zero or less removes the limit
     */
    public void setMaxTransferRate(int bytesPerSecond)
    {
        throttler = bytesPerSecond > 0 ? new BandwidthThrottler(bytesPerSecond) : null;
    }

    public void put(String localPath, String remoteFile) throws IOException, FTPException
    {
        BandwidthThrottler limit = throttler;
        if (limit == null)
        {
            super.put(localPath, remoteFile);
            return;
        }
        try (InputStream in = new FileInputStream(localPath))
        {
            super.put(limit.throttle(in), remoteFile);
        }
    }

    public void get(String localPath, String remoteFile) throws IOException, FTPException
    {
        BandwidthThrottler limit = throttler;
        if (limit == null)
        {
            super.get(localPath, remoteFile);
            return;
        }
        try (OutputStream out = new FileOutputStream(localPath))
        {
            super.get(limit.throttle(out), remoteFile);
        }
    }

    public void quit() throws IOException, FTPException
    {
        try
        {
            super.quit();
        }
        finally
        {
            control = null;
        }
    }

    /**
     * Close the control connection without sending QUIT.
     */
    public void quitImmediately() throws IOException, FTPException
    {
        try
        {
            if (control != null)
            {
                control.logout();
            }
        }
        finally
        {
            control = null;
            super.control = null;
        }
    }
}
