/*
 * Summarises the monitor manager's current log records as counts and latest dates per level, and
 * accepts acknowledgements for log messages. Levels are compared ignoring case. Only INFO, WARNING
 * and ERROR are tallied; records with a null or any other level are skipped. For warnings and
 * errors, the New fields cover only unacknowledged records, while the plain fields cover all of
 * them.
 */
package au.com.dorrodor.Pdr.Monitor.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.TimeManager;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPOST;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidatorTypeJSON;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Pdr.Common.Monitor.pdrLoggerRec;
import au.com.dorrodor.Pdr.Common.Monitor.pdrMonitorManager;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@WebPath("/api/monitorstatus")
public class WebAPIMonitorStatus {

	/**
	 * JSON response shape. The zero counts and null dates are what a caller sees for a level with
	 * no records, or when the manager returns null.
	 */
	@SuppressFBWarnings(value={"URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD","SIC_INNER_SHOULD_BE_STATIC"})
	private class MonitorStatus {
		public int  WarningCount = 0;
		public int  WarningCountNew = 0;
		public int  ErrorCount = 0;
		public int  ErrorCountNew = 0;
		public int  InfoCount = 0;
		
		public Date LastWarning = null;
		public Date LastWarningNew = null;
		public Date LastError = null;
		public Date LastErrorNew = null;
		public Date LastInfo = null;
		
		//Last time the status object was created/updated
		public Date StatusDate = null;
	}
	
	@WebGET(Action=AuthorisationActionEnum.READ, Path="summary")
	@WebContent(WebContent.MediaType.APPLICATION_JSON)
	public String getMonitorStatus() throws Exception {
		
		MonitorStatus status = new MonitorStatus();
		// Stamped when the summary is built, so a caller can tell how fresh the figures are.
		status.StatusDate = TimeManager.getCurrDate();
		
		pdrMonitorManager mgr = pdrMonitorManager.getInstance();
		List<pdrLoggerRec> logs = mgr.getCurrentLogRecs();
		if(logs!=null){
			
			// Iterates a copy, so the loop runs over the list as it stood when copied.
			List<pdrLoggerRec> tempAlerts = new ArrayList<pdrLoggerRec>(logs);
			
			for(pdrLoggerRec rec : tempAlerts){
				
				if(rec.getLevel()!=null) {
				
					if(rec.getLevel().equalsIgnoreCase("INFO")){
						
						// The first record seeds the latest date, and later records replace it
						// only when strictly after; a record with the same date keeps the earlier
						// one. The warning and error branches use the same pattern.
						if(status.LastInfo==null){
							status.LastInfo = rec.getEventDate();
						} else if (rec.getEventDate().after(status.LastInfo)){
							status.LastInfo = rec.getEventDate();
						}
						
						status.InfoCount = status.InfoCount + 1;
						
					} else if (rec.getLevel().equalsIgnoreCase("WARNING")){
						
						if(status.LastWarning==null){
							status.LastWarning = rec.getEventDate();
						} else if (rec.getEventDate().after(status.LastWarning)){
							status.LastWarning = rec.getEventDate();
						}
		
						// An unacknowledged warning counts in both totals. Example: 3 warnings of
						// which 1 is unacknowledged gives WarningCount 3 and WarningCountNew 1.
						if(!rec.isAcknowledged()){
							if(status.LastWarningNew==null){
								status.LastWarningNew = rec.getEventDate();
							} else if (rec.getEventDate().after(status.LastWarningNew)){
								status.LastWarningNew = rec.getEventDate();
							}
							status.WarningCountNew = status.WarningCountNew + 1;
						}
						
						status.WarningCount = status.WarningCount + 1;
		
					} else if (rec.getLevel().equalsIgnoreCase("ERROR")){
		
						if(status.LastError==null){
							status.LastError = rec.getEventDate();
						} else if (rec.getEventDate().after(status.LastError)){
							status.LastError = rec.getEventDate();
						}
						
						if(!rec.isAcknowledged()){
							if(status.LastErrorNew==null){
								status.LastErrorNew = rec.getEventDate();
							} else if (rec.getEventDate().after(status.LastErrorNew)){
								status.LastErrorNew = rec.getEventDate();
							}
							status.ErrorCountNew = status.ErrorCountNew + 1;
						}
						
						status.ErrorCount = status.ErrorCount + 1;
		
					}
					
				}
			}
			
		}
		
		// Serialised as a single object, with StatusDate always set.
		return JsonUtilities.toJson(status);
	}
	
	/**
	 * POST that acknowledges the listed log messages.
	 */
	@WebPOST(Action=AuthorisationActionEnum.WRITE, Path="acknowledge")
	@WebContent(WebContent.MediaType.APPLICATION_JSON)
	public String acknowledgeLogMessages(
		@WebParam(source="_body", mandatory=true, validator=WebParamValidatorTypeJSON.class) logMessageAckSet request
	) throws Exception {
		
		String response = "";
		
		// A null list and an empty list get different messages; the manager is called only with a
		// non-empty list.
		if(request.list==null){
			response = "Detected invalid POST data";
		} else if(request.list.isEmpty()){
			response = "Detected empty list of log messages for acknowledgement";
		} else {
			pdrMonitorManager mgr = pdrMonitorManager.getInstance();
			// Reports the count the manager returns, which may be smaller than the size of the
			// list sent.
			int count = mgr.acknowledgeLogMessages(request.list);
			response = "Acknowleged "+count+" log file messages"; 
		}

		return response;
	}
	
}
