package au.com.dorrodor.Pdr.Common.JSON;

import au.com.dorrodor.Common.Java.Util;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Class marketJsonParser implements logic to handle parsing of JSON data
 */
public class marketJsonParser 
{
	/** hold content processing level position in content */
	private Integer inHeader; // used to track whether we are in "$.data.header"
	/**
	 * Holds docLevel at the point "$.data.reports" was seen; null outside reports.
	 */
	private Integer inReports; // used to track whether we are in "$.data.reports"
	
	/** current document level */
	private int docLevel;
	
	/** used to hold current reports whilst processing json content */
	private marketJsonReportRecord currReport;
	/**
	 * True while the first row of a report's data array is being read, so its field names become
	 * the report's columns.
	 */
	private boolean firstRow = false;
	
	/** use to process json column values */
	private marketJsonListener Listener;
	
	/** used to specify that only the header is to be processed */
	private boolean headerOnly = false;
	
    /**
     * used to specify whether only the header section of the json file is to be proecssed or
     * the whole file
     * 
     * @param theHeaderOnly whether only the header section of the JSON file is to be processed
     * 
     */
	public void setHeaderOnly(final boolean theHeaderOnly)
	{
		this.headerOnly = theHeaderOnly;
	}

    /**
     * register a JSON listener
     * 
     * @param theListener JSON listener
     * 
     */
	public void registerListener(final marketJsonListener theListener)
	{
		this.Listener = theListener;
	}

    /**
     * Method to parse the specified JSON input and pass its content to the listener
     * 
     * @param is the input stream to parse
     * 
     * @throws Exception on error
     *  
     */
	public void convert(final InputStream is) throws Exception
	{
		// Parse the root JSON object; nested members are handled recursively
		try (InputStreamReader streamReader = new InputStreamReader(is); JsonReader reader = new JsonReader(streamReader))
		{
			// Reset so a second call on the same parser starts at the root level again.
			docLevel = 0;

			handleJsonObject("$", 1, reader);
		}
		
	}

    /**
     * Method to process a JSON object (may be nested - recursive) 
     * 
     * @param theParentJsonPath the JSON parent path
     * @param theLevel the level under the parent
     * @param theReader reader positioned at the object to process
     * 
     * @return a map holding all the JSON object items 
     * 
     * @throws Exception on error
     *  
     */
	@SuppressWarnings("resource")
	private Map<String, String> handleJsonObject(final String theParentJsonPath, final int theLevel, final JsonReader theReader) throws Exception
	{
		Map<String, String> myRec = new HashMap<String, String>();

		theReader.beginObject();

		// Array elements are entered with level 0, because handleJsonArray already raised docLevel
		// for the array.
		docLevel += theLevel;
		
		while (theReader.hasNext())
		{
			if (theReader.peek().equals(JsonToken.NAME))
			{
				String myName = theReader.nextName();
				
				final String myJsonPath = theParentJsonPath + "." + myName;

				// Paths are compared ignoring case, so "$.Data.Header" also matches.
				if (myJsonPath.equalsIgnoreCase("$.data.header"))
				{
					inHeader = docLevel;
				}
				
				boolean isSkipped = false;
				
				if (myJsonPath.equalsIgnoreCase("$.data.reports"))
				{
					inReports = docLevel;
					
					if (this.headerOnly)
					{
						// In header-only mode the reports value is consumed here; isSkipped stops
						// it from being skipped a second time below.
						theReader.skipValue();
						isSkipped = true;
					}
				}
				
				JsonToken myToken = theReader.peek();
				
				if (myToken.equals(JsonToken.BEGIN_OBJECT))
				{
					handleJsonObject(myJsonPath, 1, theReader);
				} else if (myToken.equals(JsonToken.BEGIN_ARRAY))
				{
					handleJsonArray(myJsonPath, theReader);
				}
				else if (myToken.equals(JsonToken.STRING) || myToken.equals(JsonToken.NUMBER) || myToken.equals(JsonToken.BOOLEAN) || myToken.equals(JsonToken.NULL))
				{
					String myValue = null;

					// Get the value of the token.
					switch (myToken)
					{
						case STRING:
							myValue = theReader.nextString();
							break;
						case NUMBER:
							myValue = theReader.nextString();
							break;
						case BOOLEAN:
							myValue = Boolean.toString(theReader.nextBoolean());
							break;
						case NULL:
							theReader.nextNull();
							break;
						default:
							throw new Exception("Unhandled token [" + myToken + "] in JSON object");

					}
					
					// Hold the latest report to process
					if (inReports!=null)
					{
						// One level below the reports marker are the fields of a single report
						// object, such as Id and Version.
						if (docLevel == inReports+1)
						{
							if (currReport == null)
								currReport = new marketJsonReportRecord();
							
							if (myName.equalsIgnoreCase("Id"))
							{
								currReport.Id = myValue;
							} else if (myName.equalsIgnoreCase("Version"))
							{
								currReport.Version = myValue;
							}
						}
						
						// Two levels below are the row fields; only the first row adds columns.
						if (docLevel == inReports+2)
						{
							if (firstRow)
							{
								currReport.Columns.add(new MarketJsonColumn(myName));
							}
						}
					}
					
					// Blank and null values are left out of the map, so listeners never see those
					// keys.
					if (!Util.isBlank(myValue))
					{
						myRec.put(myName, myValue);
					}
				}
				else
				{
					// Skip any other value unless the reports value was already skipped above
					if (!isSkipped)
						theReader.skipValue();
				}

			}

		}

		theReader.endObject();

		// Must mirror the increment above, so header detection below compares against the level of
		// the enclosing object.
		docLevel -= theLevel;
		
		// If we were processing the header then tell the listener
		if (inHeader != null && inHeader == docLevel)
		{
			if (this.Listener != null)
			{
				this.Listener.processHeader(myRec);
			}
			inHeader = null;
		}
		
		return myRec;
	}


