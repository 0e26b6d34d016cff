/*
 * Exports one database table to a CSV file framed by a header row and a trailer row. main
 * initialises the application with the database, parses the required table and directory options
 * and the optional where, order and report type options, then finds the matching report record
 * configuration with the highest version. The report type comes from the option, else from the
 * first matching audit summary, else DATA_EXPORT. DbUtilities.tableExport writes the rows between
 * the header and the END OF REQUEST trailer, and if any step fails the output file is passed to
 * FileUtilities.deleteFile.
 */
package au.com.dorrodor.Pdr.Loader;

import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Database.DbUtilities;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.TimeManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Loader.Config.pdrConfigManager;
import au.com.dorrodor.Pdr.Loader.Config.pdrReportAuditSummary;
import au.com.dorrodor.Pdr.Loader.Config.pdrReportRecord;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This App is used to export data from the database - table name is mandatory, optional where and order by clauses can also be supplied.
 */

public class AppPdrLoaderDataExport {

    private static Logger logger = LoggerFactory.getLogger(AppPdrLoaderDataExport.class);

    /**
     * Main entry point
     *
     * @param args
     *            The command line arguments
     */
    @SuppressFBWarnings(
            value = "WMI_WRONG_MAP_ITERATOR",
            justification = "Efficiency gain is immaterial"
    )
    public static void main(String[] args) throws Exception {

        // Initialise the logger
        ApplicationManager appManager = ApplicationManager.getInstance();
        appManager.init(pdrLoader.PROPERTIES_FILE, "AppPdrLoaderDataExport", "7.7.2", "loader", AppPdrLoaderDataExport.class, appManager.buildStartOptions().startDatabase());

        // Process the command line
        Options options = new Options();
        options.addRequiredOption("t", "table", true, "The database table to export");

        options.addRequiredOption("d", "directory", true, "Output directory");

        options.addOption("w", "where", true, "The SQL where clause to use");
        options.addOption("o", "order", true, "The SQL order by clause to use");
        options.addOption("r", "reporttype", true, "The report type of the table");

        CommandLineParser parser = new DefaultParser();
        CommandLine line = null;

        try {
            // A missing -t or -d makes parse throw, which prints usage and exits with 1;
            // application init at the top has already run by then.
            line = parser.parse(options, args);
        } catch (Exception e) {
            System.out.println(e.getMessage());
            HelpFormatter formatter = new HelpFormatter();

            formatter.printHelp("AppPdrLoaderDataExport", options);

            System.exit(1);
        }

        String tableName = line.getOptionValue("table");
        String whereClause = line.getOptionValue("where");

        String orderByClause = line.getOptionValue("order");

        String directory = line.getOptionValue("directory");
        String reporttype = line.getOptionValue("reporttype");

        String[] columns = null;

        ConfigurationManager cm = ConfigurationManager.getInstance();

        String participantId = cm.getProperty("participant_identifier");

        String instanceId = cm.getProperty("instance_identifier");


        // The first comma-separated entry of instance_data_sources becomes the data source column
        // of the header; when getColumns returns null, that column stays an empty string.
        String sources = cm.getProperty("instance_data_sources", "");
        columns = Util.getColumns(sources, ',');

        File file = null;
        String dataSource = "";
        if (columns != null) {
            dataSource = columns[0];
        }


        // Setup the configuration to get destination information
        pdrConfigManager pdrConfig = pdrConfigManager.getInstance();

        pdrConfig.configure(ConfigurationManager.getInstance().getProperties());

        Connection connection = null;

        try {
            connection = DbManager.getDbConnection();

            pdrConfigManager.getInstance().reloadCache(connection, false);

            // Get the report record config for this table - use the most recent version
            pdrReportRecord record = null;
            Map reportRecords = pdrConfig.getConfig().getReportRecordConfig();

            // The outer map's values are themselves maps of report record versions. Every version
            // in every entry whose destination table matches, ignoring case, is compared. For
            // example, matches with versions 1 and 3 select 3; on equal versions the first one
            // seen is kept.
            for (Iterator i = reportRecords.keySet().iterator(); i.hasNext(); ) {
                Map reportRecordVersions = (Map) reportRecords.get(i.next());

                pdrReportRecord temp;

                for (Iterator j = reportRecordVersions.values().iterator(); j.hasNext(); ) {
                    temp = (pdrReportRecord) j.next();

                    if (temp.getDestinationTable().equalsIgnoreCase(tableName)) {
                        if (record == null) {
                            record = temp;
                        } else {
                            if (temp.getVersion() > record.getVersion()) {
                                record = temp;
                            }
                        }
                    }
                }
            }

            if (record == null) {
                // The exception is caught below, logged, and the run ends before any file is
                // created.
                throw new Exception("Unable to find configuration for table " + tableName + " in PDR_REPORT_RECORDS");
            } else {
                Util_Logger.info(logger, "Detected configuration for " + tableName + " - " + record.getReportName() + ":" + record.getReportSubType() + ":" + record.getVersion());
            }

            if (reporttype == null || reporttype.isEmpty() || reporttype.equalsIgnoreCase("")) {
                // An absent or empty -r falls back to the report type of the first audit summary,
                // in the map's iteration order, whose destination table matches.
                for (pdrReportAuditSummary auditSummary : pdrConfig.getConfig().getReportAuditSummary().values()) {
                    if (auditSummary.destination_table.equalsIgnoreCase(tableName)) {
                        Util_Logger.info(logger, "setting report type to  " + auditSummary.report_type);
                        reporttype = auditSummary.report_type;
                        break;
                    }

                }
            }

            if (reporttype == null || reporttype.isEmpty() || reporttype.equalsIgnoreCase("")) {
                Util_Logger.info(logger, "Unable to find report_type for  " + tableName + " -  Setting it to DATA_EXPORT");
                reporttype = "DATA_EXPORT";
            }

            Util_Logger.info(logger, "Report Type for the table " + tableName + " - " + reporttype);

            Date now = TimeManager.getCurrDate();

            // Builds directory/participant_DATA_EXPORT_table_yyyyMMddHHmmss_INSTANCE.CSV; only the
            // instance id is upper-cased, and the table name keeps the case typed on the command
            // line.
            String fileName = directory + "/" + participantId + "_DATA_EXPORT_" + tableName + "_" + Util.dateToStr(now, "yyyyMMddHHmmss") + "_" + instanceId.toUpperCase() + ".CSV";

            Util_Logger.info(logger, "Exporting data to " + fileName);

            int rowsExported = 0;

            file = new File(fileName);

            // try-with-resources closes both writers before the success log, so the file is
            // complete by the time it is reported.
            try (FileWriter fileWriter = new FileWriter(file);
                PrintWriter writer = new PrintWriter(fileWriter)) {
                // The header is C, data source, report type, participant, PRIVATE, then date and
                // time; the format's comma splits them into two columns, for example
                // 2000/01/31,08:05:00.
                writer.print("C,");
                writer.print(dataSource + ",");
                writer.print(reporttype + ",");
                writer.print(participantId);
                writer.print(",PRIVATE,");
                writer.println(Util.dateToStr(now, "yyyy/MM/dd,HH:mm:ss"));

                // Report name, subtype and version are passed to tableExport together with the
                // date format for date columns; it returns the number of rows written.
                List<String> recordType = new ArrayList<>();
                recordType.add(record.getReportName());
                recordType.add(record.getReportSubType());
                recordType.add(Integer.toString(record.getVersion()));
                rowsExported = DbUtilities.tableExport(connection, recordType, "yyyy/MM/dd HH:mm:ss", tableName, whereClause, orderByClause, writer);

                // Adds 2 to the exported row count, matching the header and trailer lines, so 10
                // exported rows give 12.
                writer.println("C,\"END OF REQUEST\"," + (rowsExported + 2));
            }


            Util_Logger.info(logger, "Exported " + rowsExported + " rows to " + fileName);
        } catch (Exception e) {
            // A partly written file is removed. file is still null if the failure came before its
            // name was built, such as when no configuration was found.
            FileUtilities.deleteFile(file);
            Util_Logger.error(logger, e, "Error exporting data from table: " + e.getMessage());

        } finally {
            // The connection is freed whether the export succeeded or not, and shutdown then runs
            // on both paths.
            DbManager.freeDbConnection(connection);
        }

        appManager.shutdown();
    }
}
