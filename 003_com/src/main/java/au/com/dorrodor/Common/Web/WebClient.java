/*
 * Sends HTTP GET and POST requests, through an HTTP proxy when one is configured, with connect and
 * read timeouts given in seconds. getHttpURLConnection opens and sets up each connection: method,
 * timeouts, no caching, the shared SSL context for https and the caller's headers. doGet and
 * doPost then let the auth provider build the URL and add credentials, add an X-UUID header when a
 * UUID is set, send the request and pass the connection to readResponse. setAuthProvider must be
 * called before doGet or doPost. Failures in these request methods are logged and returned as null
 * rather than thrown.
 */
package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Certificate.CertificateManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebClient
{
	private static Logger logger = LoggerFactory.getLogger(WebClient.class.getName());

	/**
	 * Null means connections are opened with Proxy.NO_PROXY, which also ignores any JVM-wide proxy
	 * settings.
	 */
	private Proxy itsProxy;
	/**
	 * Both timeouts are in seconds; null leaves the connection's default timeout in place.
	 */
	private Integer itsTimeoutConnectionSecs;
	private Integer itsTimeoutTransferSecs;
	private UUID itsUUID;
	private String itsUsername;
	private String itsPassword;

	private WebClientAuthInt itsAuthProvider;

	public WebClient(Integer theTimeoutConnectionSecs,
		Integer theTimeoutTransferSecs)
	{
		// Save config
		itsTimeoutConnectionSecs = theTimeoutConnectionSecs;
		itsTimeoutTransferSecs = theTimeoutTransferSecs;
	}

	@SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "Class is consumed by trusted code")
	public WebClient(Proxy theProxy,
		Integer theTimeoutConnectionSecs,
		Integer theTimeoutTransferSecs)
	{
		this(theTimeoutConnectionSecs, theTimeoutTransferSecs);

		itsProxy = theProxy;
	}
	
	public WebClient(String theProxyAddress,
		Integer theProxyPort,
		Integer theTimeoutConnectionSecs,
		Integer theTimeoutTransferSecs)
	{
		this(theTimeoutConnectionSecs, theTimeoutTransferSecs);

		// Convert proxy information if provided
		if(!Util.isBlank(theProxyAddress))
		{
			// theProxyPort is unboxed here, so it must be non-null when an address is given and
			// lie in 0 to 65535; a blank address leaves itsProxy null and requests go direct.
			InetSocketAddress aISA = new InetSocketAddress(theProxyAddress, theProxyPort);
			itsProxy = new Proxy(Proxy.Type.HTTP, aISA);
		}
	}

	public UUID getUUID()
	{
		return itsUUID;
	}

	public void setUUID(UUID theUUID)
	{
		itsUUID = theUUID;
	}
	
	@SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "Method is consumed by trusted code")
	public void setAuthProvider(WebClientAuthInt theAuthProvider)
	{
		itsAuthProvider = theAuthProvider;
	}

	/**
	 * Values are stored only when both are non-blank; otherwise any earlier values stay.
	 */
	public void setBasicAuthDetails(String theUsername, String thePassword)
	{
		if(!Util.isBlank(theUsername) && !Util.isBlank(thePassword))
		{
			itsUsername = theUsername;
			itsPassword = thePassword;
		}
	}

	public void setAPIAuthDetails(String theAPIKey)
	{
		if(!Util.isBlank(theAPIKey))
		{

		}
	}

	@SuppressWarnings("checkstyle:magicnumber") // Timeout value is converted to milli-seconds
	public HttpURLConnection getHttpURLConnection(String theRequestMethod,
		URL theUrl,
		Map<String, String> theRequestHeaderValues)
		throws ApplicationException
	{
		HttpURLConnection aHUC = null;

		try
		{
			boolean isHttps = false;
			
			// Check the protocol for HTTPS
			isHttps = theUrl.getProtocol().equalsIgnoreCase("https");
			
			// Open connection to URL
			if(isHttps)
			{
				if(itsProxy == null)
				{
					aHUC = (HttpsURLConnection)theUrl.openConnection(Proxy.NO_PROXY);
				}
				else
				{
					aHUC = (HttpsURLConnection)theUrl.openConnection(itsProxy);
				}
			}
			else
			{
				if(itsProxy == null)
				{
					aHUC = (HttpURLConnection)theUrl.openConnection(Proxy.NO_PROXY);
				}
				else
				{
					aHUC = (HttpURLConnection)theUrl.openConnection(itsProxy);
				}
			}
			
			aHUC.setRequestMethod(theRequestMethod);
			aHUC.setAllowUserInteraction(false);
			aHUC.setDoInput(true);
			// Output is enabled only for POST and PUT; doPost relies on this, since
			// getOutputStream throws when output is disabled.
			aHUC.setDoOutput(theRequestMethod.equalsIgnoreCase("POST") || theRequestMethod.equalsIgnoreCase("PUT"));
			
			// Seconds are converted to milliseconds, e.g. 30 becomes 30000.
			if(itsTimeoutConnectionSecs != null)
				aHUC.setConnectTimeout(itsTimeoutConnectionSecs * 1000);
			
			if(itsTimeoutTransferSecs != null)
				aHUC.setReadTimeout(itsTimeoutTransferSecs * 1000);
				
			aHUC.setUseCaches(false);

			if(isHttps)
			{
				// Each https connection takes its socket factory from the shared
				// CertificateManager context, so certificate handling comes from there rather than
				// the JVM default factory.
				SSLContext aSSLContext = CertificateManager.getInstance().getSslContext();
				((HttpsURLConnection)aHUC).setSSLSocketFactory(aSSLContext.getSocketFactory());
			}

			if(theRequestHeaderValues != null)
			{
				for(Map.Entry<String, String> anEntry : theRequestHeaderValues.entrySet())
				{
					// Caller headers are added here, before doPost sets its own, so doPost's
					// Content-Type and Content-Length replace any caller values for those names.
					aHUC.addRequestProperty(anEntry.getKey(), anEntry.getValue());
				}
			}
		}
		catch(Exception e)
		{
			// On any failure the partly set up connection is closed and the caller receives null
			// instead of an exception.
			if(aHUC != null)
				aHUC.disconnect();

			// Return null
			aHUC = null;

			Util_Logger.error(logger, "Error connecting to HTTP URL " + theUrl.toString() + ": " + e.getMessage(), e);
		}

		return aHUC;
	}

	@SuppressFBWarnings(value = "DM_STRING_CTOR", justification = "Avoid holding object references")
	public WebHttpResponse readResponse(HttpURLConnection huc) throws IOException
	{
		// Read response
		WebHttpResponse aWHR;

		aWHR = new WebHttpResponse();
		// Reading the status code sends the request if the connection is not yet connected, and
		// throws IOException if that fails.
		aWHR.ReturnCode = huc.getResponseCode();
		if(!Util.isBlank(huc.getContentType()))
			aWHR.ContentType = new String(huc.getContentType());
		
		// Only 200 takes this path; any other code, including 201 or 204, goes to the fallback
		// branch below.
		if(huc.getResponseCode() == HttpURLConnection.HTTP_OK)
		{
			// Fetch response body
			try(BufferedReader aBR = new BufferedReader(new InputStreamReader(huc.getInputStream())))
			{
				aWHR.Body = aBR.lines().collect(Collectors.joining("\n"));
			}
		}
		else
		{
			if(huc.getErrorStream() != null)
			{
				try(BufferedReader aBR = new BufferedReader(new InputStreamReader(huc.getErrorStream())))
				{
					aWHR.Body = aBR.lines().collect(Collectors.joining("\n"));
				}
			}
			
			if(Util.isBlank(aWHR.Body))
			{
				// For error codes getInputStream throws, so the status message is used instead.
				try
				{
					// For codes below 400 other than 200, such as 201, this stream carries the
					// body; for 400 and above it throws and the IOException is swallowed.
					if(huc.getInputStream() != null)
					{
						try(BufferedReader aBR = new BufferedReader(new InputStreamReader(huc.getInputStream())))
						{
							aWHR.Body = aBR.lines().collect(Collectors.joining("\n"));
						}
					}
				}
				catch(IOException e)
				{
					// No readable body, fall back to the status message below
				}
			}			
			
			if(Util.isBlank(aWHR.Body))
			{
				// The last fallback is the status line's reason phrase, e.g. Not Found for a 404,
				// which may itself be null.
				aWHR.Body = huc.getResponseMessage();
			}
		}		

		return aWHR;
	}

	public WebHttpResponse doGet(String theURL,
		Map<String, String> theRequestHeaderValues) throws ApplicationException
	{
		WebHttpResponse aWHR = null;
		HttpURLConnection aHUC = null;

		try
		{
			// The provider builds the final URL, for example by adding an API key as a query
			// parameter; the body is null because GET sends none.
			aHUC = getHttpURLConnection("GET", itsAuthProvider.updateURL(theURL) , theRequestHeaderValues);
			itsAuthProvider.addAuthentication(aHUC, null);
			
			// Set UUID for tracking
			if(itsUUID != null)
			{
				aHUC.setRequestProperty("X-UUID", itsUUID.toString());
			}

			// Connect and send request
			aHUC.connect();

			// Read response
			aWHR = readResponse(aHUC);

			// Disconnect and get results
			aHUC.disconnect();
		}
		catch(Exception e)
		{
			try
			{
				if(aHUC != null)
					aHUC.disconnect();
			}
			catch(Exception e2)
			{

			}			

			Util_Logger.error(logger, "Error transferring HTTP request from " + theURL + ": " + e.getMessage(), e);
		}
		
		if(aWHR != null && !Util.isBlank(aWHR.Body))
			Util_Logger.debug(logger, "API response body is " + aWHR.Body);

		return aWHR;
	}

	public WebHttpResponse doPost(String theURL,
		Map<String, String> theRequestHeaderValues, 
		WebContent.MediaType theContentType,
		String theBody)  throws ApplicationException
	{
		WebHttpResponse aWHR = null;
		HttpURLConnection aHUC = null;

		try
		{
			// The provider receives the body so that body-dependent schemes such as HMAC can sign
			// it.
			aHUC = getHttpURLConnection("POST", itsAuthProvider.updateURL(theURL), theRequestHeaderValues);
			itsAuthProvider.addAuthentication(aHUC, theBody);

			// Set UUID for tracking
			if(itsUUID != null)
			{
				aHUC.setRequestProperty("X-UUID", itsUUID.toString());
			}

			// The media type's string form with underscores turned into slashes, so a value
			// printing as text_plain is sent as text/plain.
			aHUC.setRequestProperty("Content-Type", theContentType.toString().replace('_', '/'));
			aHUC.setRequestProperty("Content-Length", Integer.toString(theBody.length()));
			// Getting the output stream connects the request, so every header must be set before
			// this line and the later connect() call has no further effect.
			aHUC.getOutputStream().write(theBody.getBytes());

			// Connect and send request
			aHUC.connect();

			// Read response
			aWHR = readResponse(aHUC);

			// Disconnect and get results
			aHUC.disconnect();
		}
		catch(Exception e)
		{
			try
			{
				if(aHUC != null)
					aHUC.disconnect();
			}
			catch(Exception e2)
			{

			}			

			Util_Logger.error(logger, "Error transferring data to " + theURL + ": " + e.getMessage(), e);
		}

		if(aWHR != null && !Util.isBlank(aWHR.Body))
			Util_Logger.debug(logger, "API response body is " + aWHR.Body);

		return aWHR;
	}
}
