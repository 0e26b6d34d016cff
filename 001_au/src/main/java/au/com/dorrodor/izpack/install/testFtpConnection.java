/*
 * Installer process step that proves the entered FTP details work by connecting, logging in and
 * changing into the given folder. run reports the outcome through the installer's handler, and any
 * failure shows the same credentials error.
 */
package au.com.dorrodor.izpack.install;

import com.enterprisedt.net.ftp.FTPClient;
import com.izforge.izpack.panels.process.AbstractUIProcessHandler;

import java.util.logging.Logger;

public class testFtpConnection
{
   private static final Logger logger = Logger.getLogger(testFtpConnection.class.getName());

   /**
    * Returns true or throws; it never returns false.
    */
   private boolean doCheck(String theUrl, String theUser, String thePassword, String theFolder) throws Exception
   {
      FTPClient ftp = null;

      try
      {
         ftp = new FTPClient();
         ftp.setRemoteHost(theUrl);
         ftp.connect();
         ftp.login(theUser, thePassword);
         ftp.chdir(theFolder);
         ftp.quit();
         return true;
      }
      catch( Exception e )
      {
         // Tries to close the session before rethrowing, ignoring any second failure so the
         // original error is the one reported.
         try
         {
            ftp.quit();
         }
         catch( Exception e1 )
         {
         }
         throw e;
      }
   }
   
   public boolean run(AbstractUIProcessHandler handler, String[] args)
   {
      UIProcessHandlerWithLogging ioHandler = new UIProcessHandlerWithLogging(handler, logger);
      boolean success = false;
      try
      {
         // Arguments are host, user, password and folder in that order; fewer than four throws,
         // which is caught and reported as a failure.
         success = doCheck(args[0], args[1], args[2], args[3]);
         if( success )
         {
            ioHandler.logOutput("Confirmed FTP connection");
         }
      }
      catch( Exception e )
      {
         ioHandler.logOutput("Error checking FTP connection: " + e.getMessage(), e);
      }
      if( ! success )
      {
         ioHandler.emitError("FTP server connection error", "Unable to connect FTP server, please check credentials");
      }
      return success;
   }

}
