/*
 * Serves a GET request for the status of one loader thread. The thread id comes from the path
 * segment, the manager's handler list is scanned for a matching id, and that thread's status
 * report is returned as JSON.
 */
package au.com.dorrodor.Pdr.Loader.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamException;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Pdr.Loader.pdrLoaderThread;
import au.com.dorrodor.Pdr.Loader.pdrLoaderThreadManager;

/**
 * Implements REST API: status report of a single loader thread.
 */
@WebPath(value = "/api/app/threads/${thread}/status")
public class WebAPILoaderThreadStatus {
	/**
	 * Searches the handlers in order and takes the first whose id matches. An id that no current
	 * handler carries raises WebParamException instead of returning an empty body.
	 */
	@WebGET(Action = AuthorisationActionEnum.READ)
	@WebContent(value = WebContent.MediaType.APPLICATION_JSON)
	public String getLoaderThreadStatus(@WebParam(source = "thread", mandatory = true, validatorParam = WebParamValidationEnum.POSITIVE) int theThreadId) throws Exception {
		pdrLoaderThread reqThread = null;
		for (pdrLoaderThread thThread : pdrLoaderThreadManager.getInstance().getHandlers()) {
			if (thThread.getId() == theThreadId) {
				reqThread = thThread;
				 break;
			}
		}
		if (reqThread != null) {
			return JsonUtilities.toJson(reqThread.getStatusReport());
		} else {
			throw new WebParamException("Invalid loader thread " + theThreadId);
		}
	}
}
