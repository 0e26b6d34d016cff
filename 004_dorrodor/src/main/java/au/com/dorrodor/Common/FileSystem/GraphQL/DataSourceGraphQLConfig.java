package au.com.dorrodor.Common.FileSystem.GraphQL;

import au.com.dorrodor.Common.FileSystem.DataSourceConfigBase;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.ObjectStreamException;
import java.util.Properties;

/**
 * Configuration file parser for GraphQL data sources
 */
@XStreamAlias("GraphQL")
public class DataSourceGraphQLConfig extends DataSourceConfigBase {

    public String BaseURL;
    public Integer TimeoutConnectionSecs;
    public Integer TimeoutTransferSecs;
    public Integer MaxProcessAttempts;
    public String GraphQLConfig;
    public Integer MetadataTimeout;
    public Integer EventMessageTimeout;


    /**
     * Name of the protocol supported by this implementation
     */
    public String getProtocol() {
        return "GRAPHQL";
    }

    /**
     * Get the configured test directory. This config is not supported for GraphQL,
     * and will always return a null value.
     *
     * @returns Name of the test directory
     */
    public String getTestDir() throws Exception
    {
        return null;
    }

    /**
     * Get the configured base directory. This config is not supported for GraphQL,
     * and will always return a null value.
     *
     * @returns Name of the base directory
     */
    public String getBaseDir() throws Exception
    {
        return null;
    }

    @Override
    public void loadFromPropertiesExtension(java.util.Properties p,
                                            String theConfigPrefix,
                                            String theId) throws Exception
    {
        // Each key is the data source ID plus a fixed suffix, so a source "x" reads "x_url",
        // "x_timeout_connection" and so on. Missing integer keys load as null and are filled in by
        // setDefaultValues below.
        BaseURL = getConfig(p, theConfigPrefix, theId + "_url", "");
        TimeoutConnectionSecs = getConfigInteger(p, theConfigPrefix, theId + "_timeout_connection", null);
        TimeoutTransferSecs = getConfigInteger(p, theConfigPrefix, theId + "_timeout_transfer", null);
        MaxProcessAttempts = getConfigInteger(p, theConfigPrefix, theId + "_max_process_attempts", null);
        GraphQLConfig = getConfig(p, theConfigPrefix, theId + "_graphql_config", "");
        MetadataTimeout = getConfigInteger(p, theConfigPrefix, theId + "_metadata_timeout", null);
        // The key suffix is spelled "messaage" with a doubled a; property files must use that
        // exact spelling or the 120 default applies.
        EventMessageTimeout = getConfigInteger(p, theConfigPrefix, theId + "_graphql_event_messaage_timeout", null);

        setDefaultValues();
    }

    /**
     * Only null fields are replaced, so values loaded from properties or XML are kept. Defaults:
     * 10s connect, 120s transfer, 5 attempts, metadata 1440, event message 120.
     */
    @Override
    public void setDefaultValues()
    {
        if (TimeoutConnectionSecs == null)
            TimeoutConnectionSecs = 10;
        if (TimeoutTransferSecs == null)
            TimeoutTransferSecs = 120;
        if (MaxProcessAttempts == null)
            MaxProcessAttempts = 5;
        if (MetadataTimeout == null)
            MetadataTimeout = 1440;
        if (EventMessageTimeout == null)
            EventMessageTimeout = 120;
    }

    /**
     * XStream bypasses constructors and field initialisers, so defaults are applied here for
     * fields absent from the XML.
     */
    protected Object readResolve() throws ObjectStreamException
    {
        setDefaultValues();
        return this;
    }
}
