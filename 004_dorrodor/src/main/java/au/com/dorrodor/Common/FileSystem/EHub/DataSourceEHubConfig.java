/*
 * Holds the settings for an EHub data source reached through a base URL and hub management and
 * flow control URLs with their header values. loadFromPropertiesExtension reads these, then the
 * optional timeouts and SSL flag, then the inherited web authentication settings, and finally
 * fills any unset values in setDefaultValues. readResolve runs the same defaults after XStream
 * deserialization, so XML missing these elements still ends up with 10 s, 120 s and false. This
 * source reports acknowledgment support and has no base or test directory.
 */
package au.com.dorrodor.Common.FileSystem.EHub;

import au.com.dorrodor.Common.FileSystem.DataSourceConfigBase;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.ObjectStreamException;
import java.util.Properties;

@XStreamAlias("EHub")
public class DataSourceEHubConfig extends DataSourceConfigBase
{
    public String BaseURL;
    public String HubManagementAPIURL;
    public String HubManagementAPIHeaderValues;
    public String HubManagementFlowControlURL;
    public String HubManagementFlowControlHeaderValues;
    /**
     * Boxed types let null mean "not configured", which setDefaultValues detects and replaces.
     */
    public Boolean UseDefaultSSLContext;
    public Integer TimeoutConnectionSecs;
    public Integer TimeoutTransferSecs;

    @Override
    public String getProtocol()
    {
        return "EHUB";
    }

    @Override
    public boolean providesAcknowledgment()
    {
        return true;
    }

    @Override
    public String getTestDir() throws Exception
    {
        // Null here and in getBaseDir, because this source has no directory.
        return null;
    }

    @Override
    public String getBaseDir() throws Exception
    {
        return null;
    }


    @Override
    public void loadFromPropertiesExtension(Properties p, String theConfigPrefix, String theId) throws Exception
    {
        BaseURL = getConfig(p, theConfigPrefix, theId + "_url");
        HubManagementAPIURL = getConfig(p, theConfigPrefix, theId + "_hub_mgnt_api_url");
        HubManagementAPIHeaderValues = getConfig(p, theConfigPrefix, theId + "_hub_mgnt_api_header_values");
        HubManagementFlowControlURL = getConfig(p, theConfigPrefix, theId + "_hub_flow_ctrl_api_url");
        HubManagementFlowControlHeaderValues = getConfig(p, theConfigPrefix, theId + "_hub_flow_ctrl_api_header_values");

        TimeoutConnectionSecs = getConfigInteger(p, theConfigPrefix, theId + "_timeout_connection", null);
        TimeoutTransferSecs = getConfigInteger(p, theConfigPrefix, theId + "_timeout_transfer", null);
        UseDefaultSSLContext = getConfigBoolean(p, theConfigPrefix, theId + "_default_ssl_context", null);

        // Load web authentication info from properties
        getWebAuthProperties(p, theConfigPrefix, theId);

        setDefaultValues();
    }

    @Override
    public void setDefaultValues()
    {
        // For example, with no "_timeout_connection" key the connection timeout becomes 10
        // seconds, while an explicit value such as 30 is kept.
        if (TimeoutConnectionSecs == null)
            TimeoutConnectionSecs = 10;
        if (TimeoutTransferSecs == null)
            TimeoutTransferSecs = 120;
        if (UseDefaultSSLContext == null)
            UseDefaultSSLContext = false;
    }

    protected Object readResolve() throws ObjectStreamException
    {
        setDefaultValues();
        return this;
    }
}
