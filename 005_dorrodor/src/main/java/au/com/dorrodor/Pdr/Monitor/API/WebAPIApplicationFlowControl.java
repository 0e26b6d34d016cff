/*
 * Serves a JSON trend of flow-control low and high marks, flow-control file counts and source file
 * counts for one hub data source and participant over a date range. It first resolves the monitor
 * sources for the system, application, instance and optional installation from configuration. It
 * then builds a parameterised query on PDR_MONITOR_PERFORMANCE whose placeholders depend on the
 * number of sources and on whether the participant is the enterprise, and binds values in that
 * same order. Rows become report entries, missing values are carried forward from the previous
 * entry, and the report is serialised.
 */
package au.com.dorrodor.Pdr.Monitor.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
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

/**
 * The system, application and instance ids come from the path placeholders and feed the
 * configuration lookup of monitor sources.
 */
@WebPath("/api/monitor/${system}/${application}/${instanceId}/flowcontrol")
public class WebAPIApplicationFlowControl {
	/**
	 * One sample in the trend; the Integer fields stay null when the row has no value and the
	 * forward fill below cannot supply one.
	 */
	private class flowControlRec {
		public Date sampleDateTime;
		public Integer flowControlLowMark;
		public Integer flowControlHighMark;
		public Integer flowControlFileCount;
		public Integer sourceFileCount;
	}

	/**
	 * Report root that is serialised to JSON; it echoes the request's hub data source, participant
	 * and folder beside the samples.
	 */
	private class flowControlTrendReport {
		public String hubDataSource;
		public String participantId;
		public String folder;
		public boolean isEnterprise;
		public List<flowControlRec> data;
		
