/*
 * Serves GET /api/app/status to callers granted READ, answering with the thread monitor's status
 * object turned into JSON by JsonUtilities.
 */
package au.com.dorrodor.Common.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Threading.threadMonitor;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPath;

/**
 * Returns the application status report (the one the thread monitor logs) as JSON.
 */
@WebPath("/api/app/status")
public class WebAPIAppStatus
{
    @WebGET(Action = AuthorisationActionEnum.READ)
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String getStatus()
    {
        // No checked exception is declared, so a failure here can only reach the web layer as an
        // unchecked one.
        return JsonUtilities.toJson(threadMonitor.getInstance().getStatus());
    }
}
