package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Java.ObjectUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class parses the declared API handler annotated methods and primes internal data structures associated with
 * GET and POST validation and execution.
 */
public final class WebHandlerAPIWrapper
{
  /**
   * Builds this handler's endpoint tables once, at registration time.
   */
  private static Logger logger = LoggerFactory.getLogger (WebHandlerAPIWrapper.class);

  protected Class Handler;                                           // Handler class self reference

  public Field fieldURL;                                             // The request URI value
  public Field fieldParams;                                          // The request parameters
  /**
   * Injected from the X-UUID request header when declared as a String.
   */
  public Field fieldUUID;
  /**
   * Injected with the authorisation detail from the request header when declared as a String.
   */
  public Field fieldSessionKey;

  private Map<String, WebHandlerAPIWrapperMethod> getMethods   = new HashMap<String, WebHandlerAPIWrapperMethod>(); // List of GET annotated methods defined in the handler class
  private Map<String, WebHandlerAPIWrapperMethod> postMethods  = new HashMap<String, WebHandlerAPIWrapperMethod>(); // List of POST annotated methods defined in the handler class

  /**
   * Constructor.  Evaluates the handler class to detect and prime each GET and POST annotated method.  Caters for
   * inherited private fields.
   * @param theHandler The handler class to evaluate
   */
  @SuppressFBWarnings(value="DM_EXIT", justification="Exits if a fatal configuration error is detected")
  public WebHandlerAPIWrapper (Class theHandler)
  {
    // Detect the handler base path if defined
    String rootPath = "";
    // The class-level WebPath is prepended to every method path.
    if (theHandler.isAnnotationPresent (WebPath.class)) rootPath = ((WebPath) theHandler.getAnnotation (WebPath.class)).value();

    boolean isValid = true;

    // Detect each GET and POST method in the handler
    for (Method m : theHandler.getDeclaredMethods())
    {
      WebHandlerAPIWrapperMethod wam = null;

      // A method may carry both WebGET and WebPOST. wam then refers to the POST wrapper for the
      // parameter-count check below.
      if (m.isAnnotationPresent (WebGET.class))
      {
        Util_Logger.debug (logger, "Detected Web API GET endpoint at method " + m.getName ());
        WebGET urlMethod = ((WebGET) m.getAnnotation (WebGET.class));

        wam = new WebHandlerAPIWrapperMethod();
        wam.auth = urlMethod.Authentication ();
        wam.AuthContext = urlMethod.AuthContext();
        wam.AdminAccessOnly = urlMethod.AdminAccessOnly();
        wam.action = urlMethod.Action ();
        wam.method = m;
        wam.setPath (concatPath (rootPath, urlMethod.Path()));
        if (m.isAnnotationPresent (WebContent.class)) wam.contentType = ((WebContent) m.getAnnotation (WebContent.class)).value().toString();

        if (!checkMethodParameters (wam, theHandler)) isValid = false;

        // Check there is no pre-existing path defined e.g. if say /blah is defined for two methods
        if (getMethods.put (wam.getPath(), wam) != null) Util_Logger.errorNoRaise (logger, "Detected duplicate GET path " + wam.getPath() + " in web handler " + theHandler.getName());
      }

      if (m.isAnnotationPresent (WebPOST.class))
      {
        Util_Logger.debug (logger, "Detected Web API POST endpoint at method " + m.getName ());
        WebPOST urlMethod = ((WebPOST) m.getAnnotation (WebPOST.class));

        wam = new WebHandlerAPIWrapperMethod();
        wam.setPath (concatPath (rootPath, urlMethod.Path()));

        wam.auth = urlMethod.Authentication ();
        wam.AuthContext = urlMethod.AuthContext();
        wam.AdminAccessOnly = urlMethod.AdminAccessOnly();
        wam.action = urlMethod.Action ();
        wam.method = m;
        if (m.isAnnotationPresent (WebContent.class)) wam.contentType = ((WebContent) m.getAnnotation (WebContent.class)).value().toString();

        if (!checkMethodParameters (wam, theHandler)) isValid = false;

        // Check there is no pre-existing path defined e.g. if say /blah is defined for two methods
        if (postMethods.put (wam.getPath(), wam) != null) {Util_Logger.errorNoRaise (logger, "Detected duplicate POST path " + wam.getPath() + " in web handler " + theHandler.getName()); isValid = false;}
      }

      if (wam != null)
      {
        // Check the method does not exceed the maximum parameter count
        if (wam.methodParams.size() > WebHandlerAPI.MAX_METHOD_PARAMS) {Util_Logger.errorNoRaise (logger, "Detected method [" + m.getName () + "] in web handler [" + theHandler.getName () + "] exceeds maximum number of parameters [" + WebHandlerAPI.MAX_METHOD_PARAMS + "]. Please update WebHandlerAPI class"); isValid = false;}
      }
    }

    if (!isValid)
    {
      Util_Logger.errorNoRaise (logger, "Detected fatal error in web API handler " + theHandler.getName() + ", aborting startup");
      // A misconfigured handler stops the entire process at startup, not just this handler.
      System.exit (-1);
    }

    // No annotated methods
    if (getMethods.size () <= 0 && postMethods.size () <= 0) Util_Logger.errorNoRaise (logger, "Error registering handler " + theHandler.getName() + ", no GET or POST methods detected");
    else
    {
      // Detect the special fields if any, including inherited private fields
      for (Field f : ObjectUtilities.getInheritedPrivateFields (theHandler))
      {
        // Look for the handler URL field
        if (f.getName().equalsIgnoreCase ("URL"))
        {
          if (f.getType(). equals (String.class)) fieldURL = f;
          else Util_Logger.warning (logger, "Detected field URL is class " + f.getType().getName () + " is not assignable from String, skipping URL variable injection");
        }
        // Look for the handler request parameters Map
        else if (f.getName().equalsIgnoreCase ("Params"))
        {
          if (f.getType(). equals (Map.class)) fieldParams = f;
          else Util_Logger.warning (logger, "Detected field Params in class " + f.getType().getName () + " is not assignable from Map, skipping Params variable injection");
        }
        // Look for the handler UUID field
        else if (f.getName().equalsIgnoreCase ("UUID"))
        {
          if (f.getType(). equals (String.class)) fieldUUID = f;
          else Util_Logger.warning (logger, "Detected field UUID in class " + f.getType().getName () + " is not assignable from String, skipping UUID variable injection");
        }
        // Look for the handler SessionKey field
        else if (f.getName().equalsIgnoreCase ("SessionKey"))
        {
          if (f.getType(). equals (String.class)) fieldSessionKey = f;
          else Util_Logger.warning (logger, "Detected field SessionKey in class " + f.getType().getName () + " is not assignable from String, skipping SessionKey variable injection");
        }
      }

      this.Handler = theHandler;
    }
  }

