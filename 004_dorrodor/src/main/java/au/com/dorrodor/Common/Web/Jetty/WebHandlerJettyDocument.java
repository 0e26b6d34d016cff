/*
 * Jetty handler that serves documents through the shared WebHandlerLogicDocument logic. Each call
 * builds a helper bound to this request, response and callback; its callbacks build redirect
 * addresses, report the client address, and write text or byte replies via WebHandlerJettyHelper.
 * Unlike the API handler, no IP check is made here, and the logic receives only the full request
 * URI.
 */
package au.com.dorrodor.Common.Web.Jetty;

import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Web.WebHandlerLogicDocument;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

public class WebHandlerJettyDocument extends Handler.Abstract
{
	@Override
	public boolean handle(Request request, Response response, Callback callback) throws Exception
	{

		WebHandlerLogicDocument helper = new WebHandlerLogicDocument()
				{
					// isSecure() reports TLS requests when the connector's SecureRequestCustomizer
					// marks them; the result is the scheme, "://", the Host header, then
					// theIndexFile.
					@Override
					public String getRedirectAddress(String theIndexFile)
					{
						// Does this use HTTPS or HTTP
						boolean isHTTPS = request.isSecure();

						// Build the URL address
						return (isHTTPS ? "https" : "http") + "://" + request.getHeaders().get(HttpHeader.HOST)+ theIndexFile;
					}

					@Override
					public String getRemoteHost()
					{
						return Request.getRemoteAddr(request);
					}

					@Override
					public void sendResponse(String headerName, String headerValue, int responseCode, String contentType, String responseText) throws IOException
					{
						// Send the response
						if (!Util.isBlank(headerName))
							response.getHeaders().add(headerName, headerValue);
						
						WebHandlerJettyHelper.writeResponse(request, response, responseCode, responseText, callback);
					}

					@Override
					public void sendDocument(int responseCode, String theContentType, byte[] theData) throws IOException
					{
						// Send the response
						response.getHeaders().add(HttpHeader.CONTENT_TYPE, theContentType);

						// writeResponse reads the whole stream before returning, so closing it
						// here happens only after its bytes are buffered.
						try (InputStream is = new ByteArrayInputStream(theData))
						{
							WebHandlerJettyHelper.writeResponse(request, response, responseCode, is, callback);
						}
					}
				};

				// Process the request
				helper.processRequest(request.getHttpURI().toURI());
				// Always claims the request, so it never falls through to another handler.
				return true;
	}
}
