/*
 * Generates Oracle DDL from a table definition and prepares SQL*Plus-style script files.
 * generateSQL asks the DbHandler whether the table and each column already exist. It then emits
 * either per-column ALTER statements or a CREATE TABLE followed by a separate primary-key
 * constraint, and adds COMMENT statements in both cases. processScript reads a script line by
 * line, drops SQL*Plus command lines and block-comment lines, and passes each kept line through
 * processSQLParameters to replace &NAME references. scanSQLForParameters and
 * scanScriptForParameters use the same pattern to list the names a script needs, so the names they
 * report are the ones substitution looks up.
 */
package au.com.dorrodor.Pdr.Database.Providers;

import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Database.Config.Column;
import au.com.dorrodor.Pdr.Database.Config.ColumnType;
import au.com.dorrodor.Pdr.Database.Config.DatabaseType;
import au.com.dorrodor.Pdr.Database.Config.Script;
import au.com.dorrodor.Pdr.Database.Config.Table;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//##################################################################################################

public class DbProviderOracle extends DbProviderBase implements DbProviderInt {

  private static Logger logger = LoggerFactory.getLogger(DbProviderOracle.class);

  //--------------------------------------------------
  // Private shared variables
  //--------------------------------------------------

  private static final String DELIMITER = ";";

  /**
   * Captures the name after '&' and also consumes an optional dot that ends it. For example,
   * '&SCHEMA.TAB' matches '&SCHEMA.' with group SCHEMA, so the dot is replaced along with the
   * name.
   */
  private static final Pattern REGEX_SCRIPT_PARAM = Pattern.compile("&([A-Za-z0-9_]+)\\.?");

  //--------------------------------------------------
  // Private variables
  //--------------------------------------------------

  private final Pattern REGEX_TABLESPACE_CREATE      = Pattern.compile("(?i)^\\s*create\\s+tablespace\\s+.*");
  /**
   * Every pattern is case-insensitive and allows leading whitespace. This one is kept separate
   * because the plain tablespace pattern needs 'tablespace' straight after 'create', so 'CREATE
   * TEMPORARY TABLESPACE t1 ...' fails that one but matches this one.
   */
  private final Pattern REGEX_TABLESPACE_TEMP_CREATE = Pattern.compile("(?i)^\\s*create\\s+temporary\\s+tablespace\\s+.*");
  private final Pattern REGEX_USER_CREATE            = Pattern.compile("(?i)^\\s*create\\s+user\\s+.*");
  private final Pattern REGEX_USER_ALTER             = Pattern.compile("(?i)^\\s*alter\\s+user\\s+.*");
  private final Pattern REGEX_GRANT                  = Pattern.compile("(?i)^\\s*grant\\s+.*");

  //==================================================================================================

  public DbProviderOracle() {

    // Need to match the Oracle responses to these statements.
    addDatabaseMessage(REGEX_TABLESPACE_CREATE     , "Tablespace created.");
    addDatabaseMessage(REGEX_TABLESPACE_TEMP_CREATE, "Tablespace created.");
    addDatabaseMessage(REGEX_USER_CREATE           , "User created.");
    addDatabaseMessage(REGEX_USER_ALTER            , "User altered.");
    addDatabaseMessage(REGEX_GRANT                 , "Grant succeeded.");

  }

  //==================================================================================================
  // Public methods
  //==================================================================================================

  @Override
  public DatabaseType getId() {

    return DatabaseType.ORACLE;

  }

  //--------------------------------------------------------------------------------------------------

  @Override
  public String getHandlerClassName() {

    return "au.com.dorrodor.Common.Database.DbHandlerOracle";

  }

  //--------------------------------------------------------------------------------------------------

  @Override
  public String getDriverClassName() {

    return "oracle.jdbc.driver.OracleDriver";

  }

  //--------------------------------------------------------------------------------------------------

  @Override
  public String getDbDateFormat() {

    // Uses Oracle format-model syntax, where HH24 is the hour on a 24-hour clock, so a time of
    // 2:05:09 pm is written as 14:05:09.
    return "YYYY/MM/DD HH24:MI:SS";

  }

  //--------------------------------------------------------------------------------------------------
  // Private methods
  //--------------------------------------------------------------------------------------------------

  private String getColumnType(Column theColumn) throws Exception {

    // Fills Length and Scale into the Oracle type text, so NUMBER with Length 10 and Scale 2 gives
    // NUMBER(10,2) and VARCHAR2 with Length 50 gives VARCHAR2(50). DATE takes neither value. Any
    // other type throws, which ends generateSQL before any text is returned.
    if (theColumn.Type == ColumnType.CHAR)
      return "CHAR(" + theColumn.Length + ")";
    else if (theColumn.Type == ColumnType.DATE)
      return "DATE";
    else if (theColumn.Type == ColumnType.NUMBER)
      return "NUMBER(" + theColumn.Length + "," + theColumn.Scale + ")";
    else if (theColumn.Type == ColumnType.TIMESTAMP)
      return "TIMESTAMP(" + theColumn.Length + ")";
    else if (theColumn.Type == ColumnType.VARCHAR2)
      return "VARCHAR2(" + theColumn.Length + ")";
    else
      throw new Exception("Unsupported type " + theColumn.Type + " for column " + theColumn.Name);

  }

