/*
 * Runs the JDK built-in HTTP or HTTPS server as a singleton. Handler classes are registered by
 * class name, either one at a time or by scanning a package for WebGET/WebPOST annotated methods.
 * configure must run before start: it stores the config and enables the server only when Port is
 * positive. start then builds the server, mounts the API and document handlers, sets up a thread
 * pool and logs how access is secured. stop shuts down the server that start created.
 */
package au.com.dorrodor.Common.Web.JDK;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Authentication.AuthenticationManager;
import au.com.dorrodor.Common.Certificate.CertificateUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebHandlerAPIWrapper;
import au.com.dorrodor.Common.Web.WebHandlerAPIWrapperMethod;
import au.com.dorrodor.Common.Web.WebPOST;
import au.com.dorrodor.Common.Web.WebServerConfig;
import au.com.dorrodor.Common.Web.WebServerInt;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ClassInfo;
import io.github.classgraph.ClassInfoList;
import io.github.classgraph.ScanResult;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebServerJDK implements WebServerInt {

	public static final String GET = "GET";		
	public static final String POST = "POST";		
	public static final String PUT = "PUT";		
	public static final String HTTP_HEADER_TIMESTAMP = "X-TIMESTAMP";		
	public static final String HTTP_HEADER_AUTHORIZATION = "AUTHORIZATION";		
	public static final String HTTP_HEADER_UUID = "X-UUID";		
	public static final String HTTP_HEADER_SIGNATURE = "X-SIGNATURE";		
	
	private static Logger logger = LoggerFactory.getLogger(WebServerJDK.class);	
		
	private HttpServer server;
	
	/**
	 * Keyed by fully qualified class name, so a class found by both the GET and POST scans gets a
	 * single wrapper.
	 */
	public Map<String, WebHandlerAPIWrapper> itsHandlers = new HashMap<String, WebHandlerAPIWrapper>();
	
	private boolean itsIsEnabled = false;
	private WebServerConfig itsConfig;
	
	private static class SingletonHolder 
	{ 
		/**
		 * The holder class is loaded on the first getInstance call, which creates the instance
		 * then; the public constructor still allows other instances.
		 */
		private static WebServerJDK instance = new WebServerJDK(); 
	}
	 
	public static WebServerJDK getInstance() 
	{
		return SingletonHolder.instance;
	}
	
	public WebServerJDK()
	{			
	}
	
	/**
	 * Builds one line per request type; for example, GET paths "/a" and "/b" give "    GET : /a ,
	 * /b". It returns an empty string when there are no methods, and addHandler then skips
	 * logging.
	 */
	private String getPathSummary(WebHandlerAPIWrapper wh, String theRequestType)
	{
		StringBuilder sb = new StringBuilder();
		
		List<WebHandlerAPIWrapperMethod> methods = wh.getMethods(theRequestType);
		if(methods != null)
			for(WebHandlerAPIWrapperMethod method : methods)
			{
				if(sb.length() == 0)
				{
					sb.append("    ");
					sb.append(theRequestType);
					sb.append(" : ");
				}
				else
					sb.append(" , ");
				
				sb.append(method.getPath());
			}
		
		return sb.toString();
	}
	
	public void addHandler(Class theHandler)
	{
		// A class already registered is ignored, so repeated scans or calls do not replace its
		// wrapper.
		if(!itsHandlers.containsKey(theHandler.getName()))
		{
			WebHandlerAPIWrapper wh = new WebHandlerAPIWrapper(theHandler);
			itsHandlers.put(theHandler.getName(), wh);
			
			Util_Logger.debug(logger, "Registered Web Server API handler " + theHandler.getName());
			
			String summary = getPathSummary(wh, GET);
			if(!Util.isBlank(summary))
				Util_Logger.debug(logger, summary);
			
			summary = getPathSummary(wh, POST);
			if(!Util.isBlank(summary))
				Util_Logger.debug(logger, summary);
		}
	}
	
	public void addHandlersFromPackage(String thePackage)
	{
		try
		{
			Util_Logger.info(logger, "Scanning classes from " + thePackage + " to auto-detect web handlers");
			
			// The scan covers only the given package, and try-with-resources closes the ScanResult
			// once both lists have been processed.
			try (ScanResult scanResult =  new ClassGraph().verbose(false).enableAllInfo().acceptPackages( thePackage ).scan()) 
			{			           
				ClassInfoList  ciList = scanResult.getClassesWithMethodAnnotation(WebGET.class.getName());
				
				for(ClassInfo ci : ciList)
				{
					try
					{
						// A failure to load or wrap one class is logged, and the loop goes on with
						// the remaining classes.
						addHandler(Class.forName(ci.getName()));
					}
					catch(Exception ex)
					{
						Util_Logger.errorNoRaise(logger, "Error registering web handler " + ci.getName() + ": " + ex.getMessage(), ex);
					}
				}
				
				ciList = scanResult.getClassesWithMethodAnnotation(WebPOST.class.getName());
				for(ClassInfo ci : ciList)
				{
					try
					{
						addHandler(Class.forName(ci.getName()));
					}
					catch(Exception ex)
					{
						Util_Logger.errorNoRaise(logger, "Error registering web handler " + ci.getName() + ": " + ex.getMessage(), ex);
					}
				}
			}
			
			// The count covers the whole map, including handlers registered before this scan.
			Util_Logger.info(logger, "Completed auto detection of web handlers, " + itsHandlers.size() + " web handlers registered");
		}
		catch(Exception ex)
		{
			Util_Logger.errorNoRaise(logger, "Error auto-detecting web handlers: " + ex.getMessage(), ex);
		}
	}
	
	public List<WebHandlerAPIWrapper >getHandlers()
	{
		// Returns a new list, so changes to it do not touch the registered handlers.
		return new ArrayList<WebHandlerAPIWrapper>(itsHandlers.values());
	}
	
	@SuppressFBWarnings(value="EI_EXPOSE_REP", justification="Configuration is consumed by trusted code")	
	public WebServerConfig getConfig()
	{
		return itsConfig;
	}
	
	/*
	<item key="web_server_port">8190</item>
	<item key="web_server_api_key">YOUR_API_KEY</item>
	<item key="web_server_time_drift_tolerance_seconds">60</item>
	<item key="web_server_enable_cache">true</item>
	<item key="web_server_enable_SSI">true</item>
	<item key="web_server_response_headers">Vary, Keep-Alive, Last-Modified, Etag, </item>
	<item key="web_server_root_dir"></item>
	<item key="web_server_index_file"></item>
	<item key="web_server_host_allow">list of ip and networks allowed</item>
	<item key="web_server_host_deny">list of ip and networks denyed</item>
	 * */
	
	
	@SuppressFBWarnings(value="EI_EXPOSE_REP2", justification="Method is consumed by trusted code")
	public void configure(WebServerConfig theConfig) throws IOException
	{
		if(theConfig != null)
		{
			// With a non-positive port, itsConfig and the enabled flag are not touched, so start
			// logs that the server is disabled.
			if(theConfig.Port > 0)
			{
				itsConfig = theConfig;
				itsIsEnabled = true;
			}
			
			if(!Util.isBlank(theConfig.WWW_Root))
			{
				// Resolves relative parts against the working directory; for example,
				// "www/../site" under /opt/app becomes "/opt/app/site". This changes the same
				// object stored above, so the handlers see the canonical path.
				theConfig.WWW_Root = new File(theConfig.WWW_Root).getCanonicalFile().getPath();
			}
		}
	}
	
	public void start() throws ApplicationException
	{
		try
		{
			if(itsIsEnabled)
			{
				Util_Logger.info(logger, "Starting web server for API access");
				SSLContext sslContext = null;

				HttpServer srv;
				
				if (itsConfig.getHttpProtocol())
				{
					// crate regular HTTP server
					//
					InetSocketAddress addr = new InetSocketAddress(itsConfig.Port);
					// A backlog of 0 lets the system pick the default queue length.
					srv = HttpServer.create(addr, 0);
				} 
				else
				{
					CertificateUtilities cu = new CertificateUtilities();
					cu.setCertStoreConfig(itsConfig.HTTPS);
					
					// crate HTTPS server
					//
					sslContext = cu.getSslContext();

					InetSocketAddress addr = new InetSocketAddress(itsConfig.Port);
					srv = HttpsServer.create(addr, 0);
					HttpsServer httpsServer = (HttpsServer)srv;
					// The JDK calls configure for each new HTTPS connection to set that
					// connection's SSL parameters.
					httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext) {
						@Override
						public void configure(HttpsParameters params)
						{
							try
							{
								// get the SSL context
								SSLContext c;
								c = getSSLContext();
								
		
								// get the default engine settings
								SSLEngine engine = c.createSSLEngine();
		
								params.setNeedClientAuth(false);
								params.setCipherSuites(engine.getEnabledCipherSuites());
								params.setProtocols(engine.getEnabledProtocols());
		
								// get the default parameters
								SSLParameters defaultSSLParameters = c.getDefaultSSLParameters();
								// This replaces the whole parameter set with the context's
								// default parameters, so it takes effect after the three
								// settings above.
								params.setSSLParameters(defaultSSLParameters);
		
							} 
							catch (Exception ex)
							{
								// The exception is not rethrown; the message goes to standard
								// output rather than the logger.
								System.out.println("Failed to create HTTPS port");
							}
						}
					});
				}

				// The JDK server matches the longest context prefix, so paths under /api go to the
				// API handler and all other paths go to the document handler.
				srv.createContext("/api", new WebHandlerJDKAPI(itsConfig));
				srv.createContext("/", new WebHandlerJDKDocument(itsConfig));
				// NoThreads defaults to 5 in the config, so a fixed pool is the usual case. Its
				// threads are daemons, so they do not keep the JVM running.
				if(itsConfig.NoThreads != null)
					srv.setExecutor(Executors.newFixedThreadPool(itsConfig.NoThreads.intValue(), new ThreadFactory() 
					{

						@Override
						public Thread newThread(Runnable r)
						{
							Thread t = Executors.defaultThreadFactory().newThread(r);
							t.setDaemon(true);
							return t;
						}
					}));
				else
					srv.setExecutor(null); // creates a default executor				

				
				srv.start();
				// Assigned only after start succeeds, so stop does nothing if startup threw.
				server = srv;
				
				// Works out the scheme again from the config for the log messages, matching the
				// branch taken above.
				String proto = itsConfig.getHttpProtocol() ? "http":"https";
				
				Util_Logger.info(logger, "Started web server on URI " + proto + "://" + getHostName() + ":" + itsConfig.Port);
				
				
				AuthenticationManager am = AuthenticationManager.getInstance();
				// The authentication manager takes precedence; the API key is only reported when
				// no provider is enabled.
				if(am.isEnabled())
					Util_Logger.info(logger, "Web Server access is secured by " + am.getProviderId() + " provider");
				else
				{
					if(Util.isBlank(itsConfig.API_KEY))
						Util_Logger.warning(logger, "Web Server API key is not defined, access is insecure");
					else
						Util_Logger.info(logger, "Web Server access is secured by API key");
				}
				
				if(!Util.isBlank(itsConfig.WWW_Root) && !Util.isBlank(itsConfig.WWW_Index) )
				{
					Util_Logger.info(logger, "Web browser interfaces available at URL " + proto + "://" + getHostName() + ":" + itsConfig.Port + itsConfig.WWW_Index );
				}
			}
			else
				Util_Logger.info(logger, "Web server for API access is disabled");
		}
		catch(Exception ex)
		{
			Util_Logger.error(logger, "Error starting web server: " + ex.getMessage(), ex);
		}
	}
	
	public boolean getIsEnabled()
	{
		return itsIsEnabled;
	}
	
	public void stop()
	{
		// The argument is the longest wait in seconds for open exchanges to finish before the
		// server closes.
		if(server != null)
			server.stop(1);
	}
	
	private String getHostName()
	{
		String hostName = "localhost";
		
		try
		{
			// Used only in log messages; any lookup failure leaves "localhost".
			hostName = InetAddress.getLocalHost().getCanonicalHostName();
		}
		catch(Exception ex)
		{
		}
		
		return hostName;
	}
	
	public void logCertificates()
	{
		try
		{
			// Nothing is logged when there is no HTTPS section; a new CertificateUtilities reads
			// the same store that start uses.
			if(itsConfig.HTTPS != null)
			{
				CertificateUtilities cu = new CertificateUtilities();
				cu.setCertStoreConfig(itsConfig.HTTPS);
				cu.logCertificates("Web Server");
			}
		}
		catch(Exception ex)
		{
			Util_Logger.errorNoRaise(logger, "Error listing certificates from keystore [" + itsConfig.HTTPS + "]: " + ex.getMessage(), ex);
		}
	}
}
