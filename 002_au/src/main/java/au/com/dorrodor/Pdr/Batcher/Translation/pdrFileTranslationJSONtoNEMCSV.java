package au.com.dorrodor.Pdr.Batcher.Translation;

import au.com.dorrodor.Common.CSV.CsvWriter;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Common.JSON.MarketJsonColumn;
import au.com.dorrodor.Pdr.Common.JSON.marketJsonListener;
import au.com.dorrodor.Pdr.Common.JSON.marketJsonParser;
import au.com.dorrodor.Pdr.Common.JSON.marketJsonReportRecord;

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

public class pdrFileTranslationJSONtoNEMCSV extends pdrFileTranslationBase implements pdrFileTranslationInt, marketJsonListener
{
    // get the default logger
    private static Logger logger = LoggerFactory.getLogger(pdrFileTranslationJSONtoNEMCSV.class);
    
    public static final String NEMREPORTS_DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";
    public static final String NEMREPORTS_TIMESTAMP_FORMAT = "yyyy/MM/dd HH:mm:ss.SSS";
    
    /**
     * Writer and report fields are instance state set per file and read by the listener callbacks,
     * so one instance must not translate two files at once.
     */
    private CsvWriter w;
    private long LineNo;
    private String CurrReportName;
    private String CurrReportSubType;
    private String CurrReportVersion;
    private DateTimeFormatter csvDateFormat = DateTimeFormatter.ofPattern(NEMREPORTS_DATE_FORMAT);
    private DateTimeFormatter csvTimestampFormat = DateTimeFormatter.ofPattern(NEMREPORTS_TIMESTAMP_FORMAT);
    
    public pdrFileTranslationJSONtoNEMCSV()
    {
        super("JSON_TO_NEMCSV");
    }

    @Override
    public boolean acceptFile(fsFileInfo theFile) 
    {
        return theFile.getFilename().toUpperCase().endsWith(".JSON");
    }

    @Override
    public boolean getChangesPayload() 
    {
        return true;
    }  
    
    /**
     * Writes to a .tmp work file and renames it to <name>.csv afterwards, so the .csv name only
     * appears once writing has stopped.
     */
    @Override
    protected List<fsFileInfo> translateFileAction(fsFileInfo theFile, String theWorkingDirectory, int theThreadId) throws Exception 
    {
        List<fsFileInfo> theReturn = new ArrayList<>();
        
        // the input file
        String inputFilePath = theWorkingDirectory + "/" + theFile.getFilename();
        
        // the output work file
        String workFilePath = theWorkingDirectory + "/" + theFile.getFilename() + ".tmp";
        
        // the output file
        String outputFilename = theFile.getName() + ".csv";
        String outputFilePath = (theWorkingDirectory + "/" + outputFilename);
        
        // reset the line counter
        LineNo=0;

        // open the file
        try (BufferedWriter stream = Files.newBufferedWriter(Paths.get(workFilePath)))
        {
            // create the CSV writer
            w = new CsvWriter(stream);

            // get the data
            try (FileInputStream jsonStream = new FileInputStream(inputFilePath))
            {
                // create the parser
                marketJsonParser m = new marketJsonParser();

                // register listener
                m.registerListener(this);

                // parse the JSON
                m.convert(jsonStream);

                // maintain line number
                LineNo++;

                // write the end of report line
                w.put("C");
                w.put("END OF REPORT");
                w.put(Long.toString(LineNo));
                w.nl();

                // flush and close the csv writer
                w.flush();
                w.close();

                // flush and close the output stream
                stream.flush();
                stream.close();
            }
            catch (Exception E)
            {
                Util_Logger.error(logger, E, "Error processing JSON to NEMCSV translation: " + E.getMessage());
            }
        
            // Runs after the inner try has closed both the CSV writer and the stream, so the
            // rename sees a finished file.
            FileUtilities.renameFile(workFilePath, outputFilePath);
            
            // delete the input file
            FileUtilities.deleteFile(theFile);
            
            // return the output file information
            fsFileInfo outputFileInfo = new fsFileInfo(theFile);
            outputFileInfo.setFileParameters(new File(outputFilePath));
            theReturn.add(outputFileInfo);
        }
        
        return theReturn;
    }    
    
