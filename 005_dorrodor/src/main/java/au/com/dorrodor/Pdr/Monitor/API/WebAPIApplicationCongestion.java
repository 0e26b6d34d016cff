/*
 * Serves four read-only JSON endpoints that show how long work recorded in PDR_MONITOR_PERFORMANCE
 * waited for its thread, for one system, application and instance, over a one-day window starting
 * at AsAtDate. Each method looks up the monitor sources through pdrMonitorConfigManager and builds
 * SQL with their ids inlined into an IN list. Date literals and date-difference expressions come
 * from the DbHandler. The SQL runs through DbManager, and the rows are post-processed in Java and
 * serialised with JsonUtilities. A row counts as congested when another row on the same monitor
 * and thread finished between its event received date and its thread start date.
 */
package au.com.dorrodor.Pdr.Monitor.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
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
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ${system}, ${application} and ${instanceId} placeholders in this path are the sources of the
 * mandatory path parameters on every method below; each method's own Path value is appended
 * beneath this base.
 */
@WebPath("/api/system/${system}/${application}/${instanceId}/congestion")
public class WebAPIApplicationCongestion
{
	final private static Logger logger = LoggerFactory.getLogger(WebAPIApplicationCongestion.class);

	/**
	 * One result shape shared by two endpoints. getApplicationCongestion fills FileID, TotalCount,
	 * CongestedCount, CongestedPercent and the delay fields. getFileIdCongestion fills FileID,
	 * ThreadID, QueuedBehind, QueuedBehindFrequency, CongestedPercent and the delay fields. Fields
	 * that a method leaves unset keep their Java defaults of 0 or null in the JSON.
	 */
	@SuppressFBWarnings({"SIC_INNER_SHOULD_BE_STATIC", "UUF_UNUSED_PUBLIC_OR_PROTECTED_FIELD"})
	private class congestionRec
	{
		public int    ThreadID;
		public String FileID;
		public int    TotalCount;
		public int    CongestedCount;
		// A fraction between 0 and 1, not a percentage; the two methods divide by different
		// totals.
		public double CongestedPercent;
		// FILE_ID of a row that finished on the same thread while the requested file was waiting.
		public String QueuedBehind;
		public int    QueuedBehindFrequency;
		// Prioritisation delay is the gap in seconds from EVENT_RECEIVED_DATE to
		// THREAD_PROCESS_START_DATE, averaged or maximised by the database.
		public double AvgPriortisationDelaysSecs;
		public double MaxPriortisationDelaysSecs;
	}

