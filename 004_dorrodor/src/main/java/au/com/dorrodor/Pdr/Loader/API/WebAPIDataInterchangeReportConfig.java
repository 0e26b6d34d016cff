/*
 * Exposes the configuration of a single report type, chosen by the report_type path segment. GET
 * reads the cached config and returns the report details, plus the record definitions that feed
 * its destination tables, as JSON. POST applies one status action to a deep clone of the cached
 * entry, saves the clone and marks the cache expired so that the next read reloads from the
 * database. SUBSCRIBE and UNSUBSCRIBE also write the SUBSCRIPTION_REQUESTED column directly
 * through SQL before the clone is saved.
 */
package au.com.dorrodor.Pdr.Loader.API;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.ObjectUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPOST;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;
import au.com.dorrodor.Common.Web.WebParamValidatorTypeFormURLEncoded;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Pdr.Loader.Config.pdrConfig;
import au.com.dorrodor.Pdr.Loader.Config.pdrConfigManager;
import au.com.dorrodor.Pdr.Loader.Config.pdrReportAuditSummary;
import au.com.dorrodor.Pdr.Loader.Config.pdrReportRecord;
import au.com.dorrodor.Pdr.Loader.Config.pdrReportTypeConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The report_type placeholder fills the report_type web parameter of both the GET and the POST
 * handler.
 */
