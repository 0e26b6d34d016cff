package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Authentication.AuthenticationManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Web handler which processes a URI request to load/invoke any matching REST API endpoint annotation in the
 * handlers registered with the {@link WebServer}.
 */
public class WebHandlerAPI extends WebHandlerBase
{
  public static final int   MAX_METHOD_PARAMS   = 7;                          // Maximum number of parameters per web handler method
  public static final String POST_BODY          = "_body";                    // Used to pass request body content into the request parameters

  private static Logger logger = LoggerFactory.getLogger (WebHandlerAPI.class);

  /**
   * Class to encapsulate the identified request handler, it's service method and the request specific parameters
   */
  @SuppressFBWarnings(value="SIC_INNER_SHOULD_BE_STATIC",
                      justification="Cannot be a static class")
  private class WebRequest
  {
    public WebHandlerAPIWrapper        wrapper     = null;                    // Wrapper class which wraps the matching web handler
    public WebExecutionParams          execParams  = null;                    // The parameters for the web service at the run-time invocation
    public WebHandlerAPIWrapperMethod  exec        = null;                    // The wrapper for the service method matching the request

    /**
     * Gets the specified run-time argument value from the {@link #execParams} structure, validates against
     * the value type and any validator constraints
     * @param theIdx Argument index
     * @return Validated argument value
     * @throws WebParamException Invalid argument value or detected defect in handler method
     */
    public Object getParam (int theIdx) throws WebParamException, IllegalArgumentException
    {
      Object o = null;

      Util_Logger.debug (logger, "Resolving parameter [" + theIdx + "]");
      WebParamValidationConfig config = exec.methodParams.get (theIdx);                // I have already validated some things about the configuration in the handler constructor
      // A blank or absent request value falls back to the annotation default. If both are blank,
      // an optional parameter is passed as null, and a mandatory one aborts the request.
      String v = Util.isBlank (execParams.Params.get (config.getSource()), config.getDefaultValue());

      Util_Logger.debug (logger, "Raw value of [" + config.getSource() + "] is [" + v + "]");
      // Validation converts the raw string to the declared Java type, so the returned object must
      // match the method parameter at this index.
      if (v != null) o = WebParameterHelper.validateParam (v, config);
      else if (config.isMandatory()) throw new IllegalArgumentException ("Missing mandatory parameter [" + config.getSource() + "], aborting request");

      return o;
    }

    public int getNoParams() {return this.exec.methodParams.size();}
  };

  /**
   * Class to hold authentication mode and data from a request header
   *
   */
  @SuppressFBWarnings(value="SIC_INNER_SHOULD_BE_STATIC",
                      justification="Cannot be a static class")
  private class WebAuth
  {
    public String AuthMethod; // The authentication method: BEARER or HMAC
    public String AuthDetail; // The authentication detail: the Token value, or the HMAC signature
  }