		public flowControlTrendReport() {
			this.data = new ArrayList<flowControlRec>();
		}
	}

	
	/**
	 * Start and end dates, hub data source, participant and folder are all mandatory, while
	 * installation id is optional and is passed as is to the source lookup.
	 */
	@WebGET(AuthContext = "system", Action = AuthorisationActionEnum.READ)
	@WebContent(WebContent.MediaType.APPLICATION_JSON)
	@SuppressFBWarnings(value = "SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING", justification = "SQL uses bind parameters and othrewise data by trusted internal code")
	public String getApplicationPerformanceDetail(
			@WebParam(source = "system", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String theSystem,
			@WebParam(source = "application", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String theApplication, 
			@WebParam(source = "instanceId", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String theInstanceId, 
			@WebParam(source = "installationId", mandatory = false, validatorParam = WebParamValidationEnum.POSITIVE) Integer theInstallationId,
			@WebParam(source = "startDate", mandatory = true, validatorParam = WebParamValidationEnum.DATE) Date theStartDate, 
			@WebParam(source = "endDate", mandatory = true, validatorParam = WebParamValidationEnum.DATE) Date theEndDate,
			@WebParam(source = "hubDataSource", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String theHubDataSourceId,
			@WebParam(source = "participantId", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String theParticipantId,
			@WebParam(source = "folder", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String theFolder) throws Exception {

		String sqlCommand = null;

		// Each returned source adds one "?" to the IN list and one bound monitor id, so the SQL
		// text and the binder stay aligned.
		List<pdrMonitorSource> sources = pdrMonitorConfigManager.getInstance().getSources(theSystem, theApplication, theInstanceId, theInstallationId);

		// Build the where clause
		Connection oDbCon = null;
		try {
			oDbCon = DbManager.getDbConnection();
	
			flowControlTrendReport oReport = new flowControlTrendReport();
			oReport.hubDataSource = theHubDataSourceId;
			oReport.participantId = theParticipantId;
			oReport.folder = theFolder;
			// The participant id "enterprise", in any letter case, switches the query from one
			// participant's own data source to all other data sources.
			oReport.isEnterprise = theParticipantId.equalsIgnoreCase("enterprise");

			StringBuilder oSQL = new StringBuilder();
			// The first placeholder is added without a comma and every later one with a comma, so
			// three sources give "in (?,?,?)".
			oSQL.append("select * from PDR_MONITOR_PERFORMANCE where PDR_MONITOR_ID in (");
			String sepChar1 = "";
			for (pdrMonitorSource oMon : sources) {
				oSQL.append(sepChar1).append("?");
				sepChar1 = ",";
			}
			oSQL.append(")");

			// The fixed filters keep only UPLOAD jobs that recorded a flow-control file count.
			oSQL.append(" and HUB_DATA_SOURCE = ?");
			oSQL.append(" and START_DATE between ? and ?");
			oSQL.append(" and FLOW_CONTROL_FILE_COUNT is not null");
			oSQL.append(" and JOB_TYPE = 'UPLOAD'");
			
			// Enterprise adds one placeholder and any other participant adds two, which the binder
			// mirrors with its own isEnterprise check.
			if (oReport.isEnterprise) {
				oSQL.append(" and DATA_SOURCE != ?");
			} else {
				oSQL.append(" and DATA_SOURCE = ?");
				oSQL.append(" and PARTICIPANT_ID_FROM = ?");
			}
			
			// Ordering by start date is needed because the forward fill below treats list order as
			// time order.
			oSQL.append(" ORDER BY START_DATE, PARTICIPANT_ID_TO");

			// Execute the query and process the results
			List<pdrPerformanceRec> oRecords = DbManager.selectObjects(oDbCon, pdrPerformanceRec.class, null, "PDR_MONITOR_PERFORMANCE", oSQL.toString(), (oStmt -> {
				// Bind positions start at 1 and advance in the order the placeholders were
				// appended: monitor ids, hub data source, start, end, data source, then
				// participant if present.
				int bindVar = 1;
				for (pdrMonitorSource oMon : sources) {
					oStmt.setInt(bindVar++, oMon.pdr_monitor_id);
				}
				oStmt.setString(bindVar++, theHubDataSourceId);
				oStmt.setDate(bindVar++, new java.sql.Date(theStartDate.getTime()));
				// BETWEEN is inclusive, so binding the end date plus one day takes in the whole
				// requested end day up to the start of the next day.
				oStmt.setDate(bindVar++, new java.sql.Date(Util.dateOffset(theEndDate, 1, Calendar.DATE).getTime()));
				// The hub data source id is bound again as the DATA_SOURCE value in both branches.
				oStmt.setString(bindVar++, theHubDataSourceId);
				if (!oReport.isEnterprise) {
					oStmt.setString(bindVar++, theParticipantId);
				}
			}));

			// Convert the returned data into a Jason structure
			for (pdrPerformanceRec oRecord : oRecords) {
				// Each row is copied field by field, so the JSON holds only these five values per
				// sample.
				flowControlRec oRec = new flowControlRec();
				oRec.sampleDateTime = oRecord.getStartDate();
				oRec.flowControlLowMark = oRecord.getFlowControlLowMark();
				oRec.flowControlHighMark = oRecord.getFlowControlHighMark();
				oRec.flowControlFileCount = oRecord.getFlowControlFileCount();
				oRec.sourceFileCount = oRecord.getFlowControlSourceFileCount();
				oReport.data.add(oRec);
			}

			// If we're missing data then assume it unchanged from the previous record
			flowControlRec lastRec = null;
			// Walks the samples in time order and fills each null field from the previous entry;
			// low marks 5, null, null become 5, 5, 5, while nulls in the first entry stay null.
			for (flowControlRec oRec : oReport.data) {
				if (lastRec != null) {
					if (oRec.flowControlLowMark == null) {
						oRec.flowControlLowMark = lastRec.flowControlLowMark;
					}
					if (oRec.flowControlHighMark == null) {
						oRec.flowControlHighMark = lastRec.flowControlHighMark;
					}
					if (oRec.flowControlFileCount == null) {
						oRec.flowControlFileCount = lastRec.flowControlFileCount;
					}
					if (oRec.sourceFileCount == null) {
						oRec.sourceFileCount = lastRec.sourceFileCount;
					}
				} 
				// lastRec holds the already filled entry, so a value can carry across several
				// missing samples in a row.
				lastRec = oRec;
			}

			return JsonUtilities.toJson(oReport);
			
		} finally {
			// Runs on both return and exception; the connection is fetched inside the try, so a
			// failed fetch leaves it null when it is freed.
			DbManager.freeDbConnection(oDbCon);
		}
	}	
}
