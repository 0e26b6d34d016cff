/*
 * Plain public-field holder for one data model table column's settings: its description, business
 * cycle in minutes, active flag and display priority.
 */
package au.com.dorrodor.Pdr.Monitor.Config;

public class pdrMonitorLatestDataConfig {
	public String DataModelTable;
	public String ColumnName;
	public String Description;
	public int BusinessCycleMins;
	public int IsActive;
	public int DisplayPriority;
}
