package au.com.dorrodor.Common.DataVault;

import au.com.dorrodor.Common.Application.XProperties;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The application data vault provider which uses a flat file
 *
 */
public class ApplicationDataVaultProviderPropertiesFile implements ApplicationDataVaultProviderInt {

    private static Logger logger = LoggerFactory.getLogger(ApplicationDataVaultProviderPropertiesFile.class);
    // The unique ID
    private static final String ID = "PROPERTIES_FILE";
    // The properties file path
    private String propertiesFile;
    // The properties loaded from the configuration file
    private Properties p = null;

    /** {@inheritDoc} */
    @Override
    public String getId() {
        return ID;
    }

    /** {@inheritDoc} */
    @Override
    public void initialise(DataVault theConfig) throws Exception {
        // Reference is taken as the file path; a missing file makes initialise throw.
        propertiesFile = theConfig.Reference;
        loadPropertiesFile();
    }

    // Load the properties file
    private synchronized void loadPropertiesFile() throws Exception {
        // A fresh map is assigned only after a successful load, so a failed reload keeps the
        // previous content, matching the warning text in getValue.
        Properties loaded = new XProperties();
        File f = new File(propertiesFile);
        if (!f.exists()) {
            throw new Exception("Unable to find data vault properties file " + propertiesFile);
        }
        try (InputStream in = new FileInputStream(f);) {
            loaded.load(in);
            p = loaded;
            Util_Logger.info(logger, "Loaded secrets from properties file data vault [%s]", propertiesFile);
        }

    }

    /** {@inheritDoc} */
    @Override
    public String getValue(String theKey, boolean reloadFromSource) {
        // A reload failure is logged and swallowed, so the lookup still proceeds against whatever
        // p holds.
        if (reloadFromSource) {
            try {
                // Load the file from source
                loadPropertiesFile();
            } catch (Exception e) {
                Util_Logger.warning(logger, e, "Unable to reload properties file [%s], using cached content: %s",
                        propertiesFile, e.getMessage());
            }
        }
        if (p == null) {
            return null;
        }
        // Retrieve the value
        if (Util.isBlank(theKey)) {
            return null;
        }
        return p.getProperty(theKey);
    }
}
