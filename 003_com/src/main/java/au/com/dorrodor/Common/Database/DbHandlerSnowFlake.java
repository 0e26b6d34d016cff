/*
 * Supplies Snowflake-specific SQL to the shared DbHandler base. It covers session setup after
 * connecting, catalog lookups for columns and primary keys, and sequence values. It also builds
 * small SQL fragments for date conversion, padding, null handling and date arithmetic, which
 * callers splice into larger statements. Methods that run SQL use the connection they are given,
 * except getSpaceUsage, which borrows and frees its own through DbManager. Failures in the lookups
 * are logged and turned into empty or partial results, or -1, instead of being thrown.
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
public class DbHandlerSnowFlake extends DbHandler {

  private static Logger logger = LoggerFactory.getLogger(DbHandlerSnowFlake.class);

  public DbHandlerSnowFlake(DatabaseConfig theConfig, String theAppName, String theAppVersion) throws ApplicationException {
    super(theConfig, theAppName, theAppVersion);
  }

  @SuppressFBWarnings(
      value = "SQL_NONCONSTANT_STRING_PASSED_TO_EXECUTE",
      justification = "SQL statement uses only variables from application properties configuration file and is therefore not vulnerable to SQL injection")
  @Override
  public void afterConnect(Connection connection) throws SQLException {
    // Without configuration the session is left unchanged.
    if (hasConfig()) {
      try (Statement statement = connection.createStatement()) {
        // A blank date format skips this ALTER; otherwise the format is quoted straight into the
        // statement, so it must not itself contain a single quote.
        if (!Util.isBlank(getDbDateFormat())) {
          statement.execute("ALTER SESSION SET DATE_OUTPUT_FORMAT='" + getDbDateFormat() + "'");
        }
        // getDefaultSchemaSQL returns null when no default schema is configured, and that null is
        // what this check relies on.
        if (getDefaultSchemaSQL() != null) {
          statement.execute(getDefaultSchemaSQL());
          Util_Logger.debug(logger, "Database session current schema set to " + getDefaultSchema());
        }
        // This is applied to every configured connection, after the optional date and schema
        // settings.
        statement.execute("ALTER SESSION SET JDBC_QUERY_RESULT_FORMAT='JSON'");
      }
    }
  }
  
  @Override
  public boolean getPreferExistsStatement() {
	  return true;
  }

  @SuppressFBWarnings(
      value = "SQL_NONCONSTANT_STRING_PASSED_TO_EXECUTE",
      justification = "Script parameters are driven by managed configuration and not user input. No significant risk of SQL injection")
  @Override
  public Map<String, DbHandlerField> getColumnList(Connection connection, String theSchema, String theTable)
      throws ApplicationException {
    // A LinkedHashMap keeps columns in ORDINAL_POSITION order while allowing lookup by upper-cased
    // name.
    Map<String, DbHandlerField> allFields = new LinkedHashMap<String, DbHandlerField>();
    try (Statement stmt = connection.createStatement()) {
      // Table and column names are compared upper-cased, so matching ignores case. NVL puts
      // character length for text and precision for numbers in one column. getDbName's result is
      // prepended directly to INFORMATION_SCHEMA, and the schema filter is added with no table
      // alias.
      String sql = "SELECT UPPER(COLUMN_NAME) AS COLUMN_NAME,UPPER(DATA_TYPE) AS DATA_TYPE,NVL(CHARACTER_MAXIMUM_LENGTH,NUMERIC_PRECISION) AS DATA_LENGTH,NUMERIC_SCALE "
          + "FROM " + getDbName(theSchema) + "INFORMATION_SCHEMA.COLUMNS " + "  WHERE UPPER(TABLE_NAME) = '"
          + theTable.toUpperCase() + "'" + getInformationSchemaPredicate(null, theSchema) + " ORDER BY ORDINAL_POSITION";
      try (ResultSet rs = stmt.executeQuery(sql)) {
        while (rs.next()) {
          // The type text is passed both raw and through maptoFieldTypeId, and getInt gives 0 for
          // a NULL length or scale. The position is the map size before insertion, so the first
          // column gets 0, the second 1, and so on.
          DbHandlerField field = new DbHandlerField(rs.getString(1), rs.getString(2), maptoFieldTypeId(rs.getString(2)),
              rs.getInt(3), rs.getInt(4), allFields.size());
          allFields.put(field.getFieldName().toUpperCase(), field);
        }
      }
    } catch (Exception e) {
      // Any exception, including a NullPointerException from a null table name, is logged, and the
      // columns read so far are returned.
      Util_Logger.error(logger, "Detected error in getColumnList: " + e.getMessage(), e);
    }
    return allFields;
  }

  @SuppressFBWarnings(
      value = "RV_RETURN_VALUE_IGNORED",
      justification = "Return value not required for Snowflake PK inspection")
  @Override
  public List<String> getPkList(Connection connection, String theSchema, String theTable) throws ApplicationException {
    List<String> pkList = new ArrayList<String>();
    try (Statement stmt = connection.createStatement()) {
      // Schema SALES with table ORDERS gives DESCRIBE TABLE SALES.ORDERS; a blank schema leaves
      // the table name unqualified.
      String sql = "DESCRIBE TABLE ";
      if (!Util.isBlank(theSchema)) {
        sql = sql + theSchema;
        sql = sql + ".";
      }
      // The describe output is read back below through RESULT_SCAN(LAST_QUERY_ID())
      stmt.executeQuery(sql + theTable);
      // LAST_QUERY_ID refers to the DESCRIBE just run in this session, so no other statement may
      // run on the connection between the two calls. Names are returned as DESCRIBE reports them,
      // not upper-cased.
      try (ResultSet rs = stmt
          .executeQuery("SELECT \"name\" FROM TABLE(RESULT_SCAN(LAST_QUERY_ID())) WHERE \"kind\" = 'COLUMN' AND \"primary key\" ='Y'")) {
        while (rs.next()) {
          pkList.add(rs.getString(1));
        }
      }
    } catch (Exception e) {
      // On failure the list is empty or holds the key columns read before the error.
      Util_Logger.error(logger, "Detected error in getPkList: " + e.getMessage(), e);
    }
    return pkList;
  }

  @Override
  public long getSequence(Connection connection, String theSchema, String theSequenceName) throws ApplicationException {
    // -1 is returned when the query yields no row or throws an SQLException; if several rows came
    // back, the last value would win.
    long sequenceNumber = -1;
    String sql = "select " + getTableReference(theSchema, theSequenceName) + ".nextval from dual";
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
    return "CURRENT_TIMESTAMP()";
  }

  @Override
  public String getCurrentUser() {
    return "CURRENT_USER()";
  }

  @Override
  public String getCurrentSchema() {
    return "CURRENT_SCHEMA()";
  }

  @Override
  public String getNoTable() {
    return "from dual";
  }

  @Override
  public List<DbSpaceStats> getSpaceUsage() throws ApplicationException {
    // Unlike the other queries, this one borrows its own connection from DbManager. The finally
    // block passes back whatever was created, even when a step fails part way.
    Connection connection = null;
    Statement stmt = null;
    ResultSet rs = null;
    List<DbSpaceStats> spaceUsage = new ArrayList<DbSpaceStats>();
    try {
      connection = DbManager.getDbConnection();
      stmt = connection.createStatement();
      // getTablespaceToReportSQL may add a filter on used.tablespace_name joined with "and"; rows
      // are ordered by tablespace name.
      rs = stmt.executeQuery(
          "select\n     used.tablespace_name,\n     used.bytes as used_bytes,\n     reserv.maxbytes as max_bytes\nfrom\n    (select tablespace_name, count(1) datafiles, sum(greatest(maxbytes,bytes)) maxbytes, sum(bytes) bytes from dba_data_files group by tablespace_name) reserv,\n    (select tablespace_name, sum(bytes) bytes from dba_segments group by tablespace_name) used\n where used.tablespace_name = reserv.tablespace_name"
              + getTablespaceToReportSQL("and", "used.tablespace_name") + " order by 1");
      while (rs.next()) {
        DbSpaceStats dbSpaceStats = new DbSpaceStats(rs.getString("tablespace_name"));
        dbSpaceStats.setUsedBytes(rs.getLong("used_bytes"));
        dbSpaceStats.setTotalBytes(rs.getLong("max_bytes"));
        spaceUsage.add(dbSpaceStats);
      }
    } catch (Exception e) {
      // Errors are logged, and the statistics gathered so far are returned.
      Util_Logger.error(logger, "Error extracting database space statistics: " + e.getMessage(), e);
    } finally {
      DbManager.freeDbConnection(connection, stmt, rs);
    }
    return spaceUsage;
  }

  @Override
  public String getSqlDate(Date theDate) {
    // The Date is formatted with the Java date format and then parsed by to_timestamp with the
    // database date format, so both settings must describe the same layout.
    return getSqlDate(Util.dateToStr(theDate, getJavaDateFormat()));
  }

  @Override
  public String getSqlDate(String theDate) {
    return "to_timestamp('" + theDate + "','" + getDbDateFormat() + "')";
  }

  @Override
  public String concatStr(String theField1, String theField2) {
    return "CONCAT(" + theField1 + "," + theField2 + ")";
  }

  @Override
  public String getDateFieldFormat(DbHandlerField theField) {
    // DATE matches in any case, while the TIMESTAMP prefix check is case-sensitive and covers
    // variants such as TIMESTAMP_NTZ. getColumnList stores types upper-cased, so both match fields
    // it built. Other types give null.
    if (theField.getFieldType().equalsIgnoreCase("DATE")) {
      return getJavaDateFormat();
    } else if (theField.getFieldType().startsWith("TIMESTAMP")) {
      return getJavaTimestampFormat();
    }
    return null;
  }

  @Override
  public DbPreparedStatementParam getSqlPreparedStatementFormat(DbHandlerField theField) {
    // Every value is bound as VARCHAR and converted by the SQL wrapped around the placeholder; a
    // null field gets a bare placeholder.
    if (theField == null) {
      return new DbPreparedStatementParam("?", Types.VARCHAR);
    } else if (theField.getFieldType().equalsIgnoreCase("NUMBER")) {
      // A NUMBER column of length 10 and scale 2 yields to_number(?,10,2).
      return new DbPreparedStatementParam(
          "to_number(?," + theField.getDataLength() + "," + theField.getDataScale() + ")", Types.VARCHAR);
    } else if (theField.getFieldType().equalsIgnoreCase("DATE")) {
      // DATE uses the database date format, while every TIMESTAMP variant uses the timestamp
      // format.
      return new DbPreparedStatementParam("to_date(?,'" + getDbDateFormat() + "')", Types.VARCHAR);
    } else if (theField.getFieldType().startsWith("TIMESTAMP")) {
      return new DbPreparedStatementParam("to_timestamp(?,'" + getDbTimestampFormat() + "')", Types.VARCHAR);
    } else if (theField.getFieldType().equalsIgnoreCase("CHAR")) {
      // A CHAR(5) column yields RPAD(?,5), padding the bound text to the declared length.
      return new DbPreparedStatementParam(rightPad("?", theField.getDataLength()), Types.VARCHAR);
    }
    return new DbPreparedStatementParam("?", Types.VARCHAR);
  }

  @SuppressFBWarnings(
      value = "RV_RETURN_VALUE_IGNORED",
      justification = "Return value not required for database connectivity check")
  @Override
  public boolean isValid(Connection connection) {
    boolean success = false;
    // A null connection is reported invalid without a query. Otherwise the connection is valid
    // only if the probe query runs without any exception; its result is not read.
    if (connection != null) {
      try (Statement stmt = connection.createStatement()) {
        stmt.executeQuery("select 1 from dual");
        success = true;
      } catch (Exception e) {
        Util_Logger.warning(logger, "Error on SQL connection: " + e.getMessage(), e);
      }
    }
    return success;
  }

  @Override
  public String ifNull(String theField, String theDefaultValue) {
    return "NVL(" + theField + "," + theDefaultValue + ")";
  }

  private String rightPad(String theField, int theLength) {
    return "RPAD(" + theField + "," + theLength + ")";
  }

  @Override
  public String getSqlRowLimited(String theFieldNames, String theOrderBy, int theRowLimit) {
    // The field list is appended straight after the row count, so it must start with its own
    // space: a limit of 10 with " A FROM T" and order A gives SELECT TOP 10 A FROM T ORDER BY A.
    return "SELECT TOP " + theRowLimit + theFieldNames + " ORDER BY " + theOrderBy;
  }

  @Override
  public String getBitOperator(String parameter1, String parameter2) {
    return "bitand(" + parameter1 + "," + parameter2 + ")";
  }

  @Override
  public String getSqlDateRoundUp(String dateField, int minutes) {
    // This is integer division: a 15 minute step gives 96 buckets per day, and minutes of 0 throws
    // ArithmeticException.
    int buckets = ((24 * 60) / minutes);
    String toDayField = "cast(" + dateField + " as TIMESTAMP)";
    // Seconds since midnight, times buckets, over 86400 counts the buckets elapsed; that count is
    // rounded up and turned back into minutes after midnight. At 15 minutes, 10:07:30 is 36450 s,
    // times 96 over 86400 is 40.5, ceiling 41, times 15 is 615 minutes, giving 10:15; an exact
    // 10:15:00 stays 10:15.
    return "TIMESTAMPADD(minute, CEIL(DATEDIFF(second, DATE_TRUNC('DAY', " + toDayField + "), " + toDayField
        + ") * " + buckets + " / 86400) * " + minutes + ", DATE_TRUNC('DAY', " + toDayField + "))";
  }

  @Override
  public String getSqlDateDiffInSecs(String beginDateField, String endDateField) {
    return "DATEDIFF(millisecond," + beginDateField + "," + endDateField +  ")/1000";
  }
  
  @Override
  public String getSqlDateAdd(String theColumn, String theValue, int theField) throws Exception {
    // Only the day, hour, minute and second Calendar fields are mapped. For example,
    // Calendar.MINUTE with value 5 gives TIMESTAMPADD(minute, 5, col), and any other field throws.
    switch (theField) {
      case Calendar.DAY_OF_MONTH:
        return "TIMESTAMPADD(day, " + theValue + ", " + theColumn + ")";
      case Calendar.HOUR_OF_DAY:
        return "TIMESTAMPADD(hour, " + theValue + ", " + theColumn + ")";
      case Calendar.MINUTE:
        return "TIMESTAMPADD(minute, " + theValue + ", " + theColumn + ")";
      case Calendar.SECOND:
        return "TIMESTAMPADD(second, " + theValue + ", " + theColumn + ")";
      default:
        throw new Exception("Unsupported operation " + "getSqlDateAdd" + " for Calendar field ID " + theField);
    }
  }

  @Override
  public String getScriptDelimiter() {
    return ";";
  }
 
  @Override
  public String getCodeBlockDeclare() {
    return "declare";
  }

  @Override
  public String getCodeBlockBegin() {
    return "begin";
  }

  @Override
  public String getCodeBlockEnd() {
    return "end;";
  }

  @Override
  public String getDefaultSchemaSQL() {
    String defaultSchemaSQL = null;
    // A blank default schema yields null, which afterConnect takes to mean no schema change.
    if (!Util.isBlank(getDefaultSchema())) {
      defaultSchemaSQL = "ALTER SESSION SET CURRENT_SCHEMA=" + getDefaultSchema();
    }
    return defaultSchemaSQL;
  }

  @Override
  public boolean isPrimaryKeyViolation(SQLException sqle) {
    // TODO Implement primary key handling
    return false;
  }

}
