package au.com.dranedex.Pdr.Batcher.Translation;

import au.com.dorrodor.Common.FileSystem.fsEventData;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.JSON.JsonOptions;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.internal.LazilyParsedNumber;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Splits one JSON file into one output file per object element of the array at the "path"
 * parameter. Each output keeps the scalar fields of every enclosing object. Fields, tree and level
 * counter are per-call state, so one instance must not translate two files at once.
 */
public class pdrFileTranslationJSONSplit extends pdrFileTranslationBase implements pdrFileTranslationInt
{
    private static Logger logger = LoggerFactory.getLogger(pdrFileTranslationJSONSplit.class);

    private static final String PARAM_PATH = "path";
    private static final String PARAM_VARIABLE = "variable";
    
    /**
     * Maps nesting depth to the object being filled at that depth during the first pass. Depth 0
     * is the root written out for each split file.
     */
    private Map<Integer, JsonObject> documentTree;
    /**
     * Object that owns the split array. The array is attached here for each element and removed
     * again once its file is written.
     */
    private JsonObject splitRootObject;
    /**
     * Path of the array to split, i.e. the "path" parameter with its last segment removed.
     * "$.a.b.rows" gives "$.a.b".
     */
    private String SplitJsonPath;
    /**
     * Last segment of the "path" parameter. It names a field read from each array element and is
     * published as an event parameter.
     */
    private String SplitJsonAttribute;
    private int docLevel;
    private String VariableJsonPath;
    private String VariableValue;

    public pdrFileTranslationJSONSplit()
    {
        super("JSON_SPLIT");
        super.registerParam("p", PARAM_PATH, true, "The JSON path by which to split the input file");
        super.registerParam("v", PARAM_VARIABLE, false, "The JSON path for a variable to be made available to file rename");
    }
    
    @Override
    public boolean acceptFile (fsFileInfo theFile)
    {
        return theFile.getFilename().toUpperCase().endsWith(".JSON");
    }

    /**
     * Spilt the input JSON document using the split JSON path provided.
     * Processing is performed in two passes; the first pass builds a tree of the 
     * JSON document skipping over arrays. The second pass splits the source file 
     * at the split path in the GSON parser to maintain document size
     */
    @Override
    public List<fsFileInfo> translateFile(fsFileInfo theFile, String theWorkingDirectory, int theThreadId) throws Exception
    {
        String JsonPath;
        // results returned as list of files
        List<fsFileInfo> retVal = new ArrayList<fsFileInfo>();
        
        // Get the parameter values
        JsonPath = this.getParam(PARAM_PATH);

        // Verify json path
        if(!JsonPath.startsWith("$."))
            throw new Exception("Invalid JSON path specification for JSON_SPLIT transform");
        
        // get split attribute
        SplitJsonAttribute = JsonPath.substring(JsonPath.lastIndexOf(".") + 1);
        // Parse path
        SplitJsonPath = JsonPath.substring(0, JsonPath.lastIndexOf("."));
        
        VariableJsonPath = this.getParam(PARAM_VARIABLE);
        VariableValue = null;
        
        // Make path to file being processed
        String filePath = theWorkingDirectory + "/" + theFile.getFilename();
        // Initialise parser variables
        docLevel = 0;
        splitRootObject = null;
        // A fresh tree is made for each file so a previous file's skeleton is not reused.
        documentTree = new HashMap<Integer, JsonObject>();
        documentTree.put(docLevel, new JsonObject());

        Util_Logger.debug(logger, "JSON split performing first pass scan of  [" + theFile.getFilename() + "] to build root object");
        try (
                InputStreamReader sourceReader = new InputStreamReader(new FileInputStream(filePath));
                JsonReader JsonReader = new JsonReader(sourceReader);
        )
        {
            // First pass, with a null list: builds the skeleton of scalar fields and finds the
            // split root. No files are written.
            handleJsonObject("$", docLevel, JsonReader, theFile, null);
        }
        
        // Reset so the second pass walks the same levels as the first pass.
        docLevel = 0;
        Util_Logger.debug(logger, "JSON split performing second pass scan of [" + theFile.getFilename() + "] to perform split");
        try (
                InputStreamReader sourceReader = new InputStreamReader(new FileInputStream(filePath));
                JsonReader JsonReader = new JsonReader(sourceReader);
        )
        {
            // Second pass, with the result list: skips scalars and writes one file per element of
            // the split array.
            handleJsonObject("$", docLevel, JsonReader, theFile, retVal);
        }
       
        // No output means no object element was found in the split array. The source file is then
        // kept and the call fails.
        if(retVal.size() == 0)
           throw new Exception("Unable to find JSON array split path [" + this.SplitJsonPath + "]");
        // delete file
        FileUtilities.deleteFile(theFile);
        return retVal;
    }

