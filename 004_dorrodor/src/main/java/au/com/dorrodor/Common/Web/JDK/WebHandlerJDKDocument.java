/*
 * Adapts the shared document-serving logic to the JDK built-in HTTP server. processRequest builds
 * a per-request WebHandlerLogicDocument whose callbacks write text replies, raw document bytes and
 * redirect targets to the captured exchange. Only the request URI is passed to the logic, and the
 * body read by the base class is ignored.
 */
package au.com.dorrodor.Common.Web.JDK;

import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Web.WebHandlerLogicDocument;
import au.com.dorrodor.Common.Web.WebServerConfig;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class WebHandlerJDKDocument extends WebHandlerJDKBase
{
	/**
	 * Constructor
	 */
	public WebHandlerJDKDocument(WebServerConfig theConfig)
	{
		super(theConfig);
	}

	@Override
	public void processRequest(HttpExchange t, String theRequestBody)
	{
		WebHandlerLogicDocument helper = new WebHandlerLogicDocument()
				{
					// Adds at most one extra header, when headerName is non-blank, before sending
					// the text body.
					@Override
					public void sendResponse(String headerName, String headerValue, int responseCode, String contentType, String responseText) throws IOException
					{
						// Send the response
						Headers headers = t.getResponseHeaders();

						// Add additional headers
						if (!Util.isBlank(headerName))
							headers.add(headerName, headerValue);

						// Send the response
						outputResponse(t, headers, responseCode, responseText);
					}

					// Wrapping the bytes in a ByteArrayInputStream lets outputResponse send an
					// exact Content-Length.
					@Override
					public void sendDocument(int responseCode, String theContentType, byte[] theData) throws IOException
					{
						// Send the response
						Headers headers = t.getResponseHeaders();

						// Content type
						headers.add("Content-Type", theContentType);

						// Output
						outputResponse(t, headers, responseCode, new ByteArrayInputStream(theData));
					}

					// The scheme follows whether the exchange arrived over HTTPS, and the host is
					// the client's Host header; the result is the scheme, "://", that header
					// value, then theIndexFile as given.
					@Override
					public String getRedirectAddress(String theIndexFile)
					{
						// Does this use HTTPS or HTTP
						boolean isHTTPS = t instanceof HttpsExchange;

						// Build the URL address
						return (isHTTPS ? "https" : "http") + "://" + t.getRequestHeaders().getFirst("Host") + theIndexFile;
					}

					@Override
					public String getRemoteHost()
					{
						return t.getRemoteAddress().getHostString();
					} 
				};


		// Process the request
		helper.processRequest(t.getRequestURI());
	}
}
