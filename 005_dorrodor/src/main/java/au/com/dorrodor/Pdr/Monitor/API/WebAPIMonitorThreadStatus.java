/*
 * Returns the status report of one collector thread as JSON. It scans the collector manager's
 * handlers for the id taken from the path, and throws a WebParamException when no handler has that
 * id.
 */
package au.com.dorrodor.Pdr.Monitor.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamException;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Pdr.Monitor.Collectors.pdrMonitorCollector;
import au.com.dorrodor.Pdr.Monitor.Collectors.pdrMonitorCollectorManager;

/**
 * ${thread} is validated as positive and bound to theThreadId.
 */
@WebPath("/api/app/threads/${thread}/status")
public class WebAPIMonitorThreadStatus {
	
	@WebGET(Action=AuthorisationActionEnum.READ)
	@WebContent(WebContent.MediaType.APPLICATION_JSON)
	public String getMonitorThreadStatus(
		@WebParam(source="thread", mandatory=true, validatorParam=WebParamValidationEnum.POSITIVE) int theThreadId
	) throws Exception {
		
		pdrMonitorCollector foundDecoder = null;
		
		// Linear scan that stops at the first handler with a matching id, so any later handler
		// with the same id is never reached.
		for(pdrMonitorCollector handler : pdrMonitorCollectorManager.getInstance().getHandlers()) {
			if(handler.getId()==theThreadId) {
				foundDecoder = handler;
				break;
			}
		}
		
		// Return the status report of the matching collector
		if(foundDecoder!=null) {
			return JsonUtilities.toJson(foundDecoder.getStatusReport());
		}else {
			// An unknown id is reported as a parameter error naming the id.
			throw new WebParamException("Invalid monitor thread "+theThreadId);
		}
	}
}
