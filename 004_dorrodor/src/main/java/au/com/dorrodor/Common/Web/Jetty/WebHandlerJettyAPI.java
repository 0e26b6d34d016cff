/*
 * Jetty handler that runs the shared API request logic. handle builds a per-request
 * WebHandlerLogicAPI whose callbacks set Jetty response headers, an optional auth cookie and the
 * body, all written through WebHandlerJettyHelper. If the helper's IP check passes, the request
 * headers are copied into a case-insensitive map, the whole body is read as a string, and
 * everything goes to the logic. A refused client has already received its 403 from the check.
 */
package au.com.dorrodor.Common.Web.Jetty;

import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebHandlerLogicAPI;

import java.io.InputStream;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jetty.http.HttpField;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The logic for a Jetty API Web Handler
 *
 */
public class WebHandlerJettyAPI extends Handler.Abstract
{
	// Logger
	private static Logger logger = LoggerFactory.getLogger(WebHandlerJettyAPI.class);

	@Override
	public boolean handle(Request request, Response response, Callback callback) throws Exception
	{

		WebHandlerLogicAPI helper = new WebHandlerLogicAPI()
				{
					public void sendResponse(int responseCode, String contentType, String responseText, Map<String, String> theHeaders, HttpCookie authCookie)
					{
						try
						{
							// Send the response
							contentType = contentType.replace('_', '/');
							// put replaces any existing Content-Type; '_' in the incoming type
							// stands for '/', so "text_plain" is sent as "text/plain".
							response.getHeaders().put(HttpHeader.CONTENT_TYPE, contentType);

							// Optional headers
							if (theHeaders != null)
							{
								for (Map.Entry<String, String> entry : theHeaders.entrySet())
								{
									response.getHeaders().put(entry.getKey(), entry.getValue());
								}
							}


							// Cookie
							if (authCookie != null)
							{
								// Jetty's cookie builder carries the same attributes the JDK
								// handler writes by hand: HttpOnly, SameSite=Strict, and the
								// source cookie's path and max-age.
								org.eclipse.jetty.http.HttpCookie cookie = org.eclipse.jetty.http.HttpCookie.build(authCookie.getName(), authCookie.getValue())
										.httpOnly(true)
										.path(authCookie.getPath())
										.sameSite(org.eclipse.jetty.http.HttpCookie.SameSite.STRICT)
										.maxAge(authCookie.getMaxAge())
										.build();

								Response.addCookie(response, cookie);
							}

							// Payload
							if  (responseText == null)
								responseText = "";

							// writeResponse completes the Jetty callback once the write finishes;
							// an exception here is only logged.
							WebHandlerJettyHelper.writeResponse(request, response, responseCode, responseText, callback);
						}
						catch (Exception e)
						{
							Util_Logger.errorNoRaise(logger, e, "Error writing HTTP response: " + e.getMessage());
						}							
					}

					@Override
					public void sendResponse(int responseCode, String contentType, String theFilename, InputStream is)
					{
						try
						{
							// Send the response
							contentType = contentType.replace('_', '/');
							response.getHeaders().put(HttpHeader.CONTENT_TYPE, contentType);

							if (!Util.isBlank(theFilename))
								response.getHeaders().put(HttpHeader.CONTENT_DISPOSITION , "attachment; filename=\"" + theFilename + "\"");

							WebHandlerJettyHelper.writeResponse(request, response, responseCode, is, callback);
						}
						catch (Exception e)
						{
							Util_Logger.errorNoRaise(logger, e, "Error writing HTTP response: " + e.getMessage());
						}							
					}
				};

				// Process the request
				if (WebHandlerJettyHelper.checkIPAddress(request, response, callback))
				{
					// Header names compare case-insensitively, as in HTTP; each list holds one
					// value, and a repeated header keeps only its last occurrence because put
					// replaces the earlier entry.
					TreeMap<String, List<String>> headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);

					for (HttpField httpField : request.getHeaders())
					{
						List<String> values = new ArrayList<String>();
						values.add(httpField.getValue());
						headers.put(httpField.getName(), values);
					}

					// Reads the entire body into memory before the logic runs; any size cap comes
					// from the SizeLimitHandler that WebServerJetty may wrap around the handlers.
					String body = Content.Source.asString(request);
					// Only the path and query form the URI, so it carries no scheme or host; the
					// remote address is the client's IP string.
					helper.processRequest(URI.create(request.getHttpURI().getPathQuery()), request.getMethod(), headers, body, Request.getRemoteAddr(request));
				}

				// Returning true tells Jetty the request was handled, including the refused case
				// whose 403 was already written.
				return true;
	}

}
