package au.com.dorrodor.Common.FileSystem.Local;

import au.com.dorrodor.Common.FileSystem.DataSourceConfigBase;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.ObjectStreamException;
import java.util.Properties;

/**
 * Configuration class to store parameters configured in the config file for a local data source.
 */
@XStreamAlias("Local")
public class DataSourceLocalConfig extends DataSourceConfigBase {
	// Main directory path for the datasource as provided in configuration parameters
	public String              BaseDir;
	/**
	 * Left null by the loader when the key is absent; setDefaultValues then turns null into true,
	 * so locking is on unless explicitly disabled.
	 */
	public Boolean             EnableLocking;
    public String              TempFileExtension;

	@Override
	public String getProtocol() {
		return "LOCAL";
	}

	@Override
	public String getTestDir() throws Exception {
		return BaseDir;
	}

	@Override
	public String getBaseDir() throws Exception {
		return BaseDir;
	}
	

	/**
	 * Populate local file system source config from Properties
	 * @throws Exception 
	 */
	@Override
	public void loadFromPropertiesExtension(Properties properties,
			String theConfigPrefix, String theId) throws Exception {
		BaseDir = getConfig(properties,theConfigPrefix,theId+"_dir");
		
		EnableLocking = getConfigBoolean(properties,
                theConfigPrefix, theId + "_enable_locking",
                null);
		
		TempFileExtension = getConfig(properties,
        		theConfigPrefix,theId + "_temp_file_extension", "");
		setDefaultValues();
	}
	
	@Override
	public void setDefaultValues()
	{
		if (EnableLocking == null)
			EnableLocking = true;
	}

	/**
	 * Deserialisation bypasses the loader, so defaults are reapplied here; otherwise an XML config
	 * without EnableLocking would leave it null and unboxing it in the connection factory would
	 * throw.
	 */
	protected Object readResolve() throws ObjectStreamException {
        setDefaultValues();
        return this;
    }
}
