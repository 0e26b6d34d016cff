/*
 * Returns, as a JSON list, the values of one lookup for the monitor sources of a system,
 * application and instance. It gathers the monitor ids of the configured sources and passes them
 * with the optional data source and the lookup id to the lookup manager, whose result is converted
 * to JSON.
 */
package au.com.dorrodor.Pdr.Monitor.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Pdr.Monitor.Config.pdrMonitorConfigManager;
import au.com.dorrodor.Pdr.Monitor.Config.pdrMonitorLookupManager;
import au.com.dorrodor.Pdr.Monitor.Config.pdrMonitorSource;

import java.util.ArrayList;
import java.util.List;

/**
 * The system, application and instance path placeholders choose which configured monitor sources
 * the lookup covers.
 */
@WebPath("/api/system/${system}/${application}/${instanceId}/lookups")
public class WebAPIApplicationLookups {
	class DataSources {
		public List<String> list;

		public DataSources() {
			this.list = new ArrayList<String>();
		}
	}

	
	/**
	 * Lookup id is required, while data source and installation id are optional and passed on
	 * unchanged.
	 */
	@WebGET(AuthContext = "system", Action = AuthorisationActionEnum.READ)
	@WebContent(WebContent.MediaType.APPLICATION_JSON)
	public String getSources(
			@WebParam(source = "system", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String theSystem,
			@WebParam(source = "application", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String theApplication,
			@WebParam(source = "instanceId", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String theInstanceId,
			@WebParam(source = "installationId", mandatory = false, validatorParam = WebParamValidationEnum.POSITIVE) Integer theInstallationId,
			@WebParam(source = "dataSource", mandatory = false, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String theDataSource,
			@WebParam(source = "lookupId", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String theLookupId
			) throws Exception {
		
		// Only the monitor id of each source is kept, in the order the configuration returns them.
		List<pdrMonitorSource> sources = pdrMonitorConfigManager.getInstance().getSources(theSystem, theApplication, theInstanceId, theInstallationId);
		List<Integer> pdr_monitor_ids = new ArrayList<Integer>();
		for (pdrMonitorSource oMon : sources) {
			pdr_monitor_ids.add(oMon.pdr_monitor_id);
		}	
		// The list holds one id per source, duplicates included, and the lookup manager's result
		// is what gets serialised.
		return JsonUtilities.listToJson(pdrMonitorLookupManager.getInstance().getLookup(pdr_monitor_ids, theDataSource, theLookupId));
	}	
}
