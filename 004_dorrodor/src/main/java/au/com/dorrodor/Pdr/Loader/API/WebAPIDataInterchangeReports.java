package au.com.dorrodor.Pdr.Loader.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.ObjectUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPOST;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidatorTypeFormURLEncoded;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Pdr.Loader.Config.pdrConfig;
import au.com.dorrodor.Pdr.Loader.Config.pdrConfigManager;
import au.com.dorrodor.Pdr.Loader.Config.pdrReportTypeConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Endpoint listing all report type ids, with a bulk POST that pauses or resumes every report type
 * that is not SYSTEM.
 */
@WebPath("/api/data_interchange/reports")
public class WebAPIDataInterchangeReports
	{
	//----------------------------------------------------------------------------------------
 	// Global Data
	//----------------------------------------------------------------------------------------
	private static Logger logger = LoggerFactory.getLogger(WebAPIDataInterchangeReports.class);

	//----------------------------------------------------------------------------------------
 	// Methods
	//----------------------------------------------------------------------------------------
	@WebGET(Action =AuthorisationActionEnum.READ)
	@WebContent(WebContent.MediaType.APPLICATION_JSON)
	public String getDataInterchangeReports() throws Exception
		{
		// Convert the data structure to JSON and return that
		diFileList tList = new diFileList();
		pdrConfigManager tManager = pdrConfigManager.getInstance();
		pdrConfig tConfig = tManager.getConfig();
		pdrReportTypeConfig tReportTypeConfig = null;
		diFile tFile = null;
		
		// The output order follows the iteration order of the configuration map; no sort is
		// applied.
		for (Entry<String, pdrReportTypeConfig> tType:tConfig.getReportTypeConfig().entrySet())
			{
			tReportTypeConfig = tType.getValue();
			tFile = new diFile();
			tFile.Id = tReportTypeConfig.getReportType();
			tList.reports.add(tFile);
			}
		
		return JsonUtilities.toJson(tList);
		}
	
	//----------------------------------------------------------------------------------------
	@WebPOST(Action = AuthorisationActionEnum.WRITE)
	@WebContent(WebContent.MediaType.TEXT_XML)
	public String updateReportTypeConfig(@WebParam(source = "_body", mandatory = true, validator = WebParamValidatorTypeFormURLEncoded.class) Map<String, String> rdMap) throws Exception
		{
		String tResponse	= null;
		
		// Get all available report types loaded by the PDR loader process
		pdrConfigManager thePDRConfigManager = pdrConfigManager.getInstance();
		Map<String, pdrReportTypeConfig> tReports = thePDRConfigManager.getConfig().getReportTypeConfig();
		if (tReports!=null)
			{
			// Get the requested update action from the post data
			String tAction = rdMap.get("action");
			if (Util.isBlank(tAction)==false)					
				{
				pdrReportTypeConfig tReportType = null;
				pdrReportTypeConfig tUpdateReport = null;
				List<pdrReportTypeConfig>	tUpdateReportList = new ArrayList<pdrReportTypeConfig>();
				
				for (Entry<String, pdrReportTypeConfig> tType:tReports.entrySet())
					{
					tReportType = tType.getValue();
					
					// SYSTEM reports are the special internal audit report types. We should not ever mark these
					// as paused or activated via the API call
					if (Util.noNull(tReportType.getMarket()).equalsIgnoreCase("SYSTEM")==false)
						{
						if (tAction.equalsIgnoreCase("ACTIVE")==true)
							{
							// Only adding a report type to the list of reports we need to alter when the report
							// is actually Paused
							if (tReportType.getIsPaused()==true)
								{
								tUpdateReport = ObjectUtilities.deepClone(tReportType);
								
								// Resume this report by clearing the paused flag
								tUpdateReport.setIsPaused(false);
								tUpdateReportList.add(tUpdateReport);
								}
							}
						else if (tAction.equalsIgnoreCase("PAUSED")==true)
							{
							// Only adding a report type to the list of reports we need to alter when the
							// report is currently active and not already Paused
							if ((tReportType.getIsActive()==true) && (tReportType.getIsPaused()==false))
								{
								tUpdateReport = ObjectUtilities.deepClone(tReportType);
								
								// Pause this report, turning on the paused flag will set the completion date to the
								// current datte so it will no longer be active
								tUpdateReport.setIsPaused(true);
								tUpdateReportList.add(tUpdateReport);
								}
							}	
						else
							throw new Exception("Unknown status "+tAction+" in update request");
						}
					else
						Util_Logger.warning(logger, "Ignoring replication status update to SYSTEM report ["+tReportType.getReportType()+"]");
					}
				
				// If nothing needed changing, nothing is saved and the cache is left alone; a
				// message saying so is returned instead.
				if (tUpdateReportList.size()>0)
					{
					// Now write this data back to the configuration table
					for (pdrReportTypeConfig tType:tUpdateReportList)
						thePDRConfigManager.saveReportTypeConfig(tType);
						
					// We changed the confiuration information in the database, so make sure we get a fresh copy
					// of it in our cached data
					pdrConfigManager.getInstance().setCacheExpired(true);
						
					// Respond back with the fact we successfully processed the request
					tResponse = "Updated replication status to "+tAction+" for "+tUpdateReportList.size()+" reports";
					Util_Logger.info(logger, tResponse);
					}
				else
					tResponse = "Replication status is already in "+tAction+" state";
				}
			else
				throw new Exception("Status action not defined in update request");
			}
		else
			throw new Exception("Unable to extract REPORT_TYPE data from configuration cache");
		
		return tResponse;
		}

	//----------------------------------------------------------------------------------------
	}

//----------------------------------------------------------------------------------------
// End
//----------------------------------------------------------------------------------------