	//###################################
	//# getApplicationCongestion
	//# 
	@WebGET(AuthContext="system", Action=AuthorisationActionEnum.READ)
	@WebContent(WebContent.MediaType.APPLICATION_JSON)
	@SuppressFBWarnings(value="SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING", justification="Input parameters are all cleansed and validated so no material SQL injection risk")
	public String getApplicationCongestion
	  ( @WebParam(source="system",         mandatory=true,  validatorParam=WebParamValidationEnum.STR_OBJECT_ID)         String  theSystem
	  , @WebParam(source="application",    mandatory=true,  validatorParam=WebParamValidationEnum.STR_OBJECT_ID)         String  theApplication
	  , @WebParam(source="instanceId",     mandatory=true,  validatorParam=WebParamValidationEnum.STR_OBJECT_ID)         String  theInstanceId
	  , @WebParam(source="installationId", mandatory=false, validatorParam=WebParamValidationEnum.POSITIVE)              Integer theInstallationId
	  , @WebParam(source="AsAtDate",       mandatory=true,  validatorParam=WebParamValidationEnum.DATE)                  Date    theStartDate
	  )
	  throws Exception
	{
		// Starts as null so the finally block can hand back whatever was obtained, even when the
		// failure happens before a connection is assigned.
		Connection         connection = null;
		// ###
		StringBuilder      congestedQuery;
		StringBuilder      queryToExecute;
		// ###
		Map<String, congestionRec> overallMap = new TreeMap();
		
		// Everything from acquiring the connection to building the JSON runs inside this try, so
		// the connection is freed on both success and exception.
		try
		{
			// Lets get connected to the db
			connection = DbManager.getDbConnection();
			
			// Load the list of PDR Monitor entries we need to look at ..
			List<pdrMonitorSource> sourceList = pdrMonitorConfigManager.getInstance().getSources(theSystem, theApplication, theInstanceId, theInstallationId);
			
			// Lets get the end of the time window we care about ..
			Date endDate = Util.dateOffset(theStartDate, 1, Calendar.DATE);
			
			// Lets get the handler
			DbHandler _dbHandler = DbManager.getDbHandler();
			
			// Construct our query
			queryToExecute = new StringBuilder();
			// First pass: counts every qualifying row per FILE_ID, which becomes the denominator
			// for CongestedPercent.
			queryToExecute.append("select");
			queryToExecute.append(" p1.FILE_ID");
			queryToExecute.append(" ,count(1) as TOTAL_FILEID_COUNT");
			queryToExecute.append(" from PDR_MONITOR_PERFORMANCE p1");
			// The monitor ids are written straight into the SQL text. The delimiter starts empty
			// and becomes a comma after the first id, so sources with ids 4 and 7 produce "in
			// (4,7)".
			queryToExecute.append(" where p1.PDR_MONITOR_ID in (");
			String delimiter = "";
			for (pdrMonitorSource thisSource : sourceList)
			{                                     
				queryToExecute.append(delimiter);
				queryToExecute.append(thisSource.pdr_monitor_id);
				delimiter = ",";
			}
			queryToExecute.append(")");
			// SQL BETWEEN includes both ends, so the window runs from AsAtDate through exactly one
			// day later; with a midnight AsAtDate, a row starting at midnight of the next day is
			// counted too.
			queryToExecute.append("	and p1.THREAD_PROCESS_START_DATE between "+_dbHandler.getSqlDate(theStartDate)+" and "+_dbHandler.getSqlDate(endDate));
			// Both passes must keep identical filters here; otherwise the second pass could report
			// FILE_IDs that the first pass never put into overallMap.
			queryToExecute.append(" and p1.GATEWAY_TRANSACTION_LEG = 0");
			queryToExecute.append(" and p1.FILE_ID is NOT NULL");
			queryToExecute.append(" group by p1.FILE_ID");
			
			// Log it ..
			Util_Logger.debug(logger, queryToExecute.toString());
			
			// Lets run the core query ..
			for (congestionRec thisRec :  DbManager.selectObjects
				(
				  connection
				, queryToExecute.toString()
				, theResultSet -> 
				{ 
					// Lets create a record ..
					congestionRec _rec = new congestionRec();
					
					// Process the row  ..
					_rec.FileID     = theResultSet.getString("FILE_ID");
					// count(1) over a group is at least 1, so this total is never zero and the
					// later division cannot divide by zero.
					_rec.TotalCount = theResultSet.getInt("TOTAL_FILEID_COUNT");
					
					// Send it back ..
					return _rec;
				}
				))
			{ overallMap.put(thisRec.FileID, thisRec); }
			
			// Get the congested counts ..
			{
				// Construc the congestion query ..
				congestedQuery = new StringBuilder();
				// Second pass: same filters as the first, narrowed by the exists clause to
				// congested rows. It also computes average and maximum delays over those congested
				// rows only.
				congestedQuery.append("select");
				congestedQuery.append(" p1.FILE_ID");
				congestedQuery.append(" ,count(1) as CONGESTED_FILEID_COUNT");
				// The DbHandler supplies the expression for the seconds between the two dates, so
				// the same aggregate works against whatever database it targets.
				congestedQuery.append(",avg("+_dbHandler.getSqlDateDiffInSecs("p1.EVENT_RECEIVED_DATE", "p1.THREAD_PROCESS_START_DATE")+") as AVG_PRIORITISATION_DELAY_SECS");
				congestedQuery.append(",max("+_dbHandler.getSqlDateDiffInSecs("p1.EVENT_RECEIVED_DATE", "p1.THREAD_PROCESS_START_DATE")+") as MAX_PRIORITISATION_DELAY_SECS");
				congestedQuery.append(" from PDR_MONITOR_PERFORMANCE p1");
				congestedQuery.append(" where p1.PDR_MONITOR_ID in (");
				delimiter = "";
				for (pdrMonitorSource thisSource : sourceList)
				{                                     
					congestedQuery.append(delimiter);
					congestedQuery.append(thisSource.pdr_monitor_id);
					delimiter = ",";
				}
				congestedQuery.append(")");
				congestedQuery.append("	and p1.THREAD_PROCESS_START_DATE between "+_dbHandler.getSqlDate(theStartDate)+" and "+_dbHandler.getSqlDate(endDate));
				congestedQuery.append(" and p1.GATEWAY_TRANSACTION_LEG = 0");
				congestedQuery.append(" and p1.FILE_ID is NOT NULL");
				// The correlated subquery ties each candidate row p1 to other rows p2 on the same
				// monitor and thread. The row qualifies only if some p2 ended after p1's event
				// arrived and before p1 started, meaning p1 sat queued while p2 held the thread.
				congestedQuery.append(" and exists (");
				congestedQuery.append(" select 1 from PDR_MONITOR_PERFORMANCE p2");
				congestedQuery.append(" where p2.PDR_MONITOR_ID = p1.PDR_MONITOR_ID");
				congestedQuery.append(" and p2.THREAD_ID = p1.THREAD_ID");
				congestedQuery.append(" and p2.THREAD_PROCESS_END_DATE between p1.EVENT_RECEIVED_DATE and p1.THREAD_PROCESS_START_DATE");
				congestedQuery.append(" and p2.GATEWAY_TRANSACTION_LEG = 0");
				congestedQuery.append(" and p2.FILE_ID is NOT NULL");
				congestedQuery.append(")");
				congestedQuery.append(" group by p1.FILE_ID");
				
				// Log it ..
				Util_Logger.debug(logger, congestedQuery.toString());
				
				// Doit ..
				DbManager.selectObjects
				  ( 
				    connection
				  , congestedQuery.toString()
				  , theResultSet -> 
					{ 
						// This callback updates the records already in overallMap. The list that
						// selectObjects returns is discarded, so nothing else depends on what it
						// yields.
						congestionRec thisRec = overallMap.get(theResultSet.getString("FILE_ID"));
						// A FILE_ID absent from the first pass is ignored rather than added; with
						// matching filters every congested id should already be present.
						if (thisRec != null)
						{
							thisRec.CongestedCount = theResultSet.getInt("CONGESTED_FILEID_COUNT");
							thisRec.AvgPriortisationDelaysSecs = theResultSet.getDouble("AVG_PRIORITISATION_DELAY_SECS");
							thisRec.MaxPriortisationDelaysSecs = theResultSet.getDouble("MAX_PRIORITISATION_DELAY_SECS");
							// For example, a file with TotalCount 8 and CongestedCount 2 gets
							// 0.25. Files with no congested rows keep CongestedPercent and both
							// delays at 0.
							thisRec.CongestedPercent = (double)thisRec.CongestedCount/(double)thisRec.TotalCount;
						}
						return thisRec;
					}
				  );
			}
			
			// Returns every file seen in the first pass, including files that were never
			// congested.
			return JsonUtilities.toJson(overallMap.values());
		}
		// Tidy Up ...
		finally
		{
			// Return the Db Connection ..
			DbManager.freeDbConnection(connection);
		}
	}
	
