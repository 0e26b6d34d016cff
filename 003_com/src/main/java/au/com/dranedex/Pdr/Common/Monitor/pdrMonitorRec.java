package au.com.dranedex.Pdr.Common.Monitor;

/**
 * Base Abstract Class to define 
 * performance or logging records
 */
 public abstract class pdrMonitorRec {

     /**
      * The identity setters are protected, so pdrMonitorManager.updateRec in this package fills
      * them when a record is added.
      */
     private Integer PdrMonitorId;
     /**
      * This per-record TransactionId is separate from the batch id on pdrMonitorDataSet, and
      * pdrMonitorManager does not set it.
      */
     private String TransactionId;
     private String HostName;
     private String AppName;
     private String AppVersion;
     private String AppInstanceId;
     private String ThreadId;
     
    /**
     * @return the HostName
     */
    public String getHostName() {
        return HostName;
    }

    /**
     * @param HostName the HostName to set
     */
    protected void setHostName(String HostName) {
        this.HostName = HostName;
    }

    /**
     * @return the AppName
     */
    public String getAppName() {
        return AppName;
    }

    /**
     * @param AppName the AppName to set
     */
    protected void setAppName(String AppName) {
        this.AppName = AppName;
    }

    /**
     * @return the AppVersion
     */
    public String getAppVersion() {
        return AppVersion;
    }

    /**
     * @param AppVersion the AppVersion to set
     */
    protected void setAppVersion(String AppVersion) {
        this.AppVersion = AppVersion;
    }

    /**
     * @return the AppInstanceId
     */
    public String getAppInstanceId() {
        return AppInstanceId;
    }

    /**
     * @param AppInstanceId the AppInstanceId to set
     */
    protected void setAppInstanceId(String AppInstanceId) {
        this.AppInstanceId = AppInstanceId;
    }
    
    /**
     * @return the ThreadId
     */
    public String getThreadId() {
        return ThreadId;
    }

    /**
     * @param ThreadId the ThreadId to set
     */
    public void setThreadId(String ThreadId) {
        this.ThreadId = ThreadId;
    }

    /**
     * @return the PdrMonitorId
     */
    public Integer getPdrMonitorId() {
        return PdrMonitorId;
    }

    /**
     * @param PdrMonitorId the PdrMonitorId to set
     */
    public void setPdrMonitorId(Integer PdrMonitorId) {
        this.PdrMonitorId = PdrMonitorId;
    }

    public String getTransactionId() {
        return TransactionId;
    }

    public void setTransactionId(String TransactionId) {
        this.TransactionId = TransactionId;
    }

 }
