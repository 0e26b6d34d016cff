package au.com.dorrodor.Common.Application;

import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An application level singleton class for accessing
 * application configuration settings
 */
@SuppressFBWarnings(value = "EI_EXPOSE_REP", justification = "Application configuration is consumed by trusted code")
public class ConfigurationManager
    {
    private static Logger logger = LoggerFactory.getLogger(ConfigurationManager.class);

    /** The application's configuration settings */
    private XProperties itsConfig;
    
    /**
     * private constructor prevents instantiation
     */
    private ConfigurationManager()
        {
        super();
        }
    
    /**
     * Singleton pattern which provides thread safe lazy loading
     */
    private static class SingletonHolder
        {
        private static ConfigurationManager instance = new ConfigurationManager();
        }
    
    /**
     * Get the singleton instance
     * 
     * @return <ConfigurationManager> The configuration object
     */
    public static ConfigurationManager getInstance()
        {
        return SingletonHolder.instance;
        }

    /**
     * Sets the configuration object directly
     * 
     * @param theConfig <XProperties> The application configuration settings
     */
    public void configure(XProperties theConfig)
        {
        itsConfig = theConfig;
        }
    
    /**
     * Reads the application settings from the specified properties file
     * 
     * @param thePropertiesFile <String> The configuration file name and location
     * @throws ApplicationException Any error that occurs while reading the properties file
     */
    public void configure(String thePropertiesFile) throws ApplicationException
        {
        // If the file is not on the classpath the stream is null and load fails; itsConfig keeps
        // its earlier value and the catch below logs and throws the ApplicationException.
        try (
            // get the input stream from the supplied file on the classpath
            InputStream lIS = ClassLoader.getSystemResourceAsStream(thePropertiesFile);)
            {
            // read the properties from the input stream
            XProperties lConfig = new XProperties();
            // XProperties.load also merges any include and includeOptional files named in this
            // file, so a missing or clashing include surfaces here as an IOException.
            lConfig.load(lIS);
            itsConfig = lConfig;
            Util_Logger.info(logger, "Loaded configuration from [%s]", thePropertiesFile);
            }
        catch (Exception e)
            {
            // Util_Logger.error logs and then throws an ApplicationException.
            Util_Logger.error(logger, e, "Error reading properties file " + thePropertiesFile + ": " + e.getMessage());
            }
        }

    /**
     * Returns a sorted list of the names of all configuration settings.
     * 
     * @return A list of the names of all configuration settings or an empty
     * list if no configuration settings exist
     */
    public List<String> getPropertyNames()
        {
        // An empty list is returned when configure has not been called, so callers never receive
        // null.
        List<String> lPropNames = new ArrayList<>();

        // make sure we have some configuration settings
        if (itsConfig != null)
            {
            // get the list of the properties names
            lPropNames = new ArrayList<>(itsConfig.stringPropertyNames());
            
            // sort the properties so they have a defined order
            Collections.sort(lPropNames);
            }
        
        return lPropNames;
        }

    /**
     * @return the properties object
     */
    public Properties getProperties()
        {
        // Returns the live configuration object, not a copy, so changes made by the caller are
        // seen by every later lookup; it is null until configure is called.
        return itsConfig;
        }
    
    /**
     * Wrapper method to return a trimmed String value from the configuration
     * settings. Returns the default value if the configuration setting does
     * not exist or is blank.
     * 
     * @param thePropName <String> The property name to look up
     * @param theDefault <String> The default value to return when the requested
     * property value does not exist or is blank
     * @return <String> The trimmed String value of the requested configuration
     * property, or the specified default value
     */
    public String getProperty(String thePropName, String theDefault)
        {
        // Values pass through XProperties.getProperty, so ${...} tokens are resolved before
        // trimming.
        return getProperty(itsConfig, thePropName, theDefault);
        }

    /**
     * Wrapper method to return a trimmed String value from the configuration
     * settings. Throws an exception if the configuration setting does not
     * exist or is blank.
     *
     * @param thePropName <String> The property name to look up
     * @return <String> The trimmed String value of the requested configuration
     * property
     */
    public String getProperty(String thePropName)
        {
        return getProperty(itsConfig, thePropName);
        }
    
    /**
     * Wrapper method to return a trimmed String value from the configuration
     * settings, leaving encrypted payloads unresolved.
     * 
     * @param thePropName <String> The property name to look up
     * @return <String> The trimmed String value of the requested configuration
     * property, or null if it does not exist
     */
    public String getPropertySecure(String thePropName)
        {
        // Get the property, leaving any encrypted payload as is
        String lProperty = itsConfig.getPropertySecure(thePropName);
        
        // Trim value if not blank
        if (!Util.isBlank(lProperty))
            {
            lProperty = lProperty.trim();
            }
        
        return lProperty;
        }
    
    /**
     * Returns an integer from the configuration settings. Returns the default
     * value if the configuration setting does not exist or is blank.
     * 
     * @param thePropName <String> The property name to look up
     * @param theDefault <Integer> The default integer value to return when the
     * requested property does not exist
     * @return <Integer> The value of the requested configuration property, or
     * the specified default value if the property does not exist or is blank
     */
    public Integer getPropertyInt(String thePropName, Integer theDefault)
        {
        // A value that is present but not a valid integer throws IllegalArgumentException; it does
        // not fall back to the default.
        return getPropertyInt(itsConfig, thePropName, theDefault);
        }

    /**
     * Returns an integer from the configuration settings. Throws an exception
     * if the configuration setting does not exist or is blank.
     *
     * @param thePropName <String> The property name to look up
     * @return <Integer> The value of the requested configuration property
     */
    public Integer getPropertyInt(String thePropName)
        {
        return getPropertyInt(itsConfig, thePropName);
        }

    /**
     * Returns a boolean from the configuration settings. Returns the default
     * value if the configuration setting does not exist or is blank.
     * 
     * @param thePropName <String> The property name to look up
     * @param theDefault <Boolean> The default boolean value to return when the
     * requested property does not exist
     * @return <Boolean> The value of the requested configuration property, or
     * the specified default value if the property does not exist or is blank
     */
    public Boolean getPropertyBoolean(String thePropName, Boolean theDefault)
        {
        // A value that is present but not recognised by Util.strToBoolean throws; only a blank or
        // missing value yields the default.
        return getPropertyBoolean(itsConfig, thePropName, theDefault);
        }

    /**
     * Returns a boolean from the configuration settings. Throws an exception
     * if the configuration setting does not exist or is blank.
     *
     * @param thePropName <String> The property name to look up
     * @return <Boolean> The value of the requested configuration property
     */
    public Boolean getPropertyBoolean(String thePropName)
        {
        return getPropertyBoolean(itsConfig, thePropName);
        }

    /**
     * Returns a double from the configuration settings. Returns the default
     * value if the configuration setting does not exist or is blank.
     * 
     * @param thePropName <String> The property name to look up
     * @param theDefault <Double> The default double value to return when the
     * requested property does not exist
     * @return <Double> The value of the requested configuration property, or
     * the specified default value if the property does not exist or is blank
     */
    public Double getPropertyDouble(String thePropName, Double theDefault)
        {
        return getPropertyDouble(itsConfig, thePropName, theDefault);
        }

    /**
     * Returns a double from the configuration settings. Throws an exception
     * if the configuration setting does not exist or is blank.
     *
     * @param thePropName <String> The property name to look up
     * @return <Double> The value of the requested configuration property
     */
    public Double getPropertyDouble(String thePropName)
        {
        return getPropertyDouble(itsConfig, thePropName);
        }

    /**
     * Returns a long from the configuration settings. Returns the default
     * value if the configuration setting does not exist or is blank.
     * 
     * @param thePropName <String> The property name to look up
     * @param theDefault <Long> The default long value to return when the
     * requested property does not exist
     * @return <Long> The value of the requested configuration property, or
     * the specified default value if the property does not exist or is blank
     */
    public Long getPropertyLong(String thePropName, Long theDefault)
        {
        return getPropertyLong(itsConfig, thePropName, theDefault);
        }

    /**
     * Returns a long from the configuration settings. Throws an exception
     * if the configuration setting does not exist or is blank.
     *
     * @param thePropName <String> The property name to look up
     * @return <Long> The value of the requested configuration property
     */
    public Long getPropertyLong(String thePropName)
        {
        return getPropertyLong(itsConfig, thePropName);
        }

    /**
     * Reads the application settings from the specified properties file
     * 
     * @param thePropertiesFile <String> The configuration file name and location
     * @throws ApplicationException Any error that occurs while reading the properties file
     * 
     * @return the properties object
     */
    public static Properties getPropertiesObject(String thePropertiesFile) throws ApplicationException
        {
        // create a properties object to hold the configuration settings
        Properties lProperties = null;

        // The same classpath lookup as configure(String); any failure, a missing file included,
        // is logged and thrown as an ApplicationException, so null is never returned.
        try (
            // get the input stream from the supplied file on the classpath
            InputStream lIS = ClassLoader.getSystemResourceAsStream(thePropertiesFile);)
            {
            // create the properties object from the filestream
            lProperties = new XProperties();
            // Loading as XProperties means include directives are merged and token resolution
            // applies to later lookups.
            lProperties.load(lIS);
            }
        catch (Exception e)
            {
            Util_Logger.error(logger, e, "Error reading properties file " + thePropertiesFile + ": " + e.getMessage());
            }
        
        return lProperties;
        }
    
    /**
     * Wrapper method to return a trimmed String value from a configuration
     * settings object. Throws an exception when the configuration setting
     * does not exist or is not defined.
     * 
     * @param thePropName <String> The property name to look up
     * @return <String> The trimmed String value of the requested configuration
     * property
     */
    public static String getProperty(Properties theProperties, String thePropName)
        {
        // A null default makes a missing or blank value come back as null, which is what marks the
        // property as mandatory here.
        String lPropValue = getProperty(theProperties, thePropName, null);

        // throw an exception if this is a mandatory property
        if (lPropValue == null)
            {
            throw new IllegalArgumentException("Missing mandatory value for property [" + thePropName + "]");
            }
        
        return lPropValue;
        }

    /**
     * Wrapper method to return a trimmed String value from a configuration
     * settings object. Returns the default value is the configuration setting
     * does not exist or is not defined.
     * 
     * @param thePropName <String> The property name to look up
     * @param theDefault <String> The default value to return when the
     * requested property value does not exist or is blank
     * @return <String> The trimmed String value of the requested configuration
     * property, or the specified default value
     */
    public static String getProperty(Properties theProperties, String thePropName, String theDefault)
        {
        // set up the default value of the property
        String lPropValue = theDefault;

        // The catch also covers a null theProperties, so an unconfigured manager quietly returns
        // the default.
        try
            {
            // get the property value if it has been set
            String lPropVal = theProperties.getProperty(thePropName);
            // A whitespace-only value counts as blank and yields the default, not an empty string.
            if (Util.isBlank(lPropVal))
                {
                lPropValue = theDefault;
                }
            else
                {
                lPropValue = lPropVal.trim();
                }
            }
        catch (Exception e)
            {
            // just use the default value
            lPropValue = theDefault;
            }
        
        return lPropValue;
        }

    /**
     * Returns a boolean from a configuration settings object. Returns the
     * default value if the configuration setting does not exist or is not
     * defined.
     * 
     * @param thePropName <String> The property name to look up
     * @param theDefault <Boolean> The default boolean value to return when the
     * requested property does not exist
     * @return <Boolean> The value of the requested configuration property, or
     * the specified default value if the property does not exist or is blank
     */
    public static Boolean getPropertyBoolean(Properties theProperties, String thePropName, Boolean theDefault)
        {
        // set up the default value of the property
        Boolean lPropValue = null;

        // get the property value if it has been set
        String lPropVal = getProperty(theProperties, thePropName, null);
        // Blank and missing are handled together here, so only a non-blank value that fails to
        // parse is an error.
        if (!Util.isBlank(lPropVal))
            {
            // try to parse the value to a boolean
            lPropValue = Util.strToBoolean(lPropVal);
            
            // bad format is definitely an error
            if (lPropValue == null)
                {
                throw new IllegalArgumentException(
                    "Invalid value [" + lPropVal + "] for property [" + thePropName + "], not a valid boolean");
                }
            }
        else
            {
            // property is blank, use the default value
            lPropValue = theDefault;
            }

        return lPropValue;
        }

    /**
     * Wrapper method to return a boolean from a configuration settings object.
     * Throws an exception when the configuration setting does not exist or is
     * not defined.
     * 
     * @param thePropName <String> The property name to look up
     * @return <Boolean> The boolean value of the requested configuration
     * property
     */
    public static Boolean getPropertyBoolean(Properties theProperties, String thePropName)
        {
        Boolean lPropValue = null;

        // get the property value if it has been set
        String lPropVal = getProperty(theProperties, thePropName, null);
        // lPropVal is already trimmed and non-blank when not null, so null here means missing or
        // blank.
        if (lPropVal != null)
            {
            // try to parse the value to a boolean
            lPropValue = Util.strToBoolean(lPropVal);
            }
        
        // bad format is definitely an error
        if (lPropValue == null)
            {
            // The same message covers both a missing value and one that is not a valid boolean.
            throw new IllegalArgumentException(
                "Missing mandatory boolean value for property [" + thePropName + "]");
            }

        return lPropValue;
        }

    /**
     * Returns a double from a configuration settings object. Returns the
     * default value if the configuration setting does not exist or is not
     * defined.
     * 
     * @param thePropName <String> The property name to look up
     * @param theDefault <Double> The default double value to return when the
     * requested property does not exist
     * @return <Double> The value of the requested configuration property, or
     * the specified default value if the property does not exist or is blank
     */
    public static Double getPropertyDouble(Properties theProperties, String thePropName, Double theDefault)
        {
        // set up the default value of the property
        Double lPropValue = null;

        // get the property value if it has been set
        String lPropVal = getProperty(theProperties, thePropName, (theDefault != null) ? theDefault.toString() : null);
        
        // The default is passed in as a string and parsed again, so a non-null default always
        // produces a value, e.g. default 2.5 becomes "2.5" and then 2.5.
        try 
            {
            if (lPropVal != null)
                {
                // Double.valueOf accepts forms such as "NaN", "Infinity" and "1e3", so these count
                // as valid values.
                lPropValue = Double.valueOf(lPropVal);
                }
            }
        catch (Exception e)
            {
            // catch any parse exceptions and throw an error
            throw new IllegalArgumentException("Invalid value [" + lPropVal + "] for property [" + thePropName + "], not a valid double", e);
            }
        
        return lPropValue;
        }

    /**
     * Wrapper method to return a Double from a configuration settings object.
     * Throws an exception when the configuration setting does not exist or is
     * not defined.
     * 
     * @param thePropName <String> The property name to look up
     * @return <Double> The Double value of the requested configuration
     * property
     */
    public static Double getPropertyDouble(Properties theProperties, String thePropName)
        {
        // With no default, null here means the property is missing or blank; a badly formatted
        // value has already thrown.
        Double lPropValue = getPropertyDouble(theProperties, thePropName, null);
        
        // throw an exception if this is a mandatory property
        if (lPropValue == null)
            {
            throw new IllegalArgumentException("Missing mandatory double value for property [" + thePropName + "]");
            }
        
        return lPropValue;
        }
    
    /**
     * Returns an integer from a configuration settings object. Returns the
     * default value if the configuration setting does not exist or is not
     * defined.
     * 
     * @param thePropName <String> The property name to look up
     * @param theDefault <Integer> The default integer value to return when the
     * requested property does not exist
     * @return <Integer> The value of the requested configuration property, or
     * the specified default value if the property does not exist or is blank
     */
    public static Integer getPropertyInt(Properties theProperties, String thePropName, Integer theDefault)
        {
        // set up the default value of the property
        Integer lPropValue = null;

        // get the property value if it has been set
        String lPropVal = getProperty(theProperties, thePropName, (theDefault != null) ? theDefault.toString() : null);
        
        try
            {
            // try to parse the value to a integer and throw an error on bad
            // formatting
            if (lPropVal != null)
                {
                // Values outside the int range, e.g. "3000000000", fail to parse and throw rather
                // than wrap around.
                lPropValue = Integer.valueOf(lPropVal);
                }
            }
        catch (Exception e)
            {
            // catch any parse exceptions and throw an error
            throw new IllegalArgumentException("Invalid value [" + lPropVal + "] for property [" + thePropName + "], not a valid integer", e);
            }
        
        return lPropValue;
        }

    /**
     * Wrapper method to return an integer from a configuration settings object.
     * Throws an exception when the configuration setting does not exist or is
     * not defined.
     * 
     * @param thePropName <String> The property name to look up
     * @return <Integer> The integer value of the requested configuration
     * property
     */
    public static Integer getPropertyInt(Properties theProperties, String thePropName)
        {
        Integer lPropValue = getPropertyInt(theProperties, thePropName, null);
        
        // throw an exception if this is a mandatory property
        if (lPropValue == null)
            {
            throw new IllegalArgumentException("Missing mandatory integer value for property [" + thePropName + "]");
            }
        
        return lPropValue;
        }
    
    /**
     * Returns a long from a configuration settings object. Returns the
     * default value if the configuration setting does not exist or is not
     * defined.
     * 
     * @param thePropName <String> The property name to look up
     * @param theDefault <Long> The default long value to return when the
     * requested property does not exist
     * @return <Long> The value of the requested configuration property, or
     * the specified default value if the property does not exist or is blank
     */
    public static Long getPropertyLong(Properties theProperties, String thePropName, Long theDefault)
        {
        // set up the default value of the property
        Long lPropValue = null;

        // get the property value if it has been set
        String lPropVal = getProperty(theProperties, thePropName, (theDefault != null) ? theDefault.toString() : null);
        
        try 
            {
            // try to parse the value to a long and throw an error on bad
            // formatting
            if (lPropVal != null)
                {
                // Long.valueOf rejects decimals such as "1.5" and values outside the signed 64-bit
                // range, which then throw.
                lPropValue = Long.valueOf(lPropVal);
                }
            }
        catch (Exception e)
            {
            // catch any parse exceptions and throw an error
            throw new IllegalArgumentException("Invalid value [" + lPropVal + "] for property [" + thePropName + "], not a valid long", e);
            }
        
        return lPropValue;
        }

    /**
     * Wrapper method to return a long from a configuration settings object.
     * Throws an exception when the configuration setting does not exist or is
     * not defined.
     * 
     * @param thePropName <String> The property name to look up
     * @return <Long> The long value of the requested configuration
     * property
     */
    public static Long getPropertyLong(Properties theProperties, String thePropName)
        {
        Long lPropValue = getPropertyLong(theProperties, thePropName, null);
        
        // throw an exception if this is a mandatory property
        if (lPropValue == null)
            {
            throw new IllegalArgumentException("Missing mandatory long value for property [" + thePropName + "]");
            }
        
        return lPropValue;
        }
    }
