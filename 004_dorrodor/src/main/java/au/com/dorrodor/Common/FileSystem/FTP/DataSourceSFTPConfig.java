/*
 * SFTP configuration that adds server validation, a known-hosts file, a key file and a read-queue
 * limit to the shared FTP settings. Loading reads the shared keys first, then these four keys
 * under the same id.
 */
package au.com.dorrodor.Common.FileSystem.FTP;

import java.io.ObjectStreamException;
import java.util.Properties;

public class DataSourceSFTPConfig extends DataSourceFTPConfigBase
{

    // config items specific to sftp mode only.
    public Boolean ValidateServer;
    public String KnownHostsFile;
    public String KeyFile;  // a key file is an alternative to a password.
    public Integer MaxQueuedReadRequests;

    @Override
    public String getProtocol()
    {
        return "SFTP";
    }

    @Override
    public void loadFromPropertiesExtension(Properties p, String theConfigPrefix, String theId)
            throws Exception
    {
        super.loadFromPropertiesExtension(p, theConfigPrefix, theId);

        this.ValidateServer = getConfigBoolean(p, theConfigPrefix, theId + "_ftp_validate_server", null);
        this.KnownHostsFile = getConfig(p, theConfigPrefix, theId + "_ftp_known_hosts_file", null);
        this.KeyFile = getConfig(p, theConfigPrefix, theId + "_ftp_key_file");
        // This key has no "_ftp_" segment, e.g. id "src" gives "src_max_queued_read_requests".
        this.MaxQueuedReadRequests = getConfigInteger(p, theConfigPrefix, theId + "_max_queued_read_requests", null);
    }

    @Override
    public void setDefaultValues()
    {
        super.setDefaultValues();    
        
        // Only ValidateServer gets a default (false). KnownHostsFile, KeyFile and
        // MaxQueuedReadRequests keep whatever loading produced.
        if (this.ValidateServer == null)
        {
            this.ValidateServer = false;
        }
    }

    /** Use defaults for any missing configuration properties. */
    protected Object readResolve() throws ObjectStreamException
    {
        this.setDefaultValues();
        return this;
    }    
}
