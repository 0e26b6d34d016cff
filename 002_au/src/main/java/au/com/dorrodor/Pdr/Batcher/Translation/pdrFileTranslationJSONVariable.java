package au.com.dorrodor.Pdr.Batcher.Translation;

import au.com.dorrodor.Common.Application.ConfigTokenResolver;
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

/**
 * Class that implements pdr file translation behaviour that will retrieve a value for a set of JSON paths to allow
 * their use as named variables in file name rename (translation) expressions.
 *
 */
public class pdrFileTranslationJSONVariable extends pdrFileTranslationBase implements pdrFileTranslationInt
{
    private static Logger logger = LoggerFactory.getLogger(pdrFileTranslationJSONVariable.class);

    /**
     * Up to ten variables, numbered 1 to 10 in every option name.
     */
    private static final int NO_PARAMS = 10;
    private static final String PARAM_EXISTS = "exists";
    private static final String PARAM_NOTEXISTS = "notexists";
    private static final String PARAM_VARIABLE  = "variable";
    private static final String PARAM_PATH = "path";
    private static final String PARAM_DEFAULT = "default";
    private static final String PARAM_DATE = "date";
    private static final String PARAM_WARNING = "warning";

    public pdrFileTranslationJSONVariable()
    {
        super("JSON_VARIABLE");

        super.registerOption("w", PARAM_WARNING, "Set this flag to log warning but not raise an exception if JSON file" +
                " is corrupted");
        for (int i=1; i<=NO_PARAMS; i++)
        {
            super.registerParam("v" + i, PARAM_VARIABLE + i, false, "The variable name");
            // Only the first path is required; any later slot is used only when its path is set.
            super.registerParam("p" + i, PARAM_PATH + i, i == 1, "The JSON path for a variable to be made " +
                    "available to file rename");
            super.registerOption("dt" + i, PARAM_DATE + i, "Set this flag to indicate this value is a date/time string");
            super.registerParam("d" + i, PARAM_DEFAULT + i, false, "The default value if the XSLT path does not exist");
            super.registerOption("e" + i, PARAM_EXISTS + i, "Set this flag to return true if the JSON path exists");
            super.registerOption("ne" + i, PARAM_NOTEXISTS + i, "Set this flag to return true if the JSON path does not exist");
        }
    }


    @Override
    public boolean acceptFile(fsFileInfo theFile)
    {
        return (theFile.getFilename().toUpperCase().endsWith(".JSON"));
    }

    @Override
    public boolean getChangesPayload()
    {
        return false;
    }

