/*
 * Holds the single web server instance, its configuration and a registry of API handler wrappers
 * keyed by class name. loadConfigFromProperties builds the configuration from properties. init
 * then creates the server from the provider class and enables it only for a positive port. init
 * also empties the registry, so handlers must be added after it, either directly or by scanning a
 * package for classes with WebGET, WebPOST or WebDELETE methods. configure registers the manager
 * as an HMAC key listener, passes the configuration to the server and logs the access URLs, and
 * start and stop then hand off to the server. Key changes arrive through updatedKey and overwrite
 * the API key in the shared configuration.
 */
package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.Authentication.AuthenticationManager;
import au.com.dorrodor.Common.Authentication.KeyListenerInt;
import au.com.dorrodor.Common.Authentication.KeyManager;
import au.com.dorrodor.Common.Authentication.KeyTypeEnum;
import au.com.dorrodor.Common.Certificate.CertificateManager;
import au.com.dorrodor.Common.Certificate.CertificateUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.JDK.WebServerJDK;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ClassInfo;
import io.github.classgraph.ClassInfoList;
import io.github.classgraph.ScanResult;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Global manager for Web Server. The manager owns the server object and handlers
 *  registered in the manager will be available on the server. 
 *  Server is implemented as a singleton.
 */
public class WebServerManager implements KeyListenerInt {
	public final static String GET = "GET";
	public final static String POST = "POST";
	public final static String PUT = "PUT";
	public final static String DELETE = "DELETE";
	public final static String HEAD = "HEAD";
	public final static String HTTP_HEADER_TIMESTAMP = "X-TIMESTAMP";
	public final static String HTTP_HEADER_AUTHORIZATION = "AUTHORIZATION";
	public final static String HTTP_HEADER_UUID = "X-UUID";
	public final static String HTTP_HEADER_SIGNATURE = "X-SIGNATURE";
	public final static String POST_BODY = "_body";
	public final static int MAX_METHOD_PARAMS = 10;
	public final static String QUERY_PARAMS = "_query_params";	// Holds query params parsed out of URL
	public final static String HTTP_HEADERS = "_http_headers";	// Holds http headers
	public final static String ALL_PARAMS = "_all_params";		// Holds query params plus headers and body
	public final static String REMOTE_ADDRESS = "_source_ip_address";	// The originating IP address
	public final static String AUTH_COOKIE_NAME = "token";		// Name of cookie to store authentication token in
	
	private static Logger logger = LoggerFactory.getLogger(WebServerManager.class);
	/** Lazy loaded singleton pattern
	 */
	private static class SingletonHolder { 
		/**
		 * The JVM initialises the holder class once, on the first getInstance call, so the
		 * instance is created lazily and only once.
		 */
		private static WebServerManager instance = new WebServerManager();
	}
	public static WebServerManager getInstance() {
		return SingletonHolder.instance;
	}

	/**
	 * Set by init to the provider instance; it stays null if init got a null config or failed
	 * before the assignment, and then start and stop do nothing.
	 */
	private WebServerInt itsServer;
	/**
	 * Keyed by the handler's fully qualified class name, so registering the same class twice keeps
	 * the first wrapper.
	 */
	public Map<String, WebHandlerAPIWrapper> itsHandlers = new HashMap<>();
	/**
	 * True only after init has accepted a config with a port above zero; configure checks it
	 * before using itsServer or itsConfig.
	 */
	private boolean itsIsEnabled = false;
	/**
	 * Remains null unless the port was positive, so updatedKey and logCertificates skip their work
	 * for a disabled server.
	 */
	private WebServerConfig itsConfig;
	
	private WebServerManager() {}
	@Override
	public KeyTypeEnum getKeyType() {
		return KeyTypeEnum.HMAC;
	}
	@Override
	public void updatedKey(String theKeyValue, Date theModifiedDate) throws ApplicationException {
		// Key changes are ignored until init has stored a config, and also when authentication is
		// turned off in that config.
		if (itsConfig != null && itsConfig.EnableAuthentication) {
			itsConfig.API_KEY = theKeyValue;
			itsConfig.keyFileLastModifiedDate = theModifiedDate;
			Util_Logger.info(logger, "Detected new HMAC key");
		}
	}
   
