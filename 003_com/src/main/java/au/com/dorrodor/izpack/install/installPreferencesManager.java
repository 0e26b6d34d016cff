package au.com.dorrodor.izpack.install;

import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class installPreferencesManager is responsible for working with installer preferences
 * 
 */
public class installPreferencesManager {

    private static Logger logger = LoggerFactory.getLogger(installPreferencesManager.class);

    /* Storage for the Preferences */
    private Properties preferences;
    
    /* Name of the installer executable */
    private String InstallerName;

    /**
     * Constructor for the Singleton
     */
    private installPreferencesManager() {
    }

    /**
     * Storage Class for the installPreferencesManager Singleton
     */
    private static class SingletonHolder {
        /**
         * The holder idiom creates the instance when getInstance is first called, and class
         * loading makes this thread-safe.
         */
        private static installPreferencesManager instance = new installPreferencesManager();
    }

    /**
     * Returns the Singleton
     * 
     * @return
     */
    public static installPreferencesManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Function setInstallerName
     * 
     * @param pInstallerName (String) - Name of the installer executable
     */
    public void setInstallerName(String pInstallerName) {
        // This must be set before the first load or save, because it decides the file name.
        InstallerName = pInstallerName;
    }
    
    /**
     * Function getPreferencesFile
     * 
     * This function returns the Preferences file name
     * 
     * @return (File)
     * 
     * @throws Exception
     */
    private File getPreferencesFile() throws Exception {
        /* Get the Path of the Installer Executable */
        String PreferenceFile = Paths.get(this.getClass().getProtectionDomain().getCodeSource().getLocation()
                .toURI()).toFile().getParent();

        /* Add in the File Separator */
        PreferenceFile += File.separatorChar;
        
        /* Add in the Filee Preferences */
        PreferenceFile += Util.isBlank(InstallerName, "preferences");
        
        /* Add the Properties Ending */
        PreferenceFile += ".properties";

        /* Return the Path Name to the Properties File */        
        return new File(PreferenceFile);
    }
        
    /**
     * Function loadPreferences
     * 
     * This function loads the Prefernces
     */
    private void loadPreferences() {
        /* Surround in a Try/Catch to ensure that we can always go forwards */
        try {
            // The file sits in the directory that holds the installer's code source, named after
            // the installer, with "preferences" used when no name is set.
            File PreferenceFile = getPreferencesFile();

            if (PreferenceFile.exists()) {
                try (FileInputStream ProcessPropertiesFile = new FileInputStream(PreferenceFile)) {
                    Properties WorkingPreferences = new Properties();
                    // The loaded set is assigned only after a complete load, so a failed read
                    // leaves preferences null.
                    WorkingPreferences.load(ProcessPropertiesFile);
                    
                    /* Assign the Consolidated Variable */
                    preferences = WorkingPreferences;
                }
            }
        } catch (Exception e) {
            Util_Logger.errorNoRaise(logger, "Unable to load installer preferences: " + e.getMessage(), e);
        }
    }
    
    /**
     * Function savePreferences
     * 
     * This function ensures that the Preferences file is saved
     */
    public void savePreferences() {
        /* See if there is anything to save */
        if (preferences != null) {
            /* Surround in a Try/Catch to ensure that we can always go forwards */
            try {
                File PreferenceFile = getPreferencesFile();

                // Opening the stream truncates any existing file before the new contents are
                // written.
                try (FileOutputStream ProcessPropertiesFile = new FileOutputStream(PreferenceFile)) {
                    Util_Logger.info(logger, "Saving installer preferences to " + PreferenceFile.getPath());
                    preferences.store(ProcessPropertiesFile, "Installer preferences");

                }
            } catch (Exception e) {
                Util_Logger.errorNoRaise(logger, "Error saving installer preferences: "
                        + e.getMessage(), e);
            }
        }
    }
    
    /**
     * Function getPreference
     * 
     * This function returns the Value of the useer Processs Property
     * 
     * @param pPreference (String) - Name of the Preference to find
     * 
     * @return (String)
     */
    public synchronized String getPreference(String pPreference) {
        // Returns null both when the key is missing and when the file cannot be read, so callers
        // fall back to defaults.
        String RetVal = null;

        /* Surround in a Try/Catch to ensure that we can always go forwards */
        try {
            /* See if we have not lopaded the contents of the Process Properties file */
            if (preferences == null) {
                /* Load the Properties */
                loadPreferences();
            }

            /* See if we have Properties */
            if (preferences != null) {
                /* Return the Property Value */
                RetVal = preferences.getProperty(pPreference, null);
            }
        } catch (Exception ex) {
            // A missing file is not an error; it just leaves preferences null, so the load is
            // attempted again on the next call.
            Util_Logger.errorNoRaise(logger, "Unable extarcting preference [" + pPreference + "] : " + ex.getMessage(),
                    ex);
        }

        /* Return to the caller */
        return RetVal;
    }

    /**
     * Function setPreference
     * 
     * This function sets the User Preference to the provided value
     * 
     * @param pPreference (String) - Preference Name
     * @param pValue (String) - Preference Value
     */
    public synchronized void setPreference(String pPreference, String pValue) {
         /* See if we have not lopaded the contents of the Process Properties file */
        if (preferences == null) {
            /* Lazy Create */
            preferences = new Properties();
        }
        
        /* Set the Preference */
        preferences.put(pPreference, Util.noNull(pValue));
    }
}
