/*
 * Reads a JSON file and turns values found at up to five configured JSON paths into event
 * parameters on that file, leaving the file's contents unchanged. translateFile builds one
 * jsonVariable per numbered slot that has a path. It parses the file once and passes each variable
 * to evaluateVariable, which fills in its name and value. Each non-null value is then added to the
 * file's event data under the variable's name.
 */
package au.com.dranedex.Pdr.Batcher.Translation;

import au.com.dorrodor.Common.FileSystem.fsEventData;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jayway.jsonpath.JsonPath;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrFileTranslationJSONVariable extends pdrFileTranslationBase implements pdrFileTranslationInt
{
    private static Logger logger = LoggerFactory.getLogger(pdrFileTranslationJSONVariable.class);

    /**
     * Sets the number of slots. Slot i registers the parameters v<i>, p<i> and e<i>, so 5 gives v1
     * to v5, p1 to p5 and e1 to e5.
     */
    private static final int    NO_PARAMS = 5;
    private static final String PARAM_EXISTS = "exists";
    private static final String PARAM_VARIABLE = "variable";
    private static final String PARAM_PATH="path";
    
    public pdrFileTranslationJSONVariable()
    {
        super("JSON_VARIABLE");
        for(int i=1; i<=NO_PARAMS; i++)
        {
            super.registerParam("v" + String.valueOf(i), PARAM_VARIABLE + String.valueOf(i), false, "The variable name");
            // Only p1 is required, so at least one path is always configured.
            super.registerParam("p" + String.valueOf(i), PARAM_PATH + String.valueOf(i), i == 1, "The JSON path for a variable to be made available to file rename");
            super.registerOption("e" + String.valueOf(i), PARAM_EXISTS + String.valueOf(i), "Set this flag to return true if the JSON path exists");
        }
    }
    
    @Override
    public boolean acceptFile (fsFileInfo theFile)
    {
        return theFile.getFilename().toUpperCase().endsWith(".JSON");
    }

    /**
     * Resolves one variable in place. A blank name defaults to the last path segment. In exists
     * mode the value becomes "true" or "false". Otherwise it becomes the date-normalised or raw
     * string, and failures propagate to translateFile.
     */
    private void evaluateVariable(JsonObject theSourceObject, jsonVariable theVariable) throws Exception
    {
        try
        {
            // The name is defaulted before the lookup, so an exists check that fails still has a
            // key for its "false" value.
            if(Util.isBlank(theVariable.Name))
                theVariable.Name = theVariable.JsonPath.substring(theVariable.JsonPath.lastIndexOf(".") + 1);
                
            JsonElement jsonVariable = JsonPath.read(theSourceObject, theVariable.JsonPath);
            
            // Exists mode returns before reading the value, so an object or array at the path also
            // counts as found.
            if(theVariable.CheckExists)
            {
                theVariable.Value = "true";
                return;
            }
            
            String strDate = jsonVariable.getAsString();

            try
            {
                Date parsedDate = JsonUtilities.strToDate(strDate);
                theVariable.Value = Util.dateToStr(parsedDate, "yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
            }
        
            catch(Exception e2)
            {
                theVariable.Value = strDate;
            }
        }
        
        catch(Exception e)
        {
            // In exists mode any exception from the lookup or naming becomes "false" instead of an
            // error.
            if(theVariable.CheckExists)
                theVariable.Value = "false";
            else
                throw e;
        }
    }
    
    @Override
    public List<fsFileInfo> translateFile(fsFileInfo theFile, String theWorkingDirectory, int theThreadId) throws Exception
    {
        JsonObject sourceObject = null;
        List<fsFileInfo> retVal = new ArrayList<fsFileInfo>();
        List<jsonVariable> variables = new ArrayList<jsonVariable>();
                
        // Slots are scanned from 1 to 5 and only those with a path are kept, so p1 and p3 without
        // p2 give two variables.
        for(int i=1; i<=NO_PARAMS; i++)
        {
            if(this.hasParam(PARAM_PATH+String.valueOf(i)))
            {
                jsonVariable var = new jsonVariable();
                var.Name = this.getParam(PARAM_VARIABLE+String.valueOf(i));
                var.JsonPath = this.getParam(PARAM_PATH+String.valueOf(i));
                var.CheckExists = this.hasParam(PARAM_EXISTS+String.valueOf(i));
                variables.add(var);
            }
        }

        // Make path to file being processed
        String sourceJsonPath = theWorkingDirectory + "/" + theFile.getFilename();

        try
        {
            // A parse failure is only logged, leaving sourceObject null for the evaluations below.
            sourceObject = JsonUtilities.getJsonObjectFromFile(sourceJsonPath);
            
        }
        
        catch(Exception e)
        {
            Util_Logger.error(logger, "Error parsing JSON file [" + theFile.getFilename() + "]: " + e.getMessage(), e);
        }
        
        for(jsonVariable jv : variables)
        {
            // Variables are evaluated and recorded in slot order, and a non-exists failure aborts
            // the whole translation.
            this.evaluateVariable(sourceObject, jv);
            if(jv.Value != null)
            {
                fsEventData rootEventData = theFile.getEventData();
                if(rootEventData == null)
                {
                    rootEventData = new fsEventData();
                    theFile.setEventData(rootEventData);
                }
                rootEventData.addEventParameter(jv.Name, jv.Value);

            }
        }
        // add file info to queue structure.
        retVal.add(theFile);
               
        // The original file info is returned, with only its event data added to.
        return retVal;
    }
}
