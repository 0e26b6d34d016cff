/*
 * Picks and creates the SQL builder. The constructor registers four builder classes keyed by their
 * upper-cased ID. configure takes the builder ID from sql_builder, or derives it from the database
 * handler's class name, and stores sql_builder_param1. getHandler then creates a new builder on
 * each call and passes it that parameter. configure has to run before getHandler, or the ID and
 * parameter are still null.
 */
package au.com.dorrodor.Pdr.Loader.Processor;

import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrLoaderSQLBuilderFactory 
{
  private static Logger logger = LoggerFactory.getLogger(pdrLoaderSQLBuilderFactory.class);

  public static final String BUILDER_DEFAULT      = "DEFAULT";
  public static final String BUILDER_MYSQL        = "MYSQL";
  public static final String BUILDER_SNOWFLAKE    = "SNOWFLAKE";
  public static final String BUILDER_CLICKHOUSE   = "CLICKHOUSE";
  
  /**
   * Holds classes, not instances, so each getHandler call yields a separate builder.
   */
  private Map<String, Class<? extends pdrLoaderSQLBuilderInt>> itsSQLBuilders = new HashMap<String, Class<? extends pdrLoaderSQLBuilderInt>>();
  private String itsBuilderId;
  private String itsBuilderParam1;

  private pdrLoaderSQLBuilderFactory() {
    addBuilder(new pdrLoaderSQLBuilderStandard());
    addBuilder(new pdrLoaderSQLBuilderMySQL());
    addBuilder(new pdrLoaderSQLBuilderSnowflake());
    addBuilder(new pdrLoaderSQLBuilderClickHouse());
  }

  private static class SingletonHolder { 
    private static pdrLoaderSQLBuilderFactory instance = new pdrLoaderSQLBuilderFactory();
  }

  public static pdrLoaderSQLBuilderFactory getInstance() {
    return SingletonHolder.instance;
  }

  public void configure(Properties theConfig) {
    itsBuilderId = ConfigurationManager.getProperty(theConfig, "sql_builder", null);
    if(Util.isBlank(itsBuilderId)) {
      // Example: a handler class named MySqlDbHandler gives MYSQLDBHANDLER, then MYSQL, which
      // matches BUILDER_MYSQL. A name that maps to no registered ID falls back to the standard
      // builder in getHandler.
      itsBuilderId = DbManager.getDbHandler().getClass().getSimpleName().toUpperCase().replaceAll("DBHANDLER", "");
    }

    itsBuilderParam1 = ConfigurationManager.getProperty(theConfig, "sql_builder_param1", null);

  }

  public final void addBuilder(pdrLoaderSQLBuilderInt theBuilder) 
  { itsSQLBuilders.put(theBuilder.getID().toUpperCase(), theBuilder.getClass()); }

  public pdrLoaderSQLBuilderInt getHandler() {
    pdrLoaderSQLBuilderInt aBuilder = null;
    try {
      // DEFAULT is passed as the fallback for a blank ID, the same key the standard builder's ID
      // uses if its getID returns BUILDER_DEFAULT.
      Class<?> aClass = itsSQLBuilders.get(Util.isBlank(itsBuilderId, "DEFAULT").toUpperCase());
      if(aClass != null) {
        aBuilder = (pdrLoaderSQLBuilderInt)aClass.getDeclaredConstructor().newInstance();
      }
      else {
        /* Fall back to the standard builder */
        aBuilder = new pdrLoaderSQLBuilderStandard();
      }

      // The parameter can be null when sql_builder_param1 is not set.
      aBuilder.setParam1(itsBuilderParam1);
    }
    catch(Exception e) {
      // If construction failed, null is returned; if setParam1 threw, the builder is returned
      // without its parameter.
      Util_Logger.errorNoRaise(logger, e, "Error getting instance of SQL builder for [" + itsBuilderId + "]: " +e.getMessage());
    }

    return aBuilder;
  }
}