	//###################################
	//# getFileIdCongestion
	//# 
	@WebGET(AuthContext="system", Action=AuthorisationActionEnum.READ, Path="${FileId}")
	@WebContent(WebContent.MediaType.APPLICATION_JSON)
	@SuppressFBWarnings(value="SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING", justification="Input parameters are all cleansed and validated so no material SQL injection risk")
	public String getFileIdCongestion
	  ( @WebParam(source="system",         mandatory=true,  validatorParam=WebParamValidationEnum.STR_OBJECT_ID)         String  theSystem
	  , @WebParam(source="application",    mandatory=true,  validatorParam=WebParamValidationEnum.STR_OBJECT_ID)         String  theApplication
	  , @WebParam(source="instanceId",     mandatory=true,  validatorParam=WebParamValidationEnum.STR_OBJECT_ID)         String  theInstanceId
	  , @WebParam(source="installationId", mandatory=false, validatorParam=WebParamValidationEnum.POSITIVE)              Integer theInstallationId
	  , @WebParam(source="AsAtDate",       mandatory=true,  validatorParam=WebParamValidationEnum.DATE)                  Date    theStartDate
	  , @WebParam(source="FileId",         mandatory=true,  validatorParam=WebParamValidationEnum.STR_OBJECT_ID)         String  theFileId
	  )
	  throws Exception
	{
		// Per-thread breakdown for one FILE_ID, showing which other files it queued behind and how
		// often.
		Connection    connection = null;
		// ###
		List<congestionRec> overallList = null;
		
		try
		{
			// Lets get connected to the db
			connection = DbManager.getDbConnection();
			
			// Load the list of PDR Monitor entries we need to look at ..
			List<pdrMonitorSource> sourceList = pdrMonitorConfigManager.getInstance().getSources(theSystem, theApplication, theInstanceId, theInstallationId);
			
			// Lets get the end of the time window we care about ..
			Date endDate = Util.dateOffset(theStartDate, 1, Calendar.DATE);
			
			// Lets get the handler
			DbHandler _dbHandler = DbManager.getDbHandler();
			
			// The requested file id is bound as the single ? parameter, while the monitor ids and
			// dates are inlined like the other queries.
			StringBuilder queryToExecute = new StringBuilder();
			
			// Construct our query
			queryToExecute.append("select p1.FILE_ID");
			queryToExecute.append(", p1.THREAD_ID");
			queryToExecute.append(", p2.FILE_ID as QUEUED_BEHIND");
			queryToExecute.append(", count(1) as QUEUED_BEHIND_FREQUENCY");
			queryToExecute.append(",avg("+_dbHandler.getSqlDateDiffInSecs("p1.EVENT_RECEIVED_DATE", "p1.THREAD_PROCESS_START_DATE")+") as AVG_PRIORITISATION_DELAY_SECS");
			queryToExecute.append(",max("+_dbHandler.getSqlDateDiffInSecs("p1.EVENT_RECEIVED_DATE", "p1.THREAD_PROCESS_START_DATE")+") as MAX_PRIORITISATION_DELAY_SECS");
			// The self-join yields one row per pair of waiting row p1 and blocking row p2. One
			// waiting row blocked by three finished rows is therefore counted three times, and its
			// delay also enters avg and max three times.
			queryToExecute.append(" from PDR_MONITOR_PERFORMANCE p1, PDR_MONITOR_PERFORMANCE p2");
			queryToExecute.append(" where p1.PDR_MONITOR_ID in (");
			String delimiter = "";
			for (pdrMonitorSource thisSource : sourceList)
			{                                     
				queryToExecute.append(delimiter);
				queryToExecute.append(thisSource.pdr_monitor_id);
				delimiter = ",";
			}
			queryToExecute.append(")");
			queryToExecute.append("	and p1.THREAD_PROCESS_START_DATE between "+_dbHandler.getSqlDate(theStartDate)+" and "+_dbHandler.getSqlDate(endDate));
			// Only p1 is filtered on GATEWAY_TRANSACTION_LEG, FILE_ID and the date window. p2 is
			// bounded solely by falling inside p1's wait on the same monitor and thread.
			queryToExecute.append(" and P1.FILE_ID = ?");
			queryToExecute.append(" and P1.GATEWAY_TRANSACTION_LEG = 0");
			queryToExecute.append("	and p2.PDR_MONITOR_ID = p1.PDR_MONITOR_ID");
			queryToExecute.append("	and p2.THREAD_ID = p1.THREAD_ID");
			queryToExecute.append("	and p2.THREAD_PROCESS_END_DATE between p1.EVENT_RECEIVED_DATE and p1.THREAD_PROCESS_START_DATE");
			queryToExecute.append(" and P2.GATEWAY_TRANSACTION_LEG = 0");
			queryToExecute.append(" and p2.FILE_ID is NOT NULL");
			// Grouping by file, thread and blocking file gives one output record per combination.
			// The order by keeps each file's and thread's records together in the JSON.
			queryToExecute.append(" group by p1.FILE_ID");
			queryToExecute.append(", p1.THREAD_ID");
			queryToExecute.append(", p2.FILE_ID");
			queryToExecute.append(" order by p1.FILE_ID");
			queryToExecute.append(", p1.THREAD_ID");
			queryToExecute.append(", p2.FILE_ID");
			
			// Log it ..
			Util_Logger.debug(logger, queryToExecute.toString());
			
			// Lets run the core query ..
			overallList = 
				DbManager.selectObjects
				  ( 
				    connection
				  , queryToExecute.toString()
				  , theStatement -> theStatement.setString(1, theFileId)
				  , theResultSet -> 
					{ 
						// Each result row maps to a new record. TotalCount and CongestedCount stay
						// 0, because this endpoint reports pair frequencies instead.
						congestionRec _rec = new congestionRec();
						
						_rec.FileID                          = theResultSet.getString("FILE_ID");
						_rec.ThreadID                        = theResultSet.getInt("THREAD_ID");
						_rec.QueuedBehind                    = theResultSet.getString("QUEUED_BEHIND");
						_rec.QueuedBehindFrequency           = theResultSet.getInt("QUEUED_BEHIND_FREQUENCY");
						_rec.AvgPriortisationDelaysSecs      = theResultSet.getDouble("AVG_PRIORITISATION_DELAY_SECS");
						_rec.MaxPriortisationDelaysSecs      = theResultSet.getDouble("MAX_PRIORITISATION_DELAY_SECS");
						
						return _rec;
					}
				  );
			
			// Work out each queued-behind file's share of the total per file id ..
			{
				// Collects the distinct FILE_IDs in first-seen order. Because the query filters on
				// one id, this usually holds a single entry, but the loop handles more.
				List<String> distinctFileIdList = new ArrayList<String>();
				for (congestionRec thisRec : overallList)
					if (!distinctFileIdList.contains(thisRec.FileID))
						 distinctFileIdList.add(thisRec.FileID);
				
				// For each file id, the first loop sums QueuedBehindFrequency across all its
				// records and the second turns each record's frequency into its share of that sum.
				// Frequencies of 3 and 1 for the same file give 0.75 and 0.25.
				for (String thisFileId : distinctFileIdList)
				{
					// Every contributing frequency is at least 1, so _count is positive whenever a
					// record matches and the division below is safe.
					int _count = 0;
					for (congestionRec thisRec : overallList)
						if (thisRec.FileID.equalsIgnoreCase(thisFileId))
							_count = _count+thisRec.QueuedBehindFrequency;
					
					for (congestionRec thisRec : overallList)
						if (thisRec.FileID.equalsIgnoreCase(thisFileId))
							thisRec.CongestedPercent = (double)thisRec.QueuedBehindFrequency/(double)_count;
				}
			}
			
			// An empty result yields an empty JSON array rather than an error.
			return JsonUtilities.toJson(overallList);
		}
		// Tidy Up ...
		finally
		{
			// Return the Db Connection ..
			DbManager.freeDbConnection(connection);
		}
	}
	
