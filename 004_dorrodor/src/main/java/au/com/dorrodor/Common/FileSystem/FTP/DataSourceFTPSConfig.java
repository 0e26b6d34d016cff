/*
 * FTPS configuration that adds server validation, a server certificate file and an implicit-FTPS
 * switch to the shared FTP settings. Loading reads the shared keys first, then the three FTPS keys
 * under the same id.
 */
package au.com.dorrodor.Common.FileSystem.FTP;

import java.io.ObjectStreamException;
import java.util.Properties;

public class DataSourceFTPSConfig extends DataSourceFTPConfigBase
{

    // config items specific to ftps mode only.
    public Boolean ValidateServer;
    public String ServerCertificateFile;
    public Boolean IsImplicitFTPS;

    @Override
    public String getProtocol()
    {
        return "FTPS";
    }

    @Override
    public void loadFromPropertiesExtension(Properties p, String theConfigPrefix, String theId)
            throws Exception
    {
        super.loadFromPropertiesExtension(p, theConfigPrefix, theId);

        // Keys are built by suffixing the id, e.g. id "src" gives "src_ftp_validate_server" and
        // "src_ftp_use_implicit_ftps".
        this.ValidateServer = getConfigBoolean(p, theConfigPrefix, theId + "_ftp_validate_server", null);
        this.ServerCertificateFile = getConfig(p, theConfigPrefix, theId + "_ftp_server_certificate_file", null);
        this.IsImplicitFTPS = getConfigBoolean(p, theConfigPrefix, theId + "_ftp_use_implicit_ftps", null);
    }

    @Override
    public void setDefaultValues()
    {
        super.setDefaultValues();    
        
        // Only the two switches get defaults, both false. ServerCertificateFile stays null when no
        // key is given.
        if (this.ValidateServer == null)
        {
            this.ValidateServer = false;
        }

        if (this.IsImplicitFTPS == null)
        {
            this.IsImplicitFTPS = false;
        }        
    }

    /** Use defaults for any missing configuration properties. */
    protected Object readResolve() throws ObjectStreamException
    {
        this.setDefaultValues();
        return this;
    }    
}
