/*
 * Returns, as JSON, the log messages recorded for the monitor sources of a system, application and
 * instance within a date window, newest first. When the start date is missing it uses today at
 * midnight, and the window's end is always one day past the given end date, or past the start date
 * when no end is given. Monitor ids and dates are written straight into the SQL text, while the
 * optional marker is the only bound value.
 */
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
import au.com.dorrodor.Pdr.Common.Monitor.pdrLoggerRec;
import au.com.dorrodor.Pdr.Monitor.Config.pdrMonitorConfigManager;
import au.com.dorrodor.Pdr.Monitor.Config.pdrMonitorSource;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The path placeholders supply system, application and instance, which select the monitor sources
 * whose logs are read.
 */
@WebPath("/api/system/${system}/${application}/${instanceId}/logger")
@SuppressFBWarnings(value = "DLS_DEAD_LOCAL_STORE", justification = "endDateTime is consumed")
public class WebAPIApplicationLogger {

	/**
	 * JSON wrapper whose single logs field holds the selected rows in query order.
	 */
	@XStreamAlias("monitor")
	@SuppressFBWarnings(value = { "URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD", "SIC_INNER_SHOULD_BE_STATIC" })
	private class Monitor {
		public List<pdrLoggerRec> logs;
	}

	
	/**
	 * Start and end dates are optional here and take the defaults below; a blank marker disables
	 * the marker filter.
	 */
	@WebGET(AuthContext = "system", Action = AuthorisationActionEnum.READ)
	@WebContent(WebContent.MediaType.APPLICATION_JSON)
	@SuppressFBWarnings(value = { "SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING" }, justification = "Date variables are cleaned and the rest is application configuration. Prepared statement uses bind variables. No significant SQL injection risk")
	public String getApplicationLogger(@WebParam(source = "system", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String theSystem, @WebParam(source = "application", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String theApplication, @WebParam(source = "instanceId", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String theInstanceId, @WebParam(source = "installationId", mandatory = false, validatorParam = WebParamValidationEnum.POSITIVE) Integer theInstallationId, @WebParam(source = "startDate", validatorParam = WebParamValidationEnum.DATE) Date startDateTime, @WebParam(source = "endDate", validatorParam = WebParamValidationEnum.DATE) Date endDateTime, @WebParam(source = "marker", mandatory = false, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String theMarker)
			throws Exception {

		String sqlCommand = null;

		// Get the start date. If it is not set then get todays date.
		if (startDateTime == null) {
			// The default start is the current time with the time of day removed, so a call with
			// no dates returns today's messages.
			startDateTime = Util.dateTruncateTime(TimeManager.getCurrDate());
		}

		// The query runs up to the end of the day after the given end date (or start date)
		Date endDate;
		// With no end date the window is start plus one day, so only the start day is covered; an
		// end date of day D gives an upper bound of D plus one day.
		if (endDateTime == null) {
			endDate = Util.dateOffset(startDateTime, 1, Calendar.DATE);
		} else {
			endDate = Util.dateOffset(endDateTime, 1, Calendar.DATE);
		}

		// The handler formats dates as SQL literals for whatever database the connection uses.
		DbHandler oDBHandler = DbManager.getDbHandler();

		// Sources come from configuration, and each one's monitor id goes into the IN list.
		List<pdrMonitorSource> sources = pdrMonitorConfigManager.getInstance().getSources(theSystem, theApplication, theInstanceId, theInstallationId);

		// Build the where clause
		StringBuilder sqlWhere = new StringBuilder();
		sqlWhere.append("select * from PDR_MONITOR_LOG_MESSAGES");
		sqlWhere.append(" where PDR_MONITOR_ID in (");
		String sepChar1 = "";
		for (pdrMonitorSource oMon : sources) {
			// Ids are appended as literal numbers joined by commas, so ids 3 and 7 give "in
			// (3,7)".
			sqlWhere.append(sepChar1).append(oMon.pdr_monitor_id);
			sepChar1 = ",";
		}
		// BETWEEN is inclusive at both ends, so messages exactly at the start or at the computed
		// end are returned.
		sqlWhere.append(") and EVENT_DATE BETWEEN " + oDBHandler.getSqlDate(startDateTime) + " AND " + oDBHandler.getSqlDate(endDate));
		// The marker condition is added only for a non-blank marker and is then the sole
		// placeholder in the statement.
		if (!Util.isBlank(theMarker)) {
			sqlWhere.append(" AND LOG_MARKER = ?");
		}
		// Newest messages come first, which is the order the JSON list keeps.
		sqlWhere.append(" order by EVENT_DATE DESC");

		Connection oDbCon = null;
		try {
			oDbCon = DbManager.getDbConnection();

			List<pdrLoggerRec> logRecords = DbManager.selectObjects(oDbCon, pdrLoggerRec.class, null, "PDR_MONITOR_LOG_MESSAGES", sqlWhere.toString(), (oStmt -> {
				// Uses the same blank test as the SQL builder, so position 1 is bound exactly when
				// the placeholder exists.
				if (!Util.isBlank(theMarker)) {
					oStmt.setString(1, theMarker);
				}
			}));

			Monitor monitor = new Monitor();
			monitor.logs = logRecords;

			// The connection is released in finally after serialising, whether the query succeeds
			// or throws.
			return JsonUtilities.toJson(monitor);
		} finally {
			DbManager.freeDbConnection(oDbCon);
		}
	}
}
