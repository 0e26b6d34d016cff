/*
 * Holds the process-wide authentication setup. configure builds the token, optional app-to-app
 * token, identity and authorisation providers by class name from an AuthenticationConfig, which
 * loadConfigFromProperties usually builds, and most other methods hand their work to those
 * providers. Login checks credentials with the identity provider, issues a browser token and wraps
 * it in an HttpOnly session cookie. Logout finds the token through that cookie, destroys it and
 * returns an expiring cookie. Authorisation compares a token's roles with those resolved for a
 * context and action, and the admin role is always accepted; configure must run first, since it
 * sets the provider fields and starts a daemon thread that reloads identity data.
 */
package au.com.dorrodor.Common.Authentication;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.LogMarker;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebException;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthenticationManager {

  private static final String       AUTH_COOKIE_NAME = "session";

  private static Logger             logger = LoggerFactory.getLogger(AuthenticationManager.class);

  /**
   * Used for browser tokens and as the fallback for app-to-app requests; getTokenDetail,
   * getUserId, getSessions, createUser and logout always use this provider.
   */
  private TokenProviderInt          TokenProvider;
  /**
   * Optional; set only when the configuration names an app-to-app provider class.
   */
  private TokenProviderInt          TokenProviderA2A;
  private IdentityProviderInt       IdentityProvider;
  private AuthorisationProviderInt  AuthorisationProvider;
  /**
   * Role accepted by every authorisation check on top of the resolved roles; copied from the
   * config in configure.
   */
  private String                    AdminRole;

  private AuthenticationManager() {
    init();
  }

  /*
   * Lazy initialisation holder for the singleton instance
   */
  private static class SingletonHolder {
    /**
     * The JVM initialises this holder class once, on the first getInstance call, so the
     * constructor runs lazily and a single time.
     */
    private static AuthenticationManager instance = new AuthenticationManager();
  }

  public static AuthenticationManager getInstance() {
    return SingletonHolder.instance;
  }

  /**
   * Clears the main token, identity and authorisation providers and the admin role, which leaves
   * isEnabled false until configure runs.
   */
  public void init() {
    TokenProvider         = null;
    IdentityProvider      = null;
    AuthorisationProvider = null;
    AdminRole             = null;
  }

  /**
   * Defaults are 10 minutes for cache expiry, 10 for token expiry and 60 for maximum token life.
   * Returns null rather than throwing when web_server_token_provider is missing, so a null result
   * means no token provider was configured.
   */
  public static AuthenticationConfig loadConfigFromProperties(Properties p) throws ApplicationException {
    AuthenticationConfig  config   = new AuthenticationConfig();

    config.IdentityProvider          = ConfigurationManager.getProperty(p, "web_server_identity_provider", null);
    config.TokenProvider             = ConfigurationManager.getProperty(p, "web_server_token_provider", null);
    config.CacheExpiryTimeMins       = ConfigurationManager.getPropertyInt(p, "web_server_token_provider_cache_expiry_mins", 10);
    config.TokenExpiryMins           = ConfigurationManager.getPropertyInt(p, "web_server_token_provider_token_expiry_mins", 10);
    config.MaxTokenLifeMins          = ConfigurationManager.getPropertyInt(p, "web_server_token_provider_max_token_life_mins", 60);
    config.ServiceAccountUsername    = ConfigurationManager.getProperty(p, "web_server_service_account_username", null);
    config.ServiceAccountPassword    = ConfigurationManager.getProperty(p, "web_server_service_account_password", null);

    config.TokenProviderA2A          = ConfigurationManager.getProperty(p, "web_server_token_provider_a2a", null);
    config.JWTPublicEncryptionKey    = ConfigurationManager.getProperty(p, "web_server_token_public_key", null);
    config.JWTExpectedIssuer         = ConfigurationManager.getProperty(p, "web_server_token_issuer", null);
    config.JWTExpectedAudience       = ConfigurationManager.getProperty(p, "web_server_token_audience", null);
    config.AuthorisationProvider     = ConfigurationManager.getProperty(p, "web_server_auth_provider", null);

    //give up if there is no token provider configured
    if (config.TokenProvider == null) {
      config = null;
    }

    return config;
  }

  /**
   * Each provider is created by reflection through its no-arg constructor and receives the same
   * config. Any failed class lookup, construction or configure call propagates and leaves the
   * fields set so far in place.
   */
  public void configure(AuthenticationConfig ac) throws Exception {
    Util_Logger.info(logger, "Initialising authentication manager");

    TokenProvider = (TokenProviderInt) Class.forName(ac.TokenProvider).getDeclaredConstructor().newInstance();
    TokenProvider.configure(ac);

    if (!Util.isBlank(ac.TokenProviderA2A)) {
      TokenProviderA2A = (TokenProviderInt) Class.forName(ac.TokenProviderA2A).getDeclaredConstructor().newInstance();
      TokenProviderA2A.configure(ac);

    }

    //if the identity provider is set then configure it here
    if (!Util.isBlank(ac.IdentityProvider)) {
      // Optional; without it isEnabled stays false and each scheduled reload fails and is only
      // logged.
      IdentityProvider = (IdentityProviderInt) Class.forName(ac.IdentityProvider).getDeclaredConstructor().newInstance();
      IdentityProvider.configure(ac);
      IdentityProvider.loadData();
    }
    
    // No blank check guards this one, so a config without an authorisation provider class name
    // makes configure throw at this point.
    AuthorisationProvider = (AuthorisationProviderInt) Class.forName(ac.AuthorisationProvider).getDeclaredConstructor().newInstance();
    
    AdminRole = ac.AdminRole;

    //periodically reload the identity provider's cached users and roles
    if (ac.CacheExpiryTimeMins > 0) {
      // A single daemon thread, so the JVM can exit without shutting it down. The first reload
      // runs one minute after configure, then each later one CacheExpiryTimeMins after the
      // previous finishes; for example, 10 gives reloads at about 1, 11 and 21 minutes plus run
      // time.
      Executors.newScheduledThreadPool(1, new ThreadFactory() {
        public Thread newThread(Runnable r) {
          Thread thread = Executors.defaultThreadFactory().newThread(r);
          thread.setName("IDENTITY_CACHE_MANAGER");
          thread.setDaemon(true);
          return thread;
        }
      }).scheduleWithFixedDelay(new Runnable() {
        public void run() {
          try {
            // The field is reached through the singleton. Failures are caught and logged so the
            // fixed-delay schedule keeps running.
            AuthenticationManager.getInstance().IdentityProvider.loadData();
          }
          catch (Exception e) {
            Util_Logger.errorNoRaise(LogMarker.SECURITY, logger, e, "Unable to reload identity cache: " + e.getMessage());
          }
        }
      }
      , 1, ac.CacheExpiryTimeMins, TimeUnit.MINUTES);
    }
    else {
      Util_Logger.warning(LogMarker.SECURITY, logger, "Missing Authenticaton configuration parameter CacheExpiryTimeMins, user cache will never expire");
    }

  }

  /**
   * Only the identity provider counts here: a configured token provider alone does not make
   * authentication enabled.
   */
  public boolean isEnabled() {
    return (IdentityProvider != null);
  }

  /**
   * Browser tokens are checked by the main provider; other tokens go to the A2A provider when one
   * exists.
   */
  public AuthenticationTokenInt validateToken(String theSessionKey, boolean forBrowser) throws Exception {
    return getTokenProvider(forBrowser).validateToken(theSessionKey);
  }

  /**
   * Always asks the main provider, even for tokens an A2A provider issued.
   */
  public final AuthenticationTokenInt getTokenDetail(String theSessionKey) throws Exception {
    AuthenticationTokenInt  ati  = null;

    if (TokenProvider != null) {
      ati = TokenProvider.getTokenDetail(theSessionKey);
    }

    else {
      throw new Exception("Token provider not configured");
    }

    return ati;
  }

  /**
   * Makes no session or old-password check; updatePassword does those before calling it. Returns
   * null when the identity provider does not manage passwords.
   */
  public String resetPassword(String Username, String NewPassword) throws Exception {
    String  result  = null;

    if (IdentityProvider.managesPasswords()) {
      Util_Logger.info(LogMarker.SECURITY, logger, "Resetting password for user [" + Username + "]");
      result = IdentityProvider.resetPassword(Username, NewPassword);
    }

    return result;    //null if passwords are not managed
  }

  /**
   * Checks run in order and the first failure throws: the session must resolve, its user id must
   * equal Username ignoring case, the old password must authenticate, and the new one must pass
   * the complexity rules.
   */
  public String updatePassword(String theSessionKey, String Username, String OldPassword, String NewPassword, Map<String, String> requestHeaderParams) throws Exception {
    String  result  = null;

    if (IdentityProvider.managesPasswords()) {

      AuthenticationTokenInt tokenDetail = getTokenDetail(theSessionKey);

      if (tokenDetail == null) {
        throw new Exception("Invalid session");
      }

      else if (!tokenDetail.getUserId().equalsIgnoreCase(Username)) {
        throw new Exception("Password update rejected, username does not match session");
      }

      else if (IdentityProvider.authenticateUser(Username, OldPassword, AuthorisationProvider) == null) {
        throw new Exception("Password update rejected, existing credentials are invalid");
      }

      else if (!IdentityProvider.checkPasswordComplexityRules(NewPassword)) {
        throw new Exception("Password update rejected, password does not meet complexity rules");
      }

      else
      {
        // A failure in the reset or in recording the audit event, even after the password has
        // changed, surfaces only as this generic message; the original exception is dropped.
        try {
          result = resetPassword(Username, NewPassword);
          recordUserEvent(tokenDetail, requestHeaderParams, IdentityEventTypeEnum.PASSWORD_CHANGE, "Succesfully updated password");
        }
        catch (Exception e) {
          throw new Exception("Password update failed due to system error");
        }
      }

    }

    return result;   //null if passwords are not managed
  }

  /**
   * Returns null for rejected credentials and for errors alike. The 401 WebException thrown below
   * is caught by the final catch, logged, and not rethrown.
   */
  public IdentitySession authenticateUser(String Username, String Password, Map<String, String> requestHeaderParams) throws Exception {
    Util_Logger.info(LogMarker.SECURITY, logger, "Received login request for user " + Username);

    IdentitySession session = null;

    try {

      // Only logged; the login attempt still goes ahead.
      if (Util.hasInjectionRiskCharacters(Username)) {
        Util_Logger.error(LogMarker.SECURITY, logger, "Detected suspicious characters in Username [%s]", Username);
      }

      IdentityPrincipal principal = IdentityProvider.authenticateUser(Username, Password, AuthorisationProvider);

      if (principal == null) {
        Util_Logger.warning(LogMarker.SECURITY, logger, "Failed login attempt for user " + Username);
        throw new WebException(401, "Failed login attempt for user " + Username);
      }

      // true selects the browser token provider.
      AuthenticationTokenInt  ati = createToken(principal, true);

      // Named session and carrying the bearer token, scoped to the whole site and hidden from
      // scripts by HttpOnly.
      HttpCookie cookie = new HttpCookie(AUTH_COOKIE_NAME, ati.getBearerToken());
      cookie.setPath("/");
      // Minutes to seconds: a 10 minute token expiry gives a max-age of 600.
      cookie.setMaxAge(IdentityProvider.getTokenExpiryMins() * 60); //expiry in seconds
      cookie.setHttpOnly(true);

      session = new IdentitySession();
      session.SessionKey        = ati.getBearerToken();
      session.PasswordExpiry    = IdentityProvider.getPasswordExpiryWarning(principal);
      session.SessionExpiryMins = IdentityProvider.getSessionExpiryMins();
      session.Cookie            = cookie;

      // If recording the login event throws, the method returns null even though a token was
      // already created.
      recordUserEvent(ati, requestHeaderParams, IdentityEventTypeEnum.LOGIN, "Succesfully logged into browser");

      Util_Logger.info(LogMarker.SECURITY, logger, "Successfully logged in user [" + Username + "]");
    }
    
    catch (Exception e) {
      Util_Logger.error(LogMarker.SECURITY, logger, "Error processing login attempt for user " + Username + ": " + e.getMessage(), e);
    }

    return session;
  }

  /**
   * Browser requests always get the main provider; A2A requests fall back to it when no A2A
   * provider exists. Throws when the chosen provider is null, as it is before configure.
   */
  private TokenProviderInt getTokenProvider(boolean forBrowser) throws Exception {
    TokenProviderInt tpi = null;

    if (forBrowser) {
      tpi = TokenProvider;
    }
    else {
      if (TokenProviderA2A != null) {
        tpi = TokenProviderA2A;
      }
      else {
        tpi = TokenProvider;
      }
    }

    if (tpi == null) {
      throw new Exception("Token provider not configured");
    }
    else {
      Util_Logger.debug(logger, "Resolved token provider [%s] for %s request", tpi.getProviderId(), forBrowser ? "browser" : "A2A");
    }

    return tpi;
  }

  protected AuthenticationTokenInt createToken(IdentityPrincipal p, boolean forBrowser) throws Exception {
    AuthenticationTokenInt ati = getTokenProvider(forBrowser).createToken(p);
    Util_Logger.info(LogMarker.SECURITY, logger, "Created token for user %s", ati.getUserId());
    return ati;
  }

  public List<IdentityRole> getRoles() {
    return IdentityProvider.getRoles();
  }

  public String getProviderId() {
    return IdentityProvider.getId();
  }

  /**
   * The provider's result is read as one count per role, in the same order as theRoles: a count
   * above zero is logged as an update, and zero or less as an insert. A null result skips the
   * logging.
   */
  public void updateRoles(List<IdentityRole> theRoles) throws Exception {
    int[] results = IdentityProvider.updateRoles(theRoles);

    if (results != null) {
      for (int i = 0; i < results.length; i++) {
        if (results[i] > 0) {
          Util_Logger.info(LogMarker.SECURITY, logger, "Updated role " + theRoles.get(i).Role_Id);
        }
        else {
          Util_Logger.info(LogMarker.SECURITY, logger, "Inserted role " + theRoles.get(i).Role_Id);
        }
      }
    }
  }

  public List<IdentityPrincipal> getUsers() {
    return IdentityProvider.getUsers();
  }

  /**
   * Changes the passed principal in place before saving it; a null principal is ignored.
   */
  public void createUser(IdentityPrincipal ip) throws Exception {
    if (ip != null) {

      //for any users already known leave the creation date as is to preserve the data
      for (IdentityPrincipal p : IdentityProvider.getUsers()) {
        if (ip.User_Id.equalsIgnoreCase(p.User_Id)) {
          ip.CreationDate = p.CreationDate;
          ip.PasswordChangedDate = p.PasswordChangedDate;
        }
      }

      //if no creation date is established then set the dates to now
      if (ip.CreationDate == null) {
        ip.CreationDate = new java.util.Date();
        if (IdentityProvider.managesPasswords()) {
          ip.PasswordChangedDate = new java.util.Date();
        }
      }

      IdentityProvider.createUser(ip);

      // The active role count is only used in the log line.
      int i = 0;
      if (ip.Roles != null) {
        for (IdentityRole r : ip.Roles) {
          if (Util.intToBoolean(r.Is_Active)) {
            i ++;
          }
        }
      }

      Util_Logger.info(LogMarker.SECURITY, logger, "Saved user " + ip.User_Id +
                                                  " [" + (Util.intToBoolean(ip.Is_Active) ? "Active" : "Inactive") + "]" +
                                                  " with " + i + " active roles"
                      );

      //as the roles or status of the user may have changed, destroy the tokens belonging to this user so they need to re-login to get updated access
      TokenProvider.destroyTokensForUser(ip.User_Id);
    }
  }

  /**
   * True when any token role equals any required role, ignoring case. A null token or a null
   * requirement list gives false.
   */
  private boolean checkRoles(List<String> requiredRoles, AuthenticationTokenInt at) {
    if (at != null) {
      for (String role : at.getRoles()) {
        if (requiredRoles != null) {
          for (String requiredRole : requiredRoles) {
            if (requiredRole.equalsIgnoreCase(role)) {
              return true;
            }
          }
        }
      }
    }

    return false;
  }

  /**
   * With AdminAccessOnly the required list holds only the admin role; otherwise it holds the
   * provider's roles for the context and action plus the admin role. A null token gives false
   * without a denial log, and any exception gives false after logging.
   */
  public boolean checkAuthorisation(AuthenticationTokenInt theToken, String theResource, boolean AdminAccessOnly, String theContext, AuthorisationActionEnum theAction) {
    boolean authorised = false;
    try {
      List<String> requiredRoles = new ArrayList<String>();

      if (!AdminAccessOnly) {
        requiredRoles = AuthorisationProvider.resolveRole(theContext, theAction);
      }

      //Always add the AdminRole to the list of valid roles
      requiredRoles.add(AdminRole);

      if (theToken != null) {

        authorised = checkRoles(requiredRoles, theToken);

        if (!authorised) {
          Util_Logger.warning(LogMarker.SECURITY, logger, "Denied access to [" + theToken.getUserId() + "] to resource [" + theResource + "]");
        }
      }
    }
    catch (Exception e) {
      Util_Logger.errorNoRaise(LogMarker.SECURITY, logger, e, "Unable to perform authorisation: " + e.getMessage());
    }

    return authorised;
  }

  /*
   * Returns the UserId for a session key
   */
  public String getUserId(String theSessionKey) throws Exception {
    String userId = null;

    if (TokenProvider != null) {
      userId = TokenProvider.getUserId(theSessionKey);
    }

    else {
      throw new Exception("Token provider not configured");
    }

    return userId;
  }

  /*
   * Return the context based on the users roles and the authorisation definitions
   */
  public String getAuthorisedContext(String theSessionKey) throws Exception {
    // Passes the session, the token's user id and roles, and the admin role to the authorisation
    // provider, which maps them to a context.
    AuthenticationTokenInt tokenDetail = getTokenDetail(theSessionKey);

    return AuthorisationProvider.resolveRolesToContext(theSessionKey, tokenDetail.getUserId(), AdminRole, tokenDetail.getRoles());
  }

  public List<AuthenticationToken> getSessions() throws Exception {
    List<AuthenticationToken> result = null;

    if (TokenProvider != null) {
      result = TokenProvider.getSessions();
    }

    else {
      throw new Exception("Token provider not configured");
    }

    return result;
  }

  /**
   * Extracts only first valid session cookie from the entire cookie header.
   */
  public String extractSessionCookie(Map<String, List<String>> theRequestHeaderParams)
  {
    // Only the first Cookie header value is parsed. Each session value is tried in order and the
    // first one the token provider recognises is returned; lookup exceptions are ignored so the
    // next candidate is tried. Returns null when none matches.
    List<String> cookieHeaders = theRequestHeaderParams.get("Cookie");

    if(cookieHeaders != null && cookieHeaders.size() > 0)
    {
      List<String> cookies = extractSessionCookie(cookieHeaders.get(0));
      if (cookies != null) {
        for (String session : cookies) {
          try {
            if (getTokenDetail(session) != null) {
              return session;
            }
          }
          catch (Exception e) {
          }
        }
      }
    }
    return null;
  }

  /**
   * Takes the single-valued header map used by logout and returns every session value without
   * checking any of them.
   */
  public List<String> extractSessionCookie2(Map<String, String> theRequestHeaderParams)
  {
    return extractSessionCookie(theRequestHeaderParams.get("Cookie"));
  }

  /**
   * Splits on ';' and then on the first '=' only, so values that contain '=' stay whole: 'a=1;
   * session=abc=; session=xyz' gives [abc=, xyz]. Returns null, not an empty list, when the header
   * is null or holds no session cookie.
   */
  private List<String> extractSessionCookie(String cookieHeader)
  {
    if(cookieHeader == null) {
      return null;
    }

    List<String> authSessions = null;

    String[] cookieElements = cookieHeader.split(";");
    for (String element : cookieElements) {
       String[] cookieElement = element.trim().split("=", 2);

       if ((cookieElement.length == 2) && (AUTH_COOKIE_NAME.equals(cookieElement[0].trim()))) {
         if (authSessions == null) {
           authSessions = new ArrayList<String>();
         }
         authSessions.add(cookieElement[1].trim());
       }
    }

    return authSessions;
  }

  /**
   * Logs out the first session cookie whose token the main provider still knows. It destroys that
   * token, returns an IdentitySession with a replacement cookie of max-age 0 so the browser drops
   * it, and records a logout event. Returns null when no cookie or live token is found, and throws
   * before configure.
   */
  public IdentitySession destroyTokenForSession(Map<String, String> requestHeaderParams) throws Exception {
    IdentitySession session = null;

    if (TokenProvider != null) {
      List<String> sessions = extractSessionCookie2(requestHeaderParams);

      if (sessions != null) {
        AuthenticationTokenInt  ati = null;
        for (String theSessionKey : sessions) {
          ati = TokenProvider.getTokenDetail(theSessionKey);
          if (ati != null) {
            break;
          }
        }

        if (ati != null) {
          TokenProvider.destroyTokenForSession(ati.getBearerToken());

          HttpCookie cookie = new HttpCookie(AUTH_COOKIE_NAME, "deleted");
          cookie.setPath("/");
          cookie.setMaxAge(0);
          cookie.setHttpOnly(true);

          session = new IdentitySession();
          session.SessionKey        = ati.getBearerToken();
          session.Cookie            = cookie;

          recordUserEvent(ati, requestHeaderParams, IdentityEventTypeEnum.LOGOUT, "Succesfully logged out");

          Util_Logger.info(LogMarker.SECURITY, logger, "Successfully logged out user [" + ati.getUserId() + "]");
        }
      }
    }

    else {
      throw new Exception("Token provider not configured");
    }

    return session;
  }

  public List<IdentityEventAudit> getUserEvents(Date theStartDate, Date theEndDate) throws Exception {
    return IdentityProvider.getUserEvents(theStartDate, theEndDate);
  }

  public void recordUserEvent(AuthenticationTokenInt theToken, Map<String, String> requestHeaderParams, IdentityEventTypeEnum theEvent, String theEventDetail) throws Exception {
    IdentityProvider.recordUserEvent(theToken, requestHeaderParams, theEvent, theEventDetail);
  }

}
