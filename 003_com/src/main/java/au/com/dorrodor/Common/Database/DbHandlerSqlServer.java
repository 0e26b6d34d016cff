/*
 * Supplies SQL Server-specific SQL to the shared DbHandler base. It sets the session date format,
 * reads column and primary-key metadata from INFORMATION_SCHEMA, draws sequence values and reports
 * filegroup space. It also returns SQL fragments for dates, casts, padding, bit tests and date
 * arithmetic, which callers splice into larger statements. Catalog queries qualify
 * INFORMATION_SCHEMA with getDbName, filter by schema through getInformationSchemaPredicate, and
 * match table names upper-cased. getSqlPreparedStatementFormat hands date types to isDateField and
 * getSqlPreparedStatementDateFormat, so their type lists and getDateFieldFormat's need to stay in
 * step.
 */
package au.com.dorrodor.Common.Database;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Database specific queries and operations.
 */
public class DbHandlerSqlServer extends DbHandler {

  private static Logger logger = LoggerFactory.getLogger(DbHandlerSqlServer.class);

  public DbHandlerSqlServer(DatabaseConfig theConfig, String theAppName, String theAppVersion) throws ApplicationException {
    super(theConfig, theAppName, theAppVersion);
  }

  @Override
  public void afterConnect(Connection connection) throws SQLException {
    // This runs on every connection with no configuration check, and a blank format skips it. The
    // format value, such as dmy, governs how string dates like those from getSqlDate are parsed in
    // this session.
    try (Statement statement = connection.createStatement()) {
      if (!Util.isBlank(getDbDateFormat())) {
        statement.execute("SET DATEFORMAT " + getDbDateFormat());
      }
    }
  }