  /**
   * Evaluates the method parameters and prepares a corresponding WebParamValidationConfig instance in
   * the WebHandlerAPIWrapperMethod.methodParams list to support validation of parameters to the access method
   * @param wm A WebHandlerAPIWrapperMethod instance describing the access endpoint method defined in the provided handler class
   * @param handler The handler class, used in error messages
   * @return false if any validation errors were detected
   */
  private boolean checkMethodParameters (WebHandlerAPIWrapperMethod wm, Class handler)
  {
    // Resolve the required argument type based on its java type
    WebParamValidatorTypeFactory typeFactory = WebParamValidatorTypeFactory.getInstance();

    boolean isValid = true;

    Method m = wm.method;

    Class<?>[] types = m.getParameterTypes();
    int ctr = 0;
    for (Parameter p : m.getParameters())
    {
      // Parameter names fall back to compiled names, which are arg0, arg1 and so on unless
      // compiled with -parameters, so WebParam supplies the real source.
      WebParamValidationConfig config = new WebParamValidationConfig (p.getName(), types [ctr]);

      // By default the source is the same as the endpoint method api parameter name
      if (p.isAnnotationPresent (WebParam.class))
      {
        // Read the WebParam config
        WebParam wp = p.getAnnotation (WebParam.class);

        config = config.setSource (wp.source()).setMandatory (wp.mandatory()).setDefaultValue (wp.defaultValue()).setValidator (wp.validator()).setRegex (wp.regex());

        // Optional primitives require a valid default value
        if (config.getType().isPrimitive() && Util.isBlank (config.getDefaultValue()) && !config.isMandatory()) {Util_Logger.errorNoRaise (logger, "Detected missing DefaultValue in WebParam annotation in method [" + m.getName () + "] for optional primitive parameter [" + p.getName () + "] in web handler " + handler.getName ()); isValid = false;}
      }
      else {Util_Logger.errorNoRaise (logger, "Detected missing WebParam annotation in method [" + m.getName () + "] for parameter [" + p.getName () + "] in web handler " + handler.getName()); isValid = false;}

      // Confirm the constructor validates and has a non-null validator
      try
      {
        WebParamValidatorTypeInt tv = typeFactory.getValidator (config.getType().getName());
        if (tv != null)
        {
          // A probe with "1" checks that a validator exists for the configured kind. A
          // WebParamException means a validator ran and rejected the value, which is fine.
          try {tv.validate("1", config);} catch (WebParamException e) {} // Expected
          catch (IllegalArgumentException e)  {Util_Logger.errorNoRaise (logger, "Detected missing validator implementation [" + config.getValidator().name () + "] for java type [" + config.getType().getName() + "] in web handler " + handler.getName () + "." + m.getName(), e); isValid = false;}
        }
        else {Util_Logger.errorNoRaise (logger, "Detected missing validator in method [" + m.getName () + "] for parameter [" + p.getName () + "] with java type [" + config.getType().getName() + "] in web handler " + handler.getName()); isValid = false;}
      }
      catch (Exception e) {Util_Logger.errorNoRaise (logger, "Detected error in validator constructor implementation [" + config.getValidator ().name () + "] for java type [" + config.getType().getName() + "]", e); isValid = false;}

      // The config is added even when invalid, keeping indexes aligned with the method parameters.
      // Startup still aborts through isValid.
      wm.methodParams.add (config);
      ctr++;
    }

    return isValid;
  }

