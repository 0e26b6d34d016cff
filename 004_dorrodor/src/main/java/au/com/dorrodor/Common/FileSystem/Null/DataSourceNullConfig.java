/*
 * Configuration for a data source with protocol NULL. It has no test or base directory and no
 * settings of its own. Loading from properties and deserialization both end in setDefaultValues,
 * which here does nothing.
 */
package au.com.dorrodor.Common.FileSystem.Null;

import au.com.dorrodor.Common.FileSystem.DataSourceConfigBase;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.ObjectStreamException;
import java.util.Properties;

@XStreamAlias("Null")
public class DataSourceNullConfig extends DataSourceConfigBase {
	public String getProtocol() {
		return "NULL";
	}
	
	public String getTestDir() throws Exception {
		return null;
	}
	public String getBaseDir() throws Exception {
		return null;
	}
	
	public void loadFromPropertiesExtension(Properties prop, String theConfigPrefix, String theId) throws Exception {
		setDefaultValues();
	}
	
	public void setDefaultValues() {
		//Overridden method
	}
	
	protected Object readResolve() throws ObjectStreamException {
		setDefaultValues();
		return this;
	}	

}
