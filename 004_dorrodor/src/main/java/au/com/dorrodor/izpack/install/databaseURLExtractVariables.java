/*
 * Restores the database host, port and database name install variables from a database URL saved
 * by an earlier configuration. initialize reads five properties, each the name of an install
 * variable. executeAction reads the URL variable and, when it is not blank, builds a DbHandler of
 * the class named in the handler variable, then copies the connection parameters it reports into
 * the host, port and name variables. Any failure is shown as a warning and is not rethrown.
 */
package au.com.dorrodor.izpack.install;

import au.com.dorrodor.Common.Database.DatabaseConfig;
import au.com.dorrodor.Common.Database.DatabaseConnParams;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Java.Util;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.data.PanelActionConfiguration;
import com.izforge.izpack.api.handler.AbstractUIHandler;
import com.izforge.izpack.data.PanelAction;

/**
 * Extract host, portnum, instance name from a database url
 *
 */
public class databaseURLExtractVariables implements PanelAction
{
  private String DbHandlerVariable;
  private String URLVariable;
  private String HostVariable;
  private String PortVariable;
  private String DatabaseNameVariable;

  @Override
  public void initialize(PanelActionConfiguration configuration)
  {
    DbHandlerVariable = configuration.getProperty("DbHandlerVariable");
    URLVariable = configuration.getProperty("URLVariable");
    HostVariable = configuration.getProperty("HostVariable");
    PortVariable = configuration.getProperty("PortVariable");
    DatabaseNameVariable = configuration.getProperty("DatabaseNameVariable");
  }

  @Override
  public void executeAction(InstallData idata, AbstractUIHandler handler)
  {
    try {
      // check for existing config
      String existingURL = idata.getVariable(URLVariable);
  
      if (!Util.isBlank(existingURL)) {
  
        // Only the URL is set on the config. The handler class needs a public constructor taking a
        // DatabaseConfig and two Strings, and it gets "installer" and "v1". A missing class or
        // constructor ends in the warning below.
        DatabaseConfig dbCfg = new DatabaseConfig();
        // extract the configuration
        dbCfg.URL = existingURL;
        
        // construct a DbHandler
        DbHandler theDatabaseHandler = (DbHandler)Class
          .forName(idata.getVariable(DbHandlerVariable))
          .getConstructor(DatabaseConfig.class, String.class, String.class)
          .newInstance(dbCfg, "installer", "v1");
        // extract the params
        DatabaseConnParams cfg = theDatabaseHandler.getDatabaseConnParams();
          
        // restore
        idata.setVariable(HostVariable, cfg.Host);
        idata.setVariable(PortVariable, cfg.Port);
        idata.setVariable(DatabaseNameVariable, cfg.DbName);
      }
    } catch (Exception ex) {
      handler.emitWarning("Config Warning",
          "Error restoring database parameters from existing configuration: " + ex.getMessage());
    }
  }
}
