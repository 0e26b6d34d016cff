/*
 * Reads and saves system records through pdrMonitorConfigManager. GET returns every system record
 * as JSON to READ callers. The admin-only POST passes the JSON body, parsed into a
 * pdrMonitorSystem, to saveSystem and answers with a plain-text message.
 */
package au.com.dorrodor.Pdr.Monitor.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPOST;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidatorTypeJSON;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Pdr.Monitor.Config.pdrMonitorConfigManager;
import au.com.dorrodor.Pdr.Monitor.Config.pdrMonitorSystem;

import java.util.List;

/**
 * <p>
 * This class implements the PDR Monitor API for reading and saving system configuration
 * </p>
 *
 */

@WebPath("/api/system/config")
public class WebAPISystemConfig {
	 
    @WebGET(Action=AuthorisationActionEnum.READ)
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String getSystemConfig() throws Exception 
	{
        pdrMonitorConfigManager mgr = null;
		try {
			mgr = pdrMonitorConfigManager.getInstance();
			List <pdrMonitorSystem> systems = mgr.getSystems();
			// Every record is passed on, inactive ones included, unlike WebAPISystem, which keeps
			// only the ids of active systems.
			return JsonUtilities.listToJson(systems);
		}
		finally {
        }
    }
 
    @WebPOST(AdminAccessOnly=true, Action=AuthorisationActionEnum.WRITE)
    @WebContent(WebContent.MediaType.TEXT_PLAIN)
    public String createSystem(@WebParam(source="_body", mandatory=true, validator=WebParamValidatorTypeJSON.class) pdrMonitorSystem theSystem) throws Exception {
        String theResult = null;
        try {
            pdrMonitorConfigManager.getInstance().saveSystem(theSystem);
        	theResult = "Successfully saved system [" + theSystem.System_Id + "]";
        }
        catch (Exception e) {
        	// Save failures become the reply text rather than an HTTP error, so a caller must read
        	// the message to tell success from failure.
        	theResult = "Failed to save system: " + e.getMessage();
        }
        return theResult;
    }

}
