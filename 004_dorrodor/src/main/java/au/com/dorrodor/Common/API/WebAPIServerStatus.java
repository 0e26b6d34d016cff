/*
 * Answers GET /api/server/status with the fixed text OK, so a caller can check that the web server
 * responds.
 */
package au.com.dorrodor.Common.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Common.Web.WebSecurityAuthenticationEnum;

/**
 * Public check that the web server is up and answering requests.
 */
@WebPath("/api/server/status")
public class WebAPIServerStatus
{
    /**
     * PUBLIC authentication lets callers reach this without logging in.
     */
    @WebGET(Action = AuthorisationActionEnum.READ, Authentication = WebSecurityAuthenticationEnum.PUBLIC)
    @WebContent(WebContent.MediaType.TEXT_PLAIN)
    public String getStatus()
    {
        // Nothing else is consulted, so the reply shows only that requests are being served.
        return "OK";
    }
}
