package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Network.IPUtilities;

import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to support web serving requirements
 * 
 */
public class WebHandlerHelper {
    
    private static Logger logger = LoggerFactory.getLogger(WebHandlerHelper.class);
    
    /**
     * Checks whether the host ip address (or wildcard matching pattern) is allowed access to the web server. <br><br>
     * If the Web server is configured with a whitelist, then only those hosts matches will be allowed to access the WebServer <br><br>
     * If the Web server is configured with no hosts, then it is assumed that everything is being allowed
     * @param requestingHost Incoming request host
     * @return true if the host is allowed access, otherwise false
     */
    public static boolean checkIPAddress(final String requestingHost) throws UnknownHostException {
        
        final WebServerConfig wsc = WebServerManager.getInstance().getConfig();
        boolean result = true;
        
        // With no host list every host is allowed. Otherwise each matching rule overrides the one
        // before, so the last matching entry decides, and a host matching no rule is refused.
        if (wsc.Hosts != null && wsc.Hosts.size() > 0) {
            result = false;
            for (final WebServerConfigIPAddress r : wsc.Hosts) {
                if (IPUtilities.checkIPAddress(requestingHost, r.Address)) {
                    if (r.Access == WebAccessEnum.ALLOW) {
                        result = true;
                    } else if (r.Access == WebAccessEnum.DENY ){
                        result = false;
                    }
                }
            }
        }
        
        if (!result) {
            Util_Logger.warning(logger, "Rejected web request from unauthorised host IP " + requestingHost);
        }
        
        return result;
    }
}
