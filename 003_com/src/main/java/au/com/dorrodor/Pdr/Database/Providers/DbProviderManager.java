/*
 * Holds one instance that keeps each registered provider under its getId value and hands providers
 * out already configured. setConfig only stores the application name, version and the schema and
 * system DatabaseConfig objects. Each getProvider call then writes that provider's driver, handler
 * class and date format into those same config objects and calls the provider's setConfig, which
 * builds its handlers from them. setConfig must therefore come before getProvider for handlers to
 * exist, and fetching a different provider overwrites the shared config values.
 */
package au.com.dorrodor.Pdr.Database.Providers;

import au.com.dorrodor.Common.Database.DatabaseConfig;
import au.com.dorrodor.Pdr.Database.Config.DatabaseType;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.HashMap;
import java.util.Map;

public class DbProviderManager {

  private Map<DatabaseType, DbProviderInt> Providers =
    new HashMap<DatabaseType, DbProviderInt>();
  private String AppName;
  private String AppVersion;
  private DatabaseConfig ConfigSchema;
  private DatabaseConfig ConfigSystem;

  /**
   * Registering a second provider with the same id would replace the first, since the map is keyed
   * by getId.
   */
  private DbProviderManager() {
    registerProvider(new DbProviderOracle());
    registerProvider(new DbProviderSqlServer());
    registerProvider(new DbProviderMySQL());
    registerProvider(new DbProviderPostgreSQL());
    registerProvider(new DbProviderSnowflake());
  }

  /**
   * The holder class is loaded on the first getInstance call, so the single instance is built
   * then.
   */
  private static class SingletonHolder {
    private static DbProviderManager instance = new DbProviderManager();
  }

  public static DbProviderManager getInstance() {
    return SingletonHolder.instance;
  }

  private void registerProvider(DbProviderInt theProvider) {
    this.Providers.put(theProvider.getId(), theProvider);
  }

  // Method is exposed publicly but configuration is only provided by trusted code
  @SuppressFBWarnings(
      value = "EI_EXPOSE_REP",
      justification = "Method is called by trusted code")
  public void setConfig(
    String theAppName,
    String theAppVersion,
    DatabaseConfig theConfigSchema,
    DatabaseConfig theConfigSystem
  ) {
    this.AppName = theAppName;
    this.AppVersion = theAppVersion;
    this.ConfigSchema = theConfigSchema;
    this.ConfigSystem = theConfigSystem;
  }

  public DbProviderInt getProvider(String theId) throws Exception {
    // Input is upper-cased and trimmed before the enum lookup, so " mysql " resolves to MYSQL. An
    // unknown name makes valueOf throw, and a null id throws before the lookup.
    return getProvider(DatabaseType.valueOf(theId.toUpperCase().trim()));
  }

  public DbProviderInt getProvider(DatabaseType theId) throws Exception {
    DbProviderInt result = this.Providers.get(theId);
    if( result == null ) {
      throw new Exception("Unsupported database provider " + theId);
    }
    // Update config to ensure database provider specific values are current
    if(this.ConfigSchema != null) {
      // These fields are rewritten on every call, so the config always describes the provider
      // returned most recently.
      this.ConfigSchema.Driver = result.getDriverClassName();
      this.ConfigSchema.DbHandler = result.getHandlerClassName();
      this.ConfigSchema.DbDateFormat = result.getDbDateFormat();
    }
    if(this.ConfigSystem != null) {
      this.ConfigSystem.Driver = result.getDriverClassName();
      this.ConfigSystem.DbHandler = result.getHandlerClassName();
      this.ConfigSystem.DbDateFormat = result.getDbDateFormat();
    }
    // Configure the database provider
    ((DbProviderBase)result).setConfig(
      AppName,
      AppVersion,
      ConfigSchema,
      ConfigSystem);
    // The provider is reconfigured on every call, so its handlers are rebuilt from the current
    // config each time.
    return result;
  }

}
