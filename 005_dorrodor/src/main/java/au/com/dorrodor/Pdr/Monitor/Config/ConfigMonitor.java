/*
 * Holds the service-wide monitor settings read from the XML "Monitor" element, with readResolve
 * filling in any nested section or value left null.
 */
package au.com.dorrodor.Pdr.Monitor.Config;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ObjectStreamException;

/**
 * Data class store for configuration of the processor
 */

@XStreamAlias("Monitor")
@SuppressFBWarnings( { "PA_PUBLIC_PRIMITIVE_ATTRIBUTE", "UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD" })
public class ConfigMonitor {
    public ConfigMonitorDataRetention Data = new ConfigMonitorDataRetention();
    // The collector manager's run loop sleeps CollectorCheckSecs times 1000 ms between checks, so
    // the default of 300 gives 300000 ms.
    public ConfigMonitorPolling Polling = new ConfigMonitorPolling();
    public ConfigMonitorDataInterchange DataInterchange = new ConfigMonitorDataInterchange();
    public String WebProxyAddress;
    public Integer WebProxyPort;
    public Integer TimeoutConnectionSecs;
    public Integer TimeoutTransferSecs;
    public Integer LogRecordCacheSize;

    /* Ensure defaults are set if missing from XML */
    private Object readResolve() throws ObjectStreamException {
        // The retention section sets no defaults of its own, so its day counts stay null.
        if (this.Data == null)
            this.Data = new ConfigMonitorDataRetention();
        if (this.Polling == null) {
            this.Polling = new ConfigMonitorPolling();
            // The new objects' readResolve must be called here to apply their defaults, such as
            // StandardModeSecs 5 or MarketnetTimeoutMins 7.
            this.Polling.readResolve();
        }
        if (this.DataInterchange == null) {
            this.DataInterchange = new ConfigMonitorDataInterchange();
            this.DataInterchange.readResolve();
        }
        if (this.LogRecordCacheSize == null)
            this.LogRecordCacheSize = 100;
        return this;
    }
}
