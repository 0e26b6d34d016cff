/*
 * Plain settings holder read by pdrMonitorManager.init, built from properties or filled directly.
 */
package au.com.dorrodor.Pdr.Common.Monitor;

public class pdrMonitorConfig 
{
    public String itsAppInstanceId;
    public String itsOverflowDir;
    public int itsMaxCacheRecords;
    public boolean enableListener;
}
