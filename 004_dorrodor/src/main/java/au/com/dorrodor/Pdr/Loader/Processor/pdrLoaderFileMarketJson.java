/*
 * Loads market JSON files, reading each one twice with marketJsonParser and acting as its
 * listener. deriveTaskParametersFromFile runs a header-only pass with itsProcessData false, so the
 * callbacks only capture the header. From that header it sets the task's source, file id, report
 * type, confidentiality and lock entity. processFileContents then runs a full pass with
 * itsProcessData true. Each report section's info sets the report parameters and columns, and each
 * data row goes to processBlockData through the connection kept in itsConn.
 */
package au.com.dorrodor.Pdr.Loader.Processor;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Common.JSON.MarketJsonColumn;
import au.com.dorrodor.Pdr.Common.JSON.marketJsonListener;
import au.com.dorrodor.Pdr.Common.JSON.marketJsonParser;
import au.com.dorrodor.Pdr.Common.JSON.marketJsonReportRecord;
import au.com.dorrodor.Pdr.Loader.pdrLoaderTask;
import au.com.dorrodor.Pdr.Loader.pdrLoaderThreadStatusInt;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.FileInputStream;
import java.sql.Connection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrLoaderFileMarketJson extends pdrLoaderFileBaseData implements marketJsonListener {
    private static Logger logger = LoggerFactory.getLogger(pdrLoaderFileMarketJson.class);

    /**
     * Row index within the current section, reset by processInfo and quoted in the error message.
     */
    protected int itsRecordNo;
    private String itsReportName;
    private String itsReportSubType;
    private int itsVersion;
    protected DbHandler dbH;

    /**
     * Row count across all sections of the file, returned by processFileContents.
     */
    private int itsNoRows;
    /**
     * Selects between the header-only pass, where callbacks only record the header, and the
     * loading pass.
     */
    private boolean itsProcessData;
    private Map<String, String> itsHeaderRow;
    private Connection itsConn;

    @Override
    public List<String> getFileType() {
        return Arrays.asList(".market.json");
    }

    @Override
    public void configure(pdrLoaderFileDataLoadConfig config) {
        super.configure(config);

        Config.JavaDateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
    }

    @Override
    public boolean loadsData() { return true; }

    @Override
    public boolean checkForPauseStatus() { return true; }

    @Override
    public void deriveTaskParametersFromFile(pdrLoaderTask theTask) throws ApplicationException {
        super.deriveTaskParametersFromFile(theTask);

        try (FileInputStream input = new FileInputStream(theTask.getPath())) {
            marketJsonParser parser = new marketJsonParser();
            parser.registerListener(this);
            parser.setHeaderOnly(true);
            itsProcessData = false;
            parser.convert(input);

            if (itsHeaderRow == null) {
                throw new Exception("Missing header section");
            }

            theTask.setDataSource(itsHeaderRow.get("source"));
            String fileId = itsHeaderRow.get("file_id");
            theTask.setFileId(fileId);
            // The report type is the file id with every "_LEGACY" removed, e.g. X_LEGACY becomes
            // X, unless a data_model_file_id below replaces it.
            theTask.setReportType(Util.replaceAll(fileId, "_LEGACY", ""));
            theTask.setConfidentiality(itsHeaderRow.get("to"));

            String eventQueueId = itsHeaderRow.get("event_queue_id");

            if (!Util.isBlank(eventQueueId)) {
                theTask.setEventQueueId(Long.parseLong(eventQueueId));
                // The lock entity joins report type, id and confidentiality; when both ids are
                // present the event group id is set second and so decides the lock entity.
                theTask.setLockEntity(theTask.getReportType() + "_" + theTask.getEventQueueId() + "_" + theTask.getConfidentiality());
            }

            String eventGroupId = itsHeaderRow.get("event_group_id");

            if (!Util.isBlank(eventGroupId)) {
                theTask.setEventGroupId(Long.parseLong(eventGroupId));
                theTask.setLockEntity(theTask.getReportType() + "_" + theTask.getEventGroupId() + "_" + theTask.getConfidentiality());
            }

            String fileLocation = itsHeaderRow.get("data_model_file_id");

            if (!Util.isBlank(fileLocation)) {
                theTask.setReportType(fileLocation);
            }
        }
        catch (Exception e) {
            Util_Logger.error(logger, e, "Error extracting meta data from header in file " + theTask.getFilename() + ": " + e.getMessage());
        }

        dbH = DbManager.getDbHandler();
    }

    @Override
    @SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "Method is consumed by trusted code")
    public int processFileContents(Connection conn, pdrLoaderTask theTask, pdrLoaderThreadStatusInt theThreadStatus) throws ApplicationException {
        itsNoRows = 0;
        // Kept in a field because the listener callbacks receive no connection.
        itsConn = conn;

        try (FileInputStream input = new FileInputStream(theTask.getPath())) {
            marketJsonParser parser = new marketJsonParser();
            parser.registerListener(this);
            itsProcessData = true;
            parser.convert(input);
        }
        catch (Exception e) {
            Util_Logger.error(logger, e, "Error processing record " + itsRecordNo + " in section " + itsReportName + " in file " + theTask.getFilename() + ": " + e.getMessage());
        }

        return itsNoRows;
    }

    @Override
    @SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "Method is consumed by trusted code")
    public void processHeader(Map<String, String> theHeaderRow) throws Exception {
        itsHeaderRow = theHeaderRow;

        if (itsProcessData) {
            setReportSource(itsHeaderRow.get("source"));
            // Source and creation time are handed to the base class only on the loading pass.
            setFileGenerateTime(JsonUtilities.strToDate(itsHeaderRow.get("creation_date")));
        }
    }

    @Override
    public void processInfo(marketJsonReportRecord theReportRecord) throws Exception {
        if (itsProcessData) {
            // The section id is split at its first underscore, e.g. ABC_DEF_GHI gives report name
            // ABC and sub-type DEF_GHI; the name is upper-cased when set.
            int pos = theReportRecord.Id.indexOf("_");
            itsReportName = theReportRecord.Id.substring(0,pos);
            itsReportSubType = theReportRecord.Id.substring(pos + 1);
            itsVersion = Integer.parseInt(theReportRecord.Version);

            setReportParameters(itsReportName.toUpperCase(), itsReportSubType, itsVersion);

            List<String> columns = new ArrayList<String>();
            // Column order here fixes the order of the values that processData builds for every
            // row of the section.
            theReportRecord.Columns.forEach(i -> columns.add(i.getName()));
            processBlockInfo(itsConn, columns.toArray(new String[columns.size()]));

            itsRecordNo = 0;
        }
    }

    @Override
    public void processData(marketJsonReportRecord theReportRecord, Map<String, String> theDataRow) throws Exception {
        if (itsProcessData) {
            String[] values = new String[theReportRecord.Columns.size()];
            int i = 0;

            for (MarketJsonColumn col : theReportRecord.Columns) {
                // A column missing from the row map gets a null value.
                values[i] = theDataRow.get(col.getName());
                i++;
            }

            formatDateFields(values);
            processBlockData(itsConn, values);

            itsNoRows++;
            itsRecordNo++;
        }
    }

    @Override
    protected String formatDateField(String fieldValue, String dateFormat) throws ParseException {
        // Dates in the JSON are parsed with JsonUtilities.strToDate and rendered in the format the
        // caller asks for.
        return Util.dateToStr(JsonUtilities.strToDate(fieldValue), dateFormat);
    }
}
