package au.com.dorrodor.Pdr.Common.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Web.WebAPIBaseClass;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Pdr.Common.Monitor.pdrMonitorManager;

/**
 *
 * Class WebAPIMonitorLogger is the REST interface to process Logger monitorong requests
 */
@WebPath("/api/monitor/logger")
public class WebAPIMonitorLogger extends WebAPIBaseClass
{
    /**
     *
     * @return logger data XML holding any logging events logged 
     * since the last time this function was called
     *
     */
	@WebGET(Action = AuthorisationActionEnum.READ)
	@WebContent(WebContent.MediaType.TEXT_XML)
    public String getLoggerData() throws Exception
    {
    	pdrMonitorManager myMgr = pdrMonitorManager.getInstance();
    	
    	// The caller's UUID is checked before any log data is read.
    	myMgr.checkUUID(getUUID());

    	// Returns only events logged since the previous call, so each call consumes what it
    	// returns.
    	return myMgr.getLatestLogRecs();
    }
}
