package au.com.dranedex.Pdr.Batcher.Translation;

import au.com.dorrodor.Common.CSV.CsvWriter;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dranedex.Pdr.Common.JSON.MarketJsonColumn;
import au.com.dranedex.Pdr.Common.JSON.marketJsonListener;
import au.com.dranedex.Pdr.Common.JSON.marketJsonParser;
import au.com.dranedex.Pdr.Common.JSON.marketJsonReportRecord;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for converting NEMReports JSON files to the
 * NEM CSV report format.
 * 
 * The important fields from the NEMReports JSON header are retrieved and
 * mapped to the corresponding elements in the NEM CSV file.
 * 
 * File conversion is carried out as follows:
 * 
 *
 * NEM CSV File Layout JSON Mapping
 *
 * File Type Indicator "C" is added to element 0
 * Org_Name JSON "source" is added to element 1
 * Title JSON "file_id" is added to element 2
 * From_Participant_ID JSON "from" is added to element 3
 * To_Participant_ID JSON "to" is added to element 4
 * Creation_Date JSON "creation_date" is added to element 5
 * Creation_Time JSON "creation_date" is added to element 6
 * JSON "event_queue_id", "data_model_file_id" and "event_group_id" are
 * added to elements 7 to 9
 *
 * version JSON element is excluded from this mapping
 * Optional field file_processing_indicator JSON element is excluded from this
 * mapping
 */
