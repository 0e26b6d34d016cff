/*
 * Returns job counts and total job sizes grouped by one to three caller-chosen columns over the
 * requested time range, as JSON. It checks the group-by list first, then loads already-grouped
 * records through getPerfDataStats for the sources of the system, application and instance. Each
 * record becomes one output row, with its group values copied into fixed slots in the order
 * requested. The rows go out together with the time range and the column list, and the database
 * connection is freed in a finally block.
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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@WebPath("/api/system/${system}/${application}/${instanceId}/performancestats")
public class WebAPIApplicationPerformanceStats extends WebAPIBaseClass
{
	// Pojo to store details of performance metrics for a given dimension combination
	private class perfSummaryRec
	{
		/**
		 * Grouping1 to Grouping3 hold the record's group values in the same order as
		 * GroupByColumns; slots past the number of requested columns stay null.
		 */
		public String Grouping1;
		public String Grouping2;
		public String Grouping3;
		
		public int NoJobs;
		public long TotalJobSize;
	}
	
	// Pojo representing the overall (entire report) of performance metrics
	@SuppressFBWarnings (value={"SIC_INNER_SHOULD_BE_STATIC","URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD"})
	private class perfStatsReport
	{
		public Date StartDateTime;
		public Date EndDateTime;
		
		// Repeats the requested group-by list so the client can tell which column each Grouping
		// slot refers to.
		public List<String> GroupByColumns;
		public List<perfSummaryRec> StatsData = new ArrayList<perfSummaryRec>();
	}

	@WebGET(AuthContext="system", Action=AuthorisationActionEnum.READ)
	@WebContent(WebContent.MediaType.APPLICATION_JSON)
	@SuppressFBWarnings (value="DLS_DEAD_LOCAL_STORE", justification="apc object properties are consumed")
	public String getApplicationPerformance(
			@WebParam (source="system",mandatory=true,validatorParam=WebParamValidationEnum.STR_OBJECT_ID) String theSystem,
			@WebParam (source="application",mandatory=true,validatorParam=WebParamValidationEnum.STR_OBJECT_ID) String theApplication,
			@WebParam (source="instanceId",mandatory=true,validatorParam=WebParamValidationEnum.STR_OBJECT_ID) String theInstanceId,
			@WebParam (source="installationId",mandatory=false,validatorParam=WebParamValidationEnum.POSITIVE) Integer theInstallationId
	) throws Exception
	{
		Object apc = null;
		PerformanceHelperApplication apObj = new PerformanceHelperApplication(this);
		
		// One to three grouping columns are allowed, because perfSummaryRec has only three slots
		// to hold them.
		if (apObj.groupByList.isEmpty())
			throw new IllegalArgumentException("Missing groupByList parameter");
		
		if (apObj.groupByList.size() > 3)
			throw new IllegalArgumentException("groupByList parameter cannot contain more than 3 elements");

		// List of all the sources for the specified system, application, and instance, whose data we want to aggregate
		List<pdrMonitorSource> msList = pdrMonitorConfigManager.getInstance().getSources(theSystem, theApplication, theInstanceId, theInstallationId);

		Object pdrConn=null;
		Connection dbConn = null;
		try
		{
			dbConn = DbManager.getDbConnection();

			List<pdrPerformanceRec> perfData = new getPerfDataStats().loadData (dbConn, msList, apObj.startDateTime, apObj.endDateTime
					, apObj.groupByList
					, apObj.fileIDList
					, apObj.dataSource
					, apObj.messageId
					, apObj.participantIdFrom
					, apObj.participantIdTo
					, apObj.transactionGroup
					, apObj.transactionPriority
					, apObj.market
					);
			
			List<perfSummaryRec> statsList = new ArrayList<perfSummaryRec>();
			for (pdrPerformanceRec rec : perfData)
			{
				perfSummaryRec statRec = new perfSummaryRec();
				// The loop runs over the values the record actually holds, and the index chooses
				// the slot. Only the first value is passed through Util.isBlank with the fallback
				// "TX RESPONSE".
				for (int i=0;i<rec.getGroupbyColumnValues().size();++i)
				{
					switch (i)
					{
					case 0: 
						statRec.Grouping1 = Util.isBlank(rec.getGroupbyColumnValues().get(0),"TX RESPONSE");
						break;
					case 1: 
						statRec.Grouping2 = rec.getGroupbyColumnValues().get(1);
						break;
					case 2: 
						statRec.Grouping3 = rec.getGroupbyColumnValues().get(2);
						break;
					}
				}
				
				// Counts and sizes are copied as loaded, with no summing here, so the grouping
				// itself must already have been done by the loader.
				statRec.NoJobs = rec.getNoJobs();
				statRec.TotalJobSize = rec.getJobSize();
				
				statsList.add(statRec);
			}
				
			perfStatsReport fResp = new perfStatsReport();
			fResp.StartDateTime = apObj.startDateTime;
			fResp.EndDateTime = apObj.endDateTime;
			fResp.GroupByColumns = apObj.groupByList;
			
			// Rows keep the order in which the loader returned them; nothing is sorted.
			fResp.StatsData = new ArrayList<perfSummaryRec>(statsList);

			String respJSON = JsonUtilities.toJson(fResp);
			return respJSON;
		}
		finally
		{
			DbManager.freeDbConnection(dbConn);		
		}
	}
}
