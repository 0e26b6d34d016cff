/*
 * Sends HTTP and HTTPS requests through HttpURLConnection and opens WebSocket sessions through the
 * java.net.http client, with optional proxy, timeouts, client-certificate SSL and an
 * authentication provider. A caller configures an instance with the chained setters and then calls
 * send, which lets the auth provider adjust the request and dispatches by method to
 * doOperationRead or doOperationWrite. Both build a connection with getHttpURLConnection, let the
 * auth provider rewrite the URL and add credentials, tag the request with the optional UUID, and
 * turn the reply into a WebHttpResponse with readResponse. Failures during a transfer are logged
 * and come back as a null response rather than an exception.
 */
package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Certificate.CertificateManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Zip.ZipUtilities;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//*****************************************************************************
// A webclient which is able to download data from a HTTP or HTTPS service (with or without client side certificates)
//*****************************************************************************
public class WebClient {

   private static Logger logger = LoggerFactory.getLogger(WebClient.class);

   /**
    * Null means connections open with Proxy.NO_PROXY, bypassing any JVM-wide proxy settings.
    */
   private Proxy                 itsProxy;
   /**
    * Both timeouts are in seconds; null leaves the connection's default timeout in place.
    */
   private Integer               itsTimeoutConnectionSecs;
   private Integer               itsTimeoutTransferSecs;
   /**
    * When set, sent as the X-UUID header on every HTTP request so the endpoint can trace it.
    */
   private UUID                  itsUUID;
   /**
    * Must be set before send, which calls it without a null check; connectToWebSocket skips it
    * when null.
    */
   private WebClientAuthInt      itsAuthProvider;
   /**
    * When false, HTTPS and wss connections use the SSL context held by CertificateManager, which
    * carries the client certificate.
    */
   private boolean               itsUseDefaultSSLContext = true; // Default to the JRE SSL context

   //*****************************************************************************
   public static WebClient builder() {
      // There is no separate build step: the setters configure this instance in place and return
      // it.
      return new WebClient();
   }

   //*****************************************************************************
   public WebClient setTimeoutConnectionSecs(Integer theTimeoutConnectionSecs) {
      itsTimeoutConnectionSecs = theTimeoutConnectionSecs;
      return this;
   }

   //*****************************************************************************
   public WebClient setTimeoutTransferSecs(Integer theTimeoutTransferSecs) {
      itsTimeoutTransferSecs = theTimeoutTransferSecs;
      return this;
   }

   //*****************************************************************************
   public WebClient setProxy(String theProxyAddress, Integer theProxyPort) {
      // Build the proxy used when opening connections
      if (! Util.isBlank(theProxyAddress)) {
         // A blank address leaves any earlier proxy unchanged; the port is unboxed here, so it
         // must be non-null whenever an address is given.
         InetSocketAddress aProxyAddress = new InetSocketAddress(theProxyAddress, theProxyPort);
         itsProxy = new Proxy(Proxy.Type.HTTP, aProxyAddress);
      }
      return this;
   }

