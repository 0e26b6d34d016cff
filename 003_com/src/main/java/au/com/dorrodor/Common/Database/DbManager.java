/*
 * Maps plain Java objects to database tables and back over JDBC, using a static connection pool
 * and one shared DbHandler that supplies database-specific SQL fragments and parameter binding.
 * initDbPool must run first: it creates the pool once and takes the handler from it, and every
 * later getDbConnection and freeDbConnection goes through that same static pool. The insert,
 * update, upsert and reflective select methods ask DbHandlerMetadataManager for the table's key
 * list and a column-to-field mapper. They build one SQL text with placeholders, bind each object's
 * fields in column order, and send the rows as one JDBC batch. Other helpers read rows through a
 * caller-supplied reader, export a table as CSV records, and run an SQL script file.
 */
package au.com.dorrodor.Common.Database;

import au.com.dorrodor.Common.Application.AppConfiguration;
import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Application.ConfigurationValueResolver;
import au.com.dorrodor.Common.CSV.CsvWriter;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.FileReader;
import java.io.PrintWriter;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbManager
{
    private static Logger logger = LoggerFactory.getLogger(DbManager.class);

    /**
     * Created once by initDbPool and shared by every caller; getDbConnection and freeDbConnection
     * dereference it, so the pool must be initialised before either is used.
     */
    private static DbConnectionPool myBroker = null;

    /**
     * Supplies the SQL fragments used by every SQL-building method here; it is taken from the pool
     * at initialisation and can be replaced through setDbHandler.
     */
    private static DbHandler itsHandler = null;

    /**
     * Builds a DatabaseConfig from property keys; keys read with a third argument fall back to it,
     * for example db_insert_mode to safe and the pool sizes to 3 and 15 connections. Numeric keys
     * go through Integer.parseInt, so a value such as 10s throws NumberFormatException rather than
     * ApplicationException.
     */
    public static DatabaseConfig loadConfigFromProperties(Properties p) throws ApplicationException
    {
        DatabaseConfig config = new DatabaseConfig();
        config.User = Util.getProperty(p, "db_user");
        config.Password = Util.getProperty(p, "db_password");
        config.Driver = Util.getProperty(p, "db_driver");
        config.URL = Util.getProperty(p, "db_url");
        config.DefaultSchema = Util.getProperty(p, "db_default_schema", null);
        config.DbHandler = Util.getProperty(p, "db_handler");
        config.DbDateFormat = Util.getProperty(p, "db_date_format");
        // Falls back to the date format just read, so a single db_date_format serves for both when
        // no timestamp format is given.
        config.DbTimestampFormat = Util.getProperty(p, "db_timestamp_format", config.DbDateFormat);
        config.JavaDateFormat = Util.getProperty(p, "java_date_format");
        config.JavaTimestampFormat = Util.getProperty(p, "java_timestamp_format");
        config.InsertMode = Util.getProperty(p, "db_insert_mode", "safe");
        config.DbProps = Util.getProperty(p, "db_properties", null);
        config.DbConnInitSQL = Util.getProperty(p, "db_conn_init_sql", null);
        // The comma-separated list is split into separate tablespace names; Util.getColumns
        // receives null when the key is absent.
        config.DbTablespacesToReport = Util.getColumns(Util.getProperty(p, "db_tablespaces_to_report", null), ',');
        // Only the text true, in any letter case, means encrypted; a missing key defaults to true,
        // and any other value, such as yes, gives false.
        config.PasswordEncrypted = Util.getProperty(p, "db_password_encrypted", "true").equalsIgnoreCase("true");
        config.DbPoolMaxWaitForConnectionSecs = Integer.parseInt(Util.getProperty(p, "db_pool_connection_max_wait", "60"));
        config.DbPoolMinConnections = Integer.parseInt(Util.getProperty(p, "db_pool_min_connections", "3"));
        config.DbPoolMaxConnections = Integer.parseInt(Util.getProperty(p, "db_pool_max_connections", "15"));
        config.DbPoolTimeBetweenEvictionRunsSecs = Integer.parseInt(Util.getProperty(p, "db_pool_eviction_cycle", "120"));
        config.PrimaryKeySQLErrorCode = Util.getProperty(p, "db_primary_key_sql_error_code", null);
        return config;
    }

    /**
     * Creates the pool only on the first call; later calls do nothing, even when given a different
     * configuration. A failure goes to Util_Logger.error, and myBroker stays null if the
     * constructor threw.
     */
    public static void initDbPool(AppConfiguration c) throws ApplicationException
    {
        try
        {
            if (myBroker == null)
            {
                myBroker = new DbConnectionPool(c.Database, c.AppName, c.AppVersion);
                // The handler is taken from the pool so that generated SQL matches the configured
                // database; setDbHandler can override it afterwards.
                itsHandler = myBroker.getDbHandler();
            }
        }
        catch (Exception e)
        {
            Util_Logger.error(logger, "Failed to initiate DB pool : " + e.getMessage(), e);
        }
    }

    public static void freeDbConnection(Connection conn)
    {
        if (conn != null)
        {
            try
            {
                // Rolls back any uncommitted work so the next borrower does not inherit an open
                // transaction; a failing rollback is ignored so that the connection is still
                // returned to the pool.
                conn.rollback();
            }
            catch (SQLException se)
            {
            }
            DbManager.myBroker.returnConnection(conn);
        }
    }

    /**
     * Closes the statement before giving the connection back; an error while closing is swallowed,
     * so the connection is still returned.
     */
    @SuppressFBWarnings
    (
        value = "DE_MIGHT_IGNORE",
        justification = "Do not need to report exception closing Statement when returning database connection"
    )
    public static void freeDbConnection(Connection conn, Statement stmt)
    {
        try
        {
            if (stmt != null)
            {
                stmt.close();
            }
        }
        catch (Exception e)
        {
        }
        freeDbConnection(conn);
    }

    /**
     * Releases in reverse order of creation: the result set, then the statement, then the
     * connection back to the pool, with each step running even if the close before it failed.
     */
    @SuppressFBWarnings
    (
        value = "DE_MIGHT_IGNORE",
        justification = "Do not need to report exception closing ResultSet when returning database connection"
    )
    public static void freeDbConnection(Connection conn, Statement stmt, ResultSet rset)
    {
        try
        {
            if (rset != null)
            {
                rset.close();
            }
        }
        catch (Exception e)
        {
        }
        DbManager.freeDbConnection(conn, stmt);
    }

    /**
     * Borrows a pooled connection and switches it to manual commit, so callers must commit their
     * own work; freeDbConnection rolls back anything they leave uncommitted.
     */
    public static Connection getDbConnection() throws ApplicationException
    {
        Connection connection = null;

        try
        {
            connection = DbManager.myBroker.getConnection();
            connection.setAutoCommit(false);
            // Clears any transaction state left on the pooled connection before the caller uses
            // it.
            connection.rollback();
        }
        catch (SQLException se)
        {
           Util_Logger.error(logger, "Failed to get DB connection : " + se.getMessage(), se);
        }
        return connection;
    }

    /**
     * Does nothing when the pool was never created; a failure while closing is passed to
     * Util_Logger.warning rather than to the error path.
     */
    public static void closeDbPool()
    {
        try
        {
            if (DbManager.myBroker != null)
            {
                DbManager.myBroker.closePool();
                Util_Logger.info(logger, "Closed db pool");
            }
        }
        catch (Exception e)
        {
            Util_Logger.warning(logger, "Detected problem closing database connection pool: " + e.getMessage(), e);
        }
    }

    public static DbHandler getDbHandler()
    {
        return itsHandler;
    }

    public static void setDbHandler(DbHandler theHandler)
    {
        itsHandler = theHandler;
    }

    /**
     * Reads the mapped field from obj by reflection and binds it as text at position colNo. The
     * handler does the final conversion, using the parameter type recorded when the SQL was built.
     */
    private static void setPreparedStatementValue(PreparedStatement pstmt, DbTableMapperColumn tmc, int colNo, DbHandler h, Object obj, int theSQLParamTypeId) throws Exception
    {
         Object o = tmc.objectProperty.get(obj);
         String s = (o == null ? null : o.toString());
         // Dates are formatted with the handler's format for this column's definition, and
         // booleans become their integer form through Util.booleanToInt; a null field passes null
         // through to the handler.
         if (o instanceof Date)
         {
            s = Util.dateToStr(((Date) o), h.getDateFieldFormat(tmc.Definition));
         }
         else if (o instanceof Boolean)
         {
            s = Integer.toString(Util.booleanToInt(((Boolean) o)));
         }
         h.setSqlPreparedStatementFormat(pstmt, colNo, s, theSQLParamTypeId);
    }

    /**
     * Wraps the single object in a one-element list so that it goes through the same batch path as
     * insertObjects.
     */
    public static <T> void insertObject(final Connection conn, final Class<T> typeKey, final String theSchema, final String theTable, final T theObject)
        throws ApplicationException
    {
        insertObjects(conn, typeKey, theSchema, theTable, new ArrayList<T>(Arrays.asList(theObject)));
    }

    /**
     * Inserts each object as one batched row. When the table has a primary key, the statement is
     * an insert-select that adds nothing if a row with the same key already exists, so a duplicate
     * is skipped instead of raising a key violation.
     */
    @SuppressFBWarnings
    (
        value = "SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING",
        justification = "Prepared statement uses bind variables. Called by trusted code and no SQL injection risk"
    )
    @SuppressWarnings("resource")
    public static <T> void insertObjects(final Connection conn, final Class<T> typeKey, final String theSchema, final String theTable, final List<T> theObjects)
        throws ApplicationException
    {
        DbHandlerMetadataManager metadataManager = DbHandlerMetadataManager.getInstance();
        DbHandler dbHandler = getDbHandler();

        // The metadata supplies the table's primary-key list; the mapper supplies the columns,
        // each tied to a field of typeKey and to a column definition.
        DbHandlerMetadata metadata = metadataManager.getMetadata(conn, dbHandler, theSchema, theTable);
        DbTableMapper mapper = metadataManager.getMapper(conn, typeKey, theSchema, theTable);

        // Maps each 1-based placeholder position to the parameter type the handler chose, so that
        // binding later uses the same type the SQL text was built for.
        Map<Integer, Integer> parameterMap = new HashMap<Integer, Integer>();
        int paramCnt = 1;

        StringBuilder baseSQL = new StringBuilder();
        baseSQL.append("insert into ");
        baseSQL.append(dbHandler.getTableReference(theSchema, theTable));
        baseSQL.append(" (");
        String prefix = "";
        for (DbTableMapperColumn tmc : mapper.Columns.values())
        {
            // Transient fields are left out of the column list; the value loop below skips them in
            // the same way, which keeps column names and placeholders aligned.
            if (Modifier.isTransient(tmc.objectProperty.getModifiers()))
            {
                continue;
            }
            baseSQL.append(prefix);
            baseSQL.append(tmc.ColumnName);
            prefix = ",";
        }
        if (metadata.getPkList().size() > 0)
        {
            // With a key, the values come from a select so that a where clause can suppress the
            // row; without a key it is a plain values list.
            baseSQL.append(") select ");
        }
        else
        {
            baseSQL.append(") values (");
        }
        prefix = "";
        for (DbTableMapperColumn tmc : mapper.Columns.values())
        {
            if (Modifier.isTransient(tmc.objectProperty.getModifiers()))
            {
                continue;
            }
            baseSQL.append(prefix);
            // The handler returns the placeholder text, which may wrap the parameter in a
            // conversion, together with its bind type.
            DbPreparedStatementParam dbpsp = dbHandler.getSqlPreparedStatementFormat(tmc.Definition);
            baseSQL.append(dbpsp.getSQL());
            parameterMap.put(paramCnt, dbpsp.getParamType());
            paramCnt++;
            prefix = ",";
        }

        if (metadata.getPkList().size() > 0)
        {
            // Only insert the row when no row with the same primary key exists
            baseSQL.append(" ");
            // Example for table T with key A and column B: with the exists preference the text is
            // insert into T (A,B) select p1,p2, then the handler's no-table text, then where not
            // exists (select 1 from T where A = p3). Otherwise it is insert into T (A,B) select
            // p1,p2 from T where A = p3 having count(1) = 0. Position 3 binds A's value a second
            // time.
            if (dbHandler.getPreferExistsStatement())
            {
                baseSQL.append(dbHandler.getNoTable());
                baseSQL.append(" where not exists (");
                baseSQL.append("select 1 ");
            }
            baseSQL.append(" from ");
            baseSQL.append(dbHandler.getTableReference(theSchema, theTable));
            baseSQL.append(" where ");
            prefix = "";
            for (DbTableMapperColumn tmc : mapper.Columns.values())
            {
                // Key columns are taken from the column definitions in mapper order, not from the
                // metadata key list; the binding loop below uses the same test and the same order.
                if (tmc.Definition.getIsPrimaryKey())
                {
                    baseSQL.append(prefix);
                    baseSQL.append(tmc.ColumnName);
                    baseSQL.append(" = ");
                    DbPreparedStatementParam dbpsp = dbHandler.getSqlPreparedStatementFormat(tmc.Definition);
                    baseSQL.append(dbpsp.getSQL());
                    parameterMap.put(paramCnt, dbpsp.getParamType());
                    paramCnt++;
                    prefix = " and ";
                }
            }
            if (dbHandler.getPreferExistsStatement())
            {
                baseSQL.append(")");
            }
            else
            {
                // An aggregate without group by yields exactly one row when no existing row
                // matches and none when one does, so the select supplies a row only for a new key.
                baseSQL.append(" having count(1) = 0");
            }
        }
        else
        {
            baseSQL.append(")");
        }
        PreparedStatement pstmt = null;
        try (PreparedStatement pstmtX = conn.prepareStatement(baseSQL.toString());)
        {
            pstmt = pstmtX;
            for (Object o : theObjects)
            {
                // Positions restart at 1 for each object: first every non-transient column, then
                // the key columns again for the existence check, matching the order in which the
                // SQL was built.
                paramCnt = 1;
                for (DbTableMapperColumn tmc : mapper.Columns.values())
                {
                    if (!Modifier.isTransient(tmc.objectProperty.getModifiers()))
                    {
                        setPreparedStatementValue(pstmt, tmc, paramCnt, dbHandler, o, parameterMap.get(paramCnt).intValue());
                        paramCnt++;
                    }
                }
                for (DbTableMapperColumn tmc : mapper.Columns.values())
                {
                    if (tmc.Definition.getIsPrimaryKey())
                    {
                        setPreparedStatementValue(pstmt, tmc, paramCnt, dbHandler, o, parameterMap.get(paramCnt).intValue());
                        paramCnt++;
                    }
                }
                // Nothing is sent until executeBatch, so a failure while binding any object stops
                // the whole list. Nothing here commits the insert.
                pstmt.addBatch();
            }
            pstmt.executeBatch();
        }
        catch (Exception e)
        {
            Util_Logger.error(logger, "Error inserting records into database: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the update count for the single object, taken from the first element of the batch
     * result.
     */
    public static <T> int updateObject(final Connection conn, final Class<T> typeKey, final String theSchema, final String theTable, final T theObject)
            throws ApplicationException
    {
        return updateObjects(conn, typeKey, theSchema, theTable, new ArrayList<T>(Arrays.asList(theObject)))[0];
    }

    /**
     * Updates each object's row, matched on the table's key columns, and sets every non-transient
     * mapped column, key columns included. Returns the batch counts in the same order as
     * theObjects.
     */
    @SuppressFBWarnings
    (
        value = "SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING",
        justification = "Prepared statement uses bind variables. Called by trusted code and no SQL injection risk"
    )
    @SuppressWarnings("resource")
    public static <T> int[] updateObjects(final Connection conn, final Class<T> typeKey, final String theSchema, final String theTable, final List<T> theObjects)
        throws ApplicationException
    {
        // If preparing or executing fails, Util_Logger.error throws, so no null result is returned.
        int[] rowsUpdated = null;
        DbHandlerMetadataManager metadataManager = DbHandlerMetadataManager.getInstance();
        DbHandler dbHandler = getDbHandler();

        DbHandlerMetadata metadata = metadataManager.getMetadata(conn, dbHandler, theSchema, theTable);
        DbTableMapper mapper = metadataManager.getMapper(conn, typeKey, theSchema, theTable);

        Map<Integer, Integer> parameterMap = new HashMap<Integer, Integer>();
        int paramCnt = 1;

        StringBuilder baseSQL = new StringBuilder();
        baseSQL.append("update ");
        baseSQL.append(dbHandler.getTableReference(theSchema, theTable));
        baseSQL.append(" set ");
        String prefix = "";
        for (DbTableMapperColumn tmc : mapper.Columns.values())
        {
            if (Modifier.isTransient(tmc.objectProperty.getModifiers()))
            {
                continue;
            }
            baseSQL.append(prefix);
            baseSQL.append(tmc.ColumnName);
            baseSQL.append(" = ");
            DbPreparedStatementParam dbpsp = dbHandler.getSqlPreparedStatementFormat(tmc.Definition);
            baseSQL.append(dbpsp.getSQL());
            parameterMap.put(paramCnt, dbpsp.getParamType());
            paramCnt++;
            prefix = ",";
        }

        if (metadata.getPkList().size() > 0)
        {
            baseSQL.append(" where ");
            prefix = "";
            // Key columns come from the metadata list and are looked up by that name in the
            // mapper's columns.
            for (String col : metadata.getPkList())
            {
                baseSQL.append(prefix);
                baseSQL.append(col);
                baseSQL.append(" = ");
                DbPreparedStatementParam dbpsp = dbHandler.getSqlPreparedStatementFormat(mapper.Columns.get(col).Definition);
                baseSQL.append(dbpsp.getSQL());
                parameterMap.put(paramCnt, dbpsp.getParamType());
                paramCnt++;
                prefix = " and ";
            }
        }
        else
        {
            // A table with no key gives no where clause that could target single rows, so it is
            // reported as an error.
            Util_Logger.error(logger, "Unable to update table " + theTable + ", it has no primary or unique key");
        }
        PreparedStatement pstmt = null;
        try (PreparedStatement pstmtX = conn.prepareStatement(baseSQL.toString());)
        {
            pstmt = pstmtX;
            for (Object o : theObjects)
            {
                // The binding order mirrors the SQL: set-clause columns first, then key columns.
                // For example, with A as the key and B a second column, the positions are 1=A,
                // 2=B, 3=A.
                paramCnt = 1;
                for (DbTableMapperColumn tmc : mapper.Columns.values())
                {
                    if (Modifier.isTransient(tmc.objectProperty.getModifiers()))
                    {
                        continue;
                    }
                    setPreparedStatementValue(pstmt, tmc, paramCnt, dbHandler, o, parameterMap.get(paramCnt));
                    paramCnt++;
                }

                if (metadata.getPkList().size() > 0)
                {
                    for (String col : metadata.getPkList())
                    {
                        DbTableMapperColumn tmc = mapper.Columns.get(col);
                        // A key column with no mapped field cannot be bound, so the whole batch is
                        // abandoned before anything is sent.
                        if (tmc != null)
                        {
                            setPreparedStatementValue(pstmt, tmc, paramCnt, dbHandler, o, parameterMap.get(paramCnt));
                            paramCnt++;
                        }
                        else
                        {
                            throw new Exception("Unable to map primary key column " + col + " for table " + theTable);
                        }
                    }
                }
                pstmt.addBatch();
            }
            // Each array element is the count for the object at the same index; a driver may
            // report Statement.SUCCESS_NO_INFO instead of a number.
            rowsUpdated = pstmt.executeBatch();
        }
        catch (Exception e)
        {
            Util_Logger.error(logger, "Error updating records into database: " + e.getMessage(), e);
        }
        return rowsUpdated;
    }

    /**
     * The returned count is the update count, so it is 0 or SUCCESS_NO_INFO when the row was
     * inserted instead of updated.
     */
    public static <T> int upsertObject(final Connection conn, final Class<T> typeKey, final String theSchema, final String theTable, final T theObject)
        throws ApplicationException
    {
        return upsertObjects(conn, typeKey, theSchema, theTable, new ArrayList<T>(Arrays.asList(theObject)))[0];
    }

    /**
     * Runs the update batch first, then inserts only the objects whose update reported no row
     * touched.
     */
    public static <T> int[] upsertObjects(final Connection conn, final Class<T> typeKey, final String theSchema, final String theTable, final List<T> theObjects)
        throws ApplicationException
    {
        int[] rowsProcessed = updateObjects(conn, typeKey, theSchema, theTable, theObjects);

        List<T> rowsToInsert = new ArrayList<T>();

        // If the update failed, updateObjects has thrown an ApplicationException and nothing is
        // inserted.
        for (int i = 0; i < rowsProcessed.length; i++)
        {
            // SUCCESS_NO_INFO is treated like zero because the real count is unknown; on a keyed
            // table the insert then adds nothing if the row did exist. For example, counts [1, 0,
            // -2] send the second and third objects to insertObjects.
            if ((rowsProcessed[i] == 0) || (rowsProcessed[i] == Statement.SUCCESS_NO_INFO))
            {
                rowsToInsert.add(theObjects.get(i));
            }
        }
        if (rowsToInsert.size() > 0)
        {
            insertObjects(conn, typeKey, theSchema, theTable, rowsToInsert);
        }
        // The returned array holds the update counts, so inserted rows still show 0 or
        // SUCCESS_NO_INFO.
        return rowsProcessed;
    }

    /**
     * Convenience form for SQL that has no parameters to bind.
     */
    public static <T> List<T> selectObjects(final Connection conn, final Class<T> typeKey, final String theSchema, final String theTable, final String theSQL)
        throws ApplicationException
    {
        return selectObjects(conn, typeKey, theSchema, theTable, theSQL, null);
    }

    /**
     * Runs theSQL and builds a new typeKey instance for each row through its no-argument
     * constructor, copying each result column whose name matches a mapped column into that
     * column's field.
     */
    @SuppressWarnings({ "resource", "unchecked", "rawtypes" })
    public static <T> List<T> selectObjects(final Connection conn, final Class<T> typeKey, final String theSchema, final String theTable, final String theSQL, final DbQuerySetParams p)
            throws ApplicationException
    {
        List<T> list = new ArrayList<T>();
        DbHandlerMetadataManager metadataManager = DbHandlerMetadataManager.getInstance();
        DbTableMapper mapper = metadataManager.getMapper(conn, typeKey, theSchema, theTable);

        PreparedStatement pstmt = null;
        ResultSet rset = null;
        try (PreparedStatement pstmtX = conn.prepareStatement(theSQL);)
        {
            pstmt = pstmtX;
            if (p != null)
            {
                p.setParameters((PreparedStatement) pstmt);
            }
            try (ResultSet rsetX = pstmt.executeQuery();)
            {
                rset = rsetX;
                ResultSetMetaData rsmd = rset.getMetaData();

                List<DbTableMapperColumn> outputMeta = new ArrayList<DbTableMapperColumn>();
                // The column-to-field match is worked out once from the result metadata rather
                // than per row. Names are compared ignoring case, and result columns with no
                // mapped field are ignored, so both select * and partial selects can be mapped.
                for (int i = 1; i <= rsmd.getColumnCount(); i++)
                {
                    String colName = rsmd.getColumnName(i);
                    for (DbTableMapperColumn col : mapper.Columns.values())
                    {
                        if (colName.equalsIgnoreCase(col.ColumnName) && (col.objectProperty != null))
                        {
                            outputMeta.add(col);
                        }
                    }
                }

                while (rset.next())
                {
                    // getDeclaredConstructor needs a no-argument constructor; if there is none,
                    // the exception reaches the catch below.
                    T obj = typeKey.getDeclaredConstructor().newInstance();
                    for (DbTableMapperColumn col : outputMeta)
                    {
                        if (col.objectProperty.getType() == String.class)
                        {
                            // Values are read by the mapped column name rather than by position.
                            col.objectProperty.set(obj,rset.getString(col.ColumnName));
                        }
                        else if (col.objectProperty.getType() == java.util.Date.class)
                        {
                            // Dates are read as timestamps so the time of day is kept; a SQL NULL
                            // leaves the field at its default.
                            java.sql.Timestamp ts = rset.getTimestamp(col.ColumnName);
                            if (ts != null)
                            {
                                col.objectProperty.set(obj, new Date(ts.getTime()));
                            }
                        }
                        else if (col.objectProperty.getType() == int.class)
                        {
                            // A primitive int gets 0 from a SQL NULL, whereas the Integer branch
                            // below checks wasNull and leaves that field null.
                            col.objectProperty.setInt(obj, rset.getInt(col.ColumnName));
                        }
                        else if (col.objectProperty.getType() == Integer.class)
                        {
                            int i = rset.getInt(col.ColumnName);
                            if (!rset.wasNull())
                            {
                                col.objectProperty.set(obj, i);
                            }
                        }
                        else if (col.objectProperty.getType() == long.class)
                        {
                            col.objectProperty.setLong(obj, rset.getLong(col.ColumnName));
                        }
                        else if (col.objectProperty.getType().isEnum())
                        {
                            String enumName = rset.getString(col.ColumnName);
                            // Stored text must equal an enum constant name exactly; a null column
                            // leaves the field unset, and an unknown name throws, is logged and
                            // thrown on below.
                            if (enumName != null)
                            {
                                col.objectProperty.set(obj, Enum.valueOf((Class) col.objectProperty.getType(), enumName));
                            }
                        }
                        else if (col.objectProperty.getType() == boolean.class)
                        {
                            // Booleans are stored as integers, mirroring Util.booleanToInt on the
                            // write side; a SQL NULL reads as 0 here before Util.intToBoolean
                            // converts it.
                            col.objectProperty.setBoolean(obj, Util.intToBoolean(rset.getInt(col.ColumnName)));
                        }
                        else if (col.objectProperty.getType() == Boolean.class)
                        {
                            int i = rset.getInt(col.ColumnName);
                            if (!rset.wasNull())
                            {
                                col.objectProperty.set(obj, Util.intToBoolean(i));
                            }
                        }
                        else
                        {
                            // Any other field type takes the driver's object as it is; Field.set
                            // throws IllegalArgumentException when that value cannot be assigned,
                            // and the error goes to the catch below.
                            col.objectProperty.set(obj, rset.getObject(col.ColumnName));
                        }
                    }
                    list.add(obj);
                }
            }
        }
        catch (Exception e)
        {
            Util_Logger.error(logger, "error selecting data from database: " + e.getMessage(), e);
        }
        return list;
    }

    /**
     * Form for SQL without parameters; mapping each row is left entirely to the reader f.
     */
    public static <T> List<T> selectObjects(final Connection conn, final String theSQL, final DbQueryResultsReader<T> f) throws ApplicationException
    {
        return selectObjects(conn, theSQL, null, f);
    }

    /**
     * Binds parameters through p when one is given, then calls f once per row and adds each result
     * in row order. The reader must read only the current row, since moving the cursor would skip
     * rows.
     */
    @SuppressWarnings("resource")
    public static <T> List<T> selectObjects(final Connection conn, final String theSQL, final DbQuerySetParams p, final DbQueryResultsReader<T> f) throws ApplicationException
    {
        List<T> list = new ArrayList<T>();
        PreparedStatement pstmt = null;
        ResultSet rset = null;

        try (PreparedStatement pstmtX = conn.prepareStatement(theSQL);)
        {
            pstmt = pstmtX;
            if (p != null)
            {
                p.setParameters((PreparedStatement) pstmt);
            }
            try (ResultSet rsetX = pstmt.executeQuery();)
            {
                rset = rsetX;
                while (rset.next())
                {
                    list.add(f.loadFromRset(rset));
                }
                rset.close();
                rset = null;
            }
        }
        catch (Exception e)
        {
            Util_Logger.error(logger, "error selecting data from database: " + e.getMessage(), e);
        }
        return list;
    }

    /**
     * Returns null for a SQL NULL, which is detected with wasNull after the read; otherwise it
     * converts the timestamp to a java.util.Date, keeping the milliseconds.
     */
    public static java.util.Date readDate(ResultSet rset, String colName) throws SQLException
    {
        Timestamp t = rset.getTimestamp(colName);
        if (rset.wasNull())
        {
           return null;
        }
        return new java.util.Date(t.getTime());
    }

    @SuppressFBWarnings
    (
        value = "DE_MIGHT_IGNORE",
        justification = "Do not need to report exception closing CsvWriter under error conditions. This class does not implement Closeable interface"
    )
    public static int tableExport(final Connection conn, final String theTableName, final String theWhereClause, final String theOrderClause, final PrintWriter pw)
        throws ApplicationException
    {
        int c = 0;
        CsvWriter cw = null;
        ResultSetMetaData rsmd = null;
        try
        {
            // The table name and both clauses are pasted into the SQL as text, so each must be a
            // valid SQL fragment for this database.
            String s = "select * from " + theTableName;
            if (!Util.isBlank(theWhereClause))
            {
                s += " where " + theWhereClause;
            }
            if (!Util.isBlank(theOrderClause))
            {
                s += " order by " + theOrderClause;
            }
            try (Statement stmtX = conn.createStatement();
                 ResultSet rsetX = stmtX.executeQuery(s);)
            {
                cw = new CsvWriter(pw);
                rsmd = rsetX.getMetaData();

                cw.put("I");
                cw.put("");
                cw.put(theTableName);
                for (int i=1;i<=rsmd.getColumnCount();i++)
                {
                    cw.put(rsmd.getColumnName(i));
                }
                cw.nl();
                c++;
                while (rsetX.next())
                {
                    cw.put("D");
                    cw.put("");
                    cw.put(theTableName);
                    for (int i=1;i<=rsmd.getColumnCount();i++)
                    {
                        if ((rsmd.getColumnType(i) == Types.DATE) || (rsmd.getColumnType(i) == Types.TIME) || (rsmd.getColumnType(i) == Types.TIMESTAMP))
                        {
                            // DATE, TIME and TIMESTAMP columns all go through getTimestamp with a
                            // fixed day-first format, so exports do not depend on the configured
                            // date formats.
                            cw.put(Util.dateToStr(rsetX.getTimestamp(i), "dd/MM/yyyy HH:mm:ss"));
                        }
                        else
                        {
                            cw.put(rsetX.getString(i));
                        }
                    }
                    cw.nl();
                    c++;
                }
                // On success the writer is flushed but not closed, which leaves pw open for the
                // caller.
                cw.flush();
            }
        }
        catch (Exception e)
        {
            // On failure the CsvWriter is closed, ignoring any error from the close, before the
            // original error is reported.
            if (cw != null)
            {
                try
                {
                    cw.close();
                }
                catch (Exception ex)
                {
                }
            }
            Util_Logger.error(logger, "Error exporting " + theTableName + ": " + e.getMessage(), e);
        }
        return c;
    }
    /**
     * The same export with no where clause, so every row is written.
     */
    @SuppressWarnings("javadoc")
    public static int tableExport(final Connection conn, final String theTableName, final String theOrderClause, final PrintWriter pw) throws ApplicationException
    {
        return tableExport(conn, theTableName, null, theOrderClause, pw);
    }

    /**
     * Runs the SQL script file at path theScript through DbScriptRunner; returns true only when
     * the whole script ran without an exception reaching this method.
     */
    public static boolean runScript(final Connection conn, final String theScript, final String theFullLineDelimiter, final Boolean autoCommit, final boolean ignorePKViolations, final ConfigurationValueResolver cvr, final boolean debug) throws Exception
    {
        boolean ok = false;
        try (FileReader fr = new FileReader(theScript))
        {
            DbScriptRunner sr = new DbScriptRunner(conn, false, true);
            // A blank delimiter keeps the runner's default, just as a null autoCommit below leaves
            // the runner's own commit setting in place.
            if (!Util.isBlank(theFullLineDelimiter))
            {
                sr.setFullLineDelimiter(theFullLineDelimiter);
            }
            // ignorePKViolations, cvr and debug are passed straight to the runner, so their effect
            // is decided there.
            sr.setIgnorePKViolations(ignorePKViolations);
            sr.setVariableResolver(cvr);
            sr.setDebug(debug);
            if (autoCommit != null)
            {
                sr.setAutoCommit(autoCommit);
            }
            sr.runScript(fr);
            fr.close();
            ok = true;
        }
        catch (Exception e)
        {
            Util_Logger.error(logger, "Error executing script " + theScript + ": " + e.getMessage(), e);
        }
       return ok;
    }
}
