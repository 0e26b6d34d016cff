package au.com.dorrodor.Pdr.Batcher;

import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Threading.threadMonitor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bootstrap the application
 *
 */
public class AppPdrBatcher 
{
	private static Logger logger = LoggerFactory.getLogger(AppPdrBatcher.class);
	
  public static void main( String[] arg ) throws Exception
  {
  	// get instance of ApplicationManager
  	ApplicationManager am = ApplicationManager.getInstance();
  	
  	// initialize the application with the required start options
  	am.init(pdrBatcher.PROPERTIES_FILE, 
  					"pdrBatcher", "8.0.2", "batcher", 
  					AppPdrBatcher.class, 
  					am.buildStartOptions()
  					  .startFileSystemManager()
  					  .startWebServer()
  					  .startAuthenticationManager()
  					  .startDistributedMessaging()
  					  .startFileSystemMonitor()
  					);
  	
  	// instantiate the batcher
    pdrBatcher batcher = null;
		try
		{
			// The constructor is kept apart from init so a failure here ends the process with a
			// non-zero exit instead of leaving the managers started without a batcher.
			batcher = new pdrBatcher();
		}
		catch (Exception e)
		{
			Util_Logger.errorNoRaise(logger, "Error starting pdrBatcher: "+e.getMessage());
			// cleanly handle failure to start
			Util_Logger.info(logger,"Startup of pdrBatcher aborted");
			System.exit(-1);
		}

		// register for shutdown if started successfully
    am.registerWithShutdown(batcher);
    
    // Check to make sure threads are still running
    threadMonitor.getInstance().checkThreads();
  }
  
	/**
	 * Shutdown entry point that stops everything the application manager started.
	 */
	public static void stop(String[] arg) throws Exception 
	{
		ApplicationManager.getInstance().shutdown();
	}
}
