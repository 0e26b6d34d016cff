/*
 * Logs each argument as an installer process step through both the handler and the logger; a null
 * argument is logged as a newline, a null array logs nothing, and run always returns true.
 */
package au.com.dorrodor.izpack.install;

import com.izforge.izpack.panels.process.AbstractUIProcessHandler;

import java.util.logging.Logger;

/**
 * Log any number of arguments 
 *
 */
public class logMessage
{
  private static final Logger logger = Logger.getLogger(logMessage.class.getName());
  
  public logMessage()
  {
  }

 	public boolean run(AbstractUIProcessHandler ruhandler, String[] args) 
  {
    // Adapt the handler interface
    UIProcessHandlerWithLogging handler = new UIProcessHandlerWithLogging( ruhandler, logger );
    
    if (args != null) {
      for (String arg : args) {
        if (arg != null)
          handler.logOutput(arg);
        else
          handler.logOutput("\n");
      }
    }
    return true;
	}
}
