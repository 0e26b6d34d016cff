/*
 * Returns, as JSON, the individual performance records for either the whole requested time range
 * or the single reporting interval that ends at a clicked time. The request settings come from
 * PerformanceHelperApplication, the monitor sources are looked up for the system, application and
 * instance, and the records are loaded through the aggregated or raw loader according to the
 * aggregation flag. The records are returned unchanged, wrapped together with that flag, and the
 * database connection is released in a finally block.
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
import au.com.dorrodor.Pdr.Common.Monitor.pdrPerformanceRec;
import au.com.dorrodor.Pdr.Monitor.Config.pdrMonitorConfigManager;
import au.com.dorrodor.Pdr.Monitor.Config.pdrMonitorSource;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@WebPath("/api/system/${system}/${application}/${instanceId}/performancedetail")
public class WebAPIApplicationPerformanceDetail extends WebAPIBaseClass
{
	
	// Pojo to store details of performance metrics for a given dimension combination
	@SuppressFBWarnings(value={"URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD","SIC_INNER_SHOULD_BE_STATIC"})
	private class perfDrillDown
	{
		// Tells the client which loader produced perfData, so it can read the records in the right
		// shape.
		public boolean isAggregated;
		public List<pdrPerformanceRec> perfData;
	}

	@WebGET(AuthContext="system", Action=AuthorisationActionEnum.READ)
	@WebContent(WebContent.MediaType.APPLICATION_JSON)
	public String getApplicationPerformanceDetail(
			@WebParam (source="system",mandatory=true,validatorParam=WebParamValidationEnum.STR_OBJECT_ID) String theSystem,
			@WebParam (source="application",mandatory=true,validatorParam=WebParamValidationEnum.STR_OBJECT_ID) String theApplication,
			@WebParam (source="instanceId",mandatory=true,validatorParam=WebParamValidationEnum.STR_OBJECT_ID) String theInstanceId,
			@WebParam (source="installationId",mandatory=false,validatorParam=WebParamValidationEnum.POSITIVE) Integer theInstallationId
			) throws Exception
	{
		Object apc = null;
		PerformanceHelperApplication apObj = new PerformanceHelperApplication(this);
		
		Date fromDate = apObj.startDateTime;
		Date toDate = apObj.endDateTime;
		
		// A click time narrows the window to one reporting interval ending at that time; for
		// example, with a 15-minute interval and a click at 10:30 the window is 10:15 to 10:30.
		if (apObj.clickDateTime != null)
		{
			fromDate = Util.dateOffset(apObj.clickDateTime, -apObj.reportingInterval, Calendar.MINUTE);
			toDate = apObj.clickDateTime;
		}
			
		// List of all the sources for the specified system, application, and instance, whose data we want to aggregate
		List<pdrMonitorSource> msList = pdrMonitorConfigManager.getInstance().getSources(theSystem, theApplication, theInstanceId, theInstallationId);
		
		Connection dbConn = null;
		try
		{
			dbConn = DbManager.getDbConnection();
			Object pdrConn=null;
						
			List<pdrPerformanceRec> perfData = null;
			// The aggregated loader also receives the reporting interval, while the raw loader
			// receives the filename and job type filters instead; both are given the possibly
			// narrowed fromDate and toDate.
			if (apObj.aggregatedData)
				perfData = new getPerfDataAggregate().loadData (dbConn, msList, fromDate, toDate
						, apObj.reportingInterval
						, apObj.fileIDList
						, apObj.dataSource
						, apObj.messageId
						, apObj.participantIdFrom
						, apObj.participantIdTo
						, apObj.transactionGroup
						, apObj.transactionPriority
						, apObj.market
						);
			else
				perfData = new getPerfDataRaw().loadData (dbConn, msList, fromDate, toDate
						, apObj.fileIDList
						, apObj.filename
						, apObj.jobType
						, apObj.dataSource
						, apObj.messageId
						, apObj.participantIdFrom
						, apObj.participantIdTo
						, apObj.transactionGroup
						, apObj.transactionPriority
						, apObj.market
						);
			
			perfDrillDown fResp = new perfDrillDown();
			fResp.isAggregated = apObj.aggregatedData;
			fResp.perfData = perfData;
			
			String respJSON = JsonUtilities.toJson(fResp);
			return respJSON;
		}
		finally
		{
			// Runs even when loading or serialisation throws, and also when getDbConnection itself
			// fails, in which case dbConn is still null.
			DbManager.freeDbConnection(dbConn);
		}
	}
}
