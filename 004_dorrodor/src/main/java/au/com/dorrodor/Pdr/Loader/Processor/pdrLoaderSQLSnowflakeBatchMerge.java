package au.com.dorrodor.Pdr.Loader.Processor;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Jobs.LockManager;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Program to take staged files in snowflake and apply them as updates to the reporting database.
 * 
 * This class parses the staged file identifier file names to infer the table name and report ID, and uses these to update
 * the matching rows in the database
 * 
 */
public class pdrLoaderSQLSnowflakeBatchMerge implements Job
{

    private static final String BATCH_MERGE_LOCK = "BATCH_MERGE_LOCK";
    private static Logger logger = LoggerFactory.getLogger(pdrLoaderSQLSnowflakeBatchMerge.class);
    private String itsPatternFilter;

    public void setPatternFilter(String thePatternFilter)
    {
        itsPatternFilter = thePatternFilter;
    }

    /**
     * Get full list of files from a snowflake stage
     */
    @SuppressFBWarnings(value = "RV_RETURN_VALUE_IGNORED", justification = "Return value not required for listing Snowflake stage files")
    private List<pdrLoaderSQLStageFile> getStageFileList(Connection theConnection, String theStageName)
            throws ApplicationException
    {
        List<pdrLoaderSQLStageFile> result = new ArrayList<pdrLoaderSQLStageFile>();
        try (Statement stmt = theConnection.createStatement())
        {
            // The LIST output is read back through result_scan(last_query_id()), so the next query
            // must run on this same session straight after LIST. Any query run in between would
            // change last_query_id.
            stmt.executeQuery("LIST @" + theStageName);

            String sql = "SELECT \"name\",\"size\",\"last_modified\" FROM table(result_scan(last_query_id()))";
            // Only backslash and quote are escaped, so % and _ in the filter still act as LIKE
            // wildcards. The filter may match anywhere in the name.
            if (!Util.isBlank(itsPatternFilter))
            {
                // Escape the filter so it stays inside the string literal
                String escapedFilter = itsPatternFilter.replace("\\", "\\\\").replace("'", "''");
                sql += " where \"name\" like '%" + escapedFilter + "%'";
            }

            try (ResultSet rs = stmt.executeQuery(sql))
            {
                // Get all files in the stage
                while (rs.next())
                {
                    pdrLoaderSQLStageFile fileRecord = new pdrLoaderSQLStageFile();
                    fileRecord.setName(rs.getString("name"));
                    fileRecord.setSize(rs.getLong("size"));
                    fileRecord.setLastModified(rs.getString("last_modified"));

                    // Split file name into its records
                    List<String> fileMeta = Util.getList(fileRecord.getFilename(), '$');

                    // Process any errors determining meta-data carefully
                    try
                    {
                        // Record meta-data into staged file record if the string starts with BATCH
                        if (fileRecord.getFilename().toUpperCase().startsWith("BATCH"))
                        {
                            // Add meta data if the fileMeta structure has the correct number of elements
                            if (fileMeta.size() == 5)
                            {
                                // A valid name has exactly five '$' parts, e.g.
                                // "BATCH$2$R-12-3$ORDERS$x": part 1 is the priority, part 2 the
                                // report mapping and part 3 the destination table. A non-numeric
                                // priority or version throws, and the catch below skips only that
                                // file.
                                fileRecord.setPriority(Integer.parseInt(fileMeta.get(1)));
                                // The version is the number after the last dash of the mapping, so
                                // "R-12-3" gives 3. A mapping with no dash is parsed whole.
                                fileRecord.setReportMapping(fileMeta.get(2));

                                // Parse numeric portion of report mapping as file version
                                fileRecord.setVersion(
                                        Integer.parseInt(fileRecord.getReportMapping().substring(fileRecord.getReportMapping().lastIndexOf("-") + 1)));

                                fileRecord.setDestinationTable(fileMeta.get(3));
                                result.add(fileRecord);
                            }
                            else
                                Util_Logger.warning(logger,
                                        "Ignoring invalid stage file [" + fileRecord.getName() + "] in stage [" + theStageName + "]");
                        }
                    }
                    catch (Exception e)
                    {
                        // A bad name is logged without raising, so one malformed file does not
                        // stop the rest of the listing.
                        Util_Logger.errorNoRaise(logger, e, "Error parsing meta data from stage file [" + fileRecord.getName() + "]: " + e.getMessage());
                    }
                }
            }
        }
        catch (Exception e)
        {
            Util_Logger.error(logger, e, "Detected error finding file sin Snowflake stage [" + theStageName + "]: " + e.getMessage());
        }
        return result;
    }

