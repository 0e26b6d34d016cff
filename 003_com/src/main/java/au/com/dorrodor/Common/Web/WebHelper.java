package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic class containing methods for dealing with web components.
 */
public class WebHelper
{
  /**
   * Logger
   */
  private static Logger   logger                   = LoggerFactory.getLogger(WebHelper.class);

  /**
   * Timeout, in seconds, while attempting a connection to a URL
   */
  private static final int TIMEOUT_CONNECTION_SECONDS = 10;

  /**
   * Timeout, in seconds, while waiting for a read on an established connection
   */
  private static final int TIMEOUT_READ_SECONDS       = 10;

  /**
   * Static helper method for converting a query string to a Map of parameter
   * names and values, where the key is the parameter name and the value is the
   * parameter value.
   *
   * @param query
   *          Query string to convert to a map of params to values
   * @return Map of parameter names to values
   * @throws UnsupportedEncodingException
   */
  public static Map<String, String> queryStringToMap(final String query) throws UnsupportedEncodingException
  {
    // Initialise map for results
    Map<String, String> map = new HashMap<String, String>();
    // A blank query gives an empty map, never null.
    if (!Util.isBlank(query))
    {
      // Not blank, extract pairs and add to map
      String[] pairs = query.split("&");
      for (final String pair : pairs)
      {
        // Extract key-value pair and add to map
        String[] keyValue = pair.split("=");
        if (keyValue.length > 1)
        {
          // Value exists, store parameter name to value mapping
          map.put(URLDecoder.decode(keyValue[0], "UTF-8"), URLDecoder.decode(keyValue[1], "UTF-8"));
        }
        else
        {
          // No value, store 1st element as key, with empty value
          map.put(URLDecoder.decode(keyValue[0], "UTF-8"), "");
        }
      }
    }

    return map;
  }

  /**
   * Signs a request using HMAC SHA256 hashing algorithm, creating a signature
   * header to be put into a HTTP request and signing the request's URL and body
   * according to the following:
   *
   * {URL}~{time}~{body}
   *
   * Note: if the body is not blank it is included, along with a preceding ~,
   * into the signature. It is omitted if blank, along with the preceding ~ for
   * cases where no body is required such as a GET request.
   *
   * @param theAPIKey
   *          API key to base the signature upon
   * @param theURL
   *          URL to incorporate as part of the signature generation
   * @param theBody
   *          Body of the request
   * @param theTime
   *          Time to sign request with
   * @return The signature header, may be null if no API key defined
   * @throws Exception
   *           Thrown if an error occurs
   */
  public static String signRequest(final String theAPIKey, final URL theURL, final String theBody, final long theTime) throws Exception
  {
    String signature = null;

    // Sign if API key is defined
    if (!Util.isBlank(theAPIKey))
    {
      Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
      // The key uses the platform default charset, while the message below is encoded as UTF-8.
      // Non-ASCII keys can therefore sign differently on hosts with different defaults.
      SecretKeySpec secret_key = new SecretKeySpec(theAPIKey.getBytes(), "HmacSHA256");
      sha256_HMAC.init(secret_key);

      StringBuilder builder = new StringBuilder();
      builder.append(theURL.toString());
      builder.append("~");
      builder.append(theTime);
      if (!Util.isBlank(theBody))
      {
        builder.append("~");
        builder.append(theBody);
      }
      byte[] hash = sha256_HMAC.doFinal(builder.toString().getBytes(StandardCharsets.UTF_8));

      // Encode signature as Base64
      signature = Base64.getEncoder().encodeToString(hash);
    }

    return signature;
  }

  /**
   * Opens an HTTP connection to the supplied URL with default timeouts
   *
   * @param u
   *          URL to connect to
   * @param theRequestMethod
   *          Request method (GET, POST) to use to open the HTTP connection
   * @return HttpURLConnection object representing the connection, may be null
   * @throws ApplicationException
   *           Thrown if an error occurs
   */
  public static HttpURLConnection getHttpURLConnection(final URL u, final String theRequestMethod) throws ApplicationException
  {
    // This uses a 10-second connect timeout and a 10-second read timeout.
    return getHttpURLConnection(u, theRequestMethod, TIMEOUT_CONNECTION_SECONDS, TIMEOUT_READ_SECONDS, null);
  }

  /**
   * Overload method of getHttpURLConnection() without timeout parameters
   *
   * @param u
   *          URL to connect to
   * @param theRequestMethod
   *          Request method (GET, POST) to use to open the HTTP connection
   * @param rc
   *          Web request configurator object, enabling the caller to configure
   *          the HTTP request associated with the connection. May be null if not
   *          required.
   * @return HttpURLConnection object representing the connection, may be null
   * @throws ApplicationException
   *           Thrown if an error occurs
   */
  public static HttpURLConnection getHttpURLConnection(final URL u, final String theRequestMethod, final WebRequestConfig rc) throws ApplicationException
  {
    return getHttpURLConnection(u, theRequestMethod, TIMEOUT_CONNECTION_SECONDS, TIMEOUT_READ_SECONDS, rc);
  }

