/*
 * Builds and runs an embedded Jetty server that accepts HTTP/1.1 and HTTP/2, in either plain text
 * or TLS depending on the supplied configuration. configure must be called first: it creates the
 * thread pool, one connector on the configured port, and a handler tree that sends "/api" requests
 * to the API handler and everything else to the document handler, optionally wrapped by request
 * and response size limits. start and stop then act on the server that configure built, and do
 * nothing if configure has not run.
 */
package au.com.dorrodor.Common.Web.Jetty;

import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebServerConfig;
import au.com.dorrodor.Common.Web.WebServerInt;

import org.eclipse.jetty.alpn.server.ALPNServerConnectionFactory;
import org.eclipse.jetty.http2.server.HTTP2CServerConnectionFactory;
import org.eclipse.jetty.http2.server.HTTP2ServerConnectionFactory;
import org.eclipse.jetty.server.ConnectionFactory;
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
 * Jetty web server supporting the http/2 protocol
 */
public class WebServerJettyHttp2 implements WebServerInt {
    /**
     * Logger definition
     */
    private static Logger logger = LoggerFactory.getLogger(WebServerJettyHttp2.class);
    /**
     * Jetty server instance
     */
    private Server server;

    /**
     * Configure the web server
     * 
     * @param theConfig - server configuration
     */
    public void configure(WebServerConfig theConfig) throws Exception {
        // Define the pool of threads for the web server
        QueuedThreadPool threadPool = new QueuedThreadPool();
        // Five threads are kept ready even when idle; the maximum comes from the configuration
        // below.
        threadPool.setMinThreads(5);
        // HTTP/2 multiplexes many streams per connection and needs more worker threads, so
        // anything under 50 is raised; this writes back into the caller's config object.
        if (theConfig.NoThreads < 50) {
            theConfig.NoThreads = 50;
            Util_Logger.warning(logger, "Increasing thread pool count to 50 to support http2 protocol");
        }
        threadPool.setMaxThreads(theConfig.NoThreads);
        // Threads above the minimum that sit idle for 60000 ms (60 seconds) are released.
        threadPool.setIdleTimeout(60000);
        threadPool.setName("WebServer");

        // Clear any previous server
        this.server = null;

        // Check if we are using HTTP or HTTPS
        if (theConfig.getHttpProtocol()) {
            // Build the server
            this.server = new Server(threadPool);
            // Build the HTTP configuration object
            HttpConfiguration httpConfiguration = new HttpConfiguration();
            // The same configuration object is shared by the HTTP/1.1 and h2c factories so both
            // apply identical request settings.
            HttpConnectionFactory httpConnectionFactory = new HttpConnectionFactory(httpConfiguration);
            // Build the http/2 connection factory
            HTTP2CServerConnectionFactory http2 = new HTTP2CServerConnectionFactory(httpConfiguration);

            // Prepare the ALPN intercept
            ALPNServerConnectionFactory alpnConnectionFactory = new ALPNServerConnectionFactory();
            // When no protocol is negotiated, the connection falls back to HTTP/1.1.
            alpnConnectionFactory.setDefaultProtocol(httpConnectionFactory.getProtocol());
            // Build the connector to the web server
            ServerConnector connector = new ServerConnector(this.server, httpConnectionFactory, alpnConnectionFactory, http2);
            // Jetty treats the first factory passed to the connector as the default for new
            // connections, so plain connections begin as HTTP/1.1.
            connector.setPort(theConfig.Port);
            this.server.addConnector(connector);
        } else {
            // Build the server
            this.server = new Server(threadPool);

            // Define the HTTP configuration object
            HttpConfiguration httpsConfiguration = new HttpConfiguration();
            // Jetty uses the secure port and scheme when it builds request URIs and redirects for
            // this connector.
            httpsConfiguration.setSecurePort(theConfig.Port);
            httpsConfiguration.setSecureScheme("https");
            // Marks each request as secure and exposes the TLS session details on it.
            httpsConfiguration.addCustomizer(new SecureRequestCustomizer());
            HttpConnectionFactory httpConnectionFactory = new HttpConnectionFactory(httpsConfiguration);

            // Build the http/2 connection factory
            HTTP2ServerConnectionFactory http2 = new HTTP2ServerConnectionFactory(httpsConfiguration);

            // Prepare the ALPN intercept
            ALPNServerConnectionFactory alpnConnectionFactory = new ALPNServerConnectionFactory();
            // Clients that offer no ALPN protocol after the TLS handshake are served HTTP/1.1.
            alpnConnectionFactory.setDefaultProtocol(httpConnectionFactory.getProtocol());

            // The key store supplies the server certificate; a wrong path or password surfaces
            // when the server starts, not here.
            SslContextFactory.Server sslConnectionFactory = new SslContextFactory.Server();
            sslConnectionFactory.setKeyStorePath(theConfig.HTTPS.KeyStoreFile);
            sslConnectionFactory.setKeyStorePassword(theConfig.HTTPS.StorePassword);

            // Build the connection factory
            SslConnectionFactory ssl = new SslConnectionFactory(sslConnectionFactory, alpnConnectionFactory.getProtocol());

            // Build the connector to the web server
            ServerConnector connector = new ServerConnector(this.server, ssl, alpnConnectionFactory, http2, httpConnectionFactory);
            // The factory order makes TLS run first, hand off to ALPN, and then continue as either
            // h2 or HTTP/1.1.
            connector.setPort(theConfig.Port);
            this.server.addConnector(connector);
        }

        // Build the documents handler
        ContextHandler documentContext = new ContextHandler();
        documentContext.setContextPath("/");
        documentContext.setHandler(new WebHandlerJettyDocument());

        // Build the API handler
        ContextHandler apiContext = new ContextHandler();
        apiContext.setContextPath("/api");
        apiContext.setHandler(new WebHandlerJettyAPI());

        // The collection picks the context whose path matches the request most specifically, so
        // "/api/..." reaches the API handler even though "/" also matches.
        ContextHandlerCollection contextHandlerCollection = new ContextHandlerCollection();
        contextHandlerCollection.addHandler(apiContext);
        contextHandlerCollection.addHandler(documentContext);

        // Check for payload limit configuration
        SizeLimitHandler sizeLimitHandler = null;
        // Limits are applied only when both values are set; with only one set, a warning is logged
        // and no limit is applied.
        if (theConfig.MaxRequestPayloadBytes != null && theConfig.MaxResponsePayloadBytes != null) {
            sizeLimitHandler = new SizeLimitHandler(theConfig.MaxRequestPayloadBytes.intValue(), theConfig.MaxResponsePayloadBytes.intValue());
            sizeLimitHandler.setHandler(contextHandlerCollection);
            // The size limit handler wraps the whole context collection, so both contexts are
            // subject to its limits.
            this.server.setHandler(sizeLimitHandler);
        } else {
            if (theConfig.MaxRequestPayloadBytes != null || theConfig.MaxResponsePayloadBytes != null) {
                Util_Logger.warning(logger, "Unable to implement request and response payload limits unless both are specified");
            }
            this.server.setHandler(contextHandlerCollection);
        }

    }

    /**
     * Start the web server
     * 
     * @throws Exception
     */
    public void start() throws Exception {
        // Without a prior configure the server is null and the call silently does nothing.
        if (this.server != null)
            this.server.start();
    }

    /**
     * Stop the web server
     * 
     * @throws Exception
     */
    public void stop() throws Exception {
        // Stopping an unconfigured instance is a no-op rather than an error.
        if (this.server != null)
            this.server.stop();
    }
}
