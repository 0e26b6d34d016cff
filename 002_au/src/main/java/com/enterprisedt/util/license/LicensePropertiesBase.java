package com.enterprisedt.util.license;

import com.enterprisedt.util.debug.Logger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * Base class providing common functionality
 * for licensing
 *  
 */
public class LicensePropertiesBase
{  
    /** debug logger */
    private static Logger logger = Logger.getLogger("LicensePropertiesBase"); 
      
    /**
     * CVS information
     */
    public final static String cvsId 
        = "@(#)$Id$";
    
    /**
     * expected date format
     */
    final SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");            
    
    /**
     * license key
     */
    protected String key;
    
    /**
     * license owner (for whose use it is licenced)
     */
    protected String owner;
    
    /**
     * product enumeration object
     */
    protected EDTProduct product;
    
    /**
     * product description string
     */
    protected String productStr;
    
    /**
     * trial or production license
     */
    protected boolean isTrial = true;
    
    /**
     * expiry date of license
     */
    protected Date expiryDate;
    
    /**
     * flags indicating features to be turned on/off
     */
    protected boolean[] flags;
    
    /**
     * @return Returns the isTrial.
     */
    public boolean isTrial() {
        return isTrial;
    }
    
    /**
     * @return Returns the key.
     */
    public String getKey() {
        return key;
    }
    
    /**
     * @return Returns the owner.
     */
    public String getOwner() {
        return owner;
    }
    
    /**
     * @return Returns the product.
     */
    public EDTProduct getProduct() {
        return product;
    }  
    
    /**
     * @return Returns the product.
     */
    public String getProductStr() {
        return productStr;
    }  
    
    /**
     * @return Returns the flags.
     */
    public boolean[] getFlags() {
        return flags;
    }
    
    /**
     * @return Returns the expiryDate.
     */
    public Date getExpiryDate() {
        return expiryDate;
    }
    
    /**
     * Check if the license is valid.
     * 
     * @param types list of valid types
     */
    public void checkLicence(EDTProduct[] types)
    {            
        // check the type is valid
        boolean valid = false;
        // The loop stops at the first match. An empty array leaves valid false, and a null array
        // or element throws NullPointerException.
        for (int i = 0; !valid && i < types.length; i++)
        {
            valid = types[i].equals(product);
        }
        if (!valid) 
        {
            String message = "Invalid license. This license is for " 
                    + (product != null ? product.toString() : "null");
            logger.error(message);
            throw new RuntimeException(message);
        }        
        
        // check the expiry date        
        String expDate = dateFormat.format(expiryDate);
        Date now = new Date();
        // This is a strict comparison, so an expiry equal to now counts as expired. An undecodable
        // key holds the time it was read, which is already past here, so such a key always fails
        // this check.
        if (!expiryDate.after(now))
        {
            String message = "The licence has expired. Expiry date: " + expDate;
            logger.error(message);
            throw new RuntimeException(message);
        }
        logger.info("Licence expiry date: " + expDate);  
        logger.info(isTrial ? "Trial licence" : "Production licence");
    }   
 
    /**
     * @return Returns the expiryDate.
     */
    public String getExpiryDateStr() {
        return dateFormat.format(expiryDate);
    }
    
    /**
     * Return property based on name, attempting to find it
     * in the system properties first, and then the properties
     * file.
     * 
     * @param props properties object
     * @param name property name
     * @return property value, or null if not found
     */
    static String lookupProperty(Properties props, String name)
    {
        // A system property replaces a single value without changing the file or the hard-coded
        // source.
        String value = System.getProperty(name);
        if (value == null && props != null)
        {
            value = props.getProperty(name);
        }
        return value;
    } 
    
    /**
     * Load the properties from the file name specified
     * 
     * @param propertiesFile name of properties file
     */
    static Properties loadFromFile(String propertiesFile) 
        throws FileNotFoundException
    {            
        // The stream is not closed here because readProperties closes it. A missing file throws
        // FileNotFoundException before any read.
        InputStream in = new FileInputStream(propertiesFile);
        return readProperties(in);          
    }
    
    /**
     * Load the properties from the default location
     */
    static Properties loadDefaults()
    {     
        // check hard-coded properties first
        String owner = License.getOwner();
        String key = License.getKey();
        String product = License.getProduct();
    
        // Hard-coded values are used only when all three are set. Otherwise all three are read
        // again from system properties, so this method takes its three values from one source.
        if (owner == null || key == null || product == null)
        {
            // next in the system properties
            key = System.getProperty("license.key");
            product = System.getProperty("license.product");
            owner = System.getProperty("license.owner");
            
            // If any one system property is missing, loading falls through to the classpath file.
            // A missing resource gives a null stream and so a null result, which applyProperties
            // rejects.
            if (owner == null || key == null || product == null)
            {
                // load from classpath
                InputStream in =
                    com.enterprisedt.util.license.LicensePropertiesBase.class.getResourceAsStream("/edtlicense.properties");                                   
                return readProperties(in);          
            }
        }       
          
        // we can create the property object from the 
        // global parameters
        Properties props = new Properties();
        // These names must match the ones applyProperties looks up.
        props.setProperty("license.owner", owner);
        props.setProperty("license.key", key);
        props.setProperty("license.product", product);
        return props;
    }
    
    /**
     * Load the properties from the passed input stream.
     * The stream will be closed on completion.
     * 
     * @param in input stream
     * @return properties object, or null if the stream is null
     */
    static Properties readProperties(InputStream in)
    {
        // A null stream gives null rather than empty properties, and callers treat null as no
        // license found.
        if (in == null)
        {
            logger.warn("Failed to read properties file " + "edtlicense.properties");
            return null;
        }
        Properties props = new Properties();
        try
        {
            // A read error is only logged. Whatever was loaded is still returned, so absent
            // entries later show up as null values.
            props.load(in);
        }
        catch (FileNotFoundException ex)
        {
            logger.error("Failed to find properties file: " +  "edtlicense.properties");
        }
        catch (IOException ex)
        {
            logger.error("Could not read properties file: " + "edtlicense.properties");
        }
        finally
        {
            // The stream is closed on every path, and a failure to close is ignored.
            try
            {
                if (in != null)
                    in.close();
            }
            catch (IOException ex)
            {
                // ignore
            }
        }
        
        return props;           
    }
}
