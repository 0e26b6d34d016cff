package au.com.dorrodor.Pdr.Batcher.Translation;

import au.com.dorrodor.Common.CSV.Csv;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrFileTranslationNEMCSVtoINT extends pdrFileTranslationBase implements pdrFileTranslationInt
{
    // get the default logger
    private static Logger logger = LoggerFactory.getLogger(pdrFileTranslationNEMCSVtoINT.class);
    
    /**
     * Pattern that recognised dates are rewritten to; it has no milliseconds, so those are dropped
     * from the output.
     */
    private static final String INT_DATE_FORMAT = "dd MMM yyyy HH:mm:ss";
    /**
     * Pattern used to read both the joined header date-time and any data value that contains a
     * slash.
     */
    private static final String NEMREPORTS_DATE_FORMAT = "yyyy/MM/dd HH:mm:ss.SSS";
 
    /**
     * One parser is reused for every line of every file this instance translates.
     */
    private final Csv csvParser = new Csv();
    
    public pdrFileTranslationNEMCSVtoINT()
    {
        super("NEMCSV_TO_INT");
    }

    @Override
    public boolean acceptFile(fsFileInfo theFile){
        // The suffix test ignores case, so both data.csv and DATA.CSV are accepted.
        return theFile.getFilename().toUpperCase().endsWith(".CSV");
    }
    
    @Override
    public boolean getChangesPayload() {
        return true;
    }

    /**
     * Holds one report section between the read pass and the rename pass: where its rows were
     * written and the parts of its final name.
     */
    class IntFile
    {
        /**
         * Temporary path in the working directory, kept unique within one input by the section
         * counter.
         */
        public String WorkingFilename;
        /**
         * The header 'to' value, or "1" when that value is PUBLIC.
         */
        public String CompanyId;
        public String IntReportId;
        public String IntReportDescription;
        public String IntReportVersion;
        /**
         * Header date and time, shared by every section of the same input.
         */
        public Date EventDate;
    }
   
    @Override
    protected List<fsFileInfo> translateFileAction(fsFileInfo theFile, String theWorkingDirectory, int theThreadId) throws Exception 
    {
        List<fsFileInfo> theReturn = new ArrayList<>();
        
        // the input file
        String inputFilePath = theWorkingDirectory + "/" + theFile.getFilename();
        
        // the output file
        String outputFilename = theFile.getName() + ".csv";
        String outputFilePath = (theWorkingDirectory + "/" + outputFilename);
        
        List<IntFile> intFiles = new ArrayList<>();
        
        // Fields of the most recently parsed line; the section loops test its first field after
        // each read, so it must always hold the latest line.
        String[] columnValues = null;
        
        String header_source = null;
        String header_fileId = null;
        String header_from = null;
        String header_to = null;
        String header_date = null;
        String header_time = null;
        String header_queueId = null;
        String header_datamodelId = null;
        String header_groupId = null;
        String header_fileKey = null;
        
        long lineCount = 0;
        String eventDate = "";
        int intFileIndex = 0;
        
        // open the file
        try (BufferedReader reader = new BufferedReader(new FileReader(inputFilePath)))
        {
            // read the header line
            String l = reader.readLine();
            
            // grab the header details
            if (l != null)
            {
                lineCount++;
                columnValues = csvParser.parse(l);
                
                // The header row is read by position, taking fields 1 to 9 without checking the
                // row type or length, so a shorter first line throws and is logged.
                header_source = columnValues[1];
                header_fileId = columnValues[2];
                header_from = columnValues[3];
                header_to = columnValues[4];
                header_date = columnValues[5];
                header_time = columnValues[6];
                header_queueId = columnValues[7];
                header_datamodelId = columnValues[8];
                header_groupId = columnValues[9];
                
                // need to create a unique key for output files based on company and date info
                header_fileKey = header_queueId + "-" + header_fileId + "-" + header_to;
                
                // The separate date and time fields are joined with a space so they can be read
                // with the single NEM pattern.
                Date d = Util.strToDate(header_date + " " + header_time, NEMREPORTS_DATE_FORMAT);
                
                lineCount++;
                l = reader.readLine();
                
                if (l != null)
                {
                    // Each pass of the loop below handles one section; the loop ends when the
                    // current line's first field is not I, such as an end-of-report C row after
                    // the last D rows.
                    columnValues = csvParser.parse(l);

                    // read the columns and data
                    while (columnValues[0].equalsIgnoreCase("I"))
                    {
                        intFileIndex++;
                        
                        // create integration file
                        IntFile intFile = new IntFile();
                        // For input a.csv, the second section is written to a.csv_2.tmp.
                        intFile.WorkingFilename = theWorkingDirectory + "/" + theFile.getFilename() + "_" + intFileIndex + ".tmp";
                        intFile.EventDate = d;
                        intFile.IntReportId = columnValues[1];
                        intFile.IntReportDescription = columnValues[2];
                        intFile.IntReportVersion = columnValues[3];
                        intFile.CompanyId = (header_to.equalsIgnoreCase("PUBLIC")) ? "1" : header_to;
                        
                        try (BufferedWriter outWriter = Files.newBufferedWriter(Paths.get(intFile.WorkingFilename)))
                        {
                            // write the header
                            for (int i=4; i<columnValues.length; i++){
                                // Heading fields start at index 4 because the first four fields
                                // hold the row type, report id, description and version.
                                if (i>4) outWriter.write(",");
                                outWriter.write(columnValues[i].toLowerCase());
                            }
                            
                            // end the line
                            outWriter.newLine();

                            // store number of headings
                            int colCount = columnValues.length;
                            
                            // read the next line
                            lineCount++;
                            l = reader.readLine();
                            
                            // stop if there is nothing after the column line
                            if (l == null) break;

                            columnValues = csvParser.parse(l);

                            // Runs until a line whose first field is not D; that line stays in
                            // columnValues for the section loop to test.
                            while (columnValues[0].equalsIgnoreCase("D"))
                            {
                                // write the data
                                // iterate the column names provided to ensure all values are accounted for (NULL columns may not be provided)
                                for (int i=4; i<colCount; i++)
                                {
                                    String colValue = null;

                                    if (i < columnValues.length && !Util.isBlank(columnValues[i]))
                                    {
                                        colValue = columnValues[i];
                                        
                                        // convert date
                                        if (colValue.indexOf("/") > 0){
                                            // Only values with a slash after the first character
                                            // are tried as dates; a value that fails to parse is
                                            // written unchanged.
                                            Date dtm = null;
                                            
                                            try{
                                                // this will throw an exception if the format is incorrect
                                                dtm = Util.strToDate(colValue, NEMREPORTS_DATE_FORMAT);
                                                
                                                // reformat the date
                                                colValue = Util.dateToStr(dtm, INT_DATE_FORMAT);
                                            }
                                            catch (Exception NULLE){}
                                        }
                                    }

                                    // A comma goes before every field but the first, whether or
                                    // not a value follows.
                                    if (i>4) outWriter.write(",");                                        

                                    if (!Util.isBlank((colValue))){
                                        outWriter.write(colValue);
                                    }
                                }
                                
                                // end the line
                                outWriter.newLine();
                                
                                // read the next line and keep looping
                                lineCount++;
                                l = reader.readLine();
                                if (l == null) break;
                                
                                columnValues = csvParser.parse(l);
                            }
                            
                            // flush and close to write off file
                            outWriter.flush();
                            outWriter.close();
                        }
                        
                        // add to list
                        intFiles.add(intFile);
                    }
                }
            }

            // close the file
            reader.close();
            
        }
        catch (Exception E)
        {
            // The error is logged rather than thrown, so sections already in the list are still
            // renamed and the input is still deleted.
            Util_Logger.error(logger, E, "Error processing NEMCSV to INT translation: " + E.getMessage());
        }
        
        for (IntFile f : intFiles)
        {
            // format the output file name
            // <report id>_v<version>_<description>_<company id>~<date time stamp>.csv
            // report id = 2nd column (int file id) (lowercase)
            // version = 4th column (int file id) 
            // company id - from the header 'to' field (PUBLIC becomes 1)
            // date : format yyyyMMddHHmmss from the header date
            String theFinalOutputFileName = f.IntReportId.toLowerCase() 
                                            + "_v" + f.IntReportVersion 
                                            + "_" + f.IntReportDescription.toLowerCase()
                                            + "_" + f.CompanyId + "~" + Util.dateToStr(f.EventDate, "yyyyMMddHHmmss") + ".csv";

            String theOutputFilePath = theWorkingDirectory + "/" + theFinalOutputFileName;
            
            // the output file must stay within the working directory
            Path baseDir = Paths.get(theWorkingDirectory + "/").toAbsolutePath().normalize();
            // Both paths are made absolute and normalized, so a report id or description holding
            // .. or a separator cannot place the file outside the working directory or name the
            // directory itself; such a name throws, leaving later sections as temp files and the
            // input undeleted.
            Path outputPath = Paths.get(theOutputFilePath).toAbsolutePath().normalize();
            if (!outputPath.startsWith(baseDir) || outputPath.equals(baseDir))
                throw new Exception("Invalid output file name [" + theFinalOutputFileName + "]");
            
            // rename file
            FileUtilities.renameFile(f.WorkingFilename, theOutputFilePath);

            // return the output file information
            fsFileInfo outputFileInfo = new fsFileInfo(theFile);
            // The returned entry starts from the input's file info and takes its file parameters
            // from the renamed output.
            outputFileInfo.setFileParameters(new File(theOutputFilePath));
            theReturn.add(outputFileInfo);            
        }
        
        // delete the input file
        FileUtilities.deleteFile(theFile);
        
        return theReturn;
    }    
    @Override
    public String getDescription() 
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Convert AEMOCSV to Gas INT");
        return sb.toString();
    }
}