   //*****************************************************************************
   @SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "Class is consumed by trusted code")
   public WebClient setProxy(Proxy theProxy) {
      // connectToWebSocket casts this proxy's address to InetSocketAddress.
      itsProxy = theProxy;
      return this;
   }

   //*****************************************************************************
   public WebClient setUseDefaultSSLContext(boolean theUseDefaultSSLContext) {
     itsUseDefaultSSLContext = theUseDefaultSSLContext;
     return this;
   }
   
   //*****************************************************************************
   public UUID getUUID() {
      return itsUUID;
   }

   //*****************************************************************************
   public void setUUID(UUID theUUID) {
      itsUUID = theUUID;
   }

   //*****************************************************************************
   @SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "Method is consumed by trusted code")
   public WebClient setAuthProvider(WebClientAuthInt theAuthProvider) {
      itsAuthProvider = theAuthProvider;
      return this;
   }

   //*****************************************************************************
   public HttpURLConnection getHttpURLConnection(String theRequestMethod, URL u, Map<String, String> theRequestHeaderValues) throws ApplicationException {
      // Opens, but does not connect, a configured connection: method, no caching, output enabled
      // only for POST and PUT, timeouts, SSL socket factory and caller headers. Any failure is
      // logged and yields null instead of an exception, so callers must cope with a null
      // connection.
      HttpURLConnection huc = null;

      try {
         // Some API communication requires a Client Certificate (ie 2 way communication with Certificate validation at both ends of the communication)
         // The SSLContext has the previously loaded and populated Client Certificate and can be passed to the HttpsURLConnection
   
         boolean anHttps = u.getProtocol().equalsIgnoreCase("https");
   
         // The HTTPS cast lets the client-certificate socket factory be set further down.
         if (anHttps) {
            if (itsProxy == null) {
               huc =  (HttpsURLConnection) u.openConnection(Proxy.NO_PROXY);
            } else {
               huc =  (HttpsURLConnection) u.openConnection(itsProxy);
            }
         } else {
            if (itsProxy == null) {
               huc = (HttpURLConnection) u.openConnection(Proxy.NO_PROXY);
            } else {
               huc = (HttpURLConnection) u.openConnection(itsProxy);
            }
         }
   
         huc.setRequestMethod (theRequestMethod);
         huc.setAllowUserInteraction (false);
         huc.setDoInput (true);
         huc.setDoOutput (theRequestMethod.equalsIgnoreCase("POST") || theRequestMethod.equalsIgnoreCase("PUT"));
   
         // Set the timeout for the connect operation if one was specified
         if (itsTimeoutConnectionSecs != null) {
            // For example 30 seconds becomes 30000 ms.
            huc.setConnectTimeout (itsTimeoutConnectionSecs * 1000); // Convert seconds to milliseconds
         }
   
         // Set the timeout for the transfer operation if one was specified
         if (itsTimeoutTransferSecs != null) {
            huc.setReadTimeout (itsTimeoutTransferSecs * 1000); // Convert seconds to milliseconds
         }
   
         huc.setUseCaches (false);
   
         if (anHttps) {
            // Unless disabled, HTTPS uses the JRE's default stores; otherwise CertificateManager's
            // context supplies the client certificate for two-way TLS.
            if (itsUseDefaultSSLContext) {
               Util_Logger.debug(logger, "Using default JRE key store to connect to: " + u.getPath());
            } else {
               Util_Logger.debug(logger, "Using client key store to connect to: " + u.getPath());
               SSLContext aSslContext = CertificateManager.getInstance().getSslContext();
               ((HttpsURLConnection) huc).setSSLSocketFactory(aSslContext.getSocketFactory());
            }
         }
   
         if (theRequestHeaderValues != null) {
            for (Map.Entry<String, String> aHeaderValue : theRequestHeaderValues.entrySet()) {
               // Headers are added, not replaced, so a name that is already present gets a second
               // value; they go on now because request properties cannot change once the
               // connection opens.
               huc.addRequestProperty(aHeaderValue.getKey(), aHeaderValue.getValue());
            }
         }
      } catch (Exception e) {
         // Releases a half-configured connection before null is returned.
         if (huc != null) { huc.disconnect(); }
         huc = null;
         Util_Logger.error(logger, e, "Error connecting to HTTP URL " + u.toString() + ": " + e.getMessage());
      }

      return huc;
   }

   //*****************************************************************************
   @SuppressFBWarnings(value = "DM_STRING_CTOR", justification = "Avoid holding object references")
   public WebHttpResponse readResponse(HttpURLConnection huc, File f) throws IOException {
      // Reads status, content type, headers and body; asking for the response code opens the
      // connection if it is not open yet. Only status 200 counts as success, with its body going
      // to f when given and into Body otherwise; every other status, 201 and 204 included, takes
      // the error branch.
      WebHttpResponse aResponse = new WebHttpResponse();
      aResponse.ReturnCode = huc.getResponseCode();

      if (! Util.isBlank(huc.getContentType())) {
         aResponse.ContentType = new String(huc.getContentType());
      }

      String aContentEncoding = huc.getContentEncoding();

      if (huc.getHeaderFields() != null) {

         // Populate the HTTP response headers
         for (String aHeader : huc.getHeaderFields().keySet()) {
            // getHeaderField returns only the last value of a repeated header such as Set-Cookie,
            // and entries with a blank name or value are skipped.
            String aValue = huc.getHeaderField(aHeader);

            if ((!Util.isBlank(aHeader)) && (!Util.isBlank(aValue))) {
               aResponse.responseHeaders.put(aHeader, aValue);
            }
         }
      }

      if (huc.getResponseCode() == HttpURLConnection.HTTP_OK) {
         // Handle the response content

         if (f != null) {
            // With a file, the body streams to disk and replaces any existing file; gzip content
            // is decompressed on the way, and any other encoding throws before the file is
            // written.
            if (Util.isBlank(aContentEncoding)) {
               try (InputStream aStream = huc.getInputStream()) {
                  // Save the file to disk
                  Files.copy(aStream, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
               }
            } else if (aContentEncoding.equalsIgnoreCase("gzip")) {
               try (InputStream aStream = new GZIPInputStream(huc.getInputStream())) {
                 // Save the file to disk
                 Files.copy(aStream, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
               }
            } else {
               throw new IOException ("Unsupported Content-Encoding in web response [" + aContentEncoding + "]");
            }
         } else {
            // Handle normal text response

            if (Util.isBlank(aContentEncoding)) {
               // Decoded with the platform default charset, keeping line breaks exactly as sent.
               aResponse.Body = new String(huc.getInputStream().readAllBytes());
            } else if (aContentEncoding.equalsIgnoreCase("gzip")) {
               try (BufferedReader br = new BufferedReader(new InputStreamReader(new GZIPInputStream(huc.getInputStream())))) {
                  // Joining lines with \n turns CRLF into LF and drops a final newline, so a gzip
                  // body can differ slightly from the decompressed bytes.
                  aResponse.Body = br.lines().collect(Collectors.joining("\n"));
               }
            } else {
               throw new IOException ("Unsupported Content-Encoding in web response [" + aContentEncoding + "]");
            }
         }

      } else {  // Response code is not HTTP 200
         // Read error stream but handle inputStream as well

         if (huc.getErrorStream() != null) {
            // Error bodies are read as plain text, whatever the Content-Encoding.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(huc.getErrorStream()))) {
               aResponse.Body = br.lines().collect(Collectors.joining("\n"));
            }
         }

         // For error codes getInputStream usually throws IOException: the reply then has no body.
         if (Util.isBlank(aResponse.Body)) {
            // This catches non-200 successes: for a 201 the error stream is null and the body is
            // read here, while for a 404 this throws and the body stays blank.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(huc.getInputStream()))) {
               aResponse.Body = br.lines().collect(Collectors.joining("\n"));
            } catch (IOException e) { /* no body */ }
         }

         if (Util.isBlank(aResponse.Body)) {
            // Last resort: the status text, such as Not Found for a 404, becomes the body.
            aResponse.Body = huc.getResponseMessage();
         }
      }

      return aResponse;
   }

   //*****************************************************************************
   public WebHttpResponse send(String theURL, WebClientRequest r) throws ApplicationException {
      // With no body, a POST or PUT is sent without Content-Length or payload.
      return send(theURL, r, (byte[])null);
   }

   //*****************************************************************************
   public WebHttpResponse send(String theURL, WebClientRequest r, String theBody) throws ApplicationException {
      // The string is encoded with the platform default charset.
      return send(theURL, r, (theBody != null) ? theBody.getBytes() : null);
   }

   //*****************************************************************************
   public WebHttpResponse send(String theURL, WebClientRequest r, byte[] theBody) throws ApplicationException {
      WebHttpResponse aRetn = null;

      // Rejects a null request or blank method, lets the auth provider add its request parameters,
      // then dispatches on the upper-cased method, so get and GET behave the same.
      if (r == null)                   { throw new IllegalArgumentException("Missing request parameter");       }
      if (Util.isBlank(r.getMethod())) { throw new IllegalArgumentException("Missing request method");          }

      itsAuthProvider.addRequestParams(r);

      String anHttpMethod = r.getMethod().toUpperCase();
      switch (anHttpMethod) {
         case "GET":
            aRetn = doOperationRead(theURL, anHttpMethod, r.getHeaderVariables(), r.getFile(), r.getIsSensitive());
            break;
         case "PUT":
         case "POST":
            aRetn = doOperationWrite(theURL, anHttpMethod, r.getHeaderVariables(), r.getContentType(), theBody, r.getIsSensitive());
            break;
         case "DELETE":
         case "HEAD":
            // Only GET may stream to the request's file; DELETE and HEAD always read the body into
            // memory.
            aRetn = doOperationRead(theURL, anHttpMethod, r.getHeaderVariables(), null, r.getIsSensitive());
            break;
         default:
            // Any other method, such as PATCH, is rejected before a connection is made.
            throw new IllegalArgumentException("Unsupported http request operation [" + r.getMethod() + "']");
      }

      return aRetn;
   }

   //*****************************************************************************
   private WebHttpResponse doOperationRead(String theURL, String theRequestMethod, Map<String, String> theRequestHeaderValues, File f, boolean isSensitive) throws ApplicationException {

      Util_Logger.debug(logger, "Getting data from [%s]", theURL);

      WebHttpResponse aRetn = null;
      HttpURLConnection huc = null;

      // Order matters: the auth provider rewrites the URL first, and authentication and X-UUID are
      // added before connect because request properties are fixed once the connection opens. Any
      // exception, including one from a null connection or an unsupported Content-Encoding, is
      // logged and the method returns null.
      try {
         huc = getHttpURLConnection(theRequestMethod, itsAuthProvider.updateURL(theURL), theRequestHeaderValues);
         itsAuthProvider.addAuthentication(huc, null);

         if (itsUUID != null) huc.setRequestProperty("X-UUID", itsUUID.toString());  // Propagate the UUID to the endpoint for end to end tracing

         huc.connect();

         aRetn = readResponse(huc, f);

         huc.disconnect();
      } catch (Exception e) {
         try { if (huc != null) { huc.disconnect(); } } catch (Exception e1) { /* Eat it */ }
         Util_Logger.error(logger, e, "Error transferring HTTP request from " + theURL + ": " + e.getMessage());
      }

      if (aRetn != null && ! Util.isBlank(aRetn.Body)) {
         // For sensitive requests debug shows only the status, and the body appears only at trace
         // level.
         if (isSensitive) {
            Util_Logger.debug(logger, "API response [%d] is received with sensitive data", aRetn.ReturnCode);
            Util_Logger.trace(logger, "API response [%d] body is [%s]", aRetn.ReturnCode, aRetn.Body);
         }
         else {
            Util_Logger.debug(logger, "API response [%d] body is [%s]", aRetn.ReturnCode, aRetn.Body);
         }
      }

      return aRetn;
   }

   //*****************************************************************************
   private WebHttpResponse doOperationWrite(String theURL, String theRequestMethod, Map<String, String> theRequestHeaderValues, String theContentType, byte[] theBody, boolean isSensitive) throws ApplicationException {

      if (theBody != null && isSensitive) {
         // Sensitive payloads only appear at trace level, using the default charset.
         Util_Logger.debug(logger, "Posting data to [%s] with sensitive payload", theURL);
         Util_Logger.trace(logger, "Posting data to [%s] with payload [%s]",     theURL, new String(theBody));
      } else if (theBody != null) {
         Util_Logger.debug(logger, "Posting data to [%s] with payload [%s]",     theURL, new String(theBody));
      } else {
         Util_Logger.debug(logger, "Posting data to [%s] with payload [%s]", theURL, "");
      }

      WebHttpResponse aRetn = null;
      HttpURLConnection huc = null;

      try {
         huc = getHttpURLConnection(theRequestMethod, itsAuthProvider.updateURL(theURL), theRequestHeaderValues);
         // The auth provider sees the uncompressed body before any gzip step.
         itsAuthProvider.addAuthentication(huc, theBody);

         if (itsUUID != null) huc.setRequestProperty("X-UUID", itsUUID.toString());  // Propagate the UUID to the endpoint for end to end tracing

         // Only "gzip" is supported as a Content-Encoding of the request body
         String aEncodingType = null;
         
         // Header names match case-insensitively and the last match wins; the same header was
         // already added to the connection, so the server is told how the body is encoded.
         if (theRequestHeaderValues != null) {
            for (Map.Entry<String, String> aValue : theRequestHeaderValues.entrySet()) {
               if (aValue.getKey().equalsIgnoreCase("Content-Encoding")) {
                  aEncodingType = aValue.getValue();
               }
            }
         }

         // Write the post data
         byte[] aPayload = theBody;

         if (! Util.isBlank(aEncodingType)) {
            // A 1000-byte body that gzips to 300 bytes is sent as 300 bytes with Content-Length
            // 300.
            if (aEncodingType.equalsIgnoreCase("gzip")) {
               try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                  ZipUtilities.gzip(new ByteArrayInputStream(theBody), out);
                  aPayload = out.toByteArray();
               }
            } else {
               // An unsupported encoding stops the request before anything is written; the
               // IOException is caught below and null is returned.
               throw new IOException ("Unsupported Content-Encoding [" + aEncodingType + "] in web POST");
            }
         }
         
         // Content-Type and Content-Length are set before getOutputStream, which opens the
         // connection and fixes the request properties.
         if (! Util.isBlank(theContentType)) {
            huc.setRequestProperty("Content-Type", theContentType);
         }

         if (aPayload != null) {
           huc.setRequestProperty ("Content-Length", Integer.toString(aPayload.length));
           // Writing opens the connection, so the connect call below has no further effect; the
           // response is read only after the whole payload is written.
           huc.getOutputStream().write(aPayload);
         }

         huc.connect();

         // Write responses are always read into Body, never into a file.
         aRetn = readResponse(huc, null);

         huc.disconnect();
      } catch (Exception e) {
         try { if (huc != null) { huc.disconnect(); } } catch (Exception e1) { /* Eat it */ }
         Util_Logger.error(logger, e, "Error transferring data to " + theURL + ": " + e.getMessage());
      }

      if (aRetn != null && ! Util.isBlank(aRetn.Body)) {
         if (isSensitive) {
            Util_Logger.debug(logger, "API response is received with sensitive data");
            Util_Logger.trace(logger, "API response body is " + aRetn.Body);
         }
         else {
            Util_Logger.debug(logger, "API response body is " + aRetn.Body);
         }
      }

      return aRetn;
   }

   //*****************************************************************************
   public WebSocket connectToWebSocket(String theURL, Map<String, String> theHeaderValues, WebSocket.Listener theListener) throws Exception {

      // Builds a fresh HttpClient on each call from the same settings as the HTTP path: the client
      // SSL context only for wss URLs when the default is disabled, the connection timeout and the
      // proxy; the transfer timeout is not applied.
      var builder = HttpClient.newBuilder();

      if (theURL.toLowerCase().startsWith("wss://") && ! itsUseDefaultSSLContext) {
        builder = builder.sslContext(CertificateManager.getInstance().getSslContext());
      }

      if (itsTimeoutConnectionSecs != null) {
         builder = builder.connectTimeout(Duration.ofSeconds(itsTimeoutConnectionSecs));
      }

      if (itsProxy != null) {
        // The cast needs the proxy's address to be an InetSocketAddress, which is what the
        // string-based setProxy creates.
        builder = builder.proxy(ProxySelector.of((InetSocketAddress) itsProxy.address()));
      }
   
      var httpClient = builder.build();
   
      var wsBuilder = httpClient.newWebSocketBuilder();

      if (theHeaderValues != null) {
         for (var aHeader : theHeaderValues.entrySet()) {
            wsBuilder.header(aHeader.getKey(), aHeader.getValue());
         }
      }

      if (itsAuthProvider != null) {
         // Caller headers go first, then the auth provider's, requested with no URL or body; the
         // URL is not passed through updateURL, so a provider that puts its key in the URL adds
         // nothing here.
         for (var aHeader : itsAuthProvider.getAuthenticationHeaders(null, null).entrySet()) {
            wsBuilder.header(aHeader.getKey(), aHeader.getValue());
         }
      }
      
      // join blocks until the handshake finishes; a failed handshake surfaces as an unchecked
      // CompletionException.
      var aWebSocket = wsBuilder.buildAsync(URI.create(theURL), theListener).join();
      
      return aWebSocket;
   }

}  // WebClient
