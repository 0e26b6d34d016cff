/*
 * Turns an incoming HTTP request into a call on a registered handler method, then sends the result
 * back through the abstract sendResponse methods that a server subclass supplies. processRequest
 * first calls resolveRequest, which gathers query, body, header and address values into one
 * parameter map and picks the best-matching method from WebServerManager's handlers.
 * validateRequest then decides access using the public flag, the server config, a session cookie,
 * a bearer token or an HMAC signature. When access is granted, a new handler instance is built by
 * reflection, its optional fields are filled and its method is invoked with up to ten converted
 * parameters. Each failing stage maps to a status: 404 for no match, 401 or 403 for refused
 * access, 400 for bad parameters, and otherwise the handler's own code or 500.
 */
package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Authentication.AuthenticationManager;
import au.com.dorrodor.Common.Authentication.AuthenticationTokenInt;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.LogMarker;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply only the two abstract sendResponse methods; routing, access checks and
 * invocation are shared here.
 */
public abstract class WebHandlerLogicAPI
{
	private static Logger logger = LoggerFactory.getLogger(WebHandlerLogicAPI.class);
	
	/**
	 * Ties one resolved request to the matched handler class (wrapper), its method description
	 * (exec) and the values the match extracted (execParams). resolveRequest sets all three
	 * together, and getParam reads the last two.
	 */
	@SuppressFBWarnings(value = "SIC_INNER_SHOULD_BE_STATIC", justification = "Cannot be a static class")
	private class WebRequest
	{
		public WebHandlerAPIWrapper wrapper = null;
		public WebExecutionParams execParams = null;
		public WebHandlerAPIWrapperMethod exec = null;
		
		/**
		 * Produces the converted argument for method parameter theIdx. The parameter's config
		 * names a source key, the raw string is read from the matched values, a blank value falls
		 * back to the configured default, and WebParameterHelper.validateParam converts the
		 * result. A blank value with a null default becomes null: it is returned as null when
		 * optional, or raised as IllegalArgumentException when mandatory, which processRequest
		 * answers with 500 rather than the 400 used for WebParamException.
		 */
		public Object getParam(int theIdx) throws WebParamException, IllegalArgumentException
		{
			String		myRaw;
			Object		myRetVal = null;
			
			Util_Logger.debug(logger, "Resolving parameter [" + theIdx + "]");
			
			WebParamValidationConfig cfg = exec.methodParams.get(theIdx);
				
			myRaw = execParams.Params.get(cfg.getSource());
			
			Util_Logger.debug(logger, "Raw value of [" + cfg.getSource() + "] is [" + myRaw + "]");
			
			// A present but blank value is replaced as well, so validation sees a blank string
			// only when the default itself is blank but non-null.
			if (Util.isBlank(myRaw))
			{
				// Try default value if possible
				myRaw = cfg.getDefaultValue();
				if (!Util.isBlank(myRaw))
					Util_Logger.debug(logger, "Applied default value of [" + myRaw + "] to [" + cfg.getSource() + "]");
			}
			
			if (myRaw != null)
				myRetVal = WebParameterHelper.validateParam(myRaw, cfg);
			else if (cfg.isMandatory())
				throw new IllegalArgumentException("Missing mandatory parameter [" + cfg.getSource() + "], aborting request");			
			
			return myRetVal;
		}
		
		/**
		 * This count picks the fixed-arity invoke branch in processRequest, so it must not exceed
		 * ten.
		 */
		public int getNoParams()
		{
			return exec.methodParams.size();
		}
	}
	
	/**
	 * Result of getWebAuth. When isBrowser is set, AuthDetail holds the session cookie and
	 * AuthMethod stays null; otherwise AuthMethod and AuthDetail are the two halves of the
	 * Authorization header.
	 */
	@SuppressFBWarnings(value = "SIC_INNER_SHOULD_BE_STATIC", justification = "Cannot be a static class")
	private class WebAuth
	{
		public boolean isBrowser;
		public String AuthMethod;
		public String AuthDetail;
	}
	
