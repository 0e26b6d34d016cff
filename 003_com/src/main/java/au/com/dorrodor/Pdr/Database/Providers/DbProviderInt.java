/*
 * Declares what each database provider must supply, and the manager looks providers up by getId.
 * The shown MySQL provider supplies only the id, the class names, the date format and generateSQL
 * itself, taking the rest from DbProviderBase.
 */
package au.com.dorrodor.Pdr.Database.Providers;

import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Pdr.Database.Config.DatabaseType;
import au.com.dorrodor.Pdr.Database.Config.Script;
import au.com.dorrodor.Pdr.Database.Config.Table;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.List;
import java.util.Map;

public interface DbProviderInt {

  DatabaseType getId();
  String getHandlerClassName();
  String getDriverClassName();
  String getDbDateFormat();
  
  boolean getHandlerPrimaryIsSystem();
  DbHandler getHandler(boolean isSystem);
  String getUser(boolean isSystem);
  String getURL();

  /**
   * Returns the DDL text for the table, either creating it or altering it to match its columns.
   */
  String generateSQL(Table t, Connection conn, DbHandler dbHandlerSchema) throws Exception;

  String processSQLParameters(String theSQL, Map<String, String> scriptParams, String theSQLSource) throws Exception;

  String processScript(String packageBaseFolder, Script s, Map<String, String> scriptParams, PrintWriter pw) throws Exception;

  List<String> scanSQLForParameters(String theSQL);

  List<String> scanScriptForParameters(String packageBaseFolder, Script s) throws IOException;

  /**
   * Returns null when no known statement pattern matches.
   */
  String getDatabaseResponse(String theSql, int theNoRows);

}
