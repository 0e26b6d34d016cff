package au.com.dorrodor.Common.DataVault;

import com.thoughtworks.xstream.annotations.XStreamAlias;

// Because these classes use public fields and are consumed directly,
// we don't require common getter/setter methods
@XStreamAlias("DataVault")
public class DataVault {

    // The data vault name
    public String Name;
    // The data vault provider ID
    public String Provider;
    // The data vault reference eg the properties file path for the PROPERTIES_FILE provider
    public String Reference;
    // The data vault authentication method
    public String AuthMethod;
    // The data vault service context
    public String ServiceContext;
    // The Data vault secret eg API key
    public String API_Key;
    // The data vault authentication user
    public String AuthLogin;
    // The number of seconds before an authentication login expires
    public Integer ExpirySeconds;
    // The number of minutes a cached secret value expires eg 30 (30 minutes)
    public Integer CacheExpiryMins;

    /**
     * Only CacheExpiryMins gets a default (30 minutes); every other field may stay null.
     */
    public void setDefaultValues() {
        if (CacheExpiryMins == null) {
            // Default;
            CacheExpiryMins = 30;
        }

    }

    /**
     * Deserialisation bypasses constructors, so defaults are applied here to fill fields absent
     * from older serialised forms.
     */
    protected Object readResolve() throws Exception {
        setDefaultValues();
        return this;
    }

}
