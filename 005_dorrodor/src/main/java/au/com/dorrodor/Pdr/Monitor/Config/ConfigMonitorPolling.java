package au.com.dorrodor.Pdr.Monitor.Config;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ObjectStreamException;

/**
 * Polling configuration options for the pdrMonitor service
 */
@XStreamAlias("Polling")
@SuppressFBWarnings(value = "PA_PUBLIC_PRIMITIVE_ATTRIBUTE", justification = "Configuration accessed by trusted code")
public class ConfigMonitorPolling {
    /* The normal cycle wait time for standard processing */
    public Integer StandardModeSecs;
    /* The abbreviated cycle wait time for catchup processing */
    public Integer CatchupModeSecs;
    /* The service fail wait time */
    public Integer FailWaitSecs;
    /* The period between checks for active collectors */
    public Integer CollectorCheckSecs;

    /* Ensure defaults are set if missing from XML */
    protected Object readResolve() throws ObjectStreamException {
        if (this.StandardModeSecs == null)
            this.StandardModeSecs = 5;
        // Order matters: StandardModeSecs must be resolved first. With neither set, both become 5.
        if (this.CatchupModeSecs == null)
            this.CatchupModeSecs = this.StandardModeSecs;
        if (this.FailWaitSecs == null)
            this.FailWaitSecs = 120;
        // Default collector check period is 300 seconds, that is 5 minutes.
        if (this.CollectorCheckSecs == null)
            this.CollectorCheckSecs = 300;
        return this;
    }
}
