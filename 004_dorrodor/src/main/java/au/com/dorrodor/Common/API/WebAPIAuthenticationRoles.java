/*
 * Admin-only endpoints that read all roles as a JSON list and update them from a JSON body, both
 * through the AuthenticationManager singleton. Neither method checks whether the manager is
 * enabled before using it.
 */
package au.com.dorrodor.Common.API;

import au.com.dorrodor.Common.Authentication.AuthenticationManager;
import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPOST;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidatorTypeJSON;
import au.com.dorrodor.Common.Web.WebPath;

@WebPath("/api/authentication/roles")
public class WebAPIAuthenticationRoles
{
    @WebGET(AdminAccessOnly = true, Action = AuthorisationActionEnum.READ)
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String getRoles() throws Exception
    {
        AuthenticationManager am = AuthenticationManager.getInstance();
        return JsonUtilities.listToJson(am.getRoles());
    }
    
    @WebPOST(AdminAccessOnly = true, Action = AuthorisationActionEnum.WRITE)
    @WebContent(WebContent.MediaType.TEXT_PLAIN)
    public String createRole(@WebParam(source = "_body", mandatory=true, validator=WebParamValidatorTypeJSON.class) UpdateSet us) throws Exception
    {
        String ret = null;
        AuthenticationManager am = AuthenticationManager.getInstance();
        
        try
        {
            // Only the Roles field of the posted UpdateSet is passed on to updateRoles.
            am.updateRoles(us.Roles);
            ret = "Successfully updated roles"; 
        }
        catch (Exception e)
        {
            // Failures are returned as text rather than thrown, so the caller tells success from
            // failure by the message prefix.
            ret = "Failed to update roles: " + e.getMessage();
        }
        return ret;
    }        
}
