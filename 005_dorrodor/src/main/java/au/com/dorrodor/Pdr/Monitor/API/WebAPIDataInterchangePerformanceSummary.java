/*
 * Serves a JSON GET of summary statistics for one system over the requested date range. The
 * request is read into a PerformanceHelperDataInterchange, and only loader-role sources are looked
 * up. Rows loaded over one connection have their PeriodEnding moved back a day when the interval
 * is daily. The rows are then wrapped in an envelope that also carries the requested start and end
 * dates.
 */
package au.com.dorrodor.Pdr.Monitor.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Web.WebAPIBaseClass;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Pdr.Monitor.Config.pdrMonitorConfigManager;
import au.com.dorrodor.Pdr.Monitor.Config.pdrMonitorSource;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.util.Calendar;
import java.util.List;

/**
 * The ${system} path segment becomes theSystem.
 */
@WebPath("/api/system/${system}/data_interchange/performanceSummary")
public class WebAPIDataInterchangePerformanceSummary extends WebAPIBaseClass {
	
	//==================================================================================================================================================
	
	@WebGET(AuthContext="system", Action=AuthorisationActionEnum.READ)
	@WebContent(WebContent.MediaType.APPLICATION_JSON)
	@SuppressFBWarnings(value = "DLS_DEAD_LOCAL_STORE", justification = "diph object properties are consumed")
	public String getDataInterchangePerformanceSummary(
		@WebParam(source="system", mandatory=true, validatorParam=WebParamValidationEnum.STR_OBJECT_ID) String theSystem
	) throws Exception {

		//==================================================================================================================================================
		
		List<pdrMonitorSource> pdrStatsSources = null;
		PerformanceHelperDataInterchange diph = null;
		List<dataInterchangePerformanceSummaryRec> result = null;
		Connection conn = null;
		
		//==================================================================================================================================================
		
		diph = new PerformanceHelperDataInterchange(this);
		
		pdrMonitorConfigManager configManager = pdrMonitorConfigManager.getInstance();
		// Only the "pdrLoader" role is queried here; no batcher sources feed the statistics.
		pdrStatsSources = configManager.getSources(theSystem, "pdrLoader",  diph.pdrLoaderInstance,  diph.pdrLoaderInstallationId);
		
		//==================================================================================================================================================
		
		try {
			conn = DbManager.getDbConnection();

			// The argument order differs from the other loaders: fileIDList comes before the
			// dates, and reportingInterval comes last.
			result = new getDIPerfDataStats().loadData(conn, pdrStatsSources, diph.fileIDList, diph.startDateTime, diph.endDateTime, diph.reportingInterval);
			
			for(dataInterchangePerformanceSummaryRec recdata : result){
				// The test runs per row but depends only on the request, so either every row is
				// shifted or none is. Example: with reportingInterval 1440, a row ending on the
				// 11th is reported as the 10th. Any other interval, such as 60, leaves
				// PeriodEnding as loaded.
				if (diph.reportingInterval==1440) { //when reportingInterval is 24hrs, the datetime for each row is that of the following day.  Subtract 1 day
					recdata.PeriodEnding = au.com.dorrodor.Common.Java.Util.dateOffset(recdata.PeriodEnding, -1, Calendar.DATE);
				}
			}
			
			// StartDate and EndDate echo the requested range from the helper, not the span of the
			// returned rows.
			dataInterchangePerformanceSummary retData = new dataInterchangePerformanceSummary();
			retData.StartDate 	= diph.startDateTime;
			retData.EndDate 	= diph.endDateTime;
			retData.Data 		= result;
			// Uses toJson because a single envelope object is returned, unlike the list responses
			// elsewhere.
			return JsonUtilities.toJson(retData);
		
		//==================================================================================================================================================
		
		} finally {
			// Returns the connection whether loading succeeds or throws.
			DbManager.freeDbConnection(conn);
		}
	}
	
	//==================================================================================================================================================
	
}
