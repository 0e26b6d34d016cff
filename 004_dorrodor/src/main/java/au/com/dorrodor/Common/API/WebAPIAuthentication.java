/*
 * Session lifecycle endpoints built on the AuthenticationManager singleton: public login, logout
 * and session-check calls, plus admin-only listings of sessions and of user events in a date
 * range. Each method first asks the manager whether it is enabled, and answers with a 500 text or
 * throws when it is not. Login and logout return the session cookie through
 * WebHandlerResponse.addCookie. The session check reads cookies from the request headers and tries
 * their tokens in turn.
 */
package au.com.dorrodor.Common.API;

import au.com.dorrodor.Common.Authentication.AuthenticationManager;
import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Authentication.IdentitySession;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebAPIBaseClass;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebException;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebHandlerResponse;
import au.com.dorrodor.Common.Web.WebPOST;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;
import au.com.dorrodor.Common.Web.WebParamValidatorTypeJSON;
import au.com.dorrodor.Common.Web.WebParamValidatorTypeMap;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Common.Web.WebSecurityAuthenticationEnum;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebPath("/api/authentication")
public class WebAPIAuthentication extends WebAPIBaseClass
{
    private static Logger logger = LoggerFactory.getLogger(WebAPIAuthentication.class);
    public WebAPIAuthentication()
    {
    }
    
    /**
     * Public POST: the JSON body is bound to UserCredentials, and the full header map goes to
     * authenticateUser along with the username and password. Success yields 200 with the session
     * serialised as JSON and its cookie attached.
     */
    @WebPOST(Path = "login", Action = AuthorisationActionEnum.READ, Authentication = WebSecurityAuthenticationEnum.PUBLIC)
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public WebHandlerResponse login(
                    @WebParam(source = "_body", mandatory=true, validator=WebParamValidatorTypeJSON.class) UserCredentials uc,
                    @WebParam(source = "_http_headers", mandatory=true, validator=WebParamValidatorTypeMap.class) Map<String,String> theRequestHeaders
                    ) throws Exception
    {
        WebHandlerResponse wr = null;
        IdentitySession sess = null;
        
        try
        {
            AuthenticationManager am = AuthenticationManager.getInstance();
            // A disabled manager is answered with a 500 plain-text response rather than a thrown
            // exception.
            if (am.isEnabled())
            {
                sess = am.authenticateUser(uc.Username, uc.Password, theRequestHeaders);
                wr = new WebHandlerResponse(200, JsonUtilities.toJson(sess)).addCookie(sess.Cookie);
            }
            else
                wr = new WebHandlerResponse(500, "Authentication Manager is not configured").addContentType(WebContent.MediaType.TEXT_PLAIN);
        }
        catch (WebException we)
        {
            // Only WebException is converted, keeping its return code and message; any other
            // exception leaves the method.
            wr = new WebHandlerResponse(we.returnCode, we.getMessage()).addContentType(WebContent.MediaType.TEXT_PLAIN);
        }

        return wr;
    }

    /**
     * Public POST that asks the manager to destroy the token found in the request headers, then
     * returns a 200 text with the cookie of the session it hands back.
     */
    @WebPOST(Path = "logout", Action = AuthorisationActionEnum.READ, Authentication = WebSecurityAuthenticationEnum.PUBLIC)
    @WebContent(WebContent.MediaType.TEXT_PLAIN)
    public WebHandlerResponse logout(
            @WebParam(source = "_http_headers", mandatory=true, validator=WebParamValidatorTypeMap.class) Map<String,String> theRequestHeaders
                ) throws Exception
    {
        WebHandlerResponse wr = null;
        IdentitySession sess = null;
        
        try
        {
            AuthenticationManager am = AuthenticationManager.getInstance();
            // When the manager is disabled, a plain Exception is thrown; it is not a WebException,
            // so the catch below does not turn it into a response.
            if (am.isEnabled())
            {
                sess = am.destroyTokenForSession(theRequestHeaders);
                wr = new WebHandlerResponse(200, "Successfully logged out").addCookie(sess.Cookie);
            }
            else
                throw new Exception("Authentication Manager is not configured");
        }
        catch (WebException we)
        {
            // Unlike login, this error response gets no explicit content type.
            wr = new WebHandlerResponse(we.returnCode, we.getMessage());
        }

        return wr;
    }    
    