  //--------------------------------------------------------------------------------------------------

  @Override
  public String generateSQL(Table theTable, Connection theConn, DbHandler theHandler) throws Exception {

    // Statements are built in Columns order, and each one ends with the ';' delimiter plus CRLF.
    StringBuilder sb = new StringBuilder();

    boolean tableExists = false;

    // With no connection, the existence check is skipped and tableExists stays false, so a full
    // CREATE TABLE is produced and theHandler is never called.
    if (theConn != null)
      tableExists = theHandler.checkTableExists(theConn, null, theTable.Name);

    if (tableExists) {

      for (Column column : theTable.Columns) {

        // Adds an extra CRLF before every statement after the first, so the ALTER statements for
        // an existing table are separated by blank lines.
        if (sb.length() > 0)
          sb.append("\r\n");

        // An existing column is redefined with MODIFY and a missing one is appended with ADD. On
        // this path PK flags add no NOT NULL and no primary-key constraint.
        if (theHandler.checkColumnExists(theConn, null, theTable.Name, column.Name)) {

          sb.append("ALTER TABLE ");
          sb.append(theTable.Name);
          sb.append(" MODIFY ");
          sb.append(column.Name);
          sb.append(" ");
          sb.append(getColumnType(column));

        } else {

          sb.append("ALTER TABLE ");
          sb.append(theTable.Name);
          sb.append(" ADD ");
          sb.append(column.Name);
          sb.append(" ");
          sb.append(getColumnType(column));

        }

        sb.append(DELIMITER);
        sb.append("\r\n");

      } // for

    } else {

      sb.append("CREATE TABLE ");
      sb.append(theTable.Name);
      sb.append(" ( ");

      // The comma is placed in front of each column after the first, giving lines such as '    ID
      // NUMBER(10,0) NOT NULL' followed by '    ,NAME VARCHAR2(50)'.
      String delim = "";
      boolean hasPK = false;

      for(Column column : theTable.Columns) {

        sb.append("\r\n");
        sb.append("    ");
        sb.append(delim);
        sb.append(column.Name);
        sb.append(" ");
        sb.append(getColumnType(column));

        // PK columns are made NOT NULL inline, and the key itself is added afterwards by a
        // separate ALTER TABLE.
        if (column.PK) {
          sb.append(" NOT NULL");
          hasPK = true;
        }

        delim = ",";

      }

      sb.append("\r\n");
      sb.append(")");

      // The tablespace clause is written only when one is configured, and a blank value leaves it
      // out.
      if (!Util.isBlank(theTable.Tablespace)) {

        sb.append("\r\n");
        sb.append("tablespace ");
        sb.append(theTable.Tablespace);

      }

      sb.append(DELIMITER);
      sb.append("\r\n");

      // For columns ID and CODE both flagged PK, this gives 'ALTER TABLE T add constraint <name>
      // primary key (ID,CODE);', with the columns in Columns order and the name taken from
      // getPKConstraintName.
      if (hasPK) {

        sb.append("ALTER TABLE ");
        sb.append(theTable.Name);
        sb.append(" add constraint ");
        sb.append(getPKConstraintName(theTable));
        sb.append(" primary key (");

        String pkDelim = "";

        for(Column column : theTable.Columns) {
          if (column.PK) {
            sb.append(pkDelim);
            sb.append(column.Name);
            pkDelim = ",";
          }
        }

        sb.append(")");

        // When TablespacePK is set, the index backing the key is placed in that tablespace.
        if (!Util.isBlank(theTable.TablespacePK)) {
          sb.append(" using index tablespace ");
          sb.append(theTable.TablespacePK);
        }

        sb.append(DELIMITER);
        sb.append("\r\n");

      }


    }

    // Comments are written for both new and existing tables. The text goes between the quotes
    // with any single quote in it doubled.
    if (!Util.isBlank(theTable.Comment)) {

      sb.append("\r\n");
      sb.append("COMMENT ON TABLE ");
      sb.append(theTable.Name);
      sb.append(" IS '");
      sb.append(theTable.Comment.replace("'", "''"));
      sb.append("'");
      sb.append(DELIMITER);
      sb.append("\r\n");

    }

    // Column comments follow the table comment directly, without the blank line that comes before
    // it.
    for (Column column : theTable.Columns) {

      if (!Util.isBlank(column.Comment)) {

        sb.append("COMMENT ON COLUMN ");
        sb.append(theTable.Name);
        sb.append(".");
        sb.append(column.Name);
        sb.append(" IS '");
        sb.append(column.Comment.replace("'", "''"));
        sb.append("'");
        sb.append(DELIMITER);
        sb.append("\r\n");

      }

    } // for

    return sb.toString();

  }

  //--------------------------------------------------------------------------------------------------

