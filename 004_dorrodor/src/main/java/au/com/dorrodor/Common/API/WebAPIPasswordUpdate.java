/*
 * Lets an authenticated caller change a password by posting the username, old password and new
 * password as JSON. The request headers and the session key from WebAPIBaseClass are passed along
 * to AuthenticationManager.updatePassword, whose returned string becomes the plain-text reply.
 */
package au.com.dorrodor.Common.API;

import au.com.dorrodor.Common.Authentication.AuthenticationManager;
import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Logging.LogMarker;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebAPIBaseClass;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebPOST;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidatorTypeJSON;
import au.com.dorrodor.Common.Web.WebParamValidatorTypeMap;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Common.Web.WebSecurityAuthenticationEnum;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebPath("/api/authentication/passwordupdate")
public class WebAPIPasswordUpdate extends WebAPIBaseClass
{
    private static Logger logger = LoggerFactory.getLogger(WebAPIPasswordUpdate.class);
    public WebAPIPasswordUpdate()
    {
    }
    
    /**
     * Requires an authenticated session and is declared with the READ action.
     */
    @WebPOST(Action = AuthorisationActionEnum.READ, Authentication = WebSecurityAuthenticationEnum.AUTHENTICATED)
    @WebContent(WebContent.MediaType.TEXT_PLAIN)
    public String login(
            @WebParam(source = "_body", mandatory=true, validator=WebParamValidatorTypeJSON.class) PasswordCredentials pc,
            @WebParam(source = "_http_headers", mandatory=true, validator=WebParamValidatorTypeMap.class) Map<String,String> theRequestHeaders
            ) throws Exception
    {
        String r = null;
        AuthenticationManager am = AuthenticationManager.getInstance();
        
        // A disabled manager throws rather than returning text.
        if (am.isEnabled())
        {
            try
            {
                // The caller's session key is passed ahead of the credentials and headers.
                r = am.updatePassword(getSessionKey(), pc.Username, pc.OldPassword, pc.NewPassword, theRequestHeaders);
            }
            catch (Exception e)
            {
                // A failure is logged under the SECURITY marker without being rethrown, and its
                // message is returned as the response text instead.
                Util_Logger.errorNoRaise(LogMarker.SECURITY, logger, e, "Failed to update password: " + e.getMessage());
                r = e.getMessage();
            }
        }
        else
            throw new Exception("Authentication Manager is not configured");
        
        return r;
    }
}
