/*
 * Returns the latest-data configuration list from the config manager singleton as JSON; the
 * handler itself does not query the database.
 */
package au.com.dorrodor.Pdr.Monitor.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Pdr.Monitor.Config.pdrMonitorConfigManager;

import java.sql.Connection;

@WebPath("/api/latestdataconfig")
public class WebAPILatestDataConfig {

	@WebGET(Action=AuthorisationActionEnum.READ)
	@WebContent(WebContent.MediaType.APPLICATION_JSON)
	public String getLatestDataConfig() throws Exception {
		
		@SuppressWarnings("unused")
		Connection conn = null;
		
		// The list comes straight from the config manager and is serialised without filtering.
		return JsonUtilities.listToJson(pdrMonitorConfigManager.getInstance().getLatestDataConfig());
	}
	
}
