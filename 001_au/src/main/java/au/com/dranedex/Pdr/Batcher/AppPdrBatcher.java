/*
 * Console entry point that starts the shared application services, builds the batcher and hands it
 * to the application manager for shutdown. It then checks worker threads. stop shuts the same
 * manager down.
 */
package au.com.dranedex.Pdr.Batcher;

import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Threading.threadMonitor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppPdrBatcher
{
   private static Logger logger = LoggerFactory.getLogger(AppPdrBatcher.class);

   public static void main(String arg[]) throws Exception
   {
      ApplicationManager appMgr = ApplicationManager.getInstance();
      // Must come first, because it starts the file system, web server, messaging and monitor
      // services the batcher relies on.
      appMgr.init(pdrBatcher.PROPERTIES_FILE, "pdrBatcher", "7.6.1", "batcher", AppPdrBatcher.class,
            appMgr.buildStartOptions().startFileSystemManager().startWebServer().startDistributedMessaging().startFileSystemMonitor());

      pdrBatcher itsBatcher = null;
      
      try
      {
         itsBatcher = new pdrBatcher();
      }
      catch( Exception e )
      {
         Util_Logger.errorNoRaise(logger, "Error starting pdrBatcher: " + e.getMessage());
         Util_Logger.info(logger, "Startup of pdrBatcher aborted");
         // Ends the process with status -1 when the batcher cannot be built, so registration never
         // runs after a failed start.
         System.exit(-1);
      }

      // Now register the batcher for shutdown
      appMgr.registerWithShutdown(itsBatcher);

      threadMonitor thdMon = threadMonitor.getInstance();
      thdMon.checkThreads();
   }

   public static void stop(String arg[]) throws Exception
   {
      // Acts on the same singleton manager that main set up.
      ApplicationManager.getInstance().shutdown();
   }

}
