package au.com.dorrodor.Common.API;

import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPath;

import java.net.InetAddress;

/**
 * Returns the name, version, start date and host of the running application, as read by the
 * Monitor when it registers a source.
 */
@WebPath("/api/app/about")
public class WebAPIAppAbout
{
    @WebGET(Action = AuthorisationActionEnum.READ)
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String getAbout() throws Exception
    {
        ApplicationManager am = ApplicationManager.getInstance();
        appAboutWrapper about = new appAboutWrapper();
        about.App.Name = am.getAppName();
        about.App.Version = am.getAppVersion();
        about.App.StartDate = am.getStartDate();
        // Names the machine serving the request. getLocalHost throws UnknownHostException when the
        // local host name cannot be resolved, and that fails the whole call instead of leaving
        // Hostname empty.
        about.App.Hostname = InetAddress.getLocalHost().getHostName();
        return JsonUtilities.toJson(about);
    }
}
