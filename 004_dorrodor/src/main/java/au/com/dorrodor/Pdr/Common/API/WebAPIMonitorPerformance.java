package au.com.dorrodor.Pdr.Common.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Web.WebAPIBaseClass;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Pdr.Common.Monitor.pdrMonitorManager;

/**
 *
 * Class WebAPIMonitorPerformance is the REST interface to process performance
 * monitorong requests
 */
@WebPath("/api/monitor/performance")
public class WebAPIMonitorPerformance extends WebAPIBaseClass
{
    /**
     *
     * @return logger data XML holding the latest performance indicators.
     *         Note that this function requests the very latest performance
     *         indicators.
     *
     */
	@WebGET(Action = AuthorisationActionEnum.READ)
	@WebContent(WebContent.MediaType.TEXT_XML)
    public String getPerformanceData() throws Exception
    {
    	pdrMonitorManager myMgr = pdrMonitorManager.getInstance();
    	
    	// The caller's UUID is checked before any performance data is read.
    	myMgr.checkUUID(getUUID());

    	// Returns the very latest performance indicators as XML text.
    	return myMgr.getLatestPerfRecs();
    }
}
