package au.com.dorrodor.Common.FileSystem.FTP;

import au.com.dorrodor.Common.Application.ConfigTokenResolver;
import au.com.dorrodor.Common.Application.ConfigTokenResolverParams;
import au.com.dorrodor.Common.FileSystem.DataSourceConfigBase;
import au.com.dorrodor.Common.Java.Util;

import java.util.Properties;

/**
 * Settings shared by FTP, FTPS and SFTP connections, loaded from Properties or restored by
 * XStream.
 */
public abstract class DataSourceFTPConfigBase extends DataSourceConfigBase
{

    // config items common for normal/passive mode and sftp mode.
    public String BaseDir;
    public String Host;
    public Integer Port;
    private String Username;
    private String Password;
    public String AccountInfo;
    public Integer TimeoutSeconds;  // this is the data timeout
    public String ConnectMode;
    public String ConnectionId;
    public String ApplicationId;       // used to inform the ftp/sftp server what is connecting

    public Boolean ExtractLastModifiedDate;        // determine if we should extract the last modified
                                                   // date/time of each file in the directory

    // pool configuration parameters.
    public Integer PoolMaxConnections;  // max number of connections in a pool in any one destination
    public Integer PoolEvictionCycle;     // time between each eviction cycle.
    public Integer PoolEvictionTimeout; // time after which an unused connection is closed
    public Integer PoolMaxWait;         // time to wait for a connection to be available when
                                        // none are available and the pool has reached its max capacity.

    public Integer PoolTimeout;        // time to wait for a connection to a host

    // if null, unset or blank then use the default ftp provider.
    public Class<?> FTPProvider;

    @Override
    public String getTestDir() throws Exception
    {
        return this.BaseDir;
    }

    @Override
    public String getBaseDir() throws Exception
    {
        return this.BaseDir;
    }

    public String getUserName() throws Exception
    {
        // The stored value may hold tokens, so it is resolved on every call rather than once at
        // load time.
        return ConfigTokenResolver.process(new ConfigTokenResolverParams(this.Username).setLogAtTrace());
    }

    public String getPassword() throws Exception
    {
        return ConfigTokenResolver.process(new ConfigTokenResolverParams(this.Password).setLogAtTrace());
    }

    @Override
    public void loadFromPropertiesExtension(Properties p, String theConfigPrefix, String theId)
            throws Exception
    {
        // Keys are the connection id plus a suffix, e.g. id "src1" reads "src1_host" and
        // "src1_port". The base directory falls back to "/".
        this.BaseDir = getConfig(p, theConfigPrefix, theId + "_dir", "/");
        this.Host = getConfig(p, theConfigPrefix, theId + "_host");
        // A null port means the client's default port is used when connecting.
        this.Port = getConfigInteger(p, theConfigPrefix, theId + "_port", null);
        this.Username = getConfig(p, theConfigPrefix, theId + "_username");
        this.Password = getConfig(p, theConfigPrefix, theId + "_password");
        this.AccountInfo = getConfig(p, theConfigPrefix, theId + "_account_info", null);
        this.ConnectMode = getConfig(p, theConfigPrefix, theId + "_ftp_mode", null);
        this.TimeoutSeconds = getConfigInteger(p, theConfigPrefix, theId + "_ftp_timeout", null);
        this.ExtractLastModifiedDate = getConfigBoolean(p, theConfigPrefix, theId + "_ftp_extract_last_modified_date", null);
        this.PoolMaxConnections = getConfigInteger(p, theConfigPrefix, theId + "_ftp_max_connections", null);
        this.PoolEvictionCycle = getConfigInteger(p, theConfigPrefix, theId + "_ftp_eviction_cycle", null);
        this.PoolEvictionTimeout = getConfigInteger(p, theConfigPrefix, theId + "_ftp_eviction_timeout", null);
        this.PoolMaxWait = getConfigInteger(p, theConfigPrefix, theId + "_ftp_max_wait", null);
        this.PoolTimeout = getConfigInteger(p, theConfigPrefix, theId + "_ftp_pool_timeout", null);
        try
        {
            // first try a default provider
            String defaultProvider = getConfig(p, theConfigPrefix, "ftp_provider", null);
            String strProvider = getConfig(p, theConfigPrefix, theId + "_ftp_provider", defaultProvider);

            if (!Util.isBlank(strProvider))
            {
                Class<?> forName = Class.forName(strProvider);

                // Only classes implementing FtpConnectionInt are accepted; any other class, or a
                // name that cannot be loaded, is rethrown below as IllegalArgumentException.
                if (!FtpConnectionInt.class.isAssignableFrom(forName))
                {
                    throw new Exception("Invalid FTP provider class");
                }

                this.FTPProvider = forName;
            }
        }
        catch (Exception ep)
        {
            throw new IllegalArgumentException(ep);
        }
        // Defaults are filled only after every key is read, so a value given in the properties is
        // never overwritten.
        setDefaultValues();
    }

    @Override
    public void setDefaultValues()
    {
        // Each default applies only when the field is still null, so this can run repeatedly and
        // after deserialisation without overriding set values.
        if (this.ConnectMode == null)
        {
            this.ConnectMode = "passive";
        }

        if (this.TimeoutSeconds == null)
        {
            this.TimeoutSeconds = 200;  // number of seconds after which to timeout any FTP action
        }
        
        if (this.ExtractLastModifiedDate == null)
        {
            // default to false
            this.ExtractLastModifiedDate = false;
        }

        if (this.PoolMaxConnections == null)
        {
            this.PoolMaxConnections = 5;
        }

        if (this.PoolEvictionCycle == null)
        {
            // Units of the pool values are not fixed here; they are passed on to the pool as
            // given.
            this.PoolEvictionCycle = 120;
        }

        if (this.PoolEvictionTimeout == null)
        {
            this.PoolEvictionTimeout = 1800;
        }

        if (this.PoolMaxWait == null)
        {
            this.PoolMaxWait = 30;
        }

        if (this.PoolTimeout == null)
        {
            this.PoolTimeout = 10;
        }
    }
}
