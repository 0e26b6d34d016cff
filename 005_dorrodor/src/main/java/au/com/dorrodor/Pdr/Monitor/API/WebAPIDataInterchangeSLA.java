/*
 * Serves a JSON GET of per-file timing records judged against an SLA threshold for one system.
 * Like the performance endpoint, it builds a PerformanceHelperDataInterchange from the request and
 * resolves batcher and loader sources from the config manager. It then loads raw records only;
 * there is no aggregated branch, so reportingInterval and aggregatedData are not read here.
 * Without delta mode, stage timings become running totals before JSON serialisation. The
 * connection is freed in the finally block.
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
 * The ${system} path segment becomes theSystem.
 */
@WebPath("/api/system/${system}/data_interchange/sla")
public class WebAPIDataInterchangeSLA extends WebAPIBaseClass {
	
	//==================================================================================================================================================
	
	@WebGET(AuthContext="system", Action=AuthorisationActionEnum.READ)
	@WebContent(WebContent.MediaType.APPLICATION_JSON)
	@SuppressFBWarnings(value = "DLS_DEAD_LOCAL_STORE", justification = "diph object properties are consumed")
	public String getDataInterchangeSLA(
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
		
		pdrMonitorConfigManager configManager = pdrMonitorConfigManager.getInstance();
		// Both source lists come from the helper's instance and installation values, so any
		// narrowing by those request values applies to batcher and loader alike.
		pdrBatcherSources = configManager.getSources(theSystem, "pdrBatcher", diph.pdrBatcherInstance, diph.pdrBatcherInstallationId);
		pdrLoaderSources  = configManager.getSources(theSystem, "pdrLoader",  diph.pdrLoaderInstance,  diph.pdrLoaderInstallationId);
		
		//==================================================================================================================================================
		
		try {
			conn = DbManager.getDbConnection();

			// SLAThreshold takes the position that confidentiality holds in the performance
			// loader, after filename.
			result = new getDISLADataRaw().loadData(conn, pdrBatcherSources, pdrLoaderSources, 
				diph.startDateTime, diph.endDateTime, diph.fileIDList, diph.filename, diph.SLAThreshold);
			
			// This is the same running-total conversion as in the performance endpoint; keep the
			// two in step so both responses present timings the same way.
			if (diph.deltaData!=true){
				for(dataInterchangePerformanceRec recdata : result){
					// Order matters because each setter reads the value just updated above it.
					// Example: create 1, distribute 1, batcher start 2, batcher end 2, loader
					// start 3, loader end 3 becomes 2, 4, 6, 9, 12.
					recdata.setAemoDistributeSeconds(recdata.getAemoDistributeSeconds()  + recdata.getAemoCreateSeconds());
					recdata.setBatcherStartSeconds(  recdata.getBatcherStartSeconds()    + recdata.getAemoDistributeSeconds());
					recdata.setBatcherEndSeconds(    recdata.getBatcherEndSeconds()   + recdata.getBatcherStartSeconds());
					recdata.setLoaderStartSeconds(   recdata.getLoaderStartSeconds()    + recdata.getBatcherEndSeconds());
					recdata.setLoaderEndSeconds(     recdata.getLoaderEndSeconds()    + recdata.getLoaderStartSeconds());
				}
			}
			
			// The list of records is serialised directly, with no envelope.
			return JsonUtilities.listToJson(result);
		
		//==================================================================================================================================================
		
		} finally {
			// Frees the connection on both normal return and exception.
			DbManager.freeDbConnection(conn);
		}
	}
	
	//==================================================================================================================================================
	
}
