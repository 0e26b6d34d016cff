/*
 * Holds the settings for a "WEBHOOK" data source, read from a Properties set by keys made of the
 * source id plus a suffix such as "_url" or "_timeout_connection". loadFromPropertiesExtension
 * reads every value and leaves absent optional ones null, then calls setDefaultValues to fill them
 * in. readResolve applies the same defaults when an instance is deserialized, so fields missing
 * from the stored form still get a value. The XStream alias sets the element name used for this
 * class in XML.
 */
package au.com.dorrodor.Common.FileSystem.WebHook;

import au.com.dorrodor.Common.FileSystem.DataSourceConfigBase;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.ObjectStreamException;
import java.util.Properties;

@XStreamAlias("WebHook")
public class DataSourceWebHookConfig extends DataSourceConfigBase
{
    public String BaseURL;
    public String BaseDir;
    public Integer TimeoutConnectionSecs;
    public Integer TimeoutTransferSecs;
    public Boolean GetFileModifiedTime;
    public Integer TransferBufferSize;
    public Double GetFileModifiedTimePauseSecs;

    @Override
    public String getProtocol() { return "WEBHOOK"; }

    @Override
    public String getTestDir() throws Exception { return null; }

    @Override
    public String getBaseDir() throws Exception { return BaseDir; }

    @Override
    public void loadFromPropertiesExtension(Properties p, String theConfigPrefix, String theId) throws Exception
    {
        // Unlike the other settings, the URL is read without a default argument.
        BaseURL = getConfig(p, theConfigPrefix, theId + "_url");
        // An absent directory becomes the empty string, which getBaseDir then returns.
        BaseDir = getConfig(p, theConfigPrefix, theId + "_dir", "");
        TimeoutConnectionSecs = getConfigInteger(p, theConfigPrefix, theId + "_timeout_connection", null);
        TimeoutTransferSecs = getConfigInteger(p, theConfigPrefix, theId + "_timeout_transfer", null);
        GetFileModifiedTime = getConfigBoolean(p, theConfigPrefix, theId + "_get_file_modification_time", null);
        TransferBufferSize = getConfigInteger(p, theConfigPrefix, theId + "_transfer_buffer_size", null);
        GetFileModifiedTimePauseSecs = getConfigDouble(p, theConfigPrefix, theId+ "_get_file_modification_time_pause_secs", null);
        // Authentication settings are read with the same prefix and id, so they sit beside the
        // other keys of this source.
        getWebAuthProperties(p, theConfigPrefix, theId);
        // Defaults are applied only after every key has been read, so any value found in the
        // properties is kept.
        setDefaultValues();
    }

    @Override
    public void setDefaultValues()
    {
        // Each default replaces only a null, so with no keys set the result is a 10 s connect
        // timeout, a 120 s transfer timeout, no modified-time lookup, a 1024-byte buffer and a
        // pause of -1.
        if (TimeoutConnectionSecs == null) TimeoutConnectionSecs = 10;
        if (TimeoutTransferSecs == null) TimeoutTransferSecs = 120;
        if (GetFileModifiedTime == null) GetFileModifiedTime = false;
        if (TransferBufferSize == null) TransferBufferSize = 1024;
        if (GetFileModifiedTimePauseSecs == null) GetFileModifiedTimePauseSecs = Double.valueOf("-1");
    }

    protected Object readResolve() throws ObjectStreamException
    {
        this.setDefaultValues();
        return this;
    }
}