	/**
	 * Joins the paths for one request type into a single log line, e.g. two GET methods at /a and
	 * /b give "    GET : /a , /b". It returns an empty string when the wrapper has no methods of
	 * that type.
	 */
	private String getPathSummary(WebHandlerAPIWrapper wh, String theRequestType) {
		StringBuilder sb = new StringBuilder();
		List<WebHandlerAPIWrapperMethod> methods = wh.getMethods(theRequestType);
		if (methods != null) {
			for (WebHandlerAPIWrapperMethod whm : methods) {
				if (sb.length() == 0) {
					sb.append("    ");
					sb.append(theRequestType);
					sb.append(" : ");
				} else {
					sb.append(" , ");
				}
				sb.append(whm.getPath());
			}			
		}
		return sb.toString();
	}
	
	/** Registers a web handler that contains methods with GET or POST annotations. 
	 *  The handler is wrapped in a WebHandlerAPIWrapper 
	 */
	public void addHandler(Class<?> theHandler) {
		// Duplicate registrations are skipped silently, which lets the package scan pass the same
		// class in more than once.
		if (!itsHandlers.containsKey(theHandler.getName())) {
			WebHandlerAPIWrapper wh = new WebHandlerAPIWrapper(theHandler);
			itsHandlers.put(theHandler.getName(), wh);
			Util_Logger.debug(logger, "Registered Web Server API handler " + theHandler.getName());
			// Path summaries are logged for GET and POST methods only.
			String pathSummary = getPathSummary(wh, GET);
			if (!Util.isBlank(pathSummary)) {
				Util_Logger.debug(logger, pathSummary);						
			}
			pathSummary = getPathSummary(wh, POST);
			if (!Util.isBlank(pathSummary)) {
				Util_Logger.debug(logger, pathSummary);						
			}
		}
	}
   
	/** Scans a package to find any handler classes and automatically registers them
	 */
	public void addHandlersFromPackage(String thePackage) {
		try {
			Util_Logger.info(logger, "Scanning classes from " + thePackage + " to auto-detect web handlers");
			try (ScanResult scanResult = new ClassGraph()
				.verbose(false)             
				.enableAllInfo()            
				.acceptPackages(thePackage)     
				.scan()) {                   
				// A class with methods of several annotation types appears in more than one list,
				// and addHandler drops the repeats. A class that fails to load or wrap is logged
				// and skipped so the rest still register.
				ClassInfoList routeClassList = scanResult.getClassesWithMethodAnnotation(WebGET.class.getName());
				for (ClassInfo routeClassInfo : routeClassList) {
					try {
						Class<?> c = Class.forName(routeClassInfo.getName());
						addHandler(c);
					} catch (Exception e2) {
						Util_Logger.errorNoRaise(logger, e2, "Error registering web handler " + routeClassInfo.getName() + ": " + e2.getMessage());
					}
				}    			
				routeClassList = scanResult.getClassesWithMethodAnnotation(WebPOST.class.getName());
				for (ClassInfo routeClassInfo : routeClassList) {
					try {
						Class<?> c = Class.forName(routeClassInfo.getName());
						addHandler(c);
					} catch (Exception e2) {
						Util_Logger.errorNoRaise(logger, e2, "Error registering web handler " + routeClassInfo.getName() + ": " + e2.getMessage());
					}
				}
				routeClassList = scanResult.getClassesWithMethodAnnotation(WebDELETE.class.getName());
				for (ClassInfo routeClassInfo : routeClassList) {
					try {
						Class<?> c = Class.forName(routeClassInfo.getName());
						addHandler(c);
					} catch (Exception e2) {
						Util_Logger.errorNoRaise(logger, e2, "Error registering web handler " + routeClassInfo.getName() + ": " + e2.getMessage());
					}
				}
				
			}  
			// The count covers every registered handler, including any added before this scan.
			Util_Logger.info(logger, "Completed auto detection of web handlers, " + itsHandlers.size() + " web handlers registered");
		} catch (Exception e) {
			Util_Logger.errorNoRaise(logger, e, "Error auto-detecting web handlers: " + e.getMessage());
		}
	}
	
	
	public List<WebHandlerAPIWrapper> getHandlers() {
		// Returns a new list so callers can't change the registry, though the wrapper objects
		// themselves are shared.
		return new ArrayList<WebHandlerAPIWrapper>(itsHandlers.values());
	}
	
	@SuppressFBWarnings(value = "EI_EXPOSE_REP", justification = "Configuration is consumed by trusted code")
	public WebServerConfig getConfig() {
		return itsConfig;
	}
	
