/*
 * Generates Snowflake DDL from a table definition. For an existing table, generateSQL emits ALTER
 * COLUMN ... SET DATA TYPE or ADD for each column, each followed by that column's comment. For a
 * new table it emits a CREATE TABLE, a primary-key constraint declared not enforced, then the
 * table comment through ALTER TABLE ... SET COMMENT and the column comments. getColumnType maps
 * each configured type to Snowflake syntax and throws on any type it does not handle.
 */
package au.com.dorrodor.Pdr.Database.Providers;

import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Pdr.Database.Config.Column;
import au.com.dorrodor.Pdr.Database.Config.ColumnType;
import au.com.dorrodor.Pdr.Database.Config.DatabaseType;
import au.com.dorrodor.Pdr.Database.Config.Table;

import java.sql.Connection;

//##################################################################################################

public class DbProviderSnowflake extends DbProviderBase implements DbProviderInt {

  //--------------------------------------------------
  // Private shared variables
  //--------------------------------------------------

  private static final String DELIMITER = ";";

  //==================================================================================================

  public DbProviderSnowflake() {

  }

  //==================================================================================================
  // Public methods
  //==================================================================================================

  @Override
  public DatabaseType getId() {

    return DatabaseType.SNOWFLAKE;

  }

  //--------------------------------------------------------------------------------------------------

  @Override
  public String getHandlerClassName() {

    return "au.com.dorrodor.Common.Database.DbHandlerSnowFlake";

  }

  //--------------------------------------------------------------------------------------------------

  @Override
  public String getDriverClassName() {

    return "net.snowflake.client.jdbc.SnowflakeDriver";

  }

  //--------------------------------------------------------------------------------------------------

  @Override
  public String getDbDateFormat() {

    // Uses Snowflake format syntax, where FF is the fractional-seconds element that follows SS.
    return "YYYY/MM/DD HH24:MI:SS.FF";

  }

  //--------------------------------------------------------------------------------------------------
  // Private methods
  //--------------------------------------------------------------------------------------------------

  private String getColumnType(Column theColumn) throws Exception {

    // DATE and TIMESTAMP both map to datetime, so the generated DDL cannot tell them apart. NUMBER
    // with Length 10 and Scale 2 gives numeric(10,2).
    if (theColumn.Type == ColumnType.CHAR)
      return "char(" + theColumn.Length + ")";
    else if (theColumn.Type == ColumnType.DATE)
      return "datetime";
    else if (theColumn.Type == ColumnType.NUMBER)
      return "numeric(" + theColumn.Length + "," + theColumn.Scale + ")";
    else if (theColumn.Type == ColumnType.TIMESTAMP)
      return "datetime";
    else if (theColumn.Type == ColumnType.VARCHAR2)
      return "varchar(" + theColumn.Length + ")";
    else
      throw new Exception("Unsupported type " + theColumn.Type + " for column " + theColumn.Name);

  }

  //--------------------------------------------------------------------------------------------------

  @Override
  public String generateSQL(Table theTable, Connection theConn, DbHandler theHandler) throws Exception {

    StringBuilder sb = new StringBuilder();

    boolean tableExists = false;

    // A null connection skips the existence checks, so a full CREATE TABLE is generated and
    // theHandler is not used.
    if (theConn != null)
      tableExists = theHandler.checkTableExists(theConn, null, theTable.Name);

    if (tableExists) {

      for (Column column : theTable.Columns) {

        // Adds a blank line before every statement after the first.
        if (sb.length() > 0)
          sb.append("\r\n");

        // An existing column gets SET DATA TYPE and a missing one gets ADD. On this path PK flags
        // add no NOT NULL and no constraint.
        if (theHandler.checkColumnExists(theConn, null, theTable.Name, column.Name)) {

          sb.append("ALTER TABLE ");
          sb.append(theTable.Name);
          sb.append(" ALTER COLUMN ");
          sb.append(column.Name);
          sb.append(" SET DATA TYPE ");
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

        // On the existing-table path each column's comment comes right after its ALTER, and no
        // table comment is written.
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

    } else {

      sb.append("CREATE TABLE ");
      sb.append(theTable.Name);
      sb.append(" ( ");

      String delim = "";
      boolean hasPK = false;

      // The comma is placed in front of each column after the first, giving lines such as '
      // ,NAME varchar(50)'.
      for(Column column : theTable.Columns) {

        sb.append("\r\n");
        sb.append("    ");
        sb.append(delim);
        sb.append(column.Name);
        sb.append(" ");
        sb.append(getColumnType(column));

        if (column.PK) {
          sb.append(" NOT NULL");
          hasPK = true;
        }

        delim = ",";

      }

      sb.append("\r\n");
      sb.append(")");

      sb.append(DELIMITER);
      sb.append("\r\n");

      if (hasPK) {

        sb.append("ALTER TABLE ");
        sb.append(theTable.Name);
        sb.append(" add constraint ");
        sb.append(getPKConstraintName(theTable));
        sb.append(" primary key (");

        String pkDelim = "";

        for (Column column : theTable.Columns) {
          if (column.PK) {
            sb.append(pkDelim);
            sb.append(column.Name);
            pkDelim = ",";
          }
        }

        // Gives, for example, 'primary key (ID,CODE) not enforced;'. The key is declared, but
        // Snowflake is told not to check it.
        sb.append(") not enforced");

        sb.append(DELIMITER);
        sb.append("\r\n");

      }

      // The table comment uses ALTER TABLE ... SET COMMENT rather than COMMENT ON TABLE, comes
      // after a blank line, and has its quotes doubled as in the column comments.
      if (!Util.isBlank(theTable.Comment)) {

        sb.append("\r\n");
        sb.append("ALTER TABLE ");
        sb.append(theTable.Name);
        sb.append(" SET COMMENT = '");
        sb.append(theTable.Comment.replace("'", "''"));
        sb.append("'");
        sb.append(DELIMITER);
        sb.append("\r\n");

      }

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

    }

    return sb.toString();

  }

  //--------------------------------------------------------------------------------------------------

} // class

//##################################################################################################