  /**
   * @param theExchange HTTP servlet request
   * @return The authentication details from the HTTP request header
   */
  private WebAuth getWebAuth (HttpExchange theExchange)
  {
    WebAuth wa = new WebAuth();

    // Only the first AUTHORIZATION header is read. It must hold exactly two space-separated parts,
    // for example "Bearer abc123". Any other shape leaves both fields null, and validation later
    // rejects it.
    String a = theExchange.getRequestHeaders().getFirst ("AUTHORIZATION");
    if (!Util.isBlank (a))
    {
      String[] ar = a.split (" ");
      // A value containing extra spaces, such as "Bearer a b", splits into three parts and is
      // treated as missing.
      if (ar != null && ar.length == 2) {wa.AuthMethod = ar[0]; wa.AuthDetail = ar[1];}
    }

    return wa;
  }
  /**
   * Resolves an API request URI to the instantiated class service handler and matching method signature
   * @param theExchange Injected exchange which wraps the API request and response
   * @return If a matching service method was found returns a WebRequest object, which wraps the handler instance
   *         object and matching method object
   * @throws Exception If a detectable defect is found in a web service declaration
   */
  private WebRequest resolveRequest (HttpExchange theExchange, String theRequestBody) throws Exception
  {
    WebRequest req = null;

    String path = theExchange.getRequestURI().getPath();
    String requestType = theExchange.getRequestMethod();
    // The split drops trailing empty elements, so "/a/b/" and "/a/b" give the same parts. Leading
    // and inner empty elements are kept.
    String[] pathParts = path.toString().split ("/"); // TODO r/e Don't strip empty elements, required to distinguish between /blah/blah/blah	  and /blah/blah////blah

    Util_Logger.info (logger, "Received " + requestType + " request at " + path + " from " + theExchange.getRemoteAddress().getHostString());

    WebServer ws = WebServer.getInstance();
    // The query string is re-parsed here, and the body is stored under POST_BODY. A query
    // parameter named "_body" is overwritten when a body is present.
    Map<String, String> reqParams = WebHelper.queryStringToMap (theExchange.getRequestURI().getQuery());
    if (!Util.isBlank (theRequestBody)) reqParams.put (POST_BODY, theRequestBody);

    // Every handler's methods for this HTTP verb are scanned. The best match wins: first the
    // longest URI pattern, then the most literal (non-parameter) path elements.
    for (WebHandlerAPIWrapper handler : ws.itsHandlers.values())
    {
      List<WebHandlerAPIWrapperMethod> methods = handler.getMethods (requestType);
      if (methods == null) continue;

      for (WebHandlerAPIWrapperMethod method : methods)
      {
        Util_Logger.debug (logger, "Checking signature for method [" + method.method.getName() + "] with path [" + method.getPath() + "]");

        WebExecutionParams execParams = method.matches (pathParts, reqParams);
        if (execParams.Matches)
        {
          Util_Logger.debug (logger, "Detected method [" + method.method.getName() + "] matches API request");

          // Multiple possible matches... find a matching handler with the most number of long-form path elements e.g.
          // /blah/{blah1}/{blah2} vs /blah/blah1/blah2
          if (req == null)
          {
            req = new WebRequest();
            req.exec = method;
            req.wrapper = handler;
            req.execParams = execParams;
          }
          else if (method.URIParts.length > req.exec.URIParts.length)
          {
            req.exec = method;
            req.wrapper = handler;
            req.execParams = execParams;
          }
          else if (method.URIParts.length == req.exec.URIParts.length)
          {
            // For equal lengths, more literal matches win. For example, /a/b/{c} beats /a/{b}/{c}
            // for the request /a/b/x.
            int t1 = method.getNonParameterURICountMatch (pathParts);
            int t2 = req.exec.getNonParameterURICountMatch (pathParts);

            if (t1 > t2)
            {
              req.exec = method;
              req.wrapper = handler;
              req.execParams = execParams;
            }
            else if (t1 == t2) throw new IOException ("Detected duplicated web service API specification for path [" + path + "] in handlers [" + handler.Handler.getName() + "." + method.method.getName() + " , " + req.wrapper.Handler.getName() + "." + req.exec.method.getName() + "]");
          }
        }
      }
    }

    // A null result means no handler matched. The caller turns it into a 404.
    if (req == null) Util_Logger.warning (logger, "Detected API request on URI [" + path + "] with no matching handler, aborting request");
    else Util_Logger.debug (logger, "Resolved request on URI [" + path + "] to handler [" + req.wrapper.Handler.getName() + "." + req.exec.method.getName() + " with " + req.exec.methodParams.size() + " parameters]");

    return req;
  }

