package au.com.dorrodor.Pdr.Loader.Processor;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Loader.pdrLoaderTask;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrLoaderFileFlatCSV extends pdrLoaderFileBaseDataCSV
{
   private static Logger logger = LoggerFactory.getLogger(pdrLoaderFileFlatCSV.class);

   public pdrLoaderFileFlatCSV()
   {

   }

   @Override
   public List<String> getFileType()
   {
      return Arrays.asList(".flatcsv", ".flat.csv");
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

      String lFilename = theTask.getFilename().toUpperCase();
      if (lFilename.endsWith(".FLAT.CSV"))
      {
         lFilename = lFilename.substring(0, lFilename.length() - ".FLAT.CSV".length());
      }
      else if (lFilename.indexOf(".") >= 0)
      {
         lFilename = lFilename.substring(0, lFilename.lastIndexOf("."));
      }

      // For example "abc~rep~sub~3.flatcsv" is upper-cased, loses its extension and gives report
      // type and file id ABC, report name REP, sub type SUB and version 3; fewer than four items
      // only logs an error.
      String[] lItems = lFilename.split("~");
      if (lItems.length >= 4)
      {
         theTask.setReportType(lItems[0]);

         String lReportName = lItems[1];
         String lSubType = lItems[2];
         int lVersion = Integer.parseInt(lItems[3]);

         theTask.setFileId(lItems[0]);

         this.setReportParameters(lReportName, lSubType, lVersion);
      }
      else
      {
         Util_Logger.error(logger,
               "Invalid flat CSV report name, expecting filemask ${ReportType}~${ReportName}~${ReportSubType}~${ReportVersion}~{ any other data }.flatcsv");
      }

   }

   @Override
   protected void processLineInfo(Connection conn, String theLine) throws Exception
   {
      String[] lVals = Util.getColumns(theLine, ',');

      this.processBlockInfo(conn, lVals);
   }

   @Override
   protected void processLine(Connection conn, String theLine, pdrLoaderTask theTask) throws ApplicationException
   {
      try
      {
         // Skip blank lines

         if (theLine != null)
         {
            // Process the block information & data records

            if (this.itsLineNo == 1)
            {
               this.processLineInfo(conn, theLine);
            }
            else if (!Util.isBlank(theLine))
            {
               // If any lines to skip, then skip

               if (this.itsLineNo > theTask.getStartLineNumber())
               {
                  this.processLineData(conn, theLine);
               }
            }
         }
      }
      catch (Exception ex)
      {
         // Any failure is reported through Util_Logger.error with the line number and text.
         Util_Logger.error(logger, ex, "Error processing file on line " + this.itsLineNo + ": " + theLine);
      }
   }

   @Override
   protected void processLineData(Connection conn, String theLine) throws Exception
   {
      String[] lVals = Util.getColumns(theLine, ',');

      this.formatDateFields(lVals);

      this.processBlockData(conn, lVals);
   }

}
