package au.com.dorrodor.Pdr.Database.Providers;

import au.com.dorrodor.Common.Database.DatabaseConfig;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Pdr.Database.Config.Script;
import au.com.dorrodor.Pdr.Database.Config.Table;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Base for database providers: holds optional schema and system handlers and maps SQL statement
 * patterns to the response text shown after execution.
 */
public abstract class DbProviderBase {

  private DbHandler HandlerSchema;
  private DbHandler HandlerSystem;
  private DatabaseConfig ConfigSchema;
  private DatabaseConfig ConfigSystem;
  /**
   * HashMap gives no iteration order, so when two patterns match the same SQL the message chosen
   * is not fixed.
   */
  private Map<Pattern, String> DatabaseMessages = new HashMap<Pattern, String>();

  public DbProviderBase() {
    // Prepare regex for recognising database responses
    DatabaseMessages.put(
            Pattern.compile("(?i)^\\s*insert\\s+.*"),
            "%d row%s created.");
    DatabaseMessages.put(
            Pattern.compile("(?i)^\\s*update\\s+.*"),
            "%d row%s updated.");
    DatabaseMessages.put(
            Pattern.compile("(?i)^\\s*delete\\s+.*"),
            "%d row%s deleted.");
    DatabaseMessages.put(
            Pattern.compile("(?i)^\\s*create\\s+table\\s+.*"),
            "Table created.");
    DatabaseMessages.put(
            Pattern.compile("(?i)^\\s*alter\\s+table\\s+.*"),
            "Table altered.");
    DatabaseMessages.put(
            Pattern.compile("(?i)^\\s*comment\\s+on\\s+.*"),
            "Comment created.");
    DatabaseMessages.put(
            Pattern.compile("(?i)^\\s*create\\s+index\\s+.*"),
            "Index created.");
    DatabaseMessages.put(
            Pattern.compile("(?i)^\\s*truncate\\s+table\\s+.*"),
            "Table truncated.");
  }

  /**
   * A pattern equal to an existing key replaces that key's message; other patterns are added
   * alongside.
   */
  protected void addDatabaseMessage(
    Pattern theRegex,
    String theMessage
  ) {
    this.DatabaseMessages.put(theRegex, theMessage);
  }

  /**
   * Either config may be null, and the matching handler is then left as it was; the class named in
   * DbHandler must have a public (DatabaseConfig, String, String) constructor.
   */
  protected void setConfig(
    String theAppName,
    String theAppVersion,
    DatabaseConfig theConfigSchema,
    DatabaseConfig theConfigSystem
  ) throws Exception {
    this.ConfigSchema = theConfigSchema;
    if(this.ConfigSchema != null) {
      Class<?> dbHandlerClass = Class.forName(this.ConfigSchema.DbHandler);
      Constructor<?> constructor =
        dbHandlerClass.getConstructor(
          new Class[]{ DatabaseConfig.class, String.class, String.class }
        );
      this.HandlerSchema = (DbHandler)constructor.newInstance(
        new Object[]{ theConfigSchema, theAppName, theAppVersion });
    }
    this.ConfigSystem = theConfigSystem;
    if(this.ConfigSystem != null) {
      Class<?> dbHandlerClass = Class.forName(this.ConfigSystem.DbHandler);
      Constructor<?> constructor =
        dbHandlerClass.getConstructor(
          new Class[]{ DatabaseConfig.class, String.class, String.class }
        );
      this.HandlerSystem = (DbHandler)constructor.newInstance(
        new Object[]{ ConfigSystem, theAppName, theAppVersion });
    }

    // Prepare regex for recognising code blocks
    String keywordDeclare = null;
    String keywordBegin = null;
    if(this.HandlerSchema != null) {
      keywordDeclare = this.HandlerSchema.getCodeBlockDeclare();
      keywordBegin = this.HandlerSchema.getCodeBlockBegin();
    } else if(this.HandlerSystem != null) {
      keywordDeclare = this.HandlerSystem.getCodeBlockDeclare();
      keywordBegin = this.HandlerSystem.getCodeBlockBegin();
    }
    if(!Util.isBlank(keywordDeclare)) {
      // The keyword is inserted into the regex as-is, so any regex metacharacters in it keep their
      // regex meaning.
      this.addDatabaseMessage(
        Pattern.compile("(?i)^\\s*" + keywordDeclare + "\\s+.*"),
        "Procedure executed.");
    }
    if(!Util.isBlank(keywordBegin)) {
      this.addDatabaseMessage(
        Pattern.compile("(?i)^\\s*" + keywordBegin + "\\s+.*"),
        "Procedure executed.");
    }
  }