  /**
   * Validates the HTTP request authentication requirement.  Uses annotations in the target service method
   * @param exchange Exchange object encapsulates the HTTP servlet request and response
   * @param req The target service method and parameters identified from {@link #resolveRequest(HttpExchange, String)}
   * @return true if request has valid authentication details in the header
   */
  private boolean validateRequest (HttpExchange exchange, String theRequestBody, WebRequest req)
  {
    boolean ret = false;

    try
    {
      // PUBLIC endpoints skip all header checks.
      if (req.exec.auth == WebSecurityAuthenticationEnum.PUBLIC) ret = true;
      else
      {
        WebAuth wa = getWebAuth (exchange);

        // Get API key and validate using HMAC
        String apiKey = WebServer.getInstance().getConfig().API_KEY;
        AuthenticationManager authMgr = AuthenticationManager.getInstance ();

        // Datatest for edge cases where authentication is not enabled, but the content is annotated as private
        if (!authMgr.isEnabled() && Util.isBlank (apiKey)) ret = true;
        else
        {
          // From here on, both parts of the AUTHORIZATION header are required.
          if (Util.isBlank (wa.AuthDetail)) throw new Exception ("Missing authentication detail in request header");
          if (Util.isBlank (wa.AuthMethod)) throw new Exception ("Missing authentication type in request header");

          // Check if this is a Bearer Token request
          if (wa.AuthMethod.equalsIgnoreCase("BEARER"))
          {
            ret = false;

            // Without any AuthContext, a valid token alone authorises the call. Otherwise, the
            // context value is taken from the URI path, except for admin-only endpoints, which
            // pass a null context.
            if (authMgr.validateToken (wa.AuthDetail))
            {
              // If no detailed authorisation configuration for this endpoint the user is authorised
              if (Util.isBlank (req.exec.AuthContext)) ret = true;
              else
              {
                String ctxData = null;
                if (!req.exec.AdminAccessOnly)
                {
                  String[] uriParams = exchange.getRequestURI().getPath().toString().split ("/");

                  ctxData = req.exec.getAuthContextURLParameter (uriParams);
                  // The context parameter not being found in the path is treated as a handler
                  // configuration error and denies the request.
                  if (Util.isBlank (ctxData)) {Util_Logger.errorNoRaise (logger, "Unable to identify secuity context parameter [" + req.exec.AuthContext + "] from web handler " + req.wrapper.Handler.toString()); throw new Exception ("Internal system error");}
                }

                ret = authMgr.checkAuthorisation (wa.AuthDetail, exchange.getRequestURI().toString(), req.exec.AdminAccessOnly, ctxData, req.exec.action);
              }
            }
          }
          else if (wa.AuthMethod.equalsIgnoreCase("HMAC"))
          {
            Mac hmac = Mac.getInstance("HmacSHA256");
            // The API key bytes use the platform default charset.
            hmac.init (new SecretKeySpec (apiKey.getBytes(), "HmacSHA256"));

            // The HMAC scheme requires X-TIMESTAMP as an integer string. A non-numeric or missing
            // value denies the request.
            Long timeStamp = -1L;

            // Read in the timestamp from the header
            String st = exchange.getRequestHeaders().getFirst ("X-TIMESTAMP");
            if (Util.isBlank (st)) throw new Exception ("Missing request header X-TIMESTAMP");
            if (!Util.isInteger (st)) throw new Exception ("Invalid request header value for X-TIMESTAMP");
            timeStamp = Long.parseLong (st);

            // A mismatch or drift failure throws, so reaching the next line means the signature
            // was accepted.
            validateRequest2 (wa.AuthDetail, WebServer.getInstance().getConfig().getHttpProtocol(), apiKey, exchange, theRequestBody, timeStamp);

            ret = true;
          }
          else throw new Exception ("Unknown authentication type [" + wa.AuthMethod + "] in request header");
        }
      }
    }
    catch (Exception e) {ret = false; Util_Logger.warning (logger, "Error validating web request: " + e.getMessage(), e);}

    return ret;
  }

