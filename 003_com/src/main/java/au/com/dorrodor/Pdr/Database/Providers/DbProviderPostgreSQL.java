/*
 * Generates PostgreSQL DDL from a table definition. generateSQL asks the DbHandler whether the
 * table and each column exist. For an existing table it emits ALTER COLUMN ... TYPE or ADD COLUMN
 * statements; for a new one, a CREATE TABLE followed by a separate primary-key constraint. COMMENT
 * statements follow in both cases. getColumnType turns each configured column type into PostgreSQL
 * syntax and throws on anything it does not map, which ends generation.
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

public class DbProviderPostgreSQL extends DbProviderBase implements DbProviderInt {

  //--------------------------------------------------
  // Private shared variables
  //--------------------------------------------------

  private static final String DELIMITER = ";";

  //==================================================================================================

  public DbProviderPostgreSQL() {

  }

  //==================================================================================================
  // Public methods
  //==================================================================================================

  @Override
  public DatabaseType getId() {

    return DatabaseType.POSTGRESQL;

  }

  //--------------------------------------------------------------------------------------------------

  @Override
  public String getHandlerClassName() {

    return "au.com.dorrodor.Common.Database.DbHandlerPostgreSQL";

  }

  //--------------------------------------------------------------------------------------------------

  @Override
  public String getDriverClassName() {

    return "org.postgresql.Driver";

  }

  //--------------------------------------------------------------------------------------------------

  @Override
  public String getDbDateFormat() {

    // Uses PostgreSQL to_char pattern syntax, where US is microseconds, so half a second is
    // written as .500000.
    return "YYYY/MM/DD HH24:MI:SS.US";

  }

  //--------------------------------------------------------------------------------------------------
  // Private methods
  //--------------------------------------------------------------------------------------------------

  private String getColumnType(Column theColumn) throws Exception {

    // DATE maps to TIMESTAMP(0), which keeps the time of day to the second, and TIMESTAMP maps to
    // TIMESTAMP(3), which keeps milliseconds; both ignore Length. NUMBER with Length 12 and Scale
    // 4 gives NUMERIC(12,4).
    if (theColumn.Type == ColumnType.CHAR)
      return "CHAR(" + theColumn.Length + ")";
    else if (theColumn.Type == ColumnType.DATE)
      return "TIMESTAMP(0)";
    else if (theColumn.Type == ColumnType.NUMBER)
      return "NUMERIC(" + theColumn.Length + "," + theColumn.Scale + ")";
    else if (theColumn.Type == ColumnType.TIMESTAMP)
      return "TIMESTAMP(3)";
    else if (theColumn.Type == ColumnType.VARCHAR2)
      return "VARCHAR(" + theColumn.Length + ")";
    else
      throw new Exception("Unsupported type " + theColumn.Type + " for column " + theColumn.Name);

  }

  //--------------------------------------------------------------------------------------------------

  @Override
  public String generateSQL(Table theTable, Connection theConn, DbHandler theHandler) throws Exception {

    StringBuilder sb = new StringBuilder();

    boolean tableExists = false;

    // Without a connection the table is treated as new and theHandler is never called.
    if (theConn != null)
      tableExists = theHandler.checkTableExists(theConn, null, theTable.Name);

    if (tableExists) {

      for (Column column : theTable.Columns) {

        // Every statement after the first is preceded by a blank line.
        if (sb.length() > 0)
          sb.append("\r\n");

        // An existing column's type is changed with ALTER COLUMN ... TYPE. On this path PK flags
        // add no NOT NULL and no primary-key constraint.
        if (theHandler.checkColumnExists(theConn, null, theTable.Name, column.Name)) {

          sb.append("ALTER TABLE ");
          sb.append(theTable.Name);
          sb.append(" ALTER COLUMN ");
          sb.append(column.Name);
          sb.append(" TYPE ");
          sb.append(getColumnType(column));

        } else {

          sb.append("ALTER TABLE ");
          sb.append(theTable.Name);
          sb.append(" ADD COLUMN ");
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

      // delim puts a comma in front of each column after the first, giving lines such as '
      // ,NAME VARCHAR(50)'.
      String delim = "";
      boolean hasPK = false;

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

      // No tablespace clause is written for this database, so the statement ends right after the
      // column list.
      sb.append("\r\n");
      sb.append(")");

      sb.append(DELIMITER);
      sb.append("\r\n");

      // Key columns are listed in Columns order, for example (ID,CODE), and the constraint name
      // comes from getPKConstraintName.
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

        sb.append(")");

        sb.append(DELIMITER);
        sb.append("\r\n");

      }

    }

    // Comments are written for both new and existing tables, with the text placed between the
    // quotes and any single quote in it doubled.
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

    // Column comments follow directly, without the blank line that comes before the table comment.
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

} // class

//##################################################################################################
