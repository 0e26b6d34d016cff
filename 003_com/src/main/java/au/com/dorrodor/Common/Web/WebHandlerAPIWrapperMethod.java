package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps an API method exposed by a web handler, holding its path, security
 * settings and parameter configuration, and matching incoming requests
 * against it.
 */
@SuppressFBWarnings(value = "PA_PUBLIC_PRIMITIVE_ATTRIBUTE", justification = "Utility class consumed by trusted code, encapsulation of properties is not really required")
public class WebHandlerAPIWrapperMethod
{
  /**
   * Logger
   */
  private static Logger               logger    = LoggerFactory.getLogger(WebHandlerAPIWrapperMethod.class);

  /**
   * Relative path portion of the URL, as defined in the WebPOST annotation
   */
  public String                       path;

  /**
   * Array of URI path parts
   */
  public String[]                     URIParts;

  /**
   * Method this WebHandlerAPIWrapperMethod represents
   */
  public Method                       method;

  /**
   * Type of authentication required for invoking the method via API requests
   */
  public WebSecurityAuthenticationEnum auth;

  /**
   * Action being performed, used by the security framework
   */
  public AuthorisationActionEnum      action;

  /**
   * Auth context name from the WebPOST annotation, may be blank
   */
  public String                       AuthContext;

  /**
   * Content type associated with the method
   */
  public String                       contentType;

  /**
   * Whether the method can only be accessed by admins, as defined in the
   * WebPOST annotation
   */
  public boolean                      AdminAccessOnly;

  /**
   * Map of positions of parameters (zero based) in the URL path where the key is
   * the parameter name and the value is the position in the path. For example,
   * test/${param1}/${param2} will have keys param1 and param2 with 1 and 2 as
   * values, respectively.
   */
  public Map<String, Integer>         urlPathParamNames;

  /**
   * Method parameter configurations
   */
  public List<WebParamValidationConfig> methodParams;

  /**
   * Default constructor
   */
  public WebHandlerAPIWrapperMethod()
  {
    // Create internal collections
    urlPathParamNames = new HashMap<>();
    // Both collections start empty rather than null, so setPath and matches can use them before
    // any parameter is added.
    methodParams = new ArrayList<>();
  }

  /**
   * Sets the path
   *
   * @param thePath
   *          Path to set
   */
  public void setPath(final String thePath)
  {
    // Store and set URI parts, extracting URL parameter names and positions
    path = thePath;
    // A leading "/" yields an empty first part, so "/test/${a}" gives parts "", "test" and "${a}"
    // and puts a at position 2. Incoming parts must be split the same way for the positions to
    // line up.
    URIParts = path.split("/");
    // Clearing the map means a second call to setPath drops the parameter names of the earlier
    // path.
    urlPathParamNames.clear();
    int position = 0;
    for (final String s : URIParts)
    {
      if (isParameter(s))
      {
        Util_Logger.debug(logger, "Adding URL parameter [" + getParameterName(s) + "] at position [" + position + "] in URL");
        // Add parameter and associated position
        urlPathParamNames.put(getParameterName(s), Integer.valueOf(position));
      }
      // The position counts every part, parameter or not, so it is the index into URIParts and
      // into the incoming parts.
      position++;
    }
  }

  /**
   * Method which checks if the passed in token is a URL parameter or not, where
   * by a URL parameter is in the form ${xxx}. This also doubles as checking if a
   * URL path section is a parameter or not.
   *
   * @param p
   *          Token to check if it's a URL parameter or not
   * @return True/False status depending on whether token is a URL parameter or
   *         not, respectively
   */
  private boolean isParameter(final String p)
  {
    // A part such as "${}" also passes this check and gives an empty parameter name.
    return (p.startsWith("${") && p.endsWith("}"));
  }

  /**
   * Returns the parameter name from the passed in URL parameter
   *
   * @param p
   *          URL parameter to extract name from
   * @return Parameter name, without any markers such as $, {, }. Assumes
   *         isParamter() has already returned true for the passed in value.
   */
  private String getParameterName(final String p)
  {
    // This drops the leading "${" and the trailing "}", so "${id}" gives "id". It assumes the
    // value is at least three characters long.
    return p.substring(2, p.length() - 1);
  }

  /**
   * Compares the passed in URI parts to the locally stored paths and returns the
   * count of matched sections of URI paths, compared case insensitively and
   * position by position. A parameter section is excluded from this count.
   *
   * @param incomingURIParts
   *          Incoming URI parts to match against
   * @return count of matches between paths, excluding URL parameter parts
   */
  protected int getNonParameterURICountMatch(final String[] incomingURIParts)
  {
    int matchCount = 0;
    // Search over sections of paths
    for (int i = 0; i < URIParts.length; i++)
    {
      // The bounds check lets a shorter incoming path be scored without error. Only literal parts
      // that match at the same index add to the count.
      if (!isParameter(URIParts[i]) && i < incomingURIParts.length && URIParts[i].equalsIgnoreCase(incomingURIParts[i]))
      {
        // Are equal, increment count
        matchCount++;
      }
    }

    return matchCount;
  }

