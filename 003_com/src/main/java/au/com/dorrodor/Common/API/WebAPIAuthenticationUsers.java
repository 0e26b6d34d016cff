/*
 * Provides admin-only endpoints at /api/authentication/users, both backed by the
 * AuthenticationManager singleton. GET serialises the manager's IdentityPrincipal list to JSON.
 * POST parses the body as one IdentityPrincipal and passes it to createUser. A blank body is
 * rejected with an exception, while parse or save errors are returned as text.
 */
package au.com.dorrodor.Common.API;

import au.com.dorrodor.Common.Authentication.AuthenticationManager;
import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Authentication.IdentityPrincipal;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPOST;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;
import au.com.dorrodor.Common.Web.WebPath;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;

@WebPath("/api/authentication/users")
public class WebAPIAuthenticationUsers {

    private static Logger logger = LoggerFactory.getLogger(WebAPIAuthenticationUsers.class);

    @WebGET(AdminAccessOnly = true, Action = AuthorisationActionEnum.READ)
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String getUsers() {

        // Each IdentityPrincipal becomes one element of the returned JSON array.
        List<IdentityPrincipal> users = AuthenticationManager.getInstance().getUsers();

        return JsonUtilities.listToJson(users);
    }

    @WebPOST(AdminAccessOnly = true, Action = AuthorisationActionEnum.WRITE)
    @WebContent(WebContent.MediaType.TEXT_PLAIN)
    public String createUser(@WebParam(source="_body", mandatory = true, validator = WebParamValidationEnum.NONE) String thePostData) throws Exception {

        String status = null;

        // Blank POST data is rejected before the manager is fetched. Only errors raised after this
        // check become a status message.
        if (!Util.isBlank(thePostData)) {
            AuthenticationManager authManager = AuthenticationManager.getInstance();

            try {
                // The body must match the IdentityPrincipal JSON shape, and the whole parsed
                // object is handed to createUser.
                IdentityPrincipal updateUser = JsonUtilities.fromJson(thePostData, IdentityPrincipal.class);
                authManager.createUser(updateUser);
                status = "Successfully saved user";
            } catch (Exception e) {
                status = "Failed to save user: " + e.getMessage();
            }
        } else
            throw new Exception("Detected empty POST data");

        return status;
    }

}
