package au.com.dorrodor.Pdr.Loader.Processor;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbHandlerField;
import au.com.dorrodor.Common.Database.DbHandlerMetadata;
import au.com.dorrodor.Common.Database.DbHandlerMetadataManager;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Loader.Config.pdrConfigManager;
import au.com.dorrodor.Pdr.Loader.Config.pdrReportRecord;
import au.com.dorrodor.Pdr.Loader.Config.pdrReportRecordMapping;
import au.com.dorrodor.Pdr.Loader.RowFilters.pdrRowFilterInt;
import au.com.dorrodor.Pdr.Loader.Transforms.pdrFieldTxInt;
import au.com.dorrodor.Pdr.Loader.Transforms.pdrFieldTxNone;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds one Snowflake MERGE that loads staged CSV files into a reporting table. The stage, insert
 * and update SQL are cached in fields and reused by later calls on the same instance.
 */
public class pdrLoaderSQLSnowflakeMergeV1 implements pdrLoaderSQLStagingMergeInt
{

    private static Logger logger = LoggerFactory.getLogger(pdrLoaderSQLSnowflakeMergeV1.class);
    private String itsSQLStage;
    private String itsSQLInsert;
    private String itsSQLUpdate;
    /**
     * Header column names of the current file in file order; position n maps to staged column $n.
     */
    private List<String> itsCsvColumns;

    @Override
    public String getIdentifier()
    {
        return "Snowflake merge v1";
    }