	/**
	 * Reads the web_server_* properties into a new config. Example: web_server_port=8443 sets Port
	 * to 8443; a missing or non-numeric port only logs a warning and leaves Port as
	 * WebServerConfig initialises it.
	 */
	public static WebServerConfig loadConfigFromProperties(Properties p) throws Exception {
		WebServerConfig wsc = new WebServerConfig();
		wsc.HTTPS = CertificateManager.loadConfigFromProperties(p, "web_server");		
		wsc.Provider 				= ConfigurationManager.getProperty(p, "web_server_provider", null);
		String s = ConfigurationManager.getProperty(p, "web_server_port", null);
		if (Util.isInteger(s)) {
			wsc.Port = Integer.parseInt(s);
		} else {
			Util_Logger.warning(logger, "Missing or invalid parameter web_server_port for API access web server");
		}
		// Boolean flags default to true and are true only for the text "true" in any letter case;
		// any other value turns them off.
		wsc.EnableAuthentication 	= ConfigurationManager.getProperty(p, "web_server_enable_authentication", "true").equalsIgnoreCase("true");
		wsc.WWW_Root = ConfigurationManager.getProperty(p, "web_server_root_dir", null);
		wsc.WWW_Index = ConfigurationManager.getProperty(p, "web_server_index_file", null);
		wsc.WebDocumentEnableCache = ConfigurationManager.getProperty(p, "web_server_enable_cache", "true").equalsIgnoreCase("true");
		wsc.WebDocumentEnableSSI = ConfigurationManager.getProperty(p, "web_server_enable_SSI", "true").equalsIgnoreCase("true");
		wsc.WebServiceCatalogEnable = ConfigurationManager.getProperty(p, "web_server_enable_catalog", "true").equalsIgnoreCase("true");
		s = ConfigurationManager.getProperty(p, "web_server_no_threads", "10");
		if (Util.isInteger(s)) {
			wsc.NoThreads = Integer.valueOf(s);
		} else {
			Util_Logger.warning(logger, "Missing or invalid parameter web_server_no_threads for API access web server");
		}
		wsc.ResponseHeaders = ConfigurationManager.getProperty(p, "web_server_response_headers", null);
		// A non-numeric drift tolerance is ignored without a warning, leaving the field as
		// WebServerConfig initialises it.
		s = ConfigurationManager.getProperty(p, "web_server_time_drift_tolerance_seconds", "60");
		if (Util.isInteger(s)) {
			wsc.TimeDriftToleranceSeconds = Integer.valueOf(s);
		}
		s = ConfigurationManager.getProperty(p, "web_server_host_allow", null);
		if (!Util.isBlank(s)) {
			String[] sl = s.split(",");
			if (sl != null) {
				for (String s2 : sl) {
					if (!Util.isBlank(s2)) {
						WebServerConfigIPAddress wsia = new WebServerConfigIPAddress();
						wsia.Address = s2;
						wsia.Access = WebAccessEnum.ALLOW;
						wsc.Hosts.add(wsia);
					}
				}
			}
		}
		s = ConfigurationManager.getProperty(p, "web_server_host_deny", null);
		if (!Util.isBlank(s)) {
			String[] sl = s.split(",");
			if (sl != null) {
				for (String s2 : sl) {
					if (!Util.isBlank(s2)) {
						WebServerConfigIPAddress wsia = new WebServerConfigIPAddress();
						wsia.Address = s2;
						wsia.Access = WebAccessEnum.DENY;
						wsc.Hosts.add(wsia);
					}
				}
			}
		}

		return wsc;
	}
	
