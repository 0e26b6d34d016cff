package au.com.dorrodor.Common.API;

/**
 * Describes one catalogued web service endpoint: its path, method, authorisation action and
 * context, and the handler class and method that serve it.
 */
public class WebAPIServicesCatalogItem {
	public String Path;			// Web Service path
	public String Method;		// Web Service method
	public String Parameters;	// Web Service parameters
	public String Authentication;	// Web Service authentication level
	public String AuthContext;	// Web Authorisation action context
	public String Action;		// Web Authorisation action
	public String ContentType;	// Web Service output type where known 
	public boolean AdminAccessOnly;	// Is this web service restricted to server admin users    
	public String HandlerClass;	// Web Service handler class
	public String HandlerMethod;// Web Service handler method
	public int returnCode;		// Web Service return code
}
