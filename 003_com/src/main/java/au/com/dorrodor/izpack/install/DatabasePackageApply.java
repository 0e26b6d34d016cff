package au.com.dorrodor.izpack.install;

import au.com.dorrodor.Pdr.Database.Config.ConfigManager;
import au.com.dorrodor.Pdr.Database.Engine.DatabasePackage;
import au.com.dorrodor.Pdr.Database.Engine.EngineProcessing;
import au.com.dorrodor.Pdr.Database.Providers.DbProviderInt;

import com.izforge.izpack.panels.process.AbstractUIProcessHandler;

import java.util.logging.Logger;

/**
 * Process panel job: applies the database package with the selected install packs, script parameters and schemas that
 * DatabasePrepareOptionsAction and DatabaseTargetValidator left in the ConfigManager (as AppPdrDataModelManager -a does)
 */
public class DatabasePackageApply {
    private static final Logger logger = Logger.getLogger(DatabasePackageApply.class.getName());

    /**
     * Returns true only when the package was applied or there was nothing to apply.
     */
    public boolean run(AbstractUIProcessHandler handler, String[] args) {
        UIProcessHandlerWithLogging uHandler = new UIProcessHandlerWithLogging(handler, logger);
        boolean applied = false;

        try {
            ConfigManager manager = ConfigManager.getInstance();
            DbProviderInt provider = (new ManagerConfig()).provider;
            EngineProcessing engine = new EngineProcessing();
            // processChanges works out the changes from the options stored by earlier panels; a
            // null package counts as failure.
            DatabasePackage dp = engine.processChanges(manager.getConfig(), provider, manager.getScriptParams(), manager.getInstallPackOptions());
            // a database that is already up to date has nothing to apply (applyChanges reports that as an error)
            applied = dp != null && (dp.getGeneratedSQL().isEmpty() || engine.applyChanges(manager.getConfig(), provider, dp));

            if (applied) {
                uHandler.logOutput("Applied database package " + manager.getConfig().Package.Description);
            }
        } catch (Exception exception) {
            uHandler.logOutput("Error applying database package: " + exception.getMessage(), exception);
        }

        // Every failure path (an exception, a null package, a failed apply) reaches this single
        // error report.
        if (!applied) {
            uHandler.emitError("Database package error", "Error applying the database package, please check the installation log");
        }

        return applied;
    }
}