  /**
   * Concatenates two parts of a URI.  Automatically adds a slash when required.
   * @param theBasePath Root part of the URI
   * @param theResourcePath Detail part of the URI
   * @return Concatenation
   */
  private String concatPath (String theBasePath, String theResourcePath)
  {
    StringBuilder sb = new StringBuilder();

    if (!Util.isBlank (theBasePath)) sb.append (theBasePath);

    if (!Util.isBlank (theResourcePath))
    {
      // For example, "api" and "items" join as "api/items". "api/" and "/items" are joined
      // unchanged, giving "api//items".
      if (sb.length() > 0 && !theBasePath.endsWith ("/") && !theResourcePath.startsWith ("/")) sb.append ("/");
      sb.append (theResourcePath);
    }

    return sb.toString();
  }

  /**
   * Returns the wrapped handler methods annotated for the given request type
   * @param theRequestType GET or POST
   * @return List of the matching wrapped methods, or null for any other request type
   */
  public List<WebHandlerAPIWrapperMethod> getMethods (String theRequestType)
  {
    // Fresh copies are returned so callers cannot alter the tables. Any other verb yields null,
    // which the resolver skips.
    if (theRequestType.equalsIgnoreCase ("GET")) return new ArrayList<WebHandlerAPIWrapperMethod>(getMethods.values());
    else if (theRequestType.equalsIgnoreCase ("POST")) return new ArrayList<WebHandlerAPIWrapperMethod>(postMethods.values());
    else return null;
  }
}
