package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP Handler for serving up documents from the www_root directory.
 *
 *
 */
public class WebHandlerDocument extends WebHandlerBase
{
  /**
   * Logger
   */
  private static Logger logger = LoggerFactory.getLogger(WebHandlerDocument.class);

  /**
   * Public default constructor
   */
  public WebHandlerDocument()
  {
  }

  @Override
  public void processRequest(final HttpExchange t, final String theRequestBody) throws IOException
  {
    // Get www root
    final String wwwRoot = WebServer.getInstance().getConfig().WWW_Root;

    // Construct canonical file for the requested path
    final URI requestURI = t.getRequestURI();
    // The path is resolved to its canonical form before the containment check, so ".." parts and
    // symbolic links are already removed when it is compared.
    final File canonicalFile = new File(wwwRoot + requestURI.getPath()).getCanonicalFile();
    final Headers responseHeaders = t.getResponseHeaders();

    byte[] baResponse = null;
    int code = 200;

    // This check runs after the canonical file is built above, so with a blank root the file is
    // resolved relative to the working directory but is never served.
    if (Util.isBlank(wwwRoot))
    {
      // No www root, treat as forbidden
      outputResponse(t, responseHeaders, 403, "403 (Forbidden)");
    }
    else if (!canonicalFile.toPath().startsWith(new File(wwwRoot).getCanonicalFile().toPath()))
    {
      // Path doesn't start with www_root, suspected attempt to navigate up
      // directories, error
      outputResponse(t, responseHeaders, 403, "403 (Forbidden)");

      Util_Logger.errorNoRaise(logger, "Detected suspected directory traversal attack, requested directory is " + canonicalFile.getPath() + " from "
          + t.getRemoteAddress().getHostString());
    }
    else if (!canonicalFile.isFile())
    {
      // File doesn't exist, error else
      outputResponse(t, responseHeaders, 404, "404 (Not Found)");
    }
    else
    {
      // File exists, set headers
      final String fileName = canonicalFile.getName().toLowerCase();
      // The file name is already lower case, so "INDEX.HTML" also matches here. Other extensions
      // get no Content-Type header.
      if (fileName.endsWith(".html"))
      {
        responseHeaders.add("Content-Type", "text/html");
      }
      else if (fileName.endsWith(".css"))
      {
        responseHeaders.add("Content-Type", "text/css");
      }
      else if (fileName.endsWith(".js"))
      {
        responseHeaders.add("Content-Type", "application/javascript");
      }
      else if (fileName.endsWith(".svg"))
      {
        responseHeaders.add("Content-Type", "image/svg+xml");
      }

      // File exists, create content and respond
      String sFileHeader = null;
      try
      {
        // Any failure while reading, including from the cache, is turned into a 503 with a
        // plain-text body.
        baResponse = WebServerCache.getInstance().getContent(canonicalFile);
        code = 200;
      }
      catch (final Exception e)
      {
        Util_Logger.errorNoRaise(logger, "Error reading content from server: " + e.getMessage(), e);
        baResponse = "Error reading content from server".getBytes();
        code = 503;
      }

      // Output response to browser
      outputResponse(t, responseHeaders, code, baResponse);
    }
  }
}
