/*
 * Installer validator that passes only when the folder in the panel's first field holds the
 * Reports, Request and ReportsTrickle subfolders. Any exception, such as a missing field, fails
 * the check and is logged.
 */
package au.com.dorrodor.izpack.install;

import com.izforge.izpack.panels.userinput.processorclient.ProcessingClient;
import com.izforge.izpack.panels.userinput.validator.Validator;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class loaderInstallValidator implements Validator
{
   private static final Logger logger = Logger.getLogger(loaderInstallValidator.class.getName());

   /**
    * True only for an existing directory; a plain file with that name fails.
    */
   private boolean checkDir(String theDir)
   {
      boolean ok = false;
      File dir = new File(theDir);
      if( dir.exists() && dir.isDirectory() )
      {
         ok = true;
      }
      return ok;
   }
   
   @Override
   public boolean validate(ProcessingClient client)
   {
      boolean allOk = true;
      String theDir = null;
      try
      {
         theDir = client.getFieldContents(0);
         // The &= keeps checking the remaining folders after a failure, but one missing folder
         // makes the result false.
         allOk &= checkDir(theDir + "/Reports");
         allOk &= checkDir(theDir + "/Request");
         allOk &= checkDir(theDir + "/ReportsTrickle");
      }
      catch( Exception e )
      {
         allOk = false;
         logger.log(Level.SEVERE, "Error checking loader data staging folder: " + e.getMessage(), e);
      }
      return allOk;
   }

}
