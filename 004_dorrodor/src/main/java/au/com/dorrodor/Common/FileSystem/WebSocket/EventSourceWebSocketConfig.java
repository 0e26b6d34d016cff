/*
 * Holds the settings for a "WEBSOCKET" event source, read from Properties by keys of the source id
 * plus suffixes such as "_notification_url" and "_fail_wait_seconds". loadFromPropertiesExtension
 * reads every key, then calls setDefaultValues. readResolve applies the same defaults when an
 * instance is deserialized.
 */
package au.com.dorrodor.Common.FileSystem.WebSocket;

import au.com.dorrodor.Common.FileSystem.EventSourceConfigBase;

import java.io.ObjectStreamException;
import java.util.Properties;

public class EventSourceWebSocketConfig extends EventSourceConfigBase
{
    public String NotificationURL;
    public Integer FailWaitSeconds;
    public String RestartCloseCodes;
    public String HeaderValues;
    public Boolean UseDefaultSslContext;
    public Integer pingFrequencySeconds;

    @Override
    public String getProtocol() { return "WEBSOCKET"; }

    @Override
    public void loadFromPropertiesExtension(Properties p, String theConfigPrefix, String theId) throws Exception
    {
        // The notification URL, restart close codes and header values stay null when absent,
        // because setDefaultValues does not fill them.
        NotificationURL = getConfig(p, theConfigPrefix, theId + "_notification_url", null);
        FailWaitSeconds = getConfigInteger(p, theConfigPrefix, theId + "_fail_wait_seconds", null);
        RestartCloseCodes = getConfig(p, theConfigPrefix, theId + "_restart_close_codes", null);
        HeaderValues = getConfig(p, theConfigPrefix, theId + "_header_values", null);
        UseDefaultSslContext = getConfigBoolean(p, theConfigPrefix, theId + "_default_ssl_context", null);
        pingFrequencySeconds = getConfigInteger(p, theConfigPrefix, theId + "_ping_frequency_seconds", null);
        // Authentication settings share the same prefix and id, so they are looked up beside the
        // other keys of this source.
        getWebAuthProperties(p, theConfigPrefix, theId);
        setDefaultValues();
    }

    @Override
    public void setDefaultValues()
    {
        // Each default replaces only a null, giving 30 s fail wait, no default SSL context and a
        // 30 s ping frequency when nothing is set.
        if (FailWaitSeconds == null) FailWaitSeconds = 30;
        if (UseDefaultSslContext == null) UseDefaultSslContext = false;
        if (pingFrequencySeconds == null) pingFrequencySeconds = 30;
    }

    protected Object readResolve() throws ObjectStreamException
    {
        this.setDefaultValues();
        return this;
    }
}
