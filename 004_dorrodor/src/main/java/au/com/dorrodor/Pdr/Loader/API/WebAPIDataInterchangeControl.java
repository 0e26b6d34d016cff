/*
 * Accepts form-encoded control actions and passes each to the shared pdrRecoveryManager instance,
 * returning a text message. The action field selects one of five branches: support dump, forced
 * reconciliation, re-request by date range, retry of abandoned reports, or reset of a market's
 * reconciliation point in time. A missing body, a blank action or an unknown action raises an
 * exception.
 */
package au.com.dorrodor.Pdr.Loader.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebPOST;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidationConfig;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;
import au.com.dorrodor.Common.Web.WebParamValidatorTypeFormURLEncoded;
import au.com.dorrodor.Common.Web.WebParameterHelper;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Pdr.Loader.Recovery.pdrRecoveryManager;

import java.util.Date;
import java.util.Map;

@WebPath("/api/data_interchange/control")
public class WebAPIDataInterchangeControl {

	@WebPOST(Action=AuthorisationActionEnum.WRITE)
	@WebContent(WebContent.MediaType.TEXT_XML)
	public String updateReportTypeConfig(@WebParam(source="_body", mandatory=true, validator=WebParamValidatorTypeFormURLEncoded.class) Map<String, String> params) throws Exception {
		
		String					result=null;
		
		if (params != null) {
			
			String				action=params.get("action");
			
			if (Util.isBlank(action) == true) {
				throw new Exception("Missing action parameter");
			}
			
			// Action names match ignoring case.
			if (action.equalsIgnoreCase("support_dump") == true) {
				pdrRecoveryManager.getInstance().setConfigDump(true);
				result="Successfully submitted request to generate support dump file";
			} else if (action.equalsIgnoreCase("force_reconciliation") == true) {
				pdrRecoveryManager.getInstance().forceReconciliation();
				// forceReconciliation is called even when there is no reconciliation thread; the
				// message then says the request was not submitted. The interval uses integer
				// division by 60, so 900 gives 15 and 90 gives 1.
				result=(pdrRecoveryManager.getInstance().getReconciliationThread()==null)?"Reconciliation not submitted, automated recovery is not enabled":"Successfully submitted request to force reconciliation. This will be reconciled in "+(pdrRecoveryManager.getInstance().getReconciliationThread().getProcessinterval()/60)+" mins.";			
			} else if (action.equalsIgnoreCase("rerequest") == true) {
				
				// Dates are parsed directly from the raw parameters with the pattern dd/MM/yyyy
				// HH:mm:ss, unlike retry_abandoned, which reads them through the DATE validator.
				Date			startDate=Util.strToDate(params.get("start_date"), "dd/MM/yyyy HH:mm:ss");
				Date			endDate=Util.strToDate(params.get("end_date"), "dd/MM/yyyy HH:mm:ss");
				// Report type and table are checked as object ids but are not marked mandatory,
				// unlike the market id and point in time below.
				String			reportType=WebParameterHelper.getParam(params, new WebParamValidationConfig("report_type").setValidatorParam(WebParamValidationEnum.STR_OBJECT_ID), String.class);
				String			dataModelTable=WebParameterHelper.getParam(params, new WebParamValidationConfig("data_model_table").setValidatorParam(WebParamValidationEnum.STR_OBJECT_ID), String.class);
				
				int				repCount=pdrRecoveryManager.getInstance().reRequestReports(startDate, endDate, reportType, dataModelTable);
				
				if (repCount == 0) {
					result="No Data to re-request";
				} else {
					result="Successfully re-requested "+repCount+" reports";
				}
			} else if (action.equalsIgnoreCase("retry_abandoned") == true) {
				
				Date			startDate=WebParameterHelper.getParam(params, new WebParamValidationConfig("start_date").setValidatorParam(WebParamValidationEnum.DATE), Date.class);
				Date			endDate=WebParameterHelper.getParam(params, new WebParamValidationConfig("end_date").setValidatorParam(WebParamValidationEnum.DATE), Date.class);
				String			fileIdList=WebParameterHelper.getParam(params, new WebParamValidationConfig("file_id").setValidatorParam(WebParamValidationEnum.STR_COMMA_DELIMITED_LIST), String.class);
				
				int				repCount=pdrRecoveryManager.getInstance().retryAbandonedReports(startDate, endDate, fileIdList);
				
				// Lists longer than 20 characters are cut for the message; for example, a
				// 25-character list shows its first 20 characters followed by ....
				String			textRep=Util.noNull(fileIdList);
				
				if (textRep.length() > 20) {
					textRep=fileIdList.substring(0, 20)+"...";
				}
				
				if (repCount == 0) {
					result="No ABANDONED ["+textRep+"] reports found";
				} else {
					result="Successfully updated "+repCount+" ABANDONED ["+textRep+"] reports for rerequest";
				}
			} else if (action.equalsIgnoreCase("reset_point_in_time") == true) {
				
				// Both parameters are mandatory. The point in time is validated as a date-time and
				// echoed back in dd/MM/yyyy HH:mm:ss.
				String     marketId=WebParameterHelper.getParam(params, new WebParamValidationConfig("market_id").setMandatory(true).setValidatorParam(WebParamValidationEnum.STR_OBJECT_ID), String.class);
				Date       pointInTime=WebParameterHelper.getParam(params, new WebParamValidationConfig("point_in_time").setMandatory(true).setValidatorParam(WebParamValidationEnum.DATETIME), Date.class);

				pdrRecoveryManager.getInstance().resetReconciliationPointInTime(marketId, pointInTime);
				result="Successfully reset reconciliation point in time for " + marketId +
				       " to " + Util.dateToStr(pointInTime, "dd/MM/yyyy HH:mm:ss");
			} else {
				throw new Exception("Unknown action parameter");
			}
		} else {
			throw new Exception("Missing post data");
		}
		
		return result;
	}
}
