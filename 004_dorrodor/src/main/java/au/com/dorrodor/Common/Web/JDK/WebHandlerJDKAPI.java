/*
 * Adapts the shared API request logic to the JDK built-in HTTP server. For each exchange,
 * processRequest wraps the exchange in an anonymous WebHandlerLogicAPI whose two sendResponse
 * callbacks turn the logic's replies into response headers and a body. It then hands the logic the
 * URI, method, request headers, the body the base class already read, and the remote host string.
 * Both callbacks finish through the base class's outputResponse, which adds the configured
 * server-wide headers and writes the body.
 */
package au.com.dorrodor.Common.Web.JDK;

import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebHandlerLogicAPI;
import au.com.dorrodor.Common.Web.WebServerConfig;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.InputStream;
import java.net.HttpCookie;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The logic for a JDK API Web Handler
 *
 */
public class WebHandlerJDKAPI extends WebHandlerJDKBase
{
	private static Logger logger = LoggerFactory.getLogger(WebHandlerJDKAPI.class);

	/**
	 * Constructor
	 */
	public WebHandlerJDKAPI(WebServerConfig theConfig)
	{
		super(theConfig);
	}

	@Override
	public void processRequest(HttpExchange t, String theRequestBody)
	{
		// The anonymous helper captures t, so each request gets its own helper and its callbacks
		// write only to that exchange.
		WebHandlerLogicAPI helper = new WebHandlerLogicAPI()
				{
					public void sendResponse(int responseCode, String contentType, String responseText, Map<String, String> theHeaders, HttpCookie authCookie)
					{
						try
						{
							// Send the response
							Headers headers = t.getResponseHeaders();

							// Content type
							if (!Util.isBlank(contentType))
							{
								// Content types arrive with '_' standing for '/', so
								// "application_json" is sent as "application/json".
								contentType = contentType.replace('_', '/');
								headers.set("Content-Type", contentType);
							}

							// Optional headers
							if (theHeaders != null)
							{
								for (Map.Entry<String, String> entry : theHeaders.entrySet())
								{
									headers.set(entry.getKey(), entry.getValue());
								}
							}

							// Cookie
							if (authCookie != null)
							{
								// The cookie is assembled by hand as name=value plus HttpOnly,
								// SameSite=Strict, and the source cookie's path and max-age; a
								// path of "/" and max-age 3600 give "; HttpOnly; SameSite=Strict;
								// Path=/; Max-Age=3600" after the value.
								String cookie = authCookie.getName() + "=" + authCookie.getValue() +
										"; HttpOnly; SameSite=Strict; Path=" + authCookie.getPath() +
										"; Max-Age=" + authCookie.getMaxAge();
								// set replaces any Set-Cookie already on the response, so at most
								// one auth cookie goes out per response.
								headers.set("Set-Cookie", cookie);	
							}
				
							// Payload
							if  (responseText == null)
								responseText = "";

							outputResponse(t, headers, responseCode, responseText);
						}
						catch (Exception e)
						{
							// Failures while writing are logged and swallowed, so the logic never
							// receives an exception from sending.
							Util_Logger.errorNoRaise(logger, e, "Error writing HTTP response: " + e.getMessage());
						}							
					}

					@Override
					public void sendResponse(int responseCode, String contentType, String theFilename, InputStream is)
					{
						try
						{
							// Send the response
							Headers headers = t.getResponseHeaders();

							// Content type
							if (!Util.isBlank(contentType))
							{
								contentType = contentType.replace('_', '/');
								// add appends a Content-Type value instead of replacing one
								// already present, unlike set in the text reply above.
								headers.add("Content-Type", contentType);
							}

							if (!Util.isBlank(theFilename))
							{
								// The filename is quoted and marked as an attachment, so clients
								// save the stream rather than display it.
								headers.add("Content-Disposition", "attachment; filename=\"" + theFilename + "\"");  
							}
								
							outputResponse(t, headers, responseCode, is);
						}
						catch (Exception e)
						{
							Util_Logger.errorNoRaise(logger, e, "Error writing HTTP response: " + e.getMessage());
						}							
					}
				};


		// Process the request
		helper.processRequest(t.getRequestURI(), t.getRequestMethod() , t.getRequestHeaders(), theRequestBody, t.getRemoteAddress().getHostString());
	}
}
