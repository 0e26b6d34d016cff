/*
 * Admin-only endpoints that list users as JSON and save a user posted as JSON. Each calls the
 * AuthenticationManager singleton directly, without an enabled check.
 */
package au.com.dorrodor.Common.API;

import au.com.dorrodor.Common.Authentication.AuthenticationManager;
import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Authentication.IdentityPrincipal;
import au.com.dorrodor.Common.JSON.JsonOptions;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPOST;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidatorTypeJSON;
import au.com.dorrodor.Common.Web.WebPath;

@WebPath("/api/authentication/users")
public class WebAPIAuthenticationUsers
{
    @WebGET(AdminAccessOnly = true, Action = AuthorisationActionEnum.READ)
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String getUsers() throws Exception
    {
        AuthenticationManager am = AuthenticationManager.getInstance();
        // Serialised with JsonOptions that turn on the exclude annotation, unlike the plain
        // listToJson calls used by the other endpoints.
        return JsonUtilities.listToJson(am.getUsers(), new JsonOptions().setApplyExcludeAnnotation(true));
    }
    
    /**
     * Admin-only WRITE POST; the body is bound straight to an IdentityPrincipal and handed to
     * createUser.
     */
    @WebPOST(AdminAccessOnly = true, Action = AuthorisationActionEnum.WRITE)
    @WebContent(WebContent.MediaType.TEXT_PLAIN)
    public String createUser(@WebParam(source = "_body", mandatory=true, validator=WebParamValidatorTypeJSON.class) IdentityPrincipal theIP) throws Exception
    {
        String ret = null;
        AuthenticationManager am = AuthenticationManager.getInstance();
        
        try
        {
            am.createUser(theIP);
            ret = "Successfully saved user"; 
        }
        catch (Exception e)
        {
            // Any exception from createUser is folded into a text reply starting with "Failed to
            // save user:" instead of propagating.
            ret = "Failed to save user: " + e.getMessage();
        }
        return ret;
    }
    
}
