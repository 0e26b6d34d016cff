/*
 * Holds the settings of one IDX data source: the hub base URL, connect and transfer timeouts in
 * seconds, whether the default SSL context is used, and the flow control path and header string.
 * loadFromPropertiesExtension reads each value from a key made of theId plus a suffix (for an id
 * of src1: src1_url, src1_timeout_connection and so on), collects the web auth settings, then
 * fills in defaults. setDefaultValues also runs from readResolve, so a deserialized config gets
 * the same defaults as one loaded from properties. The connection factory passes these fields to
 * the fsConnectionIDX constructor.
 */
package au.com.dorrodor.Common.FileSystem.IDX;

import au.com.dorrodor.Common.FileSystem.DataSourceConfigBase;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.ObjectStreamException;
import java.util.Properties;

@XStreamAlias("IDX")
public class DataSourceIDXConfig extends DataSourceConfigBase
{
    public String        BaseURL;
    public Boolean       UseDefaultSSLContext;

    public Integer       TimeoutConnectionSecs;
    public Integer       TimeoutTransferSecs;
    
    public String         FlowControlURL;
    /**
     * Comma-separated name:value pairs that fsConnectionIDX parses into the headers of each flow
     * control request.
     */
    public String         FlowControlHeaderValues;

    @Override
    public String getProtocol() { return("IDX"); }

    @Override
    public String getTestDir() throws Exception { return(null); }

    @Override
    public String getBaseDir() throws Exception { return(null); }

    @Override
    public void loadFromPropertiesExtension(Properties p, String theConfigPrefix, String theId) throws Exception
    {
        BaseURL = getConfig(p, theConfigPrefix, theId + "_url");

        TimeoutConnectionSecs = getConfigInteger(p, theConfigPrefix, theId + "_timeout_connection", null);
        TimeoutTransferSecs   = getConfigInteger(p, theConfigPrefix, theId + "_timeout_transfer", null);
        UseDefaultSSLContext  = getConfigBoolean(p, theConfigPrefix, theId + "_default_ssl_context", null);
        
        FlowControlURL        = getConfig(p, theConfigPrefix, theId + "_flow_control_url");
        FlowControlHeaderValues = getConfig(p, theConfigPrefix, theId + "_flow_control_header_values");

        // Optionally extract the Web provider authentication properties from the configuration file.
        getWebAuthProperties(p, theConfigPrefix, theId);

        setDefaultValues();
   }
    
    @Override
    public void setDefaultValues()
    {
        // Only unset values are filled in: 10 seconds to connect, 120 seconds to transfer, and the
        // default SSL context off. A configured value, zero included, is kept.
        if (TimeoutConnectionSecs == null) { TimeoutConnectionSecs = 10; }
        if (TimeoutTransferSecs == null) { TimeoutTransferSecs = 120; }
        if (UseDefaultSSLContext == null) { UseDefaultSSLContext = false; }
    }
    

    /**
     * Set any default values after the configuration has been deserialized.
     */
    protected Object readResolve() throws ObjectStreamException
    {
        setDefaultValues();

        // Returning this keeps the deserialized instance itself, now with its defaults applied.
        return(this);
    }

} // DataSourceIDXConfig