@WebPath("/api/data_interchange/reports/${report_type}/config")
public class WebAPIDataInterchangeReportConfig
	{
	//----------------------------------------------------------------------------------------
 	// Global Data
	//----------------------------------------------------------------------------------------
	private static Logger logger = LoggerFactory.getLogger(WebAPIDataInterchangeReportConfig.class);

	//----------------------------------------------------------------------------------------
 	// Methods
	//----------------------------------------------------------------------------------------
	@WebGET(Action =AuthorisationActionEnum.READ)
	@WebContent(WebContent.MediaType.APPLICATION_JSON)
	public String getDataInterchangeReportConfig(@WebParam(source = "report_type", validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String theReportType) throws Exception
		{
		String tStr = null;
		pdrConfigManager tManager = pdrConfigManager.getInstance();
		pdrConfig theConfig = tManager.getConfig();
		reportConfig tReportConfig = null;
		pdrReportTypeConfig tConfig = null;
		
		// Get the report configuration information from the global configuration manager
		tConfig = theConfig.getReportTypeConfig().get(theReportType.toUpperCase());
		// An unknown report type leaves tReportConfig null, which ends in the exception below
		// rather than an empty JSON body.
		if (tConfig!=null)
			{
			tReportConfig = new reportConfig();
			
			// Add the report information to the response block
			tReportConfig.Report = DataInterchangeHelper.populateReportStatus(tConfig);
			
			// Need to find out what records this report is associated with so we can extract the information correctly
			List<pdrReportRecord> tRecordList = new ArrayList<pdrReportRecord>();
			// Scans every audit summary. Only summaries whose report_type matches this report's
			// type, ignoring case, contribute, and each one adds at most one record.
			for (pdrReportAuditSummary tSummary:theConfig.getReportAuditSummary().values())
				{
				if (tSummary.report_type.equalsIgnoreCase(tConfig.getReportType())==true)
					{
					// Fetches the record definitions for the summary's name, sub-type and version,
					// then keeps only the entry keyed by the upper-cased destination table. A
					// missing key gives null, which the check below skips.
					pdrReportRecord tRecord = tManager.getReportRecord
						(	null
						,	tSummary.report_name
						,	tSummary.report_sub_type
						,	tSummary.version
						,	null
						, 	false
						).get(tSummary.destination_table.toUpperCase());
					
					if (tRecord!=null)
						tRecordList.add(tRecord);
					}
				}
			
			// The list may be empty when no summary matches or no record was found; it is still
			// passed on to populate the response.
			tReportConfig.Records = DataInterchangeHelper.populateRecordStatus(tRecordList);
			}
		
		if (tReportConfig!=null)
			{
			tStr = JsonUtilities.toJson(tReportConfig);			
			return tStr;
			}
		else
			{
			// Thrown as a plain Exception, not a WebParamException, when the upper-cased type is
			// not in the report type map.
			throw new Exception("Invalid REPORT_TYPE "+theReportType+" requested via web API");
			}
		}
	
	//----------------------------------------------------------------------------------------
	private void performSubscription(String theReportType, int theStatus) throws ApplicationException
	//----------------------------------------------------------------------------------------
		{
		Connection conn				= null;
		PreparedStatement  tStmt	= null;
		
		try
			{
			
			// The integer status is concatenated into the SQL text, while the report type is bound
			// as the single parameter. The table is qualified with the default management schema.
			String sql = 	
					"update " 
					+ 	DbManager.getDbHandler().getTableReference(pdrConfigManager.getInstance().getDefaultManagementSchema(), "PDR_REPORT_TYPE_CONFIG") 
					+ 	" set SUBSCRIPTION_REQUESTED = " + theStatus
					+	" where REPORT_TYPE = ?";

			conn		= DbManager.getDbConnection();
			tStmt		= conn.prepareStatement(sql);
			tStmt.setString(1, theReportType);
			// One updated row means the report type exists; zero rows only logs a warning and
			// raises nothing.
			if (tStmt.executeUpdate()== 1)
				Util_Logger.info(logger, "Registered subscription request for report " + theReportType);
			else
				Util_Logger.warning(logger, "Undefined report type " + theReportType + " detected when processing subscription action");
				
			tStmt.close();
			// The update is committed explicitly on this connection before it is returned to the
			// pool.
			conn.commit();
			}
		catch (Exception e)
			{
			// Failures are logged and not rethrown, so processUpdateStatus carries on and still
			// saves the config after a failed subscription update.
			Util_Logger.error(logger, e, "Error subscribing to report " + theReportType + ": "  + e.getMessage());
			}
		finally
			{
			// Releases the connection and statement even when the update threw before the
			// statement was closed.
			DbManager.freeDbConnection(conn, tStmt);
			}
		}
	
	//----------------------------------------------------------------------------------------
	private String processUpdateStatus(String theReportType, Map<String,String> theData) throws Exception
	//----------------------------------------------------------------------------------------
		{
		String tResponse = null;
		
		// Check we have a report type available to us from the post parameters
		if (Util.isBlank(theReportType)==false)
			{
			pdrConfigManager thePDRConfigManager = pdrConfigManager.getInstance();
			pdrConfig tConfig = thePDRConfigManager.getConfig();
			// The key is used exactly as received, with no upper-casing, so it must match the map
			// key's case for the lookup to succeed.
			pdrReportTypeConfig tReportType = tConfig.getReportTypeConfig().get(theReportType);
			
			if (tReportType!=null)
				{
				// Changes go to a deep clone, so the cached config object is left unchanged while
				// the action is applied and saved.
				pdrReportTypeConfig tUpdateReport = ObjectUtilities.deepClone(tReportType);
				
				// Get the requested update action from the post data
				String tAction = theData.get("action");
				if (Util.isBlank(tAction)==false)					
					{
					// Checked only after an action is present. A null market counts as empty
					// through noNull and passes the check.
					if (Util.noNull(tUpdateReport.getMarket()).equalsIgnoreCase("SYSTEM")==true)
						throw new Exception("Unable to modify SYSTEM report status");
		
					if (tAction.equalsIgnoreCase("ACTIVE")==true)
						{
						// ACTIVE sets the active flag and clears the paused flag.
						tUpdateReport.setIsActive(true);
						tUpdateReport.setIsPaused(false);
						}
					else if (tAction.equalsIgnoreCase("PAUSED")==true)
						{
						// PAUSED only sets the paused flag; the active flag keeps whatever value
						// it had.
						tUpdateReport.setIsPaused(true);
						}
					else if (tAction.equalsIgnoreCase("INACTIVE")==true)
						{
						// INACTIVE clears both the active and paused flags.
						tUpdateReport.setIsActive(false);
						tUpdateReport.setIsPaused(false);
						}	
					else if (tAction.equalsIgnoreCase("SUBSCRIBE")==true)
						{
						// The subscription value goes straight to the database. The clone is left
						// unchanged but is still saved below.
						performSubscription(theReportType, 1);  //  1 = subscribe
						}
					else if (tAction.equalsIgnoreCase("UNSUBSCRIBE")==true)
						{
						performSubscription(theReportType, 2);  //  2 = unsubscribe
						}
					else
						throw new Exception("Unknown status "+tAction+" in update request for REPORT_TYPE "+theReportType);
	
					// Now write this data back to the configuration table
					thePDRConfigManager.saveReportTypeConfig(tUpdateReport);
					
					// We changed the configuration information in the database, so make sure we get a fresh copy of it in our cached data
					pdrConfigManager.getInstance().setCacheExpired(true);
		
					// Respond back with the fact we successfully processed the request
					tResponse = "Updated configuration for REPORT_TYPE "+theReportType+", action = "+tAction;
					// The same text is logged and then returned to the caller as the POST response
					// body.
					Util_Logger.info(logger, tResponse);
					}
				else
					throw new Exception("Status action not defined in update request for REPORT_TYPE "+theReportType);
				}
			else
				throw new Exception("Invalid REPORT_TYPE "+theReportType+" detected in POST data");
			}
		else
			throw new Exception("Unble to find REPORT_TYPE in POST data");
		
		return tResponse;
		}

	//----------------------------------------------------------------------------------------
	@WebPOST(Action = AuthorisationActionEnum.WRITE)
	@WebContent(WebContent.MediaType.TEXT_XML)
	public String updateReportTypeConfig(	@WebParam(source = "_body", mandatory = true, validator = WebParamValidatorTypeFormURLEncoded.class) Map<String, String> rdMap
										, 	@WebParam(source = "report_type", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String theReportType
										) throws Exception
		{
		// Process the status update
		return processUpdateStatus(theReportType, rdMap);
		}
	
	//----------------------------------------------------------------------------------------
	}

//----------------------------------------------------------------------------------------
// End
//----------------------------------------------------------------------------------------
