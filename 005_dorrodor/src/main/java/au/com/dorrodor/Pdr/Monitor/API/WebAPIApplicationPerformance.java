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
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Serves per-interval performance totals for one system, application and instance, drawn from
 * every source returned for them. Ends in a JSON report with one record per reporting interval.
 */
@WebPath("/api/system/${system}/${application}/${instanceId}/performance")
public class WebAPIApplicationPerformance extends WebAPIBaseClass
{
	// Pojo to store details of performance metrics for a given series and dimension combination
	@SuppressFBWarnings (value={"SIC_INNER_SHOULD_BE_STATIC","UUF_UNUSED_PUBLIC_OR_PROTECTED_FIELD"})
	private class perfSeriesRec
	{
		public String SeriesName;
		public int NoActiveJobs;
		public long PeakJobSize;
		public long AverageJobSize;
		
		// Sum of milliseconds that jobs of this series spent inside the interval. It is the
		// denominator for a time-weighted average of TimeWeightedJobSummation.
		public long AccumulatedDuration;
		// Sum of the pro-rated job size times the milliseconds spent in the interval, one term per
		// job overlap.
		public long TimeWeightedJobSummation;
		
		public long TotalJobSize;
	}
	
	// Pojo to store details of performance metrics for a given dimension combination
	@SuppressFBWarnings (value="SIC_INNER_SHOULD_BE_STATIC", justification="class cannot be static")
	private class perfSummaryRec
	{
		public Date StartDateTime;
		public Date EndDateTime;

		// Keyed by the job type upper-cased, so types differing only in case share one series.
		public Map<String,perfSeriesRec> SeriesData = new HashMap<String,perfSeriesRec>();
	}
	
	// Pojo representing the overall (entire report) of performance metrics
	@SuppressFBWarnings (value={"SIC_INNER_SHOULD_BE_STATIC","URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD"})
	private class perfSummaryReport
	{
		public Date StartDateTime;
		public Date EndDateTime;
		// Interval length in minutes, the same value used to slice the time range.
		public int ReportingInterval;
		
		public List<perfSummaryRec> PerformanceData = new ArrayList<perfSummaryRec>();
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
		
		Object pdrConn=null;
		Connection dbConn = null;
				
		// List of all the sources for the specified system, application, and instance, whose data we want to aggregate
		List<pdrMonitorSource> msList = pdrMonitorConfigManager.getInstance().getSources(theSystem, theApplication, theInstanceId, theInstallationId);
		
