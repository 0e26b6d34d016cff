/*
 * Plain-FTP configuration that reports the protocol "FTP" and uses the shared FTP loading and
 * defaults unchanged. XStream uses the element name FTP for it.
 */
package au.com.dorrodor.Common.FileSystem.FTP;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.ObjectStreamException;
import java.util.Properties;

@XStreamAlias("FTP")
public class DataSourceFTPConfig extends DataSourceFTPConfigBase
{

    @Override
    public String getProtocol()
    {
        return "FTP";
    }

    @Override
    public void loadFromPropertiesExtension(Properties p, String theConfigPrefix, String theId) throws Exception
    {
        super.loadFromPropertiesExtension(p, theConfigPrefix, theId);
    }

    @Override
    public void setDefaultValues()
    {
        super.setDefaultValues();    
    }

    /** Use defaults for any missing configuration properties. */
    protected Object readResolve() throws ObjectStreamException
    {
        // After deserialization this fills any null setting, e.g. a null TimeoutSeconds becomes
        // 200 and a null ConnectMode becomes "passive".
        this.setDefaultValues();
        return this;
    }
}