    /**
     * Evaluate the JSON element and assign value or exists/not exists depending on options
     * Optionally, a default can be returned
     * @param inputObj The source JSON object
     * @param variable The supplied configuration for this variable
     */
    private void evaluateVariable(JsonObject inputObj, jsonVariable variable) throws Exception
    {
        // If the value retrieved matches this element then capture the value
        try
        {
	        // If no name given for variable, use the last element of the JSON path as a default
	        if (Util.isBlank(variable.Name))
	        {
		        // For example, "$.header.id" with no name gives "id".
		        variable.Name = variable.JsonPath.substring(variable.JsonPath.lastIndexOf(".") + 1);
	        }

	        // A path that does not resolve throws, and control moves to the catch block; a null
	        // inputObj throws there as well.
	        JsonElement attribute = (JsonElement) JsonPath.read(inputObj, variable.JsonPath);
	        if (variable.CheckExists)
	        {
		        // Exists and not-exists only depend on the read succeeding; the found value is
		        // ignored.
		        variable.Value = "true";
	        }
	        else if (variable.CheckNotExists)
	        {
		        variable.Value = "false";
	        }
	        else
	        {
		        String attributeValue = attribute.getAsString();
                if (variable.IsDate)
                {
                    Date varValueDt = JsonUtilities.strToDate(attributeValue);
                    variable.Value = Util.dateToStr(varValueDt, "yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
                }
                else
                {
                    variable.Value = attributeValue;
                }
	        }
        }
        catch (Exception e)
        {
            // The JSON path did not resolve to anything - check if we should return false/notnull or a default
            // if the defaultValue is 'NULL' then it will be null...can't set a null value on a property
            if (variable.CheckExists)
            {
                variable.Value = "false";
            }
            else if (variable.CheckNotExists)
            {
                variable.Value = "true";
            }
            else if (!Util.isBlank(variable.DefaultValue))
            {
                if (variable.DefaultValue.equalsIgnoreCase("NULL"))
                {
                    variable.Value = null;
                }
                else
                {
                    variable.Value = variable.DefaultValue;
                }
            }
            else
            {
                // Propagate exception if no default provided
                throw e;
            }
        }
    }


    /**
     * Return a list of variables defined as a JSON_VARIABLE expression
     * @param resolveParams True to resolve the parameter values, False to use the raw value
     * @return The list of parameters
     * @throws Exception Any parsing error, usually a configuration problem
     */
    private List<jsonVariable> getVarList(boolean resolveParams) throws Exception
    {
        List<jsonVariable> retVal = new ArrayList<>();

        for (int i=1; i<=NO_PARAMS; i++)
        {
            // Gaps are allowed: slots without a path are skipped, so setting p1 and p3 gives two
            // variables.
            if (hasParam(PARAM_PATH + i))
            {
                jsonVariable newVar = new jsonVariable();

                // Get the variable name and path
                newVar.Name = (resolveParams ? getParam(PARAM_VARIABLE + i) : getParamRaw(PARAM_VARIABLE + i));
                newVar.JsonPath = (resolveParams ? getParam(PARAM_PATH + i) : getParamRaw(PARAM_PATH + i));
                newVar.CheckExists = hasParam(PARAM_EXISTS + i);
                newVar.CheckNotExists = hasParam(PARAM_NOTEXISTS + i);
                newVar.IsDate = hasParam(PARAM_DATE + i);
                if (hasParam(PARAM_DEFAULT + i))
                {
                    newVar.DefaultValue = (resolveParams ? getParam(PARAM_DEFAULT + i) : getParamRaw(PARAM_DEFAULT + i));
                }

                // Add to the return list
                retVal.add(newVar);
            }
        }

        return (retVal);
    }

    @Override
    protected List<fsFileInfo> translateFileAction(fsFileInfo theFile, String theWorkingDirectory, int theThreadId) throws Exception
    {
        List<fsFileInfo> retVal = new ArrayList<>();

        // Get the variable(s)
        List<jsonVariable> variableList = getVarList(true);

        // Log a warning rather than an error if parse error
        boolean logWarning = hasParam(PARAM_WARNING);

        // Get source file and check it is a well-formed JSON file
        String filenameSrc = theWorkingDirectory + "/" + theFile.getFilename();
        JsonObject inputObj = null;
        try
        {
            // Parse failure only logs; every variable then falls to its default or exists
            // handling.
            inputObj = JsonUtilities.getJsonObjectFromFile(filenameSrc);
        }
        catch (Exception e)
        {
            if (logWarning)
            {
                Util_Logger.warning(logger, e, "Error parsing JSON file [" + theFile.getFilename()  + "]: " + e.getMessage());
            }
            else
            {
                Util_Logger.error(logger, e, "Error parsing JSON file [" + theFile.getFilename()  + "]: " + e.getMessage());
            }
        }

        // Go through each variable and return a value
        for (jsonVariable variable : variableList)
        {
            // Resolve (tokenise) the default value if set
            if (!Util.isBlank(variable.DefaultValue))
            {
                // Tokens in the default are resolved against this file before evaluation.
                variable.DefaultValue = ConfigTokenResolver.process(variable.DefaultValue, theFile);
            }

            // Evaluate the value
            evaluateVariable(inputObj, variable);

            // If the value retrieved matches this element then capture the value
            if (variable.Value != null)
            {
                theFile.addEventParameter(variable.Name, variable.Value);
            }
        }

        // Although we haven't changed the payload, we probably added some parameters
        // Add this file to the list and send onwards
        retVal.add(theFile);

        return (retVal);
    }



    @Override
    public String getDescription()
    {
        StringBuilder retVal = new StringBuilder();

        try
        {
	        List<jsonVariable> varList = getVarList(false);
	        if (varList.size() > 1)
	        {
		        retVal.append("JSON Variables:");
	        }
	        else
	        {
		        retVal.append("JSON Variable:");
	        }

            retVal.append("<ul>");
	        for (jsonVariable v : varList)
	        {
                retVal.append("<li>");
                if (v.CheckExists)
                {
                    // Not-exists variables are described with the default form below.
                    retVal.append("Set " + v.Name + " to true if " + v.JsonPath + " exists");
                }
                else
                {
                    retVal.append("Set " + v.Name + " to " + v.JsonPath + " (default=" + v.DefaultValue + ")");
                }
                retVal.append("</li>");
	        }
            retVal.append("</ul>");
        }
        catch (Exception e)
        {
            retVal.append("JSON Variables: error building description: ");
            retVal.append(e.getMessage());
        }

        return (retVal.toString());
    }

}
