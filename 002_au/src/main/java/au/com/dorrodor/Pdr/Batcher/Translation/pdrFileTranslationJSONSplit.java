package au.com.dorrodor.Pdr.Batcher.Translation;

import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.JSON.JsonOptions;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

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
 * Class that implements pdr file translation behaviour that will split an input JSON file into multiple files based on
 * an array whose root path is provided.
 */
public class pdrFileTranslationJSONSplit extends pdrFileTranslationBase implements pdrFileTranslationInt
{
    private static Logger logger = LoggerFactory.getLogger(pdrFileTranslationJSONSplit.class);

    private static final String PARAM_PATH = "path";
    private static final String PARAM_VARIABLE  = "variable";

    // This is used as a tree to hold the structure of the document as it does not yet contain the array objects that
    // cause the file to split.
    private Map<Integer, JsonObject> documentTree;

    // This gets filled in during the first pass of the JSON file and is used as the root in the second scan
    // (prior to writing each file part) to attach a single element from the array
    private JsonObject splitRootObject;


    /**
     * Path split at its last dot: "$.a.b.items" gives SplitJsonPath "$.a.b" and SplitJsonAttribute
     * "items".
     */
    private String SplitJsonPath;
    private String SplitJsonAttribute;
    /**
     * Shared nesting depth used by both passes; the docLevel parameter of handleJsonObject is
     * ignored and this field is used instead.
     */
    private int docLevel;
    private String VariableJsonPath;
    /**
     * Last value seen for the variable path on the first pass; if the path matches more than once,
     * the later value wins.
     */
    private String VariableValue;

    public pdrFileTranslationJSONSplit()
    {
        super("JSON_SPLIT");

        super.registerParam("p", PARAM_PATH, true, "The JSON path by which to split the input file");
        super.registerParam("v", PARAM_VARIABLE, false, "The JSON path for a variable to be made " +
            "available to file rename");
    }


    @Override
    public boolean acceptFile(fsFileInfo theFile)
    {
        // Case-insensitive, so ".json" and ".Json" are accepted too.
        return (theFile.getFilename().toUpperCase().endsWith(".JSON"));
    }

    @Override
    public boolean getChangesPayload()
    {
        return true;
    }


    @Override
    protected List<fsFileInfo> translateFileAction(fsFileInfo theFile, String theWorkingDirectory, int theThreadId) throws Exception
    {
        List<fsFileInfo> retVal = new ArrayList<>();

        // Get the JSON path for the array by which to split
        String jsonSplitJsonPath = getParam(PARAM_PATH);

        // Must be a path from the document root
        if (!jsonSplitJsonPath.startsWith("$."))
        {
            throw new Exception("Invalid JSON path specification for JSON_SPLIT transform");
        }

        // Extract the attribute and path by which to split the file
        SplitJsonAttribute = jsonSplitJsonPath.substring(jsonSplitJsonPath.lastIndexOf(".") + 1);
        // A path with a single dot, such as "$.items", gives SplitJsonPath "$" and attribute
        // "items".
        SplitJsonPath = jsonSplitJsonPath.substring(0, jsonSplitJsonPath.lastIndexOf("."));

        // Get the path for a variable to make available in the file rename expression
        VariableJsonPath = getParam(PARAM_VARIABLE);

        // Get source file path
        String filenameSrc = theWorkingDirectory + "/" + theFile.getFilename();

        // Starting indent level and create an object of each part of the document down to the level where the
        // array that causes the file to split resides
        docLevel = 0;
        // Reset per file because this instance keeps state in fields between calls.
        documentTree = new HashMap<>();
        splitRootObject = null;
        VariableValue = null;
        documentTree.put(docLevel, new JsonObject());


        Util_Logger.debug(logger, "JSON split performing first pass scan of  [" + theFile.getFilename() + "] to build root object");
        try (InputStreamReader streamReader = new InputStreamReader(new FileInputStream(filenameSrc));
            com.google.gson.stream.JsonReader reader = new com.google.gson.stream.JsonReader(streamReader);)
        {
            // First pass: outFiles is null, so scalar attributes and nested objects are copied
            // into documentTree, arrays other than the split array are copied whole, and
            // splitRootObject is recorded.
            handleJsonObject("$", docLevel, reader, theFile, null);
        }

        // Reset after the first pass so the second pass walks the same depth numbering from the
        // root.
        docLevel = 0;
        Util_Logger.debug(logger, "JSON split performing second pass scan of [" + theFile.getFilename() + "] to perform split");
        try (InputStreamReader streamReader = new InputStreamReader(new FileInputStream(filenameSrc));
             com.google.gson.stream.JsonReader reader = new com.google.gson.stream.JsonReader(streamReader);)
        {
            // Second pass: a non-null list makes the split array write one file per element and
            // skips all other values.
            handleJsonObject("$", docLevel, reader, theFile, retVal);
        }

        // Zero outputs mean the split path was never matched or the array had no object elements;
        // the source file is then kept.
        if (retVal.size() == 0)
        {
            throw new Exception("Unable to find JSON array split path [" + SplitJsonPath + "]");
        }


        // If here, then must have run through the file OK, so it is safe to delete the source file
        FileUtilities.deleteFile(theFile);


        // Return all files which have now been created
        return (retVal);
    }

