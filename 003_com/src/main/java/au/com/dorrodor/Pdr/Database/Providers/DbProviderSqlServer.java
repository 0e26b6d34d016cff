/*
 * Generates SQL Server DDL from a table definition, ending each statement with a 'go' batch
 * separator on its own line instead of a semicolon. generateSQL asks the DbHandler whether the
 * table and each column exist. For an existing table it emits ALTER COLUMN or ADD per column; for
 * a new one, a CREATE TABLE followed by a separate primary-key constraint. No COMMENT statements
 * are generated, so table and column comments in the definition have no effect here.
 */
package au.com.dorrodor.Pdr.Database.Providers;

import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Pdr.Database.Config.Column;
import au.com.dorrodor.Pdr.Database.Config.ColumnType;
import au.com.dorrodor.Pdr.Database.Config.DatabaseType;
import au.com.dorrodor.Pdr.Database.Config.Table;

import java.sql.Connection;

//##################################################################################################

public class DbProviderSqlServer extends DbProviderBase implements DbProviderInt {

  //--------------------------------------------------
  // Private shared variables
  //--------------------------------------------------

  private static final String DELIMITER = "go";

  //==================================================================================================

  public DbProviderSqlServer() {

  }

  //==================================================================================================
  // Public methods
  //==================================================================================================

  @Override
  public DatabaseType getId() {

    return DatabaseType.SQLSERVER;

  }

  //--------------------------------------------------------------------------------------------------

  @Override
  public String getHandlerClassName() {

    return "au.com.dorrodor.Common.Database.DbHandlerSqlServer";

  }

  //--------------------------------------------------------------------------------------------------

  @Override
  public String getDriverClassName() {

    return "com.microsoft.sqlserver.jdbc.SQLServerDriver";

  }

  //--------------------------------------------------------------------------------------------------

  @Override
  public String getDbDateFormat() {

    return "YMD";

  }

  //--------------------------------------------------------------------------------------------------
  // Private methods
  //--------------------------------------------------------------------------------------------------

  private String getColumnType(Column theColumn) throws Exception {

    // DATE and TIMESTAMP both map to datetime. NUMBER with Length 10 and Scale 2 gives
    // numeric(10,2), and any unmapped type throws, which ends generation.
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

    // Without a connection the table is treated as new and theHandler is never called.
    if (theConn != null)
      tableExists = theHandler.checkTableExists(theConn, null, theTable.Name);

    if (tableExists) {

      for (Column column : theTable.Columns) {

        // Adds a blank line before every statement after the first.
        if (sb.length() > 0)
          sb.append("\r\n");

        // In SQL Server, ALTER COLUMN sets nullability along with the type, so NOT NULL is
        // repeated for PK columns here. A column added with ADD gets no NOT NULL even when it is
        // flagged PK.
        if (theHandler.checkColumnExists(theConn, null, theTable.Name, column.Name)) {

          sb.append("ALTER TABLE ");
          sb.append(theTable.Name);
          sb.append(" ALTER COLUMN ");
          sb.append(column.Name);
          sb.append(" ");
          sb.append(getColumnType(column));

          if (column.PK)
            sb.append(" NOT NULL");

        } else {

          sb.append("ALTER TABLE ");
          sb.append(theTable.Name);
          sb.append(" ADD ");
          sb.append(column.Name);
          sb.append(" ");
          sb.append(getColumnType(column));

        }

        // 'go' has to stand on a line of its own, hence the CRLF before and after it; 'ALTER TABLE
        // T ADD NAME varchar(50)' is followed by a separate line 'go'.
        sb.append("\r\n");
        sb.append(DELIMITER);
        sb.append("\r\n");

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

      sb.append("\r\n");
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

        for(Column column : theTable.Columns) {
          if (column.PK) {
            sb.append(pkDelim);
            sb.append(column.Name);
            pkDelim = ",";
          }
        }

        sb.append(")");

        sb.append("\r\n");
        sb.append(DELIMITER);
        sb.append("\r\n");

      }

    }

    return sb.toString();

  }

  //--------------------------------------------------------------------------------------------------

} // class

//##################################################################################################
