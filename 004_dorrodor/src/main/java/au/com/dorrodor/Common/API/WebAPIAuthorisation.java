/*
 * Returns, as a JSON string, the authorised context that the AuthenticationManager holds for the
 * caller's session key, taken from WebAPIBaseClass.getSessionKey. The GET declares no explicit
 * Authentication setting, and a disabled manager makes it throw rather than answer.
 */
package au.com.dorrodor.Common.API;

import au.com.dorrodor.Common.Authentication.AuthenticationManager;
import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Web.WebAPIBaseClass;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPath;

@WebPath("/api/authorisation")
public class WebAPIAuthorisation extends WebAPIBaseClass
{
    public WebAPIAuthorisation()
    {
    }
    
    @WebGET(Action = AuthorisationActionEnum.READ)
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String getTokenDetail() throws Exception
    {
        String json = null;
        AuthenticationManager am = null;
        
        am = AuthenticationManager.getInstance();
        if (am.isEnabled())
            json = am.getAuthorisedContext(getSessionKey());
        else
            throw new Exception("Authentication Manager is not configured");
            
        return json;
    }
}
