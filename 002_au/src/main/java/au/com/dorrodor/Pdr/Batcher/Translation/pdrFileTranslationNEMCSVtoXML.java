package au.com.dorrodor.Pdr.Batcher.Translation;

import au.com.dorrodor.Common.CSV.Csv;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.XML.XmlUtilities;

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
 * Translates a NEM CSV report file into one XML document: the header line becomes attributes of
 * XmlReport, and each "D" row becomes a Row element with one attribute per non-blank column.
 */
public class pdrFileTranslationNEMCSVtoXML extends pdrFileTranslationBase implements pdrFileTranslationInt
{
  private static Logger logger = LoggerFactory.getLogger(pdrFileTranslationNEMCSVtoXML.class);

  /**
   * Pre-defined XML date output format for Java date representation e.g. 2012-01-15T00:00:23.000+11:00
   */
  private static final String XML_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSX";
  /**
   * Date format used by NEMREPORTS files - both header and data records e.g. 2012/01/15 00:00:23.000
   */
  private static final String NEMREPORTS_DATE_FORMAT = "yyyy/MM/dd HH:mm:ss.SSS";

  private final Csv csvParser = new Csv();

  public pdrFileTranslationNEMCSVtoXML()
  {
    super("NEMCSV_TO_XML");

  };

  @Override
  public boolean acceptFile(fsFileInfo theFile)
  {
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
    String filename = theFile.getName() + ".xml";
    String newfile = theWorkingDirectory + "/" + filename;

    long count = 0;
    String currentType = "";
    String[] currentHeader = null;

    // The XML goes to a ".tmp" file first and is renamed to the ".xml" name only after the writer
    // has closed.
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
            // A first line with fewer than ten columns throws an exception; it is caught and
            // logged below, and the partial file is still renamed.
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

            // Create an object transaction ID which can be used to identify matching records UNIQUELY
            String l_transactionId = l_queueId + "-" + l_fileid + "-" + l_to;

            Date l_dt_creationDate = Util.strToDate(l_creationDate + " " + l_creationTime, NEMREPORTS_DATE_FORMAT);
            // Example: "2012/01/15" and "00:00:23.000" give something like
            // 2012-01-15T00:00:23.000+11:00, depending on the JVM time zone.
            String l_creationDTS = Util.dateToStr(l_dt_creationDate, "yyyy-MM-dd'T'HH:mm:ss.SSSX");

            // Write out the header row
            out1.write("<XmlReport");
            out1.write(" transactionId=\"" + XmlUtilities.escapeString(l_transactionId) + "\"");
            out1.write(" source=\"" + XmlUtilities.escapeString(l_source) + "\"");
            out1.write(" file_id=\"" + XmlUtilities.escapeString(l_fileid) + "\"");
            out1.write(" from=\"" + XmlUtilities.escapeString(l_from) + "\"");
            out1.write(" to=\"" + XmlUtilities.escapeString(l_to) + "\"");
            out1.write(" creation_date=\"" + l_creationDTS + "\"");
            out1.write(" event_queue_id=\"" + XmlUtilities.escapeString(l_queueId) + "\"");
            out1.write(" data_model_file_id=\"" + XmlUtilities.escapeString(Util.noNull(l_dataModelFileId)) + "\"");
            out1.write(" event_group_id=\"" + XmlUtilities.escapeString(l_eventGropuId) + "\"");
            out1.write(">");
            out1.write("<Reports>");
          }
          else {

            // Only "I" and "D" rows produce output; any other record type is skipped.
            if (v[0].equalsIgnoreCase("I")) {
              // If we already have a report then close it
              if (currentHeader != null) {
                // The previous report's Rows and Report elements must be closed before a new
                // Report opens, to keep the elements nested.
                out1.write("</Rows>");
                out1.write("</Report>");
              }

              // Keep track of the header row for reference
              currentHeader = v;

              // Start a new report
              out1.write("<Report ");
              // Identifies an instance of the report
              out1.write(" id=\"" + XmlUtilities.escapeString(currentHeader[1] + "_" + currentHeader[2]) + "\"");

              // Version of DataModel
              out1.write(" version=\"" + XmlUtilities.escapeString(currentHeader[3]) + "\"");

              out1.write(">");
              out1.write("<Rows>");
            }
            else {
              if (v[0].equalsIgnoreCase("D")) {

                out1.write("<Row ");

                // Data starts at column 4, after record type, group, report name and version. A
                // "D" row that comes before any "I" row throws NullPointerException.
                for (int i = 4; i < currentHeader.length; i++) {

                  String data = null;
                  if (v.length >= i + 1) {

                    if (!Util.isBlank(v[i])) {
                      data = v[i];

                      // ---------------------------------------------------
                      // Very crude date format handling - relies on some consistency in formatting
                      // ---------------------------------------------------
                      // An example of a date in XML might be: 2012-01-15T00:00:23.000+11:00
                      // From AEMOCSV it would be 2012/01/15 00:00:23.000
                      // The strategy is to:
                      // 1) format the string into a date if possible
                      // 2) then write it to the report in XML format
                      // ---------------------------------------------------
                      if (data.indexOf("/") > 0) {
                        Date dt = null;
                        try {
                          dt = Util.strToDate(data, NEMREPORTS_DATE_FORMAT);
                          data = Util.dateToStr(dt, XML_DATE_FORMAT);
                        }
                        catch (Exception e) {
                          // Not a date - leave as is
                        }
                      }
                    }
                  }

                  // Only need to write out the attribute if there is some data
                  if (!Util.isBlank(data)) {

                    out1.write(" ");

                    // The column name is escaped but written as is, so it must already be a valid
                    // XML attribute name.
                    out1.write(XmlUtilities.escapeString(currentHeader[i]));
                    out1.write("=\"");

                    out1.write(XmlUtilities.escapeString(data));

                    out1.write("\"");
                  }
                }
                out1.write(" />");

              }
            }
          }
        }

        in.close();

        // -------------------------------------------------------
        // 3: Close the report and create the XML document footer
        // -------------------------------------------------------
        if (currentHeader != null) {
          out1.write("</Rows>");
          out1.write("</Report>");
        }
        out1.write("</Reports>");

        out1.write("</XmlReport>");
        out1.flush();
        out1.close();
      }
      // -------------------------------------------------------
      // 4: Trap any errors and log them
      // -------------------------------------------------------
      catch (Exception e) {

        Util_Logger.error(logger, e, "Error processing NEMCSV to XML translation: " + e.getMessage());
      }

      // -------------------------------------------------------
      // 5: Rename the output file
      // -------------------------------------------------------
      FileUtilities.renameFile(workingFileTmp, newfile);

      // Remove the input file
      FileUtilities.deleteFile(theFile);

      // Add the file to the list of output files
      fsFileInfo l_created = new fsFileInfo(theFile);
      l_created.setFileParameters(new File(newfile));
      out.add(l_created);

    }

    return out;
  }

  @Override
  public String getDescription()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("Convert AEMOCSV to XML");
    return sb.toString();
  }
}
