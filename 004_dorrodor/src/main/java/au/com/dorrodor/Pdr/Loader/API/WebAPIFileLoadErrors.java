/*
 * Lists and requeues files that failed to load, using the loader's data IO provider to find them
 * in its error location. Both the GET summary and the POST reprocess path express their criteria
 * as an errorFileAction and pass it through getFileFilter, so the same rules apply: only ZIP or
 * CSV files, optionally limited by a modified-time range, a wildcard file mask and a file id.
 * getFileIdFromName derives the file id from the file name, both when filtering and when reporting
 * each file. Reprocessing runs one filter pass per submitted action and counts the files
 * successfully handed back to the provider.
 */
package au.com.dorrodor.Pdr.Loader.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.FileSystem.fsConnectionFileFilter;
import au.com.dorrodor.Common.FileSystem.fsConnectionFileFilterInt;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPOST;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;
import au.com.dorrodor.Common.Web.WebParamValidatorTypeJSON;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Pdr.Loader.IO.pdrLoaderDataIOInt;
import au.com.dorrodor.Pdr.Loader.IO.pdrLoaderDataIOManager;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Web API to list and reprocess failed file loads
 * 
 */
@WebPath("/api/app/fileloaderrors")
public class WebAPIFileLoadErrors
{

    private static Logger logger =  LoggerFactory.getLogger(WebAPIFileLoadErrors.class);     
            
    /* Retrieve file id from file name */

    private static String getFileIdFromName(String theName)
    {
        /* Extract fileid from file name */

        StringBuilder fileid = new StringBuilder();

        // The name is copied so its extension can be stripped. A dot at position 0 is not treated
        // as an extension separator, so a name like ".hidden" keeps its text intact.
        String file_name = theName;

        if (file_name.lastIndexOf('.') > 0)
        {
            file_name = file_name.substring(0, file_name.lastIndexOf('.'));
        }

        String[] filename_parts = Util.getColumns(file_name, '_');

        if (filename_parts != null)
        {
            // Extract fileid from file name (assumption is that fileid starts in 2nd segment and goes to end or first segment that looks
            // like a number

            int filename_segments = filename_parts.length;

            if (filename_segments > 1)
            {
                // The first segment is skipped, and the following segments are joined with
                // underscores until one parses as an integer: "X_DAILY_REPORT_42_7.csv" yields
                // "DAILY_REPORT". A name with a single segment, or whose second segment is
                // numeric, yields an empty id.
                for (int i = 1; i < filename_segments; i++)
                {
                    if (Util.isInteger(filename_parts[i]))
                    {
                        break;
                    }
                    else
                    {
                        if (fileid.length() > 0)
                        {
                            fileid.append("_");
                        }
                        fileid.append(filename_parts[i]);
                    }
                }
            }
        }

        return fileid.toString();
    }
    
    /* Construct a fsConnectionFileFilterInt which returns true for matching files */
    
    private fsConnectionFileFilterInt getFileFilter(final errorFileAction theFileAction)
    {
        return new fsConnectionFileFilter()
        {
            @Override
            public boolean accept(fsFileInfo candidate)
            {
                boolean result = false;
                
                // The extension match ignores case, so .zip and .CSV both qualify. Every other
                // file is rejected before any criteria are checked.
                if (candidate.getExtension().equalsIgnoreCase("ZIP") || candidate.getExtension().equalsIgnoreCase("CSV"))
                {
                    boolean include_file = true;
                    
                    Date modified_time = candidate.getModifiedDate();
                    
                    boolean include_date_time = true;
                    boolean include_filemask = true;
                    boolean include_fileid = true;
                    
                    // With no action, every ZIP or CSV file passes. Otherwise the flags start
                    // true, so each criterion left null or blank is not applied, and the file must
                    // satisfy every criterion that is set.
                    if (theFileAction != null)
                    {
                        // Check date range criteria
                        
                        if ((theFileAction.FromDateTime != null) && (modified_time.before(theFileAction.FromDateTime)))
                            include_date_time = false;
                        else
                        if ((theFileAction.ToDateTime != null) && (modified_time.after(theFileAction.ToDateTime)))
                            include_date_time = false;
                        
                        // Check filemask parameter
                        
                        if (!Util.isBlank(theFileAction.FileMask))
                        {
                            include_filemask = Util.wildCardMatch(theFileAction.FileMask, candidate.getFilename());
                        }
                        
                        // check fileid parameter
                        
                        if (!Util.isBlank(theFileAction.FileId))
                        {
                            String fileid = getFileIdFromName(candidate.getFilename());
                            // Ids are compared ignoring case, so FileId "daily_report" matches
                            // "X_DAILY_REPORT_42_7.csv".
                            include_fileid = theFileAction.FileId.equalsIgnoreCase(fileid);
                        }
                    }

                    include_file = include_date_time && include_filemask && include_fileid;
                           
                    if (include_file)
                        result = true;
                }

                return result;
            }
        };
    }
    
