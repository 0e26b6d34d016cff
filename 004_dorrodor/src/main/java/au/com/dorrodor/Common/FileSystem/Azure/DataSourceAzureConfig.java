/*
 * Holds the settings for an Azure-backed data source, filled either from a Properties set by
 * loadFromPropertiesExtension or by XStream deserialization. Both paths end in setDefaultValues,
 * so unset timeouts and large-file sizes always receive fallback values. The API key and SAS token
 * are kept in raw form and pass through ConfigTokenResolver only when their getters are called.
 */
package au.com.dorrodor.Common.FileSystem.Azure;

import au.com.dorrodor.Common.Application.ConfigTokenResolver;
import au.com.dorrodor.Common.Application.ConfigTokenResolverParams;
import au.com.dorrodor.Common.FileSystem.DataSourceConfigBase;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Web.WebHelper;
import au.com.dorrodor.Common.XML.xStreamFileSizeIntegerConverter;
import au.com.dorrodor.Common.XML.xStreamFileSizeLongConverter;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamConverter;

import java.io.ObjectStreamException;
import java.util.Properties;

@XStreamAlias("Azure")
public class DataSourceAzureConfig extends DataSourceConfigBase
{
    public String Account;
    public String BaseURL;
    public String BaseDir;
    /**
     * Private and unresolved; callers read these through the getters, which resolve them on every
     * call.
     */
    private String APIKey;
    private String APISASToken;

    public Integer TimeoutConnectionSecs;
    public Integer TimeoutTransferSecs;

    /**
     * Held in bytes and defaults to 100 MB when unset.
     */
    @XStreamConverter(xStreamFileSizeLongConverter.class)
    public Long LargeFileThreshold;

    @XStreamConverter(xStreamFileSizeIntegerConverter.class)
    public Integer LargeFileChunkSize;

    @Override
    public String getProtocol()
    {
        return "AZURE";
    }

    @Override
    public String getTestDir() throws Exception
    {
        // Joins the base URL and base dir through WebHelper, unlike getBaseDir, which returns the
        // dir alone.
        return WebHelper.buildURL(this.BaseURL, this.BaseDir);
    }

    @Override
    public String getBaseDir() throws Exception
    {
        return BaseDir;
    }

    public String getAPIKey() throws Exception
    {
        // Resolution is logged at trace level rather than a higher level.
        return ConfigTokenResolver.process((new ConfigTokenResolverParams(APIKey).setLogAtTrace()));
    }

    public String getAPISASToken() throws Exception
    {
        return ConfigTokenResolver.process((new ConfigTokenResolverParams(APISASToken).setLogAtTrace()));
    }

    @Override
    public void loadFromPropertiesExtension(Properties p, String theConfigPrefix, String theId) throws Exception
    {
        this.Account = this.getConfig(p, theConfigPrefix, theId + "_account");
        this.BaseURL = this.getConfig(p, theConfigPrefix, theId + "_url");
        // Unlike account and URL, the dir, key and SAS token pass an empty-string fallback.
        this.BaseDir = this.getConfig(p, theConfigPrefix, theId + "_dir", "");

        this.APIKey = this.getConfig(p, theConfigPrefix, theId + "_API_key", "");
        this.APISASToken = this.getConfig(p, theConfigPrefix, theId + "_API_SAS_token", "");

        // A null fallback leaves the field unset so that setDefaultValues can fill it later.
        this.TimeoutConnectionSecs = this.getConfigInteger(p, theConfigPrefix, theId + "_timeout_connection", null);
        this.TimeoutTransferSecs = this.getConfigInteger(p, theConfigPrefix, theId + "_timeout_transfer", null);

        this.LargeFileThreshold = this.getConfigHumanReadableToBytes(p, theConfigPrefix, theId + "_large_file_threshold", null);
        // Read as a Long and then narrowed to int, so a value above Integer.MAX_VALUE wraps in
        // intValue.
        Long bytes = this.getConfigHumanReadableToBytes(p, theConfigPrefix, theId + "_large_file_chunk_size", null);
        if (bytes != null)
        {
            this.LargeFileChunkSize = bytes.intValue();
        }

        this.getWebAuthProperties(p, theConfigPrefix, theId);

        // Must run last, so that only fields still null after parsing get defaults.
        this.setDefaultValues();
    }

    @Override
    public void setDefaultValues()
    {
        if (this.TimeoutConnectionSecs == null)
        {
            this.TimeoutConnectionSecs = 10;
        }

        if (this.TimeoutTransferSecs == null)
        {
            this.TimeoutTransferSecs = 120;
        }

        if (this.LargeFileThreshold == null)
        {
            this.LargeFileThreshold = Util.convertHumanReadableToBytes("100 MB");
        }

        if (this.LargeFileChunkSize == null)
        {
            // The cast narrows the long result to fit the Integer field.
            this.LargeFileChunkSize = (int)Util.convertHumanReadableToBytes("10 MB");
        }
    }

    /**
     * XStream calls readResolve after deserializing, so configs read from XML also get defaults
     * for any missing elements.
     */
    protected Object readResolve() throws ObjectStreamException
    {
        this.setDefaultValues();
        return this;
    }
}
