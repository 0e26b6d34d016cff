/*
 * Loads gas CSV files, reusing the flat CSV line handling but parsing an underscore-separated
 * filename and reading dates as "dd MMM yyyy HH:mm:ss". deriveTaskParametersFromFile sets report
 * type, file id, confidentiality, report parameters and the file generation time, and any parsing
 * failure is caught and logged with the expected mask.
 */
package au.com.dorrodor.Pdr.Loader.Processor;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Pdr.Loader.pdrLoaderTask;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrLoaderFileGasCSV extends pdrLoaderFileFlatCSV
{
   private static Logger logger = LoggerFactory.getLogger(pdrLoaderFileGasCSV.class);

   public pdrLoaderFileGasCSV()
   {
      super();
   }

   @Override
   public List<String> getFileType()
   {
      return Arrays.asList(".gascsv", ".gas.csv");
   }

   @Override
   public void configure(pdrLoaderFileDataLoadConfig flc)
   {
      // super.configure runs first so this assignment replaces whatever JavaDateFormat it set.
      super.configure(flc);

      // Override config Java Date format with gas specific format

      this.Config.JavaDateFormat = "dd MMM yyyy HH:mm:ss";
   }

   @Override
   public void deriveTaskParametersFromFile(pdrLoaderTask theTask) throws ApplicationException
   {
      // Derive the file contents type from the filename

      try
      {
         // Items before the first "int" item get combined to form the report type

         String lFilename = theTask.getFilename();
         if (lFilename.toLowerCase().endsWith(".gas.csv"))
         {
            lFilename = lFilename.substring(0, lFilename.length() - ".gas.csv".length());
         }
         else if (lFilename.indexOf(".") >= 0)
         {
            lFilename = lFilename.substring(0, lFilename.lastIndexOf("."));
         }

         // split by tilde

         String[] lFilePatItems = lFilename.split("~");

         // Extract main file pattern from filename

         String[] lFilePat = lFilePatItems[0].split("_");

         int il = 0;
         StringBuilder lIntName = new StringBuilder();
         String lDelim = "";
         // Items are joined until one starts with "int" in any case; if none does, the index runs
         // past the array and the exception reaches the outer catch. For
         // "AB_CD_INT651_V3_7.gascsv" the prefix is "AB_CD", INT651 becomes file id and report
         // name, "V3" gives version 3 and "7" the participant id.
         while (!lFilePat[il].toLowerCase().startsWith("int"))
         {
            lIntName.append(lDelim);
            lIntName.append(lFilePat[il]);
            lDelim = "_";
            il++;
         }

         // Extract report type from file pattern

         theTask.setReportType(Util.isBlank(lIntName.toString(), "GAS").toUpperCase());

         // Set task fileid

         theTask.setFileId(lFilePat[il].toUpperCase());

         String lReportName = lFilePat[il].toUpperCase();
         il++;
         int lVersion = Integer.parseInt(lFilePat[il].substring(1));
         il++;
         String lSubType = "NULL";

         // The participant id is always the last underscore item, so for "AB_INT1_V3" it is the
         // version item "V3" itself.
         String lParticipantId = lFilePat[lFilePat.length - 1];

         // Participant id 1 denotes public data

         if (lParticipantId.equals("1"))
         {
            theTask.setConfidentiality("PUBLIC");
         }
         else
         {
            theTask.setConfidentiality(lParticipantId);
         }

         this.setReportParameters(lReportName, lSubType, lVersion);

         // Set default file generation timestamp to last modified time

         Date lFileGenerateDateTime = new Date(new File(theTask.getPath()).lastModified());

         // Only a name with exactly one tilde supplies a timestamp, read from the text after it as
         // yyyyMMddHHmmss once its extension is removed; otherwise the file's last-modified time
         // stands.
         if (lFilePatItems.length == 2)
         {
            String lDTS = lFilePatItems[1];
            if (lDTS.indexOf(".") >= 0)
            {
               lDTS = lDTS.substring(0, lDTS.lastIndexOf("."));
            }

            lFileGenerateDateTime = Util.strToDate(lDTS, "yyyyMMddHHmmss");
         }

         this.setFileGenerateTime(lFileGenerateDateTime);
      }
      catch (Exception ex)
      {
         Util_Logger.error(logger, ex,
               "Unable to parse filename " + theTask.getFilename() + ". Expected filemask ${IntName}_V${Version}_${ReportName}_{ParticipantId}~${Timestamp}.gascsv");
      }
   }

}
