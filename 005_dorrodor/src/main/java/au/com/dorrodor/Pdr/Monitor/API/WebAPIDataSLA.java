/*
 * Reads and writes the data interchange performance SLA settings held by the config manager
 * singleton. The GET returns the whole SLA list as JSON. The admin-only POST saves one SLA parsed
 * from the JSON body and reports the outcome as plain text.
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
import au.com.dorrodor.Pdr.Monitor.Config.pdrMonitorDataInterchangePerfSLA;

import java.sql.Connection;

/**
 * Has no base class and no AuthContext, so access is checked by action alone rather than per
 * system.
 */
@WebPath("/api/datasla")
public class WebAPIDataSLA {

	@WebGET(Action=AuthorisationActionEnum.READ)
	@WebContent(WebContent.MediaType.APPLICATION_JSON)
	public String getDataSLA() throws Exception {
		
		@SuppressWarnings("unused")
		Connection conn = null;
		
		// Serialises the list returned by getPerfSLAConfig as it stands.
		return JsonUtilities.listToJson(pdrMonitorConfigManager.getInstance().getPerfSLAConfig());
	}
	
	/**
	 * Only admins may write.
	 */
	@WebPOST(AdminAccessOnly=true, Action=AuthorisationActionEnum.WRITE)
	@WebContent(WebContent.MediaType.TEXT_PLAIN)
	public String createSLA(
		@WebParam(source="_body", mandatory=true, validator=WebParamValidatorTypeJSON.class) pdrMonitorDataInterchangePerfSLA sla
	) throws Exception {
		
		@SuppressWarnings("unused")
		Connection conn = null;
		String response = "";
		
		// Any exception from the save is caught and returned as text, so the caller gets a normal
		// response either way and must read the message to tell success from failure.
		try {
			pdrMonitorConfigManager.getInstance().savePerfConfig(sla);
			// Echoes the body's FileId so the caller can see which SLA was stored.
			response = "Successfully saved SLA for ["+sla.FileId+"]";
		}catch(Exception e) {
			response = "Failed to save SLA: "+e.getMessage();
		}
		
		return response;
	}
	
}
