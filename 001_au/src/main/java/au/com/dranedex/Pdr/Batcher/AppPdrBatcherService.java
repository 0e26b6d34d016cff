/*
 * Windows service entry point that starts the same batcher as the console launcher, and also
 * starts the authentication manager. After startup it runs the thread monitor on its own thread
 * and polls every second until the service is told to stop. It then shuts the application manager
 * down and returns 0.
 */
package au.com.dranedex.Pdr.Batcher;

import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Threading.threadMonitor;
import au.com.dorrodor.Pdr.Batcher.pdrBatcher;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.boris.winrun4j.AbstractService;
import org.boris.winrun4j.ServiceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppPdrBatcherService extends AbstractService
{
   private static Logger logger = LoggerFactory.getLogger(AppPdrBatcherService.class);

   @SuppressFBWarnings(value="DM_EXIT", justification="Fatal configuration error requires exit from application")
   @Override
   public int serviceMain(String[] args) throws ServiceException
   {
      try
      {
         ApplicationManager appMgr = ApplicationManager.getInstance();
         appMgr.init(pdrBatcher.PROPERTIES_FILE, "pdrBatcher", pdrBatcher.VERSION, "batcher", AppPdrBatcherService.class,
               appMgr.buildStartOptions().startFileSystemManager().startWebServer().startAuthenticationManager().startDistributedMessaging().startFileSystemMonitor());

         pdrBatcher itsBatcher = null;
         
         try
         {
            itsBatcher = new pdrBatcher();
         }
         catch( Exception e )
         {
            Util_Logger.errorNoRaise(logger, "Error starting pdrBatcher: " + e.getMessage());
            Util_Logger.info(logger, "Startup of pdrBatcher aborted");
            // Ends the service process with status -1 when the batcher cannot be built.
            System.exit(-1);
         }

         // Now register the batcher for shutdown
         appMgr.register(itsBatcher);

         // Check threads
         threadMonitor thdMon = threadMonitor.getInstance();
         Thread upThread = new Thread(thdMon);
         // Not a daemon, so the monitor thread can keep the JVM alive even if the polling loop
         // ends.
         upThread.setDaemon(false);
         upThread.setName("thread_check");
         upThread.start();
         // Polls the inherited shutdown flag once a second, and interruptions only restart the
         // wait, so shutdown runs only after the flag is set.
         while( !shutdown )
         {
            try
            {
               Thread.sleep(1000);
            }
            catch( InterruptedException e )
            {
               // Do nothing
            }
         }
         
         appMgr.shutdown();
         return 0;
      }
      catch( Exception e )
      {
         // Any startup or shutdown error is passed to the service host wrapped in
         // ServiceException.
         throw new ServiceException(e);
      }
   }

}