    /**
     * Returns once the reader has consumed the matching end of this object, and lowers
     * this.docLevel by one on exit.
     */
    private void handleJsonObject(String jsonPath, int docLevel, com.google.gson.stream.JsonReader reader, fsFileInfo theFile, List<fsFileInfo> outFiles) throws Exception
    {
        // Get the appropriate object for the current document level, so we can put stuff in it.
        JsonObject rootObject = documentTree.get(this.docLevel);

        reader.beginObject();
        while (reader.hasNext())
        {
            if (reader.peek().equals(com.google.gson.stream.JsonToken.NAME))
            {
                String name = reader.nextName();
                String nextJsonPath = jsonPath + "." + name;

                // See what is next in the stream of tokens
                com.google.gson.stream.JsonToken nextToken = reader.peek();
                if (nextToken.equals(com.google.gson.stream.JsonToken.BEGIN_OBJECT))
                {
                    // Enter the new object one level deeper
                    this.docLevel++;

                    // If not yet gotten to the array split path then add this element as an object to the current set
                    // of elements
                    // If it is time to split then we will not include the current object in the document tree
                    if (outFiles == null)
                    {
                        JsonObject newObj = new JsonObject();

                        documentTree.put(this.docLevel, newObj);
                        rootObject.add(name, newObj);
                    }
                    // The literal 1 is unused; depth comes from the this.docLevel field.
                    handleJsonObject(nextJsonPath, 1, reader, theFile, outFiles);
                }
                else if (nextToken.equals(com.google.gson.stream.JsonToken.BEGIN_ARRAY))
                {
                   // On the first pass, arrays other than the split array are copied whole into
                   // documentTree; otherwise their contents are skipped.
                   if (outFiles == null && !nextJsonPath.equalsIgnoreCase(SplitJsonPath))
                   {
                       rootObject.add(name, com.google.gson.JsonParser.parseReader(reader));
                   }
                   else
                   {
                       handleJsonArray(nextJsonPath, reader, theFile, outFiles);
                   }
                }
                else if (nextToken.equals(com.google.gson.stream.JsonToken.STRING) ||
	                     nextToken.equals(com.google.gson.stream.JsonToken.NUMBER) ||
	                     nextToken.equals(com.google.gson.stream.JsonToken.BOOLEAN) ||
	                     nextToken.equals(com.google.gson.stream.JsonToken.NULL))
                {
                    // Accumulate attributes such that they add elements to the object in the tree for the current
                    // object
                    // If it is time to split then we will not include the attribute in the document tree
                    if (outFiles == null)
                    {
                        String attributeValue = null;
	                    switch (nextToken)
	                    {
		                    case STRING:
			                    attributeValue = reader.nextString();
			                    rootObject.addProperty(name, attributeValue);
			                    break;
		                    case NUMBER:
			                    // Numbers are stored as numeric values, so the output file keeps them unquoted.
			                    attributeValue = reader.nextString();
			                    rootObject.add(name, com.google.gson.JsonParser.parseString(attributeValue));
			                    break;
		                    case BOOLEAN:
			                    boolean boolValue = reader.nextBoolean();
			                    attributeValue = Boolean.toString(boolValue);
			                    rootObject.addProperty(name, boolValue);
			                    break;
                            case NULL:
                                // Null attributes are dropped from the tree, and the variable, if
                                // it names this path, is then captured from a null value.
                                reader.nextNull();
                                break;
		                    default:
			                    throw new Exception("Unhandled token[" + nextToken + "] in JSON parser");
	                    }

	                    // If the variable path matches this element then capture the value
                        if ((VariableJsonPath != null) &&
                            (VariableJsonPath.equalsIgnoreCase(nextJsonPath)))
                        {
                            try
                            {
                                // If the value is a date then convert to our standard arc date format, or leave string as-is
                                Date varValueDt = JsonUtilities.strToDate(attributeValue);
                                VariableValue = Util.dateToStr(varValueDt, "yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
                            }
                            catch (Exception e)
                            {
                                // If any error, just assign the string (might be an ID for example)
                                VariableValue = attributeValue;
                            }
                        }
                    }
                    else
                    {
                        // Attributes are not collected on the split pass, so skip the value
                        reader.skipValue();
                    }
                }
            }
        }
        reader.endObject();
        // Decrements the field even for the root call, leaving it at -1 after a pass completes.
        this.docLevel--;
    }

    @SuppressFBWarnings(value = "DM_GC", justification="Garbage collection is called here to release very large amounts of memory caused by JSON parsing")
    private void handleJsonArray(String jsonPath, com.google.gson.stream.JsonReader reader, fsFileInfo theFile, List<fsFileInfo> outfiles) throws Exception
    {
        reader.beginArray();

        // The last path segment; for the split array this equals SplitJsonAttribute.
        String arrayName = jsonPath.substring(jsonPath.lastIndexOf(".") + 1);

        // On the first pass through we need to remember the parent root document object that just ended
        if (outfiles == null && jsonPath.equalsIgnoreCase(SplitJsonPath))
        {
            // The object at the current level is the parent of the split array, since arrays do
            // not raise the level.
            splitRootObject = documentTree.get(this.docLevel);
        }

        int i = 0;
        // Only the split array reaches this loop on the second pass; splitRootObject stays null
        // until the first pass finds the path.
        while (splitRootObject != null && outfiles != null && jsonPath.equalsIgnoreCase(SplitJsonPath) && reader.hasNext())
        {
            // See what is next in the stream of tokens
            com.google.gson.stream.JsonToken nextToken = reader.peek();
            // Never true here because hasNext() is false at END_ARRAY; the array is closed after
            // the skip loop below.
            if (nextToken.equals(com.google.gson.stream.JsonToken.END_ARRAY))
            {
                // All done
                reader.endArray();
                return;
            }
            else if (nextToken.equals(com.google.gson.stream.JsonToken.BEGIN_OBJECT))
            {
                // First create a new JSON file from the parent bundle and the current array element
                    JsonObject arrayElem = JsonUtilities.getJsonObjectFromStream(reader);

                    // Attach the current element to an empty array on the parent and then write out the entire
                    // JSON file
                    JsonArray jsonArray = new JsonArray();
                    jsonArray.add(arrayElem);
                    splitRootObject.add(arrayName, jsonArray);
                    // Index counts every array position, including non-object elements that are
                    // skipped, so numbering can have gaps; five digits pads 7 to "00007".
                    String indexStr = String.format("%05d", i);
                    String nextFilename = theFile.getDirectory() + "/" + theFile.getName() + "_" + indexStr + "." + theFile.getExtension();
                    // The whole document is written from its level-0 root, with the parent now
                    // holding a one-element array.
                    JsonUtilities.writeJsonObjectToFile(documentTree.get(0), nextFilename, new JsonOptions());

                    // If the array root element has an attribute in the JSON path, then capture this
                    // so that it can be used in the rename expression for the file
                    fsFileInfo nextFile = new fsFileInfo(theFile);
                    nextFile.setFileParameters(new File(nextFilename));
                    nextFile.addEventParameter("idx", indexStr);
                    outfiles.add(nextFile);

                    // Only a scalar value of a property named like the split array itself becomes
                    // an event parameter.
                    JsonElement attribute = arrayElem.get(SplitJsonAttribute);
                    if ((attribute != null) && attribute.isJsonPrimitive())
                    {
                        String attributeValue = attribute.getAsString();

                        try
                        {
                            // If the value is a date then convert to our standard arc date format, or leave string as-is
                            Date varValueDt = JsonUtilities.strToDate(attributeValue);
                            attributeValue = Util.dateToStr(varValueDt, "yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
                        }
                        catch (Exception e)
                        {
                            // If any error, just leave the original string
                        }
                        // The parameter name is the split array's name.
                        nextFile.addEventParameter(SplitJsonAttribute, attributeValue);
                    }

                    // If a variable value was captured, then make it available for the rename expression
                    // (this is used later to publish event with the variable name/value pair)
                    if (VariableValue != null)
                    {
                        String variableName = VariableJsonPath.substring(VariableJsonPath.lastIndexOf(".") + 1);
                        nextFile.addEventParameter(variableName, VariableValue);
                    }

                    // Nullify the current array member and force garbage collection so that we
                    // don't have increasingly memory requirements as we parse a big file
                    splitRootObject.remove(arrayName);
                    arrayElem = null;
                    jsonArray = null;
                    System.gc();
            }
            else
            {
                // Skip anything else
                reader.skipValue();
            }
            i++;
        }

        // Not splitting this array, or no elements remain: skip everything up to the end of the array
        while (!reader.peek().equals(com.google.gson.stream.JsonToken.END_ARRAY))
        {
            reader.skipValue();
        }
        reader.endArray();
    }


    @Override
    public String getDescription()
    {
        StringBuilder retVal = new StringBuilder();

        retVal.append("Split JSON file into parts");
        retVal.append("\n");
        retVal.append("Path     : ");
        retVal.append(getParamRaw(PARAM_PATH));
        if (!Util.isBlank(getParamRaw(PARAM_VARIABLE)))
        {
            retVal.append("\n");
            retVal.append("Variable : ");
            retVal.append(getParamRaw(PARAM_VARIABLE));
        }

        return (retVal.toString());
    }

}
