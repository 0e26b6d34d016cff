package au.com.dorrodor.Pdr.Loader.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Web.WebAPIBaseClass;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamException;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;
import au.com.dorrodor.Common.Web.WebPath;

import java.sql.Connection;

/**
 * Read-only endpoint that dispatches on the "report" parameter to one of several manifest status
 * reports and returns that report's JSON.
 */
@WebPath("/api/data_interchange/manifest/status")
public class WebAPIDataInterchangeManifestStatus extends WebAPIBaseClass 
	{
	
	//----------------------------------------------------------------------------------------
 	// Methods
	//----------------------------------------------------------------------------------------
	@WebGET(Action =AuthorisationActionEnum.READ)
	@WebContent(WebContent.MediaType.APPLICATION_JSON)
	public String getDataInterchangeManifestStatus(@WebParam(source = "report", validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String theReport) throws Exception
		{
		String tStr			= null;
		Connection conn		= null;
		
		try
			{

			// The connection is opened before the parameter check so the finally block always has
			// something to free, even when the request is rejected.
			conn = DbManager.getDbConnection();
			if (Util.isBlank(theReport)==true)
				throw new WebParamException("Missing parameter report");

			// Report names are matched case-insensitively; any name not listed below is rejected
			// with a WebParamException rather than returning null.
			if (theReport.equalsIgnoreCase("status_count")==true)
				{
				// Show a summary count of the number of files in each overall status
				getDIManifestStatusCount tSC = new getDIManifestStatusCount();
				tStr = tSC.loadData(conn);
				}
			else if (theReport.equalsIgnoreCase("status_by_file_count")==true)
				{
				// Show a summary count of the number of files in each overall status by file type (e.g. PFI, Meter Details, etc)
				getDIManifestStatusByFileCount	tSCF = new getDIManifestStatusByFileCount();
				// Only this report is handed the endpoint instance as well as the connection.
				tStr = tSCF.loadData(conn, this);
				}
			else if (theReport.equalsIgnoreCase("missing_recent")==true)
				{
				// Show an analysis of missing files in the last day by group and status
				getDIManifestMissingRecent	tMR = new getDIManifestMissingRecent();
				tStr = tMR.loadData(conn);
				}
			else if (theReport.equalsIgnoreCase("most_requested")==true)
				{
				// Show an analysis of the files that have or are requested the most from participant host
				getDIManifestMostRequested	tMostRequested = new getDIManifestMostRequested();
				tStr = tMostRequested.loadData(conn);
				}
			else if (theReport.equalsIgnoreCase("most_rejected")==true)
				{
				// Show an analysis of the files that have been rejected the most
				getDIManifestMostRejected	tMostRejected = new getDIManifestMostRejected();
				tStr = tMostRejected.loadData(conn);
				}
			else
				throw new WebParamException("Unsupported report Mtype ["+theReport+"] requested");
			
			}
		finally
			{
			// Runs on every path, including a blank or unsupported report, so the pooled
			// connection is always returned.
			DbManager.freeDbConnection(conn);
			}
	
		return tStr;
		}

	//----------------------------------------------------------------------------------------
	}
	
	
	
//----------------------------------------------------------------------------------------
// End
//----------------------------------------------------------------------------------------
