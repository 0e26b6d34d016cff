/*
 * Implements the FTP connection contract on Apache Commons Net's FTPClient. connect builds the
 * client, either directly or through an HTTP proxy. It then opens the control connection, picks
 * active or passive mode, sets the data timeout, logs in and announces the application. Every
 * later call works through that client and the server's current working directory. Each operation
 * turns a thrown exception or a false return into an FtpException that carries the server's reply
 * code. Directory listings can be refined with per-file modification times parsed in UTC, and
 * bandwidth and buffer settings only log warnings.
 */
package au.com.dorrodor.Common.FileSystem.FTP;

import au.com.dorrodor.Common.FileSystem.fsConnectionFileFilterInt;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.FileSystem.fsFileTypeEnum;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPHTTPClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtpConnectionIntApache extends FtpConnectionIntBase
{
    private static Logger logger = LoggerFactory.getLogger(FtpConnectionIntApache.class);

    /**
     * Created in connect and used by every other method, so connect must run first on each
     * instance.
     */
    private FTPClient itsFtp;
    /**
     * Ensures the throttling warning is logged at most once per connection instance.
     */
    private boolean itsLoggedBandwidthWarning = false;
    /**
     * Parses the 14-digit yyyyMMddHHmmss text left once dir and exists strip the reply prefix.
     * Each connection instance has its own formatter.
     */
    private SimpleDateFormat modTimeDateFormat = new SimpleDateFormat ("yyyyMMddHHmmss");
    {
        // Modification times from the server are in UTC.
        modTimeDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public String toString()
    {
        return getId();
    }

    @Override
    public void connect(DataSourceFTPConfigBase baseConfig, String theConnectionId)
            throws Exception
    {
        // The cast requires a plain DataSourceFTPConfig. An FTPS or SFTP config fails here with
        // ClassCastException.
        DataSourceFTPConfig config = (DataSourceFTPConfig) baseConfig;

        setId(config.ConnectionId);
        // The Boolean is unboxed here, so this relies on setDefaultValues having already replaced
        // a null with false.
        setExtractLastModifiedDate(config.ExtractLastModifiedDate);

        // A blank proxy host means a direct connection; otherwise the client goes through the HTTP
        // proxy. A non-numeric ProxyPort throws NumberFormatException from parseInt.
        if (Util.isBlank(config.ProxyHost))
        {
            itsFtp = new FTPClient();
        }
        else
        {
            itsFtp = new FTPHTTPClient(config.ProxyHost, Integer.parseInt(config.ProxyPort), config.getUserName(), config.getPassword());
        }

        if (logger.isDebugEnabled())
        {
            // Protocol traffic is echoed to the log only if debug is enabled when connect runs.
            // Turning debug on later attaches no listener.
            itsFtp.addProtocolCommandListener(new PrintCommandListener(logger, this.getId()));
        }

        // A null Port leaves the choice of port to the client library's default.
        if (config.Port == null)
        {
            itsFtp.connect(config.Host);
        }
        else
        {
            itsFtp.connect(config.Host, config.Port);
        }

        // The mode is compared case-insensitively, so "Active" or "PASSIVE" both match, and any
        // other value throws. A null mode would fail here, which is why setDefaultValues supplies
        // "passive".
        if (config.ConnectMode.equalsIgnoreCase("active"))
        {
            itsFtp.enterLocalActiveMode();
        }
        else if (config.ConnectMode.equalsIgnoreCase("passive"))
        {
            itsFtp.enterLocalPassiveMode();
        }
        else
        {
            throw new Exception("Unknown FTP connect mode " + config.ConnectMode);
        }

        // The data timeout comes from TimeoutSeconds, which is 200 seconds unless configured.
        itsFtp.setDataTimeout(Duration.ofSeconds(config.TimeoutSeconds));

        // A rejected login is reported as an FtpException.
        if (!itsFtp.login(config.getUserName(), config.getPassword()))
        {
            throw new FtpException("Failed to login: " + itsFtp.getReplyString() + ", FTP reply code = " + itsFtp.getReplyCode(), itsFtp.getReplyCode());
        }

        try
        {
            // Best effort: a null ApplicationId yields "App: null", and a failed host lookup keeps
            // only the App part. Any failure while sending is swallowed, so connect still
            // succeeds.
            String appInfo = "App: " + config.ApplicationId;

            try
            {
                appInfo += "; Host:" + InetAddress.getLocalHost().getHostName();
            }
            catch (Exception e)
            {
                // do nothing. "App: " + config.ApplicationId will be used.
            }

            itsFtp.sendCommand(appInfo);
        }
        catch (Exception ep)
        {
            // do nothing.
        }
    }

    @Override
    public void disconnect() throws FtpException, IOException
    {
        try
        {
            itsFtp.disconnect();
        }
        catch (Exception ep)
        {
            // The failure is rewrapped with the last reply code, so callers only ever see
            // FtpException.
            throw new FtpException(ep, itsFtp.getReplyCode());
        }
    }

    @Override
    public boolean isConnected()
    {
        // A connected socket is not enough, because a NOOP must also succeed. Any exception counts
        // as not connected.
        boolean rc = false;

        try
        {
            rc = itsFtp.isConnected();

            if (rc)
            {
                // send a no-op to test the connection
                rc = itsFtp.sendNoOp();
            }
        }
        catch (Exception ep)
        {
            rc = false;
        }

        return rc;
    }

    private void logBandwidthWarning()
    {
        // The flag makes repeated throttle calls log only the first time.
        if (!itsLoggedBandwidthWarning)
        {
            Util_Logger.warning(logger, "Bandwidth throttling not supported in Apache FTP provider");
            itsLoggedBandwidthWarning = true;
        }
    }

    @Override
    public void setBandwidthThrottle(int bytesPerSecond)
    {
        // Throttling is accepted but ignored: callers get no error, only the one-time warning.
        logBandwidthWarning();
    }

    /**
     * Nothing to undo, because setBandwidthThrottle never changes the client.
     */
    @Override
    public void resetBandwidthThrottle()
    {
    }

    @Override
    public void setTransferBufferSize(int transferBufferSize)
    {
        // Unlike the throttle warning, this one is logged on every call.
        Util_Logger.warning(logger, "Transfer buffer size not supported in Apache FTP provider");
    }

    @Override
    public void chdirImp(String theDir) throws FtpException, IOException
    {
        boolean rc;

        try
        {
            // The client reports a refused change by returning false rather than throwing, hence
            // the separate check below.
            rc = itsFtp.changeWorkingDirectory(theDir);
        }
        catch (Exception ep)
        {
            throw new FtpException(ep, itsFtp.getReplyCode());
        }

        if (!rc)
        {
            throw new FtpException("Failed to change directory to " + theDir + ": " + itsFtp.getReplyString() + ", FTP reply code = " + itsFtp.getReplyCode(), itsFtp.getReplyCode());
        }
    }

    @Override
    public void mkdir(String theDir) throws FtpException, IOException
    {
        boolean rc;

        try
        {
            rc = itsFtp.makeDirectory(theDir);
        }
        catch (Exception ep)
        {
            throw new FtpException(ep, itsFtp.getReplyCode());
        }

        // A false return is turned into an FtpException holding the server's refusal text and
        // code.
        if (!rc)
        {
            throw new FtpException("Failed to make directory to " + theDir + ": " + itsFtp.getReplyString() + ", FTP reply code = " + itsFtp.getReplyCode(), itsFtp.getReplyCode());
        }
    }

    @Override
    public void setType(String theType) throws FtpException, IOException
    {
        boolean rc;
        int fileType;

        // only binary transfers are supported
        if (theType.equalsIgnoreCase("binary"))
        {
            fileType = org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE;
        }
        else
        {
            // Thrown before the server is contacted, e.g. "ascii" fails here while "BINARY" is
            // accepted.
            throw new FtpException("Unknown FTP transfer mode " + theType);
        }

        try
        {
            rc = itsFtp.setFileType(fileType);
        }
        catch (Exception ep)
        {
            throw new FtpException(ep, itsFtp.getReplyCode());
        }

        if (!rc)
        {
            throw new FtpException("Failed to set transfer type to " + theType + ": " + itsFtp.getReplyString() + ", FTP reply code = " + itsFtp.getReplyCode(), itsFtp.getReplyCode());
        }
    }

    @Override
    public void put(String thePath, String theName) throws FtpException, IOException
    {
        boolean rc;

        // A missing or unreadable local file also lands in the catch below and becomes an
        // FtpException. theName is resolved against the server's working directory.
        try (FileInputStream fis = new FileInputStream(thePath))
        {
            rc = itsFtp.storeFile(theName, fis);
        }
        catch (Exception ep)
        {
            throw new FtpException(ep, itsFtp.getReplyCode());
        }

        if (!rc)
        {
            throw new FtpException("Failed to put file " + theName + ": " + itsFtp.getReplyString() + ", FTP reply code = " + itsFtp.getReplyCode(), itsFtp.getReplyCode());
        }
    }

    @Override
    public fsFileInfo[] dir(String theDir, fsConnectionFileFilterInt theFilter) throws FtpException, IOException
    {
        fsFileInfo[] rc = null;

        try
        {
            String path = theDir;

            if ((theFilter != null) && (!Util.isBlank(theFilter.getServerDirectoryListingFileMask())))
            {
                path += "/" + theFilter.getServerDirectoryListingFileMask();
            }

            FTPFile[] files = itsFtp.listFiles(path);

            // A null listing is passed through, so callers get null rather than an empty array.
            if (files != null)
            {
                List<fsFileInfo> list = new ArrayList<>();

                for (int f = 0; f < files.length; f++)
                {
                    fsFileInfo file;
                    boolean addFile = true;

                    file = new fsFileInfo();
                    file.setDirectory(theDir);
                    file.setFilename(files[f].getName());
                    file.setSize(files[f].getSize());
                    // The listing timestamp is set first, so every entry has a date even when
                    // extraction is off.
                    file.setModifiedDate(files[f].getTimestamp().getTime(), false);

                    // Directories never get the per-file modification-time query.
                    if (files[f].isDirectory())
                    {
                        file.setFileType(fsFileTypeEnum.DIRECTORY);
                    }
                    else
                    {
                        file.setFileType(fsFileTypeEnum.FILE);

                        if (this.getExtractLastModifiedDate())
                        {
                            try
                            {   // the last time the file's contents were modified
                                // the exact format of the timestamp string returned is not defined.
                                // It may be in format "19980615100045"
                                String r = itsFtp.getModificationTime(theDir + "/" + files[f].getName());

                                if (!Util.isBlank(r))
                                {
                                    // Only the text after the first space is parsed. For example,
                                    // "213 " followed by 14 digits leaves just the digits; with no
                                    // space, indexOf returns -1 and the whole string is parsed.
                                    int indexOfSpace = r.indexOf(" ");
                                    String modifiedDate = r.substring(indexOfSpace + 1);

                                    file.setModifiedDate(this.modTimeDateFormat.parse(modifiedDate), true);
                                }
                            }
                            catch (Exception ex)
                            {
                                // If the modification time is unavailable on the server (error 550)
                                // then ignore this file.
                                if (itsFtp.getReplyCode() != 550)
                                {
                                    throw new FtpException(ex, itsFtp.getReplyCode());
                                }
                                else
                                {
                                    addFile = false;
                                }
                            }
                        }
                    }

                    if (addFile)
                    {
                        list.add(file);
                    }
                }
                rc = list.toArray(new fsFileInfo[0]);
            }
        }
        catch (Exception ep)
        {
            // Any failure, including an FtpException thrown above, is wrapped again with the
            // current reply code.
            throw new FtpException(ep, itsFtp.getReplyCode());
        }

        return rc;
    }

    @Override
    public void delete(String theFile) throws FtpException, IOException
    {
        boolean rc;

        try
        {
            rc = itsFtp.deleteFile(theFile);
        }
        catch (Exception ep)
        {
            throw new FtpException(ep, itsFtp.getReplyCode());
        }

        // A false return is turned into an FtpException holding the server's refusal text and
        // code.
        if (!rc)
        {
            throw new FtpException("Failed to delete file " + theFile + ": " + itsFtp.getReplyString() + ", FTP reply code = " + itsFtp.getReplyCode(), itsFtp.getReplyCode());
        }
    }

    @Override
    public void get(String theLocalPath, String theRemoteName) throws FtpException, IOException
    {
        boolean rc;

        // The local file is the directory plus the remote name, e.g. "/tmp" and "a.csv" give
        // "/tmp/a.csv". FileOutputStream replaces any existing file there.
        try (FileOutputStream fis = new FileOutputStream(theLocalPath + "/" + theRemoteName))
        {
            rc = itsFtp.retrieveFile(theRemoteName, fis);
        }
        catch (Exception ep)
        {
            throw new FtpException(ep, itsFtp.getReplyCode());
        }

        if (!rc)
        {
            throw new FtpException("Failed to get file " + theRemoteName + ": " + itsFtp.getReplyString() + ", FTP reply code = " + itsFtp.getReplyCode(), itsFtp.getReplyCode());
        }
    }

    @Override
    public boolean exists(String thePath, String theRemoteName) throws FtpException
    {
        // The name is appended to thePath and listed through dir. A null result also means absent,
        // and with extraction on, a 550 for that file removes it from the listing, so the result
        // is false.
        try
        {
            // an empty listing means the file is not there
            fsFileInfo[] files = dir(thePath + "/" + theRemoteName, null);
            return (files != null && files.length > 0);
        }
        catch (Exception ep)
        {
            throw new FtpException(ep, itsFtp.getReplyCode());
        }
    }

    @Override
    public boolean exists(fsFileInfo theRemoteFile) throws FtpException, IOException
    {
        boolean rc = false;

        try
        {   // the last time the file's contents were modified
            String r = itsFtp.getModificationTime(theRemoteFile.getDirectory() + "/" + theRemoteFile.getFilename());

            // Presence is judged from the modification-time reply. A non-blank reply marks the
            // file present and refreshes its modified date; a null or blank reply returns false.
            if (!Util.isBlank(r))
            {
                int indexOfSpace = r.indexOf(" ");
                String modifiedDate = r.substring(indexOfSpace + 1);
                theRemoteFile.setModifiedDate(this.modTimeDateFormat.parse(modifiedDate), true);
                rc = true;
            }
        }
        catch (Exception ep)
        {
            throw new FtpException(ep, itsFtp.getReplyCode());
        }

        return rc;
    }

    @Override
    public void rename(String theOldName, String theNewName) throws FtpException
    {
        boolean rc;

        try
        {
            // A rename the server refuses is reported as an FtpException.
            rc = itsFtp.rename(theOldName, theNewName);
        }
        catch (Exception e)
        {
            throw new FtpException(e, itsFtp.getReplyCode());
        }

        if (!rc)
        {
            throw new FtpException("Failed to rename file " + theOldName + " to " + theNewName + ": " + itsFtp.getReplyString() + ", FTP reply code = " + itsFtp.getReplyCode(), itsFtp.getReplyCode());
        }
    }
}
