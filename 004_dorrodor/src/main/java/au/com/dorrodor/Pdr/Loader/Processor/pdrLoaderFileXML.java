/*
 * Loads XML files as streamed rows: each element directly under the root is one record, and its
 * attributes and its child elements' text become named fields. Report type, name, sub-type and
 * version come from the file name, split on "~". The first record's field names fix the column
 * list sent to processBlockInfo. Every record, including the first, is then mapped onto that list
 * and passed to processBlockData.
 */
package au.com.dorrodor.Pdr.Loader.Processor;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.XML.XmlUtilities;
import au.com.dorrodor.Pdr.Loader.pdrLoaderTask;
import au.com.dorrodor.Pdr.Loader.pdrLoaderThreadStatusInt;

import java.io.FileInputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrLoaderFileXML extends pdrLoaderFileBaseData {
    private static Logger logger = LoggerFactory.getLogger(pdrLoaderFileXML.class);

    @Override
    public List<String> getFileType() {
        return Arrays.asList(".xml");
    }

    @Override
    public boolean loadsData() { return true; }

    @Override
    public boolean checkForPauseStatus() { return true; }

    @Override
    public void deriveTaskParametersFromFile(pdrLoaderTask theTask) throws ApplicationException {
        String filemask;
        // The name is upper-cased, so all four parameters come out in upper case, and the
        // extension after the last dot is dropped; e.g. type~name~sub~3~extra.xml splits into
        // TYPE, NAME, SUB, 3 and EXTRA.
        String filename = theTask.getFilename().toUpperCase();

        if (filename.indexOf(".") >= 0) {
            filename = filename.substring(0, filename.lastIndexOf("."));
        }

        // format
        filemask = "${ReportType}~${ReportName}~${ReportSubType}~${ReportVersion}~{ any other data }.xml";

        String[] fileVars = filename.split("~");

        // Fields past the fourth are ignored, and the report type also serves as the file id.
        if (fileVars.length >= 4) {
            theTask.setReportType(fileVars[0]);

            String itsReportName = fileVars[1];
            String itsReportSubType = fileVars[2];
            int itsVersion = Integer.parseInt(fileVars[3]);

            theTask.setFileId(fileVars[0]);

            setReportParameters(itsReportName, itsReportSubType, itsVersion);
        }
        else {
            Util_Logger.error(logger, "Invalid generic XML report name, expecting filemask " + filemask);
        }
    }

    /**
     * Trims the value and turns NaN, null (in any case) and empty text into a null.
     */
    private String processValue(String theValue) {
        String result = theValue;

        if (result != null) {
            result = result.trim();

            if (result.equalsIgnoreCase("NaN")) {
                result = null;
            }
            else if (result.equalsIgnoreCase("null")) {
                result = null;
            }
            else if (result.length() == 0) {
                result = null;
            }
        }

        return result;
    }

    @Override
    public int processFileContents(Connection conn, pdrLoaderTask theTask, pdrLoaderThreadStatusInt threadStatus) throws ApplicationException {
        int noRows = 0;
        List<String> infoBlock = null;

        XMLInputFactory xmlInputFactory = XmlUtilities.getXMLInputFactory();

        try (FileInputStream input = new FileInputStream(theTask.getPath())) {
            XMLStreamReader r = xmlInputFactory.createXMLStreamReader(input);
            int eventType = r.getEventType();

            // Depth 1 is the root, 2 a record element and 3 a field element.
            int depth = 0;
            String fieldName;
            String fieldValue;
            Map<String, String> dataBlock = new HashMap<String, String>();

            while(r.hasNext()) {
                eventType = r.next();

                if (eventType == XMLStreamConstants.START_ELEMENT) {
                    depth++;
                    fieldName = r.getName().getLocalPart();

                    // Record attributes become fields named after the attribute.
                    if (depth == 2) {
                        for (int i = 0; i < r.getAttributeCount(); i++) {
                            fieldName = r.getAttributeLocalName(i);
                            fieldValue = processValue(r.getAttributeValue(i));

                            dataBlock.put(fieldName, fieldValue);
                        }
                    }
                    else if (depth == 3) {
                        // The text event is consumed here; for an empty field the next event is
                        // END_ELEMENT, which the separate check below still handles in this same
                        // pass so depth stays right, and the field is not added.
                        eventType = r.next();

                        if (eventType == XMLStreamConstants.CHARACTERS) {
                            fieldValue = processValue(r.getText());

                            dataBlock.put(fieldName, fieldValue);
                        }
                    }
                }

                if (eventType == XMLStreamConstants.END_ELEMENT) {
                    depth--;

                    // Back at depth 1 means a record element has just closed.
                    if (depth == 1) {
                        // The columns come from the first record's keys in the HashMap's iteration
                        // order; fields that only later records carry are dropped, and fields a
                        // later record lacks are sent as null.
                        if (infoBlock == null) {
                            infoBlock = new ArrayList<String>();

                            for (Entry<String, String> field : dataBlock.entrySet()) {
                                infoBlock.add(field.getKey());
                            }

                            processBlockInfo(conn, infoBlock.toArray(new String[infoBlock.size()]));
                        }

                        String[] values = new String[infoBlock.size()];

                        for (int i = 0; i < infoBlock.size(); i++) {
                            values[i] = dataBlock.get(infoBlock.get(i));
                        }

                        formatDateFields(values);
                        processBlockData(conn, values);

                        noRows++;

                        // Cleared so each record starts with none of the previous record's fields.
                        dataBlock.clear();
                    }
                }
            }
        }
        catch (Exception e) {
            // On an error the rows already sent stay counted, and that count is returned.
            Util_Logger.error(logger, e, "Error processing XML data in file " + theTask.getFilename() + ": " + e.getMessage());
        }

        return noRows;
    }
}