  /**
   * Checks the HMAC signature of the request and the timestamp drift tolerance
   */
  private static void validateRequest2 (String theHMACSignature, boolean theServerHttpProtocolEnabled, String theAPIKey, HttpExchange theExchange, String theRequestBody, long theTimeStamp) throws Exception
  {
    // Reached only with a non-blank signature from validateRequest. The message text does not
    // match this check.
    if (Util.isBlank (theHMACSignature)) throw new Exception ("Missing request header X-TIMESTAMP");

    String protocol = "https";
    if (theServerHttpProtocolEnabled) protocol = "http";
    // The URL is rebuilt from the Host header and the raw request URI, so the client must sign
    // exactly that URL, with the scheme chosen by server configuration.
    String sig = WebHelper.signRequest (theAPIKey, new URL (protocol + "://" + theExchange.getRequestHeaders().getFirst ("Host") + theExchange.getRequestURI()), theRequestBody, theTimeStamp);

    // Check the hash of the request is identical to the hash detail that was sent
    if (!theHMACSignature.equals (sig)) throw new Exception ("Invalid request signature");

    // Drift tolerance is enabled - test if the timestamp is outside the tolerated window
    Integer driftTolerance = WebServer.getInstance().getConfig().TimeDriftToleranceSeconds;
    // A null tolerance disables the drift check entirely. The timestamp is in milliseconds since
    // the epoch.
    if (driftTolerance != null)
    {
      Date curTime = new Date();
      // Integer division truncates toward zero. For example, a tolerance of 30 accepts a
      // difference of up to 30999 ms.
      if (Math.abs ((theTimeStamp - curTime.getTime()) / 1000) > driftTolerance) throw new Exception ("Invalid timestamp exceeds drift threshold of " + driftTolerance.toString() + " seconds");
    }
  }