  /**
   * Opens an HTTP connection to the supplied URL
   *
   * @param u
   *          URL to connect to
   * @param theRequestMethod
   *          Request method (GET, POST) to use to open the HTTP connection
   * @param theTimeoutConnectionSecs
   *          Connection timeout, in seconds
   * @param theTimeoutReadSecs
   *          Read timeout, in seconds
   * @param rc
   *          Web request configurator object, enabling the caller to configure
   *          the HTTP request associated with the connection. May be null if not
   *          required.
   * @return HttpURLConnection object representing the connection, may be null
   * @throws ApplicationException
   *           Thrown if an error occurs
   */
  public static HttpURLConnection getHttpURLConnection(final URL u, final String theRequestMethod, final int theTimeoutConnectionSecs,
      final int theTimeoutReadSecs, final WebRequestConfig rc) throws ApplicationException
  {
    HttpURLConnection huc = null;

    try
    {
      // Open connection
      huc = (HttpURLConnection) u.openConnection(Proxy.NO_PROXY);
      huc.setRequestMethod(theRequestMethod);
      huc.setAllowUserInteraction(false);
      huc.setDoInput(true);
      // Only POST enables the output stream, so a caller cannot write a body for other methods.
      huc.setDoOutput(theRequestMethod.equalsIgnoreCase("POST") ? true : false);
      // The seconds are converted to the milliseconds HttpURLConnection expects, for example 10
      // becomes 10000.
      huc.setConnectTimeout(theTimeoutConnectionSecs * 1000);
      huc.setReadTimeout(theTimeoutReadSecs * 1000);
      huc.setUseCaches(false);

      // Configure the request as required, if supplied
      if (rc != null)
      {
        // The configurator runs before connect(), because request headers and properties cannot be
        // changed after connecting.
        rc.configure(huc);
      }

      // Connect
      Util_Logger.debug(logger, "HTTP request to: " + u.toString());
      huc.connect();

    }
    catch (final Exception e)
    {
      if (huc != null)
      {
        // On failure the connection is closed and null is returned, so callers must check for null
        // before reading.
        huc.disconnect();
      }

      // Return null
      huc = null;

      Util_Logger.error(logger, "Error connecting to HTTP URL " + u.toString() + ": " + e.getMessage(), e);
    }

    return huc;
  }

  /**
   * Reads HTTP response from supplied connection object
   *
   * @param huc
   *          HttpURLConnection to read contents from
   * @return WebHttpResponse containing response data
   * @throws IOException
   *           Thrown if an error occurs reading from the connection
   */
  @SuppressFBWarnings(value = "DM_STRING_CTOR", justification = "Avoid holding object references")
  public static WebHttpResponse readResponse(final HttpURLConnection huc) throws IOException
  {
    // Initialise response
    final WebHttpResponse response = new WebHttpResponse();
    // getResponseCode() sends the request if it has not been sent yet, and may throw IOException.
    response.ReturnCode = huc.getResponseCode();
    if (!Util.isBlank(huc.getContentType()))
    {
      // Content type is defined, store locally
      response.ContentType = new String(huc.getContentType());
    }

    if (response.ReturnCode >= 200 && response.ReturnCode < 300)
    {
      // All ok, read OK stream
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(huc.getInputStream())))
      {
        // Read incoming HTTP response
        response.Body = reader.lines().collect(Collectors.joining("\n"));
      }
    }
    else
    {
      // Error, read error stream if there is one
      final InputStream errorStream = huc.getErrorStream();
      if (errorStream != null)
      {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream)))
        {
          // Read incoming HTTP response
          response.Body = reader.lines().collect(Collectors.joining("\n"));
        }
      }

      // The status message is used when there is no error stream or it is empty. It can itself be
      // null.
      if (Util.isBlank(response.Body))
      {
        // Not data returned, e.g. inaccessible host, so use error message instead
        response.Body = huc.getResponseMessage();
      }
    }

    Util_Logger.debug(logger, "HTTP response body: " + response.Body);

    return response;
  }

  /**
   * Encodes the passed in URL into an encoded URL with charset UTF-8
   *
   * @param theURL
   *          URL to encode
   * @return Encoded URL
   * @throws Exception
   *           Thrown if an error occurs
   */
  public static String encode(final String theURL) throws Exception
  {
    // URLEncoder applies form encoding, so spaces become "+" and "/" becomes "%2F". It suits
    // single values, not whole URLs.
    return URLEncoder.encode(theURL, StandardCharsets.UTF_8.toString());
  }
}
