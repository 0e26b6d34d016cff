/*
 * Reports the files in the batcher's error folder as JSON, grouped first by age bucket and then by
 * a file id taken from each filename. Optional query parameters give a modified-time range, a
 * filename mask and a file id. These are copied into an errorFileAction, turned into a filter and
 * passed to the data IO provider's checkErrorFolderContent. Each file the provider returns becomes
 * an errorFileDetailRec, which is added to an errorFileSummary.
 */
package au.com.dorrodor.Pdr.Batcher.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.FileSystem.fsConnectionFileFilter;
import au.com.dorrodor.Common.FileSystem.fsConnectionFileFilterInt;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Pdr.Batcher.IO.pdrBatcherDataIOManager;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebPath("/api/app/fileloaderrors")
public class WebAPIFileLoadErrors
{
  private static Logger logger = LoggerFactory.getLogger(WebAPIFileLoadErrors.class);


  /**
   * Builds the id from the name pieces that lie after the first piece and before the first integer
   * piece, once the last extension is dropped. For example, "in_sales_daily_42_7.csv" becomes
   * "in_sales_daily_42_7", whose pieces in, sales, daily, 42, 7 give "sales_daily". A name with
   * only one piece, or whose second piece is an integer, gives an empty string.
   */
  private static String getFileIdFromName(String theFilename)
  {
    StringBuilder rtn = new StringBuilder();
    String fname = theFilename;
    // The test requires an index above zero, so a name whose only dot is its first character keeps
    // that dot.
    if (fname.lastIndexOf('.') > 0) {
      fname = fname.substring(0, fname.lastIndexOf('.'));
    }
    String[] bits = Util.getColumns(fname, '_');
    if (bits != null && bits.length > 1) {
      // skip the first element and stop at the first numeric element
      for (int i = 1; i < bits.length; i++) {
        if (Util.isInteger(bits[i])) {
          break;
        } else {
          if (rtn.length() > 0) {
            rtn.append("_");
          }
          rtn.append(bits[i]);
        }
      }
    }
    return (rtn.toString());
  }

  /**
   * Each criterion starts as met and is tested only when it is set, so a null action set, or one
   * with every criterion empty, accepts every file. Both time bounds are inclusive: a file
   * modified exactly at FromDateTime or ToDateTime passes.
   */
  private fsConnectionFileFilterInt getFileFilter(final errorFileAction errorFileActionSet)
  {
    return (new fsConnectionFileFilter()
    {
      @Override
      public boolean accept(fsFileInfo fileToTest)
      {
        boolean fromDateTimeCriteriaMet = true;
        boolean toDateTimeCriteriaMet = true;
        boolean fileMaskCriteriaMet = true;
        boolean fileIDCriteriaMet = true;

        Date modifiedDateTime = fileToTest.getModifiedDate();
        if (errorFileActionSet != null) {

          if (errorFileActionSet.FromDateTime != null) {
            if (modifiedDateTime.before(errorFileActionSet.FromDateTime)) {
              fromDateTimeCriteriaMet = false;
            }
          }

          if (errorFileActionSet.ToDateTime != null) {
            if (modifiedDateTime.after(errorFileActionSet.ToDateTime)) {
              toDateTimeCriteriaMet = false;
            }
          }

          if (!Util.isBlank(errorFileActionSet.FileMask)) {
            fileMaskCriteriaMet = Util.wildCardMatch(errorFileActionSet.FileMask, fileToTest.getFilename());
          }

          if (!Util.isBlank(errorFileActionSet.FileId)) {
            String filename = getFileIdFromName(fileToTest.getFilename());
            // The comparison is against the id derived from the candidate's own name and ignores
            // case, so "Sales_Daily" matches "sales_daily".
            fileIDCriteriaMet = (errorFileActionSet.FileId.equalsIgnoreCase(filename)) ? true : false;
          }

        }
        return (fromDateTimeCriteriaMet && toDateTimeCriteriaMet && fileMaskCriteriaMet && fileIDCriteriaMet);
      }
    });
  }

  @WebGET(Action = AuthorisationActionEnum.READ)
  @WebContent(WebContent.MediaType.APPLICATION_JSON)
  public String getFailedFileLoadSummary(
      @WebParam(source = "fromDateTime", validatorParam = WebParamValidationEnum.DATETIME)
                  Date FromDateTime,
      @WebParam(source = "toDateTime", validatorParam = WebParamValidationEnum.DATETIME)
                  Date ToDateTime,
      @WebParam(source = "fileMask", validatorParam = WebParamValidationEnum.STR_FILEMASK)
                  String FileMask,
      @WebParam(source = "fileID", validatorParam = WebParamValidationEnum.STR_OBJECT_ID)
                  String FileId)
      throws Exception
  {

    errorFileSummary rtnSet = new errorFileSummary();

    errorFileAction crit = new errorFileAction();
    crit.FromDateTime = FromDateTime;
    crit.ToDateTime = ToDateTime;
    crit.FileMask = FileMask;
    crit.FileId = FileId;

    // Only the map's values are read. A file whose modified time falls in no summary bucket is
    // left out by addDetailRec.
    Map<String, fsFileInfo> fileList = pdrBatcherDataIOManager.getInstance().getProvider().checkErrorFolderContent(getFileFilter(crit));
    if (fileList != null) {
      for (fsFileInfo file : fileList.values()) {
        errorFileDetailRec rec = new errorFileDetailRec();
        rec.FileId = getFileIdFromName(file.getFilename());
        rec.Filename = file.getFilename();
        rec.ModifiedDateTime = file.getModifiedDate();
        rtnSet.addDetailRec(rec);
      }
    }

    return (JsonUtilities.toJson(rtnSet));
  }

}
