/*
 * Deletes files whose names match a mask from a directory tree, either as a panel action or as a
 * process step run from the installer or the command line. The panel path takes the directory and
 * mask from the inputDir and fileMask properties in initialize, and expands install variables in
 * the directory but not in the mask. The run path takes them from args[0] and args[1] as given.
 * Both pass the directory and a FilenameFilterMask built from the mask to
 * FileUtilities.deleteRecursive.
 */
package au.com.dorrodor.izpack.install;

import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Files.FilenameFilterMask;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.data.PanelActionConfiguration;
import com.izforge.izpack.api.handler.AbstractUIHandler;
import com.izforge.izpack.core.substitutor.VariableSubstitutorImpl;
import com.izforge.izpack.data.PanelAction;
import com.izforge.izpack.panels.process.AbstractUIProcessHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

/*
  Delete files matching a mask recursively from a directory
 */ 

public class fileRecursiveDelete implements PanelAction {

  private static final Logger logger = Logger.getLogger(fileRecursiveDelete.class.getName());
  /**
   * The Unknown defaults stay only when initialize gets a null configuration. A configured action
   * with either property absent holds null here instead, and executeAction then does nothing.
   */
  private String theInputDirectory = "Unknown";
  private String theFileMask = "Unknown";
  
  @Override
  public void initialize(PanelActionConfiguration configuration)
  {
    logger.log(Level.CONFIG,"FileRecursiveDelete: Initializing.");
    
    if (configuration == null) {
      logger.log(Level.CONFIG,"FileRecursiveDelete: Initialization failed.");
    }
    else {
      theInputDirectory = configuration.getProperty("inputDir",null);
      theFileMask = configuration.getProperty("fileMask",null);
      
      logger.log(Level.CONFIG,"FileRecursiveDelete: Initialization variable theInputDirectory="+theInputDirectory+" file mask "+theFileMask);
    }
  }

	@Override
	public void executeAction(InstallData idata, AbstractUIHandler handler) 
	{
		logger.log(Level.CONFIG,"FileRecursiveDelete: Starting");
    try {
      if ((theInputDirectory != null) && (theFileMask != null)) {
        
        // expand variables
        VariableSubstitutorImpl vs = new VariableSubstitutorImpl(idata.getVariables());
        String expandedInputDirectory = vs.substitute(theInputDirectory);
            
        FilenameFilterMask fileFilter = new FilenameFilterMask(theFileMask);
        FileUtilities.deleteRecursive(expandedInputDirectory, fileFilter);
        logger.log(Level.CONFIG, "Deleted "+theFileMask+" from "+expandedInputDirectory);
        logger.log(Level.CONFIG,"FileRecursiveDelete: Completed");
      }
    } catch (Exception ex) {
      // The error is logged at CONFIG level and not passed to the handler, so the action returns
      // normally.
      logger.log(Level.CONFIG, "Error deleting files "+theFileMask+" from "+theInputDirectory+": "+ex.getMessage());
    }
	}
  
	public boolean run(AbstractUIProcessHandler ruhandler, String[] args) {
    boolean ok = false;
    // Adapt the handler interface
    UIProcessHandlerWithLogging handler = new UIProcessHandlerWithLogging( ruhandler, logger );
    try {
      handler.startProcess("Clearing file Updater");
      // read the directory and file mask
      theInputDirectory = args[0];
      theFileMask = args[1];
      
      FilenameFilterMask fileFilter = new FilenameFilterMask(theFileMask);
      FileUtilities.deleteRecursive(theInputDirectory, fileFilter);
      
      handler.logOutput("Deleted "+theFileMask+" from "+theInputDirectory, false);
      ok = true;
    } catch (Exception ex) {
      handler.logOutput("Error deleting files "+theFileMask+" from "+theInputDirectory+": "+ex.getMessage(), ex);
    }
    finally {
      handler.finishProcess();
    }
    return ok;
  }

  /**
   * With no installer, run gets a null handler, so its output goes only to the logger.
   */
  public static void main(String[] args) throws Exception {
    fileRecursiveDelete frd = new fileRecursiveDelete();
    frd.run(null, args);
  }
}
