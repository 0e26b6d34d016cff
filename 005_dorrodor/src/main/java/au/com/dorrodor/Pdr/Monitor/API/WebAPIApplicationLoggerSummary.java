package au.com.dorrodor.Pdr.Monitor.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.TimeManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Pdr.Monitor.Config.pdrMonitorConfigManager;
import au.com.dorrodor.Pdr.Monitor.Config.pdrMonitorSource;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Counts errors and warnings per reporting interval for the configured monitors, and flags
 * intervals whose latest error or warning falls within the recent window.
 */
@WebPath("/api/system/${system}/${application}/${instanceId}/logger_summary")
public class WebAPIApplicationLoggerSummary {
		
	@WebGET(AuthContext = "system", Action = AuthorisationActionEnum.READ)
	@WebContent(WebContent.MediaType.APPLICATION_JSON)
	@SuppressFBWarnings(value = {"SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING"}, justification = "Date variables are cleaned and the rest is application configuration. Prepared statement uses bind variables. No significant SQL injection risk")
	public String getApplicationLoggerSummary(
			@WebParam(source = "system", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String theSystem,
			@WebParam(source = "application", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String theApplication,
			@WebParam(source = "instanceId", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String theInstanceId,
			@WebParam(source = "installationId", mandatory = false, validatorParam = WebParamValidationEnum.POSITIVE) Integer theInstallationId,
			@WebParam(source = "startDate", validatorParam = WebParamValidationEnum.DATE) Date startDateTime, 
			@WebParam(source = "endDate", validatorParam = WebParamValidationEnum.DATE) Date endDateTime, 
			@WebParam(source = "reportingInterval", defaultValue = "1440", validatorParam = WebParamValidationEnum.POSITIVE) int reportingInterval,
			@WebParam(source = "recentLastMins", defaultValue = "60", validatorParam = WebParamValidationEnum.POSITIVE) int recentLastMins
			) throws Exception {

		String sqlCommand = null;

		// Default window: the four days before today's midnight up to tomorrow's midnight.
		Date truncToDate = Util.dateTruncateTime(TimeManager.getCurrDate());
		if (startDateTime == null) {
			// If the start date is null then take the last four days of data
			startDateTime = Util.dateOffset(truncToDate, -4, Calendar.DATE);
		}
		
	    Date endDate;
		if (endDateTime != null) {
			endDate = Util.dateOffset(endDateTime, 1, Calendar.DATE);
		} else {
			endDate = Util.dateOffset(truncToDate, 1, Calendar.DATE);
		}
		
		// The last x number of minutes for the recent errors/warning condition
		Date recentDateTime = Util.dateOffset(TimeManager.getCurrDate(), -recentLastMins, Calendar.MINUTE);
		
		DbHandler oDBHandler = DbManager.getDbHandler();

		List<pdrMonitorSource> sources = pdrMonitorConfigManager.getInstance().getSources(theSystem, theApplication, theInstanceId, theInstallationId);

		// Build the where clause
		StringBuilder sqlWhere = new StringBuilder();
		sqlWhere.append("select ");
		// Events are grouped on their date rounded up to the interval. The same expression is
		// repeated in the GROUP BY so the grouping matches the selected column.
		sqlWhere.append(oDBHandler.getSqlDateRoundUp("EVENT_DATE", reportingInterval));
		sqlWhere.append(" AS SUMMARY_DATE,LOG_LEVEL,COUNT(1) as LOG_COUNT,MAX(EVENT_DATE) as LOG_MAX_DATE");		
		sqlWhere.append(" from PDR_MONITOR_LOG_MESSAGES");
		sqlWhere.append(" where PDR_MONITOR_ID in (");
		String sepChar1 = "";
		for (pdrMonitorSource oMon : sources) {
			sqlWhere.append(sepChar1).append(oMon.pdr_monitor_id);
			sepChar1 = ",";
		}
		// The start is exclusive and the end inclusive, which suits rounding up: a bucket labelled
		// T holds the events after T minus the interval, up to T.
		sqlWhere.append(") and EVENT_DATE > " + oDBHandler.getSqlDate(startDateTime) + " AND EVENT_DATE <= " + oDBHandler.getSqlDate(endDate));
		sqlWhere.append(" GROUP BY ").append(oDBHandler.getSqlDateRoundUp("EVENT_DATE", reportingInterval));
		sqlWhere.append(" ,LOG_LEVEL");
		
		Connection oDbCon = null;
		try {
			oDbCon = DbManager.getDbConnection();
			List<logSummaryRec> sumRecords = DbManager.selectObjects(oDbCon, sqlWhere.toString(), (oRset -> {
				logSummaryRec oSum = new logSummaryRec();
				oSum.SummaryDate = DbManager.readDate(oRset, "SUMMARY_DATE");
				oSum.LogLevel = oRset.getString("LOG_LEVEL");
				oSum.LogCount = oRset.getInt("LOG_COUNT");
				oSum.LogMaxDate = DbManager.readDate(oRset, "LOG_MAX_DATE");
				return oSum;
			}));
			
			LogSummary oLog = new LogSummary();
			oLog.StartDate = startDateTime;
			oLog.EndDate = endDate;
			
			// Create an empty list so there is at least an empty slot for any and all expected days data even if it does not exist
			Map<Date, LogsDaily> logsDaily = new HashMap<Date, LogsDaily>();
			// Slots start one interval after the start date to match the round-up labels, e.g.
			// start 1 Mar with interval 1440 gives the first slot 2 Mar, then each day before the
			// end date.
			Date START_DATE = Util.dateOffset(startDateTime, reportingInterval, Calendar.MINUTE);
			for (Date oDate = START_DATE; oDate.compareTo(endDate) < 0; oDate = Util.dateOffset(oDate, reportingInterval, Calendar.MINUTE)) {
				LogsDaily oDaily = new LogsDaily();
				oDaily.SummaryDate = oDate;
				logsDaily.put(oDaily.SummaryDate, oDaily);
			}
	        
			for (logSummaryRec oSum : sumRecords) {
				// Just to save a lot of checking for complicated date overflow conditions the report date for daily reports is moved back one days worth (the data was processed for the prior day anyway)
				if (reportingInterval == 1440) {
					oSum.SummaryDate = Util.dateOffset(oSum.SummaryDate, -1, Calendar.DATE);
				}
				
				LogsDaily oDaily = logsDaily.get(oSum.SummaryDate);
				// A summary date with no prepared slot gets its own entry, so no counted row is
				// dropped.
				if (oDaily == null) {
					oDaily = new LogsDaily();
					oDaily.SummaryDate = oSum.SummaryDate;
					logsDaily.put(oDaily.SummaryDate, oDaily);
				}
				
				if (oSum.LogLevel.equalsIgnoreCase("ERROR")) {
					oDaily.ErrorCount += oSum.LogCount;
					// If we have an error that is within the looking for reporting window then flag as an error
					if (oSum.LogMaxDate != null && oSum.LogMaxDate.after(recentDateTime)) {
						// The flag counts recent groups, so it can exceed one when several
						// intervals are recent.
						oDaily.ErrorIsRecent++;
					}
				} else if (oSum.LogLevel.equalsIgnoreCase("WARNING")) {
					oDaily.WarningCount += oSum.LogCount;
					// If we have an warning that is within the looking for reporting window then flag as a  warning
					if (oSum.LogMaxDate != null && oSum.LogMaxDate.after(recentDateTime)) {
						oDaily.WarningIsRecent++;
					}
				} else if (oSum.LogLevel.equalsIgnoreCase("INFO")) {
					// And we just skip if it's just information
				} else {
					// Any level other than ERROR, WARNING or INFO fails the whole request.
					throw new Exception("Unknown log record status " + oSum.LogLevel + " detected");
				}
			}
			
			// HashMap values come back in no set order, so the list is sorted by slot date.
			List<LogsDaily> daily = new ArrayList<LogsDaily>(logsDaily.values());
			daily.sort((LogsDaily o1, LogsDaily o2) -> o1.SummaryDate.compareTo(o2.SummaryDate));
			oLog.Data = daily;
			return JsonUtilities.toJson(oLog);
		} finally {
			DbManager.freeDbConnection(oDbCon);
		}
	}	
}