    /**
     * Produces "merge into <table> using (<source>) as src on <key match>". Source columns follow
     * the CSV header order. With primary keys the source is de-duplicated and can keep only each
     * key's latest row; without keys nothing matches.
     */
    private void createPreparedStatementStage(Connection theConnection, DbHandler theDbHandler, pdrReportRecord theReportRecord,
            List<pdrRowFilterInt> theRowFilters, String theStageName, String theStagingFile, boolean isRegexFile) throws Exception
    {
        int fieldId = 1;
        DbHandlerMetadata dbMd = DbHandlerMetadataManager.getInstance().getMetadata(theConnection, theDbHandler,
                theReportRecord.getDestinationSchema(), theReportRecord.getDestinationTable());
        List<String> primaryKeys = dbMd.getPkList();

        boolean hasPk = (primaryKeys.size() > 0);

        // Do we have a time stamp column we should be working with
        String timeStampColumn = null;

        // look for a timestamp-capable row filter
        if (theRowFilters.size() > 0)
        {
            for (pdrRowFilterInt currFlt : theRowFilters)
            {
                // The first row filter with a timestamp column wins; later ones are ignored.
                if (!Util.isBlank(currFlt.getTimestampColumn()))
                {
                    timeStampColumn = currFlt.getTimestampColumn();
                    break;
                }
            }
        }

        StringBuilder sqlStmt = new StringBuilder("");

        sqlStmt.append("merge into ");

        if (!Util.isBlank(theReportRecord.getDestinationSchema()))
            sqlStmt.append(theReportRecord.getDestinationSchema() + ".");
        sqlStmt.append(theReportRecord.getDestinationTable());
        sqlStmt.append(" using (");
        sqlStmt.append("\r\n");
        sqlStmt.append("with src_raw as (select ");

        String colSep = "";
        for (String currCol : itsCsvColumns)
        {
            // find mapping for column
            String srcText = null;
            DbHandlerField currField = dbMd.getColumnList().get(currCol);

            sqlStmt.append(colSep);

            // Get transformer object
            pdrFieldTxInt currTransform = new pdrFieldTxNone();
            // Column mappings match case-insensitively. A column with no mapping keeps
            // pdrFieldTxNone.
            for (pdrReportRecordMapping currRec : theReportRecord.getColumnMapping())
            {
                if (currRec.getDestinationColumn().equalsIgnoreCase(currCol))
                {
                    currTransform = pdrConfigManager.getInstance().getColumnTransform(currRec.getTransformType());
                    break;
                }
            }

            // Map source column to destination column
            srcText = currTransform.getSqlPreparedStatementInsertFormat(theDbHandler, currField).getSQL();

            // Replace the placeholder with the positional column reference of the staged file
            srcText = srcText.replace("?", "$" + fieldId);

            // Every "?" in the transform's SQL becomes the positional reference. For example, a
            // template "upper(?)" on the third header column gives "upper($3)".
            sqlStmt.append(srcText);
            fieldId++;
            sqlStmt.append(" as ");
            sqlStmt.append(currCol);
            colSep = ",";
        }

        sqlStmt.append(" from @");
        sqlStmt.append(theStageName);
        if (isRegexFile)
        {
            sqlStmt.append(" (pattern=>'.*");
            // The name is escaped for the quoted literal before '$' is escaped, so the backslashes
            // added for '$' are not doubled again. The regex then treats each '$' as a literal
            // character instead of an end anchor. Because of the surrounding ".*", the name may
            // match anywhere in the path.
            sqlStmt.append(Util.replaceAll(escapeLiteral(theStagingFile), "$", "\\\\$"));
            sqlStmt.append(".*') ");
        }
        else
        {
            // A single file is addressed by its path, appended unescaped.
            sqlStmt.append("/");
            sqlStmt.append(theStagingFile);
        }
        sqlStmt.append(")");

        sqlStmt.append("\r\n");
        if (hasPk)
        {
            // Get latest values for columns when a timestamp column is provided in configuration
            if (!Util.isBlank(timeStampColumn))
            {
                // Build query to fetch latest values for primary key columns
                sqlStmt.append(",src_latest as (select * from src_raw t");
                // Correlated subquery: it keeps the rows whose timestamp equals the maximum for
                // the same primary key values. Rows tied on that maximum all stay, and the "select
                // distinct" below drops only exact duplicates.
                sqlStmt.append(" where t.");
                sqlStmt.append(timeStampColumn);
                sqlStmt.append(" = ");

                sqlStmt.append(" ( select max(");
                sqlStmt.append(timeStampColumn);
                sqlStmt.append(") from src_raw ");

                // Add logic to join 'outside' subquery table to inner query table to make
                // this sub query a valid
                // only a 'join' for latest column values for identified primary key fields
                String whereClause = " where ";
                for (String currColumn : primaryKeys)
                {
                    sqlStmt.append(whereClause);
                    sqlStmt.append("t.");
                    sqlStmt.append(currColumn);
                    sqlStmt.append(" = src_raw.");
                    sqlStmt.append(currColumn);
                    whereClause = " and ";
                }

                // Closing parenthesis complete sub query
                sqlStmt.append("))");
                sqlStmt.append("\r\n");
                sqlStmt.append("select distinct * from src_latest) as src");
            }
            else
                sqlStmt.append("select distinct * from src_raw) as src");

            String pkSep = " on ";
            for (String pkColumnName : primaryKeys)
            {
                // Find primary key field from destination mapping
                int column = getDestColumnIndex(pkColumnName);
                // A key missing from the CSV header is logged, but its join condition is still
                // written using the key name.
                if (column < 0)
                    Util_Logger.error(logger,
                            "Unable to find data for primary key column " + pkColumnName + " in " + theReportRecord.getDestinationTable());

                sqlStmt.append(pkSep);
                if (!Util.isBlank(theReportRecord.getDestinationSchema()))
                    sqlStmt.append(theReportRecord.getDestinationSchema() + ".");
                sqlStmt.append(theReportRecord.getDestinationTable());
                sqlStmt.append(".");
                sqlStmt.append(pkColumnName);
                sqlStmt.append(" = src.");
                sqlStmt.append(pkColumnName);

                pkSep = " and ";
            }
        }
        else
        {
            // "on 1 = 2" can never match, so every row goes to WHEN NOT MATCHED and any update
            // clause never fires. There is no distinct here, so repeated rows are inserted
            // repeatedly.
            sqlStmt.append("select * from src_raw) as src");
            // Force no possible update matches when no primary key columns have been defined.
            // All data will be appended to the reporting table in this case.
            sqlStmt.append(" on 1 = 2 ");
        }

        this.itsSQLStage = sqlStmt.toString();
        Util_Logger.debug(logger, "SQL Statement stage template: " + sqlStmt.toString());
    }