  /**
   * Returns the relative URL path associated with the API
   *
   * @return The relative URL path, as set via setPath()
   */
  protected String getPath()
  {
    return path;
  }

  /**
   * Determines whether the passed in value matches this API wrapper method, by
   * comparing if the path portion of the URL and the parameters match.
   *
   * @param incomingURIParts
   *          URI parts of the incoming request, comprising subdirectories and
   *          each subdirectory part as a series of strings
   * @param theRequestParams
   *          Map of request parameters, where the key is the parameter name and
   *          the value is the parameter value
   *
   * @return Object of type WebExecutionParams with the Match property set to
   *         true/false depending on whether the API wrapper matches the incoming
   *         request config or not. Respectively. If Match is false, the rest of
   *         the object's property contents should be ignored, else if Match is
   *         true, the remainder of the object's properties contents are valid.
   */
  public WebExecutionParams matches(final String[] incomingURIParts, final Map<String, String> theRequestParams)
  {
    WebExecutionParams params = new WebExecutionParams();
    params.Matches = false;

    // Extra trailing incoming parts are allowed, so "a/b" also matches "a/b/c". A shorter incoming
    // path never matches.
    if (incomingURIParts.length >= URIParts.length)
    {
      // Match URL path
      boolean urlMatch = true;
      for (int i = 0; i < URIParts.length; i++)
      {
        // Compare, case insensitively, path of URL, skipping if it's
        // a parameter
        if (!isParameter(URIParts[i]) && !incomingURIParts[i].equalsIgnoreCase(URIParts[i]))
        {
          // Mismatch
          urlMatch = false;
        }
      }

      Util_Logger.debug(logger, "URL match status is [" + urlMatch + "]");

      // Check if now match method parameters, undefined are ignored
      int index = 0;
      // The two branches below both set paramsMatch to true, so a null or empty parameter list
      // matches on the URL path alone.
      boolean paramsMatch = false;
      if (methodParams == null)
      {
        // No parameters so match trivially true
        paramsMatch = true;
      }
      else if (methodParams.size() == 0)
      {
        // Again, no parameters so match trivially true
        paramsMatch = true;
      }
      else
      {
        // Initialise whether parameters match or not
        paramsMatch = true;

        // Validate parameters of the method in sequential order
        for (final WebParamValidationConfig config : methodParams)
        {
          // Initialise parameter found flag
          boolean found = false;
          // Request parameters are checked before URL path parameters, so a query value wins when
          // both use the same name.
          if (theRequestParams.containsKey(config.getSource()))
          {
            // Found in request parameters
            found = true;

            // Store in parameter map
            params.Params.put(config.getSource(), theRequestParams.get(config.getSource()));
          }
          else if (urlPathParamNames.containsKey(config.getSource()))
          {
            // Found in the URL path
            found = true;

            // Store parameter position and then resulting string by extracting
            // from URL path
            final int intValue = urlPathParamNames.get(config.getSource()).intValue();
            // This index is always within range, because the length check above guarantees
            // incomingURIParts is at least as long as URIParts.
            params.Params.put(config.getSource(), incomingURIParts[intValue]);
          }

          Util_Logger.debug(logger, (config.isMandatory() ? "Mandatory" : "Optional") + " method parameter [" + config.getName() + "] with source ["
              + config.getSource() + "] found status is " + found);

          // A missing optional parameter still leaves the match true and adds nothing to
          // params.Params.
          if (config.isMandatory())
          {
            // Check the parameter is mandatory
            if (!found)
            {
              // Didn't find so no match
              paramsMatch = false;
            }
          }
        }
      }

      Util_Logger.debug(logger, "Method parameter match status is [" + paramsMatch + "]");

      // All parameters and URL path must be ok for this match method
      params.Matches = (urlMatch && paramsMatch);
    }

    return params;
  }

  /**
   * Returns the value of the auth context as a URL parameter, if applicable.
   * Returns null if the auth context is not defined as a URL parameter.
   *
   * @param incomingURIParts
   *          Incoming URI parts of the request, assumed to match the API wrapper
   *          method
   * @return Auth context value as a URL parameter, or null if not applicable
   */
  public String getAuthContextURLParameter(final String[] incomingURIParts)
  {
    // Initialise
    String value = null;

    // The index comes from the stored path, so incomingURIParts must be at least as long as
    // URIParts, as matches() requires.
    if (!Util.isBlank(AuthContext))
    {
      // Have an auth context, see if exists as a URL parameter key
      if (urlPathParamNames.containsKey(AuthContext))
      {
        // Found in the URL path
        value = incomingURIParts[urlPathParamNames.get(AuthContext).intValue()];
      }
    }

    return value;
  }
}
