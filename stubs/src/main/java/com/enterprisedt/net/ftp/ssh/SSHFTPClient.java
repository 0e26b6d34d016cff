package com.enterprisedt.net.ftp.ssh;

import com.enterprisedt.net.ftp.BandwidthThrottler;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPFile;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.enterprisedt.util.license.EDTProduct;
import com.enterprisedt.util.license.LicenseProperties;
import com.enterprisedt.util.proxy.ProxySettings;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.UserInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stand-in for the SFTP client of the commercial EnterpriseDT library, which no registry serves.
 * The SSH and SFTP work is done by JSch (com.github.mwiede:jsch, Maven Central); this class has
 * the members the project's SFTP connector calls. SFTP status codes (2 = no such file) are
 * reported as the reply code of the FTPException.
 * <p>
 * The library is licensed: creating a client runs the in-tree licence check (LicenseProperties,
 * which reads the details registered with License and lets LicenseReader judge the key), so no
 * client exists, and none connects, without a valid licence.
 */
public class SSHFTPClient
{
    /** products whose licence allows this client */
    private static final EDTProduct[] LICENSED_PRODUCTS = { EDTProduct.EDTFTPJ_PRO };

    private final ProxySettings proxySettings = new ProxySettings();

    private SSHFTPValidator validator = new SSHFTPValidator();

    private String remoteHost;

    private int remotePort = 22;

    private int timeout = 0;

    private String user;

    private String password;

    private String keyFile;

    private String id;

    private int maxQueuedReadRequests = 0;

    private int transferBufferSize = 65536;

    private BandwidthThrottler throttler;

    private Session session;

    private ChannelSftp sftp;

    /**
     * Create a client; throws a RuntimeException when the registered licence is not valid.
     */
    public SSHFTPClient()
    {
        new LicenseProperties().checkLicence(LICENSED_PRODUCTS);
    }

    public void setRemoteHost(String remoteHost)
    {
        this.remoteHost = remoteHost;
    }

    public void setRemotePort(int remotePort)
    {
        this.remotePort = remotePort;
    }

    /**
     * @param timeout connect and read timeout in milliseconds
     */
    public void setTimeout(int timeout)
    {
        this.timeout = timeout;
    }

    public SSHFTPValidator getValidator()
    {
        return validator;
    }

    public void setValidator(SSHFTPValidator validator)
    {
        this.validator = validator;
    }

    public ProxySettings getProxySettings()
    {
        return proxySettings;
    }

    /**
     * Log in with a password.
     */
    public void setAuthentication(String user, String password)
    {
        this.keyFile = null;
        this.user = user;
        this.password = password;
    }

    /**
     * Log in with a private key file; the password opens the key if it is protected and is
     * offered to the server if the key is refused.
     */
    public void setAuthentication(String keyFile, String user, String password)
    {
        this.keyFile = keyFile;
        this.user = user;
        this.password = password;
    }

    /**
     * @param id name shown in the SSH identification string this client sends
     */
    public void setId(String id)
    {
        this.id = id;
    }

    /**
     * @param max highest number of read requests outstanding during a download
     */
    public void setMaxQueuedReadRequests(int max)
    {
        this.maxQueuedReadRequests = max;
    }

    /**
     * @param bytesPerSecond highest transfer rate; zero or less removes the limit
     */
    public void setMaxTransferRate(int bytesPerSecond)
    {
        throttler = bytesPerSecond > 0 ? new BandwidthThrottler(bytesPerSecond) : null;
    }

    public void setTransferBufferSize(int size)
    {
        if (size > 0)
        {
            transferBufferSize = size;
        }
    }

    /**
     * SFTP transfers are always binary; the type is accepted for compatibility with FTP.
     */
    public void setType(FTPTransferType type)
    {
    }

    /**
     * Open the SSH session, check the server's host key with the validator, authenticate and
     * start SFTP.
     */
    public void connect() throws IOException, FTPException
    {
        if (connected())
        {
            throw new FTPException("Connection already open");
        }
        if (remoteHost == null)
        {
            throw new FTPException("No host-name has been set.  Please use setRemoteHost()");
        }
        try
        {
            JSch jsch = new JSch();
            jsch.setHostKeyRepository(new ValidatorRepository(validator));
            if (keyFile != null)
            {
                jsch.addIdentity(keyFile, password);
            }
            Session s = jsch.getSession(user, remoteHost, remotePort);
            s.setConfig("StrictHostKeyChecking", "yes");
            if (password != null)
            {
                s.setPassword(password);
            }
            if (id != null)
            {
                // the identification string allows no spaces or '-' in the software version
                s.setClientVersion("SSH-2.0-" + id.replaceAll("[\\s-]", "_"));
            }
            if (proxySettings.getProxyAddress() != null && !proxySettings.getProxyAddress().trim().isEmpty())
            {
                s.setProxy(new ProxyHTTP(proxySettings.getProxyAddress(), proxySettings.getProxyPort()));
            }
            s.setTimeout(timeout);
            s.connect(timeout);
            ChannelSftp channel = (ChannelSftp)s.openChannel("sftp");
            if (maxQueuedReadRequests > 0)
            {
                channel.setBulkRequests(maxQueuedReadRequests);
            }
            channel.connect(timeout);
            session = s;
            sftp = channel;
        }
        catch (JSchException ex)
        {
            throw new FTPException("SFTP connection to " + remoteHost + ":" + remotePort + " failed: " + ex.getMessage());
        }
    }