    /**
     * Create prepared statement for detecting and inserting new records from a staging file into the reporting table
     * 
     * @param theConnection
     *            - SQL connection for metadata collection
     * @param theDbHandler
     *            - SQL handler
     * @param theReportRecord
     *            - record mapping from the configuration
     * @param theStageName
     *            - name of staging location in snowflake ( name )
     * @param theStagingFile
     *            - name of file within snowflake
     * @throws Exception
     */
    private void createPreparedStatementInsert(Connection theConnection, DbHandler theDbHandler, pdrReportRecord theReportRecord,
            List<pdrRowFilterInt> theRowFilters, String theStageName, String theStagingFile, boolean isRegexFile) throws Exception
    {
        // Build SQL for staged data if itsSQLStage has not yet been set
        if (Util.isBlank(itsSQLStage))
            createPreparedStatementStage(theConnection, theDbHandler, theReportRecord, theRowFilters, theStageName, theStagingFile, isRegexFile);

        // Inserts only the header columns; columns absent from the file are left to the table's
        // defaults.
        StringBuilder sqlStmt = new StringBuilder("");

        // Insert new records into destination table
        sqlStmt.append(" WHEN NOT MATCHED THEN INSERT (");
        String delimiter = "";
        for (String nameValue : itsCsvColumns)
        {
            sqlStmt.append(delimiter);
            sqlStmt.append(nameValue);
            delimiter = ",";
        }
        sqlStmt.append(")");

        sqlStmt.append(" VALUES (");
        delimiter = "";
        for (String fieldValue : itsCsvColumns)
        {
            sqlStmt.append(delimiter);
            sqlStmt.append("src.");
            sqlStmt.append(fieldValue);
            delimiter = ",";

        }
        sqlStmt.append(")");

        this.itsSQLInsert = sqlStmt.toString();
        Util_Logger.debug(logger, "SQL Statement insert template: " + sqlStmt.toString());
    }

    /**
     * Create prepared statement for detecting and updating any existing records in the destination table
     * 
     * @param theConnection
     *            - SQL connection
     * @param theDbHandler
     *            - SQL hanlder
     * @param theReportRecord
     *            record mapping from the configuration file
     * @param theRowFilters
     *            - row filters configured for the record
     * @param theStageName
     *            - name of the snowflake stage
     * @param theStagingFile
     *            name of file within snowflake
     * @throws Exception 
     */
    private void createPreparedStatementUpdate(Connection theConnection, DbHandler theDbHandler, pdrReportRecord theReportRecord,
            List<pdrRowFilterInt> theRowFilters, String theStageName, String theStagingFile, boolean isRegexFile) throws Exception
    {
        // Build SQL for staged data if itsSQLStage has not yet been set
        if (Util.isBlank(itsSQLStage))
            createPreparedStatementStage(theConnection, theDbHandler, theReportRecord, theRowFilters, theStageName, theStagingFile, isRegexFile);

        StringBuilder sqlStmt = new StringBuilder();

        // If configured, only update any existing record when a configured timestamp column has a value greater than that of the existing row
        String timestampFieldName = null;
        List<pdrRowFilterInt> theCustomFilters = new ArrayList<pdrRowFilterInt>();
        if (theRowFilters.size() > 0)
        {
            // Stops at the first timestamp filter. SQL-criteria filters listed after it are not
            // collected; those listed before it are.
            for (pdrRowFilterInt currFlt : theRowFilters)
            {
                // timestamp filter
                if (!Util.isBlank(currFlt.getTimestampColumn()))
                {
                    timestampFieldName = currFlt.getTimestampColumn();
                    break;
                }
                // no timestamp, look for field specific filters
                else if (!Util.isBlank(currFlt.getRowSqlCriteria()))
                {
                    theCustomFilters.add(currFlt);
                }
            }
        }

        // Set base update scenario as when there is a pk(s) match between the source and destination tables
        sqlStmt.append(" when matched ");

        if (!Util.isBlank(timestampFieldName))
        {
            // A matched row is updated only when the staged timestamp is strictly newer. If either
            // timestamp is NULL the comparison is not true and the row is left unchanged.
            sqlStmt.append(" and src.");
            sqlStmt.append(timestampFieldName);
            sqlStmt.append(" > ");
            if (!Util.isBlank(theReportRecord.getDestinationSchema()))
                sqlStmt.append(theReportRecord.getDestinationSchema() + ".");
            sqlStmt.append(theReportRecord.getDestinationTable());
            sqlStmt.append(".");
            sqlStmt.append(timestampFieldName);
            sqlStmt.append(" ");
        }
        // Update when row filter entries have matches config in the current row
        // Write string without adding any parsing.
        for (pdrRowFilterInt currFlt : theCustomFilters)
        {
            sqlStmt.append(" and ");
            if (!Util.isBlank(theReportRecord.getDestinationSchema()))
                sqlStmt.append(theReportRecord.getDestinationSchema() + ".");
            sqlStmt.append(theReportRecord.getDestinationTable());
            sqlStmt.append(".");

            // The criteria text is appended verbatim after "<table>.", so it must start with a
            // destination column name. For example, "STATUS = 'OPEN'" becomes "and <table>.STATUS
            // = 'OPEN'".
            sqlStmt.append(currFlt.getRowSqlCriteria());
        }
        sqlStmt.append(" then ");

        sqlStmt.append("UPDATE SET ");
        String delimiter = "";
        // Every header column is overwritten, key columns included.
        for (String columnName : itsCsvColumns)
        {
            sqlStmt.append(delimiter);
            if (!Util.isBlank(theReportRecord.getDestinationSchema()))
                sqlStmt.append(theReportRecord.getDestinationSchema() + ".");
            sqlStmt.append(theReportRecord.getDestinationTable());
            sqlStmt.append(".");
            sqlStmt.append(columnName);
            sqlStmt.append(" = ");
            sqlStmt.append("src.");
            sqlStmt.append(columnName);
            delimiter = ",";
        }

        this.itsSQLUpdate = sqlStmt.toString();
        Util_Logger.debug(logger, "SQL Statement update template: " + sqlStmt.toString());
    }

