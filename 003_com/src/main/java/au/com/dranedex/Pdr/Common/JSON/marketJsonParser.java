package au.com.dranedex.Pdr.Common.JSON;

import au.com.dorrodor.Common.Java.Util;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 *
 ******************************************************************************
 *         marketJsonParser <br>
 *         <br>
 *         <br>
 ******************************************************************************
 *
 */
public class marketJsonParser
{
    // Private class members
    private Integer inHeader;
    /**
     * Holds the docLevel at which "$.data.reports" was seen; null when not inside reports.
     * inHeader works the same for the header.
     */
    private Integer inReports;
    /**
     * Running depth: objects entered from arrays add 0, nested objects and arrays add 1. For
     * example $.data.reports[0].data[0] has reports at 2, report fields at 3 and row fields at 4.
     */
    private int docLevel;
    private marketJsonReportRecord currReport;
    /**
     * True between entering a report's row array and its first row, so only the first row's keys
     * become columns.
     */
    private boolean firstRow = false;
    private marketJsonListener Listener;
    private boolean headerOnly = false;
    
    public void setHeaderOnly(boolean theHeaderOnly)
    {
        this.headerOnly = theHeaderOnly;
    }
    
    public void registerListener(marketJsonListener theListener)
    {
        this.Listener = theListener;
    }
    
