/*
 * Turns a Table description into MySQL DDL text and supplies the MySQL driver, handler class name
 * and date format that the manager copies into the shared config. generateSQL asks the given
 * handler whether the table and each column exist. For an existing table it emits one ALTER TABLE
 * per column; otherwise it emits a CREATE TABLE plus a primary key statement. A table comment
 * statement is appended in either case.
 */
package au.com.dorrodor.Pdr.Database.Providers;

import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Pdr.Database.Config.Column;
import au.com.dorrodor.Pdr.Database.Config.ColumnType;
import au.com.dorrodor.Pdr.Database.Config.DatabaseType;
import au.com.dorrodor.Pdr.Database.Config.Table;

import java.sql.Connection;

public class DbProviderMySQL extends DbProviderBase implements DbProviderInt {

  /**
   * Ends each generated statement.
   */
  private static final String DELIMITER = ";";

  @Override
  public DatabaseType getId() {
    return DatabaseType.MYSQL;
  }

  @Override
  public String getHandlerClassName() {
    return "au.com.dorrodor.Common.Database.DbHandlerMySQL";
  }

  @Override
  public String getDriverClassName() {
    return "com.mysql.cj.jdbc.Driver";
  }

  @Override
  public String getDbDateFormat() {
    // Uses MySQL DATE_FORMAT specifiers, giving year/month/day hour:minute:second with fractional
    // seconds.
    return "%Y/%m/%d %H:%i:%s.%f";
  }

  /**
   * Maps a column type to MySQL syntax; for example NUMBER with length 10 and scale 2 gives
   * "numeric(10,2)". Any type not listed throws.
   */
  private String getColumnType(
    Column theColumn
  ) throws Exception {
    String type;
    if(theColumn.Type == ColumnType.CHAR) {
      type = "char(" + theColumn.Length + ")";
    } else if(theColumn.Type == ColumnType.DATE) {
      type = "datetime";
    } else if(theColumn.Type == ColumnType.NUMBER) {
      type = "numeric(" + theColumn.Length + "," + theColumn.Scale + ")";
    } else if(theColumn.Type == ColumnType.TIMESTAMP) {
      type = "Timestamp(" + theColumn.Length + ")";
    } else if(theColumn.Type == ColumnType.VARCHAR2) {
      type = "varchar(" + theColumn.Length + ")";
    } else {
      throw new Exception("Unsupported type " + theColumn.Type + " for column " + theColumn.Name);
    }
    return type;
  }

  /**
   * Doubles single quotes so the text can sit inside a quoted comment literal.
   */
  private static String escapeComment(String theComment) {
    // For example, it's becomes it''s.
    return theComment.replace("'", "''");
  }

  @Override
  public String generateSQL(Table t, Connection conn, DbHandler h) throws Exception {
    StringBuilder sql = new StringBuilder();

    boolean tableExists = false;
    // Without a connection no lookup is made, and a CREATE statement is always produced.
    if( conn != null ) {
      tableExists = h.checkTableExists(conn, null, t.Name);
    }

    // If table exists, generate an alter statement
    if( tableExists ) {
      // For each column, modify it if it exists, otherwise add it
      for(Column c : t.Columns) {
        // Each statement already ends in CRLF, so this puts a blank line between per-column
        // statements.
        if(sql.length() > 0) {
          sql.append("\r\n");
        }
        // MODIFY is used for a column the handler reports as present and ADD otherwise; this
        // branch emits no NOT NULL or primary key clause.
        boolean exists = h.checkColumnExists(conn, null, t.Name, c.Name);
        if( exists ) {
          sql.append("ALTER TABLE ");
          sql.append(t.Name);
          sql.append(" MODIFY ");
          sql.append(c.Name);
          sql.append(" ");
          sql.append(getColumnType(c));
        } else {
          sql.append("ALTER TABLE ");
          sql.append(t.Name);
          sql.append(" ADD ");
          sql.append(c.Name);
          sql.append(" ");
          sql.append(getColumnType(c));
        }
        if(!Util.isBlank(c.Comment)) {
          sql.append(" comment '");
          // Comment text is put inside single quotes with embedded quotes doubled.
          sql.append(escapeComment(c.Comment));
          sql.append("'");
        }
        sql.append(DELIMITER);
        sql.append("\r\n");
      }
    } else {
      // If table does not exist, generate a create statement
      sql.append("CREATE TABLE ");
      sql.append(t.Name);
      sql.append(" ( ");
      String separator = "";
      boolean pkExists = false;
      for(Column c : t.Columns) {
        sql.append("\r\n");
        sql.append("    ");
        // The separator is empty for the first column and a comma after it, so columns come out as
        // "id ...", ",name ...".
        sql.append(separator);
        sql.append(c.Name);
        sql.append(" ");
        sql.append(getColumnType(c));
        // Key columns get NOT NULL here and are gathered below into one primary key statement.
        if(c.PK) {
          sql.append(" NOT NULL");
          pkExists = true;
        }
        if(!Util.isBlank(c.Comment)) {
          sql.append(" comment '");
          sql.append(escapeComment(c.Comment));
          sql.append("'");
        }
        separator = ",";
      }
      sql.append("\r\n");
      sql.append(")");
      sql.append(DELIMITER);
      sql.append("\r\n");
      // For key columns id and code this adds "ALTER TABLE T add primary key (id,code);".
      if(pkExists) {
        sql.append("ALTER TABLE ");
        sql.append(t.Name);
        sql.append(" add primary key (");
        separator = "";
        for(Column c : t.Columns) {
          if(c.PK) {
            sql.append(separator);
            sql.append(c.Name);
            separator = ",";
          }
        }
        sql.append(")");
        sql.append(DELIMITER);
        sql.append("\r\n");
      }
    }
    // Added after either branch, so a table comment is set on both create and alter.
    if(!Util.isBlank(t.Comment)) {
      sql.append("\r\n");
      sql.append("ALTER TABLE ");
      sql.append(t.Name);
      sql.append(" COMMENT '");
      sql.append(escapeComment(t.Comment));
      sql.append("'");
      sql.append(DELIMITER);
      sql.append("\r\n");
    }
    return sql.toString();
  }

}
