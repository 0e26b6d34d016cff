package au.com.dorrodor.Pdr.Loader.Processor;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbHandlerField;
import au.com.dorrodor.Common.Database.DbHandlerMetadata;
import au.com.dorrodor.Common.Database.DbHandlerMetadataManager;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Loader.Config.pdrConfigManager;
import au.com.dorrodor.Pdr.Loader.Config.pdrReportRecord;
import au.com.dorrodor.Pdr.Loader.pdrLoaderTask;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrLoaderFileDataCSV extends pdrLoaderFileBaseDataCSV
{
   private static Logger logger = LoggerFactory.getLogger(pdrLoaderFileDataCSV.class);

   private String itsReportType;
   private String itsReportName;

   private String itsReportSubType;
   private int itsVersion;

   private String itsDefaultDestinationSchema;

   public pdrLoaderFileDataCSV()
   {

   }

   @Override
   public List<String> getFileType()
   {
      return Arrays.asList(".datacsv", ".data.csv");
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
      // The name is upper-cased first, so every derived field is upper case:
      // "abc~rep~sub~2~x.data.csv" loses ".DATA.CSV" and gives type ABC, name REP, sub type SUB
      // and version 2, with later items ignored.
      String lFilename = theTask.getFilename().toUpperCase();
      if (lFilename.endsWith(".DATA.CSV"))
      {
         lFilename = lFilename.substring(0, lFilename.length() - ".DATA.CSV".length());
      }
      else if (lFilename.indexOf(".") >= 0)
      {
         lFilename = lFilename.substring(0, lFilename.lastIndexOf("."));
      }

      String[] lItems = lFilename.split("~");
      if (lItems.length >= 4)
      {
         this.itsReportType = lItems[0];
         this.itsReportName = lItems[1];
         this.itsReportSubType = lItems[2];
         // A non-numeric fourth item throws NumberFormatException, which this method does not
         // catch.
         this.itsVersion = Integer.parseInt(lItems[3]);

         // Update & save the task information

         theTask.setReportType(this.itsReportType);
         // The report type doubles as the task's file id.
         theTask.setFileId(this.itsReportType);

         this.setReportParameters(this.itsReportName, this.itsReportSubType, this.itsVersion);
      }
      else
      {
         Util_Logger.error(logger,
               "Invalid data CSV report name, expecting filemask ${ReportType}~${ReportName}~${ReportSubType}~${ReportVersion}~{ any other data }.datacsv");
      }
   }

   @Override
   protected void processLineInfo(Connection conn, String theLine) throws Exception
   {
      // Derive the Block Header

      DbHandler lDbHandler = DbManager.getDbHandler();

      Map<String, pdrReportRecord> lRepRecords = pdrConfigManager.getInstance().getReportRecord(this.itsReportType,
            this.itsReportName, this.itsReportSubType, this.itsVersion, this.itsDefaultDestinationSchema);

      // theLine is not read; with no report records, or none active, this list stays empty and
      // processBlockInfo is not called.
      List<String> lColumnNames = new ArrayList<>();

      if (lRepRecords != null)
      {
         for (pdrReportRecord lRepRec : lRepRecords.values())
         {
            if (lRepRec.getIsActive())
            {
               DbHandlerMetadata lTabMeta;
               lTabMeta = DbHandlerMetadataManager.getInstance().getMetadata(conn, lDbHandler, lRepRec.getDestinationSchema(),
                     lRepRec.getDestinationTable());

               Map<String, DbHandlerField> lCols = lTabMeta.getColumnList();

               // When a wider table is found its names replace the list already built.
               if (lTabMeta.getColumnList().size() > lColumnNames.size())
               {
                  lColumnNames.clear();
                  List<DbHandlerField> lFields = new ArrayList<>();

                  lFields.addAll(lCols.values());
                  // Sorting by column number puts the names in table column order regardless of
                  // map order; with active tables of 5 and 8 columns the 8 names win, and a later
                  // table of equal width does not replace the first.
                  lFields.sort(Comparator.comparing(DbHandlerField::getColumnNumber));

                  for (DbHandlerField lCol : lFields)
                  {
                     lColumnNames.add(lCol.getFieldName());
                  }
               }
            }
         }
      }

      if (lColumnNames.size() > 0)
      {
         this.processBlockInfo(conn, lColumnNames.toArray(new String[lColumnNames.size()]));
      }
   }

   @Override
   protected void processLineData(Connection conn, String theLine) throws Exception
   {
      String[] lVals = Util.getColumns(theLine, ',');

      this.formatDateFields(lVals);

      this.processBlockData(conn, lVals);
   }

   @Override
   protected void processLine(Connection conn, String theLine, pdrLoaderTask theTask) throws ApplicationException
   {
      try
      {
         // Skip blank lines

         if (theLine != null && !Util.isBlank(theLine))
         {
            // Process the block information & data records

            if (this.itsLineNo == 1)
            {
               this.processLineInfo(conn, theLine);
            }

            // If any lines to skip, then skip

            if (this.itsLineNo > theTask.getStartLineNumber())
            {
               this.processLineData(conn, theLine);
            }
         }
      }
      catch (Exception ex)
      {
         // Failures from either step are reported through Util_Logger.error with the line number
         // and text.
         Util_Logger.error(logger, ex, "Error processing file on line " + this.itsLineNo + ": " + theLine);
      }
   }

}
