/*
 * Rewrites a JSON file in place by applying a configured transform to it. translateFile parses the
 * source file into a Gson object. It fetches a transform definition from the JsonTransformManager
 * singleton and runs it with "filename" and "name" variables. It writes the result to a ".tmp"
 * sibling, deletes the original and renames the temp file to the original name. When a variable
 * path is set, the value at that path is read from the source, normalised as a date if it parses,
 * and attached to the file's event data.
 */
package au.com.dranedex.Pdr.Batcher.Translation;

import au.com.dorrodor.Common.FileSystem.fsEventData;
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

public class pdrFileTranslationJSONTransform extends pdrFileTranslationBase implements pdrFileTranslationInt
{
    private static Logger logger = LoggerFactory.getLogger(pdrFileTranslationJSONTransform.class);

    private static final String PARAM_ID = "identifier";
    private static final String PARAM_PRETTY = "pretty";
    private static final String PARAM_VARIABLE = "variable";
    
    /**
     * Registers this translation under "JSON_TRANSFORM": the transform id is required, pretty
     * printing is an option flag, and the variable path is optional.
     */
    public pdrFileTranslationJSONTransform()
    {
        super("JSON_TRANSFORM");
        super.registerParam("id", PARAM_ID, true, "The transform Id from the JSON transform XML file");
        super.registerOption("p", PARAM_PRETTY, "Set this flag to enable pretty print");
        super.registerParam("v", PARAM_VARIABLE, false, "The JSON path for a variable to be made available to file rename");
    }
    
    @Override
    public boolean acceptFile (fsFileInfo theFile)
    {
        // The suffix test ignores case, so "report.Json" is accepted as well as "report.json".
        return theFile.getFilename().toUpperCase().endsWith(".JSON");
    }
    
    @Override
    public List<fsFileInfo> translateFile(fsFileInfo theFile, String theWorkingDirectory, int theThreadId) throws Exception
    {
        String transformID;
        boolean prettyPrint;
        String sourceJsonPath;
        JsonObject sourceObject = null;
        JsonObject transformedObject = null;
        JsonObject transformDefinition = null;
        String variableJsonPath;
        String variableName = null;
        String variableValue = null;
        
        List<fsFileInfo> retVal = new ArrayList<fsFileInfo>();
                
        transformID = this.getParam(PARAM_ID);
        // Pretty printing is registered as an option rather than a valued parameter, so only its
        // presence is tested.
        prettyPrint = this.hasParam(PARAM_PRETTY);
        
        variableJsonPath = this.getParam(PARAM_VARIABLE);
        // The path is only checked when one is given: "$.header.created" passes, while
        // "header.created" throws before the file is read.
        if(!Util.isBlank(variableJsonPath))
        {
            if(!variableJsonPath.startsWith("$."))
                throw new Exception("Invalid JSON path specification [" + variableJsonPath + "] in JSON_TRANSFORM transform");
        }
        
        JsonOptions options = new JsonOptions();
        options.setPrettyPrint(prettyPrint);
        
        // Create a temp file name
        sourceJsonPath = theWorkingDirectory + "/" + theFile.getFilename();
        // The temp name appends ".tmp" to the full filename, so "x.json" is written first as
        // "x.json.tmp" in the same working directory.
        String targetJsonPath = theWorkingDirectory + "/" + theFile.getFilename() + ".tmp";
        
        try
        {
            // A parse failure is logged, not rethrown, so sourceObject stays null and the later
            // steps still run with it.
            sourceObject = JsonUtilities.getJsonObjectFromFile(sourceJsonPath);
            
        }
        
        catch(Exception e)
        {
            Util_Logger.error(logger, "Error parsing JSON file [" + theFile.getFilename() + "]: " + e.getMessage(), e);
        }
        
        JsonTransformManager jTransformManager = JsonTransformManager.getInstance();
        try
        {
            // The definition is looked up by this translation's data source id together with the
            // transform id, and a lookup failure is only logged.
            transformDefinition = jTransformManager.getTransform(this.getDataSourceId(), transformID);
        }
        
        catch(Exception e)
        {
            Util_Logger.error(logger, "Error loading JSON transform specification from config [" + jTransformManager.getConfigFile() + "]: " + e.getMessage(), e);
        }
        
        // populate variables for transform
        Map<String, String> variables = new HashMap<String, String>();
        // The transform receives the filename both with ("filename") and without ("name") its
        // extension, as fsFileInfo reports them.
        variables.put("filename", theFile.getFilename());
        variables.put("name", theFile.getName());

        if(variableJsonPath != null)
        {
            // The event parameter key is the last path segment; for example, "$.header.created"
            // gives "created".
            variableName = variableJsonPath.substring(variableJsonPath.lastIndexOf(".") + 1);
            JsonElement jsonVariable = null;
            
            try
            {
                jsonVariable = JsonPath.read(sourceObject, variableJsonPath);
            }
            catch(Exception e)
            {
                Util_Logger.error(logger, "Unable to find JSON path [" + variableJsonPath + "] in source file [" + theFile.getFilename() + "]");
            }
            // A failed path lookup has raised above and never reaches here.
            String strDate = jsonVariable.getAsString();
            try
            {
                
                // A value that parses as a date is rewritten as "yyyy-MM-dd'T'HH:mm:ss.SSSXXX".
                // Any other value keeps its raw string.
                Date parsedDate = JsonUtilities.strToDate(strDate);
                variableValue = Util.dateToStr(parsedDate, "yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
            }
            
            catch(Exception e)
            {
                variableValue = strDate;
            }
        }
        
        
        try 
        {
            // The transform output replaces the whole document. Errors here and in the write below
            // are logged and processing continues.
            transformedObject = new JsonUtilities().transformJson(sourceObject, transformDefinition, variables);
        }
        
        catch (Exception e)
        {
            Util_Logger.error(logger, "Error transforming JSON file [" + theFile.getFilename() + "]: " + e.getMessage(), e);
        }
        
        try
        {
            JsonUtilities.writeJsonObjectToFile(transformedObject, targetJsonPath, options);
        }
        
        catch(Exception e)
        {
            Util_Logger.error(logger, "Error writing JSON file [" + theFile.getFilename() + "]: " + e.getMessage(), e);
        }
        
        // delete old file
        FileUtilities.deleteFile(theFile);
        // rename temp file to original file name
        FileUtilities.renameFile(targetJsonPath, sourceJsonPath);
        // update file size
        theFile.setSize(new File(sourceJsonPath).length());
        
        // An event parameter is only added when a value was extracted, and existing event data is
        // reused before a new one is created.
        if(variableValue != null)
        {
            fsEventData rootEventData = theFile.getEventData();
            if(rootEventData == null)
            {
                rootEventData = new fsEventData();
                theFile.setEventData(rootEventData);
            }
            rootEventData.addEventParameter(variableName, variableValue);;
        }
        
        // add file info to queue structure.
        retVal.add(theFile);
               
        // The same fsFileInfo instance is returned, now describing the transformed content under
        // its original name.
        return retVal;
    }
}