    //----------------------------------------------------------------------------
    // marketJsonListener Interface
    //----------------------------------------------------------------------------
    @Override
    public void processHeader(Map<String, String> theHeaderRow) throws Exception 
    {
        // write the CSV
        w.put("C");
        w.put(theHeaderRow.get("source"));
        w.put(theHeaderRow.get("file_id"));
        w.put(theHeaderRow.get("from"));
        w.put(theHeaderRow.get("to"));

        // The creation date is split into separate date and time columns, for example yyyy/MM/dd
        // then HH:mm:ss.
        LocalDateTime creationDateTime = JsonUtilities.strToDateTime(theHeaderRow.get("creation_date"));
        w.put(creationDateTime.format(new DateTimeFormatterBuilder().appendPattern("yyyy/MM/dd").toFormatter()));
        w.put(creationDateTime.format(new DateTimeFormatterBuilder().appendPattern("HH:mm:ss").toFormatter()));
                
        w.put(theHeaderRow.get("event_queue_id"));
        w.put(theHeaderRow.get("data_model_file_id"));
        w.put(theHeaderRow.get("event_group_id"));
        w.nl();
        
        // maintain line number
        LineNo++;
    }

    /**
     * The record id is split at its first underscore into report name and subtype; an id with no
     * underscore makes indexOf return -1 and substring throw.
     */
    @Override
    public void processInfo(marketJsonReportRecord theReportRecord) throws Exception 
    {
        // change the report id for current processing
        int pos = theReportRecord.Id.indexOf("_");
        // The name, subtype and version are kept for the D lines that follow until the next info
        // record.
        CurrReportName = theReportRecord.Id.substring(0, pos);
        CurrReportSubType = theReportRecord.Id.substring(pos+1);
        CurrReportVersion = theReportRecord.Version;
        
        // init the CSV record
        w.put("I");
        w.put(CurrReportName);
        w.put(CurrReportSubType);
        w.put(CurrReportVersion);

        // output the columns
        for (MarketJsonColumn c : theReportRecord.Columns)
        {
           w.put(c.getName());
        }
        
        // add the new line
        w.nl();
        
        // maintain line number
        LineNo++;
    }

    @Override
    public void processData(marketJsonReportRecord theReportRecord, Map<String, String> theDataRow) throws Exception 
    {
        // init the CSV record
        w.put("D");
        w.put(CurrReportName);
        w.put(CurrReportSubType);
        w.put(CurrReportVersion);
                           
        for (MarketJsonColumn c : theReportRecord.Columns)
        {
            // A column missing from this row yields null and is written as is.
            String colValue = theDataRow.get(c.getName());
            
            // if first time we're evaluating then assume date
            boolean isDate = (c.getIsDate() != null) ? c.getIsDate() : true;
            
            if (isDate && !Util.isBlank(colValue))
            {
                try
                {
                    // this will throw an exception if the format is incorrect
                    LocalDateTime dtm = JsonUtilities.strToDateTime(colValue);
                        
                    // assume date
                    DateTimeFormatter formatter = csvDateFormat;

                    // check if we need to format as timestamp
                    if (dtm.getNano() != 0)
                        formatter = csvTimestampFormat;

                    // reformat the date to CSV - the formatter might be changed to handle timestamps
                    colValue = dtm.format(formatter);
                    
                    // column is definately a date
                    c.setIsDate(true);
                }
                catch (Exception E)
                {
                    // it is not a date
                    c.setIsDate(false);
                }
            }
            
            w.put(colValue);
        }
        
        // add the new line
        w.nl();
        
        // maintain line number
        LineNo++;
    }    

    @Override
    public String getDescription() 
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Convert JSON to AEMOCSV");
        return sb.toString();
    }
}
