package au.com.dorrodor.Pdr.Monitor.Config;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Data retention configuration options for the pdrMonitor service
 */
@XStreamAlias("Data")
@SuppressFBWarnings(value = "UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD", justification = "Fields are accessed by XML serialisation")
public class ConfigMonitorDataRetention {
    /* The maximum number of days for log data retention */
    public Integer RetentionLogDays;
    /* The maximum number of days for performance data retention */
    public Integer RetentionPerfDays;
}
