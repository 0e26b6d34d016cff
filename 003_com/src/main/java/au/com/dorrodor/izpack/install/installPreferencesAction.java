package au.com.dorrodor.izpack.install;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.data.PanelActionConfiguration;
import com.izforge.izpack.api.handler.AbstractUIHandler;
import com.izforge.izpack.data.PanelAction;

import java.util.Map;

/**
 * The installPreferencesAction sets install variables from the stored installer preferences, falling back to the
 * configured defaults
 */
public class installPreferencesAction implements PanelAction {

    /* Define the properties that were specified to this Panel Action */
    private Map<String, String> itsProperties;

    /**
     * Initialisation of the class
     * 
     * @param configuration
     */
    @Override
    public void initialize(PanelActionConfiguration configuration) {
        // Each property key is an install variable name, and its value is the default used when no
        // stored preference exists.
        itsProperties = configuration.getProperties();
    }

    /**
     * Action required to be called to execute running the installation Preferences and Preparing the Installation Data with
     * those variables
     * 
     * @param instData
     * @param instUIProxy
     */
    public void executeAction(InstallData instData, AbstractUIHandler instUIProxy) {
        // The singleton loads the preferences file the first time getPreference is called.
        installPreferencesManager pm = installPreferencesManager.getInstance();
        
        /* if the Properties are not NULL then process them */
        if (itsProperties != null) {
            /* Process the Properties */
            for (String prop : itsProperties.keySet()) {
                /* attempt to hydrate from preferences file */
                String varVal = pm.getPreference(prop);
                
                /* if the Preference Manager did not contain the Variable then use the defaults */
                if (varVal == null) {
                    // A stored preference, even an empty one, takes priority over the configured
                    // default; the default is used only when the key is absent.
                    varVal = itsProperties.get(prop);
                }
                
                /* set the derived value back into the Install Data */
                instData.setVariable(prop, varVal);
            }
        }
    }
}
