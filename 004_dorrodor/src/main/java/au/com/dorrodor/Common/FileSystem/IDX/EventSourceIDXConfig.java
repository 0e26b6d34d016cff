/*
 * Holds the settings of one IDX polling event source, registered under protocol IDX_POLL. These
 * are the data source it takes its URL and credentials from, the polling interval, the business
 * function and participant lists, the queue API headers and scope, and the timeouts.
 * loadFromPropertiesExtension reads each key as theId plus a suffix, collects the web auth
 * settings, then applies defaults.
 */
package au.com.dorrodor.Common.FileSystem.IDX;

import au.com.dorrodor.Common.FileSystem.EventSourceConfigBase;

import java.util.Properties;

public class EventSourceIDXConfig extends EventSourceConfigBase
{
    /**
     * Must name a configured IDX data source; the poll factory looks it up by this id and throws
     * if it is missing.
     */
    public String       DataSourceId;
    public String       BusinessFunctionList;
    public String       APIHeaderValues;
    public String       APIScope;
    public String       ParticipantList;

    public Integer      TimeoutConnectionSecs;
    public Integer      TimeoutTransferSecs;

    public Integer      PollInterval;

    @Override
    public String getProtocol() { return("IDX_POLL"); }

    @Override
    public void setDefaultValues()
    {
        // Only the poll interval gets a default of 60; the two timeouts stay null when they are
        // not configured.
        if (PollInterval == null) { PollInterval = 60; }
    }

    @Override
    public void loadFromPropertiesExtension(Properties p, String theConfigPrefix, String theId) throws Exception
    {
        DataSourceId   = getConfig(p, theConfigPrefix, theId + "_data_source");
        PollInterval   = getConfigInteger(p, theConfigPrefix, theId + "_polling_interval", null);
        
        BusinessFunctionList   = getConfig(p, theConfigPrefix, theId + "_bf_list");
        APIHeaderValues        = getConfig(p, theConfigPrefix, theId + "_api_header_values", null);
        APIScope               = getConfig(p, theConfigPrefix, theId + "_api_scope", null);
        ParticipantList        = getConfig(p, theConfigPrefix, theId + "_participant_list");

        TimeoutConnectionSecs  = getConfigInteger(p, theConfigPrefix, theId + "_timeout_connection", null);
        TimeoutTransferSecs    = getConfigInteger(p, theConfigPrefix, theId + "_timeout_transfer", null);

        // Optionally extract the Web provider authentication properties from the configuration file.
        getWebAuthProperties(p, theConfigPrefix, theId);

        setDefaultValues();
   }

 
} // EventSourceIDXConfig
