package com.enterprisedt.util.license;

import com.enterprisedt.util.debug.Logger;

import java.io.FileNotFoundException;
import java.util.Properties;

/**
 * Holds one license read from a single source, with product, flags, trial state and expiry derived
 * from the key.
 */
public class LicenseProperties extends LicensePropertiesBase
{
    /**
     * CVS information
     */
    public final static String cvsId 
        = "@(#)$Id$";
    
    /** debug logger */
    private static Logger logger = Logger.getLogger("LicenseProperties"); 
      
    /**
     * Each instance has its own reader, so the reader's date parser is not shared between
     * instances.
     */
    private LicenseReader reader = new LicenseReader();
             
    /**
     * Attempts to get the license info from the hard-coded values,
     * the system properties or the default properties file. Whichever
     * source is used, the values must all be defined, otherwise a
     * RuntimeException will be thrown
     */
    public LicenseProperties()
    {       
        try
        {
            Properties props = loadDefaults();
            applyProperties(props);
        }
        catch (Throwable t)
        {                       
            // Any failure, including a missing resource or a null flags array, reaches the caller
            // as this one message, and the cause is dropped.
            throw new RuntimeException("Unable to read license file. Is license.jar in the CLASSPATH?");
        }                  
    }
    
    /**
     * read one of the properties files
     * 
     * @param propertiesFile properties_file name.
     * @throws FileNotFoundException if the file is not where expected
     */
    public LicenseProperties(String propertiesFile) throws FileNotFoundException
    {
        Properties props = loadFromFile(propertiesFile);     
        applyProperties(props);
    }
    
    /**
     * Constructor
     */
    public LicenseProperties(String owner, String key, String product)
    {
        this.owner = owner;
        this.key = key;
        this.productStr = product;     
        this.product = EDTProduct.getProduct(product);                     
        // The name used for decoding is owner followed by product. calcRegFlags returns null if
        // that name is under 5 characters or the key has neither 15 nor 17 digits, and flags[0]
        // below then throws NullPointerException.
        this.flags = reader.calcRegFlags(owner+product, key);
        this.isTrial = flags[0];
        this.expiryDate = reader.calcRegExpiryDate(owner+product, key);     
    }
    
    /**
     * Apply the necessary calculations to the passed properties
     * 
     * @param props properties
     */
    private void applyProperties(Properties props)
    {
        if (props == null)
        {
            throw new RuntimeException("Could not find license. Is license.jar in the CLASSPATH?");
        }
        
        // System properties named license.* win over the values in props, including the hard-coded
        // ones passed in from loadDefaults.
        key = lookupProperty(props, "license.key");
        owner = lookupProperty(props, "license.owner");   
        productStr = lookupProperty(props, "license.product"); 
        product = EDTProduct.getProduct(productStr);                       
        // This is the same derivation as the three-argument constructor. flags must be non-null
        // before flags[0] is read.
        flags = reader.calcRegFlags(owner+productStr, key);
        isTrial = flags[0];
        expiryDate = reader.calcRegExpiryDate(owner+productStr, key);        
    }
    
    /**
     * Wrapper around base class
     * 
     * @param types valid types
     */
    public void checkLicence(EDTProduct[] types)
    {
        super.checkLicence(types);
    }
    
    public static void main(String[] args)
    {       
        try
        {
            LicenseProperties props = null;
            
            if (args.length == 0)
            {
                props = new LicenseProperties();
            }
            else if (args.length >= 1)
            {
                // Only the first argument is used.
                props = new LicenseProperties(args[0]);  
            }
            
            System.out.println("Trial: " + props.isTrial());
            // An undecodable key prints the moment the license was read as its expiry.
            System.out.println("Expiry: " + props.dateFormat.format(props.getExpiryDate()));
        }
        catch (Exception ex)
        {
           ex.printStackTrace();
        }
    }
}
