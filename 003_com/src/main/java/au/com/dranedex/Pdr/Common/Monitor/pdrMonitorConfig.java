/*
 * Holds the settings that init copies into the monitor manager: instance id, overflow directory,
 * cache limit, listener switch.
 */
package au.com.dranedex.Pdr.Common.Monitor;

/**
 * Configuration class for pdrMonitorManager
 */
public class pdrMonitorConfig {

    public String itsAppInstanceId;
    public String itsOverflowDir;
    public int itsMaxCacheRecords;
    public boolean enableListener;
    
}
