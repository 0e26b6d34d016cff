/*
 * Looks for rows that share the same primary key in each active destination table from the report
 * configuration, and writes a plain-text pass/fail report. performDataCheck first collects one
 * configuration record per distinct destination table, optionally narrowed by a name filter, and
 * sorts them by table name. It then runs one grouping query per table over that table's primary
 * key columns and writes any duplicate key groups to a temporary detail file. Next it writes the
 * final report in the temp directory: a summary header, the detail file's contents when a table
 * failed, and the list of passed tables. Finally it moves the report into the data report
 * directory. The constructor reads directories and identifiers once, and the Quartz execute entry
 * point runs the check with no filter.
 */
package au.com.dorrodor.Pdr.Loader.Recovery;

import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbHandlerMetadataManager;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.TimeManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Loader.Config.pdrConfigManager;
import au.com.dorrodor.Pdr.Loader.Config.pdrReportRecord;
import au.com.dorrodor.Pdr.Loader.IO.pdrLoaderDataIOManager;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class pdrDataCheckThread implements Job
{
    private static Logger logger = LoggerFactory.getLogger(pdrDataCheckThread.class);

    private String itsDataReportDir;
    private String itsTempDir;
    private String itsInstanceIdentifier;
    private String itsParticipantIdentifier;

    /**
     * Configuration and the IO provider's temp directory are read here, and any failure propagates
     * out of construction rather than being logged.
     */
    public pdrDataCheckThread()
            throws Exception
    {
        ConfigurationManager aCm = ConfigurationManager.getInstance();

        // The finished report goes to the current working directory when data_report_dir is not
        // configured.
        itsDataReportDir = aCm.getProperty("data_report_dir", ".");
        itsTempDir = pdrLoaderDataIOManager.getInstance().getProvider().getTempDir();
        itsInstanceIdentifier =aCm.getProperty("instance_identifier");
        itsParticipantIdentifier = aCm.getProperty("participant_identifier");
    }

    /**
     * A null filter selects every active table. A non-null filter keeps only tables whose
     * destination name matches an entry, ignoring case, so an empty list tests nothing. Errors are
     * logged and not rethrown, and the method returns null if one happens before the final report
     * path is assigned.
     */
    @SuppressFBWarnings(value={"SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING","SQL_NONCONSTANT_STRING_PASSED_TO_EXECUTE"},
                        justification="Dynamic SQL is a necessity for functionality. The SQL is built from internal configuration variables. No material SQL injection risk")
    public String performDataCheck(List<String> theTablesFilter)
    {
        String aReportFileWithPath = null;
        Connection aDbConnection = null;

        try
        {
            Util_Logger.info(logger, "Starting data check analysis");

            List<pdrReportRecord> aTablesToTest = new ArrayList<>();

            Map<String, Map<String, pdrReportRecord> > aReportConfig =
                    pdrConfigManager.getInstance().getConfig().getReportRecordConfig();

            for (Map<String, pdrReportRecord> aCodeConfig : aReportConfig.values())
            {
                for (pdrReportRecord aRec : aCodeConfig.values())
                {
                    if (aRec.getIsActive() == true)
                    {
                        boolean aIncludeInList = true;

                        if (theTablesFilter != null)
                        {
                            // A non-null filter starts each record as excluded, and only a
                            // case-insensitive name match brings it back in.
                            aIncludeInList = false;
                            for (String aFilter : theTablesFilter)
                            {
                                if (aRec.getDestinationTable().equalsIgnoreCase(aFilter))
                                {
                                    aIncludeInList = true;
                                    break;
                                }
                            }
                        }

                        if (aIncludeInList)
                        {
                            // we need to check if we have this destination table more than once
                            boolean aFound = false;
                            // Several configuration records can share a destination table, and
                            // only the first one seen is kept. Only the table name is compared,
                            // ignoring case, so the same name under two schemas is tested once.
                            for (pdrReportRecord aFndTab : aTablesToTest)
                            {
                                if (aRec.getDestinationTable().equalsIgnoreCase(aFndTab.getDestinationTable()))
                                {
                                    aFound = true;
                                    break;
                                }
                            }

                            if (aFound == false)
                            {
                                aTablesToTest.add(aRec);
                            }
                        }
                    }
                }
            }

            Util_Logger.info(logger, "Detected [" + aTablesToTest.size() + "] tables for data check analysis");

            // sort the list so the report is nicer
            aTablesToTest.sort((theRec1, theRec2) -> theRec1.getDestinationTable().compareTo(theRec2.getDestinationTable()));

            DbHandlerMetadataManager aMetadataManager = DbHandlerMetadataManager.getInstance();
            DbHandler aDbHandler = DbManager.getDbHandler();

            Date aCurrDate = TimeManager.getCurrDate();

            // The temporary detail file collects duplicate rows for all tables. It is later copied
            // into the final report and then deleted.
            String aReportFileName = itsTempDir + "/data_report_" + Util.dateToStr(aCurrDate, "yyyyMMddHHmmss") + "_detail.txt";

            int aTablesFailed = 0;
            List<String> aTablePass = new ArrayList<>();
            File aF = new File(aReportFileName);
            try (
                FileWriter aFw = new FileWriter(aF);
                PrintWriter aPw = new PrintWriter(aFw);
            )
            {
                // The connection is taken inside the outer try, so the finally block releases it
                // even when a later query or write fails.
                aDbConnection = DbManager.getDbConnection();

                for (pdrReportRecord aRec : aTablesToTest)
                {
                    // get a list of the PK columns
                    List<String> aPkCols = aMetadataManager.getMetadata(aDbConnection,
                                                                        aDbHandler,
                                                                        aRec.getDestinationSchema(),
                                                                        aRec.getDestinationTable()).getPkList();

                    if (aPkCols.isEmpty())
                    {
                        // With no key columns there is nothing to group on, so the table is skipped.
                        Util_Logger.info(logger, "Skipping data check for table [" + aRec.getDestinationTable() +
                                         "] as it has no primary key columns");
                        continue;
                    }

                    // Joins the key columns with commas, for example ID,READ_DATE. The same text
                    // is reused for the SELECT, GROUP BY and ORDER BY clauses.
                    StringBuilder aPkList = new StringBuilder();
                    String aDelim = "";
                    for (String aColName : aPkCols)
                    {
                        aPkList.append(aDelim);
                        aPkList.append(aColName);
                        aDelim = ",";
                    }

                    // For schema S, table T and keys A,B, this builds SELECT A,B,COUNT(1) as
                    // ROW_COUNT from S.T GROUP BY A,B HAVING COUNT(1) > 1 ORDER BY A,B. Only key
                    // values held by more than one row are returned. The schema prefix is left off
                    // when the configured schema is blank.
                    StringBuilder anSql = new StringBuilder();
                    anSql.append("SELECT ");
                    anSql.append(aPkList);
                    anSql.append(",COUNT(1) as ROW_COUNT from ");
                    if (Util.isBlank(aRec.getDestinationSchema()) == false)
                    {
                        anSql.append(aRec.getDestinationSchema() + ".");
                    }
                    anSql.append(aRec.getDestinationTable());
                    anSql.append(" GROUP BY ");
                    anSql.append(aPkList);
                    anSql.append(" HAVING COUNT(1) > 1");
                    anSql.append(" ORDER BY ");
                    anSql.append(aPkList);
                    String aSql = anSql.toString();

                    // The table heading is written only when the first duplicate row arrives, so
                    // tables with no duplicates add nothing to the detail file.
                    boolean aPrintHeader = false;
                    String aStatus = null;

                    try (
                        Statement aSqlStmt = aDbConnection.createStatement();
                        ResultSet aSqlRs = aSqlStmt.executeQuery(aSql);
                    )
                    {
                        while (aSqlRs.next())
                        {
                            if (aPrintHeader == false)
                            {
                                aPrintHeader = true;
                                aPw.println("----------------------------------------------------------------");
                                aPw.println();
                                aPw.print("Table: ");
                                aPw.println(aRec.getDestinationTable());
                                aPw.println();
                                aPw.println("Duplicate Data:");
                                aPw.println();

                                // Prints the key column names as a CSV-style heading line,
                                // followed by ROW_COUNT, to match the value lines below.
                                aDelim = "";
                                for (String aColName : aPkCols)
                                {
                                    aPw.print(aDelim);
                                    aPw.print(aColName);
                                    aDelim = ",";
                                }
                                aPw.println(",ROW_COUNT");
                            }

                            aDelim = "";
                            for (String aColName : aPkCols)
                            {
                                aPw.print(aDelim);
                                // Key values are read back by column name as strings. PrintWriter
                                // writes a null key value as the text null.
                                aPw.print(aSqlRs.getString(aColName));
                                aDelim = ",";
                            }

                            aPw.print(",");
                            aPw.println(aSqlRs.getLong("ROW_COUNT"));

                            // Any returned row marks the table as failed. A table that returns no
                            // rows leaves the status null and counts as passed.
                            aStatus = "FAIL";
                        }
                    }

                    // Failed tables also get the exact query written out, so it can be rerun by
                    // hand.
                    if (Util.isBlank(aStatus)==false)
                    {
                        aPw.println();
                        aPw.print("SQL: ");
                        aPw.println(aSql);
                        aPw.println();
                        aTablesFailed++;
                    }
                    else
                    {
                        aTablePass.add(aRec.getDestinationTable());
                    }
                }
            }

            // The report name carries the outcome, for example
            // participant_instance_data_report_<timestamp>_FAIL.txt when any table failed and
            // _PASS.txt otherwise.
            String aDataReportFileName = itsParticipantIdentifier + "_" + itsInstanceIdentifier + "_data_report_" +
                    Util.dateToStr(aCurrDate, "yyyyMMddHHmmss") +
                    "_" + (aTablesFailed > 0 ? "FAIL" : "PASS") +
                    ".txt";

            // The report is first written in the temp directory and then moved whole into the
            // report directory.
            String aUnsortedFile = itsTempDir + "/" + aDataReportFileName;

            File aDataReportFile = new File(aUnsortedFile);
            try (
                FileWriter aFw = new FileWriter(aDataReportFile);
                PrintWriter aPw = new PrintWriter(aFw);
            )
            {
                aPw.println("Data Check Analysis Report");
                aPw.println("==========================");
                aPw.println();
                aPw.print("ParticipantID:       ");
                aPw.println(itsParticipantIdentifier);
                aPw.print("Instance Identifier: ");
                aPw.println(itsInstanceIdentifier);
                aPw.print("Database:            ");
                aPw.println(aDbHandler.getURL());
                aPw.print("Generated:           ");
                aPw.println(Util.dateToStr(aCurrDate, "dd/MM/yyyy HH:mm:ss"));
                // This count is the number of selected tables. It includes tables skipped for
                // having no primary key, which appear in neither the failed nor the passed
                // section.
                aPw.print("Total tables tested: ");
                aPw.println(aTablesToTest.size());
                aPw.print("Total tables failed: ");
                aPw.println(aTablesFailed);
                aPw.println();
                aPw.println("================================================================");
                aPw.println();
                aPw.println("Failed check details:");
                aPw.println();

                // The detail file is copied line by line only when a table failed. Otherwise a
                // fixed all-passed message is written instead.
                if (aTablesFailed > 0)
                {
                    try (
                        BufferedReader aRdr = new BufferedReader(new FileReader(aReportFileName));
                    )
                    {
                        String aLine = aRdr.readLine();
                        while (aLine != null)
                        {
                            aPw.println(aLine);
                            aLine = aRdr.readLine();
                        }
                    }
                }
                else
                {
                    aPw.println("All tables passed data quality check");
                    aPw.println();
                }

                // The temporary detail file is removed after its contents have been copied, or
                // without being read when no table failed.
                FileUtilities.deleteFile(aReportFileName);

                aPw.println();
                aPw.println("================================================================");
                aPw.println();
                aPw.println("Passed check details:");
                aPw.println();

                // Passed tables appear in table-name order because the selected list was sorted
                // before testing.
                for (String aPass : aTablePass)
                {
                    aPw.println(aPass);
                }
            }

            // Creates the report directory and any missing parent directories. It does nothing
            // when the directory already exists.
            Files.createDirectories(Paths.get(itsDataReportDir));

            // send the data check report file to the data directory
            aReportFileWithPath = itsDataReportDir + "/" + aDataReportFileName;
            // The returned path is assigned just before this move, so it holds the report's final
            // location.
            FileUtilities.renameFile(aUnsortedFile, aReportFileWithPath);

            Util_Logger.info(logger, "Completed data check analysis");
            if (aTablesFailed > 0)
            {
                Util_Logger.errorNoRaise(logger, "Detected duplicate primary key rows, review data check report file: " +
                                     aReportFileWithPath);
            }
            else
            {
                Util_Logger.info(logger, "Generated data check report file: " + aReportFileWithPath);
            }
        }
        catch (Exception anE)
        {
            // Any failure, including a query, file or configuration error, is logged here and not
            // rethrown, so a scheduled run does not fail the job.
            Util_Logger.errorNoRaise(logger, anE, "Detected error in data check analysis: " + anE.getMessage());
        }
        finally
        {
            // The connection is freed on every path, including when an exception happened before
            // it was obtained and it is still null.
            DbManager.freeDbConnection(aDbConnection);
        }

        // The caller receives the report's final path, or null when an error happened before that
        // path was set.
        return aReportFileWithPath;
    }

    /**
     * Execute the thread to perform the data quality check on the repository.
     *
     * The data quality check verifies there are no duplicate rows on the primary key for each table.
     */
    public void execute(JobExecutionContext theContext)
            throws JobExecutionException
    {
        // run the data check across all active tables
        performDataCheck(null);
    }
}
