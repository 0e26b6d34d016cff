package au.com.dorrodor.Common.FileSystem.Memory;

import au.com.dorrodor.Common.FileSystem.DataSourceConfigBase;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.ObjectStreamException;
import java.util.Properties;

/**
 * Provides configuration data for Memory filesystems.
 */
@XStreamAlias("Memory")
public class DataSourceMemoryConfig extends DataSourceConfigBase {
  
  /**
   * Constructor.
   */
  public DataSourceMemoryConfig() {
    super();
  }
  
  @Override
  public String getProtocol() {
    return "MEMORY";
  }
  
  @Override
  public String getTestDir() throws Exception {
    // Memory sources have no test or base directory, so callers get null from both of these
    // methods.
    return null;
  }
  @Override
  public String getBaseDir() throws Exception {
    return null;
  }

  /**
   * Sets the default values on the data source configuration; no properties are read.
   * 
   * @throws Exception
   */
  @Override
  public void loadFromPropertiesExtension(Properties p, String theConfigPrefix, String theId) throws Exception {
    
    // Set some default values for memory config
    setDefaultValues();
  }
    
  @Override
  public void setDefaultValues() {
  }
  
  /**
   * Handles object deserialisation with respect to private and transient variables.
   * 
   * @return this instance
   * @throws ObjectStreamException
   */
  protected Object readResolve() throws ObjectStreamException {
    // Deserialisation skips the constructor, so defaults are applied again here; the method is
    // empty for now.
    setDefaultValues();
    
    return this;
  }
}