  /**
   * True whenever a system handler exists, even if a schema handler exists too.
   */
  public boolean getHandlerPrimaryIsSystem() {
    return (this.HandlerSystem != null);
  }

  // Method is exposed publicly due to handler requirements for SQL constructs
  @SuppressFBWarnings(
          value = "EI_EXPOSE_REP",
          justification = "Database handler is required for SQL constructs")
  public DbHandler getHandler(
          boolean isSystem) {
    if(isSystem) {
      return this.HandlerSystem;
    } else {
    return this.HandlerSchema;
    }
  }

  public String getUser(
          boolean isSystem) {
    String user = null;
    if(isSystem) {
      if (ConfigSystem != null) {
        user = ConfigSystem.User;
      }
    } else {
      if( ConfigSchema != null ) {
        user = ConfigSchema.User;
      }
    }
    return user;
  }

  /**
   * Prefers the schema handler's URL, then the system one, and returns null if neither is
   * configured.
   */
  public String getURL() {
    if(this.HandlerSchema != null) {
      return this.HandlerSchema.getURL();
    } else if(this.HandlerSystem != null) {
      return this.HandlerSystem.getURL();
    } else {
      return null;
    }
  }

  /**
   * A blank NamePK falls back to the table name plus "_PK", e.g. table ORDERS gives ORDERS_PK.
   */
  public String getPKConstraintName(
    Table t
  ) {
    if( Util.isBlank(t.NamePK) ) {
      return t.Name + "_PK";
    } else {
      return t.NamePK;
    }
  }

  /** Process the SQL, ready for parameter substitution.
   * @param theSQL SQL to be processed.
   * @param scriptParams Pairs of parameter name and value.
   * @param theSQLSource Provider specific parameters to reference the original script (for display etc).
   * @return Processed SQL, ready to pass through parameter substitution.
   */
  public String processSQLParameters(
    String theSQL,
    Map<String,String> scriptParams,
    String theSQLSource
  ) throws Exception {
    // The base version returns the SQL unchanged; providers that take parameters override this.
    return theSQL;
  }

  /** Process the script.
   * @param packageBaseFolder Folder where package is unzipped.
   * @param s Script to be retrieved / processed.
   * @param scriptParams Pairs of parameter name and value.
   * @param pw stream to write SQL to.
   * @return Processed SQL, ready to pass through parameter substitution.
   * @throws Exception When IO error or other errors occur.
   */
  @SuppressFBWarnings(
      value = "VA_FORMAT_STRING_USES_NEWLINE",
      justification = "Encoding new line is not a material issue")
  public String processScript(
      String packageBaseFolder,
      Script s,
      Map<String,String> scriptParams,
      PrintWriter pw
  ) throws Exception {
    // Add source of changes
    String sourceUrl = packageBaseFolder + "/" + s.Name;
    pw.printf("/* Changes sourced from script %s */\n", s.Name);
    pw.println();
    // Load file content into a byte array
    byte[] content = Files.readAllBytes(Paths.get(sourceUrl));
    // Write to output
    pw.println(new String(content));
    pw.println();
    return new String(content);
  }

  public List<String> scanSQLForParameters(
    String theSQL
  ) {
    return new ArrayList<String>();
  }

  public List<String> scanScriptForParameters(
    String packageBaseFolder,
    Script s
  ) throws IOException {
    // No parameters by default
    return new ArrayList<String>();
  }

  /**
   * Returns null when no pattern matches. The count and plural suffix are always passed, and
   * messages with no placeholders ignore them: 1 gives "1 row created.", 0 gives "0 rows
   * created.".
   */
  public String getDatabaseResponse(
    String theSql,
    int theNoRows
  ) {
    String databaseResponse = null;
    for(Map.Entry<Pattern,String> p : DatabaseMessages.entrySet()) {
      // matches() needs the whole string to match; each pattern ends in ".*" after the keyword and
      // whitespace, so e.g. a bare "insert" with nothing after it does not match.
      if(p.getKey().matcher(theSql).matches()) {
        databaseResponse = String.format(
          p.getValue(),
          theNoRows,
          theNoRows == 1 ? "" : "s");
        break;
      }
    }
    return databaseResponse;
  }

}