    /* =====================================================================
    |    Function : convert
    |    Purpose  : Parse the JSON input stream and notify the listener
    | ===================================================================== */
    public void convert (InputStream theInput) 
        throws Exception
    {
        
        try (InputStreamReader isReader = new InputStreamReader(theInput); JsonReader reader = new JsonReader(isReader))
        {
            // Start reading at the top level
            docLevel = 0;
            // Root object is entered with level 1 so its direct fields sit at docLevel 1.
            handleJsonObject("$", 1, reader);
        }
    }
    
    
    /* =====================================================================
    |    Function : handleJsonObject
    |    Purpose  : Process a JSON Object
    | ===================================================================== */
    private Map<String , String> handleJsonObject(String theParentJsonPath, int theJsonLevel, JsonReader theReader) 
        throws Exception 
    {
        // Connector
        String wConnector = ".";
        
        // Instantites a simple structure to hold the nvps from this object
        Map<String , String> wNodeData = new HashMap<String,String>();
 
        // Start the object
        theReader.beginObject();
        
        // Work out the level we are at. Root is level 0, data will now be level 1
        docLevel += theJsonLevel;
        
        // Assume we are not at the end of the object
        while (theReader.hasNext()) 
        {
            // We need to know the token we are dealing with
            JsonToken wName = theReader.peek();
            
            // If its an object, we will need to parse individual name value pairs
            if (wName.equals(JsonToken.NAME))
            {
                // Now that we know we have a name value pair we can read in the name key
                String wNameKey = theReader.nextName();
                
                // Now build up the full jSON pathname
                String wJsonPathname = theParentJsonPath + wConnector + wNameKey;
                
                // Check for certain pathways
                if (wJsonPathname.equalsIgnoreCase("$.data.header"))
                {
                    // We are now in the header data
                    this.inHeader = docLevel;
                }
            
                // Marks that the reports value was already skipped, so it is not skipped a second
                // time below.
                boolean wReportsSkipped = false;
                if (wJsonPathname.equalsIgnoreCase("$.data.reports"))
                {
                    // We are now in the reports data
                    this.inReports = docLevel;

                    // If headerOnly is set, skip the reports so only the header is read
                    if (headerOnly)
                    {
                        // After skipping, peek sees the next name or END_OBJECT, so the value
                        // branches below are not taken for this key.
                        theReader.skipValue();
                        wReportsSkipped = true;
                    }
                }
                
                // Nested objects are one level down
                int wNextJsonLevel = 1;
                
                // Assume that we are dealing with a name value pair at the current level
                JsonToken wNameVP = theReader.peek();
                
                // If its an object, we will need to parse individual name value pairs
                if (wNameVP.equals(JsonToken.BEGIN_OBJECT))
                {
                    // This will be parsed as an object
                    handleJsonObject(wJsonPathname, wNextJsonLevel, theReader);
                }
                else if (wNameVP.equals(JsonToken.BEGIN_ARRAY))
                {
                    // This will be parsed as an Array
                    handleJsonArray(wJsonPathname, theReader);
                }
                else if (wNameVP.equals(JsonToken.STRING) || wNameVP.equals(JsonToken.NUMBER) || wNameVP.equals(JsonToken.BOOLEAN) || wNameVP.equals(JsonToken.NULL))
                {
                    // This will be parsed as a value
                    String wValue = null;
                    switch (wNameVP)
                    {
                        case STRING:
                            wValue = theReader.nextString();
                            break;

                        case NUMBER:
                            // Numbers are kept as their literal text, with no parse or rounding.
                            wValue = theReader.nextString();
                            break;

                        case BOOLEAN:
                            wValue = Boolean.toString(theReader.nextBoolean());
                            break;

                        case NULL:
                            wValue = null;
                            // Consume the null value
                            theReader.nextNull();
                            break;

                        default:
                            throw new Exception("Unhandled token [" + wNameVP + "] in JSON object");
                    }
                    if (this.inReports != null)
                    {
                        
                        // Level reports+1 holds the report's own fields such as Id and Version.
                        if (docLevel == this.inReports + 1)
                        {
                            // We are looking at the reports info
                            if (this.currReport == null)
                            {
                                this.currReport = new marketJsonReportRecord();
                            }

                            // Record the report id and version
                            if (wNameKey.equalsIgnoreCase("Id"))
                            {
                                this.currReport.Id = wValue;
                            }
                            else if (wNameKey.equalsIgnoreCase("Version"))
                            {
                                this.currReport.Version = wValue;
                            }
                        }
                        // Level reports+2 holds row values; columns come from the first row only,
                        // in its key order.
                        if (docLevel == this.inReports + 2)
                        {
                            if (this.firstRow)
                            {
                                // We are looking at the column info
                                this.currReport.Columns.add(new MarketJsonColumn(wNameKey));
                            }
                        }
                    }
                    
                    // only add if non null/blank
                    if (!Util.isBlank(wValue))
                    {
                        // Blank or null values are left out, so a listener sees a missing key
                        // rather than an empty one.
                        wNodeData.put(wNameKey, wValue);
                    }
                }
                else
                {
                    // Some values don't need to be read - but do need to be marked as read
                    if (!wReportsSkipped)
                    {
                        // Other tokens are consumed unread so the reader stays aligned.
                        theReader.skipValue();
                    }
                }
            }
        }
        
        // End the object
        theReader.endObject();

        // adjust the counter
        docLevel -= theJsonLevel;
                
        // If we are at the lower level of the header info
        if (this.inHeader != null && this.inHeader == docLevel)
        {
            // Pass the header data to the listener
            if (this.Listener != null)
            {
                // The header map goes to the listener when the object closes back at the level
                // where "$.data.header" was named; inHeader then resets so this fires once.
                this.Listener.processHeader(wNodeData);
            }
            
            // Reset the data
            this.inHeader = null;
        }
        
        // Only scalar fields of this object are returned; nested objects and arrays are reported
        // through the listener, not in this map.
        return wNodeData;
    }
    
    
    /* =====================================================================
    |    Function : handleJsonArray
    |    Purpose  : Process a JSON Array
    | ===================================================================== */
    private void handleJsonArray (String theParentJsonPath, JsonReader theReader) 
        throws Exception
    {
        // Start the array
        theReader.beginArray();
        
        // Increment the docLevel since we are now a level down
        docLevel += 1;
        
        if (this.inReports != null)
        {
            // Entering the reports array at reports+1 starts a fresh record for the first report.
            if (docLevel == this.inReports + 1)
            {
                // We are now in the list of reports
                this.currReport = new marketJsonReportRecord();                
            }
            // Entering a row array at reports+2 makes the next row define the columns.
            if (docLevel == this.inReports + 2)
            {
                // We are now in the report data rows
                if (this.currReport == null)
                {
                    this.currReport = new marketJsonReportRecord();
                }
                this.firstRow = true;                
            }
        }
        
        int i = 0;
        
        // Assume we have more elements
        while (true)
        {
            // Get the element type
            JsonToken wName = theReader.peek();
            
            // Stop if this is the end of the array
            if (wName.equals(JsonToken.END_ARRAY))
            {
                break;
            }
            
            // If its an object, we will need to parse values
            if (wName.equals(JsonToken.BEGIN_OBJECT))
            {
                // The path index counts all elements, including skipped non-object ones.
                String wJsonPathname = theParentJsonPath + "[" + i + "]";
                Map<String , String> wData = handleJsonObject(wJsonPathname, 0, theReader);
                if (this.inReports != null)
                {
                    if (this.firstRow)
                    {
                        // Pass the report info to the listener
                        if (this.Listener != null)
                        {
                            // processInfo runs after the first row has been parsed, since that row
                            // fills Columns, and before its processData.
                            this.Listener.processInfo(this.currReport);
                        }

                        this.firstRow =false;
                    }
                    // Only objects at row depth are passed as data; report-level objects are not.
                    if (docLevel == this.inReports + 2)
                    {
                        // Pass the row data to the listener
                        if (this.Listener != null)
                        {
                            this.Listener.processData(this.currReport, wData);
                        }
                    }
                    // Ending a report object drops the current report, so the next report starts fresh.
                    if (docLevel == this.inReports + 1)
                    {
                        this.currReport = null;
                    }
                }
            }
            else
            {
                // Other elements are not processed but must be consumed
                theReader.skipValue();
            }
            i++;
        }
        
        // End the array
        theReader.endArray();
        
        // Reduce the level
        docLevel -= 1;

        // Leaving a row array ends its first-row state, even when it had no rows.
        if (this.inReports != null && docLevel == this.inReports + 1)
        {
            this.firstRow = false;
        }

        if (this.inReports != null)
        {
            // Leaving the array at the reports level ends report tracking.
            if (this.inReports == docLevel)
            {
                this.currReport = null;
                this.inReports = null;
            }
        }
    }
}
