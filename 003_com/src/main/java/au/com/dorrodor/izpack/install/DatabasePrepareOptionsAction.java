package au.com.dorrodor.izpack.install;

import au.com.dorrodor.Pdr.Database.Config.ConfigManager;
import au.com.dorrodor.Pdr.Database.Config.DatabaseSchemaConfig;
import au.com.dorrodor.Pdr.Database.Engine.EngineProcessing;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.data.Pack;
import com.izforge.izpack.api.data.PanelActionConfiguration;
import com.izforge.izpack.api.handler.AbstractUIHandler;
import com.izforge.izpack.data.PanelAction;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Depending on the Install Pack selection this class is responsible for identifying if any of the database options are required.
 * If option required then this would require to display user or administrator login panels
 */
public class DatabasePrepareOptionsAction implements PanelAction {
    private static final Logger logger = Logger.getLogger(DatabasePrepareOptionsAction.class.getName());
    private String adminLoginRequiredVariable, userLoginRequiredVariable, databasePackage;

    /**
     * Initialisation of the class
     * 
     * @param configuration
     */
    @Override
    public void initialize(PanelActionConfiguration configuration) {
        // Logging happens before the null check, so every initialisation attempt is recorded even
        // when the configuration is missing.
        logger.log(Level.CONFIG, "DatabasePrepareOptionsAction: Initializing.");

        // With no configuration both variable names stay null, and prepareOptions later calls
        // setVariable with a null name.
        if (configuration == null) {
            logger.log(Level.CONFIG, "DatabasePrepareOptionsAction: Initialization failed.");
        }
        else {
            // These properties hold the names of the install variables to write, not their values;
            // the panel conditions read those variables.
            adminLoginRequiredVariable = configuration.getProperty("adminLoginRequired", null);
            logger.log(Level.CONFIG, "DatabasePrepareOptionsAction: Initialization variable adminLoginRequired=" + adminLoginRequiredVariable);
            userLoginRequiredVariable = configuration.getProperty("userLoginRequired", null);
            databasePackage = configuration.getProperty("databasePackage", null);
            logger.log(Level.CONFIG, "DatabasePrepareOptionsAction: Initialization variable userLoginRequired=" + userLoginRequiredVariable);
        }
    }

    /**
     * Prepares instance of the configuration
     * 
     * @throws Exception
     */
    private void prepareOptions() throws Exception {
        // Packs are read from the shared install data singleton rather than the instData argument
        // passed to executeAction.
        InstallData instData = automatedInstallDataManager.getInstance().getData();

        /* get the selected packs from install packs panel */
        List<String> packs = new ArrayList<String>();
        for (Pack pack : instData.getSelectedPacks()) {
            logger.log(Level.INFO, "Pack [" + pack.getName() + "] is selected");
            packs.add(pack.getName());
        }

        /* Populate singleton with the pack information passed in from izpack */
        ConfigManager manager = ConfigManager.getInstance();
        if (manager.getConfig() == null) manager.loadConfig(instData.getVariables().replace(databasePackage), null);
        // The pack names go into the shared ConfigManager so that DatabaseTargetValidator can
        // later read them back through getInstallPackOptions.
        manager.setInstallPackOptions(packs);

        DatabaseSchemaConfig config = manager.getConfig();
        EngineProcessing engine = new EngineProcessing();

        /* identify if administrator login required for any of the options requested */
        boolean adminLoginRequired = engine.identifyIfAdministratorOptionSelected(config, packs);
        // The flag is stored as the text "true" or "false", because install variables hold
        // strings.
        instData.setVariable(adminLoginRequiredVariable, String.valueOf(adminLoginRequired));

        /* identify if user login required for any of the options requested */
        boolean userLoginRequired = engine.identifyIfUserOptionSelected(config, packs);
        instData.setVariable(userLoginRequiredVariable, String.valueOf(userLoginRequired));
    }

    /**
     * Action required to be called to execute running preparation of options
     * 
     * @param instData
     * @param instUIProxy
     */
    @Override
    public void executeAction(InstallData instData, AbstractUIHandler instUIProxy) {
        try {
            // Any failure is reported to the user through emitError and is not rethrown, so the
            // panel action itself always returns normally.
            prepareOptions();
            logger.log(Level.INFO, "Successfully prepared database options from update package");
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "DatabasePrepareOptionsAction: " + ex.getMessage(), ex);
            instUIProxy.emitError("Error preparing database update options", ex.getMessage());
        }
    }
}