public class pdrFileTranslationJSONtoNEMCSV extends pdrFileTranslationBase
implements pdrFileTranslationInt, marketJsonListener
{
    /**
     * Converts NEMReports JSON to NEM CSV through parser callbacks. Column date flags are set
     * while rows are written, and line counting uses this instance's fields, so one instance
     * handles one file at a time.
     */
    private static Logger logger = LoggerFactory.getLogger(pdrFileTranslationJSONtoNEMCSV.class);

    public static final String NEMREPORTS_DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";
    public static final String NEMREPORTS_TIMESTAMP_FORMAT = "yyyy/MM/dd HH:mm:ss.SSS";


    
    private CsvWriter w;
    private long LineNo;
    private String CurrReportName;
    private String CurrReportSubType;
    private String CurrReportVersion;
    /**
     * Plain dates are written without fractions, and timestamps with milliseconds are written with
     * them.
     */
    private DateTimeFormatter csvDateFormat = DateTimeFormatter.ofPattern(NEMREPORTS_DATE_FORMAT);
    private DateTimeFormatter csvTimestampFormat = DateTimeFormatter.ofPattern(NEMREPORTS_TIMESTAMP_FORMAT);
    
    

    public pdrFileTranslationJSONtoNEMCSV()
    {
        super("JSON_TO_NEMCSV");
    }
    
    @Override
    public boolean acceptFile (fsFileInfo theFile)
    {
        return theFile.getFilename().toUpperCase().endsWith(".JSON");
    }

    @Override
    public List<fsFileInfo> translateFile(fsFileInfo theFile, String theWorkingDirectory, int theThreadId) throws Exception
    {
        List<fsFileInfo> retVal = new ArrayList<fsFileInfo>();
        
        String sourceJsonPath = theWorkingDirectory + "/" + theFile.getFilename();
        String targetJsonPath = theWorkingDirectory + "/" + theFile.getFilename() + ".tmp";

        String targetCsvFileName = theFile.getName() + ".csv";
        String targetCsvPath = theWorkingDirectory + "/" + targetCsvFileName;
        
        // Counts every CSV record written. The end record's count includes the end record itself.
        this.LineNo = 0;
        
        try ( BufferedWriter bf = Files.newBufferedWriter(Paths.get(targetJsonPath)) )
        {

            this.w = new CsvWriter(bf);
            try(FileInputStream sourceStream = new FileInputStream(sourceJsonPath))
            {
                marketJsonParser parser = new marketJsonParser();
                parser.registerListener(this);
                parser.convert(sourceStream);
                // The end record counts itself. For example, header, info and one data row plus
                // the end record give "4".
                this.LineNo += 1;
                w.put("C");
                w.put("END OF REPORT");
                w.put(Long.toString(this.LineNo));
                w.nl();
                w.flush();
                w.close();
                bf.flush();
                bf.close();
            }
            catch(Exception e)
            {
                // Conversion errors are only logged. The partial CSV is still renamed and
                // returned, and the source is deleted.
                Util_Logger.error(logger, "Error processing JSON to NEMCSV translation: " + e.getMessage(), e);
            }
            

            // rename temp file to the CSV file name
            FileUtilities.renameFile(targetJsonPath, targetCsvPath);

            // delete old file
            FileUtilities.deleteFile(theFile);
            
            // Create the file info object
            fsFileInfo newFile = new fsFileInfo(theFile);
            // update the new file info object details
            newFile.setDirectory(theWorkingDirectory);
            // The returned file info is a copy of the source's info pointing at the CSV. The
            // original info is left as it was.
            newFile.setFilename(targetCsvFileName);
            newFile.setSize(new File(targetCsvPath).length());
            retVal.add(newFile);
        }
        
        return retVal;
    }
    
    //////////////////////////////////////////////////////////////////////////
    // Convert the JSON header to the NEM CSV Header Record
    //////////////////////////////////////////////////////////////////////////
    @Override
    public void processHeader(Map<String, String> theHeaderRow) throws Exception
    {
        this.w.put("C");
        this.w.put(theHeaderRow.get("source"));
        this.w.put(theHeaderRow.get("file_id"));
        this.w.put(theHeaderRow.get("from"));
        this.w.put(theHeaderRow.get("to"));
        LocalDateTime temp = JsonUtilities.strToDateTime(theHeaderRow.get("creation_date"));
        // The creation timestamp is split across two fields: the date in NEM format and the time
        // alone.
        this.w.put(temp.format(new DateTimeFormatterBuilder().appendPattern("yyyy/MM/dd").toFormatter()));
        this.w.put(temp.format(new DateTimeFormatterBuilder().appendPattern("HH:mm:ss").toFormatter()));
        this.w.put(theHeaderRow.get("event_queue_id"));
        this.w.put(theHeaderRow.get("data_model_file_id"));
        this.w.put(theHeaderRow.get("event_group_id"));
        this.w.nl();
        this.LineNo += 1;
    }

    //////////////////////////////////////////////////////////////////////////
    // Convert the JSON report info JSON format to the NEM CSV Header File 
    // Information Record
    //////////////////////////////////////////////////////////////////////////
    @Override
    public void processInfo(marketJsonReportRecord theReportInfo) throws Exception
    {
           
        // Extract the id field which is represented as name_subtype  
        // Index is char position of underscore in name_subtype
        int index = theReportInfo.Id.indexOf("_");
        // Store report name
        this.CurrReportName = theReportInfo.Id.substring(0, index);
        // Store report subtype
        this.CurrReportSubType = theReportInfo.Id.substring(index + 1);
        // Store the report version
        this.CurrReportVersion = theReportInfo.Version;
        
        // Write the report info header record
        this.w.put("I");
        // Report name and subtype come from splitting the id at its first underscore.
        // "DISPATCH_PRICE" gives "DISPATCH" and "PRICE". An id with no underscore throws an
        // exception.
        this.w.put(this.CurrReportName);
        this.w.put(this.CurrReportSubType);
        this.w.put(this.CurrReportVersion);
        
        // Write the report column data i.e. column names
        for(MarketJsonColumn c : theReportInfo.Columns)
        {
            this.w.put(c.getName());
        }

        // Put carriage return/linefeed
        this.w.nl();
        this.LineNo += 1;
    }

    //////////////////////////////////////////////////////////////////////////
    // Convert the JSON report data to the NEM CSV data row
    //////////////////////////////////////////////////////////////////////////
    @Override
    public void processData(marketJsonReportRecord theReportInfo, Map<String, String> theDataRow) throws Exception
    {
        // Write the data record indicator
        this.w.put("D");
        // Write the report name
        this.w.put(this.CurrReportName);
        // Write the report sub type
        this.w.put(this.CurrReportSubType);
        // Write the report version
        this.w.put(this.CurrReportVersion);

        for( MarketJsonColumn c : theReportInfo.Columns)
        {
            String value = theDataRow.get(c.getName());
            // If a column's date flag is unknown, the value is tried as a date. Known non-date
            // columns and blank values are copied as they are.
            if( !(c.getIsDate() != null ? c.getIsDate().booleanValue() : true) || Util.isBlank(value) )
            {
                this.w.put(value);
                continue;
            }
            try 
            {
                LocalDateTime temp = JsonUtilities.strToDateTime(value);
                DateTimeFormatter targetFormatter = this.csvDateFormat;
                // A non-zero fraction of a second selects the timestamp format, e.g.
                // "...12:30:00.250" is written as "2024/01/01 12:30:00.250".
                if(temp.getNano() != 0)
                    targetFormatter = this.csvTimestampFormat;
                
                value = temp.format(targetFormatter);
                // The first parsed value fixes the column as a date column.
                c.setIsDate(true);
            }
            catch(Exception e)
            {
                // One value that does not parse marks the column as non-date for all later rows,
                // which are then copied as they are.
                c.setIsDate(false);
            }
            this.w.put(value);
        }
        this.w.nl();
        this.LineNo += 1;
    }
}
