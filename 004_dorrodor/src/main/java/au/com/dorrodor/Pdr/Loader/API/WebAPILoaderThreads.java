/*
 * Serves a GET request listing the loader threads. It builds one entry per handler held by the
 * thread manager, with the handler's id and a display name, collects the entries in appThreadList
 * and returns them as JSON.
 */
package au.com.dorrodor.Pdr.Loader.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Pdr.Loader.pdrLoaderThread;
import au.com.dorrodor.Pdr.Loader.pdrLoaderThreadManager;

/**
 * Implements REST API: list of loader threads.
 */
@WebPath(value = "/api/app/threads")
public class WebAPILoaderThreads {

	@WebGET(Action = AuthorisationActionEnum.READ)
	@WebContent(value = WebContent.MediaType.APPLICATION_JSON)
	public String getLoaderThreadsList() throws Exception {
		appThreadList rv = new appThreadList();
		for (pdrLoaderThread thThread : pdrLoaderThreadManager.getInstance().getHandlers()) {
			appThread thrd = new appThread();
			thrd.Id = thThread.getId();
			// The name is built from the id alone, so id 3 gives "Thread 3"; nothing else about
			// the thread is read.
			thrd.Name = "Thread " + thThread.getId();
			rv.threads.add(thrd);
		}
		return JsonUtilities.toJson(rv);
	}

}
