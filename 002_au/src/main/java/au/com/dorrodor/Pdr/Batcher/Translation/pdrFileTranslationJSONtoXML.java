package au.com.dorrodor.Pdr.Batcher.Translation;

import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.XML.XmlUtilities;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Streams a JSON file into XML: object members become elements named after their keys, and array
 * items get names from up to ten path/name parameter pairs.
 */
public class pdrFileTranslationJSONtoXML extends pdrFileTranslationBase implements pdrFileTranslationInt
{
    // get the default logger
    private static Logger logger = LoggerFactory.getLogger(pdrFileTranslationJSONtoXML.class);
    
    // always register this many path/name param pairs
    private static final int NO_PARAMS = 10;
    private static final String PARAM_PATH = "path";
    private static final String PARAM_NAME = "name";
    
    // the current element being processed
    private List<String> currElement;  
    
    // constructor - add the path/name pair fields
    public pdrFileTranslationJSONtoXML() 
    {
        super("JSON_TO_XML");
        
        // init the current stack
        currElement = new ArrayList<>();
        
        // register params for the number of paths
        for (int i=1; i<=NO_PARAMS; i++){
            super.registerParam("p" + i, PARAM_PATH + i, false, "The JSON path for an array");
            super.registerParam("n" + i, PARAM_NAME + i, false, "The element name");
        }    
    }

    @Override
    public boolean acceptFile(fsFileInfo theFile) {
        return theFile.getFilename().toUpperCase().endsWith(".JSON");
    }
    
    @Override
    public boolean getChangesPayload() {
        return true;
    }    
    
    private String getJSONPath()
    {
        StringBuilder sb = new StringBuilder();
        String prefix = "";
        
        for (String e : currElement)
        {
            sb.append(prefix).append(e);
            prefix = ".";
        }
        
        return sb.toString();
    }
    
    // determine a friendly alias
    private String getAlias(List<jsonArrayElementName> arrayElementNameList)
    {
        String theReturn = "Element";
        String elementPath = getJSONPath();

        if (elementPath.equalsIgnoreCase("$"))
            theReturn = "Root";
        
        for (jsonArrayElementName arrayName : arrayElementNameList)
        {
            if (arrayName.JsonPath.equalsIgnoreCase(elementPath))
                theReturn = arrayName.ElementName;
        }
        
        return theReturn;
    }
    
    // parse an object
    private void handleJsonObject(JsonReader reader, boolean fromArray, PrintWriter out, List<jsonArrayElementName> arrayElementNameList) throws Exception
    {
        // start the object
        reader.beginObject();

        // determine the name
        String fqn = null;

        // add to output stream
        if (fromArray)
        {
            fqn = getAlias(arrayElementNameList);
            out.print("<" + fqn + ">");
        }

        // process objects and arrays
        while (reader.hasNext()) 
        {
            // peek at next token
            JsonToken objToken = reader.peek();

            // if this is the name then read the name and advance the stream
            if (objToken.equals(JsonToken.NAME))
            {
                // get the name
                String name = reader.nextName();

                // add name to current element stack
                currElement.add(name);  

                // The key is written unchanged as the tag name, so a key that is not a valid XML
                // name gives invalid XML.
                out.print("<" + name + ">");

                // the next token is an object, an array or a value
                objToken = reader.peek();

                if (objToken.equals(JsonToken.BEGIN_OBJECT))
                {
                    handleJsonObject(reader, false, out, arrayElementNameList);
                }
                else if (objToken.equals(JsonToken.BEGIN_ARRAY))
                {
                    handleJsonArray(reader, out, arrayElementNameList);
                }
                else if (objToken.equals(JsonToken.STRING) ||
                         objToken.equals(JsonToken.NUMBER) ||
                         objToken.equals(JsonToken.BOOLEAN) ||
                         objToken.equals(JsonToken.NULL))
                {
                    // Nested values other than objects and arrays are rejected below;
                    // a null value leaves an empty element.
                    String value = null;

                    // output the value
                    switch (objToken)
                    {
                        case STRING  : value = reader.nextString(); break;
                        case NUMBER  : value = reader.nextString(); break;
                        case BOOLEAN : value = String.valueOf(reader.nextBoolean()); break;
                        case NULL    : reader.nextNull(); break;
                        default: throw new Exception("Unhandled token [" + objToken + "] in JSON object");
                    }

                    if (!Util.isBlank(value)) out.print(XmlUtilities.escapeString(value));
                }
                else
                {
                    throw new Exception("Unhandled token [" + objToken + "] in JSON object");
                }

                // close the node
                out.print("</" + name + ">");

                // remove item off of element stack
                currElement.remove(currElement.size()-1);
            }
            else
                throw new Exception("Unhandled token [" + objToken + "] in JSON object");

        }

        reader.endObject();

        // close the array element
        if (fromArray)
            out.print("</" + fqn + ">");
    }
    
