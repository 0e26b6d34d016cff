/*
 * Validates an incoming JSON document and pulls its routing header into an IDXDocumentInfo. parser
 * runs three gated stages: it unzips a single-entry .zip into a temp directory when needed,
 * validates against a schema or checks plain syntax, then makes a streaming pass with Gson's
 * JsonReader that records header and acknowledgement fields. handleJsonObject and handleJsonArray
 * call each other recursively and share the docLevel depth counter and the inHeader and
 * inAcknowledgments markers, so calls to parser on one instance must not overlap. Failures are
 * reported through validity flags and an error message on the result rather than thrown.
 */
package au.com.dorrodor.Pdr.Batcher.Processor.IDX;

import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Zip.ZipUtilities;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JSONDocumentParser {
    private static Logger logger = LoggerFactory.getLogger(JSONDocumentParser.class);
    /**
     * Current nesting depth during the streaming pass. An object reached by a field name adds one
     * and an array adds one, but an object inside an array adds nothing, because the array has
     * already counted that level. It is reset to zero at the start of each parse.
     */
    private int docLevel;
    /**
     * Depth of the object that holds the header key while the reader is inside the header, or null
     * outside it. Any scalar read while it is set is matched against the header field names.
     */
    private Integer inHeader;
    /**
     * The same kind of depth marker for the acknowledgements section, gating capture of
     * initiatingMessageID.
     */
    private Integer inAcknowledgments;

    /**
     * Takes a local file path and returns its document info. theConfigName and
     * theBusinessFunctionId select a JSON schema, and a blank config name means syntax checking
     * only. The result carries zip, schema and header validity plus the first error message found.
     */
    public IDXDocumentInfo parser(String theFile, String theConfigName, String theBusinessFunctionId) {
        IDXDocumentInfo documentInfo = new IDXDocumentInfo();
        String fileName = theFile;
        Path tmpDir = null;

        try {
            // Zipped file?
            if (theFile.toLowerCase().endsWith(".zip")) {
                try {
                    // Kept in tmpDir so the outer finally deletes it whether unzipping succeeds or
                    // fails; for a plain file it stays null and nothing is deleted.
                    tmpDir = Files.createTempDirectory("pdrBatcher");

                    // Unzip file into temp directory, only one file is allowed in a single zip file
                    List<String> ret = ZipUtilities.unzip(theFile, true, tmpDir.toString());

                    // If the unzipping comes back with no files or multiple files, we log a specific error message
                    if (ret.isEmpty()) {
                        // Zip with no entries is invalid
                        documentInfo.setZipIsValid(false);
                        documentInfo.setErrorMessage("Detected empty zip");
                    } else if (ret.size() != 1) {
                        // Zip with more than one entry is invalid
                        documentInfo.setZipIsValid(false);
                        documentInfo.setErrorMessage("Detected zip files with multiple entries");
                    } else {
                        documentInfo.setZipIsValid(true);
                        // From here on, fileName points at the extracted entry, so validation and
                        // header parsing both read the unzipped content rather than the archive.
                        fileName = ret.get(0);
                    }
                } catch (Exception ex) {
                    // Invalid zip file
                    documentInfo.setZipIsValid(false);
                    // Use the cause's message when there is a cause, otherwise the exception's own.
                    documentInfo.setErrorMessage(ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage());
                    // With zip validity false, neither validation nor header parsing runs for this
                    // document.
                    Util_Logger.warning(logger, ex, "Exception occured when unzipping " + theFile);
                }
            } else {
                // Regular file
                documentInfo.setZipIsValid(true);
            }

            if (documentInfo.isZipValid()) {
                try {
                    // Set to true when no schema can be applied, either because no config name was
                    // given or because no schema exists for that config and business function
                    // pair.
                    boolean jsonSyntaxValidationOnly = false;

                    if (!Util.isBlank(theConfigName)) {
                        // Where we have document type specific schema, validate it
                        if (JsonUtilities.hasSchema(theConfigName, theBusinessFunctionId)) {
                            // Schema validation
                            if (!JsonUtilities.validateSchema(new File(fileName), theConfigName, theBusinessFunctionId, null)) {
                                // Schema invalid
                                throw new Exception("JSON does not match schema [" + theConfigName + "]");
                            }

                            // Schema validated
                            documentInfo.setSchemaIsValid(true);
                        } else {
                            // Unable to locate schema
                            Util_Logger.warning(logger, "Unable to schema validate json document, no JSON schema exists for config [%s] business function [%s], " +
                                    "performing JSON syntax validation only", theConfigName, theBusinessFunctionId);
                            jsonSyntaxValidationOnly = true;
                        }
                    } else {
                        // No schema specified, treat as JSON only
                        jsonSyntaxValidationOnly = true;
                    }

                    // Syntax-only mode still sets the schema flag on success, so header parsing
                    // also runs for documents that have no schema.
                    if (jsonSyntaxValidationOnly) {
                        if (JsonUtilities.validateJson(new FileReader(fileName))) {
                            documentInfo.setSchemaIsValid(true);
                        } else {
                            // Invalid json syntax
                            throw new Exception("Invalid JSON");
                        }
                    }
                } catch (Exception ex) {
                    // Document invalid against schema
                    documentInfo.setSchemaIsValid(false);
                    // Both the schema mismatch and the invalid syntax exception thrown above land
                    // here with no cause, so their own message is stored. A validator exception
                    // that does carry a cause stores the cause's message instead.
                    documentInfo.setErrorMessage(ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage());
                    Util_Logger.warning(logger, ex, "Exception occured when parsing " + theFile);
                }
            }

            // Header parsing runs only for a document that passed validation, so the streaming
            // reader below sees well-formed JSON.
            if (documentInfo.isSchemaValid()) {
                try {
                    InputStreamReader inputStreamReader = null;
                    JsonReader jsonReader = null;
    
                    // Determine header validity
                    try {
                        inputStreamReader = new FileReader(fileName);
                        jsonReader = new JsonReader(inputStreamReader);
    
                        // The root object enters at level 1 with path "$", so the key holding the
                        // header inside the top-level data object is seen at path "$.data.header".
                        docLevel = 0;
                        this.handleJsonObject("$", 1, jsonReader, documentInfo);
                    } finally {
                        if (jsonReader != null) {
                            jsonReader.close();
                        }
                        if (inputStreamReader != null) {
                            inputStreamReader.close();
                        }
                    }
    
                    // The checks run in a fixed order and only the first missing field is
                    // reported. For example, a document lacking both messageId and market gets
                    // "Missing MessageId". A null receiver list and an empty one produce different
                    // messages.
                    if (Util.isBlank(documentInfo.getInitiatingParticipantId())) {
                        documentInfo.setHeaderIsValid(false);
                        documentInfo.setErrorMessage("Missing InitiatingParticipantId");
                    } else if (documentInfo.getReceivingParticipantIdList() == null) {
                        documentInfo.setHeaderIsValid(false);
                        documentInfo.setErrorMessage("Missing ReceivingParticipantId");
                    } else if (documentInfo.getReceivingParticipantIdList().isEmpty()) {
                        documentInfo.setHeaderIsValid(false);
                        documentInfo.setErrorMessage("ReceivingParticipantId is empty");
                    } else if (Util.isBlank(documentInfo.getMessageId())) {
                        documentInfo.setHeaderIsValid(false);
                        documentInfo.setErrorMessage("Missing MessageId");
                    } else if (documentInfo.getMessageDateTime() == null) {
                        documentInfo.setHeaderIsValid(false);
                        documentInfo.setErrorMessage("Missing MessageDateTime");
                    } else if (Util.isBlank(documentInfo.getBusinessFunctionId())) {
                        documentInfo.setHeaderIsValid(false);
                        documentInfo.setErrorMessage("Missing BusinessFunctionId");
                    } else if (Util.isBlank(documentInfo.getBusinessFunctionResourceId())) {
                        documentInfo.setHeaderIsValid(false);
                        documentInfo.setErrorMessage("Missing BusinessFunctionResourceId");
                    } else if (Util.isBlank(documentInfo.getPriority())) {
                        documentInfo.setHeaderIsValid(false);
                        documentInfo.setErrorMessage("Missing Priority");
                    } else if (Util.isBlank(documentInfo.getMarket())) {
                        documentInfo.setHeaderIsValid(false);
                        documentInfo.setErrorMessage("Missing Market");
                    } else {
                        documentInfo.setHeaderIsValid(true);
                    }
                } catch (Exception ex) {
                    // Header could not be parsed
                    documentInfo.setSchemaIsValid(false);
                    // A failure while streaming clears the schema flag rather than the header
                    // flag, and it stores the exception's own message rather than its cause's.
                    documentInfo.setErrorMessage(ex.getMessage());
                    Util_Logger.warning(logger, ex, "Exception occured when parsing " + theFile);
                }
            }
        } finally {
            // Delete temp working directory
            try {
                if (tmpDir != null) {
                    // Removes the extracted entry together with its directory once all reading is
                    // finished.
                    FileUtils.deleteDirectory(tmpDir.toFile());
                }
            } catch (Exception ex) {
                Util_Logger.warning(logger, ex, "Unable to clean up working directory: [%s]", tmpDir.toString());
            }
        }

        return documentInfo;
    }
    
    /**
     * Reads one object whose BEGIN_OBJECT is next on the reader and leaves the reader just past
     * its END_OBJECT. theDocLevel is the depth this object adds: 1 when it is reached by a field
     * name, 0 when it is an array element. Child paths are built by appending "." and the field
     * name.
     */
    private void handleJsonObject(String theParentJsonPath, int theDocLevel, JsonReader theJsonReader, IDXDocumentInfo theDocumentInfo) throws Exception {
        theJsonReader.beginObject();
        docLevel += theDocLevel;

        while (theJsonReader.hasNext()) {
            if (theJsonReader.peek().equals(JsonToken.NAME)) {
                String name = theJsonReader.nextName();
                String jsonPath = theParentJsonPath + "." + name;
                // Paths are matched ignoring case, but the field-name switches below are
                // case-sensitive. Trace: the root is at level 1 and data is at level 2, so
                // inHeader becomes 2 and the header object itself is read at level 3.
                if (jsonPath.equalsIgnoreCase("$.data.header")) {
                    inHeader = docLevel;
                }
                if (jsonPath.equalsIgnoreCase("$.data.acknowledgements")) {
                    inAcknowledgments = docLevel;
                    theDocumentInfo.setAcknowledgment(true);
                }

                // The transactions value is skipped without being read. The flag stops the final
                // else branch from skipping again: after skipValue the next token is the following
                // name or the object's end, and skipping that would drop a field or break the
                // object.
                boolean transactionSkipped = false;
                if (jsonPath.equalsIgnoreCase("$.data.transactions")) {
                    // Skip parsing of transactions
                    theJsonReader.skipValue();
                    transactionSkipped = true;
                }

                JsonToken token = theJsonReader.peek();

                if (token.equals(JsonToken.BEGIN_OBJECT)) {
                    this.handleJsonObject(jsonPath, 1, theJsonReader, theDocumentInfo);
                } else if (token.equals(JsonToken.BEGIN_ARRAY)) {
                    this.handleJsonArray(jsonPath, theJsonReader, name, theDocumentInfo);
                } else if (token.equals(JsonToken.STRING) || token.equals(JsonToken.NUMBER) || token.equals(JsonToken.NULL)) {
                    String value = null;

                    switch (token) {
                        case STRING:
                            value = theJsonReader.nextString();
                            break;
                        case NUMBER:
                            value = theJsonReader.nextString();
                            break;
                        case NULL:
                            theJsonReader.nextNull();
                            value = null;
                            break;
                        default:
                            throw new Exception("Unhandled token [" + token + "] in JSON object");
                    }

                    // Any scalar read while inside the header is matched by its bare name,
                    // including scalars in objects nested below the header. A null value is stored
                    // as null, and a single string receivingParticipantId is appended to the list
                    // just as an array element would be.
                    if (inHeader != null) {
                        switch (name) {
                            case "initiatingParticipantId":
                                theDocumentInfo.setInitiatingParticipantId(value);
                                break;
                            case "receivingParticipantId":
                                theDocumentInfo.getReceivingParticipantIdList().add(value);
                                break;
                            case "messageId":
                                theDocumentInfo.setMessageId(value);
                                break;
                            case "messageDateTime":
                                // Any exception from the date conversion propagates to the catch
                                // in parser.
                                theDocumentInfo.setMessageDateTime(JsonUtilities.strToDate(value));
                                break;
                            case "businessFunctionId":
                                theDocumentInfo.setBusinessFunctionId(value);
                                break;
                            case "businessFunctionResourceId":
                                theDocumentInfo.setBusinessFunctionResourceId(value);
                                break;
                            case "priority":
                                theDocumentInfo.setPriority(value);
                                break;
                            case "market":
                                theDocumentInfo.setMarket(value);
                                break;
                        }
                    }

                    if (inAcknowledgments != null) {
                        switch (name) {
                            case "initiatingMessageID":
                                theDocumentInfo.setInitiatingMessageId(value);
                                break;
                        }
                    }
                } else if (!transactionSkipped) {
                    theJsonReader.skipValue();
                }
            }
        }

        theJsonReader.endObject();
        // The depth is restored before the markers are checked. When the header object closes, the
        // depth goes from 3 to 2, which matches inHeader, so header capture stops there. The data
        // object closing from 2 to 1 does not match it.
        docLevel -= theDocLevel;

        if (inHeader != null && inHeader.intValue() == docLevel) {
            inHeader = null;
        }
        if (inAcknowledgments != null && inAcknowledgments.intValue() == docLevel) {
            inAcknowledgments = null;
        }

        return;
    }

    /**
     * Reads an array whose BEGIN_ARRAY is next on the reader, adding one depth level for its
     * elements. theName is the field holding the array and is used to match header lists.
     */
    private void handleJsonArray(String theParentJsonPath, JsonReader theJsonReader, String theName, IDXDocumentInfo theDocumentInfo) throws Exception {
        theJsonReader.beginArray();
        docLevel++;

        int count = 0;

        while (true) {
            JsonToken token = theJsonReader.peek();
            if (token.equals(JsonToken.END_ARRAY)) {
                break;
            } else  if (token.equals(JsonToken.BEGIN_OBJECT)) {
                // The index counts only object elements, so in ["x", {...}] the object gets the
                // path suffix "[0]". The depth delta is 0 because the array has already
                // incremented docLevel.
                this.handleJsonObject(theParentJsonPath + "[" + count + "]", 0, theJsonReader, theDocumentInfo);
                count++;
            } else if (token.equals(JsonToken.STRING)) {
                // Inside the header, each string element of receivingParticipantId is appended in
                // order, e.g. ["P1","P2"] adds P1 and then P2.
                String value =  theJsonReader.nextString();

                if (inHeader != null) {
                    switch (theName) {
                        case "receivingParticipantId":
                            theDocumentInfo.getReceivingParticipantIdList().add(value);
                            break;
                    }
                }
            } else {
                // Other element types are not used
                theJsonReader.skipValue();
            }
        }

        theJsonReader.endArray();
        docLevel--;

        return;
    }
}
