package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves static files from the configured web root, with results cached by WebServerCache.
 */
public abstract class WebHandlerLogicDocument 
{
	private static Logger logger = LoggerFactory.getLogger(WebHandlerLogicDocument.class);

	public void sendResponse(int responseCode,  String contentType, String responseText) throws IOException
	{
		sendResponse(null, null, responseCode, contentType, responseText);
	}
	
	/**
	 * Retrieve the full URL address of the default redirect page
	 * @param theURLPath The path of the page
	 * @return The full URL path
	 */
	public abstract String getRedirectAddress(String theURLPath);
	
	/**
	 * Sends a response code, some mime headers and some text
	 * @param theHeaderName Optional name of an extra header
	 * @param theHeaderValue Optional value of an extra header
	 * @param responseCode HTTP response code to pass through
	 * @param contentType Mime header string
	 * @param responseText Response text
	 * @throws IOException Exception occurred sending headers
	 */
	public abstract void sendResponse(String theHeaderName, String theHeaderValue, int responseCode, String contentType, String responseText) throws IOException;
	
	/**
	 * The hostname of the client sending the request
	 * @return The hostname string
	 */
	public abstract String getRemoteHost();
	
	/**
	 * Sends a document response directly to the client
	 * @param responseCode HTTP response code to pass through
	 * @param contentType Mime header string
	 * @param theDocument document contents
	 * @throws IOException Exception occurred sending headers
	 */
	public abstract void sendDocument(int responseCode, String contentType, byte theDocument[]) throws IOException;
	
	/**
	 * Never throws; every failure is logged, and where possible a response is sent.
	 */
	public void processRequest(URI theURI)
	{
		try
		{
			WebServerConfig config = WebServerManager.getInstance().getConfig();
			String rootPath = config.WWW_Root;
			
			File myFile = null;
			
			try
			{
				// Canonicalising resolves "..", "." and symbolic links, so the prefix check below
				// compares the real target. For example, root "/www" and path "/../etc/passwd"
				// give "/etc/passwd", which is rejected.
				myFile = new File(rootPath + theURI.getPath()).getCanonicalFile(); 
			}
			catch (Exception e)
			{
				Util_Logger.errorNoRaise(logger, e, "Error resolving content from server: " + e.getMessage());
				sendResponse(503, WebContent.MediaType.TEXT_PLAIN.label, "Error resolving content from server");
				return;
			}
			
			// A blank root would let the canonical path resolve against the working directory, so
			// it is refused before anything else is served.
			if (Util.isBlank(rootPath))
			{
				sendResponse(403, WebContent.MediaType.TEXT_PLAIN.label, "403 (Forbidden)");				
			}
			else if (!myFile.toPath().startsWith(new File(rootPath).getCanonicalFile().toPath()))
			{
	    		// Suspected directory traversal attack
				sendResponse(403, WebContent.MediaType.TEXT_PLAIN.label, "403 (Forbidden)");
	    		Util_Logger.errorNoRaise(logger, "Detected suspected directory traversal attack, requested directory is " + myFile.getPath() + " from " + this.getRemoteHost());
			}
			else if (Util.isBlank(theURI.getPath()) || Util.noNull(theURI.getPath()).equalsIgnoreCase("/"))
			{
				// No path means no web page requested
				if (!Util.isBlank(config.WWW_Index))
				{
					// We have a redirect for this
					String myRedirect = getRedirectAddress(config.WWW_Index);
					// A 301 can be cached permanently by browsers, so changing WWW_Index may not
					// reach clients that already received it.
					sendResponse("Location", myRedirect, 301, WebContent.MediaType.TEXT_PLAIN.label, "301 (Redirect)");			
				}
				else
				{
					// Otherwise just return 404
					sendResponse(404, WebContent.MediaType.TEXT_PLAIN.label, "404 (Not Found)");						
				}
			}
			else if (!myFile.isFile()) 
			{
				sendResponse(404, WebContent.MediaType.TEXT_PLAIN.label, "404 (Not Found)");
		    }
		    else 
		    {		    	
		    	try
		    	{
					byte[] myData = WebServerCache.getInstance().getContent(myFile);
					sendDocument(200, WebHelper.fileToMimeType(myFile.getName()), myData);
		    	}
		    	catch (Exception e)
		    	{
		    		// We couldn't read the content for some reason
		    		Util_Logger.errorNoRaise(logger, e, "Error reading content from server: " + e.getMessage());
		    		sendResponse(503, WebContent.MediaType.TEXT_PLAIN.label, "Error reading content from server");
		    	}
		    }
		}
		catch (Exception e)
		{
			Util_Logger.errorNoRaise(logger, e, "Error sending document: " + e.getMessage());
		}
	}
}
