/*
 * Shared output and access-check routines for the Jetty handlers. writeResponse buffers the whole
 * body, applies the server-wide headers from config, sets Content-Length and status, then writes
 * the body as the final content, which completes the Jetty callback. checkIPAddress asks
 * WebHandlerHelper and, when the client is refused, writes the 403 itself, so callers only need to
 * skip processing.
 */
package au.com.dorrodor.Common.Web.Jetty;

import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Web.WebHandlerHelper;
import au.com.dorrodor.Common.Web.WebServerConfig;
import au.com.dorrodor.Common.Web.WebServerManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

/**
 * Helper functions for Jetty Web Handlers
 *
 */
public class WebHandlerJettyHelper
{
	/**
	 * Reads ResponseHeaders from the current WebServerManager config as ';'-separated tag:value
	 * entries and puts each on the response, replacing any same-named header; entries without
	 * exactly two non-blank parts are skipped.
	 */
	protected static void addStandardHeaders(Request request, Response response)
	{
		// Process header properties
		WebServerConfig config = WebServerManager.getInstance().getConfig();
		
		if (config != null && !Util.isBlank(config.ResponseHeaders))
		{
			String[] headerList = Util.getColumns(config.ResponseHeaders, ';');
			if (headerList != null)
			{
				for (int i = 0; i < headerList.length; i++)
				{
					String[] parts = Util.getColumns(headerList[i], ':');
					
					if (parts != null && parts.length == 2)
					{
						String headerTag = parts[0];
						String headerValue = parts[1];
						
						if (!Util.isBlank(headerTag) && !Util.isBlank(headerValue))
						{
							response.getHeaders().put(headerTag.trim(), headerValue.trim());
						}
					}
				}
			}
		}
	}

	/**
	 * Write a response
	 * @param theCode
	 * @param theBody
	 * @param theCallback
	 * @throws IOException
	 */
	protected static void writeResponse(Request request, Response response, int theCode, String theBody, Callback theCallback) throws IOException
	{
		// Text is encoded with the platform default charset.
		try (InputStream is = new ByteArrayInputStream(theBody.getBytes()))
		{
			writeResponse(request, response, theCode, is, theCallback);
		}
	}
	
	protected static void writeResponse(Request request, Response response, int theCode, InputStream is, Callback theCallback) throws IOException
	{
		// The body is read fully into memory so its byte count is known for Content-Length.
		byte[] content = is.readAllBytes();
		ByteBuffer buffer = ByteBuffer.wrap(content);

		// Process header properties
		addStandardHeaders(request, response);

		// Actual response
		response.getHeaders().add(HttpHeader.CONTENT_LENGTH, content.length);
		response.setStatus(theCode);
		// true marks this as the last write, so the response completes and the callback is
		// notified when writing ends.
		response.write(true, buffer, theCallback);
	}

	/**
	 * Check if this is a valid address
	 * @param request
	 * @param response
	 * @param callback
	 * @return true if the address is allowed
	 * @throws IOException
	 */
	protected static boolean checkIPAddress(Request request, Response response, Callback callback) throws IOException
	{
		// check IP Address
		boolean allowAddress = WebHandlerHelper.checkIPAddress(Request.getRemoteAddr(request));
		// Writing the 403 here means a false result has already answered the client.
		if (!allowAddress)
		{
			writeResponse(request, response, HttpURLConnection.HTTP_FORBIDDEN, "403 (Forbidden)", callback);
		}

		return allowAddress;
	}
}