  @SuppressFBWarnings(
      value = "SQL_NONCONSTANT_STRING_PASSED_TO_EXECUTE",
      justification = "Script parameters are driven by managed configuration and not user input. No significant risk of SQL injection")
  @Override
  public Map<String, DbHandlerField> getColumnList(Connection connection, String theSchema, String theTable)
      throws ApplicationException {
    // Insertion order follows ORDINAL_POSITION, and the keys are upper-cased column names.
    Map<String, DbHandlerField> allFields = new LinkedHashMap<String, DbHandlerField>();
    // Table names match regardless of case. A null table name throws NullPointerException from
    // toUpperCase, which the SQLException handler below does not catch.
    try {
      // ISNULL gives character length for text and precision for numbers in one column; the column
      // is aliased PRECISION but holds NUMERIC_SCALE, or DATETIME_PRECISION for date/time types.
      String sql = "SELECT Col.COLUMN_NAME ,Col.DATA_TYPE ,ISNULL(Col.CHARACTER_MAXIMUM_LENGTH,Col.NUMERIC_PRECISION) as LENGTH ,ISNULL(Col.NUMERIC_SCALE,Col.DATETIME_PRECISION) as PRECISION "
          + "from " + getDbName(theSchema) + "INFORMATION_SCHEMA.COLUMNS Col " + "where\tupper(Col.Table_Name) = '"
          + theTable.toUpperCase() + "'" + getInformationSchemaPredicate("Col", theSchema) + " ORDER BY Col.ORDINAL_POSITION";
      try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
        while (rs.next()) {
          // The position is the map size before insertion, so columns are numbered 0, 1, 2 in
          // order, and getInt gives 0 for a NULL length or scale.
          DbHandlerField field = new DbHandlerField(rs.getString(1), rs.getString(2), maptoFieldTypeId(rs.getString(2)),
              rs.getInt(3), rs.getInt(4), allFields.size());
          allFields.put(field.getFieldName().toUpperCase(), field);
        }
      }
    } catch (SQLException se) {
      // Only SQLException is caught and logged; the columns read so far are returned.
      Util_Logger.error(logger, "Detected error in getColumnList: " + se.getMessage(), se);
    }
    return allFields;
  }

  @SuppressFBWarnings(
      value = "SQL_NONCONSTANT_STRING_PASSED_TO_EXECUTE",
      justification = "Script parameters are driven by managed configuration and not user input. No significant risk of SQL injection")
  @Override
  public List<String> getPkList(Connection connection, String theSchema, String theTable) throws ApplicationException {
    List<String> pkList = new ArrayList<String>();
    Statement stmt = null;
    ResultSet rs = null;
    try {
      String dbName = getDbName(theSchema);
      // Constraints are joined to their key columns on name, catalog, schema and table, and only
      // PRIMARY KEY constraints are kept. Ordering by each column's position within the key
      // returns composite keys in key order.
      String sql = " SELECT Col.COLUMN_NAME " + "from\t" + dbName + "INFORMATION_SCHEMA.TABLE_CONSTRAINTS Tab,\t"
          + dbName + "INFORMATION_SCHEMA.KEY_COLUMN_USAGE Col "
          + "WHERE\tCol.Constraint_Name = Tab.Constraint_Name and Col.TABLE_CATALOG = Tab.TABLE_CATALOG and Col.TABLE_SCHEMA = Tab.TABLE_SCHEMA\t"
          + "AND Col.Table_Name = Tab.Table_Name\t" + "AND Constraint_Type = 'PRIMARY KEY'\t"
          + "AND upper(Col.Table_Name) = '" + theTable.toUpperCase() + "'"
          + getInformationSchemaPredicate("Tab", theSchema) + "" + " ORDER BY\tCol.ORDINAL_POSITION";

      stmt = connection.createStatement();
      rs = stmt.executeQuery(sql);
      while (rs.next()) {
        // Names are upper-cased, matching the upper-cased keys of getColumnList's map.
        pkList.add(rs.getString(1).toUpperCase());
      }
      // Resources are closed here on success; after an SQLException they are closed in the
      // handler, with any close errors ignored.
      rs.close();
      stmt.close();
    } catch (SQLException se) {
      if (rs != null) {
        try {
          rs.close();
        } catch (Exception e) {
        }
      }
      if (stmt != null) {
        try {
          stmt.close();
        } catch (Exception e) {
        }
      }
      Util_Logger.error(logger, "Detected error in getPkList: " + se.getMessage(), se);
    }
    return pkList;
  }

  @Override
  public long getSequence(Connection connection, String theSchema, String theSequenceName) throws ApplicationException {
    long sequenceNumber = -1;
    // -1 is returned if no row comes back or an SQLException occurs; if several rows came back,
    // the last value would win.
    String sql = "SELECT NEXT VALUE FOR " + getTableReference(theSchema, theSequenceName);
    try (Statement stmt = connection.createStatement()) {
      try (ResultSet rs = stmt.executeQuery(sql)) {
        while (rs.next()) {
          sequenceNumber = rs.getLong(1);
        }
      }
    } catch (SQLException se) {
      Util_Logger.error(logger, "Detected error in getSequence: " + se.getMessage(), se);
    }
    return sequenceNumber;
  }

  @Override
  public String getCurrentDateTime() {
    return "GETDATE()";
  }

  @Override
  public String getCurrentUser() {
    return "SUSER_SNAME()";
  }

  @Override
  public String getCurrentSchema() {
    return "SCHEMA_NAME()";
  }

  @Override
  public String getNoTable() {
    // SQL Server accepts SELECT without FROM, so no dummy-table clause is needed.
    return "";
  }

  @Override
  public List<DbSpaceStats> getSpaceUsage() throws ApplicationException {
    Connection connection = null;
    Statement stmt = null;
    ResultSet rs = null;
    List<DbSpaceStats> spaceUsage = new ArrayList<DbSpaceStats>();
    try {
      // This borrows its own connection, and the finally block releases the connection, statement
      // and result set even after a failure.
      connection = DbManager.getDbConnection();
      stmt = connection.createStatement();
      // Both SpaceUsed and max_size are counted in 8 KB pages, hence the *8*1024 to get bytes.
      // Rows are summed per filegroup and may be filtered on b.groupname.
      rs = stmt.executeQuery(
          "Select b.groupname, SUM(cast(FILEPROPERTY(name, 'SpaceUsed') AS bigint) )*8*1024 as used_bytes, "
              + "SUM(cast(max_size AS bigint))*8*1024 as max_bytes FROM sys.database_files a,sysfilegroups b "
              + "where a.data_space_id=b.groupid" + getTablespaceToReportSQL("and", "b.groupname")
              + " group by b.groupname order by groupname");
      while (rs.next()) {
        // Filegroup names are upper-cased.
        DbSpaceStats dbSpaceStats = new DbSpaceStats(rs.getString("groupname").toUpperCase());
        dbSpaceStats.setUsedBytes(rs.getLong("used_bytes"));
        Long maxBytes = rs.getLong("max_bytes");
        // The total is set only for a positive sum. Files with a max_size of -1, meaning unlimited
        // growth, can make the sum zero or negative, which leaves the total unset.
        if (maxBytes > 0) {
          dbSpaceStats.setTotalBytes(maxBytes);
        }
        spaceUsage.add(dbSpaceStats);
      }
    } catch (Exception e) {
      Util_Logger.error(logger, "Error extracting database space statistics: " + e.getMessage(), e);
    } finally {
      DbManager.freeDbConnection(connection, stmt, rs);
    }
    return spaceUsage;
  }

  @Override
  public String getSqlDate(Date theDate) {
    return getSqlDate(Util.dateToStr(theDate, getJavaDateFormat()));
  }

  @Override
  public String getSqlDate(String theDate) {
    // The literal is parsed under the session DATEFORMAT set in afterConnect. The Date overload
    // formats with the Java date format, so both settings must agree on field order.
    return "convert(datetime,'" + theDate + "')";
  }

  @Override
  public String concatStr(String theField1, String theField2) {
    return "CONCAT(" + theField1 + "," + theField2 + ")";
  }

  @Override
  public String getDateFieldFormat(DbHandlerField theField) {
    // DATETIME, DATETIME2 and TIMESTAMP use the timestamp format, DATE uses the date format, and
    // other types give null.
    if (theField.getFieldType().equalsIgnoreCase("DATETIME")) {
      return getJavaTimestampFormat();
    } else if (theField.getFieldType().equalsIgnoreCase("DATETIME2")) {
      return getJavaTimestampFormat();
    } else if (theField.getFieldType().equalsIgnoreCase("DATE")) {
      return getJavaDateFormat();
    } else if (theField.getFieldType().equalsIgnoreCase("TIMESTAMP")) {
      return getJavaTimestampFormat();
    } 
    return null;
  }

  private boolean isDateField(DbHandlerField theField) {
    // These are the same four types that getDateFieldFormat treats as dates, compared without
    // regard to case.
    return (theField.getFieldType().equalsIgnoreCase("TIMESTAMP") || theField.getFieldType().equalsIgnoreCase("DATETIME")
        || theField.getFieldType().equalsIgnoreCase("DATETIME2") || theField.getFieldType().equalsIgnoreCase("DATE")); 
  }

  private String getSqlPreparedStatementDateFormat(DbHandlerField theField) {
    if (theField.getFieldType().equalsIgnoreCase("DATETIME2")) {
      // The scale sets the number of fractional-second digits: a scale of 3 gives
      // convert(datetime2(3),?).
      return "convert(datetime2(" + theField.getDataScale() + "),?)";
    } else if (theField.getFieldType().equalsIgnoreCase("DATE")) {
      return "convert(date,?)";
    } 
    // TIMESTAMP and DATETIME both fall through to datetime.
    return "convert(datetime,?)";
  }

  @Override
  public DbPreparedStatementParam getSqlPreparedStatementFormat(DbHandlerField theField) {
    // Every value is bound as VARCHAR and converted by the surrounding SQL; a null field gets a
    // bare placeholder.
    if (theField == null) {
      return new DbPreparedStatementParam("?", Types.VARCHAR);
    } else if (isDateField(theField)) {
        return new DbPreparedStatementParam(getSqlPreparedStatementDateFormat(theField), Types.VARCHAR);
    } else if (theField.getFieldType().equalsIgnoreCase("CHAR")) {
      // CHAR(5) becomes cast(? as char(5)), which pads or truncates the text to the declared
      // length.
      return new DbPreparedStatementParam(rightPad("?", theField.getDataLength()), Types.VARCHAR);
    } else if (theField.getFieldType().equalsIgnoreCase("DECIMAL")) {
      // The text is cast to FLOAT, then to the column's precision and scale: DECIMAL(10,2) gives
      // CAST(CAST(? as FLOAT) AS DECIMAL(10,2)).
      return new DbPreparedStatementParam("CAST(CAST(? as FLOAT) AS DECIMAL(" + theField.getDataLength() + ","
          + theField.getDataScale() + "))", Types.VARCHAR);
    } else if (theField.getFieldType().equalsIgnoreCase("NUMERIC")) {
      return new DbPreparedStatementParam("CAST(CAST(? as FLOAT) AS NUMERIC(" + theField.getDataLength() + ","
          + theField.getDataScale() + "))", Types.VARCHAR);
    }
    return new DbPreparedStatementParam("?", Types.VARCHAR);
  }

  @SuppressFBWarnings(
      value = "RV_RETURN_VALUE_IGNORED",
      justification = "Return value not required for database connectivity check")
  @Override
  public boolean isValid(Connection connection) {
    boolean success = false;
    try {
      // A null connection counts as invalid; otherwise the connection is valid only if select
      // getdate() runs without an exception.
      if (connection != null) {
        try (Statement stmt = connection.createStatement()) {
          stmt.executeQuery("select getdate()");
        }
        success = true;
      }
    } catch (Exception e) {
      Util_Logger.warning(logger, "Error on SQL connection: " + e.getMessage(), e);
    }
    return success;
  }

  @Override
  public String ifNull(String theField, String theDefaultValue) {
    return "ISNULL(" + theField + "," + theDefaultValue + ")";
  }

  private String rightPad(String theField, int theLength) {
    return "cast(" + theField + " as char(" + theLength + "))";
  }

  @Override
  public String getSqlRowLimited(String theFieldNames, String theOrderBy, int theRowLimit) {
    // The field list follows the row count directly, so it must begin with a space: a limit of 5
    // with " A FROM T" gives SELECT TOP 5 A FROM T ORDER BY plus the order clause.
    return "SELECT TOP " + theRowLimit + theFieldNames + " ORDER BY " + theOrderBy;
  }

  @Override
  public String getBitOperator(String parameter1, String parameter2) {
    // This uses the & operator; for example, flags and 4 give (flags & 4).
    return "(" + parameter1 + " & " + parameter2 + ")";
  }

  @Override
  public String getSqlDateRoundUp(String dateField, int minutes) {
    // The time one second earlier is counted in minutes since base date 0 and floored to a
    // multiple of the step, then one step is added. At 15 minutes, 10:07:30 becomes 10:07:29,
    // floors to 10:00 and yields 10:15, while 10:15:00 becomes 10:14:59 and also yields 10:15.
    // Seconds are dropped, and a step of 0 fails with a divide-by-zero in SQL.
    return "DATEADD(MINUTE, " + minutes + " + FLOOR(DATEDIFF(MINUTE, 0, " + "DATEADD(SECOND,-1," + dateField + ")) / " + minutes
        + ") * " + minutes + ", 0)";
  }

  @Override
  public String getSqlDateDiffInSecs(String beginDateField, String endDateField) throws Exception {
    // The float cast prevents integer division, so a difference of 1500 ms gives 1.5 rather than
    // 1.
    return "cast(DATEDIFF(millisecond," + beginDateField + "," + endDateField +  ") as float)/1000";
  }
  
  @Override
  public String getSqlDateAdd(String theColumn, String theValue, int theField) throws Exception {
    // Only day, hour, minute and second are supported. Calendar.HOUR_OF_DAY with value 2 gives
    // DATEADD(hour,2,col); other fields throw.
    switch (theField) {
      case Calendar.DAY_OF_MONTH:
        return "DATEADD(day," + theValue + "," + theColumn + ")";
      case Calendar.HOUR_OF_DAY:
        return "DATEADD(hour," + theValue + "," + theColumn + ")";
      case Calendar.MINUTE:
        return "DATEADD(minute," + theValue + "," + theColumn + ")";
      case Calendar.SECOND:
        return "DATEADD(second," + theValue + "," + theColumn + ")";
      default:
        throw new Exception("Unsupported operation " + "getSqlDateAdd" + " for Calendar field ID " + theField);
    }
  }

  @Override
  public String getScriptDelimiter() {
    // "go" is the batch separator that SQL Server script tools recognise, not a statement
    // terminator.
    return "go";
  }
 
  @Override
  public String getCodeBlockBegin() {
    return "begin";
  }

  @Override
  public String getCodeBlockEnd() {
    return "end";
  }

  /**
   * The driver's error code is compared with getPrimaryKeySQLErrorCode's value parsed as an int; a
   * non-numeric value throws NumberFormatException.
   */
  @Override
  public boolean isPrimaryKeyViolation(SQLException sqle) {
    // Default error code 2627: Violation of %ls constraint '%.*ls'. Cannot insert duplicate key in object '%.*ls'.
    return (sqle.getErrorCode() == Integer.parseInt(getPrimaryKeySQLErrorCode("2627")));
  }
  
}
