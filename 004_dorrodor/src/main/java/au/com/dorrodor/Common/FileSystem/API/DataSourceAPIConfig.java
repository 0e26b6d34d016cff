package au.com.dorrodor.Common.FileSystem.API;

import au.com.dorrodor.Common.FileSystem.DataSourceConfigBase;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.ObjectStreamException;
import java.util.Properties;

/**
 * Config for an API data connection
 *
 */
@XStreamAlias("API")
public class DataSourceAPIConfig extends DataSourceConfigBase
{
public String   BaseURL;
public Boolean  UseDefaultSSLContext;
public Integer  TimeoutConnectionSecs;
public Integer  TimeoutTransferSecs;


/**
 * Return the source/destination type
 */
@Override
public String getProtocol()
 {
 return "API";
 }
 

/**
 * Returns a valid test directory for this connection context.
 * This directory will be used to establish and test the connectivity
 * settings at startup.
 * @return
 * @throws Exception
 */
@Override
public String getTestDir() throws Exception
 {
 return BaseURL;
 }

 
/**
 * Returns a valid base directory for this connection context.
 * @return
 */
@Override
public String getBaseDir() throws Exception
 {
 return BaseURL;
 }


/**
 * Load the connection specific properties.
 * This method is invoked after the load of the base properties and methods
 * @param p Properties collection
 * @param theConfigPrefix is the prefix to strip from the sub-container properties (i.e. 'container.1.')
 * @throws Exception 
 */
@Override
public void loadFromPropertiesExtension(Properties p, String theConfigPrefix, String theId) throws Exception 
 {
 //*********************************************
 // Get the config
 //*********************************************
 BaseURL  = getConfig(p, theConfigPrefix, theId+"_url","");
 // A missing key yields null here, which setDefaultValues then replaces, so these fields are never
 // null after loading.
 TimeoutConnectionSecs = getConfigInteger(p, theConfigPrefix, theId+"_timeout_connection", null); 
 TimeoutTransferSecs = getConfigInteger(p, theConfigPrefix, theId+"_timeout_transfer", null);
 UseDefaultSSLContext = getConfigBoolean(p, theConfigPrefix, theId+"_default_ssl_context",null);
 getWebAuthProperties(p, theConfigPrefix, theId);
 //Defaults
 setDefaultValues();
 }
 
 
/**
 * Set any default values
 */
@Override
public void setDefaultValues()
 {
 // Defaults: 10 s to connect, 120 s to transfer, and the default SSL context off.
 if (TimeoutConnectionSecs == null) TimeoutConnectionSecs = 10;
 if (TimeoutTransferSecs == null) TimeoutTransferSecs = 120;
 if (UseDefaultSSLContext == null) UseDefaultSSLContext = false;
 }


/**
 * Objects rebuilt by deserialization skip the properties loader, so defaults are applied here too,
 * to fields absent from the serialized form.
 */
protected Object readResolve() throws ObjectStreamException
 {
 setDefaultValues();
 return this;
 }


/**
 * Returns true if this connection provides a second checkpoint of acknowledgment
 * as remote files are successfully placed into their destination on the remote host.
 * If true, intermediate staging locations can be treated as disposable, because the 
 * acknowledgment marks the second and final source of truth on file transfers 
 * completing successfully.
 * @return
 */
@Override
public boolean providesAcknowledgment()
 {
 // Each successful POST returns a response that can be written as an acknowledgment file.
 return true;
 }

}
