/*
 * Holds the details of one file in a stage: its name, size, last-modified text, destination table,
 * report mapping, version and priority, with the stage and filename taken from the name.
 */
package au.com.dorrodor.Pdr.Loader.Processor;

import au.com.dorrodor.Common.Java.Util;

public class pdrLoaderSQLStageFile {

	private String Stage;
	private String Filename;
	
	private String Name;
	private long Size;
	private String LastModified;
	
	private String DestinationTable;
	private String ReportMapping;
	
	private int Version;
	private int Priority;
	
	public String getName() {
		return Name;
	}
	public void setName(String name) {
		Name = name;
		
		// Stage and Filename have no setters and are set only here, from the first two columns
		// Util.getColumns returns for the '/' separator, so they are replaced each time the name
		// changes.
		String[] locinfo = Util.getColumns(name, '/');
		Stage = locinfo[0];
		Filename = locinfo[1];
	}
	public String getFilename() {
		return Filename;
	}
	public String getStage() {
		return Stage;
	}
	public long getSize() {
		return Size;
	}
	public void setSize(long size) {
		Size = size;
	}
	public String getLastModified() {
		return LastModified;
	}
	public void setLastModified(String lastModified) {
		LastModified = lastModified;
	}
	public String getDestinationTable() {
		return DestinationTable;
	}
	public void setDestinationTable(String destinationTable) {
		DestinationTable = destinationTable;
	}
	public String getReportMapping() {
		return ReportMapping;
	}
	public void setReportMapping(String reportMapping) {
		ReportMapping = reportMapping;
	}
	public int getVersion() {
		return Version;
	}
	public void setVersion(int version) {
		Version = version;
	}
	public int getPriority() {
		return Priority;
	}
	public void setPriority(int priority) {
		Priority = priority;
	}
	
}
