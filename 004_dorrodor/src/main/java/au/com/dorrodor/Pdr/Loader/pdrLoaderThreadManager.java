package au.com.dorrodor.Pdr.Loader;

import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.TimeManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Loader.Config.pdrReportRecord;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provide high level oversight of all currently started pdrLoaderThreads
 */
public class pdrLoaderThreadManager {

    private static Logger logger = LoggerFactory.getLogger(pdrLoaderThreadManager.class);

    /**
     * The map is keyed by handler id, and registering a second handler with the same id replaces
     * the first. The map is not synchronised.
     */
    private Map<Integer, pdrLoaderThread> itsSources;
    private File itsHeartbeatFile;
    private File itsSourceDataQualityReportFile;
    private Date itsLastBusyTime;

    /**
     * Default private constructor. This class can only be constructed via its singleton instance.
     */
    private pdrLoaderThreadManager() {
        itsSources = new HashMap<>();
    }

    /**
     * Class for holding the singleton instance of this
     */
    private static class SingletonHolder {
        /**
         * The holder class defers creating the instance until getInstance is first called, and
         * class initialisation makes that creation thread-safe.
         */
        private static pdrLoaderThreadManager instance = new pdrLoaderThreadManager();
    }

    /**
     * Return singleton instance of this class
     * @return Singleton instance of this class
     */
    public static pdrLoaderThreadManager getInstance()
    {
        return pdrLoaderThreadManager.SingletonHolder.instance;
    }

    /**
     * Configure this from properties object
     * @param p Properties object to configure from
     */
    public void configure(final Properties p)
    {
        // Heartbeat file
        final String heartbeatFile = ConfigurationManager.getProperty(p, "file_load_heartbeat_file", null);
        // A blank or absent property leaves the heartbeat file null, and updateHeartbeatFile then
        // does nothing.
        if (!Util.isBlank(heartbeatFile))
        {
            itsHeartbeatFile = new File(heartbeatFile);
        }

        // Source data quality report file
        final String sourceDataQualityReportFile = ConfigurationManager.getProperty(p, "file_load_source_data_quality_report_file", null);
        // A blank or absent property turns data quality reporting off; the report methods return
        // without writing.
        if (!Util.isBlank(sourceDataQualityReportFile))
        {
            itsSourceDataQualityReportFile = new File(sourceDataQualityReportFile);
        }

        // Set last busy time to current time
        itsLastBusyTime = TimeManager.getCurrDate();
    }
    /**
     * Register a single handler with manager
     * @param theHandler Handler to register with manager
     */
    public void registerHandler(final pdrLoaderThread theHandler) {
        itsSources.put(theHandler.getId(), theHandler);
    }

    /**
     * Get handler for given source ID
     * @param theId Handler source ID to get
     * @return Handler for given source Id
     * @throws Exception if invalid source ID given
     */
    public pdrLoaderThread getHandler(final int theId) throws Exception {
        final pdrLoaderThread source = itsSources.get(theId);
        if (source == null) {
            throw new Exception("Invalid pdrLoader handler ID " + theId);
        }
        return source;
    }

    /**
     * Get all file handlers managed by this manager
     * @return All file handlers managed by this manager
     */
    public Collection<pdrLoaderThread> getHandlers() {
        // This is a live view of the map, so later registrations show up in it.
        return itsSources.values();
    }

    /**
     * Update heartbeat file, if configured
     */
    public synchronized void updateHeartbeatFile()
    {
        // Update heartbeat file
        if (itsHeartbeatFile!=null)
        {
            try
            {
                FileUtilities.touch(itsHeartbeatFile);
            }
            catch (Exception e)
            {
                // Heartbeat failures are logged and swallowed so that they never stop loading.
                Util_Logger.warning(logger, e, "Error updating heartbeat file: " + e.getMessage());
            }
        }
    }

    /**
     * Sets the last date any data processing operation occurred.
     * @param theLastBusyTime The last date any data processing operation occurred.
     */
    @SuppressFBWarnings({"EI_EXPOSE_REP", "EI_EXPOSE_REP2"})
    public void setLastBusyTime(final Date theLastBusyTime)
    {
        itsLastBusyTime = theLastBusyTime;
    }

    /**
     * Gets the last date any data processing operation occurred.
     * @return The last date any data processing operation occurred.
     */
    @SuppressFBWarnings(value = "EI_EXPOSE_REP", justification = "Method is consumed by trusted code")
    public Date getLastBusyTime()
    {
        return itsLastBusyTime;
    }


    /**
     * Synchronised so that concurrent report calls cannot interleave partial CSV lines or write
     * the header twice.
     */
    private synchronized void updateSourceDataQualityReportFile(final String theFile, final pdrReportRecord theReportRecord, final String theColumn, final String theIssue)
    {
        // File not configured, do nothing
        if (itsSourceDataQualityReportFile==null)
        {
            return;
        }

        // Existence is checked before the writer opens the file, because opening in append mode
        // creates the file, and the check then decides whether the header is written.
        final boolean exists = itsSourceDataQualityReportFile.exists();

        // Append to existing file
        try (PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(itsSourceDataQualityReportFile, true))))
        {
            // Write header if file does not already exist
            if (!exists)
            {
                writer.println("TIMESTAMP,FILENAME,REPORT_NAME,REPORT_SUB_TYPE,VERSION,COLUMN,DESTINATION_TABLE,ISSUE");
            }

            // Values are written raw without quoting, so a comma in any field shifts the CSV
            // columns.
            writer.print(Util.dateToStr(TimeManager.getCurrDate(), "dd/MM/yyyy HH:mm:ss"));
            writer.print(",");
            writer.print(theFile);
            writer.print(",");
            writer.print(theReportRecord.getReportName());
            writer.print(",");
            writer.print(theReportRecord.getReportSubType());
            writer.print(",");
            writer.print(theReportRecord.getVersion());
            writer.print(",");
            writer.print(theColumn);
            writer.print(",");
            writer.print(theReportRecord.getDestinationTable());
            writer.print(",");
            writer.println(theIssue);
        }
        catch (IOException e)
        {
            // Only IOException is caught here; a null report record still throws out of this
            // method.
            Util_Logger.warning(logger, e, "Error appending to source data quality report file: " + e.getMessage());
        }
    }

    /**
     * Call during processing of a specific report to denote a column found in the source file is not present in the
     * corresponding destination table in the target database, and has been discarded.
     *
     * @param theFile The file where the column was discarded from
     * @param theReportRecord The report where the column was discarded from
     * @param theColumn The column name discarded
     */
    public void reportSourceDiscardedColumn(final String theFile, final pdrReportRecord theReportRecord, final String theColumn)
    {
        updateSourceDataQualityReportFile(theFile, theReportRecord, theColumn, "DISCARDED_NOT_IN_DATABASE");
    }

    /**
     * Call during processing of a specific report to denote a column found in the target database is not present in the
     * corresponding source file, and has been defaulted to null.
     *
     * @param theFile The file missing the column
     * @param theReportRecord The report missing the column
     * @param theColumn The column name missing
     */
    public void reportSourceMissingColumn(final String theFile, final pdrReportRecord theReportRecord, final String theColumn)
    {
        updateSourceDataQualityReportFile(theFile, theReportRecord, theColumn, "DATABASE_COLUMN_NOT_IN_SOURCE");
    }
}   // class pdrLoaderThreadManager
