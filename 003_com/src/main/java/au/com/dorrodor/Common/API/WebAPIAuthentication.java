/*
 * Exposes a POST endpoint at /api/authentication that trades a JSON username and password body for
 * a token from the AuthenticationManager singleton, returned as plain text. Every failure path
 * throws instead of returning a status string, so a successful return always carries a non-blank
 * token.
 */
package au.com.dorrodor.Common.API;

import au.com.dorrodor.Common.Authentication.AuthenticationManager;
import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebPOST;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Common.Web.WebSecurityAuthenticationEnum;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebPath("/api/authentication")
public class WebAPIAuthentication {

    private static Logger logger = LoggerFactory.getLogger(WebAPIAuthentication.class);

    /**
     * PUBLIC authentication means this endpoint can be reached without holding a token yet.
     */
    @WebPOST(Action = AuthorisationActionEnum.READ, Authentication = WebSecurityAuthenticationEnum.PUBLIC)
    @WebContent(WebContent.MediaType.TEXT_PLAIN)
    public String login(@WebParam(source="_body", mandatory = true, validator = WebParamValidationEnum.NONE) String thePostData) throws Exception {

        // The body must parse as UserCredentials; its Username and Password fields are passed
        // straight to authenticateUser.
        UserCredentials userCredentials = JsonUtilities.fromJson(thePostData, UserCredentials.class);

        String authToken = null;
        AuthenticationManager authManager = AuthenticationManager.getInstance();

        // A disabled manager and a blank token both end in an exception, so a null or empty token
        // is never sent back to the caller.
        if (authManager.isEnabled()){
            authToken = authManager.authenticateUser(userCredentials.Username, userCredentials.Password);
            if (Util.isBlank(authToken)) throw new Exception("Login failed");
        }
        else
            throw new Exception("Authentication Manager is not configured");

        return authToken;
    }

}
