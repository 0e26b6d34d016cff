/*
 * Replaces the HMAC API key of one registered source by asking the local monitor's web server to
 * store a newly generated key. main parses the source id and an optional key size, then
 * initialises the application without optional sub-systems. It passes the configuration to
 * pdrMonitorConfigManager, which process reads. process builds the endpoint from the web server
 * settings, generates the key, posts it as plain text with HMAC authentication and logs the reply.
 * Exit code 0 means the server answered 200; 1 means parsing, the request or another step failed.
 */
package au.com.dorrodor.Pdr.Monitor;

import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Authentication.KeyManager;
import au.com.dorrodor.Common.Certificate.CertificateManager;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebClient;
import au.com.dorrodor.Common.Web.WebClientAuthHMAC;
import au.com.dorrodor.Common.Web.WebClientRequest;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebHttpResponse;
import au.com.dorrodor.Pdr.Monitor.Config.ConfigWrapper;
import au.com.dorrodor.Pdr.Monitor.Config.pdrMonitorConfigManager;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppPdrMonitorSourceCycleKey
{
    /* #############################################################
     * Begin
     *    Private Members
     * ############################################################# */

    private static Logger logger = LoggerFactory.getLogger(AppPdrMonitorSourceCycleKey.class);
    
    /* #############################################################
     * End
     *    Private Members
     * ############################################################# */

    /* #############################################################
     * Begin
     *    Private Methods
     * ############################################################# */
    
    protected static void process(int theSourceId, int theNoBits) throws Exception
    {
        // Relies on main having called setConfig first. No database is started for this tool, so
        // only configuration values are used.
        ConfigWrapper config = pdrMonitorConfigManager.getInstance().getConfig();

        // Build the URL for accessing the information
        StringBuilder endPoint = new StringBuilder();
        // When getHttpProtocol returns true the scheme is http, otherwise https. For example,
        // https on port 8443 with source id 12 targets localhost:8443 with path
        // /api/sources/12/hmackey.
        endPoint.append((config.WebServer.getHttpProtocol()?"http":"https"));
        endPoint.append("://");
        endPoint.append("localhost");
        endPoint.append(":");
        endPoint.append(config.WebServer.Port);
        // The request always goes to localhost, using the port from the web server settings. On
        // the https branch the certificate store is set from the HTTPS settings before the client
        // connects.
        endPoint.append("/api/sources/");
        endPoint.append(theSourceId);
        endPoint.append("/hmackey");
        
        // Generate the new HMAC API key
        String apiKey = KeyManager.generateKey(theNoBits);

        // If requiring https support then set the domain config values
        if (!config.WebServer.getHttpProtocol())
            CertificateManager.getInstance().setCertStoreConfig(config.WebServer.HTTPS);

        // Setup the client instance ready to make the connection
        WebClient client = new WebClient()
            .setTimeoutConnectionSecs(10)
            .setTimeoutTransferSecs(10)
            .setUseDefaultSSLContext(false);

        // Set the API key to use when connecting to the server
        client.setAuthProvider(new WebClientAuthHMAC().setAPIKey(KeyManager.getInstance().getHMACKey()));
        
        // Build the send request
        WebClientRequest request = WebClientRequest.builder()
                .addContentType(WebContent.MediaType.TEXT_PLAIN)
                .POST();
        
        // Publish the data
        WebHttpResponse response = client.send(endPoint.toString(), request, apiKey);
        // Only status 200 counts as success. Any other code throws an exception whose message is
        // the response body, which main logs before exiting with 1.
        if (response.ReturnCode == 200)
        {
            Util_Logger.info(logger, response.Body);
        }
        else
        {
            // The request has failed, raise an error providing details of the failure
            throw new Exception(response.Body);
        }
    }
    
    /* #############################################################
     * End
     *    Private Methods
     * ############################################################# */

    /* #############################################################
     * Begin
     *    Public Methods
     * ############################################################# */
    
    @SuppressFBWarnings(value="NP_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD", justification="Fields populated by JSON serialisations")
    public static void main(String[] args) throws Exception
    {
        // Parse the command line arguments
        Options options = new Options();
        options.addRequiredOption("s", "source", true, "The source ID to cycle");
        // When bits is omitted, the key size defaults to 64.
        options.addOption("b", "bits", true, "The number of bits for the key");
        
        CommandLineParser parser = new DefaultParser();
        CommandLine line = null;
        try
        {
            line = parser.parse( options, args );
        }
        catch( Exception e ) 
        {
            System.out.println(e.getMessage());
            new HelpFormatter().printHelp(AppPdrMonitorSourceCycleKey.class.getSimpleName(), options);
            // Parse errors exit with 1 before the application is initialised.
            System.exit(1);
        }
        
        // Initiate the application
        ApplicationManager manager = ApplicationManager.getInstance();
        ConfigWrapper config = (ConfigWrapper)manager.init(AppPdrMonitorSourceCycleKey.class.getSimpleName(), 
                "1.4.2", AppPdrMonitorSourceCycleKey.class,
                pdrMonitor.CONFIGURATION_FILE, ConfigWrapper.class, null, 
                manager.buildStartOptions());
        // process reads its configuration through pdrMonitorConfigManager, so the config returned
        // by init must be set here first.
        pdrMonitorConfigManager.getInstance().setConfig(config, false);
        
        try
        {
            // A non-numeric source or bits value fails in parseInt, and the catch below exits with
            // 1.
            process(
                    Integer.parseInt(line.getOptionValue("source")), 
                    Integer.parseInt(line.getOptionValue("bits", "64")));
        }
        catch (Exception e)
        {
            Util_Logger.errorNoRaise(logger, e, "Error cycling HMAC key: " + e.getMessage());
            System.exit(1);
        }
        
        System.exit(0);
    }

    /* #############################################################
     * End
     *    Public Methods
     * ############################################################# */
}
