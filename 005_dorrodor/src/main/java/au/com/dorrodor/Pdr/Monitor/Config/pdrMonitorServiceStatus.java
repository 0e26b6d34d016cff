/*
 * Public-field holder for whether a named service of one monitor instance is running.
 */
package au.com.dorrodor.Pdr.Monitor.Config;

public class pdrMonitorServiceStatus {
	public String InstanceId;
	public int PdrMonitorId;
	public String ServiceName;
	public boolean IsRunning;
}