	/**
	 * A session cookie found by AuthenticationManager takes precedence over any Authorization
	 * header. Without a cookie, the header must split on single spaces into exactly two parts:
	 * "Bearer abc123" gives method Bearer and detail abc123. Both "Bearer" alone and "Bearer a b"
	 * leave the detail unset and raise an exception, which validateRequest turns into a refusal.
	 */
	private WebAuth getWebAuth(Map<String, List<String>> theRequestHeaderParams) throws Exception
	{
		WebAuth myRetVal = new WebAuth();
		
		String mySessionCookie = AuthenticationManager.getInstance().extractSessionCookie(theRequestHeaderParams);
		
		if (Util.isBlank(mySessionCookie))
		{
			String myAuth = getParam("AUTHORIZATION", theRequestHeaderParams);
			if (!Util.isBlank(myAuth))
			{
				String[] myAuthParts = myAuth.split(" ");
				if ((myAuthParts != null) && (myAuthParts.length == 2))
				{
					myRetVal.AuthMethod = myAuthParts[0];
					myRetVal.AuthDetail = myAuthParts[1];
				}
			}
			
			if (Util.isBlank(myRetVal.AuthDetail))
				throw new Exception("Missing authentication detail in request header");
			else if (Util.isBlank(myRetVal.AuthMethod) &&  Util.isBlank(mySessionCookie))
				throw new Exception("Missing authentication type in request header");
			
			myRetVal.isBrowser = false;	
		}
		else
		{
			myRetVal.isBrowser = true;	
			myRetVal.AuthDetail = mySessionCookie;
		}
		
		return (myRetVal);
	}
	
	/**
	 * Returns the first value of a header, or null when the map, the key or its value list is
	 * absent or empty. This is a plain Map.get, so whether key case matters depends on the map the
	 * caller passes in.
	 */
	private String getParam(String theParam, Map<String, List<String>> theRequestHeaderParams)
	{
		String myRetVal = null;
		
		if (theRequestHeaderParams != null)
		{
			List<String> myHeaderAuth = theRequestHeaderParams.get(theParam);
			
			if ((myHeaderAuth != null) && (myHeaderAuth.size() > 0))
			myRetVal = myHeaderAuth.get(0);
		}
		
		return (myRetVal);
	}
	
