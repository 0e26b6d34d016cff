/*
 * Serves a JSON GET of per-file data interchange timing records for one system. A
 * PerformanceHelperDataInterchange is built from this request, and its instance and installation
 * fields pick the batcher and loader sources from the config manager singleton. One database
 * connection then feeds either the aggregated or the raw loader, depending on the helper's
 * aggregatedData flag. Unless delta mode is set, each record's stage timings are turned into
 * running totals before the list is serialised. The connection is handed back in the finally block
 * on every path out of the try.
 */
package au.com.dorrodor.Pdr.Monitor.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Web.WebAPIBaseClass;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Pdr.Monitor.Config.pdrMonitorConfigManager;
import au.com.dorrodor.Pdr.Monitor.Config.pdrMonitorSource;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.util.List;

/**
 * The ${system} segment of this route is what arrives as theSystem below.
 */
@WebPath("/api/system/${system}/data_interchange/performance")
public class WebAPIDataInterchangePerformance extends WebAPIBaseClass {
	
	//==================================================================================================================================================
	
	@WebGET(AuthContext="system", Action=AuthorisationActionEnum.READ)
	@WebContent(WebContent.MediaType.APPLICATION_JSON)
	@SuppressFBWarnings(value = "DLS_DEAD_LOCAL_STORE", justification = "diph object properties are consumed")
	public String getDataInterchangePerformance(
		@WebParam(source="system", mandatory=true, validatorParam=WebParamValidationEnum.STR_OBJECT_ID) String theSystem
	) throws Exception {

		//==================================================================================================================================================
		
		List<pdrMonitorSource> pdrBatcherSources 	= null;
		List<pdrMonitorSource> pdrLoaderSources 	= null;
		PerformanceHelperDataInterchange diph 		= null;
		List<dataInterchangePerformanceRec> result 	= null;
		Connection conn                 			= null;
		
		//==================================================================================================================================================
		
		diph = new PerformanceHelperDataInterchange(this);
		
		// Sources are resolved before the try, so a failure in the config lookup is thrown before
		// any connection is taken.
		pdrMonitorConfigManager configManager = pdrMonitorConfigManager.getInstance();
		pdrBatcherSources = configManager.getSources(theSystem, "pdrBatcher", diph.pdrBatcherInstance, diph.pdrBatcherInstallationId);
		pdrLoaderSources  = configManager.getSources(theSystem, "pdrLoader",  diph.pdrLoaderInstance,  diph.pdrLoaderInstallationId);
		
		//==================================================================================================================================================
		
		try {
			conn = DbManager.getDbConnection();

			// The aggregated loader takes reportingInterval and no filename; the raw loader takes
			// filename and no interval. Both share the batcher/loader source lists, the date
			// range, fileIDList and confidentiality.
			if (diph.aggregatedData==true){ //aggregated report over the reporting interval
				result = new getDIPerfDataAggregate().loadData(conn, pdrBatcherSources, pdrLoaderSources, 
					diph.startDateTime, diph.endDateTime, diph.reportingInterval, diph.fileIDList, diph.confidentiality);
			}else{
				result = new getDIPerfDataRaw().loadData(conn, pdrBatcherSources, pdrLoaderSources, 
					diph.startDateTime, diph.endDateTime, diph.fileIDList, diph.filename, diph.confidentiality);
			}
			
			if (diph.deltaData!=true){
				for(dataInterchangePerformanceRec recdata : result){
					// Builds running totals in place. Each line reads a value the previous line
					// has just updated, so the order must stay create, distribute, batcher start,
					// batcher end, loader start, loader end. Example: create 2, distribute 3,
					// batcher start 1, batcher end 4, loader start 5, loader end 6 becomes
					// distribute 5, batcher start 6, batcher end 10, loader start 15, loader end
					// 21. AemoCreateSeconds itself is not changed.
					recdata.setAemoDistributeSeconds(recdata.getAemoDistributeSeconds()  + recdata.getAemoCreateSeconds());
					recdata.setBatcherStartSeconds(  recdata.getBatcherStartSeconds()    + recdata.getAemoDistributeSeconds());
					recdata.setBatcherEndSeconds(    recdata.getBatcherEndSeconds()   + recdata.getBatcherStartSeconds());
					recdata.setLoaderStartSeconds(   recdata.getLoaderStartSeconds()    + recdata.getBatcherEndSeconds());
					recdata.setLoaderEndSeconds(     recdata.getLoaderEndSeconds()    + recdata.getLoaderStartSeconds());
				}
			}
			
			return JsonUtilities.listToJson(result);
		
		//==================================================================================================================================================
		
		} finally {
			// Runs on success and on any exception from the loaders or the JSON step.
			DbManager.freeDbConnection(conn);
		}
	}
	
	//==================================================================================================================================================
	
}
