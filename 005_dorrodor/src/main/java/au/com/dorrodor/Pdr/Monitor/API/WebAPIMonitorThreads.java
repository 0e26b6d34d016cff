/*
 * Reports each collector that the collector manager currently holds as an Id and Name pair,
 * returned as JSON to any caller with READ access. getMonitorThreads fills an appThreads wrapper
 * with one appThread per collector and passes the wrapper to JsonUtilities, so the reply is one
 * object holding a single threads list rather than a bare array.
 */
package au.com.dorrodor.Pdr.Monitor.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Pdr.Monitor.Collectors.pdrMonitorCollector;
import au.com.dorrodor.Pdr.Monitor.Collectors.pdrMonitorCollectorManager;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * This class implements the PDR Monitor API listing the running collector threads
 * </p>
 *
 */

@WebPath("/api/app/threads")
public class WebAPIMonitorThreads {
	
    @SuppressFBWarnings(value={"SIC_INNER_SHOULD_BE_STATIC"}, justification="Cannot be a static class")
	private class appThreads {
    	List<appThread> threads = new ArrayList<appThread>();
    }
    @SuppressFBWarnings(value={"SIC_INNER_SHOULD_BE_STATIC", "URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD"})
    private class appThread {
    	public int Id;
    	public String Name;
    }

	@WebGET(Action=AuthorisationActionEnum.READ)
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String getMonitorThreads() throws Exception {
        appThreads threads = new appThreads();

    	// The handlers are copied into a new list once and the loop walks that copy; with no
    	// collectors the threads list stays empty and the wrapper is still returned.
    	List<pdrMonitorCollector> collectors = new ArrayList<>(pdrMonitorCollectorManager.getInstance().getHandlers());
    	for (pdrMonitorCollector collector : collectors) {
    		appThread thread = new appThread();
    		thread.Id = collector.getId();
    		thread.Name = collector.getName();
    		threads.threads.add(thread);
    	}
    	return JsonUtilities.toJson(threads);
    }
}
