/*
 * Provides admin-only endpoints at /api/authentication/roles, both working through the
 * AuthenticationManager singleton. GET returns the manager's role names as a JSON array. POST
 * parses a JSON body into UpdateSet and hands its Roles list to updateRoles. POST reports its
 * outcome as a plain-text status rather than throwing.
 */
package au.com.dorrodor.Common.API;

import au.com.dorrodor.Common.Authentication.AuthenticationManager;
import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPOST;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;
import au.com.dorrodor.Common.Web.WebPath;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;

@WebPath("/api/authentication/roles")
public class WebAPIAuthenticationRoles {

    private static Logger logger = LoggerFactory.getLogger(WebAPIAuthenticationRoles.class);

    @WebGET(AdminAccessOnly = true, Action = AuthorisationActionEnum.READ)
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String getRoles() {
        // The list is serialised as-is, so an empty role list gives an empty JSON array.
        List<String> roles = AuthenticationManager.getInstance().getRoles();
        return JsonUtilities.listToJson(roles);
    }

    @WebPOST(AdminAccessOnly = true, Action = AuthorisationActionEnum.WRITE)
    @WebContent(WebContent.MediaType.TEXT_PLAIN)
    public String createRole(@WebParam(source="_body", mandatory = true, validator = WebParamValidationEnum.NONE) String thePostData) throws Exception {

        String status = null;
        AuthenticationManager authManager = AuthenticationManager.getInstance();

        // Parse failures and update failures are caught together and become "Failed to update
        // roles: " plus the exception message. The caller therefore receives a normal text
        // response whether or not the update worked.
        try {
            UpdateSet updateSet = JsonUtilities.fromJson(thePostData, UpdateSet.class);
            authManager.updateRoles(updateSet.Roles);
            status = "Successfully updated roles";
        } catch (Exception e) {
            status = "Failed to update roles: " + e.getMessage();
        }

        return status;
    }


}
