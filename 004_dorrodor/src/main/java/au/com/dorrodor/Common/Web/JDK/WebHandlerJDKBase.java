/*
 * Common request pipeline for handlers on the JDK built-in HTTP server. handle first checks the
 * client IP through WebHandlerHelper and answers 403 without reading the body when it is refused.
 * Otherwise it reads the body up to the configured limit and passes it to the subclass's
 * processRequest. A WebException from reading or processing becomes a response carrying its code
 * and message. Subclasses reply through outputResponse, which applies the server-wide headers from
 * config before writing status and body.
 */
package au.com.dorrodor.Common.Web.JDK;

import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Web.WebException;
import au.com.dorrodor.Common.Web.WebHandlerHelper;
import au.com.dorrodor.Common.Web.WebServerConfig;
import au.com.dorrodor.Common.Web.WebServerManager;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class WebHandlerJDKBase implements HttpHandler
{
	// Logger
	private static Logger logger = LoggerFactory.getLogger(WebHandlerJDKBase.class);

	// Default maximum payload size
	private int MaxPayloadSize = Integer.MAX_VALUE;

	/**
	 * Process a request
	 */
	public abstract void processRequest(HttpExchange t, String theRequestBody) throws IOException;

	/**
	 * @return the IP address for a request
	 */
	public String getSourceAddress(HttpExchange t)
	{
		// Returns the numeric address rather than a host name, so the IP check compares literal
		// addresses.
		return t.getRemoteAddress().getAddress().getHostAddress();
	}

	/**
	 * Constructor
	 */
	public WebHandlerJDKBase(WebServerConfig theConfig)
	{
		// Payload Sizes
		if (theConfig.MaxRequestPayloadBytes != null)
			MaxPayloadSize = theConfig.MaxRequestPayloadBytes;

	}

	/**
	 * Output a response
	 */
	protected void outputResponse(HttpExchange t, Headers headers, int theCode, String theResponseText) throws IOException
	{
		// getBytes uses the platform default charset; the byte-array stream lets the overload
		// below send an exact length.
		try (InputStream is = new ByteArrayInputStream(theResponseText.getBytes()))
		{
			outputResponse(t, headers, theCode, is);
		}
	}
	
	/**
	 * Output a response
	 */
	protected void outputResponse(HttpExchange t, Headers headers, int theCode, InputStream theResponse) throws IOException
	{
		// Process header properties
		WebServerConfig config = WebServerManager.getInstance().getConfig();
		
		// ResponseHeaders holds ';'-separated entries, each a tag and a value separated by ':';
		// entries that don't split into exactly two non-blank columns are ignored.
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
							// set replaces a header of the same name, so configured headers
							// override ones a handler set earlier.
							headers.set(headerTag.trim(), headerValue.trim());
						}
					}
				}
			}
		}

		// For a ByteArrayInputStream, available() is the remaining byte count, giving a fixed
		// length; any other stream gets 0, which the JDK server sends as a chunked body of unknown
		// length.
		t.sendResponseHeaders(theCode, theResponse instanceof ByteArrayInputStream ? theResponse.available() : 0);
		try (OutputStream os = t.getResponseBody())
		{
			theResponse.transferTo(os);
		}		
	}

	/**
	 * Read the request body
	 */
	private String readRequestBody(HttpExchange t) throws IOException, WebException
	{
		StringBuilder body = null;

		if (t.getRequestBody() != null)
		{
			// With no charset given, the reader decodes with the platform default, so the limit
			// counts characters, not bytes.
			try (InputStreamReader in = new InputStreamReader(t.getRequestBody()))
			{
				// Read in the body
				body = new StringBuilder();
				char[] array = new char[8192];
				int count;
				int totalCount;

				// Each read requests at most the room left under MaxPayloadSize, so the loop ends
				// at end of stream or once exactly MaxPayloadSize characters are read; with a
				// limit of 10000 the reads ask for 8192, then 1808.
				for (totalCount = 0; totalCount < MaxPayloadSize && (count = in.read(array, 0, Math.min(array.length, MaxPayloadSize-totalCount))) != -1; totalCount += count)
				{
					body.append(array, 0, count);
				}

				// Check size of body
				if (totalCount >= MaxPayloadSize)
				{
					// Reaching the limit counts as oversized even if the stream would have ended
					// there, and the client gets a 413.
					throw new WebException(413, "Rejected request with payload > " + Util.formatBytes(MaxPayloadSize));
				}
			}
		}

		// A missing request stream yields null rather than an empty string.
		String bodyContent = body != null ? body.toString() : null;

		return bodyContent;
	}

	/**
	 * Intercept request, so that we can check the content length and client IP address
	 */
	@Override
	public final void handle(HttpExchange t) throws IOException
	{
		if (WebHandlerHelper.checkIPAddress(getSourceAddress(t)))
		{
			try
			{
				// Get the request body
				String body = readRequestBody(t);
				
				// Process the request
				processRequest(t, body);
			}
			catch (WebException e) 
			{
				// Only WebException is turned into a response here; an IOException propagates to
				// the server.
				outputResponse(t, t.getResponseHeaders(), e.returnCode, e.getMessage());
			}
		}
		else
		{
			outputResponse(t, t.getResponseHeaders(), HttpURLConnection.HTTP_FORBIDDEN, "403 (Forbidden)");
		}
	}
}
