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
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Translates a NEM CSV report file into one JSON document: the first line becomes the header
 * object, each "I" row starts a report and each following "D" row becomes an object keyed by that
 * report's column names.
 */
public class pdrFileTranslationNEMCSVtoJSON extends pdrFileTranslationBase implements pdrFileTranslationInt
{
  private static Logger logger = LoggerFactory.getLogger(pdrFileTranslationNEMCSVtoJSON.class);

  /**
   * Date format used by NEMREPORTS files - both header and data records e.g. 2012/01/15 00:00:23.000
   */
  public static final String NEMREPORTS_DATE_FORMAT = "yyyy/MM/dd HH:mm:ss.SSS";

  private final Csv csvParser = new Csv();

  public pdrFileTranslationNEMCSVtoJSON()
  {
    super("NEMCSV_TO_JSON");

  };

  @Override
  public boolean acceptFile(fsFileInfo theFile)
  {
    // Only the file extension is checked, case-insensitively, so "x.csv" and "X.CSV" are both
    // accepted whatever their content.
    return theFile.getFilename().toUpperCase().endsWith(".CSV");
  }

  @Override
  public boolean getChangesPayload()
  {
    return true;
  };

  @SuppressWarnings("deprecation")
  @Override
  protected List<fsFileInfo> translateFileAction(fsFileInfo theFile, String theWorkingDirectory, int theThreadId) throws Exception
  {
    List<fsFileInfo> out = new ArrayList<fsFileInfo>();

    // Start by creating the full path of the working file including the original path
    String workingFile = theWorkingDirectory + "/" + theFile.getFilename();
    String workingFileTmp = theWorkingDirectory + "/" + theFile.getFilename() + ".tmp";

    // Create the output report name and working filename
    String filename = theFile.getName() + ".json";
    String newfile = theWorkingDirectory + "/" + filename;

    long count = 0;
    String currentType = "";
    String[] currentHeader = null;

    // Tracks whether the next data row is the first one of the current report
    boolean firstItem = true;
    // The JSON is written to a ".tmp" file and only renamed to the ".json" name after the writer
    // closes, so a reader of the output name never sees a partly written document.
    try (
        BufferedWriter out1 = Files.newBufferedWriter(Paths.get(workingFileTmp));

    ) {
      try (BufferedReader in = new BufferedReader(new FileReader(workingFile))) {
        String s;
        // 2: loop and process each line
        while ((s = in.readLine()) != null) {
          count++;

          // Parse the CSV line
          String[] v = this.csvParser.parse(s);

          // Detect the first record of the file
          if (count == 1) {
            // The first line must have at least ten columns; a shorter line throws
            // ArrayIndexOutOfBoundsException, which is logged below and passed on to the caller.
            String l_source = v[1]; // String : MSATS (Market Settlement and Transfer Solutions)
            String l_fileid = v[2]; // String : DataModelName + DataModelVersion
            String l_from = v[3]; // String : Mnemonic of Sender
            String l_to = v[4]; // String : Mnemonic of Receipient
            String l_creationDate = v[5];// String : Creation date yyyy/MM/dd
            String l_creationTime = v[6]; // String : Creation time HH:mm:ss.SSS
            String l_queueId = v[7]; // Integer : Which corresponds to the event queue identifier in
                                     // EVENT_QUEUE
            String l_dataModelFileId = v[8]; // Integer : Data model file identifier
            String l_eventGropuId = v[9]; // Integer : Event Group Identifier in EVENT_DATA_FILE

            // Example: queue id 42, file id "CATS_V2" and recipient "RETAILER" give the
            // transaction id "42-CATS_V2-RETAILER".
            String l_transactionId = l_queueId + "-" + l_fileid + "-" + l_to;
            Date l_dt_creationDate = Util.strToDate(l_creationDate + " " + l_creationTime, NEMREPORTS_DATE_FORMAT);
            String l_creationDTS = JsonUtilities.dateToStr(l_dt_creationDate);

            // Write out the header row
            out1.write("{");
            out1.write("\"transactionId\": \"" + JsonUtilities.escapeString(l_transactionId) + "\",");
            out1.write("\"data\" : {");
            out1.write("\"header\" : {");
            out1.write("\"source\": \"" + JsonUtilities.escapeString(l_source) + "\",");
            out1.write("\"file_id\": \"" + JsonUtilities.escapeString(l_fileid) + "\",");
            out1.write("\"from\": \"" + JsonUtilities.escapeString(l_from) + "\",");
            out1.write("\"to\": \"" + JsonUtilities.escapeString(l_to) + "\",");
            out1.write("\"creation_date\": \"" + l_creationDTS + "\",");
            out1.write("\"event_queue_id\": \"" + JsonUtilities.escapeString(l_queueId) + "\",");
            out1.write("\"data_model_file_id\": \"" + JsonUtilities.escapeString(Util.noNull(l_dataModelFileId)) + "\",");
            out1.write("\"event_group_id\": \"" + JsonUtilities.escapeString(l_eventGropuId) + "\"");

            out1.write("},");

            out1.write("\"reports\" : [");
          }
          else {

            // Rows that are neither "I" nor "D" (for example a closing "C" row) are skipped and
            // write nothing.
            if (v[0].equalsIgnoreCase("I")) {
              // If we already have a report then close it
              if (currentHeader != null) {
                out1.write("]");
                out1.write("}");
                out1.write(",");
              }

              // Keep track of the header row for reference
              currentHeader = v;
              firstItem = true;

              // Start a new report
              out1.write("{");
              // Example: an "I" row "I,CATS,NMI_DATA,2" gives id "CATS_NMI_DATA" and version "2".
              out1.write("\"id\": \"" + JsonUtilities.escapeString(currentHeader[1] + "_" + currentHeader[2]) + "\",");
              out1.write("\"version\": \"" + JsonUtilities.escapeString(currentHeader[3]) + "\",");
              out1.write("\"data\": [");
            }
            else {
              if (v[0].equalsIgnoreCase("D")) {
                // The comma goes before every row except the first of each report, because
                // firstItem is reset on each "I" row.
                if (!firstItem) {
                  out1.write(",");
                }
                else {
                  firstItem = false;
                }

                out1.write("{");
                // Columns 0 to 3 are record type, group, report name and version, so the data
                // fields start at column 4. A "D" row that comes before any "I" row has no header
                // to use and throws NullPointerException.
                for (int i = 4; i < currentHeader.length; i++) {
                  if (i > 4) {
                    out1.write(", ");
                  }

                  out1.write("\"");
                  out1.write(JsonUtilities.escapeString(currentHeader[i]));
                  out1.write("\"");

                  out1.write(": ");

                  // A data row shorter than the header writes null for each missing value.
                  if (v.length >= i + 1) {

                    if (Util.isBlank(v[i])) {
                      out1.write("null");
                    }
                    else {
                      out1.write("\"");

                      String data = v[i];

                      // ---------------------------------------------------
                      // Very crude date format handling - relies on some consistency in formatting
                      // ---------------------------------------------------
                      if (data.indexOf("/") > 0) {
                        Date dt = null;
                        try {
                          dt = Util.strToDate(data, NEMREPORTS_DATE_FORMAT);
                          data = JsonUtilities.dateToStr(dt);
                        }
                        catch (Exception e) {
                          // Not a date - leave as is
                        }
                      }

                      out1.write(JsonUtilities.escapeString(data));

                      out1.write("\"");
                    }

                  }
                  else {
                    out1.write("null");
                  }
                }
                out1.write("}");

              }
            }
          }
        }

        in.close();

        // -------------------------------------------------------
        // 3: Close the report and create the JSON document footer
        // -------------------------------------------------------
        if (currentHeader != null) {
          out1.write("]");
          out1.write("}");
        }
        out1.write("]");

        out1.write("}");
        out1.write("}");

        out1.flush();
        out1.close();
      }
      // -------------------------------------------------------
      // 4: Trap any errors, log them and pass them on
      // -------------------------------------------------------
      catch (Exception e) {

        Util_Logger.error(logger, e, "Error processing NEMCSV to JSON translation: " + e.getMessage());

      }

      // -------------------------------------------------------
      // 5: Rename the output file
      // -------------------------------------------------------
      FileUtilities.renameFile(workingFileTmp, newfile);

      // Remove the input file
      FileUtilities.deleteFile(theFile);

      // Add the file to the list of output files
      fsFileInfo l_created = new fsFileInfo(theFile);
      // The output entry keeps the input's metadata, and its path and size are then taken from the
      // new JSON file.
      l_created.setFileParameters(new File(newfile));
      out.add(l_created);
    }
    return out;
  }

  @Override
  public String getDescription()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("Convert AEMOCSV to JSON");
    return sb.toString();
  }
}