    /**
     * Escape a value so it stays inside a single quoted SQL string literal
     */
    private static String escapeLiteral(String theValue)
    {
        return theValue.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Get the index of matching name in the csv column list
     * 
     * @param theColumnName
     *            - destination Column name
     * @return index of the matching csv column, or -1 if not found
     */
    private int getDestColumnIndex(String theColumnName)
    {
        int result = -1;

        for (int currCnt = 0; currCnt < itsCsvColumns.size(); currCnt++)
        {
            // The match is case-insensitive with no early exit, so a repeated header name returns
            // its last position.
            if (itsCsvColumns.get(currCnt).equalsIgnoreCase(theColumnName))
                result = currCnt;
        }
        return result;
    }

    /**
     * Execute fully built sql statement from generated templates
     * 
     * @param theConnection
     *            - SQL connection
     * @throws ApplicationException
     *             , SQLException
     */
    private int executeBatch(Connection theConnection) throws ApplicationException, SQLException
    {
        int rowCount = 0;
        // Start by building staging string
        String sqlStmt = this.itsSQLStage;
        // if there are data to process ( insert or update ), add it to statement
        if (!Util.isBlank(this.itsSQLInsert))
            sqlStmt += "\r\n" + this.itsSQLInsert;
        if (!Util.isBlank(this.itsSQLUpdate))
            sqlStmt += "\r\n" + this.itsSQLUpdate;

        // Execute the assembled merge statement
        try (Statement stmt = theConnection.createStatement())
        {
            Util_Logger.debug(logger, "SQL to execute is: " + sqlStmt);
            // Returns the number of rows the merge affected.
            rowCount = stmt.executeUpdate(sqlStmt);

            Util_Logger.debug(logger, "Applied updates to database, " + rowCount + " rows affected");
        }
        return rowCount;
    }

    /**
     * Process staging file or regex pattern to execute an update in to destination file
     * 
     * @param theConnection
     *            - SQL connection
     * @param theStageName
     *            - name of snowflake external stage
     * @param theStagingFile
     *            name of file to process
     * @param theCsvColumns
     *            name of columns in file
     * @throws Exception
     */
    private int processStaging(Connection theConnection, String theStageName, String theStagingFile, boolean isRegexFile, List<String> theCsvColumns)
            throws Exception
    {
        int rowCount = 0;
        // This merge batch algorithm has been written to accept files in the following format
        // BATCH$priority$reportId$tableName$...
        // 1 - BATCH - identifies this file as a batch load file
        // 2 - PRIORITY - used by the merge algorithm to change processing order
        // 3 - reportId - used to identify the internal id of the file
        // 4 - tableName - physical name of table where data from the file will be merged into
        String[] fileNameAttributes = Util.getColumns(theStagingFile, '$');
        // The name layout is BATCH$priority$reportId$table$..., so fields 2 and 3 must exist or
        // this throws. Backslashes are dropped from the id and the table before the config lookup.
        String reportId = fileNameAttributes[2].replace("\\", "");
        String tableName = fileNameAttributes[3].replace("\\", "");
        // Number of dash ( "-" ) characters within string
        int reportVersion = (int) reportId.chars().filter(num -> num == '-').count();
        // if the report id carries a leading prefix, strip off everything up to the first dash
        if (reportVersion > 2)
            reportId = reportId.substring(reportId.indexOf("-") + 1);

        pdrConfigManager theConfigManager = pdrConfigManager.getInstance();

        // The mapping is found by report id, then by table name. Either miss is logged and no
        // merge runs.
        Map<String, pdrReportRecord> reportRecordMap = theConfigManager.getConfig().getReportRecordConfig().get(reportId);
        if (reportRecordMap == null)
            Util_Logger.error(logger, "Unable to identify mapping record for identifier [" + reportId + "] in staging file [" + theStagingFile + "]");
        else
        {
            pdrReportRecord reportRecord = reportRecordMap.get(tableName);
            if (reportRecord == null)
                Util_Logger.error(logger,
                        "Unable to identify mapping record for identifier [" + reportId + "] to table [" + tableName + "] in staging file ["
                                + theStagingFile + "]");
            else
            {
                // Cache the csv column list from this file
                this.itsCsvColumns = theCsvColumns;

                // Build row filter list for use with any time stamp processing
                List<pdrRowFilterInt> rowFilters = new ArrayList<pdrRowFilterInt>();
                for (String currClassName : reportRecord.getRowFilterClass())
                {
                    rowFilters.add(theConfigManager.getRowFilter(currClassName));
                }

                // Get default database handler for SQL statement building
                DbHandler theDbHandler = DbManager.getDbHandler();

                // Run various types of queries depending on filtering and row attribute
                for (String currTxType : Util.getList(reportRecord.getTransactionType(), '-'))
                {
                    // Create the insert prepared statement ready to execute in batch mode when required
                    if (currTxType.equalsIgnoreCase("INSERT"))
                    {
                        createPreparedStatementInsert(theConnection, theDbHandler, reportRecord, rowFilters, theStageName, theStagingFile, isRegexFile);
                    }
                    else if (currTxType.equalsIgnoreCase("UPDATE"))
                    {
                        createPreparedStatementUpdate(theConnection, theDbHandler, reportRecord, rowFilters, theStageName, theStagingFile, isRegexFile);
                    }
                }

                rowCount = executeBatch(theConnection);
            }
        }
        return rowCount;
    }

    /**
     * Process a single file in to the reporting database
     * 
     * @throws ApplicationException
     */
    @Override
    public int processSingleStageFile(Connection theConnection, String theStageName, String theStagingFile, List<String> theCsvColumns)
            throws ApplicationException
    {
        int rowCount = 0;
        try
        {
            Util_Logger.debug(logger, "Processing staging file [" + theStagingFile + "]");

            rowCount = processStaging(theConnection, theStageName, theStagingFile, false, theCsvColumns);

            Util_Logger.debug(logger, "Completed processing of staging file [" + theStagingFile + "]");

        }
        catch (Exception e)
        {
            Util_Logger.error(logger, e, "Error processing staging file [" + theStagingFile + "] to database");
        }
        return rowCount;
    }

    /**
     * Process multiple staging files in to one update
     * 
     * @throws ApplicationException
     */
    @SuppressFBWarnings(value = "SQL_NONCONSTANT_STRING_PASSED_TO_EXECUTE", justification = "Strings are validated prior to this code")
    @Override
    public int processMultipleStageFiles(Connection theConnection, String theStageName, String theStageRegex, String theSampleStagingFile)
            throws ApplicationException
    {
        int rowCount = 0;
        try
        {
            Util_Logger.debug(logger, "Starting processing of staging files from stage [" + theStageRegex + "] with regex [" + theStageRegex + "]");

            List<String> csvColumns = new ArrayList<String>();
            // Build CSV column list
            try (Statement stmt = theConnection.createStatement())
            {
                // Determine the file column list from the header of the sample file
                StringBuilder sqlStmt = new StringBuilder();

                // Columns come from the sample file's header only, so every file matched by the
                // pattern must share its column order.
                sqlStmt.append("select * from TABLE(readcsvheader(BUILD_SCOPED_FILE_URL(@");
                sqlStmt.append(theStageName);
                sqlStmt.append(",'");
                sqlStmt.append(escapeLiteral(theSampleStagingFile));
                sqlStmt.append("')))");

                Util_Logger.debug(logger, "CSV staging column discovery sql is: " + sqlStmt.toString());

                try (ResultSet rs = stmt.executeQuery(sqlStmt.toString()))
                {
                    while (rs.next())
                    {
                        // If several rows come back only the last header is kept. The header is
                        // split on commas, so column names cannot contain commas.
                        csvColumns = Util.getList(rs.getString(1), ',');
                    }
                }
            }

            // The pattern, not the sample file, selects which staged data is merged.
            rowCount = processStaging(theConnection, theStageName, theStageRegex, true, csvColumns);

            Util_Logger.info(logger, "Completed processing of staging files from stage [" + theStageName + "] with pattern [" + theStageRegex + "]");
        }
        catch (Exception e)
        {
            Util_Logger.error(logger, e, "Error merging multiple stages with regex [" + theStageRegex + "] and sample file [" + theSampleStagingFile
                    + "] : " + e.getMessage());
        }
        return rowCount;
    }
}
