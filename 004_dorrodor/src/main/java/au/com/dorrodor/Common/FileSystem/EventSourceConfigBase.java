/*
 * Loads event source settings. After the parent loaders set Name and the inherited fields, it
 * takes the protocol from the subclass and reads the scope from the id's "_api_scope" key. The
 * subclass extension hook runs last.
 */
package au.com.dorrodor.Common.FileSystem;

import java.util.Properties;

public abstract class EventSourceConfigBase extends fsConfigBase {

	public String Protocol;
	public String EventSourceScope;
	
	public abstract String getProtocol();
	public abstract void setDefaultValues();

	@Override
	public void loadFromProperties(Properties p, String theConfigPrefix, String theId) throws Exception  {
		super.loadFromProperties(p, theConfigPrefix, theId);
		
		this.Protocol = getProtocol();
		this.EventSourceScope = getConfig(p, theConfigPrefix, theId + "_api_scope", null);
        
        loadFromPropertiesExtension(p, theConfigPrefix, theId);
	}
	
	public abstract void loadFromPropertiesExtension(Properties p, String theConfigPrefix, String theId) throws Exception;
	
}