	/**
	 * Builds one flat parameter map for the request and tests it against every method registered
	 * for the HTTP method, returning null when nothing matches. Besides the query-string pairs, it
	 * adds reserved keys: _body for a non-blank body, _query_params for the raw query string,
	 * _http_headers for first header values plus _source_ip_address re-encoded as a query string,
	 * and _all_params for headers and query pairs together.
	 */
	private WebRequest resolveRequest(
			URI theURI, 
			String thHTTPMethod, 
			Map<String, List<String>> theRequestHeaderParams,
			String theRequestQueryParamsStr,
			String theRequestBody,
			String theRemoteAddress) throws Exception
	{
		WebRequest			myRetVal = null;
		WebExecutionParams	myExecParams;
		
		// Splitting keeps a leading empty element, so /users/42 becomes ["", "users", "42"];
		// matchers receive this array unchanged.
		String[] myParts = theURI.getPath().split("/");	
		
		Util_Logger.info(logger, "Received " + thHTTPMethod + " request at " + theURI.getPath() + " from " + theRemoteAddress);
		
		WebServerManager myServer = WebServerManager.getInstance();
		
		Map<String, String> myParamsMap = new HashMap<String, String>();	
		
		// Query string parameters
		Map<String, String> myQueryParamsMap = WebHelper.queryStringToMap(theRequestQueryParamsStr);
		myParamsMap.putAll(myQueryParamsMap);
		
		// Request body
		if (!Util.isBlank(theRequestBody))
			myParamsMap.put("_body", theRequestBody);
		
		// Query string
		if (!Util.isBlank(theRequestQueryParamsStr))
			myParamsMap.put("_query_params", theRequestQueryParamsStr);
		
		// HTTP header
		Map<String, String> myHeadersParamsMap = new HashMap<String, String>();	
		if (theRequestHeaderParams != null)
		{
			for (Map.Entry<String, List<String>> entry : theRequestHeaderParams.entrySet()) 
			{
				// Only the first value of a repeated header is kept, and headers with an empty
				// value list are skipped.
				if (entry.getValue().size() > 0)
					myHeadersParamsMap.put(entry.getKey(), entry.getValue().get(0));
		    }	
		}
		
		if (!Util.isBlank(theRemoteAddress))
			myHeadersParamsMap.put("_source_ip_address", theRemoteAddress);		
		
		if (myHeadersParamsMap.size() > 0)
			myParamsMap.put("_http_headers", WebHelper.mapToQueryString(myHeadersParamsMap));
		
		// All combined
		myHeadersParamsMap.putAll(myQueryParamsMap);	// Add the query parameters to create an 'all' total
		// Query pairs are added after the headers, so when a key appears in both, the query value
		// wins inside _all_params.
		if (myHeadersParamsMap.size() > 0)
			myParamsMap.put("_all_params", WebHelper.mapToQueryString(myHeadersParamsMap));
		
		// Every candidate is checked rather than stopping at the first match, so the conflict
		// rules below can choose between overlapping paths.
		for (WebHandlerAPIWrapper h : myServer.itsHandlers.values())
		{
			List<WebHandlerAPIWrapperMethod> z = h.getMethods(thHTTPMethod);
			
			if (z != null)
			{	
				for (WebHandlerAPIWrapperMethod m : z)
				{
					Util_Logger.debug(logger, "Checking signature for method [" + m.method.getName() + "] with path [" + m.getPath() + "]");
					
					// Check for matching signature
					myExecParams = m.matches(myParts, myParamsMap);
					
					if (myExecParams.Matches)
					{
						Util_Logger.debug(logger, "Detected method [" + m.method.getName() + "] matches API request");
						
						// When several methods match, the one with more URI parts wins. With equal
						// parts, the one with the higher getNonParameterURICountMatch count for
						// this path wins: a new count of 2 against a held 1 replaces the match,
						// while 1 against 2 keeps it. Equal counts throw IOException, which
						// processRequest logs before replying 500, because resolution never
						// completes.
						if (myRetVal == null)
						{
							myRetVal = new WebRequest();
							myRetVal.exec = m;
							myRetVal.wrapper = h;
							myRetVal.execParams = myExecParams;
							
						}
						else
						{
							// Conflict, choose the best match
							if (m.URIParts.length > myRetVal.exec.URIParts.length)
							{
								// This has more components, take it as it is a better match
								myRetVal.exec = m;
								myRetVal.wrapper = h;
								myRetVal.execParams = myExecParams;
							}
							else  if (m.URIParts.length == myRetVal.exec.URIParts.length)
							{
								// Equal number of components, determine which method has explicit path rather than parameter paths
								int newMatchCount = m.getNonParameterURICountMatch(myParts);
								int currentMatchCount = myRetVal.exec.getNonParameterURICountMatch(myParts);
								
								if (newMatchCount > currentMatchCount)
								{
									// This has a better match, so take it
									myRetVal.exec = m;
									myRetVal.wrapper = h;
									myRetVal.execParams = myExecParams;	
								}
								else if (newMatchCount == currentMatchCount)
								{
									// Both the same so throw an exception to avoid this duplication
									throw new  IOException("Detected duplicated web service API specification for path [" + theURI.getPath() 
									+ "] in handlers [" 
									+ h.Handler.getName() + "." + m.method.getName() + " , "
									+ myRetVal.wrapper.Handler.getName() + "." + myRetVal.exec.method.getName()
									+ "]");
								}
							}
						}
					}
						
				}	
			}
		}			
		
		// A null result is not an error here; processRequest answers it with 404.
		if (myRetVal == null)
		{
			Util_Logger.warning(logger, "Detected API request on URI [" + theURI.getPath() + "] with no matching handler, aborting request");
		}
		else
		{
			Util_Logger.debug(logger, "Resolved request on URI [" + theURI.getPath() + "] to handler [" + myRetVal.wrapper.Handler.getName() + "." + myRetVal.exec.method.getName() + " with " + myRetVal.exec.methodParams.size() + " parameters" + "]");
		}
		
		return (myRetVal);		
	}
	
	/**
	 * allowAccess starts false, so any path that does not set it refuses. sessionKey is filled
	 * only once a session or bearer token resolves, and processRequest uses its presence to answer
	 * 403 instead of 401.
	 */
	private class requestValidationResult
	{
		public boolean		allowAccess = false;
		public String		sessionKey;
	}
	