  @Override
  public String processSQLParameters(String theSQL, Map<String, String> theScriptParams, String theSQLSource) throws Exception {

    // Builds the result piece by piece: the text between the end of the previous replaced match
    // and this match, then the value. Because start then moves past the whole match, including its
    // optional dot, '&schema..T1' with SCHEMA=APP becomes 'APP.T1'.
    StringBuilder sb = new StringBuilder();

    int start = 0;

    Matcher matcher = REGEX_SCRIPT_PARAM.matcher(theSQL);

    while (matcher.find()) {

      String param = matcher.group(1);

      // Names are upper-cased before the lookup, so only upper-case keys in theScriptParams can
      // ever match.
      param = param.toUpperCase();

      String value = theScriptParams.get(param);

      if (value != null) {

        Util_Logger.debug(logger, "Replacing [" + param + "] with [" + value + "] in script " + theSQLSource);

        sb.append(theSQL.substring(start, matcher.start()));
        sb.append(value);

        start = matcher.end();

      } else {

        // An unknown name is logged but left in place. Since start is not advanced, the original
        // &NAME text is copied with the next segment.
        Util_Logger.error(logger, "Detected missing parameter [" + param + "] in script: " + theSQLSource);

      }

    } // while

    // Appends the tail after the last replaced match, or the whole input when nothing was
    // replaced.
    sb.append(theSQL.substring(start, theSQL.length()));

    return sb.toString();

  }

  //--------------------------------------------------------------------------------------------------

  @Override
  @SuppressFBWarnings(value="VA_FORMAT_STRING_USES_NEWLINE", justification="Encoding new line is not a material issue")
  public String processScript(String thePackageFolder, Script theScript, Map<String, String> theScriptParams, PrintWriter thePW) throws Exception {

    StringBuilder sbOutputFile = new StringBuilder();

    String fileToExecute = thePackageFolder + "/" + theScript.Name;

    // The header goes only to thePW and is not part of the returned text.
    thePW.printf("/* Changes sourced from script %s */\n", theScript.Name);
    thePW.println();

    boolean inComment = false;

    try (BufferedReader br = new BufferedReader(new FileReader(fileToExecute))) {

      for(String line = br.readLine(); line != null; line = br.readLine()) {

        boolean output = true;

        // Trimming means indentation cannot hide the keywords, and kept lines are written without
        // leading or trailing spaces.
        line = line.trim();

        // SQL*Plus commands are dropped even outside comments. PROMPT and REM need a following
        // space, so a trimmed line that is only 'REM' does not match and is kept.
        if (line.toUpperCase().startsWith("WHENEVER")) {
          output = false;
        } else if (line.toUpperCase().startsWith("PROMPT ")) {
          output = false;
        } else if (line.toUpperCase().startsWith("REM ")) {
          output = false;
        } else if (line.toUpperCase().startsWith("/*") && line.toUpperCase().endsWith("*/")) {
          output = true;
        } else if (line.toUpperCase().startsWith("/*")) {
          output = false;
          inComment = true;
        } else if (line.toUpperCase().endsWith("*/")) {
          output = false;
          inComment = false;
        } else {
          // Ordinary lines are written only when outside a block comment.
          output = !inComment;
        }

        if (output) {

          // Substitution runs on each line separately, so a &NAME reference cannot span two lines.
          line = processSQLParameters(line, theScriptParams, theScript.Name);

          thePW.println(line);
          // Lines are appended with no separator, so the returned text runs the kept lines
          // together, while thePW receives one line each.
          sbOutputFile.append(line);

        }

      } // for

    } // using

    return sbOutputFile.toString();

  }

  //--------------------------------------------------------------------------------------------------

  @Override
  public List<String> scanSQLForParameters(String theSQL) {

    // Returns each name once, upper-cased, in order of first appearance; '&a. &B &A' gives [A, B].
    List<String> arr = new ArrayList<>();

    Matcher matcher = REGEX_SCRIPT_PARAM.matcher(theSQL);

    while (matcher.find()) {

      String param = matcher.group(1).toUpperCase();

      if (!arr.contains(param)) {
        Util_Logger.debug(logger, "Detected parameter [" + param + "] in " + theSQL);
        arr.add(param.toUpperCase());
      }

    } // while

    return arr;

  }

  //--------------------------------------------------------------------------------------------------

  @Override
  public List<String> scanScriptForParameters(String thePackageFolder, Script theScript) throws IOException {

    // Each line is scanned on its own, so duplicates are removed only within a line and a name
    // used on two lines is listed twice. Unlike processScript, this scan also covers comment lines
    // and SQL*Plus command lines.
    List<String> arr = new ArrayList<>();

    String fileToExecute = thePackageFolder + "/" + theScript.Name;

    try (BufferedReader br = new BufferedReader(new FileReader(fileToExecute))) {

      for(String line = br.readLine(); line != null; line = br.readLine()) {

        List<String> arrParams = scanSQLForParameters(line);

        for (String param : arrParams) {
          arr.add(param);
        }

      } // for

    } // using

    return arr;

  }

  //--------------------------------------------------------------------------------------------------

} // class

//##################################################################################################
