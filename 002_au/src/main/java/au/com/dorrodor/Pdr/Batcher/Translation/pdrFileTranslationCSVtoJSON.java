/*
 * Converts a comma-separated file whose first row holds column names into a JSON document of the
 * form {"data": [ ... ]}, with one object per later row, and replaces the source file with the
 * result. Only files ending in .FLATCSV are accepted. translateFileAction streams the source line
 * by line into a temporary file, renames it to a .json name, deletes the source and returns a
 * copied file record pointing at the new file. Field values at least as long as the configured
 * minimum are tried as dates in the configured format and rewritten in JsonUtilities' date form
 * when they parse.
 */
package au.com.dorrodor.Pdr.Batcher.Translation;

import au.com.dorrodor.Common.CSV.Csv;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrFileTranslationCSVtoJSON extends pdrFileTranslationBase implements pdrFileTranslationInt {

    private static Logger logger = LoggerFactory.getLogger(pdrFileTranslationCSVtoJSON.class);

    // Used to parse CSV lines into columns
    private final Csv csvParser = new Csv();

    private final static String PARAM_DATE_FORMAT = "date_format";
    private final static String PARAM_DATE_MIN_LENGTH = "date_min_length";

    public pdrFileTranslationCSVtoJSON() {
        super("CSV_TO_JSON");

        super.registerParam("d", PARAM_DATE_FORMAT, true, "The date format specification");
        super.registerParam("l", PARAM_DATE_MIN_LENGTH, true, "The minimum length of a date field");
    }

    @Override
    public boolean acceptFile(fsFileInfo theFile) {
        return theFile.getFilename().toUpperCase().endsWith(".FLATCSV");
    }

    @Override
    public boolean getChangesPayload() {
        return true;
    }

    @Override
    protected List<fsFileInfo> translateFileAction(fsFileInfo theFile, String theWorkingDirectory, int theThreadId) throws Exception {
        List<fsFileInfo> result = new ArrayList<>();

        String sourceDateFormat;
        int sourceDateMinLength;

        // Get the source date format
        sourceDateFormat = getParam(PARAM_DATE_FORMAT);
        // Both parameters are required; a non-numeric date_min_length fails here with
        // NumberFormatException before any file is touched.
        sourceDateMinLength = Integer.parseInt(getParam(PARAM_DATE_MIN_LENGTH));

        String srcPath = theWorkingDirectory + "/" + theFile.getFilename();

        // Output goes to a .tmp file first and only reaches the .json name through the rename
        // below.
        String tmpPath = theWorkingDirectory + "/" + theFile.getFilename() + ".tmp";
        // Built from getName, while the source and temp paths use getFilename.
        String destFilename = theFile.getName() + ".json";
        String destPath = theWorkingDirectory + "/" + destFilename;

        long lineNo = 0;
        String value;
        String[] headers = null;

        try (BufferedWriter writer = Files.newBufferedWriter(Paths.get(tmpPath))) {
            try (BufferedReader reader = new BufferedReader(new FileReader(srcPath))) {
                String line;

                while ((line = reader.readLine()) != null) {
                    lineNo++;
                    String[] fields = csvParser.parse(line);

                    // The first line gives the JSON keys; later rows are objects in the data
                    // array.
                    if (lineNo == 1) {
                        // The header row fixes the object keys for every later row.
                        headers = fields;

                        // Start the JSON tag
                        writer.write("{\"data\": [");
                    }
                    else {
                        if (lineNo > 2) {
                            writer.write(",");
                        }

                        // Start object
                        writer.write("{");
                        // Objects follow the header count: missing trailing fields become null and
                        // fields beyond the headers are dropped. For headers a,b and a row '1' the
                        // output is {"a": "1","b": null}.
                        for (int counter = 0; counter < headers.length; counter++) {
                            if (counter > 0) {
                                writer.write(",");
                            }

                            // Write the field name
                            writer.write("\"");
                            writer.write(JsonUtilities.escapeString(headers[counter]));
                            writer.write("\": ");

                            // Determine the data value
                            value = null;
                            if (counter < fields.length) {
                                value = fields[counter];

                                // Length acts as a filter: with date_min_length 8, a 5-character
                                // value is never parsed as a date, and a longer value that fails
                                // to parse is kept as it was.
                                if (value != null && value.length() >= sourceDateMinLength) {
                                    try {
                                        value = JsonUtilities.dateToStr(Util.strToDate(value, sourceDateFormat));
                                    }
                                    catch (Exception ex) {
                                        // Date did not parse. Ignore and simply pass the original value
                                    }
                                }
                            }

                            // Values for which Util.isBlank is true are written as JSON null
                            // instead of an empty string.
                            if (Util.isBlank(value)) {
                                writer.write("null");
                            }
                            else {
                                writer.write("\"");
                                writer.write(JsonUtilities.escapeString(value));
                                writer.write("\"");
                            }
                        }
                        // End object
                        writer.write("}");
                    }
                }

                // An empty source leaves headers null, so nothing at all is written and the
                // resulting file is empty; a source with only a header row gives {"data": []}.
                if (headers != null) {
                    // Finish the JSON tag
                    writer.write("]}");
                }

                writer.flush();
                writer.close();
            } catch (Exception ex) {
                // Read and write errors are logged rather than thrown, so the rename, delete and
                // result below still run on whatever was written.
                Util_Logger.error(logger, ex, "Error processing CSV to JSON translation: " + ex.getMessage());
            }

            FileUtilities.renameFile(tmpPath, destPath);
            // The source is deleted after the rename, and the returned record is a copy of the
            // input whose file details come from the new .json file.
            FileUtilities.deleteFile(theFile);

            fsFileInfo f = new fsFileInfo(theFile);
            f.setFileParameters(new File(destPath));
            result.add(f);
        }

        return result;
    }

    @Override
    public String getDescription() {
        // Reports the raw, unresolved parameter values, so ${...} or {...} forms appear as
        // written.
        StringBuilder sb = new StringBuilder();

        sb.append("Convert CSV to JSON");
        sb.append("\n");
        sb.append("Date fmt : " + getParamRaw(PARAM_DATE_FORMAT));
        sb.append("\n");
        sb.append("Date len : " + getParamRaw(PARAM_DATE_MIN_LENGTH));

        return sb.toString();
    }
}