	//###################################
	//# getFileIdCongestionSamples
	//# 
	@WebGET(AuthContext="system", Action=AuthorisationActionEnum.READ, Path="${FileId}/samples")
	@WebContent(WebContent.MediaType.APPLICATION_JSON)
	@SuppressFBWarnings(value="SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING", justification="Input parameters are all cleansed and validated so no material SQL injection risk")
	public String getFileIdCongestionSamples
	  ( @WebParam(source="system",         mandatory=true,  validatorParam=WebParamValidationEnum.STR_OBJECT_ID)         String  theSystem
	  , @WebParam(source="application",    mandatory=true,  validatorParam=WebParamValidationEnum.STR_OBJECT_ID)         String  theApplication
	  , @WebParam(source="instanceId",     mandatory=true,  validatorParam=WebParamValidationEnum.STR_OBJECT_ID)         String  theInstanceId
	  , @WebParam(source="installationId", mandatory=false, validatorParam=WebParamValidationEnum.POSITIVE)              Integer theInstallationId
	  , @WebParam(source="AsAtDate",       mandatory=true,  validatorParam=WebParamValidationEnum.DATE)                  Date    theStartDate
	  , @WebParam(source="FileId",         mandatory=true,  validatorParam=WebParamValidationEnum.STR_OBJECT_ID)         String  theFileId
	  , @WebParam(source="Samples",        mandatory=false, defaultValue="10", validatorParam=WebParamValidationEnum.POSITIVE) int theNoSamples
	  )
	  throws Exception
	{
		// Returns up to theNoSamples congested rows for one FILE_ID, taken from those with the
		// longest prioritisation delay.
		Connection         connection = null;
		StringBuilder      queryToExecute;
		// ###
		List<pdrPerformanceRec> overallList = null;
		
		// Load the list of PDR Monitor entries we need to look at ..
		List<pdrMonitorSource> sourceList = pdrMonitorConfigManager.getInstance().getSources(theSystem, theApplication, theInstanceId, theInstallationId);
		
		// Lets get the end of the time window we care about ..
		Date endDate = Util.dateOffset(theStartDate, 1, Calendar.DATE);
		
		// The source lookup and end date are computed above this try. A failure there therefore
		// leaves before any connection exists, and the finally block is never entered.
		try
		{
			// Lets get connected to the db
			connection = DbManager.getDbConnection();
			
			// Lets get the handler
			DbHandler _dbHandler = DbManager.getDbHandler();
			
			// Construct our query
			queryToExecute = new StringBuilder();
			// This fragment is passed to getSqlRowLimited below rather than executed as it stands,
			// so its final text depends on the handler.
			queryToExecute.append("*");
			queryToExecute.append(" from PDR_MONITOR_PERFORMANCE p1");
			queryToExecute.append(" where p1.PDR_MONITOR_ID in (");
			String delimiter = "";
			for (pdrMonitorSource thisSource : sourceList)
			{                                     
				queryToExecute.append(delimiter);
				queryToExecute.append(thisSource.pdr_monitor_id);
				delimiter = ",";
			}
			queryToExecute.append(")");
			// This ? is the only placeholder, filled with theFileId in the statement callback; the
			// inlined ids and dates add none.
			queryToExecute.append(" and p1.FILE_ID = ?");
			queryToExecute.append(" and (p1.THREAD_PROCESS_START_DATE between "+_dbHandler.getSqlDate(theStartDate)+" and "+_dbHandler.getSqlDate(endDate)+")");
			queryToExecute.append(" and p1.GATEWAY_TRANSACTION_LEG = 0");
			queryToExecute.append(" and p1.FILE_ID is NOT NULL");
			queryToExecute.append(" and exists (");
			queryToExecute.append(" select 1 from PDR_MONITOR_PERFORMANCE p2");
			queryToExecute.append(" where p2.PDR_MONITOR_ID = p1.PDR_MONITOR_ID");
			queryToExecute.append(" and p2.THREAD_ID = p1.THREAD_ID");
			queryToExecute.append(" and p2.GATEWAY_TRANSACTION_LEG = 0");
			queryToExecute.append(" and p2.FILE_ID is NOT NULL");
			// Same congestion test as the application-level query: some other row on this thread
			// ended while p1 was waiting.
			queryToExecute.append(" and (p2.THREAD_PROCESS_END_DATE between p1.EVENT_RECEIVED_DATE and p1.THREAD_PROCESS_START_DATE)");
			queryToExecute.append(")");
			
			// Finally apply any required limits
			String _query = _dbHandler.getSqlRowLimited(queryToExecute.toString(), _dbHandler.getSqlDateDiffInSecs("p1.EVENT_RECEIVED_DATE", "p1.THREAD_PROCESS_START_DATE")+" desc", theNoSamples);
			
			// Log it ..
			Util_Logger.debug(logger, _query);
			
			// Lets run the core query ..
			overallList = 
				DbManager.selectObjects
				  ( 
				    connection
				  , pdrPerformanceRec.class
				  , null
				  , "PDR_MONITOR_PERFORMANCE"
				  , _query
				  , theStatement -> theStatement.setString(1, theFileId)
				  );
			
			// Now loop through and clean up ..
			for (pdrPerformanceRec thisRec : overallList)
				thisRec.setStartDate(thisRec.getStartDate());

			// Records are serialised in the order the limited query returned them.
			return JsonUtilities.toJson(overallList);
		}
		// Tidy Up ...
		finally
		{
			// Return the Db Connection ..
			DbManager.freeDbConnection(connection);
		}
	}
	