    public boolean connected()
    {
        return session != null && session.isConnected() && sftp != null && sftp.isConnected();
    }

    /**
     * Send an SSH keep-alive, so that a dead connection shows up as an exception.
     */
    public void keepAlive() throws IOException, FTPException
    {
        checkConnected();
        try
        {
            session.sendKeepAliveMsg();
        }
        catch (Exception ex)
        {
            throw new IOException("SFTP keep-alive failed: " + ex.getMessage(), ex);
        }
    }

    public void quit() throws IOException, FTPException
    {
        try
        {
            if (sftp != null)
            {
                sftp.exit();
            }
        }
        finally
        {
            if (session != null)
            {
                session.disconnect();
            }
            sftp = null;
            session = null;
        }
    }

    public void chdir(String dir) throws IOException, FTPException
    {
        checkConnected();
        try
        {
            sftp.cd(dir);
        }
        catch (SftpException ex)
        {
            throw error(ex);
        }
    }

    public void mkdir(String dir) throws IOException, FTPException
    {
        checkConnected();
        try
        {
            sftp.mkdir(dir);
        }
        catch (SftpException ex)
        {
            throw error(ex);
        }
    }

    public void delete(String remoteFile) throws IOException, FTPException
    {
        checkConnected();
        try
        {
            sftp.rm(remoteFile);
        }
        catch (SftpException ex)
        {
            throw error(ex);
        }
    }

    public void rename(String from, String to) throws IOException, FTPException
    {
        checkConnected();
        try
        {
            sftp.rename(from, to);
        }
        catch (SftpException ex)
        {
            throw error(ex);
        }
    }

    /**
     * @return the last modified time of the remote file
     */
    public Date modtime(String remoteFile) throws IOException, FTPException
    {
        checkConnected();
        try
        {
            return new Date(sftp.stat(remoteFile).getMTime() * 1000L);
        }
        catch (SftpException ex)
        {
            throw error(ex);
        }
    }

    /**
     * @return true if the remote path exists, false on "no such file"
     */
    public boolean exists(String remoteFile) throws IOException, FTPException
    {
        checkConnected();
        try
        {
            sftp.stat(remoteFile);
            return true;
        }
        catch (SftpException ex)
        {
            if (ex.id == ChannelSftp.SSH_FX_NO_SUCH_FILE)
            {
                return false;
            }
            throw error(ex);
        }
    }

    /**
     * List a directory; the last part of the path may hold wildcards ('*', '?').
     */
    public FTPFile[] dirDetails(String dir) throws IOException, FTPException
    {
        checkConnected();
        try
        {
            List<FTPFile> files = new ArrayList<FTPFile>();
            for (ChannelSftp.LsEntry entry : sftp.ls(dir))
            {
                String name = entry.getFilename();
                if (name.equals(".") || name.equals(".."))
                {
                    continue;
                }
                SftpATTRS attrs = entry.getAttrs();
                files.add(new FTPFile(0, entry.getLongname(), name, attrs.getSize(), attrs.isDir(),
                        new Date(attrs.getMTime() * 1000L)));
            }
            return files.toArray(new FTPFile[0]);
        }
        catch (SftpException ex)
        {
            throw error(ex);
        }
    }

    /**
     * Upload a local file.
     */
    public void put(String localPath, String remoteFile) throws IOException, FTPException
    {
        checkConnected();
        BandwidthThrottler limit = throttler;
        try (InputStream file = new BufferedInputStream(new FileInputStream(localPath), transferBufferSize))
        {
            sftp.put(limit != null ? limit.throttle(file) : file, remoteFile);
        }
        catch (SftpException ex)
        {
            throw error(ex);
        }
    }

    /**
     * Download a remote file to a local path.
     */
    public void get(String localPath, String remoteFile) throws IOException, FTPException
    {
        checkConnected();
        BandwidthThrottler limit = throttler;
        try (OutputStream file = new BufferedOutputStream(new FileOutputStream(localPath), transferBufferSize))
        {
            sftp.get(remoteFile, limit != null ? limit.throttle(file) : file);
        }
        catch (SftpException ex)
        {
            throw error(ex);
        }
    }

    public String toString()
    {
        return "[SFTP," + remoteHost + "," + remotePort + "," + id + "]";
    }

    private void checkConnected() throws FTPException
    {
        if (!connected())
        {
            throw new FTPException("The SFTP connection is not open");
        }
    }

    /**
     * An SFTP failure as an FTPException whose reply code is the SFTP status code.
     */
    private static FTPException error(SftpException ex)
    {
        return new FTPException(ex.getMessage(), Integer.toString(ex.id));
    }

    /**
     * Lets JSch ask the validator about the server's host key.
     */
    private static class ValidatorRepository implements HostKeyRepository
    {
        private final SSHFTPValidator validator;

        ValidatorRepository(SSHFTPValidator validator)
        {
            this.validator = validator;
        }

        public int check(String host, byte[] key)
        {
            return validator.check(host, key) ? OK : NOT_INCLUDED;
        }

        public void add(HostKey hostkey, UserInfo ui)
        {
            // known hosts are only read, never written
        }

        public void remove(String host, String type)
        {
        }

        public void remove(String host, String type, byte[] key)
        {
        }

        public String getKnownHostsRepositoryID()
        {
            return "SSHFTPValidator";
        }

        public HostKey[] getHostKey()
        {
            return new HostKey[0];
        }

        public HostKey[] getHostKey(String host, String type)
        {
            return new HostKey[0];
        }
    }
}