    /**
     * Public GET answering 401, 200 or 500, depending on whether any session cookie in the headers
     * holds a token that validateToken accepts.
     */
    @WebGET(Path = "checkSession", Action = AuthorisationActionEnum.READ, Authentication = WebSecurityAuthenticationEnum.PUBLIC)
    @WebContent(WebContent.MediaType.TEXT_PLAIN)
    public WebHandlerResponse checkIfLoggedIn(
            @WebParam(source = "_http_headers", mandatory=true, validator=WebParamValidatorTypeMap.class) Map<String,String> theRequestHeaders
                ) throws Exception
    {
        WebHandlerResponse r = null;
        // 401 is the default and stays unless a token validates, including when no cookies are
        // found.
        r = new WebHandlerResponse(401, "Session is not authenticated");
        
        
        AuthenticationManager am = AuthenticationManager.getInstance();
        if (am.isEnabled())
        {
            List<String> ath = am.extractSessionCookie2(theRequestHeaders);
            if (ath != null)
            {
                for (String aToken : ath)
                {
                    try
                    {
                        // Any exception from validation is swallowed and the next token is tried.
                        // For example, with two cookies where the first throws and the second
                        // validates, the result is 200. The loop stops at the first non-null
                        // token.
                        Object token = am.validateToken(aToken, true);
                        if (token != null)
                        {
                            r = new WebHandlerResponse(200, "Session is authenticated");
                            break;
                        }
                    }
                    catch (Exception e) { }
                }
            }
        }
        else
            r = new WebHandlerResponse(500, "Authentication Manager is not configured").addContentType(WebContent.MediaType.TEXT_PLAIN);

        // The outcome is only logged at debug level; the code is added to the message when it is
        // not 200.
        if (r.getCode() == 200)
            Util_Logger.debug(logger, "Detected session is active");
        else
            Util_Logger.debug(logger, "Detected session is active, sending code [%d]", r.getCode());
        return r;

    }
    
    /**
     * Admin-only, authenticated GET returning the manager's sessions as a JSON list; a disabled
     * manager raises an exception instead.
     */
    @WebGET(AdminAccessOnly = true, Path = "sessions", Action = AuthorisationActionEnum.READ, Authentication = WebSecurityAuthenticationEnum.AUTHENTICATED)
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String getSessions() throws Exception
    {
        String json = null;
        AuthenticationManager am = null;
        
        am = AuthenticationManager.getInstance();
        if (am.isEnabled())
            json = JsonUtilities.listToJson(am.getSessions());
        else
            throw new Exception("Authentication Manager is not configured");
            
        return json;
    }
    
    /**
     * Admin-only GET. Both dates are mandatory and validated as DATE, then passed as the range to
     * getUserEvents, whose result is returned as a JSON list.
     */
    @WebGET(AdminAccessOnly = true, Path = "events", Action = AuthorisationActionEnum.READ, Authentication = WebSecurityAuthenticationEnum.AUTHENTICATED)
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String getEvents(
                    @WebParam(source = "startDate", mandatory=true, validatorParam = WebParamValidationEnum.DATE) Date theStartDate, 
                    @WebParam(source = "endDate", mandatory=true, validatorParam = WebParamValidationEnum.DATE) Date theEndDate) throws Exception
    {
        String json = null;
        AuthenticationManager am = AuthenticationManager.getInstance();
        
        if (am.isEnabled())
           json = JsonUtilities.listToJson(am.getUserEvents(theStartDate, theEndDate));
        else
            throw new Exception("Authentication Manager is not configured");
        
        return json;
    }
}