	/**
	 * Checks run in order: public methods pass, then a server with authentication disabled passes
	 * with a warning, then the caller's credentials are read and checked by cookie, bearer token
	 * or HMAC signature. Every Exception, including a malformed header, is caught at the end and
	 * becomes a refusal, so none escapes to processRequest.
	 */
	private requestValidationResult validateRequest(URI theURI, Map<String, List<String>> theRequestHeaderParams, String theRequestBody, WebRequest req)
	{
		requestValidationResult myRetVal = new requestValidationResult(); 
		
		try
		{
			WebServerManager myServer = WebServerManager.getInstance();
			
			if (req.exec.auth == WebSecurityAuthenticationEnum.PUBLIC)
			{
				myRetVal.allowAccess = true;
			}
			else if (!myServer.getConfig().EnableAuthentication)
			{
				myRetVal.allowAccess = true;
				Util_Logger.warning(logger, "Accepting API request, web server authentication is not enabled");
			}
			else 
			{
				AuthenticationManager am = AuthenticationManager.getInstance();
				String myAPIKey = myServer.getConfig().API_KEY;
				
				// Credentials are parsed before the disabled-security test below. A request
				// without a cookie or a two-part Authorization header is therefore refused even
				// when that test would admit it.
				WebAuth myAuthDetail = getWebAuth(theRequestHeaderParams);
				
				// Access is open only when the authentication manager is disabled and no API key
				// is configured; either one alone keeps checking on.
				if (!am.isEnabled() && Util.isBlank(myAPIKey))
				{
					// Security has been disabled
					myRetVal.allowAccess = true;
				}
				else if (myAuthDetail.isBrowser || myAuthDetail.AuthMethod.equalsIgnoreCase("BEARER"))
				{
					// Session cookie from a browser or a bearer token
					AuthenticationTokenInt myToken = null;					
					
					// A browser cookie is looked up as an existing session, while a bearer string
					// is validated as a token. A null token leaves allowAccess false with no
					// session key, which gives 401.
					if (myAuthDetail.isBrowser)
						myToken = am.getTokenDetail(myAuthDetail.AuthDetail);
					else
						myToken = am.validateToken(myAuthDetail.AuthDetail, false);

					if (myToken != null)
					{
						// The session key is set before the role check, so a refusal from here on
						// is answered with 403.
						myRetVal.sessionKey = myToken.getBearerToken();
						
						// This stays null unless the method has an AuthContext and is not
						// admin-only; checkAuthorisation receives it either way.
						String myDataRoleURLParam = null;
						
						// Determine whether security access for resource
						if (Util.isBlank(req.exec.AuthContext))
						{
							// If a role is not specified then the check is against any role for the resource
							if (req.exec.AdminAccessOnly)
								myRetVal.allowAccess = am.checkAuthorisation(myToken, theURI.toString(), req.exec.AdminAccessOnly, myDataRoleURLParam, req.exec.action);
							else
								// If a role is not required access is allowed
								myRetVal.allowAccess = true;						
						}
						else
						{
							// Resource has a security context
							if  (!req.exec.AdminAccessOnly)
							{
								// Need to retrieve parameter value for the role id from the request (if the operation is not available to a system role)
								String[] myParts = theURI.getPath().split("/");	
								// The method description pulls the context value from the request
								// path. A blank result is logged and thrown, so the catch below
								// turns it into a refusal; because the session key is already set,
								// that refusal is answered 403.
								myDataRoleURLParam = req.exec.getAuthContextURLParameter(myParts);		
								
								if (Util.isBlank(myDataRoleURLParam))
								{
									Util_Logger.errorNoRaise(logger, "Unable to identify security context parameter [" + req.exec.AuthContext + "] from web handler " + req.wrapper.Handler.toString());
									throw new Exception("Internal system error");
								}
								
							}
							
							myRetVal.allowAccess = am.checkAuthorisation(myToken, theURI.toString(), req.exec.AdminAccessOnly, myDataRoleURLParam, req.exec.action);	
							
						}				
					}	
				}
				else
				{
					// We are using API key signature technique
					if (myAuthDetail.AuthMethod.equalsIgnoreCase("HMAC"))
					{
						Mac mySHA256_HMAC = Mac.getInstance("HmacSHA256");
						mySHA256_HMAC.init(new SecretKeySpec(myAPIKey.getBytes(), "HmacSHA256"));
                       
						// Get timestamp
						long myTimeStamp = -1;
						// HMAC requests need an X-TIMESTAMP header holding a whole number. It is
						// later compared with Date.getTime, so it is read as milliseconds since
						// the epoch.
						String myTimestampStr = getParam("X-TIMESTAMP", theRequestHeaderParams);
                       
						if (Util.isBlank(myTimestampStr))
							throw new Exception("Missing request header X-TIMESTAMP");
                       
						if (!Util.isLong(myTimestampStr))
							throw new Exception("Invalid request header value for X-TIMESTAMP");
                       
						myTimeStamp = Long.parseLong(myTimestampStr);
                       
						// Check signature correct
						String mySignature = myAuthDetail.AuthDetail;
                       
						// Recalculate signature
						if (Util.isBlank(myTimestampStr))
							throw new Exception("Missing request header X-TIMESTAMP");                    

						// A true getHttpProtocol setting selects http, otherwise https. The
						// scheme, Host header and request URI together form the URL that the
						// recomputed signature covers.
						String myHTTPScheme = WebServerManager.getInstance().getConfig().getHttpProtocol() ? "http" : "https";
								
						URL myFullURL = new URL(myHTTPScheme + "://" + getParam("Host", theRequestHeaderParams) + theURI.toString());
                       
						// The expected signature comes from WebHelper.signRequest over the API
						// key, the full URL, the UTF-8 body bytes and the timestamp.
						String newSignature = WebHelper.signRequest(myAPIKey, myFullURL, theRequestBody.getBytes(StandardCharsets.UTF_8), myTimeStamp);
                       
						// MessageDigest.isEqual compares the two byte arrays in full rather than
						// stopping at the first mismatch.
						if (!MessageDigest.isEqual(mySignature.getBytes(StandardCharsets.UTF_8), newSignature.getBytes(StandardCharsets.UTF_8)))
							throw new Exception("Invalid request signature");
                       
						// Validate timestamp against server time
						Integer myTSDrift = WebServerManager.getInstance().getConfig().TimeDriftToleranceSeconds;
						// Drift is checked only when a tolerance is configured. The millisecond
						// difference is truncated to whole seconds before taking the absolute
						// value: with a tolerance of 5, a timestamp 5,999 ms old gives 5 and
						// passes, while 6,000 ms gives 6 and fails.
						if (myTSDrift != null)
						{
							Date now = new Date();
                           
							long myTSDiff = Math.abs((myTimeStamp - now.getTime()) / 1000);
                           
							if (myTSDiff > myTSDrift)
								throw new Exception("Invalid timestamp exceeds drift threshold of " + myTSDrift.toString() + " seconds");
						}
	                       
						// HMAC success sets no session key, so any refusal on this path is
						// answered 401.
						myRetVal.allowAccess = true;						
					}
					else
					{
						// Any Authorization scheme other than Bearer or HMAC lands here; both
						// names are compared without regard to case.
						throw new Exception("Unknown authentication type [" + myAuthDetail.AuthMethod + "] in request header");
					}
				}
			}
		}
		catch (Exception e)
		{
			// Logged under the security marker. sessionKey keeps whatever was set before the
			// failure, and that decides between 401 and 403.
			myRetVal.allowAccess = false;
			Util_Logger.warning(LogMarker.SECURITY, logger, e, "Error validating web request: " + e.getMessage());		
		}
		
		return (myRetVal);
	}
	