	//###############################
	//# Get the details of a specific thread of processing
	//# 
	@WebGET
	  ( AuthContext = "system"
	  , Action      = AuthorisationActionEnum.READ
	  , Path        = "detail"
	  )
	@WebContent(WebContent.MediaType.APPLICATION_JSON)
	@SuppressFBWarnings(value="SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING", justification="Input parameters are all cleansed and validated so no material SQL injection risk")
	public String getFilenameCongestionDetail
	  ( @WebParam(source="system",         mandatory=true,  validatorParam=WebParamValidationEnum.STR_OBJECT_ID)         String  theSystem
	  , @WebParam(source="application",    mandatory=true,  validatorParam=WebParamValidationEnum.STR_OBJECT_ID)         String  theApplication
	  , @WebParam(source="instanceId",     mandatory=true,  validatorParam=WebParamValidationEnum.STR_OBJECT_ID)         String  theInstanceId
	  , @WebParam(source="installationId", mandatory=false, validatorParam=WebParamValidationEnum.POSITIVE)              Integer theInstallationId
	  , @WebParam(source="AsAtDate",       mandatory=true,  validatorParam=WebParamValidationEnum.DATE)                  Date    theStartDate
	  , @WebParam(source="Filename",       mandatory=true,  validatorParam=WebParamValidationEnum.STR_FILENAME)          String  theFilename
	  )
	  throws Exception
	{
		// Two-step lookup: find the file's own row by name, then list everything on its thread
		// that finished during its wait or processing.
		Connection    connection = null;
		StringBuilder queryToExecute;
		// ###
		List<pdrPerformanceRec>        singleFileList;
		List<pdrPerformanceRec>        overallList    = null;
		
		// Load the list of PDR Monitor entries we need to look at ..
		List<pdrMonitorSource> sourceList = pdrMonitorConfigManager.getInstance().getSources(theSystem, theApplication, theInstanceId, theInstallationId);
		
		// Lets get the end of the time window we care about ..
		Date endDate = Util.dateOffset(theStartDate, 1, Calendar.DATE);
		
		// As in the samples endpoint, the source lookup and end date sit outside this try and run
		// before any connection is taken.
		try
		{
			// Lets get connected to the db
			connection = DbManager.getDbConnection();
			
			// Lets get the handler
			DbHandler _dbHandler = DbManager.getDbHandler();
			
			// 1. locate the filename ..
			queryToExecute = new StringBuilder();
			// Step 1 uses the date window and source ids, so a filename outside the window or on
			// another instance is not found.
			queryToExecute.append("select p1.*");
			queryToExecute.append(" from");
			queryToExecute.append(" PDR_MONITOR_PERFORMANCE p1");
			queryToExecute.append(" where p1.PDR_MONITOR_ID in (");
			String delimiter = "";
			for (pdrMonitorSource thisSource : sourceList)
			{                                     
				queryToExecute.append(delimiter);
				queryToExecute.append(thisSource.pdr_monitor_id);
				delimiter = ",";
			}
			queryToExecute.append(")");
			// FILE_NAME is the only bound parameter in this first query.
			queryToExecute.append(" and p1.FILE_NAME = ?");
			queryToExecute.append("	and p1.THREAD_PROCESS_START_DATE between "+_dbHandler.getSqlDate(theStartDate)+" and "+_dbHandler.getSqlDate(endDate));
			queryToExecute.append(" and p1.GATEWAY_TRANSACTION_LEG = 0");
			
			// Log it ..
			Util_Logger.debug(logger, queryToExecute.toString());
			
			// Lets run the core query ..
			singleFileList = 
				DbManager.selectObjects
				  ( 
				    connection
				  , pdrPerformanceRec.class
				  , null
				  , "PDR_MONITOR_PERFORMANCE"
				  , queryToExecute.toString()
				  , theStatement -> theStatement.setString(1, theFilename)
				  );
			
			// Before we continue did we get a row back ..
			if (singleFileList.size() == 0)
				throw new Exception ("Unable to find performance data file filename ["+theFilename+"]");
			
			// 2. Find the records processed on the same thread while the file was waiting ..
			queryToExecute = new StringBuilder();
			// Step 2 is scoped by monitor id and thread id from the first match, not by the source
			// list or the day window.
			queryToExecute.append("select p1.*");
			queryToExecute.append(" from");
			queryToExecute.append(" PDR_MONITOR_PERFORMANCE p1");
			queryToExecute.append(" where p1.PDR_MONITOR_ID = ?");
			queryToExecute.append(" and p1.THREAD_ID = ?");
			// The time range runs from the file's event received date to its end date. It covers
			// rows finishing while the file queued and while it ran, and the FILE_NAME branch adds
			// the file's own row or rows, with no date bound on that branch.
			queryToExecute.append(" and ((p1.THREAD_PROCESS_END_DATE BETWEEN ? and ?) or (p1.FILE_NAME = ?))");
			queryToExecute.append(" and p1.GATEWAY_TRANSACTION_LEG = 0");
			queryToExecute.append(" and p1.FILE_ID is NOT NULL");
			// Ordering by thread start date shows the thread's work in the sequence it ran, with
			// the requested file among it.
			queryToExecute.append(" order by p1.THREAD_PROCESS_START_DATE");
			
			// Log it ..
			Util_Logger.debug(logger, queryToExecute.toString());
			
			// Lets run the query for the records on the same thread ..
			overallList = 
				DbManager.selectObjects
				  ( 
				    connection
				  , pdrPerformanceRec.class
				  , null
				  , "PDR_MONITOR_PERFORMANCE"
				  , queryToExecute.toString()
				  , theStatement -> 
				    {
				    	// Only the first row from step 1 is used. With several matches for the
				    	// filename, which one comes first is up to the database, since step 1 has
				    	// no order by. The five values must stay in the same order as the five
				    	// placeholders above.
				    	theStatement.setInt        (1, singleFileList.get(0).getPdrMonitorId());
				    	theStatement.setString     (2, singleFileList.get(0).getThreadId());
				    	theStatement.setTimestamp  (3, new java.sql.Timestamp(singleFileList.get(0).getEventReceivedDate().getTime()));
				    	theStatement.setTimestamp  (4, new java.sql.Timestamp(singleFileList.get(0).getEndDate().getTime()));
				    	theStatement.setString     (5, theFilename);
				    }
				  );
			
			// Now loop through and clean up ..
			for (pdrPerformanceRec thisRec : overallList)
				thisRec.setStartDate(thisRec.getStartDate());

			// The list always has at least one thread row when the file's own row meets the step 2
			// filters, since the FILE_NAME branch matches it.
			return JsonUtilities.toJson(overallList);
		}
		// Tidy Up ...
		finally
		{
			// Return the Db Connection ..
			DbManager.freeDbConnection(connection);
		}
	}
}