	@SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "Method is consumed by trusted code")
	public void init(WebServerConfig wsc) throws ApplicationException {
		if (wsc != null) {
			try {
				// Uses the configured provider class, or WebServerJDK when none is given; the
				// class is built through its no-argument constructor and must implement
				// WebServerInt.
				String provider = Util.isBlank(wsc.Provider, WebServerJDK.class.getName());
				Class<?> clazz = Class.forName(provider);
				Object o = clazz.getDeclaredConstructor().newInstance();			
				if (!(o instanceof WebServerInt)) {
					throw new Exception("Invalid web server provider class [" + provider + "]");
				}
				itsServer = (WebServerInt)o;
				// A port of zero or less still creates the server but leaves the manager disabled
				// and itsConfig unset.
				if (wsc.Port > 0) {
					itsConfig = wsc;
					itsIsEnabled = true;
				}
				if (!Util.isBlank(wsc.WWW_Root)) {
					// The root is turned into a canonical path; itsConfig refers to this same
					// object, so the stored config sees the change.
					wsc.WWW_Root = new File(wsc.WWW_Root).getCanonicalFile().getPath();
				}
			} catch (Exception e) {
				Util_Logger.error(logger, e, "Error initialising web server: %s", e.getMessage());
			}
		}
		// Runs on every call, even when the config is null or initialisation failed, so any
		// handler registered before init is lost.
		itsHandlers.clear();
	}
	public void configure() throws ApplicationException {
		try {
			if (itsIsEnabled) {
				Util_Logger.info(logger, "Configuring web server for API access");
				// Registering here means updatedKey receives key changes only once the server is
				// being configured.
				KeyManager.getInstance().addListener(this);
				itsServer.configure(itsConfig);
				String protocol;
				// A true result from getHttpProtocol means plain http; otherwise the server is
				// announced as https.
				if (itsConfig.getHttpProtocol()) {
					protocol = "http";
				} else {
					protocol = "https";				
				}
				Util_Logger.info(logger, "Starting web server on URI " + protocol + "://" + getHostName() + ":" + itsConfig.Port);
				AuthenticationManager am = AuthenticationManager.getInstance();
				if (am.isEnabled()) {
					Util_Logger.info(logger, "Web Server access is secured by " + am.getProviderId() + " provider");
				} else {
					if (Util.isBlank(itsConfig.API_KEY)) {
						Util_Logger.warning(logger, "Web Server API key is not defined, access is insecure");
					} else {
						// Every character of the key is replaced with an asterisk, so the log
						// shows only its length, e.g. a 5-character key appears as *****.
						Util_Logger.info(logger, "Web Server API key is [" + itsConfig.API_KEY.replaceAll(".", "*") + "]" 
										+ (itsConfig.keyFileLastModifiedDate != null 
										? ", Last Modified : " + Util.dateToStr(itsConfig.keyFileLastModifiedDate, "dd/MM/yyyy HH:mm:ss") : ""));					
					}
				}
				// The index URL is logged only when both a document root and an index file are
				// set, and the index value is appended directly after the port.
				if (!(Util.isBlank(itsConfig.WWW_Root)) && !Util.isBlank(itsConfig.WWW_Index)) {
					Util_Logger.info(logger, "Web browser interfaces available at URL " + protocol + "://" + getHostName() + ":" + itsConfig.Port + itsConfig.WWW_Index);
				}
			} else {
				Util_Logger.info(logger, "Web server for API access is disabled");
			}
		} catch (Exception e) {
			Util_Logger.error(logger, e, "Error starting web server: " + e.getMessage());
		}
	}
	public void start() {
		// Does nothing if init never created a server; start failures are logged rather than
		// thrown.
		if (itsServer != null) {
			Util_Logger.info(logger, "Starting web server");
			try {
				itsServer.start();
			} catch (Exception e) {
				Util_Logger.errorNoRaise(logger, e, "Error starting web server: %s", e.getMessage());
			}
		}
	}
	public boolean getIsEnabled() {
		return itsIsEnabled;
	}
	public void stop() {
		if (itsServer != null) {
			Util_Logger.info(logger, "Stopping web server");
			try {
				itsServer.stop();
			} catch (Exception e) {
				Util_Logger.errorNoRaise(logger, e, "Error stopping web server: %s", e.getMessage());
			}
		}
	}
	private String getHostName() {
		// Falls back to "localhost" when the local address or its name can't be resolved.
		String hostName = "localhost";
		try {
			InetAddress localHost = InetAddress.getLocalHost();
			hostName = localHost.getCanonicalHostName();
		} catch (Exception e) { }
		return hostName;
	}
	public void logCertificates() {
		try {
			// Certificates are listed only for https servers, using the HTTPS store settings from
			// the config.
			if (itsConfig != null && !itsConfig.getHttpProtocol()) {
				CertificateUtilities cu = new CertificateUtilities();
				cu.setCertStoreConfig(itsConfig.HTTPS);
				cu.logCertificates("Web Server");
			}
		} catch (Exception e) {
			Util_Logger.errorNoRaise(logger, e, "Error listing certificates from keystore [" + itsConfig.HTTPS + "]: " + e.getMessage());
		}
	}	
}