		try
		{
			dbConn = DbManager.getDbConnection();
			
			List<pdrPerformanceRec> perfData = null;
			// Aggregated data takes the reporting interval but no filename or job type filter. Raw
			// data takes those two filters and no interval.
			if (apObj.aggregatedData)
				perfData = new getPerfDataAggregate().loadData (dbConn, msList, apObj.startDateTime, apObj.endDateTime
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
				perfData = new getPerfDataRaw().loadData (dbConn, msList, apObj.startDateTime, apObj.endDateTime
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
		
			// Prepare a structure to store the per-interval statistics of the dataset
			List<Date> distinctKeysSorted = new ArrayList<Date>();
			// Each bucket starts reportingInterval minutes after the previous one, beginning at
			// startDateTime. The last bucket can run past endDateTime, because the loop stops only
			// once the start is no longer before the end. Example: a start of 10:00, an end of
			// 10:50 and 15-minute intervals give buckets at 10:00, 10:15, 10:30 and 10:45, and the
			// last one ends at 11:00.
			Map<Date,perfSummaryRec> statsMap = new HashMap<Date,perfSummaryRec>();
			Date metricsDate = apObj.startDateTime;
			while (metricsDate.before(apObj.endDateTime))
			{
				perfSummaryRec rec = new perfSummaryRec();
				rec.StartDateTime = metricsDate;
				metricsDate = Util.dateOffset(metricsDate,apObj.reportingInterval,Calendar.MINUTE);			
				rec.EndDateTime = metricsDate;
				statsMap.put(rec.StartDateTime,rec);
				
				distinctKeysSorted.add(rec.StartDateTime);
			}

			for (pdrPerformanceRec rec : perfData)
			{
				// sanitise any missing timestamp information
				if (rec.getStartDate()==null)
				{
					// A record with no start time is treated as covering one full reporting
					// interval that ends at its end time.
					Calendar jobstartdate = Calendar.getInstance();
					jobstartdate.setTime(rec.getEndDate());
					jobstartdate.add(Calendar.MINUTE,-apObj.reportingInterval);
					rec.setStartDate(jobstartdate.getTime());
				}
				else if (rec.getEndDate().equals(rec.getStartDate()))
				{
					// A start equal to the end would make the duration zero and the pro-rata below
					// divide by zero, so the end is pushed out by 500 ms.
					Calendar jobenddate = Calendar.getInstance();
					jobenddate.setTime(rec.getEndDate());
					jobenddate.add(Calendar.MILLISECOND,500);
					rec.setEndDate(jobenddate.getTime());
				}
				
				// calculate the number of milliseconds the job spent running
				long rncDuration = rec.getEndDate().getTime() - rec.getStartDate().getTime();
				
				// align the calendar start time to be the minute, and allocate the jobsize to the corresponding per-interval element
				Calendar jobRunDate = Calendar.getInstance();					
				jobRunDate.setTimeZone(TimeZone.getDefault());
				// Clamped to the report start so that jobs which began earlier land in the first
				// bucket and not in one that does not exist.
				jobRunDate.setTimeInMillis(Math.max(rec.getStartDate().getTime(),apObj.startDateTime.getTime()));

				// Align the time with the nearest interval position						
				int mod = (jobRunDate.get(Calendar.HOUR_OF_DAY) * 60 + jobRunDate.get(Calendar.MINUTE)) % apObj.reportingInterval;
				if (mod != 0)
					jobRunDate.add(Calendar.MINUTE, -mod);
				
				// Seconds and milliseconds must be zero, because the map is keyed on exact Date
				// equality.
				jobRunDate.set(Calendar.SECOND, 0);
				jobRunDate.set(Calendar.MILLISECOND, 0);
				
				// iterate over the reporting intervals over which the job executed, and store statistics
				while (jobRunDate.getTime().before(rec.getEndDate()))
				{
					// locate the stats record corresponding to the currently selected reporting interval
					perfSummaryRec statRec = statsMap.get(jobRunDate.getTime());
					
					// The overlap of the job with this bucket. Example: a job from 10:10 to 10:40
					// in the 10:00 to 10:15 bucket overlaps for 5 minutes, which is 300000 ms.
					long jobStartTime = Math.max(statRec.StartDateTime.getTime(), rec.getStartDate().getTime());
					long jobEndTime = Math.min(statRec.EndDateTime.getTime(), rec.getEndDate().getTime());
					long durationMillis = jobEndTime - jobStartTime;
										
					// pro-rata the job-size according to the number of milliseconds spent in the interval
					long perfJobSize = Math.round((double)rec.getJobSize() * durationMillis / rncDuration);
					
					// get the series corresponding to the job type
					perfSeriesRec seriesRec = statRec.SeriesData.get(rec.getJobType().toUpperCase());
					if (seriesRec==null)
					{
						seriesRec = new perfSeriesRec();
						statRec.SeriesData.put(rec.getJobType().toUpperCase(), seriesRec);
					}

					// update the statistics for the given dimension and series
					seriesRec.PeakJobSize = Math.max(seriesRec.PeakJobSize, perfJobSize);
					// A job that spans several buckets is counted in full in each bucket it
					// touches, so this is an "active" count and not a sum of distinct jobs.
					seriesRec.NoActiveJobs += rec.getNoJobs();
					seriesRec.TotalJobSize += perfJobSize;

					seriesRec.AccumulatedDuration += durationMillis;
					// Product of size and milliseconds. Large sizes over long intervals can
					// overflow a long.
					seriesRec.TimeWeightedJobSummation += perfJobSize * durationMillis;
					
					// increment time by the reporting period
					jobRunDate.add(Calendar.MINUTE, apObj.reportingInterval);
				}
			}
		
			perfSummaryReport fResp = new perfSummaryReport();
			fResp.StartDateTime = apObj.startDateTime;
			fResp.EndDateTime = apObj.endDateTime;
			fResp.ReportingInterval = apObj.reportingInterval;
					
			fResp.PerformanceData = new ArrayList<perfSummaryRec>(statsMap.values());
			// Sorting by end time gives chronological order, because the HashMap values come out
			// unordered.
			Collections.sort(fResp.PerformanceData, (Comparator<perfSummaryRec>) (o1, o2) -> o1.EndDateTime.compareTo(o2.EndDateTime));
			
			String respJSON = JsonUtilities.toJson(fResp);
			return respJSON;
		}
		finally
		{
			DbManager.freeDbConnection(dbConn);		
		}
	}
}
