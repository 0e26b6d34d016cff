/*
 * Loads plain .csv report files whose header line carries the report identity in its leading
 * columns. processLineInfo reads the report name, sub-report name and version, sets the report
 * parameters and hands the remaining headers to processBlockInfo; processLineData strips the same
 * leading fields from each data row before processBlockData.
 */
package au.com.dorrodor.Pdr.Loader.Processor;

import au.com.dorrodor.Common.Java.Util;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

public class pdrLoaderFileCSV extends pdrLoaderFileBaseDataCSV
{

   public pdrLoaderFileCSV()
   {

   }

   @Override
   public List<String> getFileType()
   {
      return Arrays.asList(".csv");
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
   protected void processLineInfo(Connection conn, String theLine) throws Exception
   {
      String[] lVals = Util.getColumns(theLine, ',');

      // Only the length is checked against zero, so an info line needs at least four columns; the
      // version in column 3 is parsed as a double and truncated, so "2.0" becomes 2.
      if (lVals != null && lVals.length > 0)
      {
         String lReportName = lVals[1];
         String lSubReportName = lVals[2];
         int lVersion = Double.valueOf(lVals[3]).intValue();

         String[] lColHeaders = this.stripHeader(lVals);

         // lookup the report details from the config manager

         this.setReportParameters(lReportName, lSubReportName, lVersion);

         this.processBlockInfo(conn, lColHeaders);
      }
   }

   @Override
   protected void processLineData(Connection conn, String theLine) throws Exception
   {
      String[] lVals = Util.getColumns(theLine, ',');

      // remove the report type, name, subname and version details

      String[] lColVals = this.stripHeader(lVals);

      this.processBlockData(conn, lColVals);
   }

}
