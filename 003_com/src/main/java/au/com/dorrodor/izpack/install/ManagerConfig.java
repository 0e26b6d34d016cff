package au.com.dorrodor.izpack.install;

import au.com.dorrodor.Common.Database.DatabaseConfig;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Pdr.Database.Config.DatabaseSchemaConfig;
import au.com.dorrodor.Pdr.Database.Providers.DbProviderInt;
import au.com.dorrodor.Pdr.Database.Providers.DbProviderManager;

import com.izforge.izpack.api.data.InstallData;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Database configuration details
 */
public class ManagerConfig {
    private static final Logger logger = Logger.getLogger(ManagerConfig.class.getName());
    public DatabaseSchemaConfig config;
    public DbProviderInt provider;

    /**
     * Sets the configuration to be used with database connection
     */
    public ManagerConfig() {
        try {
            InstallData instData = automatedInstallDataManager.getInstance().getData();

            /* get the application name and version */
            String appname = instData.getVariable("appname"), appversion = instData.getVariable("appversion");

            /* populate manager User Configuration */
            DatabaseConfig userDbCfg = new DatabaseConfig();
            userDbCfg.User = instData.getVariable("user_db_user");
            userDbCfg.Password = instData.getVariable("user_db_password");
            // Passwords from the panel are plain text, so they are marked as not encrypted.
            userDbCfg.PasswordEncrypted = false;
            userDbCfg.URL = instData.getVariable("db_url");
            userDbCfg.DefaultSchema = instData.getVariable("user_schema_data_model_tables");

            /* if installation requires updating the database then also configure
               System user configuration */
            DatabaseConfig systemDbCfg = null;
            // System credentials are used only when both the user and the password are non-blank;
            // if either is blank, systemDbCfg stays null.
            String sysUser = instData.getVariable("user_db_system_user"), sysPass = instData
                    .getVariable("user_db_system_password");

            /* determine if system credentials required */
            if (!(Util.isBlank(sysUser) || Util.isBlank(sysPass))) {
                /* populate manager System Configuration */
                systemDbCfg = new DatabaseConfig();
                systemDbCfg.User = sysUser;
                systemDbCfg.Password = sysPass;
                systemDbCfg.PasswordEncrypted = false;
                systemDbCfg.URL = instData.getVariable("db_url");
            }

            /* ensure the application is configured as required */
            DbProviderManager.getInstance().setConfig(appname, appversion, userDbCfg, systemDbCfg);

            /* identify provider and setup database manager */
            String type = instData.getVariable("user_db_type");
            // The provider is chosen by the database type picked on the panel.
            this.provider = DbProviderManager.getInstance().getProvider(type);
            // The global DbManager handler is replaced each time a ManagerConfig is built.
            DbManager.setDbHandler(this.provider.getHandler(this.provider.getHandlerPrimaryIsSystem()));
        }
        catch (Exception ex) {
            // Errors are only logged, so provider may be left null and callers that read it can
            // fail later.
            logger.log(Level.SEVERE, "ManagerConfig: " + ex.getMessage(), ex);
        }
    }
}