    /**
     * If retVal is null then first pass is being performed. Copy objects into 
     * the tree structure, skipping arrays.
     * 
     * If retVal is not null then second pass is being performed. When the split 
     * path is matched break into smaller units. 
     */
    private void handleJsonObject(String sourceJsonPath, int depth, JsonReader JsonReader, fsFileInfo sourceFile, List<fsFileInfo> retVal) throws Exception
    {
        // get parent object for content
        JsonObject parentObject = this.documentTree.get(this.docLevel);
        
        // read object label
        JsonReader.beginObject();
        // while theres more to read
        while(JsonReader.hasNext())
        {

            // Only names are handled here. Every value is consumed right after its name, so the
            // loop never sees a bare value.
            if(JsonReader.peek().equals(JsonToken.NAME))
            {   
                // Get the object name
                String fieldName = JsonReader.nextName();
                // Save the path
                String childJsonPath = sourceJsonPath + "." + fieldName;
                JsonToken valToken = JsonReader.peek();

                if(valToken.equals(JsonToken.BEGIN_OBJECT))
                {
                    // Depth rises before the child object is filled and falls in the recursive
                    // call's closing step. This keeps the tree in step with the reader.
                    this.docLevel++;
                    if(retVal == null)
                    {
                        JsonObject childObject = new JsonObject();
                        this.documentTree.put(this.docLevel, childObject);
                        parentObject.add(fieldName, childObject);
                    }
                    // The depth argument is not read; nesting is tracked only by docLevel.
                    handleJsonObject(childJsonPath, 1, JsonReader, sourceFile, retVal);
                }
                
                else if(valToken.equals(JsonToken.BEGIN_ARRAY))
                {
                    // Arrays are not copied into the tree. Only the split array's owner is
                    // recorded, and other arrays are skipped.
                    handleJsonArray(childJsonPath, JsonReader, sourceFile, retVal);
                }
                
                else if(valToken.equals(JsonToken.STRING) || valToken.equals(JsonToken.NUMBER) || valToken.equals(JsonToken.BOOLEAN) || valToken.equals(JsonToken.NULL))
                {
                    // Scalars were already copied in the first pass, so the second pass only
                    // consumes them.
                    if(retVal != null)
                    {
                        JsonReader.skipValue();
                        continue;
                    }
                    
                    String strVal = null;
                    boolean boolVal;
                    switch(valToken)
                    {
                        case STRING:
                            strVal = JsonReader.nextString();
                            parentObject.addProperty(fieldName, strVal);
                            break;
                        case NUMBER:
                            // Numbers are read as text so their written form is kept exactly, with
                            // no double rounding.
                            strVal = JsonReader.nextString();
                            parentObject.addProperty(fieldName, new LazilyParsedNumber(strVal));
                            break;
                        case BOOLEAN:
                            boolVal = JsonReader.nextBoolean();
                            strVal = Boolean.toString(boolVal);
                            parentObject.addProperty(fieldName, boolVal);
                            break;
                        case NULL:
                            // JSON null fields are dropped from the tree, and strVal stays null
                            // for the variable check below.
                            JsonReader.nextNull();
                            break;
                        default:
                            throw new Exception("Unhandled token[" + valToken + "] in JSON parser");
                    }

                    // The variable path is compared without case against the path built while
                    // walking. Paths through arrays are never built, so a variable inside an array
                    // is never found.
                    if(this.VariableJsonPath != null && this.VariableJsonPath.equalsIgnoreCase(childJsonPath))
                    {
                        try
                        {
                            Date parsedDate = JsonUtilities.strToDate(strVal);
                            // Values that parse as dates are normalised to ISO-8601 with
                            // milliseconds and offset. Values that do not parse are kept as read.
                            this.VariableValue = Util.dateToStr(parsedDate, "yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
                        }
                        catch(Exception e)
                        {
                            this.VariableValue = strVal;
                        }
                        
                    }
                }
            }
        }
        JsonReader.endObject();
        this.docLevel--;
    }
    
    @SuppressFBWarnings(value="DM_GC",
            justification="Garbage collection is called here to release very large amounts of memory caused by JSON parsing")
    private void handleJsonArray(String sourceJsonPath, JsonReader JsonReader, fsFileInfo sourceFile, List<fsFileInfo> retVal) throws Exception
    {
    	int arrayCount = 0;
        JsonReader.beginArray();
        
        // Get array label
        String arrayName = sourceJsonPath.substring(sourceJsonPath.lastIndexOf(".") + 1);

        // Path comparison ignores case. If several arrays match, the last one seen becomes the
        // split root.
        if(retVal == null && sourceJsonPath.equalsIgnoreCase(this.SplitJsonPath))
            this.splitRootObject = this.documentTree.get(this.docLevel);
        
        
        // while there is array content to read
        while(true)
        {
            // This is the split path only in the second pass, after the first pass found a root.
            // Only the array at the split path enters this branch.
            if(this.splitRootObject != null && retVal != null && sourceJsonPath.equalsIgnoreCase(this.SplitJsonPath))
            {
            	// determine type of object in array
                JsonToken valToken = JsonReader.peek();
                // found end of list so leave
                if(valToken.equals(JsonToken.END_ARRAY))
                {
                    JsonReader.endArray();
                    return;
                }
                // if this is the array matching the json split path
                if(valToken.equals(JsonToken.BEGIN_OBJECT))
                {   
                    // get json elements and add to output array
                    JsonObject rawJsonObject = JsonUtilities.getJsonObjectFromStream(JsonReader);
                    // The split array is rebuilt with one element for each output, so each file
                    // holds the full skeleton plus a single row.
                    JsonArray SplitArray = new JsonArray();
                    SplitArray.add(rawJsonObject);
                    splitRootObject.add(arrayName, SplitArray);
                    // Construct name of output file and set for processing
                    String arrayString = String.format("%05d", arrayCount);
                    String newFilename = sourceFile.getDirectory() + "/" + sourceFile.getName() + "_" + arrayString + "." + sourceFile.getExtension();
                    
                    // Writes the whole root rather than splitRootObject, so every enclosing scalar
                    // field goes into each file.
                    JsonUtilities.writeJsonObjectToFile(documentTree.get(0), newFilename, new JsonOptions());

                    File splitFile = new File(newFilename);
                    // create file info object for new file
                    fsFileInfo rootFileInfo = new fsFileInfo(splitFile);
                    // get event data or create if no existing
                    fsEventData rootEventData = rootFileInfo.getEventData();
                    if(rootEventData == null)
                    {
                        rootEventData = new fsEventData();
                        rootFileInfo.setEventData(rootEventData);
                    }
                    // record the array index
                    rootEventData.addEventParameter("idx", arrayString);
                    rootFileInfo.setEventData(rootEventData);
                    retVal.add(rootFileInfo);
                    
                    // attempt to get dates
                    JsonElement jsonDate = rawJsonObject.get(this.SplitJsonAttribute);
                    // Only a primitive attribute is published. If the attribute is missing or is
                    // an object, no parameter is added for it.
                    if(jsonDate != null && jsonDate.isJsonPrimitive())
                    {
                        String strDate = jsonDate.getAsString();
                        
                        try
                        {
                            Date parsedDate = JsonUtilities.strToDate(strDate);
                            rootEventData.addEventParameter(this.SplitJsonAttribute, Util.dateToStr(parsedDate, "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"));
                        }
                        catch(Exception e)
                        {
                            rootEventData.addEventParameter(this.SplitJsonAttribute, strDate);
                        }
                        
                    }
                    // if variable set then add data
                    if(this.VariableValue != null)
                    {
                        // The parameter name is the last segment of the variable path, e.g.
                        // "$.hdr.run_time" gives "run_time".
                        rootEventData.addEventParameter(this.VariableJsonPath.substring(this.VariableJsonPath.lastIndexOf(".")+1), this.VariableValue);
                    }

                    // Removing the array stops the next element's file from also containing this
                    // one.
                    this.splitRootObject.remove(arrayName);
                    // Make sure space is free
                    rawJsonObject = null;
                    jsonDate = null;
                    // Each element can be large. Collecting here limits how much memory builds up
                    // across many elements.
                    System.gc();
                }
                // Otherwise parse the object and continue
                else
                {
                    JsonReader.skipValue();
                }
            }
            else
            {
                // Arrays that are not the split array, and all arrays in the first pass, are
                // skipped one element at a time.
                if(JsonReader.peek().equals(JsonToken.END_ARRAY))
                {
                    JsonReader.endArray();
                    return;
                }
                // not the array we want to split so just parse and discard
                JsonReader.skipValue();
            }
            // increment counter
            arrayCount++;
        }
    }

}