    // parse an array
    private void handleJsonArray(JsonReader reader, PrintWriter out, List<jsonArrayElementName> arrayElementNameList) throws Exception
    {
        reader.beginArray();

        // Only objects and strings are allowed inside arrays; numbers, nulls and nested arrays
        // throw.
        while (true) 
        {
            // peek at next token
            JsonToken objToken = reader.peek();


            if (objToken.equals(JsonToken.END_ARRAY))
            {
                // end the current mode
                reader.endArray();
                break;
            }
            else if (objToken.equals(JsonToken.BEGIN_OBJECT))
            {
                handleJsonObject(reader, true, out, arrayElementNameList);
            }
            else if (objToken.equals(JsonToken.STRING))
            {
                // a plain string in an array is wrapped in its alias element
                String fqn = getAlias(arrayElementNameList);
                out.print("<" + fqn + ">");
                String value = reader.nextString();
                if (!Util.isBlank(value)) out.print(XmlUtilities.escapeString(value));
                
                // finish element
                out.print("</" + fqn + ">");
            }
            else
                throw new Exception("Unhandled token [" + objToken + "] in JSON object");
        }
    }
    
    // the main method that converts the file
    public void convertFile(String theInputFile, String theOutputFile) throws Exception
    {
        // get the collection of array names
        List<jsonArrayElementName> arrayElementNameList = getArrayNameList(true);
 
        // add root coordinate
        currElement.clear();
        currElement.add("$");  
        
        // open the output stream
        try (PrintWriter out = new PrintWriter(new File(theOutputFile))) 
        {
            // add the root element name
            String fqn = getAlias(arrayElementNameList);
            out.print("<" + fqn + ">");

            try (
                    // open the file
                    FileInputStream inputStream = new FileInputStream(new File(theInputFile));
                    
                    // create the input stream reader
                    InputStreamReader streamReader = new InputStreamReader(inputStream);
                    
                    // open the stream reader
                    JsonReader jsonStream = new JsonReader(streamReader)
                 )
            {
                // Anything other than an object at the top is handed to the array handler, which
                // throws unless it is an array.
                JsonToken xToken = jsonStream.peek();

                // start the parsing
                if (xToken.equals(JsonToken.BEGIN_OBJECT))
                    handleJsonObject(jsonStream, false, out, arrayElementNameList);
                else
                    handleJsonArray(jsonStream, out, arrayElementNameList);
            }

            // close the root element name
            out.print("</" + fqn + ">");
        }
    }
    
    // get the array element name list for all registered parameters
    private List<jsonArrayElementName> getArrayNameList(boolean theResolveTokens) throws Exception
    {
        List<jsonArrayElementName> theReturn = new ArrayList<>();
        
        // check each numbered path param
        for (int i=1; i<= NO_PARAMS; i++)
        {
            // if we have a param then add
            if (hasParam(PARAM_PATH + i))
            {
                // create the array element name class and add
                jsonArrayElementName arrayName = new jsonArrayElementName();

                // get the name
                arrayName.ElementName = (theResolveTokens) ? getParam(PARAM_NAME + i) 
                                                           : getParamRaw(PARAM_NAME + i);
                
                // get the JSON path
                arrayName.JsonPath = (theResolveTokens) ? getParam(PARAM_PATH + i) 
                                                        : getParamRaw(PARAM_PATH + i);
                
                theReturn.add(arrayName);
            }                    
        }
        
        return theReturn;
    }
    
    /**
     * Unlike the CSV translator, any failure skips both the rename and the delete and returns an
     * empty list, leaving the .tmp file in place.
     */
    @Override
    protected List<fsFileInfo> translateFileAction(fsFileInfo theFile, String theWorkingDirectory, int theThreadId) throws Exception 
    {
        List<fsFileInfo> theReturn = new ArrayList<>();

        try
        {
            // the input file
            String inputFilePath = theWorkingDirectory + "/" + theFile.getFilename();

            // the output work file
            String workFilePath = theWorkingDirectory + "/" + theFile.getFilename() + ".tmp";

            // the output file
            String outputFilename = theFile.getName() + ".xml";
            String outputFilePath = (theWorkingDirectory + "/" + outputFilename);

            // convert the file
            convertFile(inputFilePath, workFilePath);

            FileUtilities.renameFile(workFilePath, outputFilePath);

            // delete the input file
            FileUtilities.deleteFile(theFile);

            // return the output file information
            fsFileInfo outputFileInfo = new fsFileInfo(theFile);
            outputFileInfo.setFileParameters(new File(outputFilePath));
            theReturn.add(outputFileInfo);
        }
        catch (Exception E)
        {
            Util_Logger.error(logger, E, "Error processing JSON to XML translation: " + E.getMessage());
        }
        
        return theReturn;
    }    
    
    @Override
    public String getDescription() 
    {
        StringBuilder sb = new StringBuilder();
        
        // Errors are folded into the text so a description is always returned.
        try
        {
            List<jsonArrayElementName> arrayElementNameList = getArrayNameList(false);
            
            // build a description
            if (arrayElementNameList.size() > 1)
                sb.append("JSON Array Names:");
            else
                sb.append("JSON Array Name:");

            // display all the names in html
            sb.append("<ul>");
            
            for (jsonArrayElementName n : arrayElementNameList)
            {
                sb.append("<li>");
                sb.append("Array at " + n.JsonPath + " is named " + n.ElementName);
                sb.append("</li>");
            }
            
            sb.append("</ul>");
        }
        catch (Exception E)
        {
            sb.append("JSON Array Names: error building description: ").append(E.getMessage());
        }
        
        return sb.toString(); 
    }

}
