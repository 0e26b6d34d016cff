/*
 * Holds the settings for one S3 data source: a base directory, an optional endpoint and two
 * timeouts. They are filled either from a Properties set by loadFromPropertiesExtension or by
 * XStream under the alias AWS, and both paths end in setDefaultValues.
 */
package au.com.dorrodor.Common.FileSystem.AWS;

import au.com.dorrodor.Common.FileSystem.DataSourceConfigBase;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.ObjectStreamException;
import java.util.Properties;

@XStreamAlias("AWS")
public class DataSourceAWSConfig extends DataSourceConfigBase
{
    public String  BaseDir;
    public String  BaseURL;     // (optional) S3 endpoint used in place of https://<bucket>.s3-<region>.amazonaws.com, the bucket then leads the path
    public Integer TimeoutConnectionSecs;
    public Integer TimeoutTransferSecs;

    @Override
    public String getProtocol()
    {
        return "AWS";
    }

    @Override
    public String getTestDir() throws Exception
    {
        return BaseDir;
    }

    @Override
    public String getBaseDir() throws Exception
    {
        return this.BaseDir;
    }
    
    @Override
    public void loadFromPropertiesExtension(Properties p, String theConfigPrefix, String theId) throws Exception
    {
        // Keys are built from the id, so id src reads src_dir, src_url, src_timeout_connection and
        // src_timeout_transfer under theConfigPrefix; the URL and both timeouts are given null
        // defaults.
        BaseDir = getConfig(p, theConfigPrefix, theId + "_dir");
        BaseURL = getConfig(p, theConfigPrefix, theId + "_url", null);
        TimeoutConnectionSecs = getConfigInteger(p, theConfigPrefix, theId + "_timeout_connection", null);
        TimeoutTransferSecs = getConfigInteger(p, theConfigPrefix, theId + "_timeout_transfer", null);
        
        // The auth provider entry is written into p before getWebAuthProperties runs, so that call
        // receives properties that already name AWS.
        p.put(theConfigPrefix + "_" + theId + "_auth_provider", "AWS");
        getWebAuthProperties(p, theConfigPrefix, theId);
        
        setDefaultValues();
    }
    
    @Override
    public void setDefaultValues()
    {
        // Missing timeouts fall back to 10 seconds to connect and 120 seconds to transfer, and the
        // auth provider is always forced to AWS.
        if (TimeoutConnectionSecs == null)
            TimeoutConnectionSecs = 10;
        if (TimeoutTransferSecs == null)
            TimeoutTransferSecs = 120;
        
        this.AuthProviderId = "AWS";
    }
    
    protected Object readResolve() throws ObjectStreamException
    {
        // XStream calls readResolve after unmarshalling, so timeouts absent from the XML get the
        // same defaults as a properties load.
        setDefaultValues();
        return this;
    }
}
