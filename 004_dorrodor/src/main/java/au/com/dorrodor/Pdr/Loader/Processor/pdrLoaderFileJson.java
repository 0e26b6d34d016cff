/*
 * Loads JSON files whose top-level object holds a "data" value made of named sections of row
 * objects. deriveTaskParametersFromFile reads confidentiality, report type, version and timestamp
 * from the underscore-separated filename and must run first, since each section's report
 * parameters use the version it stores. processFileContents streams the file with Gson's
 * JsonReader; each section name becomes the upper-cased report name, the first row's keys become
 * the header through processBlockInfo, and each row's values, with dates reformatted, go to
 * processBlockData.
 */
package au.com.dorrodor.Pdr.Loader.Processor;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Loader.pdrLoaderTask;
import au.com.dorrodor.Pdr.Loader.pdrLoaderThreadStatusInt;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrLoaderFileJson extends pdrLoaderFileBaseData
{

   private static Logger logger = LoggerFactory.getLogger(pdrLoaderFileJson.class);

   /**
    * Index of the current row within its section, reset per section and shown in the error
    * message.
    */
   protected int itsRecordNo;
   /**
    * Name of the section being loaded, as written in the file, for the error message.
    */
   private String itsReportName;

   private int itsVersion;

   public pdrLoaderFileJson()
   {

   }

   @Override
   public List<String> getFileType()
   {
      return Arrays.asList(".json");
   }

   @Override
   public void configure(pdrLoaderFileDataLoadConfig flc)
   {
      // The override comes after super.configure, so this pattern with milliseconds and offset
      // replaces the configured one.
      super.configure(flc);

      // Overide default date format
      
      this.Config.JavaDateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
   }

   @Override
   public boolean loadsData()
   {
      return true;
   }

   @Override
   public boolean checkForPauseStatus()
   {
      return true;
   }

   @Override
   public void deriveTaskParametersFromFile(pdrLoaderTask theTask) throws ApplicationException
   {
      // Derive the file contents type from the filename

      try
      {
         // Parse the following file pattern

         // Confidentiality _ REPORT_NAME _ v<VERSION> _ _ TIMESTAMP. json

         String lFilename = theTask.getFilename();
         if (lFilename.indexOf(".") >= 0)
         {
            lFilename = lFilename.substring(0, lFilename.lastIndexOf("."));
         }
         
         // For "PUBLIC_DAILY_PRICE_V2_X.json" the extension is cut, PUBLIC becomes
         // confidentiality, DAILY and PRICE join into report type DAILY_PRICE, V2 gives version 2
         // at index 3, and X, not being a 14-digit number, leaves the timestamp to the file's
         // last-modified time.
         String [] lItems = Util.getColumns(lFilename, '_');
         
         theTask.setConfidentiality(lItems[0]);
         
         StringBuilder lIntName = new StringBuilder();
         String lDelim = "";
         String lVersion = null;
         int lVersionVal = 0;
         
         int i = 1;
         
         for (i = 1; i<lItems.length; i++)
         {
            String lItem = lItems[i];
            
            // Only V or v followed by digits alone counts, so "V2a" is added to the report type
            // instead.
            if (lItem.matches("^[Vv][0-9]+$"))
            {
               // Got to version
               
               lVersion = lItem;
               lVersionVal = i;
               break;
            }
            else if (!Util.isBlank(lVersion))
            {
               // So far so good
            }
            else
            {
               lIntName.append(lDelim);
               lIntName.append(lItem);
               lDelim = "_";
            }
            
            
         }
         
         // Extract report type from file pattern

         theTask.setReportType(lIntName.toString());
                  
         // Without a version item every item after the first has already been joined into the
         // report type; the thrown exception is logged by the outer catch and itsVersion keeps its
         // earlier value.
         if (Util.isBlank(lVersion))
         {
            throw new Exception("Unable to extract version from JSON filename");
         }
         
         this.itsVersion = Integer.parseInt(lVersion.substring(1));
         
         Date lTS = null;
         
         // Try to extract timestamp
         
         i = lVersionVal + 1;
         
         try
         {
            for (; i<lItems.length; i++)
            {
               String lItem = lItems[i];
               if (lItem.indexOf(".") >= 0)
               {
                  lItem = lItem.substring(0, lItem.indexOf("."));
               }
               
               // Try for date
               
               String lFmt = "yyyyMMddHHmmss";               
               // The first item after the version that is 14 characters long and passes
               // Util.isInteger is parsed as yyyyMMddHHmmss.
               if (lItem.length() == lFmt.length() && Util.isInteger(lItem))
               {
                  lTS = Util.strToDate(lItem, lFmt);
                  break;
               }               
            }
            
            // Use file timestamp if unable to extract date & time from filename
            
            if (lTS == null)
            {
               lTS = new Date(new File(theTask.getPath()).lastModified());
            }
            
            this.setFileGenerateTime(lTS);
         }
         catch (Exception ex)
         {
            // A timestamp failure is only logged at info level; the confidentiality, report type
            // and version already set are kept, and the file generation time is not set.
            Util_Logger.info(logger, "Unable to extract timestamp from JSON filename [" + lFilename + "]: " + ex.getMessage());
         }
         
      }
      catch (Exception ex)
      {
         Util_Logger.error(logger, ex,
               "Invalid JSON report name, expecting filemask ${Confidentiality}_${ReportType}_V${Version}_${Timestamp}.json: " + ex.getMessage());
      }
   }

   @Override
   protected String formatDateField(String theDateVal, String theFormat) throws ParseException
   {
      // Dates are parsed by JsonUtilities.strToDate instead of with a given pattern, then written
      // in theFormat.
      Date lTmpDate = JsonUtilities.strToDate(theDateVal);

      return Util.dateToStr(lTmpDate, theFormat);
   }
   
   private List<String> processJsonDataRow(Connection conn, JsonReader theReader, List<String> theColumns) throws Exception
   {
      String lColumns[] = null;
      List<String> lColList = null;
      
      // Read record into a temporary map
      
      JsonObject lRec = JsonUtilities.getJsonObjectFromStream(theReader);
      
      // See if name headers need to be extracted

      if (theColumns == null)
      {
         // Only the first row of a section arrives with null columns; its keys, in
         // JsonObject.entrySet order, become the header, and the returned list is reused for later
         // rows.
         lColList = new ArrayList<>();
         
         // Extract & store header fields from object

         for (Map.Entry<String, JsonElement> e : lRec.entrySet())
         {
            lColList.add(e.getKey());
         }
         
         lColumns = lColList.toArray(new String[lColList.size()]);

         this.processBlockInfo(conn, lColumns);

      }
      else
      {
         lColList = theColumns;
      }
      
      // Now process data lines
      
      String[] lVals = new String[lColList.size()];
      
      for (int i=0; i<lColList.size(); i++)
      {
         String lName = lColList.get(i);
         
         JsonElement je = lRec.get(lName);
         
         // A header key missing from this row gives null and keys not in the header are ignored,
         // so later rows are read against the first row's keys.
         if (je == null)
         {
            lVals[i] = null;
         }
         else if (je.isJsonNull())
         {
            // Stays null
         }
         else
         {
            lVals[i] = je.getAsString();
         }
         
         // Hack to imply null columns
         if (Util.noNull(lName).equalsIgnoreCase("null"))
         {
            // A column whose name is "null" in any case always gets a null value, whatever the row
            // holds.
            lVals[i] = null;
         }
      }

      this.formatDateFields(lVals);

      this.processBlockData(conn, lVals);

      // Counted only after processBlockData returns, so on failure the message shows the
      // zero-based index of the failing row.
      itsRecordNo++;
      
      return lColList;
   }
   
   private int processJsonDataRows(Connection conn, JsonReader theReader) throws Exception
   {
      int lDataRows = 0;
      // The value must be an array of objects; the column list returned by the first row is passed
      // to every later row.
      theReader.beginArray();
      
      List<String> lColumns = null;
      
      while (theReader.hasNext())
      {      
         lColumns = processJsonDataRow(conn, theReader, lColumns);
         lDataRows++;
      }
      
      theReader.endArray();
      
      return lDataRows;
   }
   

   private int processJsonDataObject(Connection conn, JsonReader theReader) throws Exception
   {
      int lRet = 0;

      // Skip header of object
      
      theReader.beginObject();

      // Only the object's first name is read; an empty object processes nothing and returns 0.
      if (theReader.peek().equals(JsonToken.NAME))
      {
         String lName = theReader.nextName();

         this.itsRecordNo = 0;

         this.itsReportName = lName;
         // Each section sets its own report parameters: the name upper-cased, sub type "NULL" and
         // the version taken from the filename.
         this.setReportParameters(lName.toUpperCase(), "NULL", this.itsVersion);

         JsonToken theToken = theReader.peek();

         // Array - do this bit
         
         if (theToken.equals(JsonToken.BEGIN_ARRAY))
         {
            lRet = processJsonDataRows(conn, theReader);
         }
         else if (theToken.equals(JsonToken.BEGIN_OBJECT))
         {
            // single object, process first data row + headers
            
            this.processJsonDataRow(conn, theReader, null);
            ++lRet;
         }
         else
         {
            // unknown, so ignore
            
            theReader.skipValue();
         }
      }

      // Skip closing
      
      theReader.endObject();
      
      return lRet;
   }
   
   private int processJsonDataArray(Connection conn, JsonReader theReader) throws Exception
   {
      int lRet = 0;

      // Skip header of array
      
      theReader.beginArray();
      
      // process objects until array end is reached
      
      while (theReader.hasNext())
      {
         lRet += this.processJsonDataObject(conn, theReader);
      }

      theReader.endArray();
      
      return lRet;
   }
   
   
   

   private int processJsonData(Connection conn, JsonReader theReader) throws Exception
   {
      int lALoaded = 0;
      
      JsonToken theToken = theReader.peek();

      if (theToken.equals(JsonToken.BEGIN_OBJECT))
      {
         // Single block
         
         lALoaded = lALoaded + processJsonDataObject(conn, theReader);
      }
      else if (theToken.equals(JsonToken.BEGIN_ARRAY))
      {
         lALoaded = lALoaded + processJsonDataArray(conn, theReader);
      }
      else
      {
         theReader.skipValue();
      }

      return lALoaded;
   }
   

   @Override
   public int processFileContents(Connection conn, pdrLoaderTask theTask, pdrLoaderThreadStatusInt threadStatus) throws ApplicationException
   {
      int lALoaded = 0;

      try (FileInputStream fis = new FileInputStream(theTask.getPath());             
           InputStreamReader theReader = new InputStreamReader(fis); 
           JsonReader jsonReader = new JsonReader(theReader))
      {
         // The file must start with a JSON object; only names matching "data" in any case are
         // processed and other values are skipped.
         jsonReader.beginObject();

         while (jsonReader.hasNext())
         {
            if (jsonReader.peek().equals(JsonToken.NAME))
            {
               String lName = jsonReader.nextName();

               if (lName.equalsIgnoreCase("data"))
               {
                  // Assignment, not addition, so with several data names only the last one's row
                  // count is returned.
                  lALoaded = processJsonData(conn, jsonReader);
               }
               else
               {
                  jsonReader.skipValue();
               }
            }
         }

         jsonReader.endObject();
      }
      catch (Exception ex)
      {
         // If the logger returns, the method returns the count held before the failing data value,
         // so rows already loaded from it are not counted.
         Util_Logger.error(logger, ex, "Error processing record " + itsRecordNo +" in section [" + itsReportName + "] in file " + theTask.getFilename() + ": " + ex.getMessage());
      }

      return lALoaded;
   }

}