    /**
     * helper method for handleJosnObject to process json arrays that are part of the current object 
     * 
     * @param theJsonPath the JSON object path of the array
     * @param theReader reader positioned at the array to process
     * 
     * @throws Exception on error
     *  
     */
	private void handleJsonArray(final String theJsonPath, final JsonReader theReader) throws Exception 
	{
		theReader.beginArray();

		docLevel++;

		if (inReports != null)
		{
			// A new report record is started for each array found directly under the reports
			// level.
			if (docLevel == inReports+1)
			{
				currReport = new marketJsonReportRecord();
			}
			
			if (docLevel == inReports+2)
			{
				firstRow = true;
			}
		}
		
		int myCounter = 0;

		while (true)
		{	
			JsonToken myToken = theReader.peek();
			
			if (myToken.equals(JsonToken.END_ARRAY))
			{
				theReader.endArray();
				break;
			}

			if (myToken.equals(JsonToken.BEGIN_OBJECT))
			{
				// Elements are entered at level 0 and their path gets the array index, e.g.
				// "$.data.reports[2]".
				Map<String, String> myRow = handleJsonObject(theJsonPath + "[" + myCounter + "]", 0, theReader);
				
				if (inReports != null)
				{
					// Info is sent only after the first row is read, because that row is what
					// fills in the columns.
					if (firstRow && docLevel == inReports+2)
					{
						if (this.Listener != null)
							this.Listener.processInfo(currReport);
						
						firstRow = false;
					}
					
					if (docLevel == inReports+2)
					{
						if (this.Listener != null)
						{
							this.Listener.processData(currReport, myRow);
						}
					}
					
					// Ending a report object drops the current report, so the next report starts fresh.
					if (docLevel == inReports+1)
						currReport = null;
				}
			} else
			{
				// Skip array elements that are not objects
				theReader.skipValue();
			}

			myCounter++;
		}
		
		docLevel--;
		
		if (inReports != null)
		{
			// Ending the reports array drops the current report.
			if (inReports == docLevel)
				currReport = null;
			
			// Leaving the array at the level where reports was found ends report tracking.
			if (inReports == docLevel)
				inReports = null;
		}
	}
}
