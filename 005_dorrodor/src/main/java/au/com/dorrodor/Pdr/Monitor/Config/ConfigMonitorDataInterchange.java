package au.com.dorrodor.Pdr.Monitor.Config;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ObjectStreamException;

/**
 * Data interchange configuration options for the pdrMonitor processor
 */
@SuppressFBWarnings(value = "PA_PUBLIC_PRIMITIVE_ATTRIBUTE", justification = "Configuration accessed by trusted code")
public class ConfigMonitorDataInterchange {
    /* The maximum timeout for data interchange files */
    public Integer MarketnetTimeoutMins;

    /* Ensure defaults are set if missing from XML */
    protected Object readResolve() throws ObjectStreamException {
        // Time cutoffs
        if (this.MarketnetTimeoutMins == null)
            this.MarketnetTimeoutMins = 7;
        // Returns the same instance, with a missing MarketnetTimeoutMins filled in as 7 minutes.
        return this;
    }
}