	/**
	 * Convenience form with no extra headers and no cookie.
	 */
	public void sendResponse(int responseCode,  String contentType, String responseText)
	{
		sendResponse(responseCode, contentType, responseText, new HashMap<String, String>(), null);
	}
	
	/**
	 * Sends response using the mime headers provided, plus a cookie if required
	 * @param responseCode response code, e.g. 200 = OK
	 * @param contentType Content Type, e.g. text/html
	 * @param responseText Response body
	 * @param theHeaders Optional mime headers
	 * @param theCookie Optional cookie value
	 */
	public abstract void sendResponse(int responseCode, String contentType, String responseText, Map<String, String> theHeaders, HttpCookie theCookie);
	
	/**
	 * Sends response consisting of the InputStream
	 * @param responseCode response code, e.g. 200 = OK
	 * @param contentType Content Type, e.g. text/html
	 * @param contentDisposition Content Disposition
	 * @param theInputStream Response body stream
	 */
	public abstract void sendResponse(int responseCode, String contentType, String contentDisposition, InputStream theInputStream);
	
	/**
	 * Drives one request to a single response: resolve, validate, invoke, then send. The response
	 * variables start as a plain-text 500, so a stage that fails without setting them still
	 * answers the client.
	 */
	public void processRequest(URI intputURI, String thHTTPMethod, Map<String, List<String>> theRequestHeaderParams, String theRequestBody, String theRemoteAddress)
	{
		String		myHTTPQueryParamsStr = null;
		boolean		myResolveComplete = false;
		int			myHTTPResponseCode = WebResponseCodeEnum.INTERNAL_SERVER_ERROR_500.getValue();
		Object 		myHTTPResponse = "Internal server error";
		String 		myHTTPContentType = WebContent.MediaType.TEXT_PLAIN.toString();
		WebRequest 	myActiveRequest = null;
		
		// Get URI detail
		myHTTPQueryParamsStr = intputURI.getQuery();

		try
		{
			// myResolveComplete separates a failed resolution, which is logged and answered with
			// the default 500, from a successful one that found no method, which is answered 404.
			myActiveRequest = resolveRequest(intputURI, thHTTPMethod, theRequestHeaderParams, myHTTPQueryParamsStr, theRequestBody, theRemoteAddress);
			myResolveComplete = true;
		}
		catch (Exception e)
		{
			Util_Logger.errorNoRaise(logger, e, "Error resolving URL request: " + e.getMessage());			
		}
		
		if (myResolveComplete)
		{
			if (myActiveRequest == null)
			{
				myHTTPResponseCode = WebResponseCodeEnum.NOT_FOUND_404.getValue();
				myHTTPContentType = WebContent.MediaType.TEXT_PLAIN.toString();
				myHTTPResponse = "Invalid URL for " + thHTTPMethod + " at " + intputURI.getPath();
				Util_Logger.errorNoRaise(logger, myHTTPResponse + " requested by " +  theRemoteAddress);		
			}
			else
			{
				requestValidationResult validationResults = validateRequest(intputURI, theRequestHeaderParams, theRequestBody, myActiveRequest);
				
				if (!validationResults.allowAccess)
				{
					// Determine appropriate response error code					
					if (Util.isBlank(validationResults.sessionKey))
					{
						// No session key means the caller was never identified, so the answer is
						// 401; a known caller without rights gets 403.
						myHTTPResponseCode = WebResponseCodeEnum.UNAUTHORISED_401.getValue();
						myHTTPContentType = WebContent.MediaType.TEXT_PLAIN.toString();
						myHTTPResponse =  "401 (Unauthorised)";
					}
					else
					{
						myHTTPResponseCode = WebResponseCodeEnum.FORBIDDEN_403.getValue();
						myHTTPContentType = WebContent.MediaType.TEXT_PLAIN.toString();
						myHTTPResponse = "403 (Forbidden)";
					}
				}
				else
				{
					// Execute
					try
					{
						Object myInstance; 
						
						// User is allowed to invoke, create instance of 
						Map<String, String> myQueryParams = WebHelper.queryStringToMap(myHTTPQueryParamsStr);
						
						// Instantiate Handler (catch any instantiation problems here)
						Constructor<?> constr = myActiveRequest.wrapper.Handler.getDeclaredConstructor();
						// The handler's no-argument constructor is used even when it is not
						// public. A new instance serves each granted request, so handler fields
						// hold per-request state.
						constr.setAccessible(true);
						myInstance = constr.newInstance();
						
						// Initialise web server values
						if (myActiveRequest.wrapper.fieldURL != null)
						{
							// Optional handler fields are filled only when the wrapper found them:
							// the URL path, the parsed query map, the X-UUID header value (null
							// when absent) and the session key from validation.
							myActiveRequest.wrapper.fieldURL.setAccessible(true);
							myActiveRequest.wrapper.fieldURL.set(myInstance, intputURI.getPath());
						}
						
						if (myActiveRequest.wrapper.fieldParams != null)
						{
							myActiveRequest.wrapper.fieldParams.setAccessible(true);
							myActiveRequest.wrapper.fieldParams.set(myInstance, myQueryParams);
						}
						
						if (myActiveRequest.wrapper.fieldUUID != null)
						{
							String myXUUID = getParam("X-UUID", theRequestHeaderParams);
							myActiveRequest.wrapper.fieldUUID.setAccessible(true);
							myActiveRequest.wrapper.fieldUUID.set(myInstance, myXUUID);
						}
						
						if (myActiveRequest.wrapper.fieldSessionKey != null)
						{
							myActiveRequest.wrapper.fieldSessionKey.setAccessible(true);
							myActiveRequest.wrapper.fieldSessionKey.set(myInstance, validationResults.sessionKey);
						}					
									
						// Execute request, catching all exceptions here
						myHTTPContentType = myActiveRequest.exec.contentType;
						myActiveRequest.exec.method.setAccessible(true);
						
						// Arguments are converted left to right as invoke's arguments are
						// evaluated, so the first bad parameter stops the call before the method
						// runs. Counts above ten are rejected with 500.
						if (myActiveRequest.getNoParams() == 0)
						{
							myHTTPResponse = myActiveRequest.exec.method.invoke(myInstance);
						}
						else if (myActiveRequest.getNoParams() == 1)
						{
							myHTTPResponse = myActiveRequest.exec.method.invoke(myInstance, myActiveRequest.getParam(0));
						}
						else if (myActiveRequest.getNoParams() == 2)
						{
							myHTTPResponse = myActiveRequest.exec.method.invoke(myInstance,
										myActiveRequest.getParam(0),
										myActiveRequest.getParam(1)
										);
						}			
						else if (myActiveRequest.getNoParams() == 3)
						{
							myHTTPResponse = myActiveRequest.exec.method.invoke(myInstance,
										myActiveRequest.getParam(0),
										myActiveRequest.getParam(1),
										myActiveRequest.getParam(2)
										);
						}	
						else if (myActiveRequest.getNoParams() == 4)
						{
							myHTTPResponse = myActiveRequest.exec.method.invoke(myInstance,
										myActiveRequest.getParam(0),
										myActiveRequest.getParam(1),
										myActiveRequest.getParam(2),
										myActiveRequest.getParam(3)
										);
						}	
						else if (myActiveRequest.getNoParams() == 5)
						{
							myHTTPResponse = myActiveRequest.exec.method.invoke(myInstance,
										myActiveRequest.getParam(0),
										myActiveRequest.getParam(1),
										myActiveRequest.getParam(2),
										myActiveRequest.getParam(3),
										myActiveRequest.getParam(4)
										);
						}		
						else if (myActiveRequest.getNoParams() == 6)
						{
							myHTTPResponse = myActiveRequest.exec.method.invoke(myInstance,
										myActiveRequest.getParam(0),
										myActiveRequest.getParam(1),
										myActiveRequest.getParam(2),
										myActiveRequest.getParam(3),
										myActiveRequest.getParam(4),
										myActiveRequest.getParam(5)
										);
						}	
						else if (myActiveRequest.getNoParams() == 7)
						{
							myHTTPResponse = myActiveRequest.exec.method.invoke(myInstance,
										myActiveRequest.getParam(0),
										myActiveRequest.getParam(1),
										myActiveRequest.getParam(2),
										myActiveRequest.getParam(3),
										myActiveRequest.getParam(4),
										myActiveRequest.getParam(5),
										myActiveRequest.getParam(6)
										);
						}	
						else if (myActiveRequest.getNoParams() == 8)
						{
							myHTTPResponse = myActiveRequest.exec.method.invoke(myInstance,
										myActiveRequest.getParam(0),
										myActiveRequest.getParam(1),
										myActiveRequest.getParam(2),
										myActiveRequest.getParam(3),
										myActiveRequest.getParam(4),
										myActiveRequest.getParam(5),
										myActiveRequest.getParam(6),
										myActiveRequest.getParam(7)
										);
						}
						else if (myActiveRequest.getNoParams() == 9)
						{
							myHTTPResponse = myActiveRequest.exec.method.invoke(myInstance,
										myActiveRequest.getParam(0),
										myActiveRequest.getParam(1),
										myActiveRequest.getParam(2),
										myActiveRequest.getParam(3),
										myActiveRequest.getParam(4),
										myActiveRequest.getParam(5),
										myActiveRequest.getParam(6),
										myActiveRequest.getParam(7),
										myActiveRequest.getParam(8)
										);
						}
						else if (myActiveRequest.getNoParams() == 10)
						{
							myHTTPResponse = myActiveRequest.exec.method.invoke(myInstance,
										myActiveRequest.getParam(0),
										myActiveRequest.getParam(1),
										myActiveRequest.getParam(2),
										myActiveRequest.getParam(3),
										myActiveRequest.getParam(4),
										myActiveRequest.getParam(5),
										myActiveRequest.getParam(6),
										myActiveRequest.getParam(7),
										myActiveRequest.getParam(8),
										myActiveRequest.getParam(9)
										);
						}
						else
						{
							throw new Exception("Internal error, unable to invoke handler with > 10 arguments");
						}
						
						// The success status comes from the method description, not from the value
						// the handler returns.
						myHTTPResponseCode = myActiveRequest.exec.returnCode;
						
					}							
					catch (WebParamException e)
					{
						// Unable to process request
						Util_Logger.info(logger, "Unable to process request in handler " + myActiveRequest.wrapper.getClass().getName() + ": " + e.getMessage());
						
						// A WebParamException thrown while converting arguments is answered 400
						// with its message.
						myHTTPResponseCode = WebResponseCodeEnum.BAD_REQUEST_400.getValue();
						myHTTPContentType = WebContent.MediaType.TEXT_PLAIN.toString();
						myHTTPResponse = "Unable to process request: " + e.getMessage();
					}
					catch (WebException e)
					{
						myHTTPContentType = WebContent.MediaType.TEXT_PLAIN.toString();
						myHTTPResponse = "Unable to process request: " + e.getMessage();
						// A WebException reaching this catch directly supplies its own status
						// code.
						myHTTPResponseCode = e.returnCode;					
					}
					catch (InvocationTargetException e)
					{
						// Handler exceptions arrive wrapped. If Util.getException finds an
						// ApplicationException anywhere in the cause chain, it is taken as already
						// logged; anything else is logged here.
						Throwable myAppEx;
						
						// An exception occurred during the invocation of the web method
						// so first do a raw non-logged strip-down of the exception message
						if ((myAppEx = Util.getException(e, ApplicationException.class)) != null)
						{
							// We don't need to do any logging here as the ApplicationException already did it
						}
						else
						{
							// Otherwise log the underlying cause of the error (if this is the reason) raw, no stack trace
							Util_Logger.errorNoRaise(logger, new Exception(e.getCause()), "Error in Web Handler: " + e.getCause().getMessage());
						}
						
						WebException myWebEx;
						
						// A WebException in the chain sets the status and message; otherwise the
						// client gets 500 with the cause's message under a single prefix.
						if ((myWebEx = Util.getException(e, WebException.class)) != null)
						{
							myHTTPResponse = "Unable to process request: " + myWebEx.getMessage();
							myHTTPResponseCode = myWebEx.returnCode;
						}	
						else
						{
							String myPrefix = "Error processing request: ";
							// The prefix is added only once: a cause message "Error processing
							// request: disk full" is sent as is, "disk full" becomes "Error
							// processing request: disk full", and a null message becomes "Error
							// processing request: null".
							String myExMsg = e.getCause().getMessage();
							
							// All other type of exceptions, return the underlying exception message to the client, but standardise if not already done
							if (myExMsg != null && myExMsg.startsWith(myPrefix))
								myHTTPResponse = myExMsg;
							else
								myHTTPResponse = myPrefix + myExMsg;
							
							myHTTPResponseCode = WebResponseCodeEnum.INTERNAL_SERVER_ERROR_500.getValue();
						}
					}					
					catch (Exception e)
					{						
						// All other exceptions, return with an internal server error response
						Util_Logger.errorNoRaise(logger, e, "Error in Web Handler: " + e.getMessage());
						
						// This covers reflection failures, IllegalArgumentException from a missing
						// mandatory parameter and the more-than-ten-arguments case, all answered
						// 500 with the exception message.
						myHTTPContentType = WebContent.MediaType.TEXT_PLAIN.toString();
						myHTTPResponse = "Internal server error: " + e.getMessage();
						myHTTPResponseCode = WebResponseCodeEnum.INTERNAL_SERVER_ERROR_500.getValue();					
					}		
				}
			}				
		}
		
		// Respond to client, first checking if the response is a stream
		if (myHTTPResponse instanceof WebHandlerParamStream)
		{	
			WebHandlerParamStream streamData = (WebHandlerParamStream)myHTTPResponse;
			
			try
			{
				// The values are copied into final locals because the lambda passed to
				// transferStream can only capture effectively final variables.
				final int responseCode = myHTTPResponseCode;
				// getContentType receives the method's declared content type, and getFilename
				// supplies the content disposition argument.
				final String responseType = streamData.getContentType(myHTTPContentType);
				final String responseDisposition = streamData.getFilename();
				
				streamData.transferStream(body -> sendResponse(responseCode, responseType, responseDisposition, body));
			}
			catch (Exception e) 
			{
				// If the transfer fails, a plain-text 500 is sent instead.
				Util_Logger.errorNoRaise(logger, e, "Error processing InputStream from API: %s", e.getMessage());
				sendResponse(WebResponseCodeEnum.INTERNAL_SERVER_ERROR_500.getValue(), WebContent.MediaType.TEXT_PLAIN.toString(), "Internal server error");
			}		
		}
		else if (myHTTPResponse instanceof WebHandlerResponse) 
		{
			// A WebHandlerResponse supplies its own status, body, headers and cookie; only the
			// content type comes from the method description.
			WebHandlerResponse aResponse = (WebHandlerResponse)myHTTPResponse;
			
			sendResponse(aResponse.getCode(), myHTTPContentType, aResponse.getBody(), aResponse.getHeaders(), aResponse.getCookie());
		}
		else			
		{
			// Send normal body response
			String responseBody = (String)myHTTPResponse;
			
			// Any other result is cast to String, and a null or blank body is sent without the
			// debug log line.
			if (!Util.isBlank(responseBody))
				Util_Logger.debug(logger, "Sending API response to request [%s]. Response code [%d] body [%s]", intputURI.getPath(), myHTTPResponseCode, responseBody);
			
			sendResponse(myHTTPResponseCode, myHTTPContentType, responseBody);
		}
	}
}
