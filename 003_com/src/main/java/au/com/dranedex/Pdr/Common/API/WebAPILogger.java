package au.com.dranedex.Pdr.Common.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dranedex.Pdr.Common.Monitor.pdrLoggerRec;
import au.com.dranedex.Pdr.Common.Monitor.pdrMonitorManager;

import java.util.ArrayList;
import java.util.List;

/**
 *
 ******************************************************************************
 *         WEB SERVICE: logger <br>
 *         <br>
 *         <br>
 ******************************************************************************
 *
 */
@WebPath("/api/logger")
public class WebAPILogger
{
    /**
     * *************************************************************************
     * Description : Method called by a WebGET operation. Gets the current
     * monitor log records, newest first
     * <p>
     * <b>Resources Required:</b> <br>
     * <br>
     * <ul>
     * <li>pdrMonitorManager.getInstance()
     * <li>pdrMonitorManager.getCurrentLogRecs()
     * </ul>
     * 
     * @return JSON array of the log records
     * @throws Exception
     **************************************************************************
     */
    @WebGET(Action = AuthorisationActionEnum.READ)
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String getMonitorLogs() throws Exception
    {
        // Get the current log records
        // Copy the array list so that it can be ordered
        List<pdrLoggerRec> logRecs = new ArrayList<pdrLoggerRec>(pdrMonitorManager.getInstance().getCurrentLogRecs());
        
        // Sort the log records by event date, newest first
        logRecs.sort((o1, o2) -> o2.getEventDate().compareTo(o1.getEventDate()));
        
        // return the log records as JSON
        return JsonUtilities.toJson(logRecs); 
    }
}