  /***
   * @see au.com.dorrodor.Common.Web.WebHandlerBase#processRequest(com.sun.net.httpserver.HttpExchange, java.lang.String)
   */
  @Override
  public void processRequest (HttpExchange theExchange, String theRequestBody)
  {
    // These defaults are what the client gets if resolving throws, for example on a duplicate API
    // specification.
    int httpCode = HttpURLConnection.HTTP_UNAVAILABLE;
    String status = "Internal server error";
    String contentType = WebContent.MediaType.TEXT_PLAIN.toString(); // Easier than attempting to parse service annotation returns type

    boolean headersSent = false;

    WebRequest request = null;
    String reqType = theExchange.getRequestMethod();
    String reqURI = theExchange.getRequestURI().getPath();

    // Detect and associate the URI with the managing handler, its method and paramters
    try {request = resolveRequest (theExchange, theRequestBody); headersSent = true;} catch (Exception e) {Util_Logger.errorNoRaise (logger, "Error resolving URL request: " + e.getMessage(), e);}
    if (headersSent)
    {
      if (request == null) {httpCode = HttpURLConnection.HTTP_NOT_FOUND; contentType = WebContent.MediaType.TEXT_PLAIN.toString();         status = "Invalid URL for " + reqType + " at " + reqURI; Util_Logger.errorNoRaise (logger, status + " requested by " + theExchange.getRemoteAddress().getHostString());}
      else if (!validateRequest (theExchange, theRequestBody, request)) {httpCode = HttpURLConnection.HTTP_FORBIDDEN; contentType = WebContent.MediaType.TEXT_PLAIN.toString();  status = "403 (Forbidden)";}
      else
      {
        // Execute the handler and execute the access method defined by the service method
        try
        {
          Map<String, String> reqURLParams = WebHelper.queryStringToMap (theExchange.getRequestURI().getQuery());

          // Instantiate the handler
          Object inst = request.wrapper.Handler.getDeclaredConstructor().newInstance();

          // Inject the request URI value
          if (request.wrapper.fieldURL != null)
          {
            // setAccessible allows injection into private fields, including inherited ones.
            request.wrapper.fieldURL.setAccessible(true);
            request.wrapper.fieldURL.set (inst, reqURI);
          }

          // Inject the request parameters
          if (request.wrapper.fieldParams != null)
          {
            request.wrapper.fieldParams.setAccessible (true);
            request.wrapper.fieldParams.set (inst, reqURLParams);
          }

          // Inject the UUID from the HTTP header
          if (request.wrapper.fieldUUID != null)
          {
            // X-UUID may be absent, in which case null is injected.
            String uuid = theExchange.getRequestHeaders().getFirst ("X-UUID");
            request.wrapper.fieldUUID.setAccessible (true);
            request.wrapper.fieldUUID.set (inst, uuid);
          }

          // Inject the SessionKey from the BEARER token
          if (request.wrapper.fieldSessionKey != null)
          {
            // The raw AUTHORIZATION detail is injected for any auth method, including an HMAC
            // signature, or null when the header is malformed.
            WebAuth wa = getWebAuth (theExchange);
            request.wrapper.fieldSessionKey.setAccessible (true);
            request.wrapper.fieldSessionKey.set (inst, wa.AuthDetail);
          }

          // This may be null when the method has no WebContent annotation, in which case no
          // Content-Type header is sent.
          contentType = request.exec.contentType;

          // The branch count must equal MAX_METHOD_PARAMS. The wrapper rejects larger methods at
          // startup. The handler's return value becomes the response body.
          if (request.getNoParams() == 0) status = (String) request.exec.method.invoke (inst);                                                                                                                                                      // No parameters
          else if (request.getNoParams() == 1) status = (String) request.exec.method.invoke (inst, request.getParam (0));                                                                                                                           // One parameter
          else if (request.getNoParams() == 2) status = (String) request.exec.method.invoke (inst, request.getParam (0), request.getParam (1));                                                                                                     // Two parameters
          else if (request.getNoParams() == 3) status = (String) request.exec.method.invoke (inst, request.getParam (0), request.getParam (1), request.getParam (2));                                                                              // Three parameters
          else if (request.getNoParams() == 4) status = (String) request.exec.method.invoke (inst, request.getParam (0), request.getParam (1), request.getParam (2), request.getParam (3));                                                         // Four parameters
          else if (request.getNoParams() == 5) status = (String) request.exec.method.invoke (inst, request.getParam (0), request.getParam (1), request.getParam (2), request.getParam (3), request.getParam (4));                                    // Five parameters
          else if (request.getNoParams() == 6) status = (String) request.exec.method.invoke (inst, request.getParam (0), request.getParam (1), request.getParam (2), request.getParam (3), request.getParam (4), request.getParam (5));               // Six parameters
          else if (request.getNoParams() == 7) status = (String) request.exec.method.invoke (inst, request.getParam (0), request.getParam (1), request.getParam (2), request.getParam (3), request.getParam (4), request.getParam (5), request.getParam (6));  // Seven parameters
          else throw new Exception ("Internal error, unable to invoke handler with > " + MAX_METHOD_PARAMS + " arguments"); // Should never happen

          httpCode = HttpURLConnection.HTTP_OK;
        }
        catch (WebParamException e) {Util_Logger.info (logger,             "Unable to process request in handler " + request.wrapper.getClass().getName() + ": " + e.getMessage()); contentType = WebContent.MediaType.TEXT_PLAIN.toString(); status = "Unable to process request: " + e.getMessage(); httpCode = HttpURLConnection.HTTP_BAD_REQUEST;}
        catch (InvocationTargetException e) {Util_Logger.errorNoRaise (logger, "Error in Web Handler: " + e.getCause().getMessage(), new Exception (e.getCause())); contentType = WebContent.MediaType.TEXT_PLAIN.toString(); String s1 = "Error processing request: "; String s2 = e.getCause().getMessage(); if (s2 != null && s2.startsWith (s1)) status = s2; else status = s1 + s2;}
        catch (Exception e)             {Util_Logger.errorNoRaise (logger, "Error in Web Handler: " + e.getMessage(), e);                                       contentType = WebContent.MediaType.TEXT_PLAIN.toString(); status = "Internal server error: " + e.getMessage()           ; httpCode = HttpURLConnection.HTTP_UNAVAILABLE;}
      }
    }

    // Write out the response
    try
    {
      Headers h = theExchange.getResponseHeaders();
      // Enum-style names are turned into MIME form by replacing underscores, so a value like
      // text_plain becomes text/plain.
      if (!Util.isBlank (contentType)) h.add ("Content-Type", contentType.replace ('_', '/'));
      if (status == null) status = "";
      outputResponse (theExchange, h, httpCode, status);
    }
    catch (Exception e) {Util_Logger.errorNoRaise (logger, "Error writing HTTP response: " + e.getMessage(), e);}
  }
}
