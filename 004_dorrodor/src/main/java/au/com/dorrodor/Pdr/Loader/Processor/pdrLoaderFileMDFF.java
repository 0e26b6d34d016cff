/*
 * Loads MDFF meter data files into database tables. These are comma-separated files whose first
 * line is a 100 record naming the sub-format. deriveTaskParametersFromFile reads that first line
 * to set the report parameters, then processLine handles each line according to its record type. A
 * 200 record is kept as the current context, and each 300 interval record or 250 consumption
 * record becomes a database row. The first such row fixes the column layout through
 * processBlockInfo, and every later row only supplies values through processBlockData. A 300 row
 * joins its own fields with those of the latest 200 record, so a 200 must come before any 300.
 */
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
import au.com.dorrodor.Pdr.Loader.pdrLoaderTask;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.FileReader;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrLoaderFileMDFF extends pdrLoaderFileBaseDataCSV {
    private static Logger logger = LoggerFactory.getLogger(pdrLoaderFileMDFF.class);

    /**
     * Smallest interval length, in minutes, accepted from a 200 record; at 5 minutes a day holds
     * 1440 / 5 = 288 readings, which matches the 288 interval columns built below.
     */
    private static final int MIN_INTERVAL = 5;

    private String itsReportType;
    private String itsReportName;
    private String itsReportSubType;
	private int itsVersion;
    private String itsDefaultDestinationSchema;
    private mdff200 its200;
    /**
     * Set once the first 300 or 250 row has sent its column list; later rows skip the layout step,
     * so every row of a file shares the layout of its first data row.
     */
    private boolean itsInfoBlockPrepared = false;
    /**
     * Maps a column index to its database date format; filled only when the file's date format
     * differs from the database handler's, and null means dates pass through unchanged.
     */
    private Map<Integer, String> DateFields;
    private DbHandler dbH;
    /**
     * Name prefix of the numbered interval columns; replaced by the prefix found in the
     * destination table before the first 300 row's columns are built.
     */
    private String IntervalColumnPrefix = "INT";

    @Override
    public List<String> getFileType() {
        return Arrays.asList(".mdff");
    }

    @Override
    public void configure(pdrLoaderFileDataLoadConfig config) {
        super.configure(config);

        // MDFF date values are read with this pattern, which processMeterColumns compares with the
        // database handler's format.
        Config.JavaDateFormat = "yyyyMMddHHmmss";
    }

    @Override
    public boolean loadsData() { return true; }

    @Override
    public boolean checkForPauseStatus() { return true; }

    @Override
    public void deriveTaskParametersFromFile(pdrLoaderTask theTask) throws ApplicationException {
        itsReportType = "METER_DATA";
		itsReportName = "MDFF";
        itsVersion = 1;

        // The file is opened only to read its first line; a missing 100 record or a blank sub-type
        // throws here and is caught and logged by the catch below.
        try (BufferedReader in = new BufferedReader(new FileReader(theTask.getPath()))) {
            String[] values = Util.getColumns(in.readLine(), ',');

            if (values == null) {
                throw new Exception("Unable to read first line of MDFF file");
            }
            else if (values.length < 2) {
                throw new Exception("Invalid first row in MDFF file, expected 100 record and file format (NEM12 or NEM13) specifier");
            }
            else if (!values[0].equalsIgnoreCase("100")) {
                throw new Exception("Invalid first row in MDFF file, expected 100 record and file format (NEM12 or NEM13) specifier");
            }

            // The second field of the 100 record becomes the sub-type, used both as the task's
            // file id and as the report sub-type.
            itsReportSubType = values[1];

            if (Util.isBlank(itsReportSubType)) {
                throw new Exception("Invalid first row in MDFF file, expected 100 record and file format (NEM12 or NEM13) specifier");
            }
        }
        catch (Exception e) {
            Util_Logger.error(logger, e, "Unable to derive task parameters from file: " + e.getMessage());
        }

        theTask.setReportType(itsReportType);
        theTask.setFileId(itsReportSubType);

        setReportParameters(itsReportName, itsReportSubType, itsVersion);

        dbH = DbManager.getDbHandler();
    }

    /*
     * All processing done in processLine so not used.
     */
    @Override
    protected void processLineInfo(Connection conn, String theLine) throws Exception {
    }

    /*
     * All processing done in processLine so not used.
     */
    @Override
    protected void processLineData(Connection conn, String theLine) throws Exception {
    }

    /**
     * Lists the column names for a record in field order: a collection field expands to exactly
     * 288 names, the prefix plus 1 to 288 (INT1 to INT288 with the default prefix), and every
     * other field keeps its own name.
     */
    private List<String> buildMDFFColumns(mdffGenericObject rec) throws Exception {
        List<String> result = new ArrayList<String>();

        for (mdffGenericField field : rec.fields) {
            if (field.collectionSize > 0) {
                for (int i = 1; i <= 288; i++) {
                    result.add(IntervalColumnPrefix + i);
                }
            }
            else {
                result.add(field.name);
            }
        }

        return result;
    }

    /**
     * Builds the values in the same order as buildMDFFColumns, so index i of the result belongs to
     * column i; a collection field is padded with nulls up to 288 values, e.g. a 30-minute
     * interval gives 48 values followed by 240 nulls.
     */
    private List<String> buildMDFFData(mdffGenericObject rec) throws Exception {
        List<String> result = new ArrayList<String>();

        for (mdffGenericField field : rec.fields) {
            if (field.collectionSize > 0) {
                result.addAll(rec.getValueList(field.name));

                for (int i = rec.getValueList(field.name).size() + 1; i <= 288; i++) {
                    result.add(null);
                }
            }
            else {
                result.add(rec.getValue(field.name));
            }
        }

        return result;
    }

    /**
     * Registers the column list with the base class and decides, once for the rest of the file,
     * whether date columns need reformatting.
     */
    private void processMeterColumns(Connection conn, List<String> cols) throws Exception {
        processBlockInfo(conn, cols.toArray(new String[cols.size()]));

        DateFields = null;

        if (!Util.isBlank(Config.JavaDateFormat) && !Config.JavaDateFormat.equalsIgnoreCase(dbH.getJavaDateFormat())) {
            DateFields = getDateFields(); 
        }

        itsInfoBlockPrepared = true;
    }

    @SuppressFBWarnings(value = "WMI_WRONG_MAP_ITERATOR", justification = "Efficiency gain is immaterial")
    private void processMeterData(Connection conn, List<String> vals) throws Exception {
        // The list is copied to an array so that date columns can be rewritten in place before the
        // row is passed on.
        String[] emapValuesParam = vals.toArray(new String[vals.size()]);

        if (DateFields != null) {
            for (int col : DateFields.keySet()) {
                // Blank date values are left as they are; others are parsed with the file's
                // pattern and re-rendered in the column's database format.
                if (!Util.isBlank(emapValuesParam[col])) {
                    String dateFormat = DateFields.get(col);

                    Date dateValue = Util.strToDate(emapValuesParam[col], Config.JavaDateFormat);
                    emapValuesParam[col] = Util.dateToStr(dateValue, dateFormat);
                }
            }
        }

        processBlockData(conn, emapValuesParam);
    }

    private void processIntervalData(Connection conn, mdffGenericObject rec) throws Exception {
        // Only the first 300 row works out the interval prefix and sends the column layout.
        if (!itsInfoBlockPrepared) {
            // determine interval columns. must already be created as they all shared the same interval prefix
            Map<String, pdrReportRecord> reportsList = pdrConfigManager.getInstance().getReportRecord(itsReportType, itsReportName, itsReportSubType, itsVersion, itsDefaultDestinationSchema);

            if (reportsList != null) {
                for (pdrReportRecord rptRecord : reportsList.values()) {
                    if (rptRecord.getIsActive()) {
                        DbHandlerMetadata metadata = DbHandlerMetadataManager.getInstance().getMetadata(conn, dbH, rptRecord.getDestinationSchema(), rptRecord.getDestinationTable());
                        Map<String, DbHandlerField> columns = metadata.getColumnList();

                        for (DbHandlerField col : columns.values()) {
                            // A column such as INT1 yields the base INT, which is accepted only if
                            // it is letters or underscores and INT2 also exists; the break leaves
                            // only the inner loop, so a later active report can still replace the
                            // prefix.
                            if (col.getFieldName().endsWith("1")) {
                                String baseName = col.getFieldName().substring(0, col.getFieldName().length() - 1);

                                if (baseName.matches("[a-zA-Z_]*") && columns.containsKey(baseName + "2")) {
                                    IntervalColumnPrefix = baseName;
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // build combined meter columns
            List<String> columns = buildMDFFColumns(rec);
            // The current 200 record's columns are appended without their first one, so the row
            // holds the 300 fields followed by the 200 fields.
            List<String> columnsB = buildMDFFColumns(its200);
            columns.addAll(columnsB.subList(1, columnsB.size()));

            processMeterColumns(conn, columns);
        }

        // Values are combined exactly as the columns were, so that they line up one to one.
        List<String> columnsData = buildMDFFData(rec);
        List<String> columnsDataB = buildMDFFData(its200);
        columnsData.addAll(columnsDataB.subList(1, columnsDataB.size()));

        processMeterData(conn, columnsData);
    }

    /**
     * A 250 row stands alone: its own fields make up both the layout and the data.
     */
    private void processConsumptionData(Connection conn, mdffGenericObject rec) throws Exception {
        if (!itsInfoBlockPrepared) {
            List<String> columns = buildMDFFColumns(rec);

            processMeterColumns(conn, columns);
        }

        List<String> columnsData = buildMDFFData(rec);

        processMeterData(conn, columnsData);
    }

    @Override
    protected void processLine(Connection conn, String theLine, pdrLoaderTask theTask) throws ApplicationException {
        try {
            // Null and blank lines are skipped without error.
            if (theLine != null && !Util.isBlank(theLine)) {
                String[] values = Util.getColumns(theLine, ',');
                mdffGenericObject rec = null;

                switch (values[0]) {
                    case "100": rec = new mdff100();
                                break;

                    case "200": rec = new mdff200();
                                break;

                    case "250": rec = new mdff250();
                                break;

                    // The 300 case has no break here; it goes on to size its IntervalValue
                    // collection from the latest 200 record before its own break below, e.g.
                    // IntervalLength 15 gives 1440 / 15 = 96 values.
                    case "300": rec = new mdff300();

                                if (its200 != null) {
                                    String interval = its200.getValue("IntervalLength");

                                    if (Util.isBlank(interval)) {
                                        throw new Exception("Detected missing IntervalLength specification in previous 200 record");
                                    }
                                    else if (!Util.isInteger(interval)) {
                                        throw new Exception("Detected non-integer IntervalLength specification in previous 200 record");
                                    }

                                    int iInterval = Integer.parseInt(interval);

                                    // The minimum keeps the reading count at or below 288, the
                                    // number of interval columns.
                                    if (iInterval < MIN_INTERVAL) {
                                        throw new Exception("Detected interval configuration [" + iInterval + "] less than minimim [" + MIN_INTERVAL + "]");
                                    }

                                    rec.setCollection("IntervalValue", 1440 / iInterval);
                                }
                                else {
                                    throw new Exception("Detected 300 record in MDFF file before 200 record was specified");
                                }

                                break;

                    case "400": rec = new mdff400();
                                break;

                    case "500": rec = new mdff500();
                                break;

                    case "550": rec = new mdff550();
                                break;

                    case "900": rec = new mdff900();
                                break;

                    default:    throw new Exception("Unknown MDFF record type [" + values[0] + "] detected");
                }

                // The record parses its own fields from the split values after any collection size
                // has been set.
                rec.parseData(values);

                // A 200 record produces no row; it is kept so that following 300 records can read
                // its IntervalLength and append its fields.
                if (rec instanceof mdff200) {
                    its200 = (mdff200)rec;
                }

                if (rec instanceof mdff300) {
                    processIntervalData(conn, rec);
                }

                if (rec instanceof mdff250) {
                    processConsumptionData(conn, rec);
                }
            }
        }
        catch (Exception e) {
            // Any failure on a line is logged with the current line number and the line's text.
            Util_Logger.error(logger, e, "Error processing file on line " + itsLineNo + ": " + theLine);
        }
    }
}
