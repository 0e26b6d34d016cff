/*
 * Command-line client that asks a running batcher to execute one thread, given by number, through
 * its web control API. Options are parsed first. The properties file, host, port and API key are
 * then resolved, and a value given on the command line wins over the configured or default one.
 * The scheme is chosen by whether an HTTPS keystore is configured, and an HMAC-authenticated
 * plain-text POST is sent. Every thrown failure is caught once at the end and logged, and only a
 * 200 reply gives exit status 0.
 */
package au.com.dorrodor.Pdr.Batcher;

import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.Authentication.KeyManager;
import au.com.dorrodor.Common.Certificate.CertificateManager;
import au.com.dorrodor.Common.Certificate.CertificateStoreConfig;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebClient;
import au.com.dorrodor.Common.Web.WebClientAuthHMAC;
import au.com.dorrodor.Common.Web.WebClientRequest;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebHttpResponse;

import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppPdrBatcherAPIExecuteThread
{
	private static Logger logger = LoggerFactory.getLogger(AppPdrBatcherAPIExecuteThread.class);
	
  @SuppressWarnings({ "unused", "deprecation" })
	public static void main(String[] args) throws Exception
  {
    // set to 1 once the API call succeeds
    int rc = 0;
    // Each validation failure below is thrown as an Exception, so this one catch logs it and the
    // process then exits with 1.
    try
    {
	    // build the command line options
	    Options options = new Options();
	    options.addRequiredOption("t", "thread", true, "Thread ID to execute");
	    options.addOption("c", "configuration", true, "The properties configuration file");
	    options.addOption("h", "host", true, "The host on which the applications is running");
	    options.addOption("p", "port", true, "The port on which the applications web services are exposed");
	    options.addOption("a", "api", true, "The aPI key to access the applications web services");
	    
	    CommandLineParser parser = new DefaultParser();
	    CommandLine line = null;
	    try
	    {
	        // On a parse error, including a missing -t, usage is printed and the process exits
	        // with 1 before line is ever read.
	        line = parser.parse(options, args);
	    }
	    catch (Exception e)
	    {
	    		System.out.println(e.getMessage());
	    		HelpFormatter formatter = new HelpFormatter();
	    		formatter.printHelp(AppPdrBatcherAPIExecuteThread.class.getSimpleName(), options);
	        System.exit(1);
	    }
	    
	    String  threadId         		      = line.getOptionValue("thread");
	    // Checked before any configuration is loaded, so -t 12 passes but -t abc fails straight
	    // away.
	    if (!Util.isInteger(threadId))
	    {
	    	throw new Exception("Thread ID Parameter must be an integer");
	    }
	    Properties properties 					= new Properties();
	    // Without -c the batcher's own properties file is read. A read failure is swallowed and
	    // properties stays empty, so the port must then come from -p and the call falls back to
	    // plain HTTP.
	    String configFile 									= line.getOptionValue("configuration", pdrBatcher.PROPERTIES_FILE);
	    if (!Util.isBlank(configFile))
	    {
	    	try
	    	{
	    		properties                    = ConfigurationManager.getPropertiesObject(configFile);
	    	}
	    	catch (Exception e)
	    	{}
	    }
	    String host 								= line.getOptionValue("host", "localhost");
	    if (Util.isBlank(host))
	    {
	      throw new Exception("Host is not defined");
	    }
	    // The null default means that with no -p and no web_server_port setting, the blank check
	    // below fails.
	    String port                 = line.getOptionValue("port", ConfigurationManager.getProperty(properties, "web_server_port", null));
	    if (Util.isBlank(port))
	    {
	      throw new Exception("Port is not defined");
	    }
	    else if (!Util.isInteger(port))
	    {
	      throw new Exception("Port parameter must be an integer");
	    }
	    // The key configuration is loaded first, and its HMAC key is the fallback when -a is not
	    // given.
	    KeyManager km           = KeyManager.getInstance();
	    km.loadKeyConfiguration();
	    String apiKey         	= line.getOptionValue("api", km.getHMACKey());
	    if (Util.isBlank(apiKey))
	    {
	    	throw new Exception("API key is not defined");
	    }
	    
	    // HTTP is used only when web_server_https_keystore_file is blank. Otherwise the
	    // certificate store is configured from the web_server properties before the client is
	    // built.
	    boolean useHTTP         	= Util.isBlank(ConfigurationManager.getProperty(properties, "web_server_https_keystore_file", null));
	    if (!useHTTP)
	    {
	    	CertificateStoreConfig sc = 
	    	    CertificateManager.loadConfigFromProperties(properties, "web_server");
	    	CertificateManager.getInstance().setCertStoreConfig(sc);
	    }
	    String httpProxyServer  = null;
	    Integer httpProxyPort   = null;
	    
	    Integer connectionTimeout = null;
	    Integer transferTimeout 	= null;
	    
	    // build the URL
	    StringBuilder url 				= new StringBuilder();
	    url.append(useHTTP ? "http://" : "https://");
	    url.append(host);
	    url.append(":");
	    url.append(port);
	    url.append("/api/app/control");
	    
	    // With -t 3 the body is action=execute&thread_id=3.
	    String  bodyContent      = "action=execute&thread_id="+threadId;
	    
      // The timeout and proxy values are always null here, so the client gets unset timeouts and
      // no proxy settings from this tool.
      WebClient client = new WebClient().setTimeoutConnectionSecs(connectionTimeout)
            .setTimeoutTransferSecs(transferTimeout)
            .setProxy(httpProxyServer, httpProxyPort)
            .setUseDefaultSSLContext(false);
      
      // set authentication parameters
      client.setAuthProvider(new WebClientAuthHMAC().setAPIKey(apiKey));
      
      // send the POST
      WebClientRequest wcr = WebClientRequest.builder().addContentType(WebContent.MediaType.TEXT_PLAIN).POST();
      WebHttpResponse response  = client.send(url.toString(), wcr, bodyContent);
      
      // Any status other than 200 counts as a failure, and the response body becomes the logged
      // error message.
      if (response.ReturnCode!=200)
      {
      	throw new Exception(response.Body);
      }
      rc = 1;
    	Util_Logger.info(logger, response.Body);
    }
    catch (Exception e)
    {
    	Util_Logger.errorNoRaise(logger, e, "Error calling batcher thread execution API: "+e.getMessage());
    }
	  // rc is set only after a 200 reply, so every caught failure leaves it at 0 and exits with 1.
	  System.exit(rc!=0 ? 0 : 1); // non-zero exit code on failure
	}  
}
