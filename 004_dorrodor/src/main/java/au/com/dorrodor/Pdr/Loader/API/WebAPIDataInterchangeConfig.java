/*
 * Serves data interchange configuration at one path. A GET returns report type or report record
 * statuses as JSON, chosen by the type parameter. A POST saves the report types and records sent
 * in the body. Both directions go through the shared pdrConfigManager instance, and after saving,
 * its cache expired flag is set.
 */
package au.com.dorrodor.Pdr.Loader.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Web.WebAPIBaseClass;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPOST;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamException;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;
import au.com.dorrodor.Common.Web.WebParamValidatorTypeJSON;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Pdr.Loader.Config.pdrConfig;
import au.com.dorrodor.Pdr.Loader.Config.pdrConfigManager;
import au.com.dorrodor.Pdr.Loader.Config.pdrReportRecord;
import au.com.dorrodor.Pdr.Loader.Config.pdrReportTypeConfig;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@WebPath("/api/data_interchange/config") 
public class WebAPIDataInterchangeConfig extends WebAPIBaseClass {
		
	/**
	 * Builds statuses for the configured report types through the helper and serialises them
	 * inside a ReportSet.
	 */
	private String generateReportStatus() {
		
		List<pdrReportTypeConfigStatus>		repList=DataInterchangeHelper.populateReportStatus(pdrConfigManager.getInstance().getConfig().getReportTypeConfig().values());
		ReportSet							repSet=new ReportSet();
		
		repSet.reports=new ArrayList<pdrReportTypeConfigStatus>(repList);
		
		return JsonUtilities.toJson(repSet);
	}
	
	@SuppressFBWarnings( value = "WMI_WRONG_MAP_ITERATOR", justification = "Efficiency gain is immaterial" )	
	private String generateRecordStatus() {
		
		pdrConfig							config=pdrConfigManager.getInstance().getConfig();
		List<pdrReportRecord>				recList=new ArrayList<pdrReportRecord>();
		Map<String, Map<String, pdrReportRecord>>       recs = config.getReportRecordConfig();
		
		for (String key : recs.keySet())
		{
			Map<String, pdrReportRecord>	innerRecs = recs.get(key);
			
			for (Map.Entry<String, pdrReportRecord> entry : innerRecs.entrySet())
				recList.add(entry.getValue());
		}
		
		RecordSet			recSet=new RecordSet();
		
		recSet.records=DataInterchangeHelper.populateRecordStatus(recList);
		// String compareTo is case sensitive, so upper-case table names sort before lower-case
		// ones.
		recSet.records.sort((a,b) -> a.getDestinationTable().compareTo(b.getDestinationTable()));		//Lets order the table to make consumption easier
		return JsonUtilities.toJson(recSet);
	}
	
	@WebGET(Action=AuthorisationActionEnum.READ)
	@WebContent(WebContent.MediaType.APPLICATION_JSON) 
	public String getDataInterchangeConfig(@WebParam(source="type", mandatory=true, validatorParam=WebParamValidationEnum.STR_OBJECT_ID) String type) throws Exception {

		String result=null;
		
		if (type.equalsIgnoreCase("report") == true) {
			result=generateReportStatus();
		} else if (type.equalsIgnoreCase("record") == true) {
			result=generateRecordStatus();
		} else {
			throw new WebParamException("Invalid type parameter value detected, "+type);
		}
		
		return result;
	}
	
	@WebPOST(Action=AuthorisationActionEnum.WRITE) 
	@WebContent(WebContent.MediaType.TEXT_XML)
	public String updateReportTypeConfig(@WebParam(source="_body", mandatory=true, validator=WebParamValidatorTypeJSON.class) UpdateSet set) throws Exception {

		String				result=null;
		
		pdrConfigManager         cm    = pdrConfigManager.getInstance();
		
		//	Save the report configuration
		for (pdrReportTypeConfig rep : set.Reports) {
			cm.saveReportTypeConfig(rep);
		}
		
		//	Now iterate through the report records and save them
		String			repType=null;
		
		//	Generate a report type only if we are only updating records that are part of the same report type
		if (set.Reports.size() == 1) {
			repType=set.Reports.get(0).getReportType();
		}
		
		for (pdrReportRecord rec : set.Records) {
			//	Only save if not NEW
			if (!Util.noNull(rec.getDestinationTable()).equalsIgnoreCase("<NEW>")) {
				cm.saveReportRecordConfig(repType, rec);
			}
		}

		//	lets flick a flag to force the cached config to be wiped
		cm.setCacheExpired(true);
		
		// Counts every record in the body, including skipped <NEW> ones. For example, 1 report and
		// 3 records, one of them <NEW>, still reports 3 records.
		result="Updated replication configuration for "+set.Reports.size()+" reports and "+set.Records.size()+" records";
		
		return result;
	}
}
