/*
 * Embedded Jetty web server set up from a WebServerConfig. configure must run before start. It
 * builds a named thread pool, one connector on the configured port (TLS with a keystore, or plain
 * HTTP), and a context collection that routes "/api" to WebHandlerJettyAPI and other paths to
 * WebHandlerJettyDocument. When both payload limits are configured, a SizeLimitHandler wraps the
 * contexts. start and stop act only on the server configure created.
 */
package au.com.dorrodor.Common.Web.Jetty;

import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebServerConfig;
import au.com.dorrodor.Common.Web.WebServerInt;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.SizeLimitHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is an embedded Web Server using the Jetty implementation
 *
 */
public class WebServerJetty implements WebServerInt
{
	// Logger
	private static Logger logger = LoggerFactory.getLogger(WebServerJetty.class);
	
    // Server
    private Server server;
    
	public WebServerJetty()
	{
		super();
	}

	@Override
	public void configure(WebServerConfig theConfig) throws Exception
	{
        // Create a Server
		int minimumThreads = 5;
        QueuedThreadPool threadPool = new QueuedThreadPool();
        threadPool.setMinThreads(minimumThreads);
        // The pool never allows fewer than five threads: a NoThreads of 3 gives a maximum of 5,
        // and a NoThreads of 20 gives 20.
        threadPool.setMaxThreads(Math.max(theConfig.NoThreads, minimumThreads));
        // Idle threads above the minimum are released after 60000 ms, one minute.
        threadPool.setIdleTimeout(60000);
        threadPool.setName("WebServer");
    	server = null;
    	
        //
        // HTTP (or HTTPS)
        //
        if (!theConfig.getHttpProtocol())
        {
            // Server
            server = new Server(threadPool);

            // HTTPS Configuration. 
            HttpConfiguration config = new HttpConfiguration();
            // This branch runs when getHttpProtocol() returns false; SecureRequestCustomizer marks
            // TLS requests as secure, which the document handler reads through isSecure() when
            // building redirects.
            config.addCustomizer(new SecureRequestCustomizer());
     
            
            // The HTTP connection factory
            HttpConnectionFactory http1 = new HttpConnectionFactory(config);
            
            
            // The SSL Connection Factory
            SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
            // Keystore path and password come from the HTTPS section of the config.
            sslContextFactory.setKeyStorePath(theConfig.HTTPS.KeyStoreFile);
            sslContextFactory.setKeyStorePassword(theConfig.HTTPS.StorePassword);

            
            // The ServerConnector instance
            SslConnectionFactory tls = new SslConnectionFactory(sslContextFactory, http1.getProtocol());
            // The TLS factory decrypts traffic and passes it to the HTTP factory named by
            // http1.getProtocol(), so this one port speaks HTTPS.
            ServerConnector https = new ServerConnector(server, tls, http1);
            https.setPort(theConfig.Port);
            server.addConnector(https);
        }
        else
        {
            // Server
            server = new Server(threadPool);

            // HTTP Configuration. 
            HttpConfiguration config = new HttpConfiguration();
            
            // The HTTP connection factory
            HttpConnectionFactory http1 = new HttpConnectionFactory(config);
            
            // The ServerConnector instance
            ServerConnector connector = new ServerConnector(server, http1);
            connector.setPort(theConfig.Port);
            server.addConnector(connector);
        }
        
        //
        // Handlers
        //
        
        // Documents
        ContextHandler handlerContext1 = new ContextHandler("/");
        // The "/" context receives every path not claimed by the more specific "/api" context.
        WebHandlerJettyDocument handler1 = new WebHandlerJettyDocument();
        handlerContext1.setHandler(handler1);
                
        // API
        ContextHandler handlerContext2 = new ContextHandler("/api");
        WebHandlerJettyAPI handler2 = new WebHandlerJettyAPI();
        handlerContext2.setHandler(handler2);

        // Array of Handlers
        ContextHandlerCollection contexts = new ContextHandlerCollection(new ContextHandler[0]);
        contexts.addHandler(handlerContext2);
        contexts.addHandler(handlerContext1);

        // The RequestSizeHandler (used for setting max request and response sizes)
        Handler requestSizeHandler = null;
        if (theConfig.MaxRequestPayloadBytes != null && theConfig.MaxResponsePayloadBytes != null)
        {
        	// The first argument caps request bodies and the second response bodies, in bytes;
        	// wrapping the contexts makes both limits apply to every handler.
        	SizeLimitHandler sizeLimitHandler = new SizeLimitHandler(theConfig.MaxRequestPayloadBytes, theConfig.MaxResponsePayloadBytes);
        	sizeLimitHandler.setHandler(contexts);
        	server.setHandler(sizeLimitHandler);
        }
        else
        {
        	// With only one limit configured, neither is applied and a warning is logged instead.
        	if (theConfig.MaxRequestPayloadBytes != null || theConfig.MaxResponsePayloadBytes != null)
        		Util_Logger.warning(logger, "Unable to implement request and response payload limits unless both are specified");
            server.setHandler(contexts);
        }

	}

	@Override
	public void start() throws Exception
	{
        // A null server means configure has not run, so start does nothing.
        if (server != null)
        	server.start();
	}

	@Override
	public void stop() throws Exception
	{
        if (server != null)
        	server.stop();
	}
}
