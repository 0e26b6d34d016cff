package au.com.dorrodor.izpack.install;

import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Pdr.Database.Config.ConfigManager;
import au.com.dorrodor.Pdr.Database.Config.DatabaseSchemaConfig;
import au.com.dorrodor.Pdr.Database.Config.Parameter;
import au.com.dorrodor.Pdr.Database.Engine.EngineProcessing;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.installer.DataValidator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Validator used for testing the connection defined within the database information panel
 */
public class DatabaseTargetValidator implements DataValidator {
    private static final Logger logger = Logger.getLogger(DatabaseTargetValidator.class.getName());

    public Status validateData(InstallData instData) {
        /* ensure variables, required, are set in the manager */
        ConfigManager manager = ConfigManager.getInstance();
        Map<String, String> scriptParameters = new HashMap<String, String>();
        EngineProcessing engine = new EngineProcessing();
        DatabaseSchemaConfig config = manager.getConfig();
        // The connection result stays false if anything in the try block throws, and the parameter
        // check is then skipped.
        boolean v = false;

        logger.log(Level.CONFIG, "DatabaseTargetValidator: Starting connection check");

        /* testing if all connection information accurate for connection to be initialised */
        try {
            /* populate script parameters, used for accessing database, with information obtained from the panel */
            scriptParameters.put("DATABASE_USER", instData.getVariable("user_db_user"));
            // Only these two parameters are always present, though their values may be null if the
            // panel left them unset.
            scriptParameters.put("DATABASE_PASSWORD", instData.getVariable("user_db_password"));

            /* only add the following variables if an actual value has been provided */
            String TABLESPACE_DIR = instData.getVariable("user_db_tablespace_directory");
            if (!Util.isBlank(TABLESPACE_DIR)) {
                scriptParameters.put("TABLESPACE_DIR", TABLESPACE_DIR);
                // The separator follows the style of the path typed in, so "/u01/ts" gives "/" and
                // "D:\ts" gives a backslash.
                scriptParameters.put("PATH_SEP", TABLESPACE_DIR.contains("/") ? "/" : "\\");
            }

            // These assignments change the shared configuration object itself, so later users of
            // ConfigManager see the schema names from the panel.
            config.SchemaDataModelTables = instData.getVariable("user_schema_data_model_tables");
            config.SchemaManagementTables = instData.getVariable("user_schema_management_tables");

            /* refresh manager configuration */
            manager.setScriptParams(scriptParameters);

            /* run connection check, look for possible connection issues */
            v = engine.validateTarget(config, (new ManagerConfig()).provider, scriptParameters, manager.getInstallPackOptions());
        }
        catch (Exception ex) {
            /* an exception was thrown whilst trying to validate connection, raise the error */
            logger.log(Level.SEVERE, "DatabaseTargetValidator: " + ex.getMessage(), ex);
            ex.printStackTrace();

            /* Have custom message box throw error */
            automatedInstallDataManager adm = automatedInstallDataManager.getInstance();
            // The exception message is queued under the error message id so the installer can show
            // it in its custom message box.
            customMessages messages = new customMessages();
            messages.put(getErrorMessageId(), ex.getMessage());
            adm.getData().getMessages().add(messages);
        }

        logger.log(Level.CONFIG, "DatabaseTargetValidator: Completed connection check");

        /* reset flag */
        boolean vp = true;

        logger.log(Level.CONFIG, "DatabaseTargetValidator: Starting parameters check");

        /* now validate that database object (optional parameters) all look okay */
        if (v == true) {
            try {
                // A new ManagerConfig is built here, so the provider is looked up again from the
                // current panel variables.
                List<Parameter> parameters = engine.identifyParameters(config, (new ManagerConfig()).provider, scriptParameters);

                /* report any optional parameters that were not correctly completed during install */
                if (parameters != null) {
                    for (Parameter p : parameters) {
                        // A parameter counts as missing only when its key is absent or mapped to
                        // null; an empty string passes.
                        if (scriptParameters.get(p.Name) == null) {
                            if (p.HasDefault == true) {
                                logger.log(Level.INFO, "Using default value for parameter [" + p.Name + "]");
                                continue;
                            }
                            else {
                                logger.log(Level.SEVERE, "Detected missing parameter [" + p.Name + "]");
                                // The loop keeps going after the first gap so every missing
                                // parameter is logged before the failure.
                                vp = false;
                            }
                        }
                    }
                }

                /* if any single parameter was not validated properly raise issue, as install cannot proceed */
                if (vp == false) {
                    // Throwing sends control to the catch below, which reports the problem through
                    // the same message path as other errors.
                    throw new Exception("Detected missing parameters, aborting database package operation");
                }
            }
            catch (Exception ex) {
                /* mark failure */
                vp = false;

                /* problems were encounterd whilst trying to read parameters */
                logger.log(Level.SEVERE, "DatabaseTargetValidator: " + ex.getMessage(), ex);

                /* Have custom message box throw error */
                automatedInstallDataManager adm = automatedInstallDataManager.getInstance();
                customMessages messages = new customMessages();
                messages.put(getErrorMessageId(), ex.getMessage());
                adm.getData().getMessages().add(messages);
            }

            logger.log(Level.CONFIG, "DatabaseTargetValidator: Completed parameters check");
        }

        // Both the connection check and the parameter check must pass; a failed connection alone
        // already gives ERROR.
        return (v == true && vp == true) ? Status.OK : Status.ERROR;
    }

    public String getErrorMessageId() {
        return "DatabaseTargetValidator.Error.Id";
    }

    public String getWarningMessageId() {
        return "DatabaseTargetValidator.Warning.Id";
    }

    public boolean getDefaultAnswer() {
        return true;
    }
}
