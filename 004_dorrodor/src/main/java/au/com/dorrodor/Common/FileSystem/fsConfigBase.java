/*
 * Base for file system configs. It records the config id as Name before the parent loader runs.
 * Its typed readers join prefix and label with an underscore to form each property key.
 * Acknowledgment support defaults to off.
 */
package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Web.WebClientAuthConfig;

import java.util.Properties;

public abstract class fsConfigBase extends WebClientAuthConfig {

	public String Name;
	
	public fsConfigBase()
    {
    	super();
    }
	
	/**
	 * This overload has no default and declares ApplicationException; the defaulted overloads
	 * declare no checked exception.
	 */
	public Integer getConfigInteger(Properties p, String theConfigPrefix, String theConfigLabel) throws ApplicationException {
		return ConfigurationManager.getPropertyInt(p, theConfigPrefix + "_" + theConfigLabel);
	}
	
	public Integer getConfigInteger(Properties p, String theConfigPrefix, String theConfigLabel, Integer theDefault) {
		return ConfigurationManager.getPropertyInt(p, theConfigPrefix + "_" + theConfigLabel, theDefault);
	}
	
	public Long getConfigLong(Properties p, String theConfigPrefix, String theConfigLabel, Long theDefault) {
		return ConfigurationManager.getPropertyLong(p, theConfigPrefix + "_" + theConfigLabel, theDefault);
	}
	
	public Double getConfigDouble(Properties p, String theConfigPrefix, String theConfigLabel, Double theDefault) {
		return ConfigurationManager.getPropertyDouble(p, theConfigPrefix + "_" + theConfigLabel, theDefault);
	}
	
	/**
	 * Reads the raw string with its default. A blank result gives null; otherwise Util converts
	 * the text to a byte count.
	 */
	public Long getConfigHumanReadableToBytes(Properties p, String theConfigPrefix, String theConfigLabel, String theDefault) {
		Long value = null;
		
		String propertyValue = getConfig(p, theConfigPrefix, theConfigLabel, theDefault);
		if (!Util.isBlank(propertyValue)) {
		    value = Util.convertHumanReadableToBytes(propertyValue);
		}
		
		return value;
	}
	
	@Override
	public void loadFromProperties(Properties p, String theConfigPrefix, String theId) throws Exception {
		// Set first, so Name is already filled while the parent loader runs.
		Name = theId;
		super.loadFromProperties(p, theConfigPrefix, theId);
	}
	
	public boolean providesAcknowledgment() {
		return false;
	}
	
}
