/*
 * Holds the settings for a Google data source: the base URL, the base directory and the connection
 * and transfer timeouts in seconds. Values are loaded from properties keyed by the data source id,
 * or restored by XStream under the "Google" alias. On both paths, timeouts left unset fall back to
 * 10 and 120 seconds.
 */
package au.com.dorrodor.Common.FileSystem.Google;

import au.com.dorrodor.Common.FileSystem.DataSourceConfigBase;
import au.com.dorrodor.Common.Web.WebHelper;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.ObjectStreamException;
import java.util.Properties;

@XStreamAlias("Google")
public class DataSourceGoogleConfig extends DataSourceConfigBase
{
   //Declared as public for external consumption
   public String BaseURL;
   public String BaseDir;
   public Integer TimeoutConnectionSecs;
   public Integer TimeoutTransferSecs;

   /*
    * (non-Javadoc)
    * @see au.com.dorrodor.Common.FileSystem.DataSourceConfigBase#getProtocol()
    */
   @Override
   public String getProtocol()
   {
      return "GOOGLE"; 
   }
   /*
    * (non-Javadoc)
    * @see au.com.dorrodor.Common.FileSystem.DataSourceConfigBase#getTestDir()
    */
   @Override
   public String getTestDir() throws Exception
   {
      // Test location is the base URL joined with the base directory by WebHelper.
      return WebHelper.buildURL(BaseURL, BaseDir);
   }
   /*
    * (non-Javadoc)
    * @see au.com.dorrodor.Common.FileSystem.DataSourceConfigBase#getBaseDir()
    */
   @Override
   public String getBaseDir() throws Exception
   {
      return BaseDir;
   }
   /*
    * (non-Javadoc)
    * @see au.com.dorrodor.Common.FileSystem.DataSourceConfigBase#loadFromPropertiesExtension(java.util.Properties, java.lang.String, java.lang.String)
    */
   @Override
   public void loadFromPropertiesExtension(Properties p, String theConfigPrefix, String theId) throws Exception
   {
      // Keys are the data source id plus a suffix, so id "gcs1" reads "gcs1_url", "gcs1_dir" and
      // so on, together with theConfigPrefix.
      BaseURL = getConfig(p, theConfigPrefix, theId+"_url");
      BaseDir = getConfig(p, theConfigPrefix, theId+"_dir","");
      // Timeouts come back as null when not resolved, which setDefaultValues then replaces.
      TimeoutConnectionSecs = getConfigInteger(p, theConfigPrefix, theId+"_timeout_connection",null);
      TimeoutTransferSecs = getConfigInteger(p, theConfigPrefix, theId+"_timeout_transfer",null);
      getWebAuthProperties(p, theConfigPrefix, theId);
      // Must run after the reads above, so that any null timeout is filled before the config is
      // used.
      setDefaultValues();
   }
   /*
    * (non-Javadoc)
    * @see au.com.dorrodor.Common.FileSystem.DataSourceConfigBase#setDefaultValues()
    */
   @Override
   public void setDefaultValues()
   {
      // Only null is replaced; an explicit 0 or any other configured value is kept as is.
      if (TimeoutConnectionSecs == null) TimeoutConnectionSecs = 10;
      if (TimeoutTransferSecs == null) TimeoutTransferSecs = 120;
   }
   /**
    * Deserialization fills only the fields present in the stored data, so timeouts missing there
    * would otherwise stay null.
    */
   protected Object readResolve() throws ObjectStreamException 
   {
      //Called for new instance after being de-serialized
      setDefaultValues();
      return this;
   } 

}