    /**
     * Process a single batch of files
     */
    private void processBatch(Connection theConnection, String theStageName, List<pdrLoaderSQLStageFile> theStagedBatch)
    {
        try (Statement stmt = theConnection.createStatement())
        {
            // Fetch single file name from the batch and remove folder prefix from name
            String stagedFile = Util.getColumns(theStagedBatch.get(0).getName(), '/')[1];

            // Strip staged file name down to file name for other parts of the loader
            String[] fileParts = Util.getColumns(stagedFile, '$');
            // Keeps the first four '$' fields with a trailing '$', e.g. "BATCH$2$R-12-3$ORDERS$".
            // This prefix is the pattern that picks up every file of the batch, and the first file
            // of the batch serves as the header sample.
            String simpleFileName = fileParts[0] + "$" + fileParts[1] + "$" + fileParts[2] + "$" + fileParts[3] + "$";

            // Merge all staged files matching the batch file name prefix, using the first file as sample
            pdrLoaderSQLBuilderFactory.getInstance().getHandler().getMergeImplementation().processMultipleStageFiles(theConnection,
                    theStageName, simpleFileName, stagedFile);

            // Commit changes to database in single transaction
            theConnection.commit();

            // Clean up each staging file
            for (pdrLoaderSQLStageFile currFile : theStagedBatch)
            {
                // Files are removed only after the merge has been committed, so a failed merge
                // leaves them in the stage for the next run. The path is a quoted literal, so its
                // backslashes and quotes are escaped.
                stmt.execute("REMOVE '@" + currFile.getName().replace("\\", "\\\\").replace("'", "''") + "'");
                Util_Logger.debug(logger, "Cleaned up staging file [" + currFile.getName() + "]");
            }

            // Commit deletion of staged files
            theConnection.commit();
        }
        catch (Exception e)
        {
            // Roll back any changes made
            try
            {
                // Rollback covers only work that is not yet committed. If a REMOVE fails, the
                // merge commit above stands and the remaining files stay staged. Errors are
                // logged, not raised, so later batches still run.
                theConnection.rollback();
            }
            catch (Exception e1)
            {
            }
            Util_Logger.errorNoRaise(logger, e, "Detected error processing batch: %s", e.getMessage());
        }
    }

    /**
     * Process files from a Snowflake stage, and apply them to the reporting database one batch at a time
     */
    private void mergeFromStage(String theStageName)
    {
        Connection dbConn = null;

        try
        {
            Util_Logger.info(logger, "Starting merge from stage [" + theStageName + "]"
                    + (itsPatternFilter != null ? " with pattern " + "[%" + itsPatternFilter + "%]" : ""));

            // Get reporting database connection
            dbConn = DbManager.getDbConnection();

            // Build list of files in stage, along with priority and version number
            List<pdrLoaderSQLStageFile> stageFileList = getStageFileList(dbConn, theStageName);

            // Sort list of files by priority, table and version, in descending order
            Collections.sort(stageFileList, Comparator.comparing(pdrLoaderSQLStageFile::getPriority)
                    .thenComparing(pdrLoaderSQLStageFile::getDestinationTable).thenComparing(pdrLoaderSQLStageFile::getVersion).reversed());

            // Process file list, one batch at a time, applying each to the target database
            pdrLoaderSQLStageFile prevFile = null;
            // reversed() applies to the whole comparator chain, so priority, table name and
            // version are all descending: highest priority first, then tables in reverse name
            // order, and within one table the highest version first.
            List<pdrLoaderSQLStageFile> records = new ArrayList<pdrLoaderSQLStageFile>();
            for (pdrLoaderSQLStageFile currFile : stageFileList)
            {
                // A batch closes when priority, destination table or report mapping differs from
                // the previous file. Table and mapping are compared case-insensitively. Grouping
                // looks only at the previous file, so it relies on the sort keeping such files
                // next to each other.
                boolean processBatch = false;
                /*
                 * Determine if we are starting a clean batch of file updates on;
                 * - First file to handle
                 * - Change in priority between files
                 * - Change in target table
                 * - Change in report mapping
                 */
                if (prevFile == null)
                {
                    // Always add single file of no previous file exists
                    records.add(currFile);
                }
                else if (currFile.getPriority() != prevFile.getPriority())
                    processBatch = true;
                else if (!currFile.getDestinationTable().equalsIgnoreCase(prevFile.getDestinationTable()))
                    processBatch = true;
                else if (!currFile.getReportMapping().equalsIgnoreCase(prevFile.getReportMapping()))
                    processBatch = true;
                else
                {
                    // File has the same priority, target table and report mapping as previous file, add to existng processing list
                    records.add(currFile);
                }

                // Handle start of new batch
                if (processBatch)
                {
                    // Process current batch
                    processBatch(dbConn, theStageName, records);

                    // Create new list of file names for next batch and add current file as first record
                    records = new ArrayList<pdrLoaderSQLStageFile>();
                    // The file that triggered the change is not part of the batch just processed;
                    // it opens the new batch.
                    records.add(currFile);
                }

                prevFile = currFile;
            }

            // Process remaining batch, if available
            if (records.size() > 0)
                processBatch(dbConn, theStageName, records);

            Util_Logger.info(logger, "Completed merge from stage [" + theStageName + "]");
        }
        catch (Exception e)
        {
            Util_Logger.errorNoRaise(logger, e, "Error performing merge from staged files: " + e.getMessage());
        }
        finally
        {
            // Release database connection
            DbManager.freeDbConnection(dbConn);
        }
    }

    /**
     * Runs only if BATCH_MERGE_LOCK can be added, so an overlapping trigger skips this run instead
     * of running at the same time.
     */
    public void execute(JobExecutionContext context) throws JobExecutionException
    {
        // Acquire the job lock
        LockManager theLockMgr = LockManager.getInstance();

        // Do not run the job if the job's lock exists
        if (theLockMgr.addTask(BATCH_MERGE_LOCK))
        {
            try
            {
                // Merge staged files into database
                mergeFromStage(pdrLoaderSQLBuilderSnowflake.getStageName());
            }
            finally
            {
                // Released in finally, so a failed merge cannot leave the lock held and block
                // later runs.
                theLockMgr.deleteTask(BATCH_MERGE_LOCK);
            }
        }
        else
            Util_Logger.info(logger, "Skipping staged file batch merge, process is a;ready in progress");
    }
}
