package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class representing an individual web service endpoint. This class is built
 * for each web endpoint during service container instantiation and provides
 * the ability to evaluate incoming requests during runtime to detect and
 * direct requests to the target method
 * 
 */
@SuppressFBWarnings(value = "PA_PUBLIC_PRIMITIVE_ATTRIBUTE", 
                justification = "Utility class consumed by trusted code, encapsulation of properties is not really required")
public class WebHandlerAPIWrapperMethod {
    
    private static Logger logger = LoggerFactory.getLogger(WebHandlerAPIWrapperMethod.class);

    // path details
    public String path;
    public String[] URIParts;

    // method details
    public Method method;
    public Class<?> clazz;
    public WebSecurityAuthenticationEnum auth;
    public AuthorisationActionEnum action;
    public String AuthContext;
    public String contentType;
    public boolean AdminAccessOnly;
    public int returnCode;

    // path parameter names
    public Map<String, Integer> urlPathParamNames = new HashMap<>();
    
    // method parameters
    public List<WebParamValidationConfig> methodParams = new ArrayList<>(); 
        
    /**
     * Default constructor
     */
    public WebHandlerAPIWrapperMethod() {}
    
    /**
     * Sets the endpoint path, ensuring that parameter parts of the URL are captured
     * @param thePath URL path
     */
    public void setPath(final String thePath) {

        path = thePath;
        // A leading slash gives an empty first part, e.g. "/a/${id}" splits to ["", "a", "${id}"]
        // and records id at position 2, so incoming parts must be split the same way.
        URIParts = path.split("/");
        urlPathParamNames.clear();

        int i = 0;
        for (String p : URIParts) {
            if (isParameter(p)) {
                Util_Logger.debug(logger, "Adding URL parameter [" + getParameterName(p) + "] at position [" + i + "] in URL");
                // A repeated parameter name keeps only its last position.
                urlPathParamNames.put(getParameterName(p), i);
            }

            i++;
        }
    }
    
    /**
     * Check if fragment is a parameter definition ie ${parameter}
     * @param p Fragment to check
     * @return true if a parameter, otherwise false
     */
    private boolean isParameter(final String p) {
        return (p.startsWith("${") && p.endsWith("}"));
    }

    /**
     * Returns parameter name from fragment, ie ${parameter} returns parameter
     * @param p Fragment to check
     * @return Parameter name
     */
    private String getParameterName(final String p) {
        return p.substring(2, p.length() - 1);
    }
    
    /**
     * Counts literal segments equal to the incoming URI, case-insensitively, e.g. "a/${id}/b"
     * against "a/5/b" gives 2; parameter segments never count, and positions past the incoming
     * length are skipped.
     */
    public int getNonParameterURICountMatch(final String[] incomingURIParts) {
        
        int i = 0;
        
        // loop through URI parts and compare non parameter parts to see how many match
        for (int x=0; x<URIParts.length;x++) {
            if (!isParameter(URIParts[x]) && x < incomingURIParts.length) {
                if (URIParts[x].equalsIgnoreCase(incomingURIParts[x])) {
                    i+=1;
                }
            }
        }
        
        return i;
    }
    /**
     * Return the url path associated with this endpoint
     * @return URL path
     */
    public String getPath() {
        return path;
    }

    /**
     * Does the given URI request and parameters qualify for
     * triggering this API endpoint?
     * @param incomingURIParts Incoming URI parts
     * @param theRequestParams Key/value map of request parameters
     * @return execution parameters (Matches will be true if the parameters qualify)
     */
    public WebExecutionParams matches(final String[] incomingURIParts, 
                               final Map<String, String> theRequestParams) {

        WebExecutionParams result = new WebExecutionParams();
        result.Matches = false;

        // ensure URI has at least enough segements to satisfy endpoint
        if (incomingURIParts.length >= URIParts.length) {
         
            // check if the URL parts are detected to be a match
            boolean urlMatch = true;
            for (int i=0; i < URIParts.length; i++) {
                if (!isParameter(URIParts[i]) && !incomingURIParts[i].equalsIgnoreCase(URIParts[i])) {
                    urlMatch = false;
                }
            }
            Util_Logger.debug(logger, "URL match status is [" + urlMatch + "]");
            
            // check if the incoming method parameters match
            int i = 0;
            boolean paramMatch = true;
            if (methodParams == null) {
                paramMatch = true;
            } else {                
                if (methodParams.size()==0) {
                    paramMatch = true;
                } else {
                
                    for(WebParamValidationConfig config: methodParams) {

                        boolean methodParamMatch = false;
                        
                        // check if parameter is detected in request parameters
                        if (theRequestParams.containsKey(config.getSource())) {
                            methodParamMatch = true;
                            result.Params.put(config.getSource(), theRequestParams.get(config.getSource()));
                        }
                        
                        // check if parameter is detected in URL
                        else if (urlPathParamNames.containsKey(config.getSource())) {
                            methodParamMatch = true;
                            int vec = urlPathParamNames.get(config.getSource());
                            // This index is in range because the incoming URI has at least as many
                            // parts as the endpoint.
                            result.Params.put(config.getSource(), incomingURIParts[vec]);
                        }
                        
                        Util_Logger.debug(logger, (config.isMandatory()?"Mandatory":"Optional") + 
                                " method parameter [" + config.getName() + "] with source [" + config.getSource() + "] found status is " + methodParamMatch);
                        
                        // flip method parameter match status to false if a mandatory parameter is not detected
                        if (config.isMandatory() && !methodParamMatch) {
                            paramMatch = false;
                        }
                    }
                } 
            }
            
            Util_Logger.debug(logger, "Method parameter match status is [" + paramMatch + "]");
            result.Matches = (urlMatch && paramMatch);
        }
        
        // return execution parameters
        return result;
    }
    
    /**
     * Get the URL parameter value (if any) used to obtain the URL Context for security checking
     * @param incomingURIParts URL parts
     * @return URL parameter value, or null if none is configured
     */
    public String getAuthContextURLParameter(final String[] incomingURIParts) {
        
        String result = null;
        if (!Util.isBlank(AuthContext)) {
            
            // Returns null when AuthContext is set but names no path parameter of this endpoint.
            if (urlPathParamNames.containsKey(AuthContext)) {
                int idx = urlPathParamNames.get(AuthContext);
                result = incomingURIParts[idx];
            }
        }
        
        return result;
    }
}
