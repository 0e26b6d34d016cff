/*
 * Turns report type and report record configuration into status objects. It adds a status label
 * and the latest replication time, taken from the audit summaries in the shared config held by
 * pdrConfigManager. Each input is copied into its status class by a JSON round trip, so matching
 * fields carry over without per-field code. Report types are matched to summaries by report type,
 * ignoring case; records are matched by destination table, then name, sub type and version.
 */
package au.com.dorrodor.Pdr.Loader.API;

import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Pdr.Loader.Config.pdrConfig;
import au.com.dorrodor.Pdr.Loader.Config.pdrConfigManager;
import au.com.dorrodor.Pdr.Loader.Config.pdrReportAuditSummary;
import au.com.dorrodor.Pdr.Loader.Config.pdrReportRecord;
import au.com.dorrodor.Pdr.Loader.Config.pdrReportTypeConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataInterchangeHelper {

	/**
	 * Wraps the report in a one-element list and returns the single entry of the result.
	 */
	public static pdrReportTypeConfigStatus populateReportStatus(pdrReportTypeConfig rep) {
		
		List<pdrReportTypeConfigStatus>		result=populateReportStatus(Arrays.asList(new pdrReportTypeConfig[] {rep})); 
		
		return result.get(0);
	}
	
	/**
	 * Copies the collection into a list, so map values can be passed in directly.
	 */
	public static List<pdrReportTypeConfigStatus> populateReportStatus(Collection<pdrReportTypeConfig> repList) {
		
		return populateReportStatus(new ArrayList<pdrReportTypeConfig>(repList));
	}
	
	public static List<pdrReportTypeConfigStatus> populateReportStatus(List<pdrReportTypeConfig> repList) {
		
		pdrConfig							config=pdrConfigManager.getInstance().getConfig();
		// Keyed by the upper-cased report type, so inputs that differ only in case collapse to the
		// last one. The output order follows the HashMap, not the input.
		Map<String, pdrReportTypeConfigStatus>	map=new HashMap<String, pdrReportTypeConfigStatus>();
		
		for (pdrReportTypeConfig rep : repList) {
			
			pdrReportTypeConfigStatus			status=JsonUtilities.fromJson(JsonUtilities.toJson(rep), pdrReportTypeConfigStatus.class);
			
			// PAUSED takes priority over the active flag; only unpaused reports show ACTIVE or
			// INACTIVE.
			if (rep.getLoadingPaused() == true) {
				status.Status="PAUSED";
			} else {
				if (rep.getIsActive() == true) {
					status.Status="ACTIVE";
				} else {
					status.Status="INACTIVE";
				}
			}
			map.put(status.getReportType().toUpperCase(), status);
		}
		
		//	Populate the last replicated information from audit logs
		for (pdrReportAuditSummary summ : config.getReportAuditSummary().values()) {
			
			// Summaries with no end time, or for report types not in the input, are skipped.
			pdrReportTypeConfigStatus	rep=map.get(summ.report_type.toUpperCase());
			
			if ((rep != null) && (summ.last_process_end != null)) {

				if (rep.LastReplicated == null) {
					rep.LastReplicated=summ.last_process_end;
					rep.LastProcessRecords=summ.last_process_records;
				} else {
					// The record count is taken only when a later end time replaces an earlier one; an
					// earlier or equal summary changes nothing.
					if (summ.last_process_end.after(rep.LastReplicated)) {
						rep.LastReplicated=summ.last_process_end;
						rep.LastProcessRecords=summ.last_process_records;
					}
				}
			}			
		}
		
		return new ArrayList<pdrReportTypeConfigStatus>(map.values());
	}

	/**
	 * Keeps the input order, with one status per record. Summaries are grouped by destination
	 * table first, so each record scans only the summaries for its own table.
	 */
	public static List<pdrReportRecordStatus> populateRecordStatus(List<pdrReportRecord> repList) {
		
		List<pdrReportRecordStatus>			list=new ArrayList<pdrReportRecordStatus>();
		pdrConfig							config=pdrConfigManager.getInstance().getConfig();
		Map<String, List<pdrReportAuditSummary>>				auditSummaryByDestTable=new HashMap<String, List<pdrReportAuditSummary>>();
		
		for (pdrReportAuditSummary summ : config.getReportAuditSummary().values()) {
			
			List<pdrReportAuditSummary>			summList=auditSummaryByDestTable.get(summ.destination_table);
			
			if (summList == null) {
				summList=new ArrayList<pdrReportAuditSummary>();
				auditSummaryByDestTable.put(summ.destination_table, summList);
			}
			summList.add(summ);
		}
		
		for (pdrReportRecord rep : repList) {
			
			pdrReportRecordStatus				status=JsonUtilities.fromJson(JsonUtilities.toJson(rep), pdrReportRecordStatus.class);
	
			// For example, name DISPATCH, sub type PRICE and version 3 give DISPATCH:PRICE:3.
			status.ReportId=status.getReportName()+":"+status.getReportSubType()+":"+status.getVersion();
			status.Status=status.getIsActive()?"ACTIVE":"INACTIVE";
			
			List<pdrReportAuditSummary>			summList=auditSummaryByDestTable.get(rep.getDestinationTable());
			
			if (summList != null) {
				
				for (pdrReportAuditSummary summ : summList) {
					
					// The version must be equal, and the name and sub type must match ignoring
					// case. The latest end time wins, and unlike report status, no record count is
					// copied here.
					if ((status.getReportName().equalsIgnoreCase(summ.report_name)) && (status.getReportSubType().equalsIgnoreCase(summ.report_sub_type)) && 
							(status.getVersion() == summ.version) && (summ.last_process_end != null)) {
						
						if (status.LastReplicated == null) {
							status.LastReplicated=summ.last_process_end;
						} else {
							if (summ.last_process_end.after(status.LastReplicated)) {
								status.LastReplicated=summ.last_process_end;
							}
						}
					}
				}
			}
			
			list.add(status);
		}

		return list;
	}
}
