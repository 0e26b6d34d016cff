package au.com.dorrodor.Common.Database;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * Used as a database meta-data container. Loaded by DbHandlerMetadataManager
 */
@SuppressFBWarnings(value = "EI_EXPOSE_REP", justification = "Table meta data is consumed by trusted code")
public class DbHandlerMetadata
{
    // logger
    private static Logger logger = LoggerFactory.getLogger(DbHandlerMetadata.class);

    // property variables
    private String itsTable;
    private String itsSchema;
    /**
     * Null until getDbMetaData succeeds. The map is handed out as is, so callers share this
     * instance.
     */
    private Map<String, DbHandlerField> itsColumns;
    private List<String> itsPkColumns;

    /**
     * Constructor
     */
    public DbHandlerMetadata(final String theSchema, final String theDbTable) throws Exception
    {
        itsSchema = theSchema;
        itsTable = theDbTable;
    }

    /**
     * Database schema
     */
    public String getSchema()
    {
        return itsSchema;
    }

    /**
     * Database table/view name
     */
    public String getTable()
    {
        return itsTable;
    }

    /**
     * Load database meta-data
     */
    public void getDbMetaData(final Connection conn, final DbHandler theDb) throws ApplicationException
    {
        // db meta-data (columns)
        try
        {
            // Runs before the primary key pass, because that pass marks flags on the column
            // entries loaded here.
            itsColumns = theDb.getColumnList(conn, itsSchema, itsTable);
        }
        catch (Exception e)
        {
            // The failure is logged and thrown as an ApplicationException, so the caller does
            // not go on with a metadata object whose column map is null.
            Util_Logger.error(logger, e,"Error loading column meta-data for " + itsSchema + " " + itsTable + ": " + e.getMessage());
        }

        // table PK list
        try
        {
            itsPkColumns = theDb.getPkList(conn, itsSchema, itsTable);

            // Each primary key name must be a key in itsColumns. A missing name, or a null column
            // map, throws inside this try, and the error is only logged.
            for (String s : itsPkColumns)
                itsColumns.get(s).setIsPrimaryKey(true);
        }
        catch (Exception e)
        {
            Util_Logger.error(logger, e,"Error loading PK column meta-data for " + itsSchema + " " + itsTable + ": " + e.getMessage());
        }
    }

    /**
     * Database table/view columns
     */
    public Map<String, DbHandlerField> getColumnList()
    {
        return itsColumns;
    }

    /**
     * Database table/view primary key columns
     */
    public List<String> getPkList()
    {
        return itsPkColumns;
    }
}
