/*
 * Lists the System_Id of each active system from pdrMonitorConfigManager as a JSON list of
 * strings, for any caller with READ access. Inactive systems are left out, unlike the full records
 * that the config endpoint returns.
 */
package au.com.dorrodor.Pdr.Monitor.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Pdr.Monitor.Config.pdrMonitorConfigManager;
import au.com.dorrodor.Pdr.Monitor.Config.pdrMonitorSystem;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * This class implements the PDR Monitor API listing the active system ids
 * </p>
 *
 */

@WebPath("/api/system")
public class WebAPISystem {
	

    @WebGET(Action=AuthorisationActionEnum.READ)
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String getSystem() throws Exception 
	{
        pdrMonitorConfigManager mgr = null;
		try {
			mgr = pdrMonitorConfigManager.getInstance();
            List <String> systemIds = new ArrayList<String>();
			List<pdrMonitorSystem> systems = mgr.getSystems();
			// A null systems list is treated like a list with no active systems, so both give the
			// same empty list.
			if (systems != null) {
		        for (pdrMonitorSystem theSystem : systems) { 
		        	if (Util.intToBoolean(theSystem.Is_Active)) {
		        		systemIds.add(theSystem.System_Id);
		        	}
		        }
			}
            return JsonUtilities.listToJson(systemIds);
        }
		finally {
        }
    }
}
