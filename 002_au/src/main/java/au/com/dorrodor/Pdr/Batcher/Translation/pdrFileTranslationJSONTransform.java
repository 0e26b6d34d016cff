package au.com.dorrodor.Pdr.Batcher.Translation;

import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.JSON.JsonOptions;
import au.com.dorrodor.Common.JSON.JsonTransformManager;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jayway.jsonpath.JsonPath;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that implements pdr file translation behaviour that will transform an input JSON file using a transform
 * specification identified by namespace and transform id.
 */
public class pdrFileTranslationJSONTransform extends pdrFileTranslationBase implements pdrFileTranslationInt
{
    private static Logger logger = LoggerFactory.getLogger(pdrFileTranslationJSONTransform.class);

    private static final String PARAM_ID  = "identifier";
    private static final String PARAM_PRETTY  = "pretty";
    private static final String PARAM_VARIABLE  = "variable";
    private static final String PARAM_NAMESPACE = "namespace";

    public pdrFileTranslationJSONTransform()
    {
        super("JSON_TRANSFORM");

        super.registerParam("id", PARAM_ID, true, "The transform Id from the JSON transform XML file");
        super.registerOption("p", PARAM_PRETTY, "Set this flag to enable pretty print");
        super.registerParam("v", PARAM_VARIABLE, false, "The JSON path for a variable to be made " +
            "available to file rename");
        super.registerParam("ns", PARAM_NAMESPACE, false, "The namespace for this transform in JSON transform XML file");
    }


    @Override
    public boolean acceptFile(fsFileInfo theFile)
    {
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

        // Get the transform id to use
        String transformId = getParam(PARAM_ID);

        // A flag option: present means pretty printing, no value is read.
        boolean prettyPrint = hasParam(PARAM_PRETTY);

        // Get the path for a variable to make available in the file rename expression
        String variablePath = getParam(PARAM_VARIABLE);

        // Get the namespace to use for transform lookup and assume it is the current datasource if not supplied
        String namespace = getParam(PARAM_NAMESPACE);
        // A blank namespace falls back to the data source id.
        if (Util.isBlank(namespace))
        {
            namespace = getDataSourceId();
        }


        // Check JSON path for variable if supplied by user
        if (!Util.isBlank(variablePath))
        {
            if (!variablePath.startsWith("$."))
            {
                throw new Exception("Invalid JSON path specification [" + variablePath + "] in JSON_TRANSFORM transform");
            }
        }

        // Set up output options
        JsonOptions options = new JsonOptions();
        options.setPrettyPrint(prettyPrint);

        // Get source file and check it is a well-formed JSON file
        String filenameSrc = theWorkingDirectory + "/" + theFile.getFilename();
        String filenameTgt = theWorkingDirectory + "/" + theFile.getFilename() + ".tmp";
        JsonObject inputObj = null;
        try
        {
            // A parse failure is only logged; inputObj stays null and later steps run on that
            // null.
            inputObj = JsonUtilities.getJsonObjectFromFile(filenameSrc);
        }
        catch (Exception e)
        {
            Util_Logger.error(logger, e, "Error parsing JSON file [" + theFile.getFilename()  + "]: " + e.getMessage());
        }

        // Retrieve the transform specification
        JsonObject transformSpec = null;
        JsonTransformManager manager = JsonTransformManager.getInstance();
        try
        {
            transformSpec = manager.getTransform(namespace, transformId);
        }
        catch (Exception e)
        {
            Util_Logger.error(logger, e, "Error loading JSON transform specification: %s", e.getMessage());
        }

        // Set up values for built-in lookup values
        Map<String,String> lookupValues = new HashMap<String,String>();
        lookupValues.put("filename", theFile.getFilename());
        lookupValues.put("name", theFile.getName());

        // If the variable path matches this element then capture the value
        String variableName = null;
        String variableValue = null;
        if (variablePath != null)
        {
            // Variable name is the last path segment, so "$.header.runDate" gives "runDate".
            variableName = variablePath.substring(variablePath.lastIndexOf(".") + 1);
            JsonElement attribute = null;
            try
            {
                // A missing path is logged and raised, so never reaches getAsString below.
                attribute = (JsonElement)JsonPath.read(inputObj, variablePath);
            }
            catch (Exception e)
            {
                Util_Logger.error(logger, "Unable to find JSON path [" + variablePath + "] in source file [" + theFile.getFilename() + "]");
            }
            String attributeValue = attribute.getAsString();
            try
            {
                // If the value is a date then convert to our standard arc date format, or leave string as-is
                Date varValueDt = JsonUtilities.strToDate(attributeValue);
                // Values that parse as dates are normalised to ISO-8601 with milliseconds and an
                // offset; anything else passes through unchanged.
                variableValue = Util.dateToStr(varValueDt, "yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
            }
            catch (Exception e)
            {
                // If any error, just assign the string (might be an ID for example)
                variableValue = attributeValue;
            }
        }

        // Create the transformed JSON object
        JsonObject transObj = null;
        try
        {
            JsonUtilities transUtil = new JsonUtilities();
            // Errors here are logged and leave transObj null, which is then passed to the write
            // step.
            transObj = transUtil.transformJson(inputObj, transformSpec, lookupValues);
            transUtil = null;
            inputObj = null;
        }
        catch (Exception e)
        {
            Util_Logger.error(logger, e, "Error transforming JSON file [" + theFile.getFilename()  + "]: " + e.getMessage());
        }

        // Write out to a temp file
        try
        {
            // Written to a ".tmp" file next to the source so the source is only replaced by the
            // rename below.
            JsonUtilities.writeJsonObjectToFile(transObj, filenameTgt, options);
        }
        catch (Exception e)
        {
            Util_Logger.error(logger, e, "Error writing JSON file [" + theFile.getFilename()  + "]: " + e.getMessage());
        }


        // If here, then must have run through the file OK, so it is safe to delete the source file and rename the temp file
        FileUtilities.deleteFile(theFile);
        // Delete then rename: the source name is absent between the two calls.
        FileUtilities.renameFile(filenameTgt, filenameSrc);

        // Refreshes size and timestamp details from the rewritten file.
        theFile.setFileParameters(new File(filenameSrc));

        // If the variable path matches this element then capture for next stage of processing
        if (variableValue != null)
        {
            theFile.addEventParameter(variableName, variableValue);
        }

        // Add this file to the list and send onwards
        retVal.add(theFile);

        return (retVal);
    }


    @Override
    public String getDescription()
    {
        StringBuilder retVal = new StringBuilder();

        retVal.append("Transform JSON file");
        retVal.append("\n");
        retVal.append("Transform Id : ");
        retVal.append(getParamRaw(PARAM_ID));
        retVal.append("\n");
        retVal.append("Pretty Print : ");
        retVal.append(hasParam(PARAM_PRETTY));
        if (hasParam(PARAM_VARIABLE))
        {
            retVal.append("\n");
            retVal.append("Variable : ");
            retVal.append(getParamRaw(PARAM_VARIABLE));
        }

        return (retVal.toString());
    }

}
