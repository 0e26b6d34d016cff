/*
 * Common base for monitor records. The manager fills the host, application and instance fields
 * through the protected setters just before caching, while the thread id is set by whoever builds
 * the record. It is Serializable with a fixed serialVersionUID.
 */
package au.com.dorrodor.Pdr.Common.Monitor;

import au.com.dorrodor.Common.Java.Util;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;

@SuppressFBWarnings(value = "UWF_UNWRITTEN_FIELD", justification = "refer comments below on MonitorTransactionId. Populated via serialisation")
public abstract class pdrMonitorRec implements Serializable
{
    private static final long serialVersionUID = 20250323130327L;

    private Integer PdrMonitorId;
    private String TransactionId;
    private String MonitorTransactionId;

    private String HostName;
    private String AppName;
    private String AppVersion;
    private String AppInstanceId;
    private String ThreadId;

    public String getHostName()
    {
        return HostName;
    }

    /**
     * Protected, so only subclasses and classes in this package, such as
     * pdrMonitorManager.updateRec, can set the application fields.
     */
    protected void setHostName(String HostName)
    {
        this.HostName = HostName;
    }

    public String getAppName()
    {
        return AppName;
    }

    protected void setAppName(String AppName)
    {
        this.AppName = AppName;
    }

    public String getAppVersion()
    {
        return AppVersion;
    }

    protected void setAppVersion(String AppVersion)
    {
        this.AppVersion = AppVersion;
    }

    public String getAppInstanceId()
    {
        return AppInstanceId;
    }

    protected void setAppInstanceId(String AppInstanceId)
    {
        this.AppInstanceId = AppInstanceId;
    }

    public String getThreadId()
    {
        return ThreadId;
    }

    public void setThreadId(String ThreadId)
    {
        this.ThreadId = ThreadId;
    }

    public pdrMonitorRec()
    {
    }
    
    
    public Integer getPdrMonitorId()
    {
        return PdrMonitorId;
    }

    public void setPdrMonitorId(Integer PdrMonitorId)
    {
        this.PdrMonitorId = PdrMonitorId;
    }
    
    // The monitor transaction id is held in TransactionId, MonitorTransactionId is only read
    public String getMonitorTransactionId()
    {
        // The value comes from Util.isBlank applied to TransactionId first and
        // MonitorTransactionId second. The setter below never writes MonitorTransactionId.
        return Util.isBlank(this.TransactionId, this.MonitorTransactionId);
    }
    
    /**
     * Writes TransactionId, the field the getter checks first.
     */
    public void setMonitorTransactionId(String monitorTransactionId)
    {
        this.TransactionId = monitorTransactionId;
    }
}