   /**
    * Summarise File Load Errors (archived)
    *
    * @param FromDateTime - File modified from time (optional)
    * @param ToDateTime - File modified to time (optional)
    * @param FileMask - filemask to filter on (optional)
    * @param FileId - fileid to filter on (optional)
    **/
   @WebGET(Action = AuthorisationActionEnum.READ)
   @WebContent(WebContent.MediaType.APPLICATION_JSON)
   public String getFailedFileLoadSummary(
           @WebParam(source="fromDateTime",validatorParam=WebParamValidationEnum.DATETIME) Date FromDateTime,
           @WebParam(source="toDateTime",validatorParam=WebParamValidationEnum.DATETIME) Date ToDateTime,
           @WebParam(source="fileMask",validatorParam=WebParamValidationEnum.STR_FILEMASK) String FileMask,
           @WebParam(source="fileID",validatorParam=WebParamValidationEnum.STR_OBJECT_ID) String FileId) throws Exception
   {
        errorFileSummary ErrorFileSummary = new errorFileSummary();
        
        /* Put parameters into a 'FileAction' so we can use the same filter regardless of which web function is called */
        
        errorFileAction FileAction = new errorFileAction();
        // Here ToDateTime is used exactly as given, while the POST path extends each action's
        // ToDateTime by one second first.
        FileAction.FromDateTime = FromDateTime;
        FileAction.ToDateTime = ToDateTime;
        FileAction.FileMask = FileMask;
        FileAction.FileId = FileId;
        
        // The provider applies the filter and returns the matches in a map of which only the
        // values are used. A null result adds no detail records.
        Map<String,fsFileInfo> files = pdrLoaderDataIOManager.getInstance().getProvider().checkForFailedFileLoads(getFileFilter(FileAction));
        
        if (files != null)
        {
            // Return data as json
   
           for (fsFileInfo file : files.values())
           {
                errorFileDetailRec ErrorFileDetailRec = new errorFileDetailRec();
                
                // The reported FileId is recomputed from the file name by the same rule the filter
                // uses.
                ErrorFileDetailRec.FileId = getFileIdFromName(file.getFilename());
                ErrorFileDetailRec.Filename = file.getFilename();
                ErrorFileDetailRec.ModifiedDateTime = file.getModifiedDate();
                
                ErrorFileSummary.addDetailRec(ErrorFileDetailRec);
           }
        }
            
        return JsonUtilities.toJson(ErrorFileSummary);
    }
   
   
   /**
    * Retry archived file loads
    *
    */
   @WebPOST(Action = AuthorisationActionEnum.WRITE)
   @WebContent(WebContent.MediaType.APPLICATION_JSON)
   public String reprocessFailedFileLoads(
           @WebParam(source="_body",mandatory=true,validator=WebParamValidatorTypeJSON.class) errorFileActionSet theFileActionSet) throws Exception
   {
      String result = null;
       
      // A body whose list is missing or empty gets a message string back rather than an exception,
      // and no files are touched.
      if (theFileActionSet.list == null)
      {
          result = "Detected invalid POST data";
      }
      else if (theFileActionSet.list.isEmpty())
      {
          result = "Detected empty list of files for reprocessing";
      }
      else 
      {
        int file_count = 0;
        
        // Each action gets its own filter pass, made after the files matched by earlier actions
        // have been reprocessed. The shift below lets files modified within one second after
        // ToDateTime pass the after() check: with ToDateTime 10:00:00, a file modified at
        // 10:00:00.4 is included. The shift changes the posted action itself.
        for (errorFileAction file_action : theFileActionSet.list)
        {
            // Shift the 'ToDateTime' value forward by one second before filtering
        
            file_action.ToDateTime = Util.dateOffset(file_action.ToDateTime,1,Calendar.SECOND);
            
            pdrLoaderDataIOInt DataProvider = pdrLoaderDataIOManager.getInstance().getProvider();
            
            Map<String,fsFileInfo> files = DataProvider.checkForFailedFileLoads(getFileFilter(file_action));
            
            if (files != null)
            {
                for (fsFileInfo file : files.values())
                {
                   // A failure on one file is logged and skipped so the remaining files are still
                   // attempted, and that file is not counted.
                   try
                   {
                       DataProvider.reprocessErrorFile(file);
                       file_count++;
                   }
                   catch (Exception ex)
                   {
                       Util_Logger.warning(logger,ex, "Error moving file "+file.getName() + " from Error folder to ReportsTrickle folder: "+ex.getMessage());
                   }
                }
            }
        }
         
        // The reply is a plain message carrying the count, such as "Moved 3 files ...", even when
        // some files failed.
        result = "Moved "+file_count+" files from Error folder for re-processing";
      }
      
      return result;
   }
}
