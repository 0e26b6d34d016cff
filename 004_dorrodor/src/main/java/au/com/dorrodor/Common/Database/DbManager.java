package au.com.dorrodor.Common.Database;

import au.com.dorrodor.Common.Application.AppConfiguration;
import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.Application.ConfigurationValueResolver;
import au.com.dorrodor.Common.Java.ObjectUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.FileReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbManager
{
  private static Logger logger = LoggerFactory.getLogger(DbManager.class);

  private static DbConnectionPool myBroker = null; // the database connection pool

  private static DbHandler itsHandler = null;

  private static String itsDefaultSchema = null;

  /*****************************************************************************
   * Read the database config from configuration properties
   * 
   * @param theConfig
   *          The configuration properties
   * @throws ApplicationException
   * 
   * 
   *********************************************************************************/
  public static DatabaseConfig loadConfigFromProperties(java.util.Properties theConfig)
                                                                               throws ApplicationException
  {
    DatabaseConfig config = new DatabaseConfig();

    config.setUser(ConfigurationManager.getProperty(theConfig, "db_user", null));
    config.setPassword(ConfigurationManager.getProperty(theConfig, "db_password", null));
    config.Driver = ConfigurationManager.getProperty(theConfig, "db_driver");
    config.URL = ConfigurationManager.getProperty(theConfig, "db_url");
    config.URLRegex = ConfigurationManager.getProperty(theConfig, "db_url_regex", null);
    config.DefaultSchema = ConfigurationManager.getProperty(theConfig, "db_default_schema", null);
    config.DbHandler = ConfigurationManager.getProperty(theConfig, "db_handler");
    config.DbDateFormat = ConfigurationManager.getProperty(theConfig, "db_date_format");
    config.DbTimestampFormat =
        ConfigurationManager.getProperty(theConfig, "db_timestamp_format", config.DbDateFormat);
    config.JavaDateFormat = ConfigurationManager.getProperty(theConfig, "java_date_format");
    config.JavaTimestampFormat =
        ConfigurationManager.getProperty(theConfig, "java_timestamp_format");
    config.InsertMode = ConfigurationManager.getProperty(theConfig, "db_insert_mode", "safe");
    config.DbProps = ConfigurationManager.getProperty(theConfig, "db_properties", null);
    config.DbConnInitSQL =
        ConfigurationManager.getProperty(theConfig, "db_conn_init_sql", null);
    config.DbTablespacesToReport =
        Util.getColumns(ConfigurationManager.getProperty(theConfig, "db_tablespaces_to_report",
            null), ',');
    // Pool sizes and waits must be integers. A non-numeric value throws NumberFormatException out
    // of this method.
    config.DbPoolMaxWaitForConnectionSecs =
        Integer.parseInt(ConfigurationManager.getProperty(theConfig,
            "db_pool_connection_max_wait",
            "60"));
    config.DbPoolMinConnections =
        Integer.parseInt(ConfigurationManager.getProperty(theConfig,
            "db_pool_min_connections",
            "3"));
    config.DbPoolMaxConnections =
        Integer.parseInt(ConfigurationManager.getProperty(theConfig,
            "db_pool_max_connections",
            "15"));
    config.DbPoolTimeBetweenEvictionRunsSecs =
        Integer.parseInt(ConfigurationManager.getProperty(theConfig,
            "db_pool_eviction_cycle",
            "120"));

    // Error code used when primary key constraint violations occur
    config.PrimaryKeySQLErrorCode =
        ConfigurationManager.getProperty(theConfig, "db_primary_key_sql_error_code", null);

    return config;
  }
  

  /***************************************************************************************
   * Initialise the database connection pool
   * 
   * @param c
   *          The application configuration
   * @throws ApplicationException
   ***************************************************************************************/

  public synchronized static void initDbPool(AppConfiguration c) throws ApplicationException
  {

    try
    {
      // instantiate a connection pool if not already done
      if (myBroker == null)
      {
        // The pool and handler are assigned before the schema query runs, because getDbConnection
        // below depends on both.
        myBroker = new DbConnectionPool(c.Database, c.AppName, c.AppVersion); 
        itsHandler = myBroker.getDbHandler();

        Connection conn = null;

        try
        {
          // itsDefaultSchema is still null while this first connection is taken, so it is
          // configured with getSetSchemaSQL(null).
          conn = DbManager.getDbConnection();

          // Save current schema
          try (Statement stmt = conn.createStatement();
              ResultSet rset = stmt.executeQuery("select " +
                  itsHandler.getCurrentSchema() + " " +
                  getDbHandler().getNoTable()))
          {
            // Keeps the last row returned; the current-schema query is expected to return exactly
            // one row.
            while (rset.next())
              itsDefaultSchema =
                  rset.getString(1);
          }
        }
        finally
        {
          // Ensure dB conn is freed
          DbManager.freeDbConnection(conn);
        }
      }

    }
    catch (Exception e)
    {
      // Failures are logged and thrown. The pool is closed first, so isStarted reports false
      // and a later call retries.
      closeDbPool();
      Util_Logger.error(logger, e, "Failed to initiate DB pool : " + e.getMessage());
    }
  }


  /***************************************************************************************
   * Method to test if the broker is started
   * 
   * @return
   ***************************************************************************************/

  public static boolean isStarted()
  {
    return (myBroker != null);
  }

  
  
  /***************************************************************************************
   * Returns database config
   * 
   * @return
   ***************************************************************************************/
  
  public static DatabaseConfig getConfig()
  {
    // This requires initDbPool to have succeeded; before that, myBroker is null.
    return myBroker.getConfig();
  }
  
  
  
  /***************************************************************************************
   * Roll back and free a database connection
   * 
   * @param conn
   *          The connection to be freed
   ***************************************************************************************/

  public static void freeDbConnection(Connection conn)
  {
    if (conn != null)
    {
      // Roll back any uncommitted transactions. This is basically an extra level of protection
      // against
      // leaving uncommitted transactions open.
      try
      {
        // Rolling back before return means uncommitted work never reaches the next borrower of the
        // connection.
        conn.rollback();
      }
      catch (SQLException e)
      {
        // Ignore exception
      }

      // myBroker must still be set; calling this after closeDbPool dereferences null.
      myBroker.returnConnection(conn);
    }
  }
 
  
  /***************************************************************************************
   * Close a statement and free a database connection
   * 
   * @param conn
   *          The connection to be freed
   * @param stmt
   *          The statement to be closed
   ***************************************************************************************/
  @SuppressFBWarnings(value = "DE_MIGHT_IGNORE",
  justification = "Do not need to report exception closing Statement when returning database connection")
  public static void freeDbConnection(Connection conn, Statement stmt)
  {
    
    // Ensure Statement is closed before returning connection.
    // SuppressFBWarnings annotation is required to ensure FindBugs does not report DE_MIGHT_IGNORE
    try
    {
      // Close failures are swallowed so that the connection is always returned to the pool.
      if (stmt != null)
        stmt.close();
    }
    catch (Exception e) {}

    freeDbConnection(conn);
  }
  
  
  @SuppressFBWarnings(value = "DE_MIGHT_IGNORE",
  justification = "Do not need to report exception closing ResultSet when returning database connection")
  public static void freeDbConnection(Connection conn, Statement stmt, ResultSet rset)
  {
    // Ensure result set is closed before closing statement.
    try
    {
      // The result set is closed first, then the statement, then the connection is rolled back and
      // returned.
      if (rset != null)
        rset.close();
    }
    catch (final Exception e) {}

    freeDbConnection(conn, stmt);
  }

  /***************************************************************************************
   * Gets a database connection
   * 
   * @return The connection to be returned
   * @throws ApplicationException
   ***************************************************************************************/
  public static Connection getDbConnection() throws ApplicationException
  {
    Connection conn = null;

    try
    {
      conn = myBroker.getConnection();

      // Pooled connections are always handed out in manual-commit mode. Callers must commit
      // themselves, and freeDbConnection rolls back whatever they leave uncommitted.
      conn.setAutoCommit(false);

      // Roll back any existing uncommitted transactions just to be sure.
      conn.rollback();

      // Set the saved default schema on the connection
      String alterSQL = itsHandler.getSetSchemaSQL(itsDefaultSchema);

      if (!Util.isBlank(alterSQL))
        try (Statement stmt = conn.createStatement())
        {
          stmt.execute(alterSQL);
        }

      // Do any handler specific post connection initialisation
      itsHandler.afterConnect(conn);
    }
    catch (SQLException e)
    {
      // Only SQLException is caught. The connection may be returned unconfigured, or as null if
      // the pool failed to supply one.
      Util_Logger.error(logger, e, "Failed to get DB connection : " + e.getMessage());
    }

    return conn;
  }

  /***************************************************************************************
   * free the dbManager
   ***************************************************************************************/

  @SuppressFBWarnings(value="LI_LAZY_INIT_STATIC",
                      justification="Method is synchronized")
  public synchronized static void closeDbPool()
  {
    try
    {
      // Clearing myBroker makes isStarted false and lets initDbPool build a new pool, which
      // saves its own default schema.
      if (myBroker != null)
      {
        myBroker.closePool();
        Util_Logger.info(logger, "Closed db pool");
        myBroker = null;
        itsHandler = null;
        itsDefaultSchema = null;
      }
    }
    catch (Exception e)
    {
      Util_Logger.warning(logger, e, "Detected problem closing database connection pool: "
                                    + e.getMessage());
    }
  }

  public static void resetDefaultSchema()
  {
    // This acts on the handler, not on itsDefaultSchema, which getDbConnection still applies.
    itsHandler.setDefaultSchema(null);
  }

  /** Get the value of itsHandler. 
   *  @return itsHandler */
  public static DbHandler getDbHandler()
  {
    return itsHandler;
  }

  /** Set the value of itsHandler. 
   *  @param theHandler (type DbHandler) value to assign to itsHandler */
  public static void setDbHandler(DbHandler theHandler)
  {
    itsHandler = theHandler;
  }

  /**************************************************************
   * For a DbTableMapperColumn mapping get the column value as a string and set the param value of a PreparedStatement
   * 
   * @param pstmt  The PreparedStatement
   * @param tmc    The DbTableMapperColumn object
   * @param colNo  The positional reference in the prepared statement
   * @param h      The DbHandler for reformatting as necessary
   * @param obj    The object containing the column value to set
   * @param theSQLParamTypeId  The SQL parameter type of the column
   * @throws Exception
   ***************************************************************/
  private static void setPreparedStatementValue(PreparedStatement pstmt, DbTableMapperColumn tmc, int colNo, DbHandler h, Object obj, int theSQLParamTypeId)
    throws Exception
  {
    // The field is read by reflection, so objectProperty must already be accessible for obj's
    // class.
    Object o = tmc.objectProperty.get(obj);
    String s = o  == null ? null : o.toString();
    // A Date is turned into text using the handler's format for this column's definition, and a
    // Boolean becomes "1" or "0" via booleanToInt. A null field passes null through to the
    // handler.
    if (o instanceof Date)
      s = Util.dateToStr((Date)o, h.getDateFieldFormat(tmc.Definition));
    else
      if (o instanceof Boolean)
        s = Integer.toString(Util.booleanToInt(Boolean.valueOf(s)));
    // The handler converts the string back into the parameter type that was recorded when the SQL
    // was built.
    h.setSqlPreparedStatementFormat(pstmt, colNo, s, theSQLParamTypeId);
  }

  /******************************************************
   * Load the mapped class columns into the database in one hit
   * Using prepared statements
   *
   * @param conn       The database connection
   * @param typeKey    Type of object being inserted
   * @param theSchema  Database schema/user   
   * @param theTable   Database table
   * @param theObject  The object to insert 
   * 
   * @throws ApplicationException
   ******************************************************/
  public static <T> void insertObject(Connection conn, Class<T> typeKey, String theSchema, String theTable, T theObject)
      throws ApplicationException
  {
    insertObjects(conn, typeKey, theSchema, theTable, new ArrayList<>(Arrays.asList(theObject)));
  }


  /******************************************************
   * Load the mapped class columns into the database in one hit
   * Using prepared statements
   *
   * @param conn         The database connection
   * @param typeKey      Type of object being inserted
   * @param theSchema    Database schema/user   
   * @param theTable     Database table
   * @param theObjects   List of objects 
   * 
   * @throws ApplicationException
   ******************************************************/
  @SuppressFBWarnings(value = "SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING",
  justification = "Prepared statement uses bind variables. Called by trusted code and no SQL injection risk")
  public static <T> void insertObjects(Connection conn, Class<T> typeKey, String theSchema,
                                       String theTable, List<T> theObjects)
      throws ApplicationException
  {
    DbHandlerMetadataManager metaMgr = DbHandlerMetadataManager.getInstance();
    DbHandler h = DbManager.getDbHandler();
    DbHandlerMetadata metaData = metaMgr.getMetadata(conn, h, theSchema, theTable);

    DbTableMapper mapper = metaMgr.getMapper(conn, typeKey, theSchema, theTable);
    Map<Integer, Integer> sqlParamTypes = new HashMap<>();
    int colNo = 1;

    StringBuilder sb = new StringBuilder("insert into ");
    
    sb.append(h.getTableReference(theSchema, theTable));
    sb.append(" (");

    String prefix = "";

    for (DbTableMapperColumn col : mapper.Columns
        .values())
      if (!java.lang.reflect.Modifier.isTransient(col.objectProperty
          .getModifiers()))
      {
        sb.append(prefix);
        sb.append(col.ColumnName);
        prefix = ",";
      }
    
    
    // With a primary key, only insert rows that do not already exist
    if (metaData.getPkList().size() > 0)
      sb.append(") select ");
    else
      sb.append(") values (");

    prefix = "";
    
    for (DbTableMapperColumn col : mapper.Columns
        .values())
      if (!java.lang.reflect.Modifier.isTransient(col.objectProperty
          .getModifiers()))
      {
        sb.append(prefix);
        
        DbPreparedStatementParam param = h.getSqlPreparedStatementFormat(col.Definition);
        sb.append(param.getSQL());
        // sqlParamTypes is keyed by placeholder position, not by column, so a key column gets two
        // entries: one for the value and one for the where clause.
        sqlParamTypes.put(colNo++, param.getParamType());
        
        prefix = ",";
      }

    if (metaData.getPkList().size() > 0)
    {
      sb.append(" ");
      
      if (h.getPreferExistsStatement())
      {
        sb.append(h.getNoTable());
        sb.append(" where not exists (");
        sb.append("select 1 ");
      }
      
      sb.append(" from ");
      // The same table reference as the insert is used, so the existence check is resolved
      // against theSchema.
      sb.append(h.getTableReference(theSchema, theTable));
      sb.append(" where ");
      
      prefix = "";
      
      // Key columns are bound a second time here, after all inserted columns. With columns a, b (a
      // is the key) the placeholders are 1=a, 2=b, 3=a. The bind loop further down must follow
      // exactly this order.
      for (DbTableMapperColumn col : mapper.Columns.values()) 
        if (col.Definition.getIsPrimaryKey())
        {
          sb.append(prefix);
          sb.append(col.ColumnName);
          sb.append(" = ");
          
          DbPreparedStatementParam param = h.getSqlPreparedStatementFormat(col.Definition);
          sb.append(param.getSQL());
          sqlParamTypes.put(colNo++, param.getParamType());
          
          prefix = " and ";
        }
      
      if (h.getPreferExistsStatement())
        sb.append(")");
      else
        sb.append(" having count(1) = 0");
    }
    else
      sb.append(")");

    Util_Logger.debug(logger, "Insert SQL is: %s", sb.toString());
    try (PreparedStatement pstmt = conn.prepareStatement(sb.toString()))
    {
      for (Object obj : theObjects)
      {
        // colNo restarts for each object. Both bind loops must walk mapper.Columns in the same
        // order and with the same filters as the SQL build above, or values land on the wrong
        // placeholders.
        colNo = 1;

        for (DbTableMapperColumn col : mapper.Columns.values())
          if (!java.lang.reflect.Modifier.isTransient(col.objectProperty.getModifiers()))
          {
            setPreparedStatementValue(pstmt, col, colNo, h, obj, sqlParamTypes.get(colNo));
            colNo++;
          }

        for (DbTableMapperColumn col : mapper.Columns.values()) 
          if (col.Definition.getIsPrimaryKey()) 
          {
            setPreparedStatementValue(pstmt, col, colNo, h, obj, sqlParamTypes.get(colNo));
            colNo++;
          }      
        
        
        pstmt.addBatch();
      }

      // One batch holds all rows. A failure is logged and not thrown, and the connection is not
      // rolled back here, so the caller's later commit or rollback decides what persists.
      pstmt.executeBatch();
    }
    catch (Exception e)
    {
      Util_Logger.error(logger, e, "Error inserting records into database: " + e.getMessage());
    }
  }

  /******************************************************
   * Update the mapped class columns in the database
   * Using prepared statements
   *
   * @param conn       The database connection
   * @param typeKey    Type of object being updated
   * @param theSchema  Database schema/user   
   * @param theTable   Database table
   * @param theObject  The object to update 
   * @return The update count for the object
   * 
   * @throws ApplicationException
   ******************************************************/
  public static <T> int updateObject(Connection conn, Class<T> typeKey, String theSchema, String theTable, T theObject)
      throws ApplicationException
  {
    return updateObjects(conn, typeKey, theSchema, theTable, new ArrayList<>(Arrays.asList(theObject)))[0];
  }
  
  
  /******************************************************
   * Returns true if the column should be updated
   *
   * @param col   Column details from mapper
   * @param pkList    Primary / unique key list       
   * 
   * @return      Boolean indicating if the column should be updated
   ******************************************************/
  private static boolean updateColumn(DbTableMapperColumn col, List<String> pkList)
  {
    // Key columns are left out of the set clause so they appear only in the where clause, and
    // transient fields are never written.
    return (!java.lang.reflect.Modifier.isTransient(col.objectProperty.getModifiers())) &&
           (!pkList.contains(col.ColumnName));
  }
  
  
/******************************************************
 * Update the mapped class columns in the database in one hit
 * Using prepared statements
 *
 * @param conn         The database connection
 * @param typeKey      Type of object being updated 
 * @param theSchema    Database schema/user   
 * @param theTable     Database table
 * @param theObjects   List of objects 
 * @return The update counts of the batch
 * 
 * @throws ApplicationException
 ******************************************************/
  @SuppressFBWarnings(value = "SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING",
  justification = "Prepared statement uses bind variables. Called by trusted code and no SQL injection risk")
  public static <T> int[] updateObjects(Connection conn, Class<T> typeKey, String theSchema, String theTable,
                                        List<T> theObjects) throws ApplicationException
  {
    int[] result = null;
    
    DbHandlerMetadataManager metaMgr = DbHandlerMetadataManager.getInstance();
    
    DbHandler h = getDbHandler();
    
    DbHandlerMetadata metaData = metaMgr.getMetadata(conn, h, theSchema, theTable);

    DbTableMapper mapper = metaMgr.getMapper(conn, typeKey, theSchema, theTable);
    List<String> pkList = metaData.getPkList();
    Map<Integer, Integer> sqlParamTypes = new HashMap<>();
    int colNo = 1;

    StringBuilder sb = new StringBuilder("update ");
    sb.append(h.getTableReference(theSchema, theTable));
    sb.append(" set ");

    String prefix = "";

    for (DbTableMapperColumn col : mapper.Columns.values())
      if (updateColumn(col, pkList)) 
        {
        sb.append(prefix);
        sb.append(col.ColumnName);
        sb.append(" = ");
        
        DbPreparedStatementParam param = h.getSqlPreparedStatementFormat(col.Definition);
        sb.append(param.getSQL());
        sqlParamTypes.put(colNo++, param.getParamType());
        
        prefix = ",";
      }

    // The where clause lists every key from the table metadata, in metadata order. The bind loop
    // at line 633 walks the same list, so the two must stay in step.
    if (pkList.size() > 0)
    {
      sb.append(" where ");

      prefix = "";
      for (String key : metaData.getPkList())
      {
        sb.append(prefix);
        sb.append(key);
        sb.append(" = ");
       
        // mapper.Columns is looked up by the metadata key name, so the mapper's keys must match
        // the metadata column names exactly.
        DbPreparedStatementParam param = h.getSqlPreparedStatementFormat(mapper.Columns.get(key).Definition);
        sb.append(param.getSQL());
        sqlParamTypes.put(colNo++, param.getParamType());
        
        prefix = " and ";
      }
    }
    else
      Util_Logger.error(logger, "Unable to update table " + theTable + ", it has no primary or unique key");

    Util_Logger.debug(logger, "Update SQL is: %s", sb.toString());

    try (PreparedStatement pstmt = conn.prepareStatement(sb.toString()))
    {
      for (Object obj : theObjects)
      {
        // Set-clause values are bound first, then key values, matching the order in which the SQL
        // above was built.
        colNo = 1;

        for (DbTableMapperColumn col : mapper.Columns.values())
          if (updateColumn(col, pkList)) 
          {            
            setPreparedStatementValue(pstmt, col, colNo, h, obj, sqlParamTypes.get(colNo));
            colNo++;
          }

        if (pkList.size() > 0)
        {
          for (String key : metaData.getPkList())
          {
            DbTableMapperColumn col = mapper.Columns.get(key);
            if (col != null)
            {
              setPreparedStatementValue(pstmt, col, colNo, h, obj, sqlParamTypes.get(colNo));
              colNo++;
            }
            else
              throw new Exception("Unable to map primary key column " + key + " for table " + theTable);
          }
        }

        pstmt.addBatch();
      }

      result = pstmt.executeBatch();
    }
    catch (Exception e)
    {
      Util_Logger.error(logger, e, "Error updating records into database: " + e.getMessage());
    }
    
    return result;
  }
  
  
  /******************************************************
   * Upsert the object to the database
   * Updates the object, then inserts it if no row was updated
   *
   * @param conn         The database connection
   * @param typeKey      Type of object being upserted       
   * @param theSchema    Database schema/user   
   * @param theTable     Database table
   * @param theObject    Data to upsert 
   * @return The update count for the object
   * @throws ApplicationException
   ******************************************************/
  public static <T> int upsertObject(Connection conn, Class<T> typeKey, String theSchema, String theTable, T theObject)
      throws ApplicationException
  {
    return upsertObjects(conn, typeKey, theSchema, theTable, new ArrayList<>(Arrays.asList(theObject)))[0];
  }
  
  
  /******************************************************
   * Upsert the objects to the database
   * Updates the objects, then inserts those for which no row was updated
   * (update count 0 or -2, i.e. unknown)
   *
   * @param conn         The database connection
   * @param typeKey      Type of object being upserted       
   * @param theSchema    Database schema/user   
   * @param theTable     Database table
   * @param theObjects   Data to upsert 
   * @return The update counts of the update batch
   * @throws ApplicationException
   ******************************************************/
  
  public static <T> int[] upsertObjects(Connection conn, Class<T> typeKey, String theSchema, String theTable,
                                        List<T> theObjects) throws ApplicationException
  {    
    // result[i] lines up with theObjects.get(i) because the update batch holds exactly one
    // statement per object, in list order.
    int[] result = updateObjects(conn, typeKey, theSchema, theTable, theObjects);
    List<T> insertObjects = new ArrayList<>();

    // 0 means no row matched the key. -2 is Statement.SUCCESS_NO_INFO, where the driver did not
    // report a count, so that object is also sent to the insert. The insert's own key check then
    // skips it if the row does exist.
    for (int i = 0; i < result.length; i++)
      if ((result[i] == 0) || (result[i] == -2))
      {
        insertObjects.add(theObjects.get(i));
      }
    if (insertObjects.size() > 0)
      insertObjects(conn, typeKey, theSchema, theTable, insertObjects);

    // The counts returned come from the update only; the inserts' counts are not merged in.
    return result;
  }

  /******************************************************
   * Read mapped data from the database in one hit
   * Using prepared statements
   *
   * @param conn         The database connection
   * @param typeKey      Type of object being read       
   * @param theSchema    Database schema/user   
   * @param theTable     Database table
   * @param theSQL       The SQL select statement  
   * @return The records read as a list
   * 
   * @throws ApplicationException
   ******************************************************/


  public static <T> List<T> selectObjects(Connection conn, Class<T> typeKey, String theSchema,
                                          String theTable, String theSQL)
      throws ApplicationException
  {
    return selectObjects(conn, typeKey, theSchema, theTable, theSQL, null);
  }
  
  
  public static <T> List<T> selectObjects(Connection conn, Class<T> typeKey, String theSchema,
                                          String theTable, String theSQL, DbQuerySetParams theParams)
      throws ApplicationException
  {
    List<T> results = new ArrayList<>();

    DbTableMapper mapper =
        DbHandlerMetadataManager.getInstance().getMapper(conn, typeKey, theSchema, theTable);

    try (PreparedStatement pstmt = conn.prepareStatement(theSQL))
    {

      // Assign the param values if supplied
      if (theParams != null)
        theParams.setParameters(pstmt);

      try (ResultSet rset = pstmt.executeQuery())
      {
        ResultSetMetaData meta = rset.getMetaData();

        List<DbTableMapperColumn> colMap = new ArrayList<>();

        // Match the index from the returned metadata with the attribute name
        // Except don't waste time about columns that don't have an object mapping
        for (int col = 1; col <= meta.getColumnCount(); col++)
        {
          String colName = meta.getColumnName(col);
          for (DbTableMapperColumn column : mapper.Columns.values())
          {
            if (colName.equalsIgnoreCase(column.ColumnName) && (column.objectProperty != null))
              colMap.add(column);
          }
        }

        while (rset.next())
        {
          // typeKey needs a no-argument constructor. Any column not returned by the query keeps
          // that constructor's value.
          T resultObj = typeKey.getDeclaredConstructor().newInstance();

          for (DbTableMapperColumn column : colMap)
            if (column.objectProperty.getType() == String.class)
              column.objectProperty.set(resultObj, rset.getString(column.ColumnName));
            else if (column.objectProperty.getType() == Date.class)
            {
              // A null timestamp leaves the Date field untouched rather than setting it.
              Timestamp ts = rset.getTimestamp(column.ColumnName);
              if (ts != null)
                column.objectProperty.set(resultObj, new Date(ts.getTime()));
            }
            else if (column.objectProperty.getType() == int.class)
              column.objectProperty.setInt(resultObj, rset.getInt(column.ColumnName));
            else if (column.objectProperty.getType() == Integer.class)
            {
              int value = rset.getInt(column.ColumnName);
              if (!rset.wasNull())
                column.objectProperty.set(resultObj, value);
            }
            else if (column.objectProperty.getType() == long.class)
              column.objectProperty.setLong(resultObj, rset.getLong(column.ColumnName));
            else if (column.objectProperty.getType().isEnum())
            {
              String value = rset.getString(column.ColumnName);
              Enum<?> valueEnum = ObjectUtilities.createEnumInstance(column.objectProperty.getType(), value);
              column.objectProperty.set(resultObj, valueEnum);
            }
            else if (column.objectProperty.getType() == boolean.class)
              column.objectProperty.setBoolean(resultObj,
                  Util.intToBoolean(rset.getInt(column.ColumnName)));
            else if (column.objectProperty.getType() == Boolean.class)
            {
              int value = rset.getInt(column.ColumnName);
              if (!rset.wasNull())
                column.objectProperty.set(resultObj, Util.intToBoolean(value));
            }
            else if (column.objectProperty.getType() == double.class)
              column.objectProperty.setDouble(resultObj, rset.getDouble(column.ColumnName));
            else
              column.objectProperty.set(resultObj, rset.getObject(column.ColumnName));

          results.add(resultObj);
        }
      }
    }
    catch (Exception e)
    {
      // Errors are logged, not thrown, so an empty list can mean either no rows or a failed query.
      Util_Logger.error(logger, e, "error selecting data from database: " + e.getMessage());
    }

    return results;
  }

  /*****************************************************************************
   * Read data from the database in one hit using a results reader
   * Using prepared statements
   *
   * @param conn         The database connection
   * @param theSQL       The SQL select statement  
   * @param f            Reader creating a record from each result set row
   * @return The records read as a list
   * 
   * @throws ApplicationException
   ******************************************************/

  public static <T> List<T> selectObjects(Connection conn, String theSQL, DbQueryResultsReader<T> f) throws ApplicationException
  {
    return selectObjects(conn, theSQL, null, f);
  }
  
  
  public static <T> List<T> selectObjects(Connection conn, String theSQL, DbQuerySetParams theParams, DbQueryResultsReader<T> f) throws ApplicationException
  {
    List<T> results = new ArrayList<>();
    
    try (PreparedStatement pstmt = conn.prepareStatement(theSQL))
    {

      // Assign the param values if supplied
      if (theParams != null)
        theParams.setParameters(pstmt);

      try (ResultSet rset = pstmt.executeQuery()) {
        while (rset.next()) {
          // The reader receives the result set already positioned on each row and must not advance
          // it itself.
          results.add(f.loadFromRset(rset));
        }
        
        rset.close();
      }
    }
    catch (Exception e)
    {
      Util_Logger.error(logger, e, "error selecting data from database: " + e.getMessage());
    }
    
    return results;
  }

  public static Date readDate(ResultSet rset, String colName)
    throws java.sql.SQLException
  {
    Timestamp ts = rset.getTimestamp(colName);
    // wasNull is checked after the get, as JDBC requires, so a null column returns null rather
    // than dereferencing ts.
    if (rset.wasNull())
      return null;
    else
      return new Date(ts.getTime());
  }
  
  /*****************************************************************************
   * Run a script against the database
   *
   * @param    c                The database connection
   * @param    theScript        Path of the SQL script file to execute
   * @param    theFullLineDelimiter  If not blank it overrides the default
   *                            full line delimiter
   * @param    autoCommit       If not null sets whether treated as auto-commit                         
   * @param    ignorePKViolations  Whether to ignore primary key violations                       
   * @param    cvr              Optional callback object to assign external/dynamic values
   * @param    debug            Whether to run the script in debug mode
   * @return                    True if the script ran successfully
   * @throws                    Exception 
   ******************************************************/
  public static boolean runScript(Connection c, String theScript, String theFullLineDelimiter,
                                  Boolean autoCommit, boolean ignorePKViolations,
                                  ConfigurationValueResolver cvr, boolean debug)
    throws Exception
  {
    
    boolean result = false;
    
    try
    {
      try (FileReader fr = new FileReader(theScript))
      {
        // The false and true arguments are passed straight to DbScriptRunner. Auto-commit is
        // overridden only when the caller supplies a non-null value.
        DbScriptRunner runner = new DbScriptRunner(c, false, true);
        
        if (!Util.isBlank(theFullLineDelimiter))
          runner.setFullLineDelimiter(theFullLineDelimiter);
        
        runner.setIgnorePKViolations(ignorePKViolations);
        runner.setVariableResolver(cvr);
        runner.setDebug(debug);
        
        if (autoCommit != null)
          runner.setAutoCommit(autoCommit);
        
        runner.runScript(fr);
      }
      
      // Set only after the whole script has run. Any error is logged and reported as false rather
      // than thrown.
      result = true;
    }
    catch (Exception e)
    {
      Util_Logger.error(logger, e, "Error executing script " + theScript + ": " + e.getMessage());
    }
    
    return result;
  }
}
