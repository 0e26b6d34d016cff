/*
 * Reports the heartbeat status of each heartbeat file for a system's selected batcher sources. It
 * queries the newest END_DATE per FILE_ID containing HEARTBEAT among records started within five
 * timeout periods. It then marks each row ALERT or OK against a one-timeout cutoff. When nothing
 * is found, it returns a single synthetic ALERT row, so the response always holds at least one
 * entry.
 */
package au.com.dorrodor.Pdr.Monitor.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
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
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@WebPath("/api/system/${system}/marketnet/performance")
public class WebAPIMarketnetStatus {

	/**
	 * Row shape for the JSON response; FileId and LastHeartbeat come from the query, and Status is
	 * filled in afterwards.
	 */
	@SuppressFBWarnings(value={"URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD","SIC_INNER_SHOULD_BE_STATIC"})
	private class MarketnetStatus {
		public String FileId;
		public Date LastHeartbeat;
		public String Status;
	}
	
	@WebGET(AuthContext="system", Action=AuthorisationActionEnum.READ)
	@WebContent(WebContent.MediaType.APPLICATION_JSON)
	@SuppressFBWarnings(value={"DLS_DEAD_LOCAL_STORE","SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING"})
	public String getMarketnetStatus(
		@WebParam(source="system", 			mandatory=true,  validatorParam=WebParamValidationEnum.STR_OBJECT_ID) 	String theSystem,
		@WebParam(source="pdrBatcher",  	mandatory=true,  validatorParam=WebParamValidationEnum.STR_OBJECT_ID) 	String pdrBatcherInstance,
		@WebParam(source="pdrBatcherInstallationId", mandatory=false, validatorParam=WebParamValidationEnum.POSITIVE) Integer theInstallationId
	) throws Exception {

		List<MarketnetStatus> result = new ArrayList<MarketnetStatus>();
		Connection conn = null;
		
		pdrMonitorConfigManager configManager = pdrMonitorConfigManager.getInstance();
		// The optional installation id may be null and is passed through unchanged to getSources.
		List<pdrMonitorSource> pdrBatcherSources = configManager.getSources(theSystem, "pdrBatcher", pdrBatcherInstance, theInstallationId);
		
		try {
			//Check the timeout configuration (in minutes) and the cutoff time which the most recent timestamp of the record should be greater than for each system/role
			
			int timeout = configManager.getConfig().Monitor.DataInterchange.MarketnetTimeoutMins;
			// MarketnetTimeoutMins, read just above in minutes, drives both the query window and
			// the alert cutoff.
			conn = DbManager.getDbConnection();
				
			//Query the heartbeat events within the cut-off limit and throw alert if there are none
			StringBuilder sql = new StringBuilder();
			sql.append("select p.FILE_ID, max(p.END_DATE) as LAST_HEARTBEAT from PDR_MONITOR_PERFORMANCE p");
			sql.append(" where p.PDR_MONITOR_ID in (");
			String sep = "";
			// Builds the IN list from numeric pdr_monitor_id values; sep is empty before the
			// first, so there is no leading comma. Example: ids 3 and 7 give "in (3,7)".
			for (pdrMonitorSource src : pdrBatcherSources){
				sql.append(sep);
				sql.append(src.pdr_monitor_id);
				sep = ",";
			}
			sql.append(") and p.START_DATE > ");
			//unit 12 = minutes
			Date cutoffDate = au.com.dorrodor.Common.Java.Util.dateOffset(TimeManager.getCurrDate(), (timeout*-5), Calendar.MINUTE);
			// The window reaches back five timeouts; with a timeout of 10 it keeps rows that
			// started after now minus 50 minutes. The DB handler formats the date literal for the
			// database in use.
			sql.append(DbManager.getDbHandler().getSqlDate(cutoffDate));
			sql.append(" and p.FILE_ID like '%HEARTBEAT%'");
			sql.append(" and p.GATEWAY_TRANSACTION_LEG = 0");
			sql.append(" group by p.FILE_ID");
			
			// Maps each grouped row to a MarketnetStatus; Status stays null until the loop below.
			result = DbManager.selectObjects(conn, sql.toString(), (ResultSet rs) -> {
				MarketnetStatus rec = new MarketnetStatus();
				rec.FileId 			= rs.getString("FILE_ID");
				rec.LastHeartbeat 	= rs.getTimestamp("LAST_HEARTBEAT");
				return rec;
			});
			
			if(result.size() > 0) {
				
				// The cutoff is recomputed as one timeout back. With timeout 10, a heartbeat last
				// seen 15 minutes ago is inside the 50-minute query window but before now minus
				// 10, so it is ALERT; one seen 5 minutes ago is OK.
				cutoffDate = au.com.dorrodor.Common.Java.Util.dateOffset(TimeManager.getCurrDate(), (timeout*-1), Calendar.MINUTE);
				
				for(MarketnetStatus s : result) {
					// max(END_DATE) can be null when no row in the group has an END_DATE, and that
					// case also raises an alert.
					if(s.LastHeartbeat==null) {
						s.Status = "ALERT";
					} else if(s.LastHeartbeat.before(cutoffDate)) {
						s.Status = "ALERT";		
					}else {
						s.Status = "OK";
					}
				}
			
			} else {
				// No heartbeat rows in the window yields one ALERT row with FileId HEARTBEAT and
				// no LastHeartbeat.
				MarketnetStatus s = new MarketnetStatus();
				s.FileId = "HEARTBEAT";
				s.Status = "ALERT";
				result.add(s);
			}
			
		} finally {
			// Frees the connection even when the query throws; the JSON is built after the finally
			// block.
			DbManager.freeDbConnection(conn);
		}
		
		return JsonUtilities.listToJson(result);
	}
	
}
