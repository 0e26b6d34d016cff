package au.com.dorrodor.Common.FileSystem.FTP;

import au.com.dorrodor.Common.FileSystem.fsConnectionFileFilterInt;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;

import java.io.IOException;
import java.text.ParseException;

/**
 * One connection to an FTP, FTPS or SFTP server, as pooled by FtpConnectionPool and used by
 * fsConnectionFtp. The provider class is named by the data source's ftp_provider setting.
 */
public interface FtpConnectionInt
{
    /**
     * Declares plain Exception, so callers must catch broadly; the other operations throw only
     * FtpException, IOException or ParseException.
     */
    void connect(DataSourceFTPConfigBase theConfig, String theConnectionId) throws Exception;

    void disconnect() throws FtpException, IOException;

    boolean isConnected();

    String getId();

    void chdir(String theDir) throws FtpException, IOException;

    void mkdir(String theDir) throws FtpException, IOException;

    fsFileInfo[] dir(String theDir, fsConnectionFileFilterInt theFilter) throws FtpException, IOException, ParseException;

    /** Download the remote file theRemoteName to the local path theLocalPath. */
    void get(String theLocalPath, String theRemoteName) throws FtpException, IOException;

    /** Upload the local file thePath under the remote name theName. */
    void put(String thePath, String theName) throws FtpException, IOException;

    void delete(String theFile) throws FtpException, IOException;

    void rename(String theOldName, String theNewName) throws FtpException, IOException;

    boolean exists(fsFileInfo theRemoteFile) throws FtpException, IOException;

    /**
     * Looks the file up by directory and name, where the other overload takes a listing entry.
     */
    boolean exists(String thePath, String theRemoteName) throws FtpException, IOException;

    void setType(String theType) throws FtpException, IOException;

    /**
     * A rate in bytes, e.g. 1048576 for 1 MiB a second.
     */
    void setBandwidthThrottle(int theBytesPerSecond);

    void resetBandwidthThrottle();

    void setTransferBufferSize(int theTransferBufferSize);
}
