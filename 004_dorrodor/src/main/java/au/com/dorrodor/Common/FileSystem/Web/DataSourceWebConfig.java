/*
 * Holds the settings for a web data source, read from properties whose keys are the source id plus
 * a fixed suffix. Settings that are missing stay null until setDefaultValues fills them in. It
 * runs after loading from properties and again in readResolve, so an instance rebuilt by
 * deserialization without some fields also gets the defaults.
 */
package au.com.dorrodor.Common.FileSystem.Web;

import au.com.dorrodor.Common.FileSystem.DataSourceConfigBase;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.ObjectStreamException;
import java.util.Properties;

/**
 * Web data source configuration
 *
 */
@XStreamAlias("Web")
public class DataSourceWebConfig extends DataSourceConfigBase {

	public String			BaseURL;							// Root URL
	public String			BaseDir;
	public Integer			TimeoutConnectionSecs;				// Connection timeout
	public Integer			TimeoutTransferSecs;				// Transfer timeout
	public Boolean			GetFileModifiedTime;				// Whether to query the file modified time for individual files in data source (slow) 
	public Integer			TransferBufferSize; 				// In bytes (default 1024)
	public Double			GetFileModifiedTimePauseSecs;		// Optional short pause after each file modified time query (e.g. if doing the 'slow' thing)
	
	@Override
	public String getProtocol() {return "WEB";}

	@Override
	public String getTestDir() throws Exception {
		// This protocol has no test directory.
		return null;
	}
	
	@Override
	public String getBaseDir() throws Exception {
		return BaseDir;
	}

	
	@Override
	public void loadFromPropertiesExtension(Properties theProps, String theConfigPrefix, String theId) throws Exception {
		// For the id src1, the key used is src1_url under the given prefix.
		this.BaseURL = getConfig(theProps, theConfigPrefix, theId + "_url");
		this.BaseDir = getConfig(theProps, theConfigPrefix, theId + "_dir");
		// A null default leaves a missing key as null, so setDefaultValues below can tell that it
		// was not set.
		this.TimeoutConnectionSecs = getConfigInteger(theProps, theConfigPrefix, theId + "_timeout_connection", null);
		this.TimeoutTransferSecs = getConfigInteger(theProps, theConfigPrefix, theId + "_timeout_transfer", null);
		this.GetFileModifiedTime = getConfigBoolean(theProps, theConfigPrefix, theId + "_get_file_modification_time", null);
		this.TransferBufferSize = getConfigInteger(theProps, theConfigPrefix, theId + "_transfer_buffer_size", null);
		this.GetFileModifiedTimePauseSecs = getConfigDouble(theProps, theConfigPrefix, theId + "_get_file_modification_time_pause_secs", null);
		this.setDefaultValues();
	}

	@Override
	public void setDefaultValues() {
		// Values are in seconds and the web connection multiplies them by 1000, so 10 becomes a
		// 10000 ms connect timeout.
		if (TimeoutConnectionSecs==null) TimeoutConnectionSecs=10;
		if (TimeoutTransferSecs==null) TimeoutTransferSecs=120;
		if (GetFileModifiedTime==null) GetFileModifiedTime=false;
		if (TransferBufferSize==null) TransferBufferSize=1024;
		// The connection pauses only when this value is greater than zero, so -1.0 means no pause
		// after each modified-time query.
		if (GetFileModifiedTimePauseSecs==null) GetFileModifiedTimePauseSecs=-1.0d;
	}	
	
	protected Object readResolve() throws ObjectStreamException {
		// Deserialization does not run the constructor or the property loading, so the defaults
		// are applied here before the object is handed back.
		this.setDefaultValues();
		return this;
	}
	
}
